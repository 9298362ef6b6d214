/*
 * 4D-CT image source built from several phase volumes, with one of them selected at a time.
 * loadFromFileLists must run first: it fills ctvPhases in ascending phase order. Every image and
 * geometry query is then passed to the volume at iSelectedPhase. Before loading, ctvPhases is
 * null, so any query throws NullPointerException. iSelectedPhase is an index into the sorted list,
 * not a phase percentage.
 */
package jmil.ct4d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import jmil.ct.CTImageSource;
import jmil.information.PatientInformation;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

public class CT4DSet extends CT4DImageSource {
	ArrayList<CT4DPhaseVolume> ctvPhases = null;
	int iSelectedPhase = 0;

	/**
	 * Each inner list becomes one volume. The volume's files are read, its raw data is loaded, and
	 * its phase is taken from the first file in the list. Reloading replaces the previous set of
	 * phases.
	 */
	public void loadFromFileLists(ArrayList<ArrayList<File>> fileLists) throws IOException, JMILException {
		ctvPhases = new ArrayList<CT4DPhaseVolume>();
		for (int i = 0; i < fileLists.size(); i++) {
			CT4DPhaseVolume vol = new CT4DPhaseVolume();
			vol.loadFromFileList(fileLists.get(i));
			vol.loadRawData();
			vol.findPhase(fileLists.get(i).get(0));
			ctvPhases.add(vol);
			// Sorting after each add leaves the final list in ascending phase order.
			// Collections.sort is stable, so volumes with equal phases keep their load order.
			Collections.sort(ctvPhases);
		}
	}

	@Override
	public int getPhaseCount() {
		return ctvPhases.size();
	}

	@Override
	public int getSelectedPhase() {
		return iSelectedPhase;
	}

	@Override
	public void setSelectedPhase(int iSelPhase) {
		iSelectedPhase = iSelPhase;
	}

	@Override
	public BufferedImage getCTImage(int iCutPlane, int iSlice, int iWindowSize, int iWindowCenter) throws Exception {
		return ctvPhases.get(iSelectedPhase).getCTImage(iCutPlane, iSlice, iWindowSize, iWindowCenter);
	}

	@Override
	public double[] getAspectRatios() {
		return ctvPhases.get(iSelectedPhase).getAspectRatios();
	}

	@Override
	public int[] getCutPlaneSlices() {
		return ctvPhases.get(iSelectedPhase).getCutPlaneSlices();
	}

	@Override
	public Vector3D getUpperLeft() {
		return ctvPhases.get(iSelectedPhase).getUpperLeft();
	}

	@Override
	public double getSliceThickness() {
		return ctvPhases.get(iSelectedPhase).getSliceThickness();
	}

	@Override
	public double getPixelSpacingX() {
		return ctvPhases.get(iSelectedPhase).getPixelSpacingX();
	}

	@Override
	public double getPixelSpacingY() {
		return ctvPhases.get(iSelectedPhase).getPixelSpacingY();
	}

	@Override
	public int getSliceResolutionX() {
		return ctvPhases.get(iSelectedPhase).getSliceResolutionX();
	}

	@Override
	public int getSliceResolutionY() {
		return ctvPhases.get(iSelectedPhase).getSliceResolutionY();
	}

	@Override
	public double getSliceSizeX() {
		return ctvPhases.get(iSelectedPhase).getSliceSizeX();
	}

	@Override
	public double getSliceSizeY() {
		return ctvPhases.get(iSelectedPhase).getSliceSizeY();
	}

	@Override
	public int getSliceCount() {
		return ctvPhases.get(iSelectedPhase).getSliceCount();
	}

	@Override
	public PatientInformation getPatientInformation() {
		return ctvPhases.get(iSelectedPhase).getPatientInformation();
	}

	@Override
	public short[] getCTRawData(int iCutPlane, int iSlice) throws Exception {
		return ctvPhases.get(iSelectedPhase).getCTRawData(iCutPlane, iSlice);
	}

	@Override
	public short getHUValue(Vector3D vec3D) throws JMILException {
		return ctvPhases.get(iSelectedPhase).getHUValue(vec3D);
	}

	/**
	 * The overlay is built by the selected phase volume, with ctv as the other image source.
	 */
	@Override
	public BufferedImage getCTOverlayImage(CTImageSource ctv, int iCutPlane, int iSlice, int iWindowSize,
										   int iWindowCenter, float red, float green, float blue, float alpha, float alphaBlend) throws IOException, JMILException {
		return ctvPhases.get(iSelectedPhase).getCTOverlayImage(ctv, iCutPlane, iSlice, iWindowSize, iWindowCenter, red, green, blue, alpha, alphaBlend);
	}
}
