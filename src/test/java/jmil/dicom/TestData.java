package jmil.dicom;

import java.io.File;

import jmil.ct4d.CT4DSimulatorOptions;

import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

/**
 * Test data written with the project's own DICOM writer
 */
public class TestData {

	/**
	 * Writes a CT series of iSlices square slices of iRes pixels (1 mm) at z = 0, -2.5, -5 ...
	 * Slice k holds the HU values of {@link #hu(int, int)}.
	 * @return the Series Instance UID
	 */
	public static String writeCTSeries(File dir, int iSlices, int iRes, int iSeriesNumber) throws Exception {
		CT4DSimulatorOptions oOpt = new CT4DSimulatorOptions();
		oOpt.iSliceResolutionX = iRes;
		oOpt.iSliceResolutionY = iRes;
		// The slice size equals iRes because pixels are 1 mm, so iRes 8 gives 8 mm.
		oOpt.dSliceSizeX = iRes;
		oOpt.dSliceSizeY = iRes;
		oOpt.dSliceMMPDX = 1.0;
		oOpt.dSliceMMPDY = 1.0;
		dir.mkdirs();
		// All slices of one call share new Study, Series and Frame of Reference UIDs, so two calls
		// never give the same series.
		String sSeriesUID = UIDUtils.createUID();
		String sStudyUID = UIDUtils.createUID();
		String sFoR = UIDUtils.createUID();
		for (int k = 0; k < iSlices; k++) {
			// Slice k lies at z = -2.5 k, so slice 2 is at -5.
			DICOMUtils.saveRawImageDataAsDICOM(new File(dir, "slice" + k + ".dcm").getPath(), hu(k, iRes), -2.5 * k, oOpt,
					"Study", sStudyUID, "CT", sSeriesUID, sFoR, iSeriesNumber);
		}
		return sSeriesUID;
	}

	/**
	 * As {@link #writeCTSeries(File, int, int, int)}, for the patient sPatientID (the writer sets no Patient ID)
	 */
	public static String writeCTSeries(File dir, int iSlices, int iRes, int iSeriesNumber, String sPatientID) throws Exception {
		String sSeriesUID = writeCTSeries(dir, iSlices, iRes, iSeriesNumber);
		for (int k = 0; k < iSlices; k++) {
			// These are the names the first overload writes. Each file is rewritten in place.
			String sFile = new File(dir, "slice" + k + ".dcm").getPath();
			DICOMHeader dcmH = new DICOMHeader(sFile);
			dcmH.m_dcmObjHeader.putString(Tag.PatientID, VR.LO, sPatientID);
			DICOMUtils.saveDICOMHeaderAndData(dcmH, hu(k, iRes), sFile);
		}
		return sSeriesUID;
	}

	/** HU values of slice k: k*100 + i - 500 */
	public static short[] hu(int k, int iRes) {
		short[] sh = new short[iRes * iRes];
		for (int i = 0; i < sh.length; i++) {
			// The cast wraps past the short range: k = 0 with i = 33268 gives -32768. For k = 1
			// and iRes = 8 the values run from -400 to -337.
			sh[i] = (short) (k * 100 + i - 500);
		}
		return sh;
	}
}
