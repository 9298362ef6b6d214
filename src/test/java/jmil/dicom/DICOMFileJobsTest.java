/*
 * Checks the DICOM file jobs end to end on files made in a JUnit temp directory. CT series are
 * written by TestData, found with DICOMDirectoryParser, loaded into a CTVolume and compared pixel
 * by pixel with the same generator's HU arrays. The same series are copied with
 * DICOMUtils.saveDICOMAsNewDICOM and checked for fresh UIDs. An RT structure set copied from a
 * test resource is rewritten to reference a new series, and wrong inputs are shown to be refused.
 * The helpers read, isOpen and rtStruct are shared across the tests.
 */
package jmil.dicom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import javax.swing.tree.DefaultMutableTreeNode;

import jmil.ct.CTVolume;
import jmil.dicom.rt.DICOMRTStructureSet;
import jmil.information.SeriesInformation;
import jmil.utils.JMILException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.util.UIDUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DICOM file jobs: writing and reading CT series, copying them as a new series,
 * and the UID maintenance of RT structure sets.
 */
public class DICOMFileJobsTest {

	@TempDir
	Path tmp;

	/**
	 * RES is the pixel width and height used by both writeSeries and hu, so the written slices and
	 * the expected arrays always have the same size, 8 x 8 = 64 values.
	 */
	static final int RES = 8;

	/**
	 * Writes iSlices slices with series number 7 and returns their series instance UID; the tests
	 * compare that UID with what the loaded volume reports.
	 */
	static String writeSeries(File dir, int iSlices) throws Exception {
		return TestData.writeCTSeries(dir, iSlices, RES, 7);
	}

	static short[] hu(int k) {
		return TestData.hu(k, RES);
	}

	@Test
	void writtenSeriesIsFoundAndLoadsWithSameHUValues() throws Exception {
		File dir = tmp.resolve("ct").toFile();
		String sSeriesUID = writeSeries(dir, 3);
		// a file that is not DICOM is skipped by the parser
		Files.write(tmp.resolve("ct/readme.txt"), "not dicom".getBytes());

		DICOMDirectoryParser parser = new DICOMDirectoryParser(dir.getPath(), false);
		ArrayList<SeriesInformation> series = parser.getSeriesInformations();
		assertEquals(1, series.size());
		assertEquals(7, series.get(0).iSeriesNumber);
		ArrayList<File> seriesFiles = parser.getFilesByIndex(0);
		assertEquals(3, seriesFiles.size());
		// The parser has to release each file it read; isOpen checks this through the process's
		// open descriptors.
		assertFalse(isOpen(seriesFiles.get(0)));

		CTVolume ctv = new CTVolume();
		assertEquals(0, ctv.loadFromFileList(seriesFiles));
		ctv.loadRawData();
		assertEquals(3, ctv.getSliceCount());
		assertEquals(sSeriesUID, ctv.getSeriesInstanceUID());
		// slices are sorted by descending z: slice 0 is z=0
		for (int k = 0; k < 3; k++) {
			// Slice k of the loaded volume must equal hu(k) exactly, so any rescale on load would
			// have to round-trip the stored values.
			assertArrayEquals(hu(k), ctv.getSlice(k).getRawData());
		}

		// phases described "T=<n>%" without a comma form one 4D set
		File dir4D = tmp.resolve("4d").toFile();
		dir4D.mkdirs();
		for (int i = 0; i < 2; i++) {
			// Each copy of slice 0 gets its own new series UID, the description "T=0%" or "T=50%"
			// and series number 1 or 2; the pre-sorted tree must still group both under one node
			// with two children.
			DICOMUtils.saveDICOMAsNewDICOM(seriesFiles.get(0).getPath(), new File(dir4D, "p" + i + ".dcm").getPath(), UIDUtils.createUID(),
					"T=" + (i * 50) + "%", i + 1);
		}
		DefaultMutableTreeNode root = new DICOMDirectoryParser(dir4D.getPath(), false).getPreSortedSeriesInformations();
		assertEquals(1, root.getChildCount());
		assertEquals(2, root.getChildAt(0).getChildCount());

		// the extended parser, given a second folder, lists that folder's patients only
		DICOMDirectoryParserExtended ext = new DICOMDirectoryParserExtended(dir.getPath(), false);
		ext.parseDICOMDirectoryEx(dir4D.getPath(), false, null);
		assertEquals(2, ext.getPatientInformations().size());
	}

	/** True if this process holds the file open */
	static boolean isOpen(File f) throws Exception {
		// Each entry in /proc/self/fd is a link to an open file, and getCanonicalPath resolves it,
		// so comparing canonical paths matches the file however it was opened.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(f.getCanonicalPath()))
				return true;
		}
		return false;
	}

	@Test
	void seriesCopiedAsNewSeriesKeepsPixels() throws Exception {
		File dir = tmp.resolve("ct").toFile();
		String sOldUID = writeSeries(dir, 2);
		File out = tmp.resolve("new").toFile();
		out.mkdirs();
		String sNewUID = UIDUtils.createUID();
		for (File f : dir.listFiles()) {
			// All files share the one new UID, description "COPY" and series number 42, and keep
			// their names so slice0.dcm can be looked up afterwards.
			DICOMUtils.saveDICOMAsNewDICOM(f.getPath(), new File(out, f.getName()).getPath(), sNewUID, "COPY", 42);
		}

		CTVolume ctv = new CTVolume();
		assertEquals(0, ctv.loadFromDICOMDirectory(out.getPath()));
		ctv.loadRawData();
		assertEquals(sNewUID, ctv.getSeriesInstanceUID());
		assertEquals("COPY", ctv.getSeriesInformation().sSeriesDescription);
		assertEquals(42, DICOMUtils.getSeriesNumberFromDICOM(new File(out, "slice0.dcm").getPath()));
		assertArrayEquals(hu(1), ctv.getSlice(1).getRawData());

		DicomObject dOld = read(new File(dir, "slice0.dcm"));
		DicomObject dNew = read(new File(out, "slice0.dcm"));
		assertNotEquals(sOldUID, dNew.getString(Tag.SeriesInstanceUID));
		assertNotEquals(dOld.getString(Tag.SOPInstanceUID), dNew.getString(Tag.SOPInstanceUID));
		// The file meta information must carry the same new SOP instance UID as the data set.
		assertEquals(dNew.getString(Tag.SOPInstanceUID), dNew.getString(Tag.MediaStorageSOPInstanceUID));
	}

	/**
	 * The stream is closed in finally, so a parse error still releases the file.
	 */
	static DicomObject read(File f) throws Exception {
		DicomInputStream dis = new DicomInputStream(f);
		try {
			return dis.readDicomObject();
		} finally {
			dis.close();
		}
	}

	/** RT structure set (implicit VR, nested sequences of undefined length) referencing series 2.25.2000. */
	File rtStruct() throws Exception {
		File f = tmp.resolve("rs.dcm").toFile();
		// The resource is copied into the temp directory so rewriting and saving never touch the
		// classpath copy.
		Files.copy(getClass().getResourceAsStream("rt/rtstruct.dcm"), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return f;
	}

	@Test
	void structureSetIsRewrittenToReferenceNewSeries() throws Exception {
		File f = rtStruct();
		DICOMRTStructureSet rs = new DICOMRTStructureSet(f.getPath());
		assertFalse(isOpen(f));
		assertTrue(rs.checkReferencedSeries("2.25.2000"));
		assertFalse(rs.checkReferencedSeries("2.25.9999"));

		ArrayList<DICOMReplaceString> list = new ArrayList<DICOMReplaceString>();
		list.add(new DICOMReplaceString(Tag.SeriesInstanceUID, VR.UI, "2.25.2000", "2.25.3000"));
		// Only reference 2.25.2002 is mapped; 2.25.2001 is left out of the list so the test can
		// show that unmatched references stay as they are.
		list.add(new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, "2.25.2002", "2.25.3002"));
		rs.replaceUIDInformation(list);
		rs.assignNewSeriesNumber(105);
		rs.renewSeriesInstanceUID();
		rs.renewInstanceUID();
		rs.appendToSeriesDescription("-CR");
		File out = tmp.resolve("rs-new.dcm").toFile();
		rs.saveStructureSet(out.getPath());

		// checkFile throws JMILException when the file does not reference the given series, so
		// passing here proves the saved file now references 2.25.3000.
		DICOMRTStructureSet.checkFile(out.getPath(), "2.25.3000");
		DICOMRTStructureSet again = new DICOMRTStructureSet(out.getPath());
		assertFalse(again.checkReferencedSeries("2.25.2000"));
		DicomObject d = read(out);
		assertEquals("RTSTRUCT-CR", d.getString(Tag.SeriesDescription));
		assertEquals(105, d.getInt(Tag.SeriesNumber));
		assertNotEquals("2.25.1001", d.getString(Tag.SOPInstanceUID));
		assertEquals(d.getString(Tag.SOPInstanceUID), d.getString(Tag.MediaStorageSOPInstanceUID));
		// the contour image references: one replaced, the other kept
		assertTrue(new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, "2.25.3002", "").find(d));
		assertTrue(new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, "2.25.2001", "").find(d));
		assertFalse(new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, "2.25.2002", "").find(d));
	}

	@Test
	void structureSetOfOtherSeriesOrModalityIsRefused() throws Exception {
		File f = rtStruct();
		assertThrows(JMILException.class, () -> DICOMRTStructureSet.checkFile(f.getPath(), "2.25.9999"));

		File ct = tmp.resolve("ct").toFile();
		writeSeries(ct, 2);
		assertThrows(JMILException.class, () -> new DICOMRTStructureSet(new File(ct, "slice0.dcm").getPath()));

		File junk = tmp.resolve("junk.dcm").toFile();
		FileOutputStream fos = new FileOutputStream(junk);
		fos.write(new byte[300]);
		fos.close();
		// 300 zero bytes fail as an IOException while being read, not as the JMILException raised
		// for a readable file of the wrong series or modality.
		assertThrows(java.io.IOException.class, () -> new DICOMRTStructureSet(junk.getPath()));
	}
}
