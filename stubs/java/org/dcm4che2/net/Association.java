/* Stand-in for dcm4che 2 (org.dcm4che2.net), which no reachable registry serves: own code written from JMIL's callers. The network work is handed on to Debian's dcmtk (see the tools in org.dcm4che2.tool). */

package org.dcm4che2.net;

/**
 * An association; JMIL only names the type (DcmQR.onMoveRSP). The dcmtk tools
 * hold their own associations, so DcmQR hands null.
 */
public class Association {
}
