/*
 * Tests ReCouch's open, download, save and upload jobs through InspectTest's helpers, which start
 * and drive the program against a test archive. Each test shares one InspectTest whose temp folder
 * and started class are set before it runs. The RT helpers store a structure set that references
 * the archive's slices, download it with the CT series, and check that saved or uploaded copies
 * get new UIDs and reference the new CT series. Dialogs are answered by title and button text, and
 * Swing state is changed only through EventQueue.invokeAndWait.
 */
package jmil.apps.inspect;

import static jmil.apps.inspect.InspectTest.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JTextField;
import javax.swing.JTree;

import jmil.apps.recouch.ReCouch;
import jmil.ct.CTVolume;
import jmil.dicom.DICOMNETUtils;
import jmil.dicom.DICOMReplaceString;
import jmil.dicom.TestArchive;
import jmil.dicom.TestData;
import jmil.dicom.rt.DICOMRTStructureSet;
import jmil.gui.view.VolumeViewPanelReplace;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * ReCouch's jobs, driven through the applet host stand-in and its menus with
 * Inspect's test helpers.
 */
@Timeout(180)
public class ReCouchTest {

	/**
	 * JUnit creates a fresh folder for each test; it is handed on to inspectTest so both classes
	 * write to the same place.
	 */
	@TempDir
	Path tmp;

	/** Inspect's tests, starting ReCouch */
	InspectTest inspectTest = new InspectTest();

	@BeforeEach
	void startReCouch() {
		// Set before any InspectTest helper runs, so that its files land in this test's folder and
		// its start helpers launch ReCouch.
		inspectTest.tmp = tmp;
		inspectTest.cApplet = ReCouch.class;
	}

	@AfterEach
	void closeAll() throws Exception {
		inspectTest.closeAll();
	}

	/**
	 * Reads the whole DICOM object and closes the stream before returning.
	 */
	static DicomObject read(File f) throws Exception {
		DicomInputStream dis = new DicomInputStream(f);
		DicomObject o = dis.readDicomObject();
		dis.close();
		return o;
	}

	/** Stores the test structure set as RT series 2.25.1012, made to reference the series sRefSeriesUID with the archive's slices */
	void storeRTStruct(TestArchive archive, String sRefSeriesUID) throws Exception {
		// The bundled structure set references placeholder UIDs: slices 2.25.2001 and 2.25.2002,
		// and series 2.25.2000.
		DicomInputStream dis = new DicomInputStream(getClass().getResourceAsStream("/jmil/dicom/rt/rtstruct.dcm"));
		DicomObject o = dis.readDicomObject();
		dis.close();
		for (int k = 0; k < 2; k++) {
			// Slice k replaces placeholder 2.25.200(k+1), so k = 0 maps 2.25.2001 to the SOP UID
			// read from series/slice0.dcm.
			String sSOP = read(tmp.resolve("series/slice" + k + ".dcm").toFile()).getString(Tag.SOPInstanceUID);
			new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, "2.25.200" + (k + 1), sSOP).replace(o);
		}
		// Passing "2.25.2000" leaves the series reference unchanged, which gives a structure set
		// that names a series other than the downloaded one.
		new DICOMReplaceString(Tag.SeriesInstanceUID, VR.UI, "2.25.2000", sRefSeriesUID).replace(o);
		// Fixed UIDs let downloadBoth query series 2.25.1012, and let the checks below prove the
		// saved copy got new ones.
		o.putString(Tag.SeriesInstanceUID, VR.UI, "2.25.1012");
		o.putString(Tag.SOPInstanceUID, VR.UI, "2.25.1011");
		o.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, "2.25.1011");
		File f = tmp.resolve("rtstruct.dcm").toFile();
		DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(f));
		dos.writeDicomFile(o);
		dos.close();
		archive.store(f);
	}

	/** Starts ReCouch on the archive, downloads its CT series and the RT series 2.25.1012 */
	Inspect downloadBoth(TestArchive archive) throws Exception {
		Inspect reCouch = inspectTest.startWith(archive, 0);
		inspectTest.download(reCouch);
		click(reCouch, "Download RTStruct");
		// The series UID is the third text field of the query dialog.
		final JTextField textSeries = find(dialog("Query DICOM Data"), JTextField.class).get(2);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				textSeries.setText("2.25.1012");
			}
		});
		click(dialog("Query DICOM Data"), "OK");
		return reCouch;
	}

	/** The CT folder holds the new series with the couch, the RT file its structure set, which references the new series' UIDs */
	void assertNewSeriesAndStructureSet(File ctDir, File rtFile, int iSeriesNumber) throws Exception {
		inspectTest.assertNewSeriesWithCouch(ctDir, iSeriesNumber);
		DicomObject rt = read(rtFile);
		// Saving must not reuse the downloaded structure set's series or instance UID.
		assertNotEquals("2.25.1012", rt.getString(Tag.SeriesInstanceUID));
		assertNotEquals("2.25.1011", rt.getString(Tag.SOPInstanceUID));
		assertEquals(iSeriesNumber, rt.getInt(Tag.SeriesNumber));
		assertEquals("RTSTRUCT-CR", rt.getString(Tag.SeriesDescription));
		// Every file in ctDir is read as a CT slice, so the RT file must be kept outside that
		// folder.
		for (File f : ctDir.listFiles()) {
			DicomObject ct = read(f);
			DICOMRTStructureSet.checkFile(rtFile.getPath(), ct.getString(Tag.SeriesInstanceUID));
			String sSOP = ct.getString(Tag.SOPInstanceUID);
			// Searching with the same UID as both pattern and replacement leaves rt unchanged and
			// only reports whether some ReferencedSOPInstanceUID equals sSOP.
			assertTrue(new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, sSOP, sSOP).find(rt), sSOP);
		}
	}

	@Test
	void startReadsConfigServerListCouchesAndLogo() throws Exception {
		Inspect reCouch = inspectTest.start("cfgs/RepCouch/");
		assertTrue(reCouch instanceof ReCouch);
		assertEquals(1, reCouch.sServ.getServerCount());
		assertEquals("Flat Couch", reCouch.chooseCouch().getName());
		assertNotNull(ImageIO.read(new URL(reCouch.cfgFile.getString("LogoURL"))));
		// The disclaimer is matched like the menu entries, as an AbstractButton with that text.
		for (String sItem : new String[] {"Open", "Download", "Download RTStruct", "Save", "Upload", "- NOT FOR CLINICAL USE -"}) {
			assertTrue(find(reCouch, AbstractButton.class).stream().anyMatch(b -> sItem.equals(b.getText())), sItem);
		}
	}

	/** Opens the folder and selects the row of the series chooser */
	static void open(Inspect reCouch, File dir, final int iRow) throws Exception {
		click(reCouch, "Open");
		chooseDir("Open", dir);
		// The dialog holds a single tree; rows follow the order noted in the test that calls this.
		final JTree tree = find(dialog("Series Chooser"), JTree.class).get(0);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				tree.setSelectionRow(iRow);
			}
		});
		click(dialog("Series Chooser"), "Select");
	}

	@Test
	void openShowsTheChosenSeriesWithTheCouchButNo4DSet() throws Exception {
		Inspect reCouch = inspectTest.start("cfgs/RepCouch/");
		File dir = tmp.resolve("open").toFile();
		// Two more series, p0 and p1, are described as phases 0% and 50%, so the chooser groups
		// them as one 4D set.
		String sSeriesUID = TestData.writeCTSeries(new File(dir, "ct"), 3, 64, 1);
		for (int i = 0; i < 2; i++) {
			TestData.writeCTSeries(new File(dir, "p" + i), 2, 64, i + 2);
			describe(new File(dir, "p" + i), "T=" + (i * 50) + "%, Lung");
		}
		// row 0: the CT series, row 1: the 4D set
		open(reCouch, dir, 0);
		VolumeViewPanelReplace vvpr = (VolumeViewPanelReplace) shown(reCouch);
		assertEquals(sSeriesUID, ((CTVolume) vvpr.getCTImageSource()).getSeriesInstanceUID());
		assertEquals(24, vvpr.getReplaceResY());
		done(reCouch);
		open(reCouch, dir, 1);
		// Choosing the 4D set must be refused with this error.
		assertEquals("Please choose a single CT series, not a 4D CT set.", answer("Error", null).getMessage());
		done(reCouch);
	}

	@Test
	void downloadShowsTheSeriesWithTheCouch() throws Exception {
		try (TestArchive archive = inspectTest.archive(true)) {
			inspectTest.download(inspectTest.startWith(archive, 0));
		}
	}

	@Test
	void downloadRTStructOfAnotherSeriesIsRefused() throws Exception {
		try (TestArchive archive = inspectTest.archive(true)) {
			// The reference is left at 2.25.2000 while the downloaded series has another UID, so
			// the download must be refused.
			storeRTStruct(archive, "2.25.2000");
			Inspect reCouch = downloadBoth(archive);
			assertEquals("RTStruct file doesn't refer to the dataset.", answer("Error", null).getMessage());
			done(reCouch);
		}
	}

	@Test
	void saveWritesTheNewSeriesAndItsStructureSet() throws Exception {
		Inspect reCouch;
		// The archive is closed after the download, so Save works only from the data ReCouch
		// already loaded.
		try (TestArchive archive = inspectTest.archive(true)) {
			storeRTStruct(archive, inspectTest.sSeriesUID);
			reCouch = downloadBoth(archive);
			done(reCouch);
		}
		File out = tmp.resolve("saved").toFile();
		out.mkdirs();
		click(reCouch, "Save");
		// An informational message is dismissed first, then the series number is entered.
		answer("Message", null);
		answer("New Series Number", "105");
		chooseDir("Save", out);
		done(reCouch);
		File rtFile = tmp.resolve("newRTStruct.dcm").toFile();
		// Moved out so that the saved folder holds only CT slices when it is checked.
		Files.move(new File(out, "newRTStruct.dcm").toPath(), rtFile.toPath());
		assertNewSeriesAndStructureSet(out, rtFile, 105);
		// another CT set opened: the structure set of the downloaded one is not saved with it
		TestData.writeCTSeries(tmp.resolve("other").toFile(), 2, 64, 7);
		open(reCouch, tmp.resolve("other").toFile(), 0);
		done(reCouch);
		File out2 = tmp.resolve("saved2").toFile();
		out2.mkdirs();
		click(reCouch, "Save");
		answer("Message", null);
		answer("New Series Number", "107");
		chooseDir("Save", out2);
		done(reCouch);
		// The other series was written with 2 slices, so exactly 2 files means no newRTStruct.dcm
		// was written.
		assertEquals(2, out2.list().length);
	}

	@Test
	void uploadSendsTheNewSeriesAndItsStructureSet() throws Exception {
		try (TestArchive archive = inspectTest.archive(true)) {
			storeRTStruct(archive, inspectTest.sSeriesUID);
			Inspect reCouch = downloadBoth(archive);
			done(reCouch);
			click(reCouch, "Upload");
			answer("Message", null);
			answer("New Series Number", "106");
			click(dialog("Choose Upload Server"), "OK");
			done(reCouch);
			// Finds every series numbered 106 and returns its UID and modality.
			List<DicomObject> list = DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, archive.getServerInfo(),
					new int[] {Tag.SeriesInstanceUID, Tag.Modality}, new int[] {Tag.SeriesNumber}, new String[] {"106"});
			// Two series are expected: the CT series with the couch and its structure set.
			assertEquals(2, list.size());
			for (DicomObject o : list) {
				// Each series is retrieved into a folder named after its modality, giving tmp/CT
				// and tmp/RTSTRUCT for the check below.
				File back = tmp.resolve(o.getString(Tag.Modality)).toFile();
				back.mkdirs();
				DICOMNETUtils.get(archive.getServerInfo(), back.getPath(), new int[] {Tag.SeriesInstanceUID},
						new String[] {o.getString(Tag.SeriesInstanceUID)});
			}
			assertNewSeriesAndStructureSet(tmp.resolve("CT").toFile(), tmp.resolve("RTSTRUCT").toFile().listFiles()[0], 106);
		}
	}
}
