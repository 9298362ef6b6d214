/*
 * Starts the Inspect applet (or the class in cApplet) through appletviewer.AppletViewer.main and
 * finds its component in the visible frames. Each test then drives it from the test thread: it
 * clicks buttons and menu items by their text on the event thread, polls Window.getWindows for the
 * modal dialog with a given title, and answers that dialog. A job counts as finished once
 * inspect.pdDialog is hidden. archive() stores the series UID in sSeriesUID, which download and
 * assertNewSeriesWithCouch compare against, so archive() must run before either of them. closeAll
 * tears every window down after each test.
 */
package jmil.apps.inspect;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import jmil.ct.CTImageSource;
import jmil.ct.CTVolume;
import jmil.ct.CTVolumeStreamingImage;
import jmil.ct.utils.ReplaceCouch;
import jmil.dicom.DICOMNETUtils;
import jmil.dicom.TestArchive;
import jmil.dicom.TestData;
import jmil.dicomproxy.DICOMProxy;
import jmil.gui.view.VolumeView4DPanel;
import jmil.gui.view.VolumeViewPanel;
import jmil.gui.view.VolumeViewPanelReplace;
import jmil.information.SeriesInformation;

import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Inspect's jobs, driven through the applet host stand-in and its menus; modal
 * dialogs are answered by the test.
 */
@Timeout(180)
public class InspectTest {

	/**
	 * JUnit gives each test a fresh directory, and every fixture (codebase, archive, series,
	 * output folders) is resolved under it, so tests never share files.
	 */
	@TempDir
	Path tmp;

	/** The applet the tests start: Inspect, or ReCouch, which extends it */
	Class<? extends Inspect> cApplet = Inspect.class;

	/** Starts the applet in the host stand-in */
	Inspect start(String sCodeBase, String... sParams) throws Exception {
		// Arguments are laid out as class name, codebase, then the params; for example, the review
		// test's three params give an array of five.
		String[] args = new String[sParams.length + 2];
		args[0] = cApplet.getName();
		args[1] = sCodeBase;
		System.arraycopy(sParams, 0, args, 2, sParams.length);
		// Frames are searched only after main returns, so the applet has to be visible by then,
		// otherwise the AssertionError below is thrown.
		appletviewer.AppletViewer.main(args);
		for (Frame f : Frame.getFrames()) {
			if (f.isVisible() && find(f, Inspect.class).size() > 0) {
				return find(f, Inspect.class).get(0);
			}
		}
		throw new AssertionError("no Inspect shown");
	}

	@AfterEach
	void closeAll() throws Exception {
		// invokeAndWait makes destroy and dispose run on the event thread and finish before the
		// next test starts; every window is disposed, dialogs included, so a dialog left open by a
		// failed test cannot be matched by dialog() later.
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				for (Window w : Window.getWindows()) {
					for (Inspect inspect : find(w, Inspect.class)) {
						inspect.destroy();
					}
					w.dispose();
				}
			}
		});
	}

	/**
	 * Depth-first search that includes c itself, returning matches in traversal order. The
	 * JMenuBar branch descends into each menu's popup menu because a menu's items are not among
	 * its children, so the Container branch alone would reach the JMenu buttons but never the
	 * items that click() looks for.
	 */
	static <T> ArrayList<T> find(Component c, Class<T> type) {
		ArrayList<T> found = new ArrayList<T>();
		if (type.isInstance(c)) {
			found.add(type.cast(c));
		}
		if (c instanceof JMenuBar) {
			for (int i = 0; i < ((JMenuBar) c).getMenuCount(); i++) {
				found.addAll(find(((JMenuBar) c).getMenu(i).getPopupMenu(), type));
			}
		}
		if (c instanceof Container) {
			for (Component child : ((Container) c).getComponents()) {
				found.addAll(find(child, type));
			}
		}
		return found;
	}

	/** Clicks the button or menu item with that text, later on the event thread */
	static void click(Component c, final String sText) {
		// The first button whose text matches wins. The click is posted with invokeLater so that a
		// modal dialog it opens blocks the event thread rather than the test thread, which can
		// then find and answer that dialog.
		for (final AbstractButton b : find(c, AbstractButton.class)) {
			if (sText.equals(b.getText())) {
				EventQueue.invokeLater(new Runnable() {
					public void run() {
						b.doClick();
					}
				});
				return;
			}
		}
		throw new AssertionError("no button " + sText);
	}

	/** Waits for the visible dialog with that title */
	static Dialog dialog(String sTitle) throws Exception {
		String sShown = "";
		// Polls up to 600 times at 100 ms, about 60 s; sShown is reset each round, so the failure
		// message lists only the titles seen in the last round.
		for (int i = 0; i < 600; i++) {
			sShown = "";
			for (Window w : Window.getWindows()) {
				if (w instanceof Dialog && w.isVisible()) {
					if (sTitle.equals(((Dialog) w).getTitle())) {
						// The extra 200 ms pause gives the dialog time before the caller searches
						// and operates its components.
						Thread.sleep(200);
						return (Dialog) w;
					}
					sShown += " '" + ((Dialog) w).getTitle() + "'";
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no dialog '" + sTitle + "', shown:" + sShown);
	}

	/** Chooses the directory in the file chooser dialog with that title */
	static void chooseDir(String sTitle, final File dir) throws Exception {
		// Takes the first JFileChooser in the dialog; setting the file and then approving it on
		// the event thread acts like a user picking that directory.
		final JFileChooser fc = find(dialog(sTitle), JFileChooser.class).get(0);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				fc.setSelectedFile(dir);
				fc.approveSelection();
			}
		});
	}

	/** Answers the option pane dialog with that title */
	static JOptionPane answer(String sTitle, final Object oValue) throws Exception {
		// setInputValue supplies the typed answer, for example "105" for New Series Number, and
		// setValue(OK_OPTION) closes the pane. In the save test, a null input ends the job. The
		// pane is returned so that callers can check its message.
		final JOptionPane op = find(dialog(sTitle), JOptionPane.class).get(0);
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				op.setInputValue(oValue);
				op.setValue(JOptionPane.OK_OPTION);
			}
		});
		return op;
	}

	/** The view shown after the panel was exchanged */
	static VolumeViewPanel shown(Inspect inspect) throws Exception {
		// Waits up to about 60 s until exactly one VolumeViewPanel holds an image source, which is
		// the state after the panel exchange.
		for (int i = 0; i < 600; i++) {
			ArrayList<VolumeViewPanel> vvps = find(inspect, VolumeViewPanel.class);
			if (vvps.size() == 1 && vvps.get(0).getCTImageSource() != null) {
				return vvps.get(0);
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no image shown");
	}

	/** Rewrites the description of a series and gives it a Study ID, as scanners write them */
	static void describe(File dir, String sDescription) throws Exception {
		// Each file is rewritten in place. The open test gives three series the descriptions
		// "T=0%, Lung", "T=30%, Lung" and "T=60%, Lung", then expects selecting the first tree row
		// to yield a 4D set of 3 phases.
		for (File f : dir.listFiles()) {
			DicomInputStream dis = new DicomInputStream(f);
			DicomObject o = dis.readDicomObject();
			dis.close();
			o.putString(Tag.SeriesDescription, VR.LO, sDescription);
			o.putString(Tag.StudyID, VR.SH, "1");
			DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(f));
			dos.writeDicomFile(o);
			dos.close();
		}
	}

	/** Starts Inspect with a codebase whose settings point at the archive (and the proxy when iProxyPort > 0) */
	Inspect startWith(TestArchive archive, int iProxyPort) throws Exception {
		File cb = tmp.resolve("codebase").toFile();
		cb.mkdirs();
		File servers = new File(cb, "servers.txt");
		Files.write(servers.toPath(), ("ARCHIVE 127.0.0.1 " + archive.getPort() + "\n").getBytes());
		Files.write(new File(cb, "inspectcfg.txt").toPath(), ("DICOMServerListURL=" + servers.toURI()
				+ "\nCouchReplaceListURL=file:cfgs/RepCouch/couchlist.txt\nDicomProxyAvailable=" + (iProxyPort > 0 ? 1 : 0)
				+ "\nDicomProxyIP=127.0.0.1\nDicomProxyPort=" + iProxyPort + "\n").getBytes());
		return start(cb.toURI().toURL().toString());
	}

	/** An archive holding a series of 2 slices of 64x64 pixels (1 mm) */
	TestArchive archive(boolean bCGet, String... moveDestinations) throws Exception {
		// Writes the series, records its UID in sSeriesUID for the later assertions, and loads it
		// into the archive; bCGet and moveDestinations choose which retrieval paths the archive
		// accepts.
		TestArchive archive = new TestArchive(tmp.resolve("archive").toFile(), bCGet, moveDestinations);
		sSeriesUID = TestData.writeCTSeries(tmp.resolve("series").toFile(), 2, 64, 5);
		archive.store(tmp.resolve("series").toFile());
		return archive;
	}

	String sSeriesUID;

	/** Waits until the job's progress dialog is hidden */
	static void done(Inspect inspect) throws Exception {
		// Stops as soon as the progress dialog hides, or after about 60 s, after which the
		// assertion reports a job still running.
		for (int i = 0; i < 600 && inspect.pdDialog.isVisible(); i++) {
			Thread.sleep(100);
		}
		assertFalse(inspect.pdDialog.isVisible(), "job still running");
	}

	/** Downloads the series through the menu and the query dialog */
	VolumeViewPanelReplace download(Inspect inspect) throws Exception {
		// query() returns right after clicking OK, so done() must wait for the download job before
		// shown() checks the new panel.
		query(inspect);
		done(inspect);
		VolumeViewPanelReplace vvpr = (VolumeViewPanelReplace) shown(inspect);
		assertEquals(sSeriesUID, ((CTVolume) vvpr.getCTImageSource()).getSeriesInstanceUID());
		assertEquals(2, vvpr.getCTImageSource().getSliceCount());
		assertEquals(24, vvpr.getReplaceResY());
		return vvpr;
	}

	@Test
	void startReadsConfigServerListCouchesAndLogo() throws Exception {
		// The relative codebase resolves against the working directory, so these tests expect to
		// run from the project root.
		Inspect inspect = start("cfgs/Inspect/");
		assertEquals(new File("cfgs/Inspect/").toURI().toURL(), inspect.getCodeBase());
		assertEquals(1, inspect.sServ.getServerCount());
		assertEquals("127.0.0.1", inspect.sServ.getIP(0));
		assertEquals(0, inspect.iDicomProxyAvailable);
		assertEquals("Flat Couch", inspect.chooseCouch().getName());
		assertNotNull(ImageIO.read(new URL(inspect.cfgFile.getString("LogoURL"))));
		assertEquals(1, find(inspect, VolumeViewPanel.class).size());
		// The menu items are only found because find() descends into each menu's popup.
		for (String sItem : new String[] {"Open", "Download", "Save", "Upload", "- NOT FOR CLINICAL USE -"}) {
			assertTrue(find(inspect, AbstractButton.class).stream().anyMatch(b -> sItem.equals(b.getText())), sItem);
		}
	}

	@Test
	void openLocalFolderInEachBranch() throws Exception {
		Inspect inspect = start("cfgs/Inspect/");
		File several = tmp.resolve("several").toFile();
		TestData.writeCTSeries(new File(several, "a"), 2, 8, 1);
		TestData.writeCTSeries(new File(several, "b"), 3, 8, 2);
		click(inspect, "Open");
		chooseDir("Open", several);
		final JTree tree = find(dialog("Series Chooser"), JTree.class).get(0);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Selects the tree row whose series number is 2; the assertion after Select
				// expects it to be the 3-slice series "b".
				for (int r = 0; r < tree.getRowCount(); r++) {
					Object si = ((DefaultMutableTreeNode) tree.getPathForRow(r).getLastPathComponent()).getUserObject();
					if (((SeriesInformation) si).iSeriesNumber == 2) {
						tree.setSelectionRow(r);
					}
				}
			}
		});
		click(dialog("Series Chooser"), "Select");
		assertEquals(3, shown(inspect).getCTImageSource().getSliceCount());
		// Save and Upload leave a local set, shown without the replacement couch, alone
		for (final AbstractButton b : find(inspect, AbstractButton.class)) {
			if ("Save".equals(b.getText()) || "Upload".equals(b.getText())) {
				// invokeAndWait lets each click complete before the check that no progress dialog
				// was opened.
				EventQueue.invokeAndWait(b::doClick);
			}
		}
		assertFalse(inspect.pdDialog.isVisible());

		File phases = tmp.resolve("4d").toFile();
		for (int i = 0; i < 3; i++) {
			TestData.writeCTSeries(new File(phases, "p" + i), 2, 8, i + 1);
			describe(new File(phases, "p" + i), "T=" + (i * 30) + "%, Lung");
		}
		click(inspect, "Open");
		chooseDir("Open", phases);
		final JTree tree4D = find(dialog("Series Chooser"), JTree.class).get(0);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				tree4D.setSelectionRow(0);
			}
		});
		click(dialog("Series Chooser"), "Select");
		for (int i = 0; i < 600 && find(inspect, VolumeView4DPanel.class).isEmpty(); i++) {
			Thread.sleep(100);
		}
		VolumeView4DPanel vv4d = find(inspect, VolumeView4DPanel.class).get(0);
		assertEquals(3, ((jmil.ct4d.CT4DSet) vv4d.getCTImageSource()).getPhaseCount());

		click(inspect, "Open");
		chooseDir("Open", new File(several, "a"));
		CTImageSource ctOne = null;
		// Re-reads the shown source until it has 2 slices, since the previously shown 4D set can
		// still be in view for a while.
		for (int i = 0; i < 600 && (ctOne == null || ctOne.getSliceCount() != 2); i++) {
			Thread.sleep(100);
			ctOne = shown(inspect).getCTImageSource();
		}
		assertEquals(TestData.hu(1, 8)[0], ((CTVolume) ctOne).getSlice(1).getRawData()[0]);
		// the view's Overlay > Add... takes the phases of a 4D set, no more
		final VolumeViewPanel vvp = shown(inspect);
		// A pressed event flagged as popup trigger at (5,5) opens the view's context menu, whose
		// Overlay submenu is then searched in the view's window.
		EventQueue.invokeAndWait(() -> vvp.dispatchEvent(new MouseEvent(vvp, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, true)));
		for (JMenu m : find(SwingUtilities.getWindowAncestor(vvp), JMenu.class)) {
			if ("Overlay".equals(m.getText())) {
				click(m.getPopupMenu(), "Add...");
			}
		}
		chooseDir("Open", phases);
		final JTree treeOverlay = find(dialog("Series Chooser"), JTree.class).get(0);
		EventQueue.invokeAndWait(() -> treeOverlay.setSelectionRow(0));
		click(dialog("Series Chooser"), "Select");
		// ctOverlays is private, so it is read through reflection.
		Field fOverlays = VolumeViewPanel.class.getDeclaredField("ctOverlays");
		fOverlays.setAccessible(true);
		for (int i = 0; i < 600 && ((ArrayList<?>) fOverlays.get(vvp)).isEmpty(); i++) {
			Thread.sleep(100);
		}
		assertEquals(3, ((jmil.ct4d.CT4DSet) ((ArrayList<?>) fOverlays.get(vvp)).get(0)).getPhaseCount());

		tmp.resolve("empty").toFile().mkdirs();
		click(inspect, "Open");
		chooseDir("Open", tmp.resolve("empty").toFile());
		// The answered pane is returned, so the error text can be checked after it closes.
		assertEquals("No DICOM data found in the selected directory", answer("Message", null).getMessage());
	}

	@Test
	void reviewSessionShowsOriginalWithOverlay() throws Exception {
		File ct = tmp.resolve("ct").toFile();
		TestData.writeCTSeries(ct, 3, 8, 1);
		CTVolume ctv = new CTVolume();
		ctv.loadFromDICOMDirectory(ct.getPath());
		ctv.loadRawData();
		File orig = tmp.resolve("orig").toFile();
		File over = tmp.resolve("over").toFile();
		// Writes the volume as an original and an overlay series into two folders, which are then
		// handed to the applet as file URLs in the review parameters.
		ctv.saveOriginalAndOverlay(ctv, Vector3D.ZERO, Vector3D.ZERO, orig.getPath(), over.getPath());

		Inspect inspect = start("cfgs/Inspect/", "paramSession=review",
				"paramReviewDirOrig=" + orig.toURI().toURL(), "paramReviewDirOver=" + over.toURI().toURL());
		VolumeViewPanel vvp = shown(inspect);
		CTImageSource cts = vvp.getCTImageSource();
		for (int i = 0; i < 600 && cts.getSliceCount() == 601; i++) {
			Thread.sleep(100);
		}
		assertTrue(cts instanceof CTVolumeStreamingImage);
		// The streaming image must end up with one slice per file written to the orig folder.
		assertEquals(orig.list().length, cts.getSliceCount());
		Field fOverlays = VolumeViewPanel.class.getDeclaredField("ctOverlays");
		fOverlays.setAccessible(true);
		assertEquals(1, ((ArrayList<?>) fOverlays.get(vvp)).size());
	}

	/** Queries the series through the Download menu and the query dialog */
	void query(Inspect inspect) throws Exception {
		click(inspect, "Download");
		Dialog qch = dialog("Query DICOM Data");
		// the matching keys come first: Patient ID, Study and Series Instance UID
		final JTextField textSeries = find(qch, JTextField.class).get(2);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				// Filling only the third field leaves the other two empty, so QueryChoser's
				// getMatchingKeys and getMatchings each return a single entry: the Series Instance
				// UID.
				textSeries.setText(sSeriesUID);
			}
		});
		click(qch, "OK");
	}

	@Test
	void downloadShowsTheSeriesWithTheCouch() throws Exception {
		// no move destination: only C-GET reaches Inspect
		try (TestArchive archive = archive(true)) {
			// A proxy port of 0 writes DicomProxyAvailable=0, so this download runs without the
			// proxy.
			Inspect inspect = startWith(archive, 0);
			VolumeViewPanelReplace vvpr = download(inspect);
			// a couch that fails to load: the error is shown, the series shown stays
			inspect.theCouch = new ReplaceCouch("Missing", tmp.resolve("missing.dcm").toUri().toString(), 0, 0, 1, 1);
			query(inspect);
			answer("Error", null);
			done(inspect);
			// The same panel instance must still be shown, proving the failed job did not replace
			// the view.
			assertSame(vvpr, shown(inspect));
		}
	}

	@Test
	void downloadFallsBackToCMoveAndTakesTheProxyOnlyWhenSet() throws Exception {
		// This archive has no C-GET and a single C-MOVE destination, so only C-MOVE can deliver
		// the series.
		try (TestArchive archive = archive(false, "JMIL127001=4006")) {
			download(startWith(archive, 0));
		}
		// The first Inspect must be gone before the second starts, because start() returns the
		// first visible frame holding an Inspect.
		closeAll();
		int iUDPPort = TestArchive.freePort();
		int iProxyPort = TestArchive.freePort();
		// neither C-GET nor C-MOVE reach Inspect: only the proxy
		try (TestArchive archive = archive(false, "PROXY=" + iProxyPort)) {
			// The proxy gets the UDP port that startWith writes as DicomProxyPort, plus the AE
			// title and port the archive moves to; a daemon thread does not keep the JVM alive
			// after the test.
			Thread proxy = new Thread(() -> DICOMProxy.main(new String[] {"" + iUDPPort, "PROXY", "" + iProxyPort}));
			proxy.setDaemon(true);
			proxy.start();
			download(startWith(archive, iUDPPort));
		}
	}

	@Test
	void saveWritesTheNewSeriesWithTheCouch() throws Exception {
		Inspect inspect;
		try (TestArchive archive = archive(true)) {
			inspect = startWith(archive, 0);
			download(inspect);
		}
		File out = tmp.resolve("saved").toFile();
		out.mkdirs();
		// Cancel ends the job
		click(inspect, "Save");
		// The first Save shows a message and then asks for a series number; a null answer ends the
		// job, which done() confirms before the second attempt.
		answer("Message", null);
		answer("New Series Number", null);
		done(inspect);
		click(inspect, "Save");
		answer("Message", null);
		answer("New Series Number", "105");
		chooseDir("Save", out);
		done(inspect);
		assertNewSeriesWithCouch(out, 105);
	}

	@Test
	void uploadSendsTheNewSeriesWithTheCouch() throws Exception {
		try (TestArchive archive = archive(true)) {
			Inspect inspect = startWith(archive, 0);
			download(inspect);
			click(inspect, "Upload");
			answer("Message", null);
			answer("New Series Number", "106");
			click(dialog("Choose Upload Server"), "OK");
			done(inspect);
			// The archive held the 2-slice series, and uploading the 2-slice copy brings its count
			// to 4.
			assertEquals(4, archive.countStored());
			File back = tmp.resolve("back").toFile();
			back.mkdirs();
			// The new series is found by its series number 106, and its UID is then used to fetch
			// it back with C-GET into "back".
			List<DicomObject> list = DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, archive.getServerInfo(),
					new int[] {Tag.SeriesInstanceUID}, new int[] {Tag.SeriesNumber}, new String[] {"106"});
			DICOMNETUtils.get(archive.getServerInfo(), back.getPath(), new int[] {Tag.SeriesInstanceUID},
					new String[] {list.get(0).getString(Tag.SeriesInstanceUID)});
			assertNewSeriesWithCouch(back, 106);
		}
	}

	/** The folder holds the downloaded series as a new one, with the couch rows from row 48 on */
	void assertNewSeriesWithCouch(File dir, int iSeriesNumber) throws Exception {
		CTVolume ctv = new CTVolume();
		// loadFromDICOMDirectory must return 0 for the folder to have loaded as one series.
		assertEquals(0, ctv.loadFromDICOMDirectory(dir.getPath()));
		assertEquals(2, ctv.getSliceCount());
		assertNotEquals(sSeriesUID, ctv.getSeriesInstanceUID());
		DicomInputStream dis = new DicomInputStream(new File(ctv.getSlice(0).getDICOMFilename()));
		DicomObject o = dis.readDicomObject();
		dis.close();
		assertEquals(iSeriesNumber, o.getInt(Tag.SeriesNumber));
		assertTrue(o.getString(Tag.SeriesDescription).endsWith("-CR"));
		for (int k = 0; k < 2; k++) {
			short[] sh = ctv.getSlice(k).getRawData();
			// Offset 47 * 64 + x is row index 47, which must keep the downloaded pixels, while
			// rows 55 and 62 must hold the couch values.
			for (int x = 0; x < 64; x++) {
				assertEquals(TestData.hu(k, 64)[47 * 64 + x], sh[47 * 64 + x]);
				assertEquals(200, sh[55 * 64 + x]);
				assertEquals(-950, sh[62 * 64 + x]);
			}
		}
	}
}
