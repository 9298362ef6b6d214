package jmil.apps.spark4dct;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jmil.ct.CTVolume;
import jmil.ct4d.CT4DRegionOfInterest;
import jmil.ct4d.CT4DSimulatorOptions;
import jmil.ct4d.CT4DSorter;
import jmil.ct4d.interpolate.CT4DInterpolateSliceInfo;
import jmil.ct4d.quality.CT4DQuality;
import jmil.ct4d.quality.CT4DQualityPM;
import jmil.dicom.DICOMDirectoryParser;
import jmil.dicom.DICOMNETUtils;
import jmil.dicom.DICOMUtils;
import jmil.dicom.TestArchive;
import jmil.dicom.TestData;
import jmil.gui.dialogs.PMParameterChooser;
import jmil.gui.dialogs.ProgressDialog;
import jmil.gui.dialogs.QualityChooser;
import jmil.gui.dialogs.TimedMessageDialog;
import jmil.gui.dialogs.UploadChoser;
import jmil.gui.view.VolumeView4DEditPanel;
import jmil.gui.view.VolumeView4DPanel;
import jmil.net.TestSftpServer;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.dcm4che2.util.UIDUtils;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.ui.Layer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of SPARK4DCT, driven through its menus, controls and dialogs under
 * a display.
 */
public class SPARK4DCTTest {

	/**
	 * Cine layout of writeCine: 2 couch positions with 5 acquisitions of 2 slices each, 8x8
	 * pixels; 20 files in all.
	 */
	static final int COUCH = 2, ACQ = 5, SLICES = 2, RES = 8;

	@TempDir
	Path tmp;

	SPARK4DCT app;

	File fRPM;

	@BeforeEach
	void start() throws Exception {
		// The name follows patient PAT001, study 1, series 3 of writeCine, so it is the RPM file
		// the program proposes for that 4D CT.
		fRPM = tmp.resolve("PAT001_1_3.vxp").toFile();
		// 800 samples at 25 Hz is 32 s with cine windows at 4-8 s and 18-22 s.
		writeRPM(fRPM, 800, 2);
		edt(() -> {
			// The config file may not exist yet; configure writes it and restarts the program.
			app = new SPARK4DCT(tmp.resolve("spark4dctcfg.txt").toUri().toString());
			app.setVisible(true);
		});
	}

	@AfterEach
	void stop() throws Exception {
		// Closes every window, dialogs included, so nothing left open carries over into the next
		// test.
		edt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	void rpmFileIsLoadedAndCharted() throws Exception {
		loadRPM(fRPM);
		// The graph is set before loading ends, so the progress dialog must also have closed.
		waitFor(() -> app.rpmGraph != null && !showing(ProgressDialog.class));
		edt(() -> {
			assertEquals(SPARK4DCTSessionType.RPMONLY, app.sessionType);
			assertEquals(800, app.rpmGraph.serAmplitude.getItemCount());
			// the two cine windows
			assertEquals(2, app.rpmGraph.plot.getDomainMarkers(Layer.BACKGROUND).size());
			assertSame(app.rpmGraph.cp, app.panelRPM.getComponent(0));
			// no images: nothing to resort
			assertFalse(app.buttonResort.isEnabled());
		});
	}

	@Test
	void rpmFileOfWrongFormatEndsInTheErrorDialog() throws Exception {
		File fBad = tmp.resolve("bad.vxp").toFile();
		Files.write(fBad.toPath(), "not an RPM file\n".getBytes());
		loadRPM(fBad);
		JDialog dlgError = waitFor(() -> dialog("Error"));
		edt(() -> dlgError.dispose());
		// The loader's progress dialog closes after the error, and no graph is kept.
		waitFor(() -> !showing(ProgressDialog.class));
		assertNull(app.rpmGraph);
	}

	@Test
	void cine4DCTFolderIsOpenedWithItsRPMFile() throws Exception {
		click(menu("Open 4DCT..."));
		choose(writeCine());
		LoadRPMDialog dlg = waitFor(() -> window(LoadRPMDialog.class));
		// the name of the matching RPM file comes from the DICOM headers
		assertEquals("Load RPM Data for PAT001_1_3.vxp", dlg.getTitle());
		chooseRPM(dlg, fRPM);
		waitFor(() -> app.rpmGraph != null && !showing(ProgressDialog.class));
		edt(() -> {
			assertEquals(SPARK4DCTSessionType.CT4DEDIT, app.sessionType);
			assertTrue(app.simulator.isDICOMDataInitiated());
			assertEquals(COUCH, app.simulator.oOptions.iCineWindowCount);
			assertEquals(ACQ, app.simulator.oOptions.iAqPerCineWindow);
			assertEquals(SLICES, app.simulator.oOptions.iMultiSliceCount);
			assertEquals(COUCH * ACQ, app.rpmGraph.series5.getItemCount());
			assertEquals(3, app.panelViews.getComponentCount());
			for (Component c : app.panelViews.getComponents())
				assertTrue((Boolean) field(c, "bImageLoaded"));
			assertTrue(app.buttonResort.isEnabled());
			// an RPM file of one cine window more: its last windows are taken
			writeRPM(fRPM, 1000, 3);
			app.simulator.loadRPMFile(fRPM.getPath(), true);
			assertEquals(COUCH, app.simulator.oOptions.iCineWindowCount);
		});
	}

	@Test
	void fourDCTIsSimulatedFromRPMFileAndSphere() throws Exception {
		// three cine windows in 38 s: not 3.2 window lengths apart
		writeRPM(fRPM, 950, 3);
		simulate();
		edt(() -> {
			assertEquals(SPARK4DCTSessionType.SIMULATE, app.sessionType);
			assertTrue(app.simulator.isSlicesCalculated());
			assertEquals(3, app.simulator.oOptions.iCineWindowCount);
			assertEquals(13, app.simulator.oOptions.iAqPerCineWindow);
			assertEquals(SLICES, app.simulator.oOptions.iMultiSliceCount);
			// 500 mm in 16 pixels: the sphere (40 HU, radius 60 mm) in the middle, air in the corner
			for (int g = 0; g < 3 * 13; g++) {
				for (int s = 0; s < SLICES; s++) {
					short[] sh = app.simulator.getRawSliceData(g, s);
					// Index 8 + 8·16 = 136 is row 8, column 8, the middle of a 16x16 slice.
					assertEquals(40, sh[8 + 8 * 16]);
					assertEquals(-1000, sh[0]);
				}
			}
			// resorted with the method of the combo box
			for (int p = 0; p < 10; p++)
				for (int c = 0; c < 3; c++)
					assertEquals(c, app.simulator.getRST()[p][c] / 13);
			assertEquals(3 * 13, app.rpmGraph.series5.getItemCount());
			assertTrue((Boolean) field(app.panelViews.getComponent(0), "bImageLoaded"));
			// with helical artifacts each pixel takes the breathing a little before or after the mid-scan time
			app.simulator.oOptions.bHelicalArtifacts = true;
			app.simulator.calculateSlices(-1, null);
			assertEquals(40, app.simulator.getRawSliceData(0, 0)[8 + 8 * 16]);
		});
	}

	@Test
	void resortUsesTheChosenMethodAndStoresUndoData() throws Exception {
		openSession();
		edt(() -> app.comboSortMethod.setSelectedItem("Phase"));
		resort();
		edt(() -> {
			// every phase takes an acquisition of each couch position's own cine window
			for (int p = 0; p < 10; p++)
				for (int c = 0; c < COUCH; c++)
					assertEquals(c, app.simulator.getRST()[p][c] / ACQ);
			// The quality is shown as digits, a point and three decimals.
			assertTrue(app.labelQual.getText().matches("\\d+\\.\\d{3}"), app.labelQual.getText());
			assertEquals(1, app.undoManager.uUndoList.size());
		});
		// the resort table kept in a list and in a file, then edited: both give it back; that of another patient is refused
		int iOld = app.simulator.getRST()[0][0];
		ArrayList<int[][]> listRST = new ArrayList<int[][]>();
		// A copy kept in a list and a file before the table is changed, so each can be checked to
		// give back the old value.
		CT4DSorter.addCurrentRSTToList(listRST, app.simulator);
		File fRST = tmp.resolve("rst.txt").toFile();
		// 0 means success; loading a file of another patient ID gives -1.
		assertEquals(0, CT4DSorter.storeToFile(fRST.getPath(), app.simulator));
		CT4DSorter.resortSingleSliceGr(0, 0, iOld + 1, app.simulator);
		assertEquals(iOld, listRST.get(0)[0][0]);
		assertEquals(0, CT4DSorter.loadFromFile(fRST.getPath(), app.simulator));
		assertEquals(iOld, app.simulator.getRST()[0][0]);
		Files.write(fRST.toPath(), new String(Files.readAllBytes(fRST.toPath())).replace("PAT001", "PAT002").getBytes());
		assertEquals(-1, CT4DSorter.loadFromFile(fRST.getPath(), app.simulator));
	}

	@Test
	void resortAndRPMPhaseEditAreUndoneAndRedone() throws Exception {
		openSession();
		String sBefore = CT4DSorter.getRSTAsString(app.simulator);
		resort();
		String sAfter = CT4DSorter.getRSTAsString(app.simulator);
		assertNotEquals(sBefore, sAfter);
		edt(() -> menu("Undo").doClick());
		assertEquals(sBefore, CT4DSorter.getRSTAsString(app.simulator));
		edt(() -> menu("Redo").doClick());
		assertEquals(sAfter, CT4DSorter.getRSTAsString(app.simulator));

		// a phase-trace edit in the chart: start at 4 s, maximum at 5 s (not 6 s), minimum at 8 s, end at 9 s
		double[] dOld = app.simulator.getRPMData().dPhase.clone();
		// chartClick maps data to pixels through the data area, which has zero width until the
		// chart is laid out.
		waitFor(() -> app.rpmGraph.cp.getChartRenderingInfo().getPlotInfo().getDataArea().getWidth() > 0);
		edt(() -> {
			app.rpmGraph.setPointEditVisible(true);
			chartClick(4000, true);
			chartClick(5000, false);
			chartClick(8000, false);
			chartClick(9000, true);
		});
		double[] dEdited = app.simulator.getRPMData().dPhase.clone();
		// Sample 110 is 4.4 s, between the start at 4 s and the maximum at 5 s; its old phase is
		// 2π·10/100 ≈ 0.63.
		assertTrue(dEdited[110] > dOld[110] + 0.5);
		// the slices of the first cine window get the edited phases
		assertEquals(dEdited[app.simulator.getUnsortedSliceGroups()[0].iMidScanSample],
				app.simulator.getUnsortedSliceGroups()[0].dPhase, 1e-9);
		edt(() -> menu("Undo").doClick());
		assertArrayEquals(dOld, app.simulator.getRPMData().dPhase, 1e-9);
		edt(() -> menu("Redo").doClick());
		assertArrayEquals(dEdited, app.simulator.getRPMData().dPhase, 1e-9);
		// an end on the wrong side of the breathing (after the maximum at 13 s, a phase below pi) ends at the last point
		int iUndoSteps = app.undoManager.uUndoList.size();
		edt(() -> {
			app.rpmGraph.setPointEditVisible(true);
			chartClick(12000, true);
			chartClick(13000, false);
			chartClick(13500, true);
		});
		// The refused end still adds one undo step.
		assertEquals(iUndoSteps + 1, app.undoManager.uUndoList.size());
	}

	@Test
	void sliderAndPlaySelectThePhase() throws Exception {
		openSession();
		edt(() -> {
			app.sliderImagePreview.setValue(4);
			// The slider acts on the release of the mouse; its value 4 selects phase 3, as value
			// 10 selects phase 9.
			app.sliderImagePreview.dispatchEvent(new MouseEvent(app.sliderImagePreview, MouseEvent.MOUSE_RELEASED,
					System.currentTimeMillis(), 0, 5, 5, 1, false));
			assertEquals(3, app.simulator.getSelectedPhase());
			assertEquals(app.simulator.getAmplitudeMarkers()[3], app.rpmGraph.series9.getY(0).doubleValue(), 1e-9);
		});
		click(app.buttonPlay);
		// one loop over the ten phases, ending at the last
		waitFor(() -> app.simulator.getSelectedPhase() == 9 && app.sliderImagePreview.getValue() == 10);
	}

	@Test
	void previewShowsThe4DCT() throws Exception {
		openSession();
		click(menu("4D Preview..."));
		Preview4DDialog dlg = waitFor(() -> window(Preview4DDialog.class));
		edt(() -> {
			VolumeView4DEditPanel vvp = find(dlg.getContentPane(), VolumeView4DEditPanel.class);
			assertTrue((Boolean) field(vvp, "bImageLoaded"));
			dlg.setVisible(false);
		});
	}

	@Test
	void resortedSeriesAndProjectionsAreSaved() throws Exception {
		openSession();
		resort();
		click(menu("Save resorted..."));
		SaveResortedDialog dlg = waitFor(() -> window(SaveResortedDialog.class));
		edt(() -> {
			find(dlg.getContentPane(), JCheckBox.class, "AVG-IP").setSelected(true);
			find(dlg.getContentPane(), JCheckBox.class, "MAX-IP").setSelected(true);
		});
		click(find(dlg.getContentPane(), AbstractButton.class, "Save..."));
		File fOut = tmp.resolve("out").toFile();
		fOut.mkdir();
		choose(fOut);
		// MAX is written last, so its folder together with the closed progress dialog means saving
		// is done.
		waitFor(() -> new File(fOut, "MAX").isDirectory() && !showing(ProgressDialog.class));
		for (int p = 0; p < 10; p++)
			assertSeries(new File(fOut, "" + p), 60 + p);
		assertSeries(new File(fOut, "AVG"), 90);
		assertSeries(new File(fOut, "MAX"), 92);
		assertFalse(new File(fOut, "MIN").exists());
	}

	@Test
	void simulatedPhasesAreSavedFromTheCalculatedSlices() throws Exception {
		simulate();
		// bone of 3000 in all 13 acquisitions of each cine window: so is their average
		edt(() -> {
			// The two cine windows of the default RPM file with 13 acquisitions each: 26 slice
			// groups.
			for (int g = 0; g < 2 * 13; g++)
				for (int s = 0; s < SLICES; s++)
					Arrays.fill(app.simulator.getRawSliceData(g, s), (short) 3000);
		});
		click(menu("Save resorted..."));
		SaveResortedDialog dlg = waitFor(() -> window(SaveResortedDialog.class));
		edt(() -> find(dlg.getContentPane(), JCheckBox.class, "AVG-IP").setSelected(true));
		click(find(dlg.getContentPane(), AbstractButton.class, "Save..."));
		File fOut = tmp.resolve("out").toFile();
		fOut.mkdir();
		choose(fOut);
		waitFor(() -> new File(fOut, "AVG").isDirectory() && !showing(ProgressDialog.class));
		for (int p = 0; p < 10; p++)
			assertSeries(new File(fOut, "" + p), 60 + p);
		// The first pixel of the AVG slice is the average of 3000s.
		assertEquals(3000, DICOMUtils.loadRawImageDataFromDICOM(new File(fOut, "AVG/slice-0-0.dcm").getPath())[0]);
	}

	@Test
	void resortedSeriesAreUploadedToTheChosenServer() throws Exception {
		try (TestArchive archive = new TestArchive(tmp.resolve("archive").toFile())) {
			configureArchive(archive);
			openSession();
			resort();
			click(menu("Upload resorted..."));
			UploadResortedDialog dlg = waitFor(() -> window(UploadResortedDialog.class));
			edt(() -> find(dlg.getContentPane(), JCheckBox.class, "AVG-IP").setSelected(true));
			click(find(dlg.getContentPane(), AbstractButton.class, "..."));
			UploadChoser uch = waitFor(() -> window(UploadChoser.class));
			click(find(uch.getContentPane(), AbstractButton.class, "OK"));
			waitFor(() -> !uch.isShowing());
			click(find(dlg.getContentPane(), AbstractButton.class, "Upload"));
			// ten phases and the AVG-IP
			waitFor(() -> archive.countStored() == 11 * COUCH * SLICES && !showing(ProgressDialog.class));
		}
	}

	@Test
	void mcOptimizationRunsUntilStoppedAndKeepsTheBestResort() throws Exception {
		openSession();
		edt(() -> app.comboSortMethod.setSelectedItem("Phase"));
		resort();
		double dBefore = app.simulator.getQualityMetric().calculateFullQualityMetric(app.simulator);
		click(app.buttonMCOpt);
		JDialog dlg = waitFor(() -> dialog("Input"));
		edt(() -> {
			find(dlg.getContentPane(), JTextField.class).setText("1");
			find(dlg.getContentPane(), AbstractButton.class, "OK").doClick();
		});
		// the countdown, then a second press stops the optimization
		waitFor(() -> app.buttonMCOpt.getText().startsWith("Stop(0m5"));
		// Cleared so the wait below sees only a quality written after the stop.
		edt(() -> app.labelQual.setText(""));
		click(app.buttonMCOpt);
		waitFor(() -> app.buttonMCOpt.getText().equals("MC Optimization") && !app.labelQual.getText().isEmpty());
		// No optimization thread is left running after the stop.
		assertEquals(0, app.aiThreadCount.get());
		// The optimization may only keep or lower the metric it started from.
		assertTrue(app.simulator.getQualityMetric().calculateFullQualityMetric(app.simulator) <= dBefore + 1e-9);
		// optimizing all phases at once keeps the slice qualities of the moves taken
		CT4DQuality q = app.simulator.getQualityMetric();
		CT4DSorter.optimizeResortMC(app.simulator, q, 200);
		for (int p = 0; p < 10; p++)
			for (int c = 0; c < COUCH; c++)
				assertEquals(q.calculateSliceQualityMetric(p, c, app.simulator), q.dSliceQuality[p][c], 1e-9);
	}

	@SuppressWarnings("unchecked")
	@Test
	void pmInterpolationReplacesTheSelectedSlicesAndPMQualityIsShown() throws Exception {
		openSession();
		resort();
		waitFor(() -> app.rpmGraph.cp.getChartRenderingInfo().getPlotInfo().getDataArea().getWidth() > 0);
		// a Ctrl-click in the second cine window selects couch position 1
		edt(() -> chartClick(20000, true));
		assertEquals(1, app.simulator.getSelectedSliceGroup());
		click(menu("PM interpolation..."));
		PMParameterChooser pmpc = waitFor(() -> window(PMParameterChooser.class));
		// more lines than the dialog shows: the last can be scrolled to
		edt(() -> {
			JTextArea ta = find(pmpc.getContentPane(), JTextArea.class);
			String sParams = ta.getText();
			// Three copies of the parameters, laid out again, must still fit within the text
			// area's height.
			ta.setText(sParams + "\n" + sParams + "\n" + sParams);
			pmpc.validate();
			assertTrue(ta.modelToView(ta.getDocument().getLength()).getMaxY() <= ta.getHeight());
			// The original parameters are put back before OK.
			ta.setText(sParams);
		});
		click(find(pmpc.getContentPane(), AbstractButton.class, "OK"));
		waitFor(() -> app.simulator.isInterpolationActive() && !showing(ProgressDialog.class));
		// the registration is an identity: phase 0 gets the slices of the phase before, 9
		List<CT4DInterpolateSliceInfo> list = (List<CT4DInterpolateSliceInfo>) field(app.simulator, "sInterpSlices");
		assertEquals(SLICES, list.size());
		for (CT4DInterpolateSliceInfo isInfo : list) {
			assertEquals("PMI_ref9phase0", new File(isInfo.sFilename).getParentFile().getName());
			// Each interpolated slice holds the same pixels as phase 9 of couch position 1 at its
			// multislice.
			assertArrayEquals(DICOMUtils.loadRawImageDataFromDICOM(app.simulator.getFilenameFromResorted(9, 1, isInfo.iMultiSlice)),
					DICOMUtils.loadRawImageDataFromDICOM(isInfo.sFilename));
		}

		click(menu("Estimate PM quality"));
		JDialog dlg = waitFor(() -> dialog("PM Quality"));
		edt(() -> {
			assertEquals("PM quality to phase 1: 0.000", find(dlg.getContentPane(), JOptionPane.class).getMessage());
			dlg.dispose();
		});
		// a vector field that is missing, lacks its data line or has too little data fails
		File fVF = tmp.resolve("vf.mha").toFile();
		assertThrows(JMILException.class, () -> CT4DQualityPM.getQualityPM(fVF.getPath()));
		String sHeader = "NDims = 3\nElementSpacing = 1 1 1\nDimSize = 2 2 2\n";
		Files.write(fVF.toPath(), sHeader.getBytes());
		// Run within 10 s: a header with no data line must fail with the exception, not hang.
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> assertThrows(JMILException.class, () -> CT4DQualityPM.getQualityPM(fVF.getPath())));
		// Ten bytes are too little for 2x2x2 vectors.
		Files.write(fVF.toPath(), (sHeader + "ElementDataFile = LOCAL\n0123456789").getBytes());
		assertThrows(JMILException.class, () -> CT4DQualityPM.getQualityPM(fVF.getPath()));
	}

	@Test
	void rpmFileIsChosenOnTheRPMServerAndDownloaded() throws Exception {
		File root = tmp.resolve("sftp").toFile();
		new File(root, "rpm").mkdirs();
		Files.copy(fRPM.toPath(), root.toPath().resolve("rpm/PAT001_1_3.vxp"));
		// A second file of another patient, so the server's list has two entries.
		Files.write(root.toPath().resolve("rpm/PAT000_1_1.vxp"), "another patient".getBytes());
		String sHome = System.getProperty("user.home");
		try (TestSftpServer server = new TestSftpServer(root, tmp.resolve("home").toFile(), "jmil", "sec=ret")) {
			// user.home points into tmp for this test and is restored in the finally block, so
			// later tests see the real one.
			System.setProperty("user.home", tmp.resolve("home").toString());
			// The password holds an '=', so login works only if the config value is read past it.
			configure("RPMServerIP=127.0.0.1", "RPMServerPort=" + server.getPort(), "RPMServerUser=jmil", "RPMServerPassword=sec=ret",
					"RPMDirectory=rpm");
			click(menu("Open 4DCT..."));
			choose(writeCine());
			LoadRPMDialog dlg = waitFor(() -> window(LoadRPMDialog.class));
			click((AbstractButton) field(dlg, "buttonChangeRPM"));
			JDialog dlgServer = waitFor(() -> dialog("RPM Server"));
			edt(() -> {
				// the server's list, the RPM file of the opened 4D CT chosen
				assertEquals(2, find(dlgServer.getContentPane(), JComboBox.class).getItemCount());
				assertEquals("PAT001_1_3.vxp", find(dlgServer.getContentPane(), JComboBox.class).getSelectedItem());
				find(dlgServer.getContentPane(), AbstractButton.class, "OK").doClick();
			});
			click(find(dlg.getContentPane(), AbstractButton.class, "Load"));
			waitFor(() -> app.rpmGraph != null && !showing(ProgressDialog.class));
			edt(() -> assertEquals(COUCH * ACQ, app.rpmGraph.series5.getItemCount()));
		} finally {
			System.setProperty("user.home", sHome);
		}
	}

	@Test
	void visionRTSurfacesAreLoadedAndResortTheSlices() throws Exception {
		openSession();
		click(menu("Load VisionRT..."));
		choose(writeVisionRT());
		// the RPM file whose time stamps the VisionRT frames get
		choose(fRPM);
		waitFor(() -> app.panelVRT.isShowing() && !showing(ProgressDialog.class));
		// the VisionRT cine windows beside those of the RPM file
		edt(() -> assertEquals(4, app.rpmGraph.plot.getDomainMarkers(Layer.BACKGROUND).size()));
		waitFor(() -> app.rpmGraph.cp.getChartRenderingInfo().getPlotInfo().getDataArea().getWidth() > 0);
		for (String sButton : new String[] {"VRT Resort", "VRT Resort 2"}) {
			edt(() -> {
				app.labelQual.setText("");
				find(app.panelVRT, AbstractButton.class, sButton).doClick();
				// start and end of the breathing in the chart, between the cine windows
				chartClick(9000, false);
			});
			EventQueue.invokeLater(() -> chartClick(17000, false));
			waitFor(() -> !app.labelQual.getText().isEmpty() && !showing(ProgressDialog.class));
			// all surfaces alike: each couch position takes its first acquisition
			for (int p = 0; p < 10; p++)
				for (int c = 0; c < COUCH; c++)
					assertEquals(c * ACQ, app.simulator.getRST()[p][c]);
		}
		// the cine windows stay beside the range picked last, and beside a focused couch range
		edt(() -> assertEquals(5, app.rpmGraph.plot.getDomainMarkers(Layer.BACKGROUND).size()));
		edt(() -> app.rpmGraph.setStartStop(0, 1));
		edt(() -> assertEquals(5, app.rpmGraph.plot.getDomainMarkers(Layer.BACKGROUND).size()));
	}

	@Test
	void qualityWeightsAndRegionOfInterestSetTheShownQuality() throws Exception {
		openSession();
		resort();
		// a comma as decimal separator, as in a German locale
		Locale lDefault = Locale.getDefault();
		// Changed only while the dialog is built, and restored in the finally block so other tests
		// keep the default locale.
		Locale.setDefault(Locale.GERMANY);
		QualityChooser qc;
		try {
			click(menu("Quality weights..."));
			qc = waitFor(() -> window(QualityChooser.class));
		} finally {
			Locale.setDefault(lDefault);
		}
		edt(() -> {
			app.labelQual.setText("");
			// the weight of the amplitude marker deviation
			find(qc.getContentPane(), JTextField.class).setText("3");
		});
		click(find(qc.getContentPane(), AbstractButton.class, "OK"));
		waitFor(() -> !app.labelQual.getText().isEmpty() && !showing(ProgressDialog.class));
		CT4DQuality q = app.simulator.getQualityMetric();
		assertEquals(3.0, q.dAlpha);
		// Mean over all ten phases and both couch positions, formatted as the label is.
		assertEquals(String.format("%.3f", mean(q.dSliceQuality, 0, COUCH - 1)), app.labelQual.getText());

		// a sphere drawn in the sagittal view: its centre 1 mm below the top, its radius 2.4 mm
		click(menu("Define ROI"));
		waitFor(() -> app.simulator.getROI() != null);
		VolumeView4DPanel vvp = (VolumeView4DPanel) app.panelViews.getComponent(1);
		Point pt = vvp.getLocationOnScreen();
		// Start of the drag: a quarter of the image's width in and a tenth of its height down.
		int x = pt.x + (Integer) field(vvp, "iXOffset") + (Integer) field(vvp, "iWidth") / 4;
		int y = pt.y + (Integer) field(vvp, "iYOffset") + (Integer) field(vvp, "iHeight") / 10;
		edt(() -> app.labelQual.setText(""));
		Robot robot = new Robot();
		// each step handled before the next: the view reads the pointer's position
		robot.setAutoWaitForIdle(true);
		robot.mouseMove(x, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		// Dragging 3/10 of the width sideways sets the sphere's radius.
		robot.mouseMove(x + (Integer) field(vvp, "iWidth") * 3 / 10, y);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
		waitFor(() -> !app.labelQual.getText().isEmpty() && !showing(ProgressDialog.class));
		assertTrue(q.isRestrictedToROI());
		// The drawn sphere reaches only couch position 0.
		assertEquals(0, app.simulator.getROI().getFirstInvolved());
		assertEquals(0, app.simulator.getROI().getLastInvolved());
		assertEquals(String.format("%.3f", mean(q.dSliceQuality, 0, 0)), app.labelQual.getText());
		// the chart darkens the couch positions outside
		edt(() -> assertEquals(2, app.rpmGraph.plot.getDomainMarkers(Layer.FOREGROUND).size()));
		// zoomed in twice with Ctrl and the wheel: the region and the readouts take the zoomed image's size
		int iWidth = (Integer) field(vvp, "iWidth"), iHeight = (Integer) field(vvp, "iHeight");
		edt(() -> {
			for (int k = 0; k < 10; k++)
				vvp.dispatchEvent(new MouseWheelEvent(vvp, MouseEvent.MOUSE_WHEEL, 0, InputEvent.CTRL_DOWN_MASK, vvp.getWidth() / 2,
						vvp.getHeight() / 2, 1, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, -1));
			// Painted at once so the fields read next hold the zoomed size.
			vvp.paintImmediately(0, 0, vvp.getWidth(), vvp.getHeight());
			assertTrue((Integer) field(vvp, "iWidth") > 1.9 * iWidth && (Integer) field(vvp, "iHeight") > 1.9 * iHeight);
		});
		// a sphere inside the first couch position (5 mm), away from its borders
		CT4DRegionOfInterest roi = new CT4DRegionOfInterest(app.simulator.getUpperLeft().subtract(new Vector3D(0, 0, 2.5)), 1.5, 1.5, 1.5,
				(short) 0, app.simulator);
		assertEquals(0, roi.getFirstInvolved());
		assertEquals(0, roi.getLastInvolved());
	}

	@Test
	void automaticResortDownloadsResortsAndUploadsTheChosenResort() throws Exception {
		try (TestArchive archive = new TestArchive(tmp.resolve("archive").toFile())) {
			File dir = writeCine();
			archive.store(dir);
			// The first file gives the study and series UIDs the dialog asks for.
			DicomInputStream dis = new DicomInputStream(new File(dir, "c0a0s0.dcm"));
			DicomObject dcmObj = dis.readDicomObject();
			dis.close();
			configureArchive(archive);
			click(menu("Automatic Resort..."));
			AutomaticResortDialog dlg = waitFor(() -> window(AutomaticResortDialog.class));
			edt(() -> {
				dlg.textStudyUID.setText(dcmObj.getString(Tag.StudyInstanceUID));
				dlg.textSeriesUID.setText(dcmObj.getString(Tag.SeriesInstanceUID));
				dlg.checkAlternateResort.setSelected(true);
				dlg.checkAVG.setSelected(true);
				dlg.comboResultDialog.setSelectedIndex(2);
			});
			// Each server button opens the chooser; OK takes its choice.
			for (AbstractButton b : new AbstractButton[] {dlg.buttonDownloadServer, dlg.buttonUploadServer}) {
				click(b);
				UploadChoser uch = waitFor(() -> window(UploadChoser.class));
				click(find(uch.getContentPane(), AbstractButton.class, "OK"));
				waitFor(() -> !uch.isShowing());
			}
			click(dlg.buttonLocalRPM);
			choose(fRPM);
			// the phase resort's series numbers from 50
			click(find(dlg.getContentPane(), AbstractButton.class, "Series Numbers..."));
			SNChooser snc = waitFor(() -> window(SNChooser.class));
			edt(() -> find(snc.getContentPane(), JTextField.class).setText("50"));
			click(find(snc.getContentPane(), AbstractButton.class, "OK"));
			waitFor(() -> !snc.isShowing());
			// Counted before the start, so only the instances uploaded by the run are checked.
			int iBefore = archive.countStored();
			click(find(dlg.getContentPane(), AbstractButton.class, "Start"));

			// the phase and the amplitude resort: the first previewed and chosen
			ResultDialog dlgResult = waitFor(() -> window(ResultDialog.class));
			click(find(dlgResult.getContentPane(), AbstractButton.class, "Preview"));
			Preview4DDialog p4d = waitFor(() -> window(Preview4DDialog.class));
			edt(() -> {
				p4d.setVisible(false);
				find(dlgResult.getContentPane(), JCheckBox.class, "Upload Result").doClick();
			});
			click(find(dlgResult.getContentPane(), AbstractButton.class, "Upload and Finish"));
			TimedMessageDialog tmd = waitFor(() -> window(TimedMessageDialog.class));
			click(find(tmd.getContentPane(), AbstractButton.class, "OK"));
			waitFor(() -> !showing(TimedMessageDialog.class) && !showing(ProgressDialog.class));
			// the ten phases with their AVG-IP (90), and the AVG-IP of all acquisitions (99)
			assertEquals(iBefore + 12 * COUCH * SLICES, archive.countStored());
			Set<Integer> iNumbers = new TreeSet<Integer>();
			for (DicomObject o : DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, archive.getServerInfo(), new int[] {Tag.SeriesNumber},
					new int[] {Tag.StudyInstanceUID}, new String[] {dcmObj.getString(Tag.StudyInstanceUID)}))
				iNumbers.add(o.getInt(Tag.SeriesNumber));
			// 3 is the original cine series; 50 to 59 the phases from the chosen first number.
			assertEquals(Arrays.asList(3, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 90, 99), new ArrayList<Integer>(iNumbers));
		}
	}

	/** Mean of the slice qualities of the couch positions iFirst to iLast */
	static double mean(double[][] dSliceQuality, int iFirst, int iLast) {
		double dSum = 0;
		for (double[] d : dSliceQuality)
			for (int c = iFirst; c <= iLast; c++)
				dSum += d[c];
		// Divides by phases times couch positions, e.g. 10 phases over positions 0 to 1 gives 20;
		// an empty array gives 0/0.
		return dSum / (dSliceQuality.length * (iLast - iFirst + 1));
	}

	/** The folder holds one CT series with a slice per couch position and multislice */
	static void assertSeries(File dir, int iSeriesNumber) throws Exception {
		// The folder must hold one series with that number, loadable as a CT volume of one slice
		// per couch position and multislice.
		DICOMDirectoryParser parser = new DICOMDirectoryParser(dir.getPath(), false);
		assertEquals(1, parser.getSeriesInformations().size(), dir.getName());
		assertEquals(iSeriesNumber, parser.getSeriesInformations().get(0).iSeriesNumber);
		CTVolume ctv = new CTVolume();
		assertEquals(0, ctv.loadFromFileList(parser.getFilesByIndex(0)));
		assertEquals(COUCH * SLICES, ctv.getSliceCount());
	}

	// ---------------------------------------------------------------- helpers

	/** Restarts the program with a config file of these lines */
	void configure(String... sLines) throws Exception {
		// Every line, the last one included, ends in a newline.
		Files.write(tmp.resolve("spark4dctcfg.txt"), (String.join("\n", sLines) + "\n").getBytes());
		edt(() -> {
			// The program reads its config when it is built, so the old window is disposed and a
			// new one made.
			app.dispose();
			app = new SPARK4DCT(tmp.resolve("spark4dctcfg.txt").toUri().toString());
			app.setVisible(true);
		});
	}

	/** Restarts the program with a server list that names the archive */
	void configureArchive(TestArchive archive) throws Exception {
		// One line per server: name, address and port.
		Files.write(tmp.resolve("servers.txt"), ("ARCHIVE 127.0.0.1 " + archive.getPort() + "\n").getBytes());
		configure("DICOMServerListURL=" + tmp.resolve("servers.txt").toUri());
	}

	/** Opens the cine 4D CT and its RPM file as a user does */
	void openSession() throws Exception {
		click(menu("Open 4DCT..."));
		choose(writeCine());
		chooseRPM(waitFor(() -> window(LoadRPMDialog.class)), fRPM);
		waitFor(() -> app.rpmGraph != null && !showing(ProgressDialog.class));
	}

	/** Simulates a 4D CT of 16x16 pixel slices from the RPM file and a sphere */
	void simulate() throws Exception {
		click(menu("Simulate 4DCT..."));
		SimulateDialog dlg = waitFor(() -> window(SimulateDialog.class));
		// The button opens the file chooser in which the RPM file is picked next.
		click((AbstractButton) field(dlg, "jButton3"));
		choose(fRPM);
		edt(() -> {
			((JTextField) field(dlg, "textSliceResolutionX")).setText("16");
			((JTextField) field(dlg, "textSliceResolutionY")).setText("16");
			((JTextField) field(dlg, "textSphereRadius")).setText("60");
			((JSpinner) field(dlg, "spinMultiSliceCount")).setValue(SLICES);
		});
		click(find(dlg.getContentPane(), AbstractButton.class, "Simulate"));
		waitFor(() -> app.rpmGraph != null && !showing(ProgressDialog.class));
	}

	void loadRPM(File f) throws Exception {
		click(menu("Load RPM..."));
		chooseRPM(waitFor(() -> window(LoadRPMDialog.class)), f);
	}

	void chooseRPM(LoadRPMDialog dlg, File f) throws Exception {
		click((AbstractButton) field(dlg, "jButton3"));
		choose(f);
		click(find(dlg.getContentPane(), AbstractButton.class, "Load"));
	}

	void resort() throws Exception {
		// Cleared so the wait below sees only the quality of this resort.
		edt(() -> app.labelQual.setText(""));
		click(app.buttonResort);
		waitFor(() -> !app.labelQual.getText().isEmpty() && !showing(ProgressDialog.class));
	}

	/** A click on the chart at the RPM sample of time t (ms), with Ctrl or not */
	void chartClick(double t, boolean bCtrl) {
		RPMGraph g = app.rpmGraph;
		Rectangle2D area = g.cp.getChartRenderingInfo().getPlotInfo().getDataArea();
		// 40 ms per sample at 25 Hz: 4000 ms is sample 100, whose point on the phase curve is
		// clicked.
		int i = (int) (t / 40);
		Point2D p = g.cp.translateJava2DToScreen(new Point2D.Double(
				g.plot.getDomainAxis().valueToJava2D(g.serPhase.getX(i).doubleValue(), area, g.plot.getDomainAxisEdge()),
				g.plot.getRangeAxis().valueToJava2D(g.serPhase.getY(i).doubleValue(), area, g.plot.getRangeAxisEdge())));
		int iModifiers = InputEvent.BUTTON1_MASK | (bCtrl ? InputEvent.CTRL_MASK : 0);
		MouseEvent me = new MouseEvent(g.cp, MouseEvent.MOUSE_CLICKED, 0, iModifiers, (int) p.getX(), (int) p.getY(), 1, false);
		// Calls the chart's handler directly with no chart entity, so callers run this on the
		// event-dispatch thread.
		g.chartMouseClicked(new ChartMouseEvent(g.chart, me, null));
	}

	JMenuItem menu(String sText) {
		for (int m = 0; m < app.getJMenuBar().getMenuCount(); m++) {
			JMenu jm = app.getJMenuBar().getMenu(m);
			for (int i = 0; i < jm.getItemCount(); i++)
				if (jm.getItem(i) != null && sText.equals(jm.getItem(i).getText()))
					return jm.getItem(i);
		}
		throw new AssertionError("no menu item " + sText);
	}

	/** Clicks later on the event-dispatch thread: the click may open a modal dialog */
	static void click(AbstractButton b) {
		EventQueue.invokeLater(() -> b.doClick());
	}

	/** Chooses f in the open file chooser */
	static void choose(File f) throws Exception {
		// The chooser is searched for in any showing dialog.
		JFileChooser fc = waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog && find(w, JFileChooser.class) != null)
					return find(w, JFileChooser.class);
			return null;
		});
		edt(() -> {
			fc.setSelectedFile(f);
			fc.approveSelection();
		});
	}

	static <T extends Window> T window(Class<T> cls) {
		for (Window w : Window.getWindows())
			if (cls.isInstance(w) && w.isShowing())
				return cls.cast(w);
		return null;
	}

	static boolean showing(Class<? extends Window> cls) {
		return window(cls) != null;
	}

	static JDialog dialog(String sTitle) {
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing() && sTitle.equals(((JDialog) w).getTitle()))
				return (JDialog) w;
		return null;
	}

	static <T extends Component> T find(Container c, Class<T> cls) {
		return find(c, cls, null);
	}

	/** The first component of the class (with that text, for buttons) in c */
	static <T extends Component> T find(Container c, Class<T> cls, String sText) {
		for (Component comp : c.getComponents()) {
			// A text is given only with button classes, because the component is cast to
			// AbstractButton to read it.
			if (cls.isInstance(comp) && (sText == null || sText.equals(((AbstractButton) comp).getText())))
				return cls.cast(comp);
			if (comp instanceof Container) {
				T t = find((Container) comp, cls, sText);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	static Object field(Object o, String sName) throws Exception {
		// getDeclaredField sees only the class's own fields, so the superclasses are searched up
		// to Object.
		for (Class<?> cls = o.getClass(); cls != null; cls = cls.getSuperclass()) {
			try {
				Field f = cls.getDeclaredField(sName);
				f.setAccessible(true);
				return f.get(o);
			} catch (NoSuchFieldException ex) {
			}
		}
		throw new NoSuchFieldException(sName);
	}

	interface EDTBlock {
		void run() throws Exception;
	}

	/** Runs the block on the event-dispatch thread and waits for it */
	static void edt(EDTBlock b) throws Exception {
		// Holders that carry a throwable out of the lambda, so it is rethrown on the test's thread
		// as it was thrown.
		Exception[] ex = new Exception[1];
		Error[] err = new Error[1];
		EventQueue.invokeAndWait(() -> {
			try {
				b.run();
			} catch (Exception e) {
				ex[0] = e;
			} catch (Error e) {
				err[0] = e;
			}
		});
		if (ex[0] != null)
			throw ex[0];
		if (err[0] != null)
			throw err[0];
	}

	/** Polls c on the event-dispatch thread until it gives a value other than null or false, for up to 60 s */
	@SuppressWarnings("unchecked")
	static <T> T waitFor(Callable<T> c) throws Exception {
		// Gives up after 60 s, polling every 50 ms.
		long tEnd = System.currentTimeMillis() + 60000;
		Object[] res = new Object[1];
		while (System.currentTimeMillis() < tEnd) {
			edt(() -> res[0] = c.call());
			// null and false mean not yet; any other value, TRUE included, is returned.
			if (res[0] != null && !Boolean.FALSE.equals(res[0]))
				return (T) res[0];
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	// ------------------------------------------------------------- test data

	/**
	 * An RPM file of iSamples at 25 Hz: a breathing period of 4 s (Z marks at
	 * the phase 0, P at pi) and iWindows cine windows of 4 s, 4-8 s, 18-22 s,
	 * 32-36 s...
	 */
	public static void writeRPM(File f, int iSamples, int iWindows) throws Exception {
		StringBuilder sb = new StringBuilder("[Header]\nCRC=0\nVersion=1.6\n"
				+ "Data_layout=amplitude,phase,timestamp,validflag,ttlin,mark,ttlout\nPatient_ID=PAT-001\n"
				+ "Date=1-1-2020\nTotal_study_time=" + (iSamples / 25 + 1) + ".00\nSamples_per_second=25\nScale_factor=1.0\n[Data]\n");
		for (int i = 0; i < iSamples; i++) {
			// A breathing period of 100 samples; amplitude 1 - cos is 0 at the Z mark and 2 at the
			// P mark (k = 50).
			int k = i % 100;
			double dPhase = 2 * Math.PI * k / 100;
			// Beam on in samples 100-199, 450-549, 800-899 and so on up to iWindows windows,
			// written as ttlin 0.
			boolean bBeamOn = i >= 100 && (i - 100) % 350 < 100 && i < 100 + 350 * iWindows;
			// Locale.ROOT gives a decimal point even while a test has changed the default locale.
			sb.append(String.format(Locale.ROOT, "%.4f,%.4f,%d,0,%d,%s,0\n", 1 - Math.cos(dPhase), dPhase, i * 40,
					bBeamOn ? 0 : 1, k == 0 ? "Z" : k == 50 ? "P" : ""));
		}
		Files.write(f.toPath(), sb.toString().getBytes());
	}

	/**
	 * VisionRT frames of 0.1 s, one per RPM sample, the X-ray on in the RPM
	 * file's cine windows; each surface is the plane y = 50 mm of the CT.
	 */
	File writeVisionRT() throws Exception {
		File dir = tmp.resolve("vrt").toFile();
		dir.mkdir();
		for (int i = 0; i < 800; i++) {
			// The frames of the RPM file's first two windows, samples 100-199 and 450-549.
			boolean bBeamOn = (i >= 100 && i < 200) || (i >= 450 && i < 550);
			String sName = String.format("frame_%04d", i);
			Files.write(new File(dir, sName + "_info.txt").toPath(),
					("Current Image: " + i + "\nElapsed Time: " + i * 0.1 + "\nXRay State: " + (bBeamOn ? 0 : 1) + "\n").getBytes());
			Files.write(new File(dir, sName + ".obj").toPath(), "v -100 -100 50\nv 100 -100 50\nv 100 100 50\nv -100 100 50\nf 1 2 3\nf 1 3 4\n".getBytes());
		}
		return dir;
	}

	/**
	 * A cine 4D CT of patient PAT001, study 1, series 3: COUCH couch positions
	 * with ACQ acquisitions of SLICES slices each, written with the project's
	 * writer plus the cine tags.
	 */
	File writeCine() throws Exception {
		File dir = tmp.resolve("cine").toFile();
		dir.mkdir();
		CT4DSimulatorOptions oOpt = new CT4DSimulatorOptions();
		// 8x8 pixels of 1 mm each.
		oOpt.iSliceResolutionX = oOpt.iSliceResolutionY = RES;
		oOpt.dSliceSizeX = oOpt.dSliceSizeY = RES;
		oOpt.dSliceMMPDX = oOpt.dSliceMMPDY = 1.0;
		String sStudyUID = UIDUtils.createUID(), sSeriesUID = UIDUtils.createUID(), sFoR = UIDUtils.createUID();
		for (int c = 0; c < COUCH; c++)
			for (int a = 0; a < ACQ; a++)
				for (int s = 0; s < SLICES; s++) {
					File f = new File(dir, "c" + c + "a" + a + "s" + s + ".dcm");
					// Slices step 2.5 mm down, so couch positions are 5 mm apart; c=1, s=1 lies at
					// -7.5. Each acquisition, numbered c·ACQ+a from 0 to 9, gets its own image.
					DICOMUtils.saveRawImageDataAsDICOM(f.getPath(), TestData.hu(c * ACQ + a, RES), -2.5 * (c * SLICES + s),
							oOpt, "Study", sStudyUID, "CT", sSeriesUID, sFoR, 3);
					DicomInputStream dis = new DicomInputStream(f);
					DicomObject dcmObj = dis.readDicomObject();
					dis.close();
					dcmObj.putString(Tag.ScanOptions, VR.CS, "CINE MODE");
					// One acquisition number per couch position, from 1.
					dcmObj.putInt(Tag.AcquisitionNumber, VR.IS, c + 1);
					dcmObj.putString(Tag.PatientID, VR.LO, "PAT001");
					dcmObj.putString(Tag.StudyID, VR.SH, "1");
					// c = 1, a = 2 gives 14 + 4.5 + 1 = 19.5.
					dcmObj.putDouble(0x00191024, VR.DS, 14.0 * c + 4.5 + 0.5 * a);
					dcmObj.putDouble(0x00191027, VR.DS, 0.5);
					DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(f));
					dos.writeDicomFile(dcmObj);
					dos.close();
				}
		return dir;
	}
}
