/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.io;

/**
 * Makes DicomInputStream stop before the first top-level element whose tag is
 * at or after the given tag (e.g. Tag.PixelData to read the header only).
 */
public class StopTagInputHandler {

	final int stopTag;

	public StopTagInputHandler(int stopTag) {
		this.stopTag = stopTag;
	}
}
