/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

/**
 * DICOM value representations; toString() gives the two-letter code.
 */
public enum VR {
	AE, AS, AT, CS, DA, DS, DT, FL, FD, IS, LO, LT, OB, OD, OF, OL, OW, PN, SH, SL, SQ, SS, ST, TM, UC, UI, UL, UN, UR, US, UT
}
