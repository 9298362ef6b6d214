package jmil.dicom;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import jmil.ct.CTTools;
import jmil.ct.CTVolumeData;
import jmil.ct4d.CT4DSimulator;
import jmil.ct4d.CT4DSimulatorOptions;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;
import jmil.utils.JMILLogger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

public class DICOMUtils {

	private DICOMUtils() {
		// Thrown so that even reflective instantiation of this static helper class fails.
		throw new AssertionError();
	}

	public static int getSeriesNumberFromDICOM(String sFilename) throws IOException, JMILException {
		// A null filename gives -1 instead of an exception.
		if (sFilename == null)
			return -1;
		DICOMHeader dcmHead = new DICOMHeader(sFilename);
		return dcmHead.getSeriesNumber();
	}

	public void CheckDicomFolder(DicomObject object) {
		Iterator<DicomElement> iter = object.datasetIterator();
		while (iter.hasNext()) {
			DicomElement element = iter.next();

			int itag = element.tag();

		}
	}

	public static String parseRPMFilenameFromDICOM(String sFilename) throws IOException {

		String sPatientID = "", sStudyID = "", sSeriesNumber = "";

		DicomObject dcmObject = null;
		DicomInputStream dis = new DicomInputStream(new File(sFilename));

		dcmObject = dis.readDicomObject();
		dis.close();

		if (dcmObject.containsValue(Tag.PatientID))
			sPatientID = dcmObject.getString(Tag.PatientID);
		if (dcmObject.containsValue(Tag.StudyID))
			sStudyID = dcmObject.getString(Tag.StudyID);
		if (dcmObject.containsValue(Tag.SeriesNumber))
			sSeriesNumber = dcmObject.getString(Tag.SeriesNumber);

		JMILLogger.pushMessageNF("RPM filename sucessfully parsed from DICOM file.");
		// A missing tag leaves its part empty, e.g. "P1__3.vxp" when there is no StudyID.
		return sPatientID + "_" + sStudyID + "_" + sSeriesNumber + ".vxp";
	}

	public static String parseRPMFilenameFromDICOMDirectory(String sDirectory) throws IOException {
		JMILLogger.pushMessageNF("Trying to parse rpm filename from DICOM directory.");

		File root = null;

		root = new File(sDirectory);

		Collection files = null;
		try {
			files = FileUtils.listFiles(root, null, false);
		} catch (java.lang.IllegalArgumentException iae) {
			// if not set give error and return
			System.out.println("DICOM Directory has not been found.");
			ErrorManager.addErrorInf("Could not parse DICOM");
			return "";
		}
		DICOMHeader dcmHead = new DICOMHeader();

		File file;
		for (Iterator i = files.iterator(); i.hasNext();) {
			file = (File) i.next();
			// try to parse this dicom file:
			{ return parseRPMFilenameFromDICOM(file.getAbsolutePath()); }
		}

		return "";
	}

	/**
	 * This function saves data as a new DICOM file and change nessecary data to
	 * meet rpm requiremens
	 * 
	 * @param dcmHead
	 * @param dcmData
	 * @param sFileDest
	 */
	public static void saveDICOMHeaderAndData(DICOMHeader dcmHead, short[] dcmData, String sFileDest) throws FileNotFoundException, IOException {

		FileOutputStream fos = new FileOutputStream(new File(sFileDest));
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DicomOutputStream dos = new DicomOutputStream(bos);
		try {

			// Slope 1.0:
			if (dcmHead.m_dcmObjHeader.containsValue(Tag.RescaleSlope)){
				dcmHead.m_dcmObjHeader.remove(Tag.RescaleSlope);
			}
			// The header is forced to slope 1 and intercept -1024, so a reader computes HU =
			// stored - 1024 (stored 1064 reads as 40 HU). The pixel loop below encodes with the
			// same pair, so header and data must change together.
			dcmHead.m_dcmObjHeader.putDouble(Tag.RescaleSlope, VR.DS, 1.0);
			if (dcmHead.m_dcmObjHeader.containsValue(Tag.RescaleIntercept)){
				dcmHead.m_dcmObjHeader.remove(Tag.RescaleIntercept);
			}
			// Intercept -1024:
			dcmHead.m_dcmObjHeader.putDouble(Tag.RescaleIntercept, VR.DS, -1024.0);
			if (dcmHead.m_dcmObjHeader.containsValue(Tag.TransferSyntaxUID)){
				dcmHead.m_dcmObjHeader.remove(Tag.TransferSyntaxUID);
			}
			// This replaces the caller's transfer syntax with implicit VR little endian, which the
			// file meta information below is then built from. The caller's header object is
			// modified in place.
			dcmHead.m_dcmObjHeader.putString(Tag.TransferSyntaxUID, VR.UI, UID.ImplicitVRLittleEndian);

			// Generate and write DICOM File Meta Information to the OutputStream before writing dataset: 
			if (dcmHead.m_dcmObjHeader.containsValue(Tag.TransferSyntaxUID))
				dcmHead.m_dcmObjHeader.initFileMetaInformation(dcmHead.m_dcmObjHeader.getString(Tag.TransferSyntaxUID));

			// The dataset is written first and the pixel data is then appended by hand, so pixel
			// data ends up last in the file; DICOM elements must appear in ascending tag order.
			dos.writeDicomFile(dcmHead.m_dcmObjHeader);
			// writes ALL elemnts from ds. even the one we modified above 
			//for saving data we need write it manually. 

			// prepare data
			DICOMSliceInformation dcmHeadInf = dcmHead.getSliceInformation();
			// Two bytes per pixel, e.g. 512 x 512 gives 524288 bytes; dcmData must hold at least
			// iColumns * iRows values or the loop fails on the array index.
			byte[] bytes = new byte[dcmHeadInf.iColumns * dcmHeadInf.iRows * 2];
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			for (int i = 0; i < dcmHeadInf.iColumns * dcmHeadInf.iRows; i++) {
				short shorty = CTTools.RescaleHUSave(dcmData[i], 1.0, -1024.0);
				bb.put(CTVolumeData.getByte1(shorty));
				bb.put(CTVolumeData.getByte2(shorty));
			}

			// write data
			dos.writeHeader(Tag.PixelData, VR.OW, (bb.array().length + 1) & ~1); // need to be a  even number like 258
			dos.write(bb.array());
			if ((bb.array().length & 1) != 0) {
				dos.write(0);
			}
		} finally {
			dos.close();
		}

	}

	/**
	 * This function saves a new DICOM file with new attributes
	 * 
	 * @param sFileSource
	 * @param sFileDest
	 * @param sUID
	 * @param sSeriesDescription
	 * @param iSeriesNumber
	 * @throws IOException
	 */
	public static void saveDICOMAsNewDICOM(String sFileSource, String sFileDest, String sUID, String sSeriesDescription, int iSeriesNumber)
		throws IOException, JMILException {
		// -999 means the element 0045,1033 is left as it is in the source.
		saveDICOMAsNewDICOM(sFileSource, sFileDest, sUID, sSeriesDescription, iSeriesNumber, -999);
	}

	public static int toTagInt(String headerNr) throws JMILException {
		try {
			// Commas are dropped and the rest is parsed as hex, e.g. "0010,0020" becomes
			// 0x00100020. A null input, or a value above 0x7FFFFFFF such as a group from 8000 up,
			// ends in a JMILException.
			return Integer.parseInt(headerNr.replaceAll(",", ""), 16);
		} catch (Exception e) {
			throw new JMILException("Couldn't parse HexTag to int");
		}
	}

	/**
	 * This function saves a new DICOM file with new attributes
	 * 
	 * iPhaseVal = -999 is invalid. do not set value. if set, 0x0045,0x1033
	 * will be modified
	 * @param sFileSource
	 * @param sFileDest
	 * @param sUID
	 * @param sSeriesDescription
	 * @param iSeriesNumber
	 * @param iPhaseVal
	 * @throws IOException
	 */
	public static void saveDICOMAsNewDICOM(String sFileSource, String sFileDest, String sUID, String sSeriesDescription, int iSeriesNumber, int iPhaseVal)
		throws IOException, JMILException {

		// load new file:
		File file = new File(sFileSource);
		DicomObject dcmObject;

		DicomInputStream dis = new DicomInputStream(file);
		try {
			dcmObject = dis.readDicomObject();

			// add info:
			if (iPhaseVal != -999) {
				if (dcmObject.containsValue(DICOMUtils.toTagInt("0045,1033")))
					dcmObject.remove(DICOMUtils.toTagInt("0045,1033"));
				dcmObject.putString(DICOMUtils.toTagInt("0045,1033"), VR.CS, String.format("%d", iPhaseVal));
			}
			if (dcmObject.containsValue(Tag.SeriesInstanceUID))
				dcmObject.remove(Tag.SeriesInstanceUID);
			dcmObject.putString(Tag.SeriesInstanceUID, VR.UI, sUID);
			if (dcmObject.containsValue(Tag.SeriesDescription))
				dcmObject.remove(Tag.SeriesDescription);
			dcmObject.putString(Tag.SeriesDescription, VR.CS, sSeriesDescription);
			if (dcmObject.containsValue(Tag.SeriesNumber))
				dcmObject.remove(Tag.SeriesNumber);
			dcmObject.putInt(Tag.SeriesNumber, VR.IS, iSeriesNumber);
			// a fresh SOP Instance UID for every written slice
			if (dcmObject.containsValue(Tag.SOPInstanceUID))
				dcmObject.remove(Tag.SOPInstanceUID);
			String SOPInstID = UIDUtils.createUID();
			dcmObject.putString(Tag.SOPInstanceUID, VR.UI, SOPInstID);
			if (dcmObject.containsValue(Tag.MediaStorageSOPInstanceUID))
				dcmObject.remove(Tag.MediaStorageSOPInstanceUID);
			// The file meta SOP Instance UID gets the same fresh value as the dataset so the two
			// stay consistent.
			dcmObject.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, SOPInstID);

			// Generate and write DICOM File Meta Information to the OutputStream before writing dataset: 
			if (dcmObject.containsValue(Tag.TransferSyntaxUID))
				dcmObject.initFileMetaInformation(dcmObject.getString(Tag.TransferSyntaxUID));

		} finally {
			dis.close();
		}

		// The source stream is closed before the destination is opened, so sFileDest may name the
		// same file as sFileSource.
		FileOutputStream fos = new FileOutputStream(new File(sFileDest));
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DicomOutputStream dos = new DicomOutputStream(bos);
		try {

			dos.writeDicomFile(dcmObject);
		} finally {
			dos.close();
		}
	}

	public static int saveDICOMAsNewDICOMRepos(String sFileSource, String sFileDest, String sUID, String sSeriesDescription, double dSliceLocation, Vector3D vUpperLeft, int iSeriesNumber)
		throws JMILException {
		// -999 leaves element 0045,1033 untouched; the result is 0 on success and -1 after
		// reporting to ErrorManager.
		return DICOMUtils.saveDICOMAsNewDICOMRepos(sFileSource, sFileDest, sUID, sSeriesDescription, dSliceLocation, vUpperLeft, iSeriesNumber, -999);
	}

	/**
	 * This function saves a new DICOM file with new attributes, image position
	 * and slice location. Errors are reported to the ErrorManager and
	 * signalled by a return value of -1; 0 means success.
	 * 
	 * iPhaseVal = -999 is invalid. do not set value. if set, 0x0045,0x1033
	 * will be modified
	 * @param sFileSource
	 * @param sFileDest
	 * @param sUID
	 * @param sSeriesDescription
	 * @param dSliceLocation
	 * @param vUpperLeft
	 * @param iSeriesNumber
	 * @param iPhaseVal
	 */
	public static int saveDICOMAsNewDICOMRepos(String sFileSource, String sFileDest, String sUID, String sSeriesDescription, double dSliceLocation, Vector3D vUpperLeft, int iSeriesNumber, int iPhaseVal)
		throws JMILException {

		// load new file:
		File file = new File(sFileSource);
		DicomObject dcmObject = null;

		DicomInputStream dis;
		try {
			dis = new DicomInputStream(file);
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not open DICOM DicomInputStream for " + file.getAbsolutePath());
			return -1;
		}
		try {
			dcmObject = dis.readDicomObject();
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not read DICOM object from " + file.getAbsolutePath());
			return -1;
		}

		// add info:
		if (iPhaseVal != -999) {
			if (dcmObject.containsValue(DICOMUtils.toTagInt("0045,1033")))
				dcmObject.remove(DICOMUtils.toTagInt("0045,1033"));
			dcmObject.putString(DICOMUtils.toTagInt("0045,1033"), VR.CS, String.format("%d", iPhaseVal));
		}
		if (dcmObject.containsValue(Tag.SeriesInstanceUID))
			dcmObject.remove(Tag.SeriesInstanceUID);
		dcmObject.putString(Tag.SeriesInstanceUID, VR.UI, sUID);
		if (dcmObject.containsValue(Tag.SeriesDescription))
			dcmObject.remove(Tag.SeriesDescription);
		dcmObject.putString(Tag.SeriesDescription, VR.CS, sSeriesDescription);
		if (dcmObject.containsValue(Tag.SeriesNumber))
			dcmObject.remove(Tag.SeriesNumber);
		dcmObject.putInt(Tag.SeriesNumber, VR.IS, iSeriesNumber);
		// a fresh SOP Instance UID for every written slice
		String SOPInstID = UIDUtils.createUID();
		if (dcmObject.containsValue(Tag.SOPInstanceUID))
			dcmObject.remove(Tag.SOPInstanceUID);
		dcmObject.putString(Tag.SOPInstanceUID, VR.UI, SOPInstID);
		if (dcmObject.containsValue(Tag.MediaStorageSOPInstanceUID))
			dcmObject.remove(Tag.MediaStorageSOPInstanceUID);
		dcmObject.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, SOPInstID);

		//Image location:

		if (dcmObject.containsValue(Tag.ImagePositionPatient))
			dcmObject.remove(Tag.ImagePositionPatient);
		// x and y come from the upper left corner and z from the slice location, which is also
		// written to SliceLocation below.
		dcmObject.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { vUpperLeft.getX(), vUpperLeft.getY(), dSliceLocation });

		//Slice Location:
		if (dcmObject.containsValue(Tag.SliceLocation))
			dcmObject.remove(Tag.SliceLocation);
		dcmObject.putDouble(Tag.SliceLocation, VR.DS, dSliceLocation);

		// Generate and write DICOM File Meta Information to the OutputStream before writing dataset: 
		if (dcmObject.containsValue(Tag.TransferSyntaxUID))
			dcmObject.initFileMetaInformation(dcmObject.getString(Tag.TransferSyntaxUID));

		FileOutputStream fos;
		try {
			// The input is closed before the output is opened, so the destination may be the
			// source file.
			dis.close();
			fos = null;
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not close DicomInputStream " + file.getAbsolutePath());
			return -1;
		}
		try {
			fos = new FileOutputStream(new File(sFileDest));
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not create new FileOutputStream for " + sFileDest);
			return -1;
		}
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DicomOutputStream dos = new DicomOutputStream(bos);
		try {
			dos.writeDicomFile(dcmObject);
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not writeDicomFile " + sFileDest);
			return -1;
		}
		try {
			dos.close();

			return 0;
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not close DicomOutputStream for " + sFileDest);
			return -1;
		}

	}

	/**
	 * This function saves a new DICOM file as 16bit (clipped) files
	 * 
	 * @param sFilename
	 * @param shData
	 * @param dSliceLocation
	 * @param oOpt
	 * @param sStudyDescription
	 * @param sStudyInstanceID
	 * @param sSeriesDescription
	 * @param sSeriesInstanceID
	 * @param sFrameOfReferenceID
	 * @param iSeriesNumber
	 * @throws IOException
	 */
	public static void saveRawImageDataAsDICOM(String sFilename, short[] shData, double dSliceLocation, CT4DSimulatorOptions oOpt, String sStudyDescription, String sStudyInstanceID,
			String sSeriesDescription, String sSeriesInstanceID, String sFrameOfReferenceID, int iSeriesNumber) throws IOException {
		File fDCMFile = new File(sFilename);
		int colorComponents = 1, bitsPerPixel = 16, samplesPerPixel = 1;

		DicomObject dcmObject = new BasicDicomObject();

		// write header info:
		dcmObject.putString(Tag.SpecificCharacterSet, VR.CS, "ISO_IR 100");
		dcmObject.putString(Tag.PhotometricInterpretation, VR.CS, "MONOCHROME2");
		dcmObject.putInt(Tag.SamplesPerPixel, VR.US, samplesPerPixel);

		// Rows come from the Y resolution and Columns from the X resolution; the pixel loop below
		// assumes shData holds X * Y values.
		dcmObject.putInt(Tag.Rows, VR.US, oOpt.iSliceResolutionY);
		dcmObject.putInt(Tag.Columns, VR.US, oOpt.iSliceResolutionX);
		dcmObject.putInt(Tag.BitsAllocated, VR.US, bitsPerPixel);
		dcmObject.putInt(Tag.BitsStored, VR.US, 16);
		dcmObject.putInt(Tag.HighBit, VR.US, 15);
		// 1 marks the pixel values as signed 16-bit.
		dcmObject.putInt(Tag.PixelRepresentation, VR.US, 1);
		dcmObject.putDoubles(Tag.ImageOrientationPatient, VR.DS, new double[] { 1.0, 0, 0, 0, 1.0, 0 });
		// The first pixel sits at minus half the slice size, centring the slice on the origin,
		// e.g. dSliceSizeX 500 gives x = -250.
		dcmObject.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { -oOpt.dSliceSizeX / 2.0, -oOpt.dSliceSizeY / 2.0, dSliceLocation });
		dcmObject.putDouble(Tag.SliceLocation, VR.DS, dSliceLocation);
		dcmObject.putDoubles(Tag.PixelSpacing, VR.DS, new double[] { oOpt.dSliceMMPDX, oOpt.dSliceMMPDY });
		dcmObject.putDouble(Tag.SliceThickness, VR.DS, oOpt.dSliceThickness);
		dcmObject.putDate(Tag.InstanceCreationDate, VR.DA, new Date());
		// Date and time come from two separate Date objects, so they can differ by a few
		// milliseconds.
		dcmObject.putDate(Tag.InstanceCreationTime, VR.TM, new Date());
		dcmObject.putString(Tag.StudyInstanceUID, VR.UI, sStudyInstanceID);
		dcmObject.putString(Tag.SeriesInstanceUID, VR.UI, sSeriesInstanceID);
		dcmObject.putInt(Tag.SeriesNumber, VR.IS, iSeriesNumber);
		// a fresh SOP Instance UID for every written slice
		String SOPInstID = UIDUtils.createUID();
		dcmObject.putString(Tag.SOPInstanceUID, VR.UI, SOPInstID);
		dcmObject.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, SOPInstID);

		dcmObject.putString(Tag.FrameOfReferenceUID, VR.UI, sFrameOfReferenceID);
		dcmObject.putDouble(Tag.RescaleSlope, VR.DS, 1.0);
		// Must match the slope and intercept passed to RescaleHUSave in the pixel loop below.
		dcmObject.putDouble(Tag.RescaleIntercept, VR.DS, -1024);
		dcmObject.putString(Tag.PixelPaddingValue, VR.SS, "-2000");
		dcmObject.putString(Tag.WindowCenter, VR.DS, "40");
		dcmObject.putString(Tag.WindowWidth, VR.DS, "400");
		dcmObject.putString(Tag.RescaleType, VR.LO, "HU");

		// set the type of SOP to CT Image Storage.
		dcmObject.putString(Tag.SOPClassUID, VR.UI, "1.2.840.10008.5.1.4.1.1.2");
		dcmObject.putStrings(Tag.ImageType, VR.CS, new String[] { "ORIGINAL", "PRIMARY", "AXIAL" });
		dcmObject.putString(Tag.SeriesDescription, VR.CS, "CT");
		dcmObject.putString(Tag.Modality, VR.CS, "CT");

		// Generate and write DICOM File Meta Information to the OutputStream before writing dataset: 
		dcmObject.initFileMetaInformation(UID.ExplicitVRLittleEndian);

		FileOutputStream fos = new FileOutputStream(fDCMFile);
		BufferedOutputStream bos = new BufferedOutputStream(fos);
		DicomOutputStream dos = new DicomOutputStream(bos);
		try {
			dos.writeDicomFile(dcmObject);

			// prepare data
			byte[] bytes = new byte[oOpt.iSliceResolutionX * oOpt.iSliceResolutionY * 2];
			ByteBuffer bb = ByteBuffer.wrap(bytes);
			for (int i = 0; i < oOpt.iSliceResolutionX * oOpt.iSliceResolutionY; i++) {
				short shorty = CTTools.RescaleHUSave(shData[i],1.0, -1024.0);
				bb.put(CTVolumeData.getByte1(shorty));
				bb.put(CTVolumeData.getByte2(shorty));
			}

			// write data
			dos.writeHeader(Tag.PixelData, VR.OW, (bb.array().length + 1) & ~1); // need to be a  even number like 258
			dos.write(bb.array());
			if ((bb.array().length & 1) != 0) {
				dos.write(0);
			}

		} finally {
			dos.close();
		}
	}

	public static void checkResort(String sDirectory, int iMultiSliceCount, int iPhase, PrintWriter print_line, CT4DSimulator fdctIn) throws JMILException, IOException {

		List<File> fFiles = new ArrayList<>();
		List<Integer> dcmFiles = new ArrayList<Integer>();
		int iFileCount = 0;
		double dMidScanTime = -99999.99;
		boolean bMidScanTimeSet = false;

		File root = new File(sDirectory);
		Collection files;
		try {
			files = FileUtils.listFiles(root, null, false);
		} catch (IllegalArgumentException  iae) {
			// if not set give error and return
			System.out.println("DICOM Directory has not been found.");
			throw new JMILException("Could not find DICOM directory.", iae);
		}
		DICOMHeader dcmHead = new DICOMHeader();

		File file;
		for (Iterator i = files.iterator(); i.hasNext();) {
			file = (File) i.next();
			// try to parse this dicom file:
			// loop throug all of them!
			try {
				dcmHead = new DICOMHeader(file.getAbsolutePath());
			} catch (IOException e) {
				throw new IOException("Coudn't load DICOM file: " + file.getAbsolutePath(), e);
			}

			// Each file needs 16 bits stored; the raw data is mapped to a slice index by the
			// simulator. The first unreadable file aborts the whole check.
			dcmFiles.add(fdctIn.findSliceByData(loadUnsignedRawImageDataFromDICOM(file.getAbsolutePath())));
			System.out.println(dcmFiles.get(dcmFiles.size() - 1));
		}

		Collections.sort(dcmFiles);
		int iLineCount = 0;
		// iMultiSliceCount must be positive: 0 never advances the loop, and a negative step
		// reaches a negative index.
		for (int i = 0; i < dcmFiles.size(); i += iMultiSliceCount) {
			System.out.println(dcmFiles.get(i));
			iLineCount++;
		}

	}

	/**
	 * Loads and rescales the pixel data of a DICOM file from a URL.
	 * 
	 * @param sUrl
	 * @return the rescaled pixel data, or null on error
	 * @throws IOException
	 */
	public static short[] loadRawImageDataFromURL(String sUrl) throws IOException {
		URL uUrl;
		try {
			uUrl = new URL(sUrl);
		} catch (Exception ex) {
			ErrorManager.addErrorInf("Could not create URL for " + sUrl);
			return null;
		}
		short[] data;
		// Failures to open or read the stream propagate as IOException; only the later checks
		// return null.
		DicomInputStream dis = new DicomInputStream(uUrl.openStream());
		DicomObject dcmObject;
		try {
			dcmObject = dis.readDicomObject();
		} finally {
			dis.close();
		}
		data = null;

		// start to read:
		if (dcmObject.containsValue(Tag.PixelData)) {
			// Only 12 or 16 bits stored are accepted; after that both rescale tags must be
			// present. Any missing piece returns null and is reported to ErrorManager.
			data = dcmObject.get(Tag.PixelData).getShorts(false);
			if (!dcmObject.containsValue(Tag.BitsStored)) {
				ErrorManager.addErrorInf("File from " + sUrl + " has an incomplete header.");
				return null;
			} else if (dcmObject.getInt(Tag.BitsStored) != 16 && dcmObject.getInt(Tag.BitsStored) != 12) { // some CT's store 12 bits
				System.out.println("GetRawImageDataFromDICOM: Illegal count of bits per pixel. Must be 16.");
				ErrorManager.addErrorInf("File from " + sUrl + " has an illegal count of bits per pixel. Must be 16.");
				return null;
			}
			if (!dcmObject.containsValue(Tag.RescaleSlope)) {
				ErrorManager.addErrorInf("File from " + sUrl + " has an incomplete header.");
				return null;
			}
			double dRescaleSlope = dcmObject.getDouble(Tag.RescaleSlope);
			if (!dcmObject.containsValue(Tag.RescaleIntercept)) {
				ErrorManager.addErrorInf("File from " + sUrl + " has an incomplete header.");
				return null;
			}
			double dRescaleIntercept = dcmObject.getDouble(Tag.RescaleIntercept);

			// rescale data (necessary for CT)
			for (int i = 0; i < data.length; i++)
				data[i] = CTTools.RescaleHULoad(data[i], dRescaleSlope, dRescaleIntercept);
		} else {
			ErrorManager.addErrorInf("File from " + sUrl + " does not contain pixel data.");
			return null;
		}
		try {
			dis.close();
			return data;
		} catch (Exception e) {
			ErrorManager.addErrorInf("Could not close DicomInputStream for " + sUrl + ".");
			return null;
		}
	}

	/**
	 * Reads a DICOM file and returns its rescaled pixel data
	 * 
	 * @param sFilename
	 *            The filename where the DICOM-data is located
	 * @return the rescaled pixel data
	 * @throws jmil.utils.JMILException
	 */
	public static short[] loadRawImageDataFromDICOM(String sFilename) throws IOException, JMILException {
		short[] data;
		DicomInputStream dis = new DicomInputStream(new File(sFilename));
		try {
			DicomObject dcmObject = dis.readDicomObject();

			if (!dcmObject.containsValue(Tag.PixelData))
				throw new JMILException("File " + sFilename + " does not contain any pixel data.");
			// Checks run in order: pixel data, bits stored (12 or 16), slope, then intercept; the
			// first failure throws JMILException.
			data = dcmObject.get(Tag.PixelData).getShorts(false);
			if (data == null)
				throw new JMILException("Could not load pixel data from " + sFilename + ".");

			// check if header is complete

			if (!dcmObject.containsValue(Tag.BitsStored)) {
				throw new JMILException("File from " + sFilename + " has an incomplete header.");
			} else if (dcmObject.getInt(Tag.BitsStored) != 16 && dcmObject.getInt(Tag.BitsStored) != 12) { // some CT's store 12 bits
				System.out.println("GetRawImageDataFromDICOM: Illegal count of bits per pixel. Must be 16.");
				throw new JMILException("File from " + sFilename + " has illegal count of bits per pixel. Must be 16.");
			}

			if (!dcmObject.containsValue(Tag.RescaleSlope)) {
				throw new JMILException("File from " + sFilename + " has an incomplete header.");
			}
			if (!dcmObject.containsValue(Tag.RescaleIntercept)) {
				throw new JMILException("File from " + sFilename + " has an incomplete header.");
			}

			double dRescaleSlope = dcmObject.getDouble(Tag.RescaleSlope);
			double dRescaleIntercept = dcmObject.getDouble(Tag.RescaleIntercept);

			// rescale data (necessary for CT)
			for (int i = 0; i < data.length; i++)
				data[i] = CTTools.RescaleHULoad(data[i], dRescaleSlope, dRescaleIntercept);

		} finally {
			dis.close();
		}
		return data;
	}

	/**
	 * Reads a DICOM file and loads raw unsigned 16 bit data
	 * This version does not check for rescaling information, and no
	 * rescaling is performed.
	 * 
	 * @param sFilename
	 *            The filename where the DICOM-data is located
	 * @return the raw pixel data
	 * @throws jmil.utils.JMILException
	 */
	public static short[] loadUnsignedRawImageDataFromDICOM(String sFilename) throws IOException, JMILException {
		short[] data;
		DicomInputStream dis = new DicomInputStream(new File(sFilename));
		try {
			DicomObject dcmObject = dis.readDicomObject();

			// Unlike the rescaling loader, only exactly 16 bits stored is accepted, and no rescale
			// tags are read or applied.
			if (!dcmObject.containsValue(Tag.BitsStored)) {
				throw new JMILException("File from " + sFilename + " has an incomplete header.");
			} else if (dcmObject.getInt(Tag.BitsStored) != 16) {
				System.out.println("GetRawImageDataFromDICOM: Illegal count of bits per pixel. Must be 16.");
				throw new JMILException("File from " + sFilename + " has illegal count of bits per pixel. Must be 16.");
			}
			if (!dcmObject.containsValue(Tag.PixelData))
				throw new JMILException("File " + sFilename + " doesn't contain Pixel data.");
			data = dcmObject.get(Tag.PixelData).getShorts(false);

		} finally {
			dis.close();
		}
		return data;
	}

	/**
	 * Reads a little-endian short from the first two bytes.
	 */
	static short getValue(byte[] data) {

		ByteBuffer bb = ByteBuffer.allocate(2);

		bb.order(ByteOrder.LITTLE_ENDIAN);
		// data[0] is the low byte, e.g. {0x34, 0x12} gives 0x1234 = 4660 and {0xFF, 0xFF} gives
		// -1; data needs at least two bytes.
		bb.put(data[0]);
		bb.put(data[1]);
		return bb.getShort(0);
	}
}
