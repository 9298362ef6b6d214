/*
 * Abstract 4D-CT image source that adds editing access to slice groups, RPM data, phase and
 * amplitude markers and mid-scan points. Subclasses must implement the abstract members; every
 * other member has a default that returns null, 1, -1 or false, so callers must handle those.
 */
package jmil.ct4d;

import java.io.IOException;

import jmil.rpm.RPMData;
import jmil.utils.JMILException;

/* a container for the 4D-CT image source that adds properties and methods for editing
   features
 */
public abstract class
	CT4DEditableImageSource
	extends
		CT4DImageSource {
	/**
	 * Subclasses implement this to refresh the RPM values kept for each slice.
	 */
	public abstract void updateSliceRPMData();

	public CT4DSliceGroup[] getUnsortedSliceGroups() {
		return null;
	}

	public short[] getRawSliceData(int iMarker, int iSliceGroup, int iMultiSlice) throws JMILException, IOException {
		return null;
	}

	public short[] getUnsortedRawSliceData(int iSliceGroup, int iMultiSlice) throws JMILException, IOException {
		return null;
	}

	public abstract int getAcquistionsPerCineWindow();

	public RPMData getRPMData() {
		return null;
	}

	public int[][] getRST() {
		return null;
	}

	public abstract double[] getAmplitudeMarkers();

	public abstract double[] getPhaseMarkers();

	public abstract double[][] getInvolvedSlices();

	public double[][] getPickedMidScanPoints() {
		return null;
	}

	public double[][] getPickedMidScanPointsPhase() {
		return null;
	}

	public double[][] getMidScanPoints() {
		return null;
	}

	public double[][] getMidScanPointsPhase() {
		return null;
	}

	public abstract int getSelectedSliceGroup();

	public abstract void setSelectedSliceGroup(int iSliceGroup);

	/**
	 * With this default of 1, each couch position holds one slice, which is why
	 * getCouchPositionCount falls back to getSliceCount.
	 */
	public int getMultiSliceCount() {
		return 1;
	}

	public int getCouchPositionCount() {
		return getSliceCount();
	}

	/**
	 * Callers should check this flag before using getSliceQuality, whose default of -1 is not a
	 * real quality.
	 */
	public boolean isSliceQualityAvailable() {
		return false;
	}

	public double getSliceQuality(int iSliceGroup) {
		return -1;
	}
}
