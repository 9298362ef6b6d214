/* Stand-in for dcm4che 2 (org.dcm4che2.net), which no reachable registry serves: own code written from JMIL's callers. The network work is handed on to Debian's dcmtk (see the tools in org.dcm4che2.tool). */

package org.dcm4che2.net;

/**
 * A network configuration that cannot be used. The dcmtk tools check their
 * own options, so the stand-ins never throw it.
 */
public class ConfigurationException extends Exception {
}
