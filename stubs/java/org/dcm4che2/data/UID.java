/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

/**
 * Transfer syntax UIDs.
 */
public final class UID {

	public static final String ImplicitVRLittleEndian = "1.2.840.10008.1.2";
	public static final String ExplicitVRLittleEndian = "1.2.840.10008.1.2.1";
	public static final String DeflatedExplicitVRLittleEndian = "1.2.840.10008.1.2.1.99";
	public static final String ExplicitVRBigEndian = "1.2.840.10008.1.2.2";

	private UID() {
	}
}
