/*
 * Holds the slices acquired together at one couch position, along with their breathing amplitude,
 * phase, mid-scan timing and z value.
 */
package jmil.ct4d;

import jmil.ct.CTSlice;

/**
* A data container for slices from a multislice acquisition
 */
public class CT4DSliceGroup {
	public double dAmplitude;
	public double dPhase;
	public CTSlice sSlices[];
	public int iMidScanSample;
	public double dMidScanTime;
	public double dRPMMidScanTime;
	public int iZValue;

	/**
	 * Creates iMultiSliceCount new slices and passes the options to each one. If takeOptions
	 * throws for a slice, the exception is dropped and the loop continues.
	 */
	public void TakeOptions(CT4DSimulatorOptions oOpt) {
		sSlices = new CTSlice[oOpt.iMultiSliceCount];
		for (int s = 0; s < oOpt.iMultiSliceCount; s++) {
			sSlices[s] = new CTSlice();
			try {
				sSlices[s].takeOptions(oOpt);
			} catch (Exception e) {
			}

		}
	}
}
