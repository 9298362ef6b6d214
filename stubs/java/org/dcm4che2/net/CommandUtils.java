/* Stand-in for dcm4che 2 (org.dcm4che2.net), which no reachable registry serves: own code written from JMIL's callers. The network work is handed on to Debian's dcmtk (see the tools in org.dcm4che2.tool). */

package org.dcm4che2.net;

/**
 * DIMSE command options.
 */
public final class CommandUtils {

	private CommandUtils() {
	}

	/** Nothing to set: the dcmtk tools build their own responses. */
	public static void setIncludeUIDinRSP(boolean include) {
	}
}
