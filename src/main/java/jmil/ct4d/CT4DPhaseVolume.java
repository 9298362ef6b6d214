/*
 * CT volume for one breathing phase, which reads its phase number from a DICOM series description
 * and orders itself by that number.
 */
package jmil.ct4d;

import java.io.File;
import java.io.IOException;

import jmil.ct.CTVolume;
import jmil.dicom.DICOMHeader;
import jmil.utils.JMILException;

public class CT4DPhaseVolume extends CTVolume implements Comparable<CT4DPhaseVolume> {
	int iPhase;

	/**
	 * Reads the header of repFile and searches its series description for "T=". Only up to six
	 * characters after it are kept, and the text before "%" is parsed and rounded into iPhase. For
	 * example, "T=40.5%" gives 41. If either marker is absent, iPhase is left as it was.
	 */
	public int findPhase(File repFile) throws IOException, JMILException {
		DICOMHeader dcmHeader = new DICOMHeader();
		dcmHeader.loadHeaderFromFile(repFile.getAbsolutePath());
		String sDescr = dcmHeader.getSeriesInformation().sSeriesDescription;
		if (sDescr != null) {
			// the phase is given as "T=<percent>%" in the series description
			int iT = sDescr.indexOf("T=");
			if (iT > -1) {
				String subs = sDescr.substring(iT + 2, Math.min(iT + 8, sDescr.length()));
				int end = subs.indexOf("%");
				if (end > -1) {
					System.out.println(subs.substring(0, end));
					iPhase = (int) Math.round(Double.parseDouble(subs.substring(0, end)));
				}
			}
		}
		return -1;
	}

	/**
	 * Orders volumes in ascending iPhase, so Collections.sort puts the lowest phase first.
	 */
	@Override
	public int compareTo(CT4DPhaseVolume blub) {
		if (iPhase > blub.iPhase) return 1;
		else if (iPhase == blub.iPhase) return 0;
		else return -1;
	}
}
