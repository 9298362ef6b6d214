/*
 * Builds a 4D CT dataset and serves it to viewers and exporters. The data comes either from
 * simulated cine acquisitions through a phantom displaced in proportion to RPM amplitude, or from
 * the files of a DICOM cine series. Both paths fill m_sSliceGr with one CT4DSliceGroup per
 * acquisition, and updateSliceRPMData stamps each group with the RPM amplitude, phase and sample
 * at its mid-scan time. The table iResortedSliceGr picks one acquisition per phase and couch
 * position, and the image, raw-data, projection and export methods read slices through it. Flags
 * in sState gate each step, and the loaders rewrite the counts in oOptions.
 */
package jmil.ct4d;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JProgressBar;

import jmil.ct.CTGeoObject;
import jmil.ct.CTImageSource;
import jmil.ct.CTSlice;
import jmil.ct.CTTools;
import jmil.ct.CTVolumeData;
import jmil.ct4d.interpolate.CT4DInterpolateSliceInfo;
import jmil.ct4d.quality.CT4DQuality;
import jmil.dicom.DICOMHeader;
import jmil.dicom.DICOMSliceInformation;
import jmil.dicom.DICOMUtils;
import jmil.information.MachineInformation;
import jmil.information.PatientInformation;
import jmil.information.SeriesInformation;
import jmil.rpm.RPMData;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;
import jmil.utils.JMILLogger;
import jmil.visionrt.VisionRTDataset;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.util.UIDUtils;

/**
 * Most overridden getters pass values straight from oOptions or from the slice arrays, so what
 * they report depends on which loaders have run and in what order. Acquisitions are held either as
 * in-memory pixel maps or only as DICOM file names, and many methods below choose their path by
 * sState.bSlicesCalculated.
 */
public class CT4DSimulator extends CT4DEditableImageSource {

	/**
	 * Only InitiatePhantom fills it. calculateSlices samples densities from it, and
	 * CalculateDiceCoef uses it as the reference the phase volumes are compared against.
	 */
	public CTVolumeData cvVolumeData = new CTVolumeData(); // Contains the 3D
															// volume to be
															// scanned.
	public RPMData dRPMData = new RPMData(); // Contains the RPM data.
	/**
	 * loadRPMFile, updateSliceRPMData and loadFromFileList overwrite counts and lengths here, so
	 * these values match the current data only after loading has finished.
	 */
	public CT4DSimulatorOptions oOptions = new CT4DSimulatorOptions(); // Contains
																		// some
																		// options
																		// of
																		// how
																		// the
																		// simulator
																		// should
																		// work.
	Sim4DCTState sState = new Sim4DCTState();
	// Contains variables which indicate the current state of data manipulation.

	public CTVolumeData cvAVGData = null; // Contains the average of all data
											// sets.
	CT4DQuality ct4dQual = new CT4DQuality();
	/**
	 * Within this class the value is only echoed as the first token of the string that
	 * CalculateDiceCoef returns.
	 */
	public double dTTLWindowFactor = 1.0; // Tells to which percentage all TTL
											// windows are used.
	CT4DSliceGroup[] m_sSliceGr; // This array saves all the slices in the order
									// they were scanned.
	// The index is couch position * iAqPerCineWindow + the number of the
	// acquisition at that couch position.
	ArrayList<CT4DInterpolateSliceInfo> sInterpSlices = new ArrayList<CT4DInterpolateSliceInfo>();
	/**
	 * The first index is the phase marker and the second the couch position; each entry is an
	 * index into m_sSliceGr. With 13 acquisitions per window, couch position 2 normally points
	 * into 26..38, and the projection and export methods treat entries outside that range as a
	 * separate case. InitiateVariables and both resetMarkers overloads allocate a fresh all-zero
	 * table, and setRST replaces it.
	 */
	int iResortedSliceGr[][]; // This 2D-Array stores the Resorted slices.
								// Therefore, the array indices are stored. This
								// is the RPM sorted array.
	public CTVolumeData[] cvVolumePhaseData; // This is the sorted Slices. They
												// are stored in a CTVolumeData
												// class.

	CTGeoObject goSphere = new CTGeoObject(); // A sphere as comparison.

	/**
	 * loadFromFileList fills this from the reference DICOM header. While it is non-null,
	 * loadRPMFile compares its ID with the RPM patient ID.
	 */
	public PatientInformation piPatientInfo = null;
	/**
	 * Replaced by the series information of the reference header whenever a DICOM series is
	 * loaded.
	 */
	SeriesInformation siSeriesInfo = new SeriesInformation();
	public MachineInformation miMachineInfo = null;

	/**
	 * -1 means no couch position is selected, and getInvolvedSlices then returns null.
	 */
	public int iSelectedSlice = -1;
	/**
	 * Used as the phase index by getCTImage, getCTRawData, the picked mid-scan methods, getHUValue
	 * and getSliceQuality.
	 */
	int iSelectedPhase = 0;

	public VisionRTDataset vrtDS;

	/**
	 * This class never assigns it; getROI returns whatever callers have stored here, or null.
	 */
	public CT4DRegionOfInterest pROI = null; // Region of interest object.

	/**
	 * Number of leading RPM cine windows that are skipped, so that RPM window ttlc + offset pairs
	 * with DICOM window ttlc. For example, 12 RPM windows against 10 DICOM windows with repetition
	 * allowed gives 2, and DICOM window 0 then uses RPM window 2. loadRPMFile resets it to 0 on
	 * every load.
	 */
	int iRPMTTLOffset = 0;

	/**
	 * 
	 * @return Series information available by this image source.
	 */
	public SeriesInformation getSeriesInformation() {
		return siSeriesInfo;
	}

	@Override
	public int getSelectedSliceGroup() {
		return iSelectedSlice;
	}

	@Override
	public CT4DRegionOfInterest getROI() {
		return pROI;
	}

	/**
	 * Returns the RPM data which has been loaded through {@link CT4DSimulator#loadRPMFile(String)}
	 * @return RPM data
	 */
	@Override
	public RPMData getRPMData() {
		return dRPMData;
	}

	/**
	 * Sets the selected slice group.
	 * 
	 * @param iSel
	 *            The selected slice group
	 */
	@Override
	public void setSelectedSliceGroup(int iSel) {
		iSelectedSlice = iSel;
	}

	@Override
	public void setSelectedPhase(int iSel) {
		iSelectedPhase = iSel;
	}

	/**
	 * Gets a phase.
	 * 
	 * @return The selected phase
	 */
	@Override
	public int getSelectedPhase() {
		return iSelectedPhase;
	}

	/**
	 * returns to horizontal axis of an image.
	 * 
	 * @return The count of slices.
	 */
	@Override
	public int getMultiSliceCount() {
		return oOptions.iMultiSliceCount;
	}

	/**
	 * returns to ca horizontal axis of a MIP image.
	 * 
	 * @return The count of slices.
	 */
	@Override
	public int getSliceCount() {
		// Total number of axial slices. For example, 10 couch positions with 4 slices each give
		// 40.
		return oOptions.iCineWindowCount * oOptions.iMultiSliceCount;
	}

	/**
	 * returns to vertical axis of an image.
	 * 
	 * @return The count of couch positions.
	 */
	@Override
	public int getCouchPositionCount() {
		return oOptions.iCineWindowCount;
	}

	/**
	 * 
	 * @return true, if the RPM data has already been loaded, false otherwise
	 */
	public boolean isRPMDataInitiated() {
		return sState.bRPMDataInitiated;
	}

	/**
	 * 
	 * @return true, if the DICOM files have already been loaded, false
	 *         otherwise
	 */
	public boolean isDICOMDataInitiated() {
		return sState.bDICOMDataInitiated;
	};

	/**
	 * 
	 * @return true, if the slices have already been calculated, false otherwise
	 */
	public boolean isSlicesCalculated() {
		return sState.bSlicesCalculated;
	}

	/**
	 * 
	 * @return the number of stored phase markers.
	 */
	@Override
	public int getPhaseCount() {
		// resetMarkers sizes this array to iPhaseMarkerCount, so after either overload has run the
		// count matches that option.
		return oOptions.dAmplitudeMarker.length;
	}

	/**
	 * Returns an image of the slice stored in the CT4DSimulator and selectedslice.
	 * @param iCutPlane   Define the orientation of the cut plane.
	 * @param iSlice      Slice which should be extracted from the volume.
	 * @param iWindowSize Size of the window width.
	 * @param iWindowCenter Center of the CT value range.
	 * @return BufferedImage of the CT data
	 * @throws IOException 
	 * @throws JMILException 
	 */
	@Override
	public BufferedImage getCTImage(int iCutPlane, int iSlice, int iWindowSize,
			int iWindowCenter) throws IOException, JMILException {
		// Returns null until either DICOM files are indexed or slices are in memory. In-memory
		// slices take priority. An IOException on the file path also yields null, while a
		// JMILException still propagates. After subsampled loading bSlicesCalculated is false, so
		// the full-resolution files are read again here.
		if (!sState.bDICOMDataInitiated && !sState.bSlicesCalculated)
			return null;
		if (!sState.bSlicesCalculated) {
			try {
				return getImageFromDICOM(iCutPlane, iSlice, iSelectedPhase,
						iWindowSize, iWindowCenter);
			} catch (IOException ex) {
				return null;
			}
		} else {
			return getImage(iCutPlane, iSlice, iSelectedPhase, iWindowSize,
					iWindowCenter);
		}
	}
	
	@Override
	public short[] getCTRawData(int iCutPlane, int iSlice) throws IOException, JMILException
	{
		if (!sState.bDICOMDataInitiated && !sState.bSlicesCalculated)
			return null;
		
		// The subsampled check comes first because subsampled loading leaves bSlicesCalculated
		// false, and only sSubSampledMap is filled then.
		if (!isSubSampled())
		{
			if (!sState.bSlicesCalculated) {
				return getRawDataFromDICOM(iCutPlane, iSlice, iSelectedPhase);
			} else {
				return getRawData(iCutPlane, iSlice, iSelectedPhase);
			}
		}
		else
		{
			return getRawDataSubSampled(iCutPlane, iSlice, iSelectedPhase);
		}
	}

	/**
	 * Returns an array, containing the unsorted slice groups. A CTSliceGroup is
	 * the elementary unit for a raw DICOM image. It has 2 levels of the DICOM
	 * series.
	 * 
	 * @return The unsorted slice groups.
	 */
	@Override
	public CT4DSliceGroup[] getUnsortedSliceGroups() {
		// Returns the field itself, so callers read and modify the acquisitions in place.
		return m_sSliceGr;
	}

	/**
	 * 
	 * @return A array of relations of how big the cutplanes are in comparison
	 *         to each other.
	 */
	@Override
	public double[] getAspectRatios() {
		double[] dAspectRatios = new double[3];
		// Index 0 compares the axial plane's width with its height. For example, 500 mm by 500 mm
		// gives 1.0.
		dAspectRatios[0] = oOptions.dSliceSizeX / oOptions.dSliceSizeY;
		// Both reformatted planes compare the slice width with the total scanned length. For
		// example, 500 mm / (10 windows × 2.5 mm × 4 slices = 100 mm) gives 5.0.
		dAspectRatios[1] = dAspectRatios[2] = oOptions.dSliceSizeX
				/ (oOptions.iCineWindowCount * oOptions.dSliceThickness * oOptions.iMultiSliceCount);
		return dAspectRatios;
	}

	/**
	 * Returns the slice maxima. Index 0 means XY-Plane (Min is index of
	 * iSelectedSlice), index 1 means XZ-Plane (selected y), index 2 means
	 * YZ-Plane (selected x).
	 * 
	 * @return An array containing the slice maxima.
	 */
	@Override
	public int[] getCutPlaneSlices() {
		int[] iSliceMaxs = new int[3];
		// Valid iSlice range per cut plane: the axial count, then the x column used by plane 1,
		// then the y row used by plane 2. When subsampled, planes 1 and 2 switch to the subsampled
		// resolutions.
		iSliceMaxs[0] = oOptions.iCineWindowCount * oOptions.iMultiSliceCount;
		if (!isSubSampled())
		{
			iSliceMaxs[1] = oOptions.iSliceResolutionX;
			iSliceMaxs[2] = oOptions.iSliceResolutionY;
		}
		else
		{
			iSliceMaxs[1] = getSubSampledResolutionX();
			iSliceMaxs[2] = getSubSampledResolutionY();
		}
		return iSliceMaxs;
	}

	/**
	 * Assigns an arraylist of interpolated slices to the CT4DSimulator.
	 * 
	 * @param locInterpSlices
	 *            Interpolated slices.
	 */
	public void registerInterpolatedSlices(
			ArrayList<CT4DInterpolateSliceInfo> locInterpSlices) {
		// The list itself is not kept, but its element objects are shared, so later changes to
		// bActive through either list are seen by both.
		sInterpSlices.clear();
		for (int i = 0; i < locInterpSlices.size(); i++) {
			sInterpSlices.add(locInterpSlices.get(i));
		}

	}

	/**
	 * Tells the 4DCT Simulator, that interpolation has been done.
	 * 
	 * @param bInterp
	 *            True, if interpolation has been done. False otherwise.
	 */
	public void setInterpoated(boolean bInterp) {
		sState.bInterpolationDone = bInterp;
	}

	/**
	 * Tells the 4DCT Simulator, that white bars are to be multiplied to the CT
	 * data in case of overlapping slices.
	 * 
	 * @param bContr
	 *            True, if contrasts should be generated. False otherwise.
	 */
	public void setMakeContrasts(boolean bContr) {
		sState.bMakeContrasts = bContr;
	}

	/**
	 * Sets which interpolation slices should be active.
	 * 
	 * @param iPhase
	 *            Determines the phase, where the slices should be activated.
	 * @param iSliceGr
	 *            Determines the slice group.
	 * @param bActive
	 *            True for active, False otherwise.
	 */
	public void setInterpolatedSlicesActive(int iPhase, int iSliceGr,
			boolean bActive) {
		// Every entry with matching phase and slice group is switched, whatever its multislice
		// index.
		for (int i = 0; i < sInterpSlices.size(); i++) {
			if (sInterpSlices.get(i).iPhase == iPhase
					&& sInterpSlices.get(i).iSliceGr == iSliceGr) {
				sInterpSlices.get(i).bActive = bActive;
			}
		}
	}

	/**
	 * Removes interpolated slices.
	 * 
	 * @param iPhase
	 *            The phase of the slice to be removed.
	 * @param iSliceGr
	 *            The slice group of the slice to be removed.
	 */
	public void removeInterpoaltedSlices(int iPhase, int iSliceGr) {
		// Iterating backwards keeps the indices still to be visited valid after remove shifts
		// later elements down.
		for (int i = sInterpSlices.size() - 1; i >= 0; i--) {
			if (sInterpSlices.get(i).iPhase == iPhase
					&& sInterpSlices.get(i).iSliceGr == iSliceGr) {
				sInterpSlices.remove(i);
			}
		}
	}

	/**
	 * Takes data from slices and tries to find it in the loaded data. First
	 * instance of data is returned as an int value.
	 * 
	 * @param shShortArray
	 *            Data to be found.
	 * @return The index of the slice group containing the data, -1 if not found.
	 */
	public int findSliceByData(short[] shShortArray) {
		// Returns the acquisition index, not the couch position. With 13 acquisitions per window,
		// 27 means window 2, acquisition 1. Comparison is by content over every multislice of
		// every group, so the maps must already be in memory. A null argument matches the first
		// slice whose map is null.
		int dDiff = 0;
		for (int s = 0; s < oOptions.iCineWindowCount * oOptions.iAqPerCineWindow; s++) {

			for (int m = 0; m < oOptions.iMultiSliceCount; m++) {

				if (Arrays.equals(m_sSliceGr[s].sSlices[m].sShortMap,
						shShortArray)) {
					return s;
				}

			}
		}
		return -1;
	}

	/**
	 * Returns the patient information object from this CT4DI.
	 * 
	 * @return PatientInformation of the current patient or null is a patient
	 *         information set has not been assigned.
	 */
	@Override
	public PatientInformation getPatientInformation() {
		return piPatientInfo;
	}

	/**
	 * Allocates one group per acquisition, each given the current options, plus an all-zero phase
	 * table. The loaders call this only when the other loader has not run yet, so a second load
	 * reuses the groups, with their file names and mid-scan times, that the first one created.
	 */
	void InitiateVariables() {
		m_sSliceGr = new CT4DSliceGroup[oOptions.iCineWindowCount
				* oOptions.iAqPerCineWindow];
		for (int s = 0; s < oOptions.iCineWindowCount * oOptions.iAqPerCineWindow; s++) {
			m_sSliceGr[s] = new CT4DSliceGroup();
			m_sSliceGr[s].TakeOptions(oOptions);
		}
		// Every entry starts at 0, so until a sort fills the table each phase and couch position
		// points at acquisition 0.
		iResortedSliceGr = new int[oOptions.iPhaseMarkerCount][oOptions.iCineWindowCount];
	}

	/**
	 * Loads a volume into the CT4DSimulator.
	 * 
	 * @param iType
	 *            Type of data: 0 = Phantom, 1 = DICOM File (3D)
	 * @param sFilename
	 *            File to be loaded into the CT4DSimulator.
	 * @throws IOException 
	 * @throws JMILException 
	 */
	public void InitiatePhantom(int iType, String sFilename)
			throws IOException, JMILException {
		// Any other iType leaves the volume unchanged but still marks the phantom as initiated.
		switch (iType) {
		case 0:
			// A sphere
			cvVolumeData.SetDimensions(512, 512, 200, 500.0, 500.0, 500.0);
			cvVolumeData.FillVolumeWithSphere(new Vector3D(250.0, 250.0, 250.0),
					oOptions.dSphereRadius);
			// The origin starts 250 mm down in z and is then shifted by the configured sphere
			// offset. GetActualPosition moves the object relative to this origin.
			cvVolumeData.m_vOriginPosition = new Vector3D(0.0, 0.0, -250.0);
			cvVolumeData.m_vOriginPosition = cvVolumeData.m_vOriginPosition
					.add(oOptions.vOriginSpherePos);
			break;
		case 1:
			// File
			cvVolumeData.LoadFromDICOMDirectory(sFilename, true);
			// A depth of zero means nothing was read. The exception leaves bPhantomInitiated
			// unchanged, so calculateSlices still refuses to run.
			if (cvVolumeData.m_iSizeZ == 0)
				throw new JMILException("VolumeData has not been loaded!");
			break;
		}
		// calculateSlices checks this flag along with the RPM flag.
		sState.bPhantomInitiated = true;
	}

	/**
	 * This method returns the RPM data filtered to a small number, which
	 * corresponds to the number of TTL windows of the CT acquisition.
	 * 
	 * @return Short RPM data.
	 */
	@Override
	public double[][] getMidScanPoints() {
		// One row per acquisition in scan order, at index window × iAqPerCineWindow + acquisition.
		// Column 0 holds the RPM mid-scan time and column 1 the amplitude, both written by
		// updateSliceRPMData.
		double[][] retVal = new double[oOptions.iCineWindowCount
				* oOptions.iAqPerCineWindow][2];
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++) {

			for (int i = 0; i < oOptions.iAqPerCineWindow; i++) {
				retVal[ttlc * oOptions.iAqPerCineWindow + i][0] = m_sSliceGr[ttlc
						* oOptions.iAqPerCineWindow + i].dRPMMidScanTime;
				retVal[ttlc * oOptions.iAqPerCineWindow + i][1] = m_sSliceGr[ttlc
						* oOptions.iAqPerCineWindow + i].dAmplitude;
			}

		}
		return retVal;
	}

	/**
	 * This method returns the RPM data filtered to a small number, which
	 * corresponds to the number of TTL windows of the CT acquisition.
	 * 
	 * @return Short RPM data.
	 */
	@Override
	public double[][] getMidScanPointsPhase() {
		// Same layout as getMidScanPoints, but column 1 holds the RPM phase instead of the
		// amplitude.
		double[][] retVal = new double[oOptions.iCineWindowCount
				* oOptions.iAqPerCineWindow][2];
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++) {

			for (int i = 0; i < oOptions.iAqPerCineWindow; i++) {
				retVal[ttlc * oOptions.iAqPerCineWindow + i][0] = m_sSliceGr[ttlc
						* oOptions.iAqPerCineWindow + i].dRPMMidScanTime;
				retVal[ttlc * oOptions.iAqPerCineWindow + i][1] = m_sSliceGr[ttlc
						* oOptions.iAqPerCineWindow + i].dPhase;
			}

		}
		return retVal;
	}

	/**
	 * This method returns the RST filtered to a small number, which corresponds
	 * to the number of available couch positions/TTL windows of the CT
	 * acquisition for a certain phase.
	 * 
	 * @return Short RPM data.
	 */
	@Override
	public double[][] getPickedMidScanPoints() {
		// One row per couch position, each taken from the acquisition that the phase table assigns
		// to the selected phase. Returns null when the selected phase is outside
		// 0..iPhaseMarkerCount-1.
		int iMarker = getSelectedPhase();
		if (iMarker >= 0 && iMarker < oOptions.iPhaseMarkerCount) {
			double[][] retVal = new double[oOptions.iCineWindowCount][2];
			for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++) {
				retVal[ttlc][0] = m_sSliceGr[iResortedSliceGr[iMarker][ttlc]].dRPMMidScanTime;
				retVal[ttlc][1] = m_sSliceGr[iResortedSliceGr[iMarker][ttlc]].dAmplitude;
			}
			return retVal;
		}
		return null;
	}

	/**
	 * This method returns the RST phases filtered to a small number
	 * corresponding to the number of available couch positions/TTL windows of
	 * the CT acquisition for a certain phase.
	 * 
	 * @return Short RPM data.
	 */
	@Override
	public double[][] getPickedMidScanPointsPhase() {
		// Same selection as getPickedMidScanPoints, with the phase in column 1 instead of the
		// amplitude.
		int iMarker = getSelectedPhase();
		if (iMarker >= 0 && iMarker < oOptions.iPhaseMarkerCount) {
			double[][] retVal = new double[oOptions.iCineWindowCount][2];
			for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++) {
				retVal[ttlc][0] = m_sSliceGr[iResortedSliceGr[iMarker][ttlc]].dRPMMidScanTime;
				retVal[ttlc][1] = m_sSliceGr[iResortedSliceGr[iMarker][ttlc]].dPhase;
			}
			return retVal;
		}
		return null;
	}

	public void setSlicesCalculated(boolean bSlices) {
		sState.bSlicesCalculated = bSlices;
	}

	/**
	 * This method returns the resorted slice of the selected phase and couch
	 * position together with its neighbours. The 1st dimension is the previous,
	 * the selected and the next couch position, the 2nd dimension holds the
	 * mid scan time and the amplitude. Missing neighbours are set to zero.
	 * 
	 * @return Short RST data.
	 */
	@Override
	public double[][] getInvolvedSlices() {
		// Both the selected phase and the couch position must be in range, otherwise null.
		int iMarker = getSelectedPhase();
		int iCouchPos = getSelectedSliceGroup();
		if (iMarker >= 0 && iMarker < oOptions.iPhaseMarkerCount) {
			if (iCouchPos >= 0 && iCouchPos < oOptions.iCineWindowCount) {
				double[][] retVal = new double[3][2];
				// At couch position 0 there is no previous neighbour, so row 0 stays (0, 0). The
				// last couch position likewise leaves row 2 zeroed.
				if (iCouchPos > 0) {
					retVal[0][0] = m_sSliceGr[iResortedSliceGr[iMarker][iCouchPos - 1]].dRPMMidScanTime;
					retVal[0][1] = m_sSliceGr[iResortedSliceGr[iMarker][iCouchPos - 1]].dAmplitude;
				} else {
					retVal[0][0] = 0.0;
					retVal[0][1] = 0.0;
				}
				retVal[1][0] = m_sSliceGr[iResortedSliceGr[iMarker][iCouchPos]].dRPMMidScanTime;
				retVal[1][1] = m_sSliceGr[iResortedSliceGr[iMarker][iCouchPos]].dAmplitude;
				if (iCouchPos < oOptions.iCineWindowCount - 1) {
					retVal[2][0] = m_sSliceGr[iResortedSliceGr[iMarker][iCouchPos + 1]].dRPMMidScanTime;
					retVal[2][1] = m_sSliceGr[iResortedSliceGr[iMarker][iCouchPos + 1]].dAmplitude;
				} else {
					retVal[2][0] = 0.0;
					retVal[2][1] = 0.0;
				}
				return retVal;
			}
		}
		return null;
	}

	/**
	 * Displacement is the movement direction scaled by gain × (amplitude at the sample − mean
	 * amplitude). For example, gain 1, amplitude 12 and mean 10 shift the origin by 2 along
	 * vMovementDir. iSample must lie within the amplitude array.
	 */
	Vector3D GetActualPosition(int iSample) {
		return cvVolumeData.m_vOriginPosition.add(oOptions.vMovementDir
				.scalarMultiply(oOptions.dGainFactor
						* (dRPMData.dAmplitude[iSample] - dRPMData.dAvAllAmplitude)));
	}

	/**
	 * Generates slices using the RPMData and the VolumeData. This slices will
	 * then be stored into m_sSliceGr Note: loadRPMFile(sFilename) and
	 * InitiatePhantom(iType, sFilename) have to be called before executing this method.
	 * 
	 * @param iThread
	 *            Multi-slice index to calculate, or a negative value for all.
	 * @param jpBar
	 *            JProgressBar which indicates progress.
	 */
	public void calculateSlices(int iThread, JProgressBar jpBar) {
		// Each missing precondition prints a message and returns, leaving bSlicesCalculated as it
		// was.
		if (!sState.bRPMDataInitiated) {
			System.out.println("RPM data has not been initialised.");
			return;
		}
		if (!oOptions.bAcquireSliceData) {
			System.out.println("AcquireSliceData Tag false.");
			return;
		}
		if (!sState.bPhantomInitiated) {
			System.out.println("Phantom data has not been initiated.");
			return;
		}

		// Advances once per cine window by the thickness of all multislices. For example, 2.5 mm ×
		// 4 slices moves the couch 10 mm.
		double dCouchPosition = 0.0; // Saves the current position of the couch
										// in mm.
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++) {
			// Reference time for the tube angle, taken from the RPM timestamps (scaled by 1/1000)
			// at an index chosen by bUseRPMCineData. It stays 0 when helical artifacts are off.
			double dTAngleStart = 0.0; // RPM data at the start of a TTL
										// Window.
			if (oOptions.bHelicalArtifacts) {
				if (oOptions.bUseRPMCineData)
					dTAngleStart = dRPMData.dTimeStamp[ttlc] / 1000.0;
				else
					dTAngleStart = dRPMData.dTimeStamp[oOptions.iMaxCineWindowLength
							* ttlc] / 1000.0;
			}
			double dCTAngle = 0.0;
			for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
				Vector3D vActualPosition = null;
				if (oOptions.bHelicalArtifacts) {
					// % and * bind left to right, so the elapsed time since the window start is
					// reduced modulo dTubeRotationT and then multiplied by 2π. Without helical
					// artifacts the whole acquisition instead uses a single object position from
					// its mid-scan sample.
					dCTAngle = (dRPMData.dTimeStamp[m_sSliceGr[ttlc
							* oOptions.iAqPerCineWindow + d].iMidScanSample] / 1000.0 - dTAngleStart)
							% oOptions.dTubeRotationT * 2.0 * Math.PI;
				} else {
					// Uniform movement is to be simulated. Therefore the actual
					// position of the object can be determined here.
					vActualPosition = GetActualPosition(m_sSliceGr[ttlc
							* oOptions.iAqPerCineWindow + d].iMidScanSample);
				}
				// A negative iThread fills every multislice. Otherwise only multislice iThread is
				// filled, so separate calls write to disjoint sSlices entries, but each call still
				// walks all windows and acquisitions.
				if (iThread < 0) {
					for (int s = 0; s < oOptions.iMultiSliceCount; s++) {

						for (int x = 0; x < oOptions.iSliceResolutionX; x++) {
							for (int y = 0; y < oOptions.iSliceResolutionY; y++) {

								// With helical artifacts each pixel gets its own sample: the
								// mid-scan sample plus the pixel's time delay at this tube angle
								// times samples per second, truncated to int.
								if (oOptions.bHelicalArtifacts) {
									vActualPosition = GetActualPosition((int) (m_sSliceGr[ttlc
											* oOptions.iAqPerCineWindow + d].iMidScanSample
											+ CTTools.GetPointsTimeDelay(x, y,
													dCTAngle, oOptions) * dRPMData.dSamplesPS));
								}
								// The object's motion is modelled by shifting the sample point the
								// opposite way. The point is at (x·mm/px, y·mm/px, −(s·thickness +
								// couch)) minus the displacement. For example, s = 1, 2.5 mm and
								// couch 10 mm give z = −12.5 before the shift.
								m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
										.SetDataPoint(
												x,
												y,
												cvVolumeData.GetDensity(new Vector3D(
														x * oOptions.dSliceMMPDX,
														y * oOptions.dSliceMMPDY,
														-(s
																* oOptions.dSliceThickness + dCouchPosition))
														.subtract(vActualPosition)));
							}
						}
					}
				} else {
					// Same sampling as the branch above, restricted to the one multislice index.
					int s = iThread;
					for (int x = 0; x < oOptions.iSliceResolutionX; x++) {

						for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
							if (oOptions.bHelicalArtifacts) {
								vActualPosition = GetActualPosition((int) (m_sSliceGr[ttlc
										* oOptions.iAqPerCineWindow + d].iMidScanSample
										+ CTTools.GetPointsTimeDelay(x, y,
												dCTAngle, oOptions) * dRPMData.dSamplesPS));
							}
							m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
									.SetDataPoint(
											x,
											y,
											cvVolumeData.GetDensity(new Vector3D(
													x * oOptions.dSliceMMPDX,
													y * oOptions.dSliceMMPDY,
													-(s
															* oOptions.dSliceThickness + dCouchPosition))
													.subtract(vActualPosition)));
						}
					}
				}
				// Progress is posted through the event queue so the Swing component is touched
				// only on the event dispatch thread, once per acquisition.
				if (jpBar != null) {
					EventQueue.invokeLater(new ActualiseJPB(jpBar));
				}
			}
			dCouchPosition += oOptions.dSliceThickness * oOptions.iMultiSliceCount;
			System.out.println(dCouchPosition + " "
					+ cvVolumeData.m_vCurrentPosition + " "
					+ cvVolumeData.m_dSizeZ);
		}
		// Set at the end of every call, including calls that filled only one multislice.
		sState.bSlicesCalculated = true;
	}

	/**
	 * Resets the marker (RMS) values according to the specified phaseMarkerCount.
	 */
	public void resetMarkers() {
		// STEPS is set before DetermineSDAll so the RPM statistics are recomputed for the new
		// number of phase markers.
		dRPMData.STEPS = oOptions.iPhaseMarkerCount;
		dRPMData.DetermineSDAll();

		// Both marker arrays are replaced rather than resized, so arrays previously returned by
		// getAmplitudeMarkers or getPhaseMarkers are not updated.
		oOptions.dAmplitudeMarker = new double[oOptions.iPhaseMarkerCount];
		oOptions.dPhaseMarker = new double[oOptions.iPhaseMarkerCount];

		// The midpoint and the spread are derived from dAvPAmplitude and dAvZAmplitude as the RPM
		// data left them after DetermineSDAll.
		double dAvAmplitude = (dRPMData.dAvPAmplitude + dRPMData.dAvZAmplitude) / 2.0;
		double dPTP = dRPMData.dAvPAmplitude - dRPMData.dAvZAmplitude;
		// Phase markers are evenly spaced over 2π, and amplitudes follow a sine that starts at its
		// minimum. For example, 10 markers, midpoint 10 and spread 20 give marker 0 = 10 +
		// sin(−π/2)·10 = 0 and marker 5 = 10 + sin(π/2)·10 = 20.
		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			oOptions.dPhaseMarker[i] = 2.0 * Math.PI
					/ oOptions.iPhaseMarkerCount * i;
			oOptions.dAmplitudeMarker[i] = dAvAmplitude
					+ Math
							.sin(oOptions.dPhaseMarker[i] - Math.PI / 2.0)
							* dPTP / 2.0;
		}
		// Reallocating discards any previous sorting; every entry points at acquisition 0 again.
		iResortedSliceGr = new int[oOptions.iPhaseMarkerCount][oOptions.iCineWindowCount];
	}


	/**
	 * Sets the marker (RMS) values according to the specified phaseMarkerCount.
	 * @param dPTP Peak to Peak Amplitude
	 * @param dAvAmplitude Mean amplitude value
	 */
	public void resetMarkers(double dPTP, double dAvAmplitude) {
		// Same marker construction as resetMarkers(), but with the caller's peak-to-peak and mean
		// instead of values from the RPM data, and it also clears the phase table.
		dRPMData.STEPS = oOptions.iPhaseMarkerCount;
		dRPMData.DetermineSDAll();
		
		oOptions.dAmplitudeMarker = new double[oOptions.iPhaseMarkerCount];
		oOptions.dPhaseMarker = new double[oOptions.iPhaseMarkerCount];

		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			oOptions.dPhaseMarker[i] = 2.0 * Math.PI
					/ oOptions.iPhaseMarkerCount * i;
			oOptions.dAmplitudeMarker[i] = dAvAmplitude
					+ Math
							.sin(oOptions.dPhaseMarker[i] - Math.PI / 2.0)
							* dPTP / 2.0;
		}
		iResortedSliceGr = new int[oOptions.iPhaseMarkerCount][oOptions.iCineWindowCount];
	}


	/**
	 * Calculates the dice coefficients of all slices that have been resorted.
	 * 
	 * @return The TTL window factor, the summed dice coefficients and the
	 *         summed displacement vector coefficients, separated by spaces.
	 */
	public String CalculateDiceCoef() {
		// Requires cvVolumePhaseData from storeResortedInVolumeData. Each phase volume is compared
		// with the phantom volume, and the coefficients are summed over all phases. The result is
		// "factor dice vec", for example "1.0 7.4 2.1".
		double dice = 0;
		double vec = 0;
		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			dice += cvVolumePhaseData[i]
					.CalculateDiceCoefficient(cvVolumeData);
			vec += cvVolumePhaseData[i]
					.CalculateDisplacementVecCoefficient(cvVolumeData);
		}
		System.out.println(dice);
		System.out.println(vec);
		return dTTLWindowFactor + " " + dice + " " + vec;
	}

	/**
	 * Loads an RPM file into the CT4DSimulator. If sucessful, the according
	 * initialisation methods are called. These are different, depending on if
	 * DICOM data has already been loaded.
	 * 
	 * @param sFilename
	 *            File to be loaded.
	 * @throws FileNotFoundException 
	 * @throws JMILException 
	 */
	public void loadRPMFile(String sFilename) throws JMILException, FileNotFoundException
	{
		// Defaults: TTL window repetition and mismatched patient IDs are both rejected.
		loadRPMFile(sFilename, false, false);
	}
	public void loadRPMFile(String sFilename, boolean bAllowTTLRep)  throws JMILException, FileNotFoundException
	{
		loadRPMFile(sFilename, bAllowTTLRep, false);
	}
	public void loadRPMFile(String sFilename, boolean bAllowTTLRep, boolean bAllowWrongID)  throws JMILException, FileNotFoundException
	{
		// The previous RPM data is replaced and the offset reset before anything is validated, so
		// a failed load still discards the old data.
		dRPMData = new RPMData();
		iRPMTTLOffset = 0;
		dRPMData.loadFile(sFilename);
		// IDs are compared with hyphens removed, so "12-34" matches "1234". The check runs only
		// when patient information from DICOM exists and bAllowWrongID is false.
		if (!bAllowWrongID && piPatientInfo != null
				&& !piPatientInfo.sID.replace("-", "").equals(dRPMData.getPatientID().replace("-", ""))) {
			throw new JMILException("DICOM Data's PatientID " + piPatientInfo.sID
					+ "\nand RPM PatientID " + dRPMData.getPatientID()
					+ "\ndon't match.","JMIL_RPMDICOMIDEXCEPTION");
		}
		// Fewer than 10 samples are rejected.
		if (dRPMData.iSize < 10) {
			throw new JMILException("RPM file does not supply sufficent data.");
		}
		// The sample count divided by samples per second gives the duration in seconds, and the
		// limit evaluates to 1000. For example, 30000 samples at 25 per second is 1200 s, which is
		// rejected.
		if (dRPMData.iSize / dRPMData.dSamplesPS > 60.0 * 1000 / 60.0) {
			throw new JMILException("RPM file is too large.");
		}

		// Windows and statistics are computed first because the compatibility check and
		// resetMarkers both depend on them.
		dRPMData.DetermineTTLWindows();
		dRPMData.DetermineSDAll();
		// This check applies only when DICOM is already loaded. Fewer RPM windows than DICOM
		// windows is always an error. More windows either throw, with the surplus count attached,
		// or become iRPMTTLOffset when repetition is allowed.
		if (sState.bDICOMDataInitiated
				&& dRPMData.getCineWindows().size() != oOptions.iCineWindowCount) {
			if (dRPMData.getCineWindows().size() <= oOptions.iCineWindowCount) {
				throw new JMILException("DICOM and RPM incompatible.");
			} else {
				if (!bAllowTTLRep)
					throw new JMILException("Too many TTL windows","JMIL_TMTTLW", dRPMData.getCineWindows().size() - oOptions.iCineWindowCount);
				else
					iRPMTTLOffset = dRPMData.getCineWindows().size() - oOptions.iCineWindowCount;
			}
		}
		// Rebuilds the markers from the new statistics and clears the phase table.
		resetMarkers();
		// Without detected cine windows, fixed-length windows cut from the sample stream are used
		// instead.
		if (dRPMData.getCineWindows().isEmpty()) {
			oOptions.bUseRPMCineData = false;
		}
		// Without DICOM the window count comes from the RPM windows and 13 acquisitions per window
		// are assumed. With DICOM the counts read from the files are kept.
		if (oOptions.bUseRPMCineData) {
			if (!sState.bDICOMDataInitiated) {
				oOptions.iCineWindowCount = dRPMData.getCineWindows().size();
				oOptions.iAqPerCineWindow = 13;
			}
		} else {
			// Fixed windows: for example, 3000 samples with a maximum length of 300 give 10
			// windows, and integer division drops a partial window.
			oOptions.iCineWindowCount = dRPMData.iSize
					/ oOptions.iMaxCineWindowLength;
		}
		// (int) applies to the factor before the multiplication, so with a factor of 1.0 this
		// always yields 13 acquisitions.
		oOptions.iTTLWindowFactor = 1.0;
		if (oOptions.bUseRPMCineWindowLength) {
			System.out.println("AverageTTLLength:" + dRPMData.iAvTTLLength);
			oOptions.iAqPerCineWindow = (int) oOptions.iTTLWindowFactor * 13;
			// The step between acquisitions is (mean window length − samples per rotation)/12,
			// truncated, and the length is 12 steps plus one rotation. For example, a mean of 200
			// samples, 0.5 s rotation and 25 samples/s give a rotation of 12.5 samples and a step
			// of 15, so 15·12 + 12 = 192.
			oOptions.iCineWindowLength = (int) ((dRPMData.iAvTTLLength - (oOptions.dTubeRotationT * dRPMData.dSamplesPS)) / 12)
					* (oOptions.iAqPerCineWindow - 1)
					+ (int) (oOptions.dTubeRotationT * dRPMData.dSamplesPS);
			System.out.println("CineWindowLength:" + oOptions.iCineWindowLength);
			// For example, a mean window of 200 samples gives a maximum of 640. A zero result
			// would make the window count divide by zero, so it is rejected here.
			oOptions.iMaxCineWindowLength = (int) (3.2 * dRPMData.iAvTTLLength);
			if (oOptions.iMaxCineWindowLength == 0)
				throw new JMILException("Max cine window length equals zero.");
			if (!oOptions.bUseRPMCineData)
				oOptions.iCineWindowCount = dRPMData.iSize
						/ oOptions.iMaxCineWindowLength;
		}
		// Checked before allocation, so no zero-length group array is created.
		if (oOptions.iCineWindowCount == 0) {
			throw new JMILException("No cine windows defined.");
		}
		// With DICOM already loaded, the existing groups keep their file names and mid-scan times,
		// which updateSliceRPMData needs.
		if (!sState.bDICOMDataInitiated) {
			InitiateVariables();

		}
		// Assigns amplitude, phase and mid-scan sample to every group. This must follow the
		// allocation above.
		updateSliceRPMData();

		// Reached only when every step succeeded; an earlier exception leaves the flag as it was.
		sState.bRPMDataInitiated = true;
	}

	public short[] getRawImageData(int iMarker, int iCouchPosition,
			int iMultiSlice) throws IOException, JMILException {
		// Returns null until sState.bSlicesSorted is set. In-memory slices return the stored map
		// itself, otherwise the file is read on each call.
		if (!sState.bSlicesSorted)
			return null;
		if (sState.bSlicesCalculated) {
			return m_sSliceGr[iResortedSliceGr[iMarker][iCouchPosition]].sSlices[iMultiSlice].sShortMap;
		} else {
			return DICOMUtils
					.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][iCouchPosition]].sSlices[iMultiSlice].sDICOMFilename);
		}
	}

	/**
	 * Indexed by acquisition in scan order rather than by phase, so no sorting is required.
	 */
	public short[] getRawSliceData(int iSliceGroup, int iMultiSlice)
			throws IOException, JMILException {
		if (sState.bSlicesCalculated) {
			return m_sSliceGr[iSliceGroup].sSlices[iMultiSlice].sShortMap;
		} else {
			return DICOMUtils
					.loadRawImageDataFromDICOM(m_sSliceGr[iSliceGroup].sSlices[iMultiSlice].sDICOMFilename);
		}
	}
	
	@Override
	public short[] getRawSliceData(int iMarker, int iCouchPosition,
			int iMultiSlice) throws IOException, JMILException {
		return getRawImageData(iMarker, iCouchPosition, iMultiSlice);
	}

	/**
	 * Same lookup as getRawSliceData(int, int): acquisition order, in-memory map or a fresh file
	 * read.
	 */
	@Override
	public short[] getUnsortedRawSliceData(int iSliceGroup, int iMultiSlice) throws IOException, JMILException {
		if (sState.bSlicesCalculated) {
			return m_sSliceGr[iSliceGroup].sSlices[iMultiSlice].sShortMap;
		} else {
			return DICOMUtils
			.loadRawImageDataFromDICOM(m_sSliceGr[iSliceGroup].sSlices[iMultiSlice].sDICOMFilename);
		}
	}

	
	/**
	 * Mid-scan times are spread evenly inside each window, half a rotation in from both ends. For
	 * example, a window from 10.0 to 16.0 s with 0.5 s rotation and 13 acquisitions gives 10.25 to
	 * 15.75 in steps of about 0.458 s.
	 */
	@Override
	public void updateSliceRPMData() {
		double dTStart = 0.0; // Time of the first sample from the RPM data.
		double dTEnd = 0.0; // Time of last sample.
		double dTStepSize = 0.0; // Time step size for
		int iStepCount = 0;
		Integer iIndex = 0; 
		double dTRPMStart = 0;
		double dTDCMStart = 0;
		double dRPMDICOMDiff = 0;
		double dMaxDisc = 0;
		// Window lengths in samples come from durations in seconds. For example, 25 samples/s × 12
		// s gives 300.
		if (oOptions.bUseRPMCineData == false) {
			oOptions.iMaxCineWindowLength = (int) (dRPMData.dSamplesPS * oOptions.dMaxCineWindowLendth);
			oOptions.iCineWindowLength = (int) (dRPMData.dSamplesPS * oOptions.dCineWindowLendth);
		} else {
			// Skips the leading surplus RPM windows recorded in iRPMTTLOffset.
			oOptions.iCineWindowCount = dRPMData.getCineWindows().size() - iRPMTTLOffset;
		}
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++) {

			if (oOptions.bUseRPMCineData == true) {
				// Window bounds come from the RPM cine window shifted by the offset, so DICOM
				// window 0 pairs with RPM window iRPMTTLOffset.
				dTStart = dRPMData.getCineWindows().get(ttlc+iRPMTTLOffset).getStartTime()
						+ oOptions.dTubeRotationT * 0.5;

				dTEnd = dRPMData.getCineWindows().get(ttlc+iRPMTTLOffset).getStopTime()
						- 0.5 * oOptions.dTubeRotationT;
			} else {
				// Fixed windows start every iMaxCineWindowLength samples and span
				// iCineWindowLength samples, with timestamps scaled by 1/1000.
				dTStart = dRPMData.dTimeStamp[oOptions.iMaxCineWindowLength
						* ttlc]
						/ 1000.0 + oOptions.dTubeRotationT * 0.5;

				dTEnd = dRPMData.dTimeStamp[oOptions.iMaxCineWindowLength
						* ttlc + oOptions.iCineWindowLength]
						/ 1000.0 - oOptions.dTubeRotationT * 0.5;
			}
			// With iAqPerCineWindow of 1 this double division gives an infinite or NaN step.
			dTStepSize = (dTEnd - dTStart)
					/ (oOptions.iAqPerCineWindow - 1);
			for (int i = 0; i < oOptions.iAqPerCineWindow; i++) {
				double dTime = dTStart + dTStepSize * i;
				// getIndex maps the time to an RPM sample index; amplitude and phase are read at
				// that sample below.
				int iSample = dRPMData.getIndex(dTime);
				// Because both counters are non-negative, this is true only for the very first
				// acquisition. It fixes the reference pair of RPM time and DICOM mid-scan time
				// that later times are aligned to.
				if (ttlc+i == 0)
				{
					dTRPMStart = dTime;
					dTDCMStart = m_sSliceGr[ttlc
					                        * oOptions.iAqPerCineWindow + i].dMidScanTime;
					System.out.println("Time Offset: "+(dTRPMStart-dTDCMStart));
				}
				else
					if (oOptions.bUseAllMidScanTimes) {
						dTime = m_sSliceGr[ttlc
						                   * oOptions.iAqPerCineWindow + i].dMidScanTime - (dTDCMStart - dTRPMStart);
						iSample = dRPMData.getIndex(dTime);
					}

				  // These four values are what the mid-scan getters, GetActualPosition and the
				  // amplitude and phase sorting read back.
				  m_sSliceGr[ttlc
				 												* oOptions.iAqPerCineWindow + i].dAmplitude = dRPMData.dAmplitude[iSample];

				  m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + i].dPhase = dRPMData.dPhase[iSample];

				  m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + i].iMidScanSample = iSample;

				  m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + i].dRPMMidScanTime = dTime;
					// Prints index, phase as a percentage (phase/2π × 100), amplitude divided by
					// 10 and time.
					System.out
							.println(String.format("%d  %.0f %.4f %.6f", ttlc
									* oOptions.iAqPerCineWindow + i, 100
									* m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
											+ i].dPhase
									/ 2
									/ Math.PI, m_sSliceGr[ttlc
									* oOptions.iAqPerCineWindow + i].dAmplitude
									/ 10.0, dTime));
				// Discrepancy is the RPM time elapsed since the reference minus the DICOM time
				// elapsed since the reference. Its absolute value is summed for the average and
				// tracked for the maximum.
				dRPMDICOMDiff += Math.abs(m_sSliceGr[ttlc
						* oOptions.iAqPerCineWindow + i].dRPMMidScanTime
						- dTRPMStart 
						- (m_sSliceGr[ttlc
						          * oOptions.iAqPerCineWindow + i].dMidScanTime - dTDCMStart));
				if (Math.abs(m_sSliceGr[ttlc
						   * oOptions.iAqPerCineWindow + i].dRPMMidScanTime
						 - dTRPMStart
						 - (m_sSliceGr[ttlc
						             * oOptions.iAqPerCineWindow + i].dMidScanTime - dTDCMStart))> dMaxDisc)
					dMaxDisc = Math.abs(m_sSliceGr[ttlc
					                           * oOptions.iAqPerCineWindow + i].dRPMMidScanTime
					                           - dTRPMStart
					                           - (m_sSliceGr[ttlc
					                                         * oOptions.iAqPerCineWindow + i].dMidScanTime - dTDCMStart));
			}
		}
		// Reported only with DICOM loaded, since without it the groups' DICOM mid-scan times carry
		// no acquired values.
		if (sState.bDICOMDataInitiated)
			System.out.println("Average RPM-DICOM discrepancy in s: "
					+ dRPMDICOMDiff
					/ (oOptions.iAqPerCineWindow * oOptions.iCineWindowCount)
					+ " Max in s:" + dMaxDisc);
	}

	/**
	 * Writes a DICOM series with one averaged slice per couch position and multislice. It returns
	 * 0 on success, and -1 on a failed save or on a phase table it cannot serve from disk.
	 * File-backed slices are loaded one window and multislice at a time and released again, which
	 * limits memory to one window's acquisitions.
	 */
	public int calculateAVG(String sDirectory, boolean bRestrictToResorted)
			throws IOException, JMILException {
		cvAVGData = new CTVolumeData();
		// One volume slice per couch position and multislice, with a depth equal to the full
		// scanned length.
		cvAVGData.SetDimensions(oOptions.iSliceResolutionX,
				oOptions.iSliceResolutionY, oOptions.iCineWindowCount
						* oOptions.iMultiSliceCount, oOptions.dSliceSizeX,
				oOptions.dSliceSizeY, oOptions.iCineWindowCount
						* oOptions.iMultiSliceCount
						* oOptions.dSliceThickness);
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++)
			for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
				// Only this window's acquisitions for this multislice are loaded, which is why the
				// restricted check below needs entries inside the window.
				if (!sState.bSlicesCalculated) {
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
								.takeOptions(oOptions);
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[ttlc
								* oOptions.iAqPerCineWindow + d].sSlices[s].sDICOMFilename);
					}
				}
				for (int x = 0; x < oOptions.iSliceResolutionX; x++)
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						// With file-backed data, every phase entry for this window must lie in
						// window × iAq .. window × iAq + iAq − 1. For example, iAq 13 and window 2
						// allow 26..38. Otherwise the loaded maps are released and −1 is returned.
						if (bRestrictToResorted) {
							if (!sState.bSlicesCalculated) {
								int d = 0;
								for (; d < oOptions.iPhaseMarkerCount; d++) {
									if ((iResortedSliceGr[d][ttlc] < ttlc
											* oOptions.iAqPerCineWindow)
											|| (iResortedSliceGr[d][ttlc] >= ttlc
													* oOptions.iAqPerCineWindow
													+ oOptions.iAqPerCineWindow)) {
										for (int a = 0; a < oOptions.iAqPerCineWindow; a++)
											m_sSliceGr[ttlc
													* oOptions.iAqPerCineWindow
													+ a].sSlices[s].sShortMap = null;
										cvAVGData = null;
										System.out
												.println("AVG not supproted in for Expert mode resorted Data!");
										return -1;
									}
								}
							}
							// Running mean over the phases: new = (old·d + value)/(d+1), truncated
							// at each step by the short cast. For example, 100, 110, 121 give 100,
							// 105, 110.
							for (int d = 0; d < oOptions.iPhaseMarkerCount; d++)
								cvAVGData.m_dRawData[x][y]
										[ttlc
												* oOptions.iMultiSliceCount
												+ s] = (short) ((cvAVGData.m_dRawData[x][y]
										[ttlc
												* oOptions.iMultiSliceCount
												+ s]
										* d + m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
										.GetDataPoint(x, y)) / (d + 1));
						} else
							for (int d = 0; d < oOptions.iAqPerCineWindow; d++)
								cvAVGData.m_dRawData[x][y]
										[ttlc
												* oOptions.iMultiSliceCount
												+ s] = (short) ((cvAVGData.m_dRawData[x][y]
										[ttlc
												* oOptions.iMultiSliceCount
												+ s]
										* d + m_sSliceGr[ttlc
										* oOptions.iAqPerCineWindow + d].sSlices[s]
										.GetDataPoint(x, y)) / (d + 1));
					}
				// Releases the maps loaded for this window and multislice. In-memory data is left
				// untouched.
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = null;
					}
			}
		try {
			// Each call creates a new series UID.
			cvAVGData.SaveAsDICOMSeries(sDirectory, UIDUtils.createUID());
		} catch (FileNotFoundException ex) {
			return -1;
		}
		// The volume is dropped after saving, so cvAVGData is null again after every successful
		// call.
		cvAVGData = null;
		return 0;
	}

	/**
	 * Same structure, load and release pattern and return values as calculateAVG, but it keeps the
	 * per-pixel minimum.
	 */
	public int calculateMIN(String sDirectory, boolean bRestrictToResorted)
			throws IOException, JMILException {
		cvAVGData = new CTVolumeData();
		cvAVGData.SetDimensions(oOptions.iSliceResolutionX,
				oOptions.iSliceResolutionY, oOptions.iCineWindowCount
						* oOptions.iMultiSliceCount, oOptions.dSliceSizeX,
				oOptions.dSliceSizeY, oOptions.iCineWindowCount
						* oOptions.iMultiSliceCount
						* oOptions.dSliceThickness);
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++)
			for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
								.takeOptions(oOptions);
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[ttlc
								* oOptions.iAqPerCineWindow + d].sSlices[s].sDICOMFilename);
					}
				for (int x = 0; x < oOptions.iSliceResolutionX; x++)
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						if (bRestrictToResorted) {
							if (!sState.bSlicesCalculated) {
								int d = 0;
								for (; d < oOptions.iPhaseMarkerCount; d++) {
									if ((iResortedSliceGr[d][ttlc] < ttlc
											* oOptions.iAqPerCineWindow)
											|| (iResortedSliceGr[d][ttlc] >= ttlc
													* oOptions.iAqPerCineWindow
													+ oOptions.iAqPerCineWindow)) {
										for (int a = 0; a < oOptions.iAqPerCineWindow; a++)
											m_sSliceGr[ttlc
													* oOptions.iAqPerCineWindow
													+ a].sSlices[s].sShortMap = null;
										System.out
												.println("MIN not supproted in for Expert mode resorted Data!");
										cvAVGData = null;
										return -1;
									}
								}
							}
							// Starts from phase 0's acquisition and replaces the value whenever a
							// later phase has a smaller one.
							cvAVGData.m_dRawData[x][y]
									[ttlc * oOptions.iMultiSliceCount + s] = m_sSliceGr[iResortedSliceGr[0][ttlc]].sSlices[s]
									.GetDataPoint(x, y);
							for (int d = 1; d < oOptions.iPhaseMarkerCount; d++) {

								if (m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
										.GetDataPoint(x, y) < cvAVGData.m_dRawData[x][y]
										[ttlc * oOptions.iMultiSliceCount + s])
									cvAVGData.m_dRawData[x][y]
											[ttlc
													* oOptions.iMultiSliceCount
													+ s] = m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
											.GetDataPoint(x, y);
							}
						} else {
							// Unrestricted mode takes the minimum over every acquisition of the
							// window, not only the resorted ones.
							cvAVGData.m_dRawData[x][y]
									[ttlc * oOptions.iMultiSliceCount + s]
									= m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + 0].sSlices[s]
											.GetDataPoint(x, y);

							for (int d = 1; d < oOptions.iAqPerCineWindow; d++) {

								if (m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
										+ d].sSlices[s].GetDataPoint(x, y) < cvAVGData.m_dRawData[x][y]
										[ttlc * oOptions.iMultiSliceCount + s])
									cvAVGData.m_dRawData[x][y]
											[ttlc
													* oOptions.iMultiSliceCount
													+ s]
											= m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
													+ d].sSlices[s].GetDataPoint(x,
													y);
							}
						}
					}
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = null;
					}
			}
		try {
			cvAVGData.SaveAsDICOMSeries(sDirectory, UIDUtils.createUID());
		} catch (FileNotFoundException ex) {
			return -1;
		}
		cvAVGData = null;
		return 0;
	}

	/**
	 * Same structure as calculateMIN, but it keeps the per-pixel maximum.
	 */
	public int calculateMAX(String sDirectory, boolean bRestrictToResorted)
			throws IOException, JMILException {
		cvAVGData = new CTVolumeData();
		cvAVGData.SetDimensions(oOptions.iSliceResolutionX,
				oOptions.iSliceResolutionY, oOptions.iCineWindowCount
						* oOptions.iMultiSliceCount, oOptions.dSliceSizeX,
				oOptions.dSliceSizeY, oOptions.iCineWindowCount
						* oOptions.iMultiSliceCount
						* oOptions.dSliceThickness);
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++)
			for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
								.takeOptions(oOptions);
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[ttlc
								* oOptions.iAqPerCineWindow + d].sSlices[s].sDICOMFilename);
					}
				for (int x = 0; x < oOptions.iSliceResolutionX; x++)
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						if (bRestrictToResorted) {
							if (!sState.bSlicesCalculated) {
								int d = 0;
								for (; d < oOptions.iPhaseMarkerCount; d++) {
									if ((iResortedSliceGr[d][ttlc] < ttlc
											* oOptions.iAqPerCineWindow)
											|| (iResortedSliceGr[d][ttlc] >= ttlc
													* oOptions.iAqPerCineWindow
													+ oOptions.iAqPerCineWindow)) {
										for (int a = 0; a < oOptions.iAqPerCineWindow; a++)
											m_sSliceGr[ttlc
													* oOptions.iAqPerCineWindow
													+ a].sSlices[s].sShortMap = null;
										System.out
												.println("MAX not supproted in for Expert mode resorted Data!");
										cvAVGData = null;
										return -1;
									}
								}
							}

							cvAVGData.m_dRawData[x][y]
									[ttlc * oOptions.iMultiSliceCount + s] = m_sSliceGr[iResortedSliceGr[0][ttlc]].sSlices[s]
									.GetDataPoint(x, y); // first data point

							for (int d = 1; d < oOptions.iPhaseMarkerCount; d++) {

								if (m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
										.GetDataPoint(x, y) > cvAVGData.m_dRawData[x][y]
										[ttlc * oOptions.iMultiSliceCount + s])
									cvAVGData.m_dRawData[x][y]
											[ttlc
													* oOptions.iMultiSliceCount
													+ s] = m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
											.GetDataPoint(x, y);
							}
						} else {
							cvAVGData.m_dRawData[x][y]
									[ttlc * oOptions.iMultiSliceCount + s]
									= m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + 0].sSlices[s]
											.GetDataPoint(x, y);

							for (int d = 1; d < oOptions.iAqPerCineWindow; d++) {
								if (m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
										+ d].sSlices[s].GetDataPoint(x, y) > cvAVGData.m_dRawData[x][y]
										[ttlc * oOptions.iMultiSliceCount + s])
									cvAVGData.m_dRawData[x][y]
											[ttlc
													* oOptions.iMultiSliceCount
													+ s]
											= m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
													+ d].sSlices[s].GetDataPoint(x,
													y);

							}
						}
					}
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = null;
					}
			}
		try {
			cvAVGData.SaveAsDICOMSeries(sDirectory, UIDUtils.createUID());
		} catch (FileNotFoundException ex) {
			return -1;
		}
		cvAVGData = null;
		return 0;
	}

	/**
	 * Writes one file per couch position and multislice, named slice-window-multislice.dcm. All
	 * files share one series UID and, for synthetic headers, one study and frame-of-reference UID.
	 * Unlike calculateMAX, an unusable phase table throws a JMILException instead of returning −1.
	 */
	public void saveMAXIP(String sDirectory, boolean bRestrictToResorted,
			String sSeriesAddDescription, int iSeriesNumber)
			throws IOException, JMILException {
		String sSeriesUID = UIDUtils.createUID();
		String sStudyInstanceUID = UIDUtils.createUID();
		String sFORUID = UIDUtils.createUID();
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++)
			for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
								.takeOptions(oOptions);
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[ttlc
								* oOptions.iAqPerCineWindow + d].sSlices[s].sDICOMFilename);
					}
				// Row-major buffer: pixel (x, y) is at x + y × iSliceResolutionX.
				short[] shAVG = new short[oOptions.iSliceResolutionX
						* oOptions.iSliceResolutionY];
				for (int x = 0; x < oOptions.iSliceResolutionX; x++)
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						if (bRestrictToResorted) {
							if (!sState.bSlicesCalculated) {
								int d = 0;
								for (; d < oOptions.iPhaseMarkerCount; d++) {
									if ((iResortedSliceGr[d][ttlc] < ttlc
											* oOptions.iAqPerCineWindow)
											|| (iResortedSliceGr[d][ttlc] >= ttlc
													* oOptions.iAqPerCineWindow
													+ oOptions.iAqPerCineWindow)) {
										for (int a = 0; a < oOptions.iAqPerCineWindow; a++)
											m_sSliceGr[ttlc
													* oOptions.iAqPerCineWindow
													+ a].sSlices[s].sShortMap = null;
										throw new JMILException(
												"MAX not supproted in for Expert mode resorted Data!");
									}
								}
							}
							// Starts from phase 0's acquisition and keeps the larger value over
							// the remaining phases.
							shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[iResortedSliceGr[0][ttlc]].sSlices[s]
									.GetDataPoint(x, y); // first data point
							for (int d = 1; d < oOptions.iPhaseMarkerCount; d++) {

								if (m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
										.GetDataPoint(x, y) > shAVG[x + y
										* oOptions.iSliceResolutionX])
									shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
											.GetDataPoint(x, y);
							}
						} else {
							shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[ttlc
									* oOptions.iAqPerCineWindow + 0].sSlices[s]
									.GetDataPoint(x, y);

							for (int d = 1; d < oOptions.iAqPerCineWindow; d++) {

								if (m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
										+ d].sSlices[s].GetDataPoint(x, y) > shAVG[x + y
										* oOptions.iSliceResolutionX])
									shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[ttlc
											* oOptions.iAqPerCineWindow + d].sSlices[s]
											.GetDataPoint(x, y);

							}
						}
					}
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = null;
					}

				// With a DICOM source, the header of the window's first acquisition for this
				// multislice is reused with a new instance UID, the shared series UID and a
				// derived image type. Its old series description is kept inside the new one.
				if (sState.bDICOMDataInitiated) {
					DICOMHeader dcmHead = new DICOMHeader(
							m_sSliceGr[ttlc * oOptions.iAqPerCineWindow].sSlices[s].sDICOMFilename);
					dcmHead.setSeriesNumber(iSeriesNumber);
					String sOldSeries = dcmHead.getSeriesDescription();
					dcmHead.setSeriesNumber(iSeriesNumber);
					dcmHead.renewInstanceUID();
					if (bRestrictToResorted)
						dcmHead
								.setSeriesDescription("Max-IP "
										+ sOldSeries + " ResortedOnly "
										+ sSeriesAddDescription);
					else
						dcmHead.setSeriesDescription("Max-IP "
								+ sOldSeries + " AllAcquired "
								+ sSeriesAddDescription );
					dcmHead.setSeriesUID(sSeriesUID);
					dcmHead.setImageType("DERIVED\\SECONDARY\\REFORMATTED");
					DICOMUtils.saveDICOMHeaderAndData(
							dcmHead,
							shAVG,
							sDirectory + "/" + "slice-" + ttlc + "-"
									+ s + ".dcm");
				} else {
					// Without a DICOM source a header is synthesised, with slice position (window
					// × multislice count + s) × thickness. For example, window 1, s 2, 4 slices
					// and 2.5 mm give 15.0.
					DICOMUtils
							.saveRawImageDataAsDICOM(
									sDirectory + "/" + "slice-" + ttlc
											+ "-" + s + ".dcm",
									shAVG,
									(ttlc
											* this.getMultiSliceCount() + s)
											* this.getSliceThickness(),
									oOptions,
									"SPARK4DCT Simualted 4DCT",
									sStudyInstanceUID,
									"MAX-IP",
									sSeriesUID, sFORUID, iSeriesNumber);
				}

			}
	}

	/**
	 * Same as saveMAXIP, except that it keeps the per-pixel minimum and labels the series as a
	 * minimum projection.
	 */
	public void saveMINIP(String sDirectory, boolean bRestrictToResorted,
			String sSeriesAddDescription, int iSeriesNumber)
			throws IOException, JMILException {
		String sSeriesUID = UIDUtils.createUID();
		String sStudyInstanceUID = UIDUtils.createUID();
		String sFORUID = UIDUtils.createUID();
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++)
			for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
								.takeOptions(oOptions);
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[ttlc
								* oOptions.iAqPerCineWindow + d].sSlices[s].sDICOMFilename);
					}
				short[] shAVG = new short[oOptions.iSliceResolutionX
						* oOptions.iSliceResolutionY];
				for (int x = 0; x < oOptions.iSliceResolutionX; x++)
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						if (bRestrictToResorted) {
							if (!sState.bSlicesCalculated) {
								int d = 0;
								for (; d < oOptions.iPhaseMarkerCount; d++) {
									if ((iResortedSliceGr[d][ttlc] < ttlc
											* oOptions.iAqPerCineWindow)
											|| (iResortedSliceGr[d][ttlc] >= ttlc
													* oOptions.iAqPerCineWindow
													+ oOptions.iAqPerCineWindow)) {
										for (int a = 0; a < oOptions.iAqPerCineWindow; a++)
											m_sSliceGr[ttlc
													* oOptions.iAqPerCineWindow
													+ a].sSlices[s].sShortMap = null;
										throw new JMILException(
												"MAX not supproted in for Expert mode resorted Data!");
									}
								}
							}
							shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[iResortedSliceGr[0][ttlc]].sSlices[s]
									.GetDataPoint(x, y); // first data point

							for (int d = 1; d < oOptions.iPhaseMarkerCount; d++) {

								if (m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
										.GetDataPoint(x, y) < shAVG[x + y
										* oOptions.iSliceResolutionX])
									shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
											.GetDataPoint(x, y);
							}
						} else {
							shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[ttlc
									* oOptions.iAqPerCineWindow + 0].sSlices[s]
									.GetDataPoint(x, y);

							for (int d = 1; d < oOptions.iAqPerCineWindow; d++) {

								if (m_sSliceGr[ttlc * oOptions.iAqPerCineWindow
										+ d].sSlices[s].GetDataPoint(x, y) < shAVG[x + y
										* oOptions.iSliceResolutionX])
									shAVG[x + y * oOptions.iSliceResolutionX] = m_sSliceGr[ttlc
											* oOptions.iAqPerCineWindow + d].sSlices[s]
											.GetDataPoint(x, y);

							}
						}
					}
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = null;
					}

				if (sState.bDICOMDataInitiated) {
					DICOMHeader dcmHead = new DICOMHeader(
							m_sSliceGr[ttlc * oOptions.iAqPerCineWindow].sSlices[s].sDICOMFilename);
					String sOldSeries = dcmHead.getSeriesDescription();
					dcmHead.setSeriesNumber(iSeriesNumber);
					dcmHead.renewInstanceUID();
					if (bRestrictToResorted)
						dcmHead
								.setSeriesDescription("Min-IP "
										+ sOldSeries + " ResortedOnly "
										+ sSeriesAddDescription);
					else
						dcmHead.setSeriesDescription("Min-IP "
								+ sOldSeries + " AllAcquired "
								+ sSeriesAddDescription);
					dcmHead.setSeriesUID(sSeriesUID);
					dcmHead.setImageType("DERIVED\\SECONDARY\\REFORMATTED");
					DICOMUtils.saveDICOMHeaderAndData(
							dcmHead,
							shAVG,
							sDirectory + "/" + "slice-" + ttlc + "-"
									+ s + ".dcm");
				} else
					DICOMUtils
							.saveRawImageDataAsDICOM(
									sDirectory + "/" + "slice-" + ttlc
											+ "-" + s + ".dcm",
									shAVG,
									(ttlc
											* this.getMultiSliceCount() + s)
											* this.getSliceThickness(),
									oOptions,
									"SPARK4DCT Simualted 4DCT",
									sStudyInstanceUID,
									"MIN-IP",
									sSeriesUID, sFORUID, iSeriesNumber);

			}
	}

	/**
	 * Same as saveMAXIP, except that it stores the per-pixel mean.
	 */
	public void saveAVEIP(String sDirectory, boolean bRestrictToResorted,
			String sSeriesAddDescription, int iSeriesNumber)
			throws IOException, JMILException {
		String sSeriesUID = UIDUtils.createUID();
		String sStudyInstanceUID = UIDUtils.createUID();
		String sFORUID = UIDUtils.createUID();
		for (int ttlc = 0; ttlc < oOptions.iCineWindowCount; ttlc++)
			for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s]
								.takeOptions(oOptions);
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[ttlc
								* oOptions.iAqPerCineWindow + d].sSlices[s].sDICOMFilename);
					}
				short[] shAVG = new short[oOptions.iSliceResolutionX
						* oOptions.iSliceResolutionY];
				for (int x = 0; x < oOptions.iSliceResolutionX; x++)
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						if (bRestrictToResorted) {
							if (!sState.bSlicesCalculated) {
								int d = 0;
								for (; d < oOptions.iPhaseMarkerCount; d++) {
									if ((iResortedSliceGr[d][ttlc] < ttlc
											* oOptions.iAqPerCineWindow)
											|| (iResortedSliceGr[d][ttlc] >= ttlc
													* oOptions.iAqPerCineWindow
													+ oOptions.iAqPerCineWindow)) {
										for (int a = 0; a < oOptions.iAqPerCineWindow; a++)
											m_sSliceGr[ttlc
													* oOptions.iAqPerCineWindow
													+ a].sSlices[s].sShortMap = null;
										throw new JMILException(
												"MAX not supproted in for Expert mode resorted Data!");
									}
								}
							}
							// The sum is kept in an int, so adding many short values cannot wrap
							// as a short would.
							int iSum = m_sSliceGr[iResortedSliceGr[0][ttlc]].sSlices[s]
									.GetDataPoint(x, y); // first data point

							for (int d = 1; d < oOptions.iPhaseMarkerCount; d++) {

								iSum += m_sSliceGr[iResortedSliceGr[d][ttlc]].sSlices[s]
										.GetDataPoint(x, y);
							}
							// The mean is computed in double and truncated by the cast. For
							// example, a sum of 1003 over 10 phases gives 100.
							shAVG[x + y * oOptions.iSliceResolutionX] = (short) ((double) iSum
									/ (double) oOptions.iPhaseMarkerCount);
						} else {
							int iSum = m_sSliceGr[ttlc
									* oOptions.iAqPerCineWindow + 0].sSlices[s]
									.GetDataPoint(x, y);

							for (int d = 1; d < oOptions.iAqPerCineWindow; d++) {

								iSum += m_sSliceGr[ttlc
										* oOptions.iAqPerCineWindow + d].sSlices[s]
										.GetDataPoint(x, y);

							}
							// Unrestricted mode divides by all acquisitions of the window. For
							// example, 13 values summing to 13013 give 1001.
							shAVG[x + y * oOptions.iSliceResolutionX] = (short) ((double) iSum
									/ (double) oOptions.iAqPerCineWindow);
						}
					}
				if (!sState.bSlicesCalculated)
					for (int d = 0; d < oOptions.iAqPerCineWindow; d++) {
						m_sSliceGr[ttlc * oOptions.iAqPerCineWindow + d].sSlices[s].sShortMap = null;
					}

				if (sState.bDICOMDataInitiated) {
					DICOMHeader dcmHead = new DICOMHeader(
							m_sSliceGr[ttlc * oOptions.iAqPerCineWindow].sSlices[s].sDICOMFilename);
					String sOldSeries = dcmHead.getSeriesDescription();
					dcmHead.setSeriesNumber(iSeriesNumber);
					dcmHead.renewInstanceUID();
					if (bRestrictToResorted)
						dcmHead
								.setSeriesDescription("Ave-IP "
										+ sOldSeries + " ResortedOnly "
										+ sSeriesAddDescription);
					else
						dcmHead.setSeriesDescription("Ave-IP "
								+ sOldSeries + " AllAcquired "
								+ sSeriesAddDescription);
					dcmHead.setSeriesUID(sSeriesUID);
					dcmHead.setImageType("DERIVED\\SECONDARY\\REFORMATTED");
					DICOMUtils.saveDICOMHeaderAndData(
							dcmHead,
							shAVG,
							sDirectory + "/" + "slice-" + ttlc + "-"
									+ s + ".dcm");
				} else {
					DICOMUtils
							.saveRawImageDataAsDICOM(
									sDirectory + "/" + "slice-" + ttlc
											+ "-" + s + ".dcm",
									shAVG,
									(ttlc
											* this.getMultiSliceCount() + s)
											* this.getSliceThickness(),
									oOptions,
									"SPARK4DCT Simualted 4DCT",
									sStudyInstanceUID,
									"AVE-IP",
									sSeriesUID, sFORUID, iSeriesNumber);
				}
			}
	}

	/**
	 * Loads without a progress bar.
	 */
	public void loadFromDICOMDirectory(String sDirectory) throws IOException,
			JMILException {
		loadFromDICOMDirectory(sDirectory, null);
	}

	/**
	 * Reads every file's header and skips files whose cine check is nonzero. The first kept file
	 * is the reference for consistency, geometry and patient, series and machine data. Counts are
	 * derived and verified before the file names are distributed to the groups. Files are never
	 * read for pixels here; only names and mid-scan times are stored.
	 */
	public void loadFromFileList(ArrayList<File> files, final JProgressBar jpBar) throws JMILException, IOException
	{
		int iCount = 0;
		DICOMHeader dcmTempHeader;
		DICOMHeader dcmHeaderRef = new DICOMHeader();
		ArrayList<Integer> iAcquisitionWindows = new ArrayList<Integer>();
		List<DICOMSliceInformation> dcmFiles = new ArrayList<DICOMSliceInformation>();
		DICOMSliceInformation dcmSITemp;
		int iFileCount = 0;
		int iMultiSliceCount = 0; // Saves how many slices at the same moment
									// are acquired.
		double dMidScanTime = -99999.99;
		Vector3D vOriginPos = Vector3D.ZERO;

		// The sentinel time is never compared until this flag is set by the first file with
		// acquisition number 1.
		boolean bMidScanTimeSet = false;


		// Posts a progress message through JMILLogger before the files are opened.
		JMILLogger.pushMessageNF("Checking consistency of files.");

		// The size is copied to a final local so the anonymous Runnable can use it. All bar
		// changes run on the event dispatch thread.
		if (jpBar  != null)
		{
			final int filesize = files.size();
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					jpBar.setIndeterminate(false);
					jpBar.setValue(0);
					jpBar.setMaximum(filesize);
				}
			});
		}
		int count = 0;
		for (File file : files)
		{
			count++;
			// The bar is updated every fourth file and at the second-to-last one, which reduces
			// event-queue traffic.
			if (jpBar != null && (count%4==0||count == files.size()-1))
			{
				final int cnt = count;
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						jpBar.setValue(cnt);
					}
				});
			}
			// A failing header read is rethrown with the file path, and the original exception is
			// kept as the cause.
			try {
				dcmTempHeader = new DICOMHeader(file.getAbsolutePath());
			} catch (IOException e) {
				throw(new IOException("Failed to load"+ file.getAbsolutePath(),e));
			}
			// Files rejected by the cine check are skipped silently and counted nowhere.
			if (dcmTempHeader.checkCineMode() != 0) {
				continue;
			}
			// The first accepted file becomes the reference; every later file must pass
			// checkConsistency against it or the whole load fails.
			if (iCount == 0) {
				dcmHeaderRef = dcmTempHeader;
			} else {
				if (dcmHeaderRef.checkConsistency(dcmTempHeader) != 0) {
					System.out.println("Inconsistent DICOM file in directory: "
							+ file.getName());
					throw new JMILException("Inconsistent DICOM file in directory: "
							+ file.getName());
				}
			}
			// The path is stored with the slice information so the file can be reopened later by
			// name.
			dcmSITemp = new DICOMSliceInformation();
			dcmSITemp = dcmTempHeader.getSliceInformation();
			dcmSITemp.sFilename = file.getAbsolutePath();
			dcmFiles.add(dcmSITemp);

			// Counts files of acquisition 1 that share the first such file's mid-scan time,
			// compared exactly as doubles. For example, four files at the same time give a
			// multislice count of 4.
			if (dcmSITemp.iAcquisitionNumber == 1) {
				if (bMidScanTimeSet == true) {
					if (dMidScanTime == dcmSITemp.dMidScanTime) {
						iMultiSliceCount++;
					}
				} else
				// We set the midscan time to the midscan time of the DICOM
				// file. It will be used in
				// the following to determine if the midscntime has been reached
				// another time.
				{
					dMidScanTime = dcmSITemp.dMidScanTime;
					iMultiSliceCount++;
					bMidScanTimeSet = true;
				}
			}
			// Distinct acquisition numbers define the cine windows, and their order does not
			// matter.
			if (!iAcquisitionWindows.contains(dcmSITemp.iAcquisitionNumber))
				iAcquisitionWindows.add(dcmSITemp.iAcquisitionNumber);
			iCount++;
		}
		// No accepted file, or no file with acquisition number 1, is rejected.
		if (iCount == 0 || iMultiSliceCount == 0) {
			System.out.println("No adequate 4DCT data in this directory.");
			throw new JMILException("No adequate 4DCT data in this directory.");
		}
		// With RPM loaded first, the window and multislice counts it set must match this series.
		if (sState.bRPMDataInitiated) {
			if (oOptions.iCineWindowCount != iAcquisitionWindows.size()) {
				System.out
						.println("DICOM data is not consistent with previously loaded RPM data.");
				throw new JMILException("DICOM data is not consistent with previously loaded RPM data.");
			}
			if (oOptions.iMultiSliceCount != iMultiSliceCount) {
				System.out
						.println("DICOM data is not consistent with previously loaded RPM data.");
				throw new JMILException("DICOM data is not consistent with previously loaded RPM data.");
			}
		}
		// Integer division: 40 files over 10 windows and 4 slices gives 1 acquisition per window,
		// which is rejected.
		if ((iCount / iAcquisitionWindows.size()) / iMultiSliceCount == 1) {
			System.out.println("Not enough Acqisitions per CineWindow");
			throw new JMILException("Not enough Acqisitions per CineWindow");
		}
		oOptions.iAqPerCineWindow = (iCount / iAcquisitionWindows.size())
				/ iMultiSliceCount;
		oOptions.iCineWindowCount = iAcquisitionWindows.size();
		oOptions.iMultiSliceCount = iMultiSliceCount;
		// The three counts must multiply back to the file count. For example, 521 files still give
		// 13 per window by integer division, but 4 × 10 × 13 = 520 does not match and is rejected.
		if (iCount != oOptions.iMultiSliceCount * oOptions.iCineWindowCount
				* oOptions.iAqPerCineWindow) {
			System.out
					.println("DICOM data is not complete. Expected different number of Files");
			throw new JMILException("DICOM data is not complete. Expected different number of Files");
		}
		System.out.println(iCount + " "
				+ oOptions.iMultiSliceCount * oOptions.iCineWindowCount
				* oOptions.iAqPerCineWindow);
		// Walks the sorted list counting runs of equal acquisition numbers. Each run must hold
		// exactly iAqPerCineWindow × iMultiSliceCount files, and the last run is checked after the
		// loop.
		Collections.sort(dcmFiles);
		int index = 0;
		int iLastAcqNumber = 0;
		int iAq = 1;
		for (DICOMSliceInformation e : dcmFiles) {
			if (index > 0) {
				if (e.iAcquisitionNumber == iLastAcqNumber)
					iAq++;
				if (e.iAcquisitionNumber != iLastAcqNumber)
				{
					if (iAq != oOptions.iAqPerCineWindow
							* oOptions.iMultiSliceCount) {
						System.out
								.println("DICOM data is not complete. Expected different number of Files");
						throw new JMILException("DICOM data is not complete. Expected different number of Files");
					}
					iAq = 1;
				}
			}
			iLastAcqNumber = e.iAcquisitionNumber;
			index++;
		}
		if (iAq != oOptions.iAqPerCineWindow * oOptions.iMultiSliceCount) {
			System.out
					.println("DICOM data is not complete. Expected different number of Files");
			throw new JMILException("DICOM data is not complete. Expected different number of Files");
		}
		// The reference header adjusts oOptions before the groups are allocated, so the groups
		// pick up its values.
		dcmHeaderRef.adjustOptionsToHeader(oOptions);
		// If RPM was loaded first, the groups already exist with the counts verified above.
		if (!sState.bRPMDataInitiated) {
			InitiateVariables();
		}
		Collections.sort(dcmFiles);
		index = 0;
		// Tracks the highest slice location, which becomes the z start of the volume.
		double dMaxSlicePos = -1000.0;
		for (DICOMSliceInformation e : dcmFiles) {
			if (dMaxSlicePos < e.dSliceLocation)
				dMaxSlicePos = e.dSliceLocation;
			// Consecutive files fill one group, with the multislice index reversed. With 4 slices,
			// file 5 goes to group 1, slot 4 − 1 − 1 = 2.
			m_sSliceGr[index / oOptions.iMultiSliceCount].sSlices[oOptions.iMultiSliceCount
					- 1 - (index % oOptions.iMultiSliceCount)].sDICOMFilename = e.sFilename;
			// Every file of a group overwrites the group's mid-scan time, so the last file
			// assigned wins.
			m_sSliceGr[index / oOptions.iMultiSliceCount].dMidScanTime = e.dMidScanTime;
			index++;
			System.out.println(e.dSliceLocation + " " + e.iAcquisitionNumber
					+ " " + e.dMidScanTime);
		}
		// dZStartPos and vFrontEndCorner are later used for slice positions in exports and by
		// getHUValue.
		oOptions.dZStartPos = dMaxSlicePos;
		piPatientInfo = dcmHeaderRef.getPatientInformation();

		siSeriesInfo = dcmHeaderRef.getSeriesInformation();

		// x and y come from the reference header's upper-left position, and z from the highest
		// slice location.
		oOptions.vFrontEndCorner = new Vector3D(dcmHeaderRef
				.getSliceInformation().vUpperLeftPositon.getX(), dcmHeaderRef
				.getSliceInformation().vUpperLeftPositon.getY(),
				dMaxSlicePos);

		miMachineInfo = dcmHeaderRef.getMachineInformation();
		if (jpBar != null)
		{
			EventQueue.invokeLater(new Runnable()
			{
				public void run()
				{
					jpBar.setIndeterminate(true);
				}
			});
		}
		// Set last, so any exception above leaves the DICOM flag unchanged.
		sState.bDICOMDataInitiated = true;
	}
	/**
	 * Loads a DICOM file from a certain directory. If sucessful, the according
	 * initialisation methods are called. These are different, depending on if
	 * RPM data has already been loaded.
	 * 
	 * @param sDirectory
	 *            Directory of the 4DCT files.
	 * @throws JMILException
	 * @throws IOException
	 */
	public void loadFromDICOMDirectory(String sDirectory,
			final JProgressBar jpBar) throws IOException, JMILException {
		File root = null; // File type variable topographical information
		root = new File(sDirectory);

		JMILLogger.pushMessageNF("Listing files in " + sDirectory + ".");

		Collection<File> files = null;
		// Lists the top directory only, without recursion, and takes every file regardless of
		// extension. Unreadable files then fail the load in loadFromFileList.
		files = FileUtils.listFiles(root, null, false);
		loadFromFileList(new ArrayList<File>(files), jpBar);
	}

	/**
	 * This method re-orders the raw slice data into a CTVolumeData object.
	 */
	public void storeResortedInVolumeData() {
		// Needs both a sorted table and in-memory slices, because pixels are copied from sShortMap
		// through GetDataPoint.
		if (!sState.bSlicesSorted) {
			System.out
					.println("StoreResortedInVolumeData(): Slices have not been resorted yet. Needed for storing!");
			return;
		}
		if (!sState.bSlicesCalculated) {
			System.out
					.println("StoreResortedInVolumeData(): Slices have not been calculated yet. Needed for storing");
			return;
		}
		// One volume per phase. The depth is given as a negative length to match the downward
		// slice stacking.
		cvVolumePhaseData = new CTVolumeData[oOptions.iPhaseMarkerCount];
		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			cvVolumePhaseData[i] = new CTVolumeData();
			cvVolumePhaseData[i].SetDimensions(oOptions.iSliceResolutionX,
					oOptions.iSliceResolutionY, oOptions.iCineWindowCount
							* oOptions.iMultiSliceCount, oOptions.dSliceSizeX,
					oOptions.dSliceSizeY, -(oOptions.iCineWindowCount
							* oOptions.iMultiSliceCount * oOptions.dSliceThickness));
		}
		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {

			for (int c = 0; c < oOptions.iCineWindowCount; c++)
				for (int s = 0; s < oOptions.iMultiSliceCount; s++)
					for (int x = 0; x < oOptions.iSliceResolutionX; x++)
						for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
							// The volume z index is couch position × multislice count + s, taken
							// from the acquisition the phase table assigns.
							cvVolumePhaseData[i].m_dRawData[x][y]
									[c * oOptions.iMultiSliceCount + s] = m_sSliceGr[iResortedSliceGr[i][c]].sSlices[s]
									.GetDataPoint(x, y);
						}
		}
	}

	/**
	 * This method saves the resorted data as a complete dicom series in the
	 * directory given by the string. For each phase, a separate sub-directory
	 * is created.
	 * 
	 * @param sDirectory
	 *            The directory where the dicom series should be stored.
	 * @param iFirstSeriesNumber
	 *            The series number of phase 0; phase i gets iFirstSeriesNumber + i.
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public void saveResortedSlicesAsDICOMSeries(String sDirectory,
			int iFirstSeriesNumber) throws FileNotFoundException, IOException {
		// Writes synthetic DICOM files from in-memory maps into one subdirectory per phase. Study
		// and frame-of-reference UIDs are shared across phases, each phase gets its own series
		// UID, and the series number is the first number plus the phase.
		if (!sState.bSlicesSorted) {
			System.out.println("StoreResortedInVolumeData(): Slices have not been resorted yet. Needed for storing!");
			return;
		}
		if (!sState.bSlicesCalculated) {
			System.out.println("StoreResortedInVolumeData(): Slices have not been calculated yet. Needed for storing");
			return;
		}
		String sStudyInstanceID = UIDUtils.createUID();
		String sFrameOfReferenceID = UIDUtils.createUID();

		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			String sSeriesInstanceID = UIDUtils.createUID();
			// The result of mkdir is ignored, so an existing directory is simply reused.
			new File(sDirectory + "/" + i + "/").mkdir();
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {

					
					// Slice position counts down from the top. For example, 10 windows × 4 × 2.5
					// mm = 100, so window 1, slice 2 is at 100 − 6 × 2.5 = 85.
					DICOMUtils.saveRawImageDataAsDICOM(
							sDirectory + "/" + i + "/" + "Resorted-" + i
									+ "-" + c + "-" + s + ".dcm",
									m_sSliceGr[iResortedSliceGr[i][c]].sSlices[s].sShortMap,
									(oOptions.iCineWindowCount  * oOptions.iMultiSliceCount  * oOptions.dSliceThickness)
										- (c * oOptions.iMultiSliceCount + s) * oOptions.dSliceThickness,
									oOptions,
							"SPARK4DCT Simulated 4DCT", sStudyInstanceID,
							"Resorted", sSeriesInstanceID, sFrameOfReferenceID,
							iFirstSeriesNumber + i);
				}

			}

		}
	}

	/**
	 * Returns the filename of a resorted slice.
	 * 
	 * @param iPhase
	 *            Phase of the slice.
	 * @param iSliceGR
	 *            Couch position of the slice.
	 * @param iMultiSlice
	 *            The number of the multislice per couch position.
	 * @return The filename.
	 */
	public String getFilenameFromResorted(int iPhase, int iSliceGR,
			int iMultiSlice) {
		// Resolves phase and couch position through the phase table to the DICOM file name of one
		// multislice.
		return m_sSliceGr[iResortedSliceGr[iPhase][iSliceGR]].sSlices[iMultiSlice].sDICOMFilename;
	}

	/**
	 * Saves the resorted slices in a video. The video is stored in sFilename.
	 * @throws IOException, JMILException 
	 */
	public void saveResortedAsImageData(int iCutPlane, int iSlice,
			int iWindowSize, int iWindowCenter, String sFilename)
			throws IOException, JMILException {
		// Writes one BMP per phase, using file data or in-memory slices as loaded, then starts
		// ffmpeg to join them into an MP4 at 4 frames per second.
		if (!sState.bSlicesSorted) {
			System.out
					.println("StoreResortedInVolumeData(): Slices have not been resorted yet. Needed for storing!");
			return;
		}
		int iTempArray[] = new int[oOptions.iSliceResolutionX
				* oOptions.iCineWindowCount * oOptions.iMultiSliceCount];
		float bright = 0;

		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			BufferedImage image = null;
			if (!sState.bSlicesCalculated) {
				image = getImageFromDICOM(iCutPlane, iSlice, i, iWindowSize,
						iWindowCenter);
			} else {
				image = getImage(iCutPlane, iSlice, i, iWindowSize, iWindowCenter);
			}
			// For phase 3 the file is sFilename + "003.bmp", which the %03d input pattern below
			// reads. Runtime.exec returns without waiting for the encoder to finish.
			ImageIO.write(image, "BMP", new File(sFilename + "00" + i + ".bmp"));
		}
		// Arguments are passed separately so that file names are not split or interpreted.
		Runtime.getRuntime().exec(new String[] {
				"ffmpeg", "-r", "4", "-i", sFilename + "%03d.bmp", "-b", "1000000", "-aspect",
				String.valueOf(oOptions.dSliceSizeX
						/ (oOptions.iCineWindowCount * oOptions.dSliceThickness * oOptions.iMultiSliceCount)),
				"-y", sFilename + ".mp4" });

	}

	/**
	 * This method converts the RAW DICOM data into fast calculated slices, if
	 * possible. {@link #calculateSlices(int, JProgressBar)} can be used instead. Note:
	 * loadDICOMToSlices() has to be executed after {@link #loadFromDICOMDirectory(String)},
	 * {@link #loadFromDICOMDirectory(String, javax.swing.JProgressBar)} and {@link #loadFromFileList(ArrayList, JProgressBar)}
	 * @throws JMILException 
	 * @throws IOException 
	 */
	public void loadRawDICOMToSlices() throws IOException, JMILException {
		loadRawDICOMToSlices(null);
	}

	/**
	 * This method converts the RAW DICOM data into fast calculated slices, if
	 * possible. {@link #calculateSlices(int, JProgressBar)} can be used instead. Note:
	 * loadDICOMToSlices() has to be executed after {@link #loadFromDICOMDirectory(String)},
	 * {@link #loadFromDICOMDirectory(String, javax.swing.JProgressBar)} and {@link #loadFromFileList(ArrayList, JProgressBar)}
	 * 
	 * @param jpBar
	 *            JProgressBar which indicates progress, may be null.
	 * @throws JMILException 
	 * @throws IOException 
	 */
	public void loadRawDICOMToSlices(final JProgressBar jpBar)
			throws IOException, JMILException {
		// Unlike loadUnsignedRawDICOMToSlices, a missing DICOM index throws here rather than
		// returning an error code.
		if (!sState.bDICOMDataInitiated) {
			throw new JMILException("LoadRawDICOMToSlices(): No DICOM data loaded.");
		}
		if (jpBar != null) {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					jpBar.setIndeterminate(false);
					jpBar.setValue(0);
					jpBar.setMaximum(oOptions.iCineWindowCount * oOptions.iAqPerCineWindow * oOptions.iMultiSliceCount);
				}
			});
		}
		// In subsampled mode each slice is loaded, reduced to the subsampled resolution and its
		// full map released, so only sSubSampledMap stays in memory.
		if (oOptions.bSubSampling)
		{
			// Calculate the subsampled image data
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int a = 0; a < oOptions.iAqPerCineWindow; a++) {
					for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
						// A null map marks a slice as not yet loaded. Subsampling releases the map
						// again, so a repeated call subsamples every slice anew.
						if (m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap == null) {
							m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].takeOptions(oOptions);
							m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sDICOMFilename);
							m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sSubSampledMap = CTSlice.subSampleCTSlice(m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap, m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].iSliceResolutionX, m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].iSliceResolutionY, getSubSampledResolutionX(), getSubSampledResolutionY());
							m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap = null;
						}
					}
					if (jpBar != null) {
						final int cc =c;
						final int aa =a;
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								// The value counts slices completed before this acquisition. For
								// example, 13 acquisitions, 4 slices, window 1 and acquisition 2
								// give 52 + 8 = 60.
								jpBar.setValue(cc * oOptions.iAqPerCineWindow * oOptions.iMultiSliceCount + aa * oOptions.iMultiSliceCount);
							}
						});
					}
				}
			}
			// bSlicesCalculated goes false and bSubSampled true, so getCTRawData switches to the
			// subsampled path and getCTImage falls back to reading files.
			sState.bSlicesCalculated = false;
			sState.bSubSampled = true;
		}
		else
		{
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int a = 0; a < oOptions.iAqPerCineWindow; a++) {
					for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
						// Slices already in memory, for example from an earlier call, are not
						// reloaded.
						if (m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap == null) {
							m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].takeOptions(oOptions);
							m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sDICOMFilename);
						}
					}
					if (jpBar != null) {
						final int cc =c;
						final int aa =a;
						EventQueue.invokeLater(new Runnable() {
							public void run() {
								jpBar.setValue(cc * oOptions.iAqPerCineWindow * oOptions.iMultiSliceCount + aa * oOptions.iMultiSliceCount);
							}
						});
					}
				}
			}
			if (jpBar != null) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						jpBar.setValue(0);
						jpBar.setIndeterminate(true);
					}
				});

			}
			// The in-memory image, raw-data and projection paths check this flag before reading
			// sShortMap.
			sState.bSlicesCalculated = true;
		}
	}

	/**
	 * Indicates if the 4D CT simulator is subsampled.
	 * @return true, if subsampled, false otherwise.
	 */
	@Override
	public boolean isSubSampled() {
		return sState.bSubSampled;
	}

	/**
	 * Indicates if the 4D CT simulator is subsampled.
	 * @param bSubSamp set to true, if subsampling is to be implemented, false otherwise
	 */
	public void setSubSampling(boolean bSubSamp) {
		// Takes effect only on the next loadRawDICOMToSlices call.
		oOptions.bSubSampling = bSubSamp;
	}

	/**
	 * Sets the resolution for x of the subsampled slices.
	 * @param iResX Resolution for x of the subsampled slices.
	 */
	public void setSubSamplingResX(int iResX) {
		oOptions.iSubSamplingResX = iResX;
	}

	/**
	 * Sets the resolution for y of the subsampled slices.
	 * @param iResY Resolution for y of the subsampled slices.
	 */
	public void setSubSamplingResY(int iResY) {
		oOptions.iSubSamplingResY = iResY;
	}

	@Override
	public int getSubSampledResolutionX() {
		return oOptions.iSubSamplingResX;
	}

	@Override
	public int getSubSampledResolutionY() {
		return oOptions.iSubSamplingResY;
	}

	/**
	 * This method converts the RAW DICOM data into fast calculated slices, if
	 * possible. Only up to 4096 CT values are loaded. For negativ CT values, a
	 * high positive value is created. {@link #calculateSlices(int, JProgressBar)} can be used instead. Note:
	 * loadDICOMToSlices() has to be executed after {@link #loadFromDICOMDirectory(String)} or
	 * {@link #loadFromDICOMDirectory(String, javax.swing.JProgressBar)}
	 * 
	 * @throws IOException 
	 * @throws JMILException 
	 */
	public int loadUnsignedRawDICOMToSlices() throws IOException, JMILException {
		// Returns −1 without a DICOM index and otherwise always 0. Slices already in memory keep
		// their current contents.
		if (!sState.bDICOMDataInitiated) {
			System.out
					.println("LoadRawDICOMToSlices(): No DICOM data loaded.");
			return -1;
		}
		int iRetVal = 0;
		for (int c = 0; c < oOptions.iCineWindowCount; c++)
			for (int a = 0; a < oOptions.iAqPerCineWindow; a++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					if (m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap == null) {
						m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s]
								.takeOptions(oOptions);
						// Only unloaded slices are read, through the unsigned loader.
						m_sSliceGr[c * oOptions.iAqPerCineWindow + a].sSlices[s].sShortMap = DICOMUtils.loadUnsignedRawImageDataFromDICOM(m_sSliceGr[c
								* oOptions.iAqPerCineWindow + a].sSlices[s].sDICOMFilename);
					}
				}
			}
		sState.bSlicesCalculated = true;
		System.out.println("unsigned data loaded!");
		return iRetVal;
	}

	/**
	 * Returns an image of the slice stored in the CT4DSimulator.
	 * 
	 * @param iCutPlane
	 *            Define the orientation of the cut plane.
	 * @param iSlice
	 *            Slice which should be extracted from the volume.
	 * @param iWindowSize
	 *            Size of the window width.
	 * @param iWindowCenter
	 *            Center of the CT value range.
	 * @throws IOException 
	 * @throws JMILException 
	 */
	public BufferedImage getImage(int iCutPlane, int iSlice, int iMarker,
			int iWindowSize, int iWindowCenter) throws IOException,
			JMILException {
		// Requires in-memory slices. The cut plane selects axial (0), a column through all slices
		// (1) or a row through all slices (2), always for phase iMarker through the phase table.
		// Other cut plane values return null.
		if (!sState.bSlicesCalculated) {
			System.out
					.println("StoreCalculatedSlicesAsImageData(): Slices have not been calculated yet. Needed for storing");
			return null;
		}
		float fWindowSize = (float) iWindowSize;
		// Window lower bound. Brightness = (value − lower)/size, clamped to 0..1. For example,
		// centre 40 and size 400 give lower −160, so 40 maps to 0.5 and 300 to 1.0.
		float fWindowCenterAlt = (float) iWindowCenter - fWindowSize / 2;
		BufferedImage image = null;
		if (iCutPlane == 0) {
			// Axial index to couch position and multislice. With 4 slices, iSlice 9 is couch
			// position 2, multislice 1.
			short[] shTempArray = m_sSliceGr[iResortedSliceGr[iMarker][iSlice
					/ oOptions.iMultiSliceCount]].sSlices[iSlice
					% oOptions.iMultiSliceCount].sShortMap;
			;
			int iTempArray[] = new int[oOptions.iSliceResolutionX
					* oOptions.iSliceResolutionY];
			float bright = 0;
			for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
				for (int x = 0; x < oOptions.iSliceResolutionX; x++) {
					bright = (((float) shTempArray[x + y
							* oOptions.iSliceResolutionX]) - fWindowCenterAlt)
							/ fWindowSize;
					if (bright < 0)
						bright = 0;
					if (bright > 1)
						bright = 1;
					// With saturation 0, HSBtoRGB yields a grey pixel of the given brightness.
					iTempArray[oOptions.iSliceResolutionX * y + x] = Color
							.HSBtoRGB(1, 0, bright);
				}
			}
			// Active interpolated slices overwrite the pixels just drawn.
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(iCutPlane, iSlice, iMarker,
						fWindowCenterAlt, fWindowSize, iTempArray);
			image = new BufferedImage(oOptions.iSliceResolutionX,
					oOptions.iSliceResolutionY, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, oOptions.iSliceResolutionX,
					oOptions.iSliceResolutionY, iTempArray, 0,
					oOptions.iSliceResolutionX);

		}
		// Column x = iSlice from every slice. Output row c × multislice count + s stacks the
		// slices top to bottom, with iSliceResolutionY pixels per row.
		if (iCutPlane == 1) {
			int iTempArray[] = new int[oOptions.iSliceResolutionY
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			float bright = 0;
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
						bright = (((float) m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sShortMap[iSlice
								+ y * oOptions.iSliceResolutionX]) - fWindowCenterAlt)
								/ fWindowSize;
						if (bright < 0)
							bright = 0;
						if (bright > 1)
							bright = 1;
						iTempArray[oOptions.iMultiSliceCount * c
								* oOptions.iSliceResolutionY
								+ oOptions.iSliceResolutionY * s + y] = Color
								.HSBtoRGB(1, 0, bright);
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(iCutPlane, iSlice, iMarker,
						fWindowCenterAlt, fWindowSize, iTempArray);
			// Boundary contrast runs after interpolation, so it compares the corrected pixels.
			if (sState.bMakeContrasts)
				makeContrasts(iCutPlane, iSlice, iMarker, fWindowCenterAlt,
						fWindowSize, iTempArray);
			image = new BufferedImage(oOptions.iSliceResolutionY,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, oOptions.iSliceResolutionY,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					iTempArray, 0, oOptions.iSliceResolutionY);
		}
		// Row y = iSlice from every slice, stacked the same way with iSliceResolutionX pixels per
		// output row.
		if (iCutPlane == 2) {
			int iTempArray[] = new int[oOptions.iSliceResolutionX
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			float bright = 0;
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
						bright = (((float) m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sShortMap[p
								+ iSlice * oOptions.iSliceResolutionX]) - fWindowCenterAlt)
								/ fWindowSize;
						if (bright < 0)
							bright = 0;
						if (bright > 1)
							bright = 1;
						iTempArray[oOptions.iMultiSliceCount * c
								* oOptions.iSliceResolutionX
								+ oOptions.iSliceResolutionX * s + p] = Color
								.HSBtoRGB(1, 0, bright);
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(iCutPlane, iSlice, iMarker,
						fWindowCenterAlt, fWindowSize, iTempArray);
			if (sState.bMakeContrasts)
				makeContrasts(iCutPlane, iSlice, iMarker, fWindowCenterAlt,
						fWindowSize, iTempArray);
			image = new BufferedImage(oOptions.iSliceResolutionX,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, oOptions.iSliceResolutionX,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					iTempArray, 0, oOptions.iSliceResolutionX);
		}
		return image;
	}
	
	/**
	 * Same three layouts as getRawData, at the subsampled resolution. Returns null for any other
	 * cut plane.
	 */
	public short[] getRawDataSubSampled(int iCutPlane, int iSlice, int iMarker) throws IOException, JMILException {
		short[] rawData = null;
		if (iCutPlane == 0) {

			// Cloned because the interpolation correction writes into the returned array, which
			// must not alter the stored map.
			rawData = m_sSliceGr[iResortedSliceGr[iMarker][iSlice /
					oOptions.iMultiSliceCount]].sSlices[iSlice % oOptions.iMultiSliceCount].sSubSampledMap.clone();

			if (sState.bInterpolationDone)
				makeInterpSlicesCorrectionSubSampled(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);
			return rawData;
		}
		if (iCutPlane == 1) {
			rawData = new short[getSubSampledResolutionY()
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];

			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					for (int y = 0; y < getSubSampledResolutionY(); y++) {

						// For example, with a subsampled width of 128, x = iSlice in row y sits at
						// iSlice + y × 128.
						rawData[oOptions.iMultiSliceCount * c
								* getSubSampledResolutionY()
								+ getSubSampledResolutionY() * s + y] = m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sSubSampledMap[iSlice
								+ y * getSubSampledResolutionX()];
					}

				}
			}

			if (sState.bInterpolationDone)
				makeInterpSlicesCorrectionSubSampled(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);

			return rawData;
		}
		if (iCutPlane == 2) {
			rawData = new short[getSubSampledResolutionX()
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					for (int p = 0; p < getSubSampledResolutionX(); p++) {
						rawData[oOptions.iMultiSliceCount * c * getSubSampledResolutionX()
								+ getSubSampledResolutionX() * s + p] = m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sSubSampledMap[p
								+ iSlice
								* getSubSampledResolutionX()];
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrectionSubSampled(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);
			return rawData;
		}
		return null;
	}
	
	/**
	 * Returns null until slices are in memory. Each output array is new, so the corrections below
	 * never touch the stored maps.
	 */
	public short[] getRawData(int iCutPlane, int iSlice, int iMarker) throws IOException, JMILException {
		if (!sState.bSlicesCalculated) {
			System.out
			.println("getRawData(): Slices have not been calculated yet. Needed for storing");
			return null;
		}
		short[] rawData = null;
		if (iCutPlane == 0) {

			// Cloned for the same reason as in the subsampled method: the correction writes into
			// the returned array.
			rawData = m_sSliceGr[iResortedSliceGr[iMarker][iSlice /
					oOptions.iMultiSliceCount]].sSlices[iSlice % oOptions.iMultiSliceCount].sShortMap.clone();

			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);
			return rawData;
		}
		if (iCutPlane == 1) {
			rawData = new short[oOptions.iSliceResolutionY
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];

			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {

						rawData[oOptions.iMultiSliceCount * c
								* oOptions.iSliceResolutionY
								+ oOptions.iSliceResolutionY * s + y] = m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sShortMap[iSlice
								+ y * oOptions.iSliceResolutionX];
					}

				}
			}

			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);

			return rawData;
		}
		if (iCutPlane == 2) {
			rawData = new short[oOptions.iSliceResolutionX
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
						rawData[oOptions.iMultiSliceCount * c * oOptions.iSliceResolutionX
								+ oOptions.iSliceResolutionX * s + p] = m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sShortMap[p
								+ iSlice
								* oOptions.iSliceResolutionX];
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);
			return rawData;
		}
		return null;
	}
	
	/**
	 * Reads every needed slice from its DICOM file on each call. Reformatted planes open one file
	 * per couch position and multislice.
	 */
	public short[] getRawDataFromDICOM(int iCutPlane, int iSlice, int iMarker) throws IOException, JMILException {
		short[] rawData = null;
		if (iCutPlane == 0) {

			rawData = DICOMUtils
			.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][iSlice /
					oOptions.iMultiSliceCount]].sSlices[iSlice % oOptions.iMultiSliceCount].sDICOMFilename);

			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);
			return rawData;
		}
		if (iCutPlane == 1) {
			rawData = new short[oOptions.iSliceResolutionY
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];

			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					// The full slice is loaded even though only one column is used.
					short[] iShArray = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sDICOMFilename);

					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {

						rawData[oOptions.iMultiSliceCount * c
								* oOptions.iSliceResolutionY
								+ oOptions.iSliceResolutionY * s + y] = iShArray[oOptions.iSliceResolutionX * y
								+ iSlice];
					}

				}
			}

			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);

			return rawData;
		}
		if (iCutPlane == 2) {
			rawData = new short[oOptions.iSliceResolutionX
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					short[] iShArray = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sDICOMFilename);

					for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
						rawData[oOptions.iMultiSliceCount * c * oOptions.iSliceResolutionX
								+ oOptions.iSliceResolutionX * s + p] = iShArray[p
								+ iSlice * oOptions.iSliceResolutionX];
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(
						iCutPlane,
						iSlice,
						iMarker,
						rawData);
			return rawData;
		}
		return null;
	}
	
	/**
	 * Returns an image of the slice which is stored on a directory.
	 * @param iCutPlane
	 * @param iSlice
	 * @param iMarker
	 * @param iWindowSize
	 * @param iWindowCenter
	 * @return
	 * @throws IOException 
	 * @throws JMILException 
	 */
	public BufferedImage getImageFromDICOM(int iCutPlane, int iSlice,
			int iMarker, int iWindowSize, int iWindowCenter)
			throws IOException, JMILException {
		// Same windowing and layouts as getImage, with pixels read from the DICOM files instead of
		// memory.
		float fWindowSize = (float) iWindowSize;
		float fWindowCenterAlt = (float) iWindowCenter - (float) iWindowSize
				/ 2;
		BufferedImage image = null;
		if (iCutPlane == 0) {
			int x = 0;
			int y = 0;
			oOptions.vFrontEndCorner.add(Vector3D.MINUS_K.scalarMultiply(oOptions.dSliceThickness*iSlice));
			// Axial lookup works as in getImage: the couch position comes from iSlice / multislice
			// count through the phase table.
			short[] iTempArray = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][iSlice /
					oOptions.iMultiSliceCount]].sSlices[iSlice % oOptions.iMultiSliceCount].sDICOMFilename);
			int iIntArray[] = new int[oOptions.iSliceResolutionX
					* oOptions.iSliceResolutionY];
			float bright = 0;
			for (y = 0; y < oOptions.iSliceResolutionY; y++) {
				for (x = 0; x < oOptions.iSliceResolutionX; x++) {
					bright = (iTempArray[oOptions.iSliceResolutionX * y
							+ x] - fWindowCenterAlt)
							/ fWindowSize;
					if (bright < 0)
						bright = 0;
					if (bright > 1)
						bright = 1;
					iIntArray[oOptions.iSliceResolutionX * y + x] = Color
							.HSBtoRGB(1, 0, bright);
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(iCutPlane, iSlice, iMarker,
						fWindowCenterAlt, fWindowSize, iIntArray);
			image = new BufferedImage(oOptions.iSliceResolutionX,
					oOptions.iSliceResolutionY, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, oOptions.iSliceResolutionX,
					oOptions.iSliceResolutionY, iIntArray, 0,
					oOptions.iSliceResolutionX);
		}

		if (iCutPlane == 1) {
			int iTempArray[] = new int[oOptions.iSliceResolutionY
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			float bright = 0;
			long time1 = 0;
			long time2 = 0;
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					// One file read per couch position and multislice for a single column.
					short[] iShArray = DICOMUtils.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sDICOMFilename);
					for (int y = 0; y < oOptions.iSliceResolutionY; y++) {

						bright = (((float) iShArray[oOptions.iSliceResolutionX
								* y + iSlice]) - fWindowCenterAlt)
								/ fWindowSize;
						if (bright < 0)
							bright = 0;
						if (bright > 1)
							bright = 1;
						iTempArray[oOptions.iMultiSliceCount * c
								* oOptions.iSliceResolutionY
								+ oOptions.iSliceResolutionY * s + y] = Color
								.HSBtoRGB(1, 0, bright);
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(iCutPlane, iSlice, iMarker,
						fWindowCenterAlt, fWindowSize, iTempArray);
			if (sState.bMakeContrasts)
				makeContrasts(iCutPlane, iSlice, iMarker, fWindowCenterAlt,
						fWindowSize, iTempArray);
			image = new BufferedImage(oOptions.iSliceResolutionY,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, oOptions.iSliceResolutionY,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					iTempArray, 0, oOptions.iSliceResolutionY);
		}
		if (iCutPlane == 2) {
			int iTempArray[] = new int[oOptions.iSliceResolutionX
					* oOptions.iMultiSliceCount * oOptions.iCineWindowCount];
			float bright = 0;
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					short[] iShArray = DICOMUtils
							.loadRawImageDataFromDICOM(m_sSliceGr[iResortedSliceGr[iMarker][c]].sSlices[s].sDICOMFilename);
					for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
						bright = (((float) iShArray[p + iSlice
								* oOptions.iSliceResolutionX]) - fWindowCenterAlt)
								/ fWindowSize;
						if (bright < 0)
							bright = 0;
						if (bright > 1)
							bright = 1;
						iTempArray[oOptions.iMultiSliceCount * c
								* oOptions.iSliceResolutionX
								+ oOptions.iSliceResolutionX * s + p] = Color
								.HSBtoRGB(1, 0, bright);
					}
				}
			}
			if (sState.bInterpolationDone)
				makeInterpSlicesCorrection(iCutPlane, iSlice, iMarker,
						fWindowCenterAlt, fWindowSize, iTempArray);
			if (sState.bMakeContrasts)
				makeContrasts(iCutPlane, iSlice, iMarker, fWindowCenterAlt,
						fWindowSize, iTempArray);
			image = new BufferedImage(oOptions.iSliceResolutionX,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, oOptions.iSliceResolutionX,
					oOptions.iMultiSliceCount * oOptions.iCineWindowCount,
					iTempArray, 0, oOptions.iSliceResolutionX);
		}
		return image;
	}

	/**
	 * Runs only on reformatted planes. At each boundary between couch positions it compares the
	 * first row of window c with the last row of window c − 1. Both pixels get their red channel
	 * raised by the grey difference, capped at 1, so mismatched boundaries show up red.
	 */
	void makeContrasts(int iCutPlane, int iSlice, int iPhase,
			float fWindowCenterAlt, float fWindowSize, int[] iImageArray) {
		if (iCutPlane == 1) {
			for (int c = 1; c < oOptions.iCineWindowCount; c++) {
				int s = 0;
				for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
					// The blue channel serves as the grey level, since windowed pixels have equal
					// channels.
					int iGrey1 = new Color(
							iImageArray[oOptions.iMultiSliceCount
									* c
									* oOptions.iSliceResolutionY
									+ oOptions.iSliceResolutionY * s + y])
							.getBlue();
					int iGrey2 = new Color(
							iImageArray[oOptions.iMultiSliceCount
									* (c - 1)
									* oOptions.iSliceResolutionY
									+ oOptions.iSliceResolutionY
									* (oOptions.iMultiSliceCount - 1) + y])
							.getBlue();
					// For example, greys 100 and 160 differ by 60, so red becomes 160/255 and
					// 220/255 while green and blue keep the original grey.
					int iDiff = Math.abs(iGrey1 - iGrey2);
					float f1 = ((float) iGrey1 / 255) + (float) iDiff / 255;
					float f2 = ((float) iGrey2) / 255 + (float) iDiff / 255;
					if (f1 > 1)
						f1 = 1;
					if (f2 > 1)
						f2 = 1;
					iImageArray[oOptions.iMultiSliceCount * c
							* oOptions.iSliceResolutionY
							+ oOptions.iSliceResolutionY * s + y] = (new Color(
							f1, (float) iGrey1 / 255, (float) (iGrey1) / 255, 1))
							.getRGB();
					iImageArray[oOptions.iMultiSliceCount * (c - 1)
							* oOptions.iSliceResolutionY
							+ oOptions.iSliceResolutionY
							* (oOptions.iMultiSliceCount - 1) + y] = (new Color(
							f2, (float) iGrey2 / 255, (float) (iGrey2) / 255, 1))
							.getRGB();
				}
			}
		}
		if (iCutPlane == 2) {
			for (int c = 1; c < oOptions.iCineWindowCount; c++) {
				int s = 0;
				for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
					int iGrey1 = new Color(
							iImageArray[oOptions.iMultiSliceCount
									* c
									* oOptions.iSliceResolutionX
									+ oOptions.iSliceResolutionX * s + p])
							.getBlue();
					int iGrey2 = new Color(
							iImageArray[oOptions.iMultiSliceCount
									* (c - 1)
									* oOptions.iSliceResolutionX
									+ oOptions.iSliceResolutionX
									* (oOptions.iMultiSliceCount - 1) + p])
							.getBlue();
					int iDiff = Math.abs(iGrey1 - iGrey2);
					float f1 = ((float) iGrey1 / 255) + (float) iDiff / 255;
					float f2 = ((float) iGrey2) / 255 + (float) iDiff / 255;
					if (f1 > 1)
						f1 = 1;
					if (f2 > 1)
						f2 = 1;
					iImageArray[oOptions.iMultiSliceCount * c
							* oOptions.iSliceResolutionX
							+ oOptions.iSliceResolutionX * s + p] = (new Color(
							f1, (float) iGrey1 / 255, (float) (iGrey1) / 255, 1))
							.getRGB();
					iImageArray[oOptions.iMultiSliceCount * (c - 1)
							* oOptions.iSliceResolutionX
							+ oOptions.iSliceResolutionX
							* (oOptions.iMultiSliceCount - 1) + p] = (new Color(
							f2, (float) iGrey2 / 255, (float) (iGrey2) / 255, 1))
							.getRGB();
				}
			}
		}
	}

	/**
	 * Replaces pixels with those of active interpolated slices for this phase, each reread from
	 * its file and windowed like the original. A later entry for the same slot overwrites an
	 * earlier one.
	 */
	void makeInterpSlicesCorrection(int iCutPlane, int iSlice, int iPhase,
			float fWindowCenterAlt, float fWindowSize, int iImageArray[]) throws IOException, JMILException {
		float sat = 0;
		// With bColorInterpolated, saturation 0.3 at hue 1 tints replaced pixels red, which sets
		// them apart from acquired ones.
		if (oOptions.bColorInterpolated)
			sat = 0.3f;
		BufferedImage image = null;
		if (iCutPlane == 0) {
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {

					// Axial views match on couch position and multislice, so only the interpolated
					// slice for exactly this slice is drawn.
					if (sInterpSlices.get(i).iPhase == iPhase
							&& sInterpSlices.get(i).iSliceGr == iSlice
									/ oOptions.iMultiSliceCount
							&& sInterpSlices.get(i).iMultiSlice == iSlice
									% oOptions.iMultiSliceCount) {

						short[] iTempArray = DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename);
						float bright = 0;
						for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
							for (int x = 0; x < oOptions.iSliceResolutionX; x++) {
								bright = (((float) iTempArray[oOptions.iSliceResolutionX
										* y + x]) - fWindowCenterAlt)
										/ fWindowSize;
								if (bright < 0)
									bright = 0;
								if (bright > 1)
									bright = 1;
								iImageArray[oOptions.iSliceResolutionX * y + x] = Color
										.HSBtoRGB(1, sat, bright);
							}
						}
					}

				}
			}
		}
		// Reformatted views take every active entry of the phase and redraw its row at c ×
		// multislice count + s, using the same column or row index as the main image.
		if (iCutPlane == 1) {
			float bright = 0;
			int s = 0;
			int c = 0;
			long time1 = 0;
			long time2 = 0;
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).iPhase == iPhase) {
						c = sInterpSlices.get(i).iSliceGr;
						s = sInterpSlices.get(i).iMultiSlice;
						short[] iShArray = DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename);
						for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
							bright = (((float) iShArray[oOptions.iSliceResolutionX
									* y + iSlice]) - fWindowCenterAlt)
									/ fWindowSize;
							if (bright < 0)
								bright = 0;
							if (bright > 1)
								bright = 1;

							iImageArray[oOptions.iMultiSliceCount * c
									* oOptions.iSliceResolutionY
									+ oOptions.iSliceResolutionY * s + y] = Color
									.HSBtoRGB(1, sat, bright);
						}
					}
				}
			}
		}
		if (iCutPlane == 2) {
			float bright = 0;
			int s = 0;
			int c = 0;
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).iPhase == iPhase) {
						c = sInterpSlices.get(i).iSliceGr;
						s = sInterpSlices.get(i).iMultiSlice;
						short[] iShArray = DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename);
						for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
							bright = (((float) iShArray[p + iSlice
									* oOptions.iSliceResolutionX]) - fWindowCenterAlt)
									/ fWindowSize;
							if (bright < 0)
								bright = 0;
							if (bright > 1)
								bright = 1;
							iImageArray[oOptions.iMultiSliceCount * c
									* oOptions.iSliceResolutionX
									+ oOptions.iSliceResolutionX * s + p] = Color
									.HSBtoRGB(1, sat, bright);
						}
					}
				}
			}
		}
	}

	/**
	 * Raw-value variant with no windowing. Axial data is copied over up to the shorter length, and
	 * reformatted rows receive the file's column or row values directly.
	 */
	void makeInterpSlicesCorrection(int iCutPlane, int iSlice, int iPhase, short[] iImageArray) throws IOException, JMILException {
		float sat = 0;
		if (oOptions.bColorInterpolated)
			sat = 0.3f;
		BufferedImage image = null;
		if (iCutPlane == 0) {
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {

					if (sInterpSlices.get(i).iPhase == iPhase
							&& sInterpSlices.get(i).iSliceGr == iSlice
									/ oOptions.iMultiSliceCount
							&& sInterpSlices.get(i).iMultiSlice == iSlice
									% oOptions.iMultiSliceCount) {

						// The file is reread for each matching entry; nothing is cached between
						// calls.
						short[] iTempArray = DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename);
						float bright = 0;
						// Replace the slice data in place, the caller keeps its array.
						if (iTempArray != null && iImageArray != null)
							System.arraycopy(iTempArray, 0, iImageArray, 0,
									Math.min(iTempArray.length, iImageArray.length));
					}

				}
			}
		}
		// Each active entry of the phase overwrites the output row at c × multislice count + s
		// with column iSlice from its file.
		if (iCutPlane == 1) {
			float bright = 0;
			int s = 0;
			int c = 0;
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).iPhase == iPhase) {
						c = sInterpSlices.get(i).iSliceGr;
						s = sInterpSlices.get(i).iMultiSlice;
						short[] iShArray = DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename);
						for (int y = 0; y < oOptions.iSliceResolutionY; y++) {
							iImageArray[oOptions.iMultiSliceCount * c
									* oOptions.iSliceResolutionY
									+ oOptions.iSliceResolutionY * s + y] = iShArray[oOptions.iSliceResolutionX
									* y + iSlice];
						}
					}
				}
			}
		}
		if (iCutPlane == 2) {
			float bright = 0;
			int s = 0;
			int c = 0;
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).iPhase == iPhase) {
						c = sInterpSlices.get(i).iSliceGr;
						s = sInterpSlices.get(i).iMultiSlice;
						short[] iShArray = DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename);
						for (int p = 0; p < oOptions.iSliceResolutionX; p++) {
							iImageArray[oOptions.iMultiSliceCount * c
									* oOptions.iSliceResolutionX
									+ oOptions.iSliceResolutionX * s + p] = iShArray[p
									+ iSlice * oOptions.iSliceResolutionX];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Determines if interpolation is active at all.
	 * 
	 * @return true, when interpolation is active at least at one slice, false
	 *         otherwise.
	 */
	public boolean isInterpolationActive() {
		// True as soon as any registered interpolated slice is active.
		if (sInterpSlices != null)
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive)
					return true;
			}
		return false;
	}

	/**
	 * Same replacement as the raw variant, but each interpolated file is first subsampled from the
	 * full slice resolution to the subsampled one, so indices match the subsampled layout.
	 */
	void makeInterpSlicesCorrectionSubSampled(int iCutPlane, int iSlice, int iPhase, short[] iImageArray) throws IOException, JMILException {
		float sat = 0;
		if (oOptions.bColorInterpolated)
			sat = 0.3f;
		BufferedImage image = null;
		if (iCutPlane == 0) {
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {

					if (sInterpSlices.get(i).iPhase == iPhase
							&& sInterpSlices.get(i).iSliceGr == iSlice
									/ oOptions.iMultiSliceCount
							&& sInterpSlices.get(i).iMultiSlice == iSlice
									% oOptions.iMultiSliceCount) {

						// Subsampling here uses the same resolutions as loadRawDICOMToSlices, so
						// values line up pixel for pixel.
						short[] iTempArray = CTSlice.subSampleCTSlice(DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename), getSliceResolutionX(), getSliceResolutionY(), getSubSampledResolutionX(), getSubSampledResolutionY());
						float bright = 0;
						// Replace the slice data in place, the caller keeps its array.
						if (iTempArray != null && iImageArray != null)
							System.arraycopy(iTempArray, 0, iImageArray, 0,
									Math.min(iTempArray.length, iImageArray.length));
					}

				}
			}
		}
		if (iCutPlane == 1) {
			float bright = 0;
			int s = 0;
			int c = 0;
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).iPhase == iPhase) {
						c = sInterpSlices.get(i).iSliceGr;
						s = sInterpSlices.get(i).iMultiSlice;
						short[] iShArray = CTSlice.subSampleCTSlice(DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename), getSliceResolutionX(), getSliceResolutionY(), getSubSampledResolutionX(), getSubSampledResolutionY());
						for (int y = 0; y < getSubSampledResolutionY(); y++) {
							iImageArray[oOptions.iMultiSliceCount * c
									* getSubSampledResolutionY()
									+ getSubSampledResolutionY() * s + y] = iShArray[getSubSampledResolutionX()
									* y + iSlice];
						}
					}
				}
			}
		}
		if (iCutPlane == 2) {
			float bright = 0;
			int s = 0;
			int c = 0;
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).iPhase == iPhase) {
						c = sInterpSlices.get(i).iSliceGr;
						s = sInterpSlices.get(i).iMultiSlice;
						short[] iShArray = CTSlice.subSampleCTSlice(DICOMUtils
								.loadRawImageDataFromDICOM(sInterpSlices.get(i).sFilename), getSliceResolutionX(), getSliceResolutionY(), getSubSampledResolutionX(), getSubSampledResolutionY());
						for (int p = 0; p < getSubSampledResolutionX(); p++) {
							iImageArray[oOptions.iMultiSliceCount * c * getSubSampledResolutionX()
									+ getSubSampledResolutionX() * s + p] = iShArray[p
									+ iSlice * getSubSampledResolutionX()];
						}
					}
				}
			}
		}
	}

	/**
	 * 
	 * @return Returns the necessary memory in bytes.
	 */
	public long calculateNecessaryMemory()
	{
		// Two bytes per pixel plus 2048 bytes per slice, times all slices. The long cast comes
		// first so the product cannot overflow int. For example, 512 × 512 at 13 × 10 × 4 gives
		// 526336 × 520 = 273,694,720 bytes.
		return ((long) oOptions.iSliceResolutionX * oOptions.iSliceResolutionY * 2 + 2048) * oOptions.iAqPerCineWindow * oOptions.iCineWindowCount * oOptions.iMultiSliceCount;
	}

	
	/*
	 * @return Returns a more or less true estimation of the necessary memory for subsampling in bytes.
	 */
	public long calculateNecessaryMemorySubSampled()
	{
			// Same formula at the subsampled resolution. For example, 256 × 256 gives 133120 × 520
			// = 69,222,400 bytes.
			return ((long) oOptions.iSubSamplingResX * oOptions.iSubSamplingResY * 2 + 2048) * oOptions.iAqPerCineWindow * oOptions.iCineWindowCount * oOptions.iMultiSliceCount;
	}
	
	/**
	 * This method converts the RAW DICOM data into data which corresponds to
	 * the resorting.
	 * 
	 * @throws JMILException 
	 * @throws IOException 
	 */
	public int saveDicomAsResortedDicom(String sDirectory,
			boolean bIncludeInterp, int iFirstSeriesNumber,
			String sAddToSeriesDescription) throws IOException, JMILException {
		// Copies each resorted acquisition's DICOM file into one subdirectory per phase, with new
		// series data. It returns −1 without DICOM, without sorting or when a repositioned save
		// fails, and 0 otherwise. Each phase gets its own study UID and the series number first +
		// phase.
		if (!sState.bDICOMDataInitiated) {
			System.out
					.println("StoreDicomAsResortedDicom(): No DDICOM data loaded.");
			return -1;
		}
		if (!sState.bSlicesSorted) {
			System.out
					.println("StoreDicomAsResortedDicom(): Slices have not been resorted yet. Needed for storing!");
			return -1;
		}

		boolean bExpertMode = false;

		for (int i = 0; i < oOptions.iPhaseMarkerCount; i++) {
			String sUStudyID = UIDUtils.createUID();

			new File(sDirectory + "/" + i + "/").mkdir();
			for (int c = 0; c < oOptions.iCineWindowCount; c++) {

				// If the chosen acquisition is outside this couch position's own range, the file
				// must also be moved to the new position.
				int iDiff = iResortedSliceGr[i][c] - c
						* oOptions.iAqPerCineWindow;
				if (iDiff >= 0 && iDiff < oOptions.iAqPerCineWindow)
					bExpertMode = false;
				else
					bExpertMode = true;
				for (int s = 0; s < oOptions.iMultiSliceCount; s++) {
					double dNewSlicePos = 0.0;
					DICOMHeader dcmHead = new DICOMHeader(m_sSliceGr[iResortedSliceGr[i][c]].sSlices[s].sDICOMFilename);
							
					DICOMSliceInformation dcmSlcInfo = dcmHead.getSliceInformation();
					String sSeriesDescr = "";
					// Phase percentage, truncated. For example, phase 3 of 10 gives 30, and the
					// description starts with "T=30%".
					int iPercent = (int)(((double)100 * i) / oOptions.iPhaseMarkerCount);
					if (sAddToSeriesDescription != null)
						sSeriesDescr = String.format("T=%d%%, SPARK4D RESORT %s %s",iPercent,
								sAddToSeriesDescription,
							dcmHead.getSeriesDescription());
					else
						sSeriesDescr = String.format("T=%d%%, SPARK4D RESORT %s",iPercent,
							dcmHead.getSeriesDescription());
					if (bExpertMode) {
						// Repositioned slices are placed downward from the top. For example, start
						// 0, window 1, slice 2, 4 slices and 2.5 mm give −15.0.
						dNewSlicePos = oOptions.dZStartPos - (c
								* oOptions.iMultiSliceCount + s)
								* oOptions.dSliceThickness;
						
						// A nonzero result from the repositioning save aborts the whole export
						// with −1; files already written stay on disk.
						if (DICOMUtils.saveDICOMAsNewDICOMRepos(
								m_sSliceGr[iResortedSliceGr[i][c]].sSlices[s].sDICOMFilename,
								sDirectory + "/" + i + "/" + "Resorted-" + i
										+ "-" + c + "-" + s + ".dcm", sUStudyID,
										sSeriesDescr,
										dNewSlicePos,
								getUpperLeft(), iFirstSeriesNumber + i, iPercent) != 0) {
							System.out.println("StoreDicomAsResortedDicom(): Error saving DICOM files!");
							ErrorManager.addErrorInf("StoreDicomAsResortedDicom(): Error saving DICOM files!");
							return -1;
						}
					} else
						DICOMUtils
								.saveDICOMAsNewDICOM(
										m_sSliceGr[iResortedSliceGr[i][c]].sSlices[s].sDICOMFilename,
										sDirectory + "/" + i + "/"
												+ "Resorted-" + i + "-" + c
												+ "-" + s + ".dcm", sUStudyID,
										sSeriesDescr,
										iFirstSeriesNumber + i, 
														iPercent);
				}

			}
		}
		// Overwrites pixel data of files just written with the active, processed interpolated
		// slices, keeping the written header. It relies on the export above having produced the
		// target file.
		if (bIncludeInterp) {
			for (int i = 0; i < sInterpSlices.size(); i++) {
				if (sInterpSlices.get(i).bActive) {
					if (sInterpSlices.get(i).bProcessed) {
						int c = sInterpSlices.get(i).iSliceGr;
						int p = sInterpSlices.get(i).iPhase;
						int s = sInterpSlices.get(i).iMultiSlice;
						DICOMHeader head = new DICOMHeader();
						head.loadHeaderFromFile(sDirectory + "/" + p + "/"
								+ "Resorted-" + p + "-" + c + "-" + s
								+ ".dcm");
						DICOMUtils
								.saveDICOMHeaderAndData(
										head,
										DICOMUtils
												.loadRawImageDataFromDICOM(sInterpSlices
														.get(i).sFilename),
										sDirectory + "/" + p + "/"
												+ "Resorted-" + p + "-" + c
												+ "-" + s + ".dcm");
					}
				}

			}
		}
		return 0;
	}
	
	public int saveDicomAsResortedDicom(String sDirectory,
			boolean bIncludeInterp, int iFirstSeriesNumber) throws IOException, JMILException {
		// A null description selects the format without the extra text.
		return saveDicomAsResortedDicom(sDirectory, bIncludeInterp,
				iFirstSeriesNumber, null);
	}

	@Override
	public int getAcquistionsPerCineWindow() {
		return oOptions.iAqPerCineWindow;
	}

	@Override
	public int[][] getRST() {
		// Returns the table itself, so changes by callers take effect immediately.
		return iResortedSliceGr;
	}

	public void setRST(int[][] iRST) {
		// Replaces the reference without checking dimensions; later lookups assume phase markers ×
		// cine windows.
		iResortedSliceGr = iRST;
	}

	@Override
	public double[] getAmplitudeMarkers() {
		return oOptions.dAmplitudeMarker;
	}

	@Override
	public double[] getPhaseMarkers() {
		return oOptions.dPhaseMarker;
	}

	@Override
	public Vector3D getUpperLeft() {
		return oOptions.vFrontEndCorner;
	}

	@Override
	public double getSliceThickness() {
		return oOptions.dSliceThickness;
	}

	@Override
	public double getPixelSpacingX() {
		return oOptions.dSliceMMPDX;
	}

	@Override
	public double getPixelSpacingY() {
		return oOptions.dSliceMMPDY;
	}

	@Override
	public int getSliceResolutionX() {
		return oOptions.iSliceResolutionX;
	}

	@Override
	public int getSliceResolutionY() {
		return oOptions.iSliceResolutionY;
	}

	@Override
	public double getSliceSizeX() {
		return oOptions.dSliceSizeX;
	}

	@Override
	public double getSliceSizeY() {
		return oOptions.dSliceSizeY;
	}

	
	

	public CT4DQuality getQualityMetric()
	{
		return ct4dQual;
	}

	@Override
	public double getSliceQuality(int iSliceGroup) 
	{
		// Indexed by the selected phase and the given slice group. Returns −1 while no quality
		// data exists.
		if (ct4dQual.dSliceQuality != null)
			return ct4dQual.dSliceQuality[iSelectedPhase][iSliceGroup];
		else
			return -1;
	}


	@Override
	public boolean isSliceQualityAvailable()
	{
		if (ct4dQual.dSliceQuality != null)
			return true;
		else
			return false;
	}

	@Override
	public BufferedImage getOverlayImage(int iCutPlane)
	{
		// Every cut plane yields null, so no overlay is ever available here.
		if (iCutPlane != 2)
			return null;
		
		return null;
	}

	@Override
	public boolean isOverlayImageAvailable(int iCutPlane)
	{
		if (iCutPlane != 2)
			return false;
		return false;
	}

	@Override
	public short getHUValue(Vector3D Pos)
	    throws JMILException
	{
		// Position relative to the upper-left corner. Slices stack toward negative z, hence the
		// sign flip below.
		Vector3D internal = Pos.subtract(getUpperLeft());
		// For example, 7.5 mm below the corner with 2.5 mm slices gives z index 3, which with 4
		// slices is couch position 0, multislice 3.
		int z = (int) (-internal.getZ() / getSliceThickness());
		int y = (int) (internal.getY() / getPixelSpacingY());
		int x = (int) (internal.getX() / getPixelSpacingX());
		// Outside the volume the method returns −1000 instead of throwing.
		if (z < getSliceCount() && z >= 0 && y < getSliceResolutionY() && y >= 0
				&& x < getSliceResolutionX() && x >= 0)
		{
			try {
				// Reads through the selected phase's table entry. A read failure is rethrown as a
				// JMILException, with the original as its cause.
				return this.m_sSliceGr[iResortedSliceGr[iSelectedPhase][z / this.getMultiSliceCount()]].sSlices[z % this.getMultiSliceCount()].getRawData()[y * this.getSliceResolutionX() + x];
			} catch (IOException e) {
				throw new JMILException(
						"Could not read the raw slice data.", e);
			}
		}
		else
			return -1000;
	}

	@Override
	public BufferedImage getCTOverlayImage(CTImageSource ctv, int iCutPlane,
			int iSlice, int iWindowSize, int iWindowCenter, float r, float g,
			float b, float a, float ab) throws IOException, JMILException 
	{
		// Always throws UnsupportedOperationException.
		throw new UnsupportedOperationException("Not supported yet.");
	}
}
