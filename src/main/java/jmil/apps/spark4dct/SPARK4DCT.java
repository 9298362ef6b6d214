package jmil.apps.spark4dct;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import jmil.ct4d.CT4DListener;
import jmil.ct4d.CT4DSimulator;
import jmil.ct4d.CT4DSorter;
import jmil.ct4d.quality.CT4DQuality;
import jmil.dicom.DICOMNETUtils;
import jmil.dicom.DICOMUtils;
import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.gui.view.VolumeView4DPanel;
import jmil.net.ServerList;
import jmil.rpm.RPMData;
import jmil.utils.ConfigFile;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;
import jmil.utils.JMILLogger;

import org.apache.commons.io.FileUtils;

/**
 * SPARK4DCT, the desktop program for 4D CTs: it loads RPM breathing data and
 * cine 4D CTs, resorts them into phases and saves the resorted series.<br>
 * Start: SPARK4DCT [config file URL], by default spark4dctcfg.txt in the
 * working folder.
 */
@SuppressWarnings("serial")
public class SPARK4DCT extends JFrame implements CT4DListener {

	/** the 4D CT with its RPM data, slices and resort table */
	CT4DSimulator simulator = new CT4DSimulator();

	/** the RPM chart of simulator; only its chart panel is shown */
	RPMGraph rpmGraph = null;

	UndoManager undoManager = new UndoManager(this);

	/** number of running SimThread and MontiThread workers */
	AtomicInteger aiThreadCount = new AtomicInteger(0);

	/** local RPM file chosen in the LoadRPMDialog */
	String sRPMFilename = null;

	/** DICOM servers, from the config file */
	ServerList slServerList = null;

	/** selected phase, 1-based */
	JSlider sliderImagePreview = new JSlider(1, 10, 1);

	JSpinner spinPlayTimes = new JSpinner(new SpinnerNumberModel(1, 1, 100, 1));

	JLabel labelQual = new JLabel("       ");

	JButton buttonMCOpt = new JButton("MC Optimization");

	JPanel panelVRT = new JPanel();

	ConfigFile cfgFile = new ConfigFile();

	SPARK4DCTSessionType sessionType = SPARK4DCTSessionType.UNDEFINED;

	LoadRPMDialog dlgLoadRPM = null;

	SimulateDialog dlgSimulate = null;

	SaveResortedDialog dlgSave = null;

	UploadResortedDialog dlgUpload = null;

	String sSaveDirectory = null;

	/** the loaded cine 4D CT folder */
	String sDICOMDirectory = null;

	JPanel panelViews = new JPanel(new GridLayout(1, 3));

	JPanel panelRPM = new JPanel(new BorderLayout());

	JComboBox comboSortMethod = new JComboBox(CT4DSorter.SortingMethods);

	JButton buttonPlay = new JButton("Play");

	JButton buttonResort = new JButton("Resort");

	/** controls that need RPM data and images */
	ArrayList<JComponent> cDataControls = new ArrayList<JComponent>();

	public SPARK4DCT(String sConfigURL) {
		super("SPARK4DCT");
		if (loadConfigFile(sConfigURL) != 0) {
			JMILLogger.pushMessageNF("Could not load the config file " + sConfigURL);
		}
		slServerList = new ServerList(cfgFile.getString("DICOMServerListURL"));
		initComponents();
	}

	public static void main(String[] args) {
		final String sConfigURL = args.length > 0 ? args[0] : new File("spark4dctcfg.txt").toURI().toString();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new SPARK4DCT(sConfigURL).setVisible(true);
			}
		});
	}

	int loadConfigFile(String sConfigURL) {
		cfgFile.registerOption("DICOMServerListURL", ConfigFile.OPTIONTYPE_STRING);
		return cfgFile.loadFromURL(sConfigURL);
	}

	/**
	 * Builds the menus, the tool bar, the image views and the RPM chart.
	 */
	void initComponents() {
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		JMenuBar menuBar = new JMenuBar();
		JMenu menuFile = new JMenu("File");
		addMenuItem(menuFile, "Load RPM...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				loadRPM();
			}
		});
		addMenuItem(menuFile, "Open 4DCT...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				open4DCT();
			}
		});
		cDataControls.add(addMenuItem(menuFile, "Save resorted...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				saveResorted();
			}
		}));
		cDataControls.add(addMenuItem(menuFile, "Upload resorted...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				uploadResorted();
			}
		}));
		addMenuItem(menuFile, "Exit", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				System.exit(0);
			}
		});
		menuBar.add(menuFile);

		JMenu menuEdit = new JMenu("Edit");
		addMenuItem(menuEdit, "Undo", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				undoManager.undo();
			}
		});
		addMenuItem(menuEdit, "Redo", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				undoManager.redo();
			}
		});
		menuBar.add(menuEdit);

		JMenu menuSimulation = new JMenu("Simulation");
		addMenuItem(menuSimulation, "Simulate 4DCT...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				simulate();
			}
		});
		menuBar.add(menuSimulation);

		JMenu menuView = new JMenu("View");
		cDataControls.add(addMenuItem(menuView, "4D Preview...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new Preview4DDialog(SPARK4DCT.this, "4D Preview", simulator).setVisible(true);
				sliderMouseRelease();
			}
		}));
		menuBar.add(menuView);
		setJMenuBar(menuBar);

		JPanel panelControls = new JPanel(new FlowLayout(FlowLayout.LEFT));
		panelControls.add(new JLabel("Phase:"));
		sliderImagePreview.setMajorTickSpacing(1);
		sliderImagePreview.setPaintTicks(true);
		sliderImagePreview.setPaintLabels(true);
		sliderImagePreview.setSnapToTicks(true);
		sliderImagePreview.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent evt) {
				sliderMouseRelease();
			}
		});
		panelControls.add(sliderImagePreview);
		buttonPlay.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new PlayThread(SPARK4DCT.this).start();
			}
		});
		panelControls.add(buttonPlay);
		panelControls.add(spinPlayTimes);
		panelControls.add(comboSortMethod);
		buttonResort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ProgressDialog pd = new ProgressDialog(SPARK4DCT.this, "Resorting");
				runWithProgress(new SortThread(SPARK4DCT.this, true, pd), pd);
			}
		});
		panelControls.add(buttonResort);
		buttonMCOpt.setEnabled(false);
		panelControls.add(buttonMCOpt);
		panelControls.add(new JLabel("Quality:"));
		labelQual.setOpaque(true);
		panelControls.add(labelQual);
		panelVRT.setVisible(false);
		panelControls.add(panelVRT);
		cDataControls.add(sliderImagePreview);
		cDataControls.add(buttonPlay);
		cDataControls.add(spinPlayTimes);
		cDataControls.add(comboSortMethod);
		cDataControls.add(buttonResort);
		for (JComponent c : cDataControls) {
			c.setEnabled(false);
		}

		panelRPM.setPreferredSize(new Dimension(1000, 250));
		getContentPane().add(panelControls, BorderLayout.NORTH);
		getContentPane().add(panelViews, BorderLayout.CENTER);
		getContentPane().add(panelRPM, BorderLayout.SOUTH);
		setSize(1200, 850);
	}

	JMenuItem addMenuItem(JMenu menu, String sText, ActionListener al) {
		JMenuItem mi = new JMenuItem(sText);
		mi.addActionListener(al);
		menu.add(mi);
		return mi;
	}

	/**
	 * Shows the modal progress dialog and starts the worker from inside its
	 * event loop, so that a fast worker cannot hide the dialog before it shows.
	 */
	void runWithProgress(final Thread tWorker, ProgressDialog pd) {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				tWorker.start();
			}
		});
		pd.setVisible(true);
	}

	/**
	 * Load RPM...: the RPM file is loaded into the opened 4D CT, or else alone.
	 */
	void loadRPM() {
		String sTitle = "Load RPM Data";
		if (sessionType == SPARK4DCTSessionType.CT4DEDIT) {
			try {
				sTitle += " for " + DICOMUtils.parseRPMFilenameFromDICOMDirectory(sDICOMDirectory);
			} catch (IOException ex) {
				JMILLogger.pushMessageNF("Could not parse the RPM filename.");
			}
		}
		dlgLoadRPM = new LoadRPMDialog(this, sTitle, "", this);
		dlgLoadRPM.setModal(true);
		dlgLoadRPM.setVisible(true);
		if (dlgLoadRPM.isCompleted()) {
			ProgressDialog pd = new ProgressDialog(this, "Loading RPM data");
			runWithProgress(new LoadRPMThread(this, pd), pd);
		}
	}

	/**
	 * Loads the RPM file chosen in the LoadRPMDialog and shows its chart.
	 * 
	 * @return 0 on success, -1 after an ErrorManager entry
	 */
	int loadRPMData(JProgressBar jpBar) {
		if (dlgLoadRPM.isRPMDownload()) {
			ErrorManager.addErrorInf("No RPM server is set up.");
			return -1;
		}
		CT4DSimulator sim = simulator;
		if (sessionType != SPARK4DCTSessionType.CT4DEDIT) {
			sim = new CT4DSimulator();
		}
		try {
			sim.loadRPMFile(sRPMFilename);
		} catch (Exception ex) {
			ErrorManager.addErrorInf("Could not load the RPM file " + sRPMFilename + ": " + ex.getMessage());
			return -1;
		}
		simulator = sim;
		if (sessionType != SPARK4DCTSessionType.CT4DEDIT) {
			sessionType = SPARK4DCTSessionType.RPMONLY;
		}
		showSessionAndWait();
		return 0;
	}

	/**
	 * The server buttons of the RPM file dialogs ask for an RPM file on the
	 * RPM server. No RPM server is set up, so there is none to choose.
	 */
	String preselectRPMFile(String sPre, boolean bChoose, boolean bEdited) {
		JOptionPane.showMessageDialog(this, "No RPM server is set up.");
		return null;
	}

	/**
	 * Open 4DCT...: loads a cine 4D CT folder, then its RPM file.
	 */
	void open4DCT() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		final String sDirectory = fc.getSelectedFile().getAbsolutePath();
		final ProgressDialog pd = new ProgressDialog(this, "Loading 4DCT");
		runWithProgress(new Thread() {
			public void run() {
				if (loadDICOMData(sDirectory, pd.jpBar) != 0) {
					ErrorManager.showErrorDialog(SPARK4DCT.this);
				}
				ProgressDialog.hideDialog(pd);
			}
		}, pd);
		if (sessionType == SPARK4DCTSessionType.CT4DEDIT && sDirectory.equals(sDICOMDirectory)) {
			loadRPM();
		}
	}

	/**
	 * Loads the cine 4D CT of sDirectory into a new simulator.
	 * 
	 * @return 0 on success, -1 after an ErrorManager entry
	 */
	int loadDICOMData(String sDirectory, JProgressBar jpBar) {
		CT4DSimulator sim = new CT4DSimulator();
		try {
			sim.loadFromDICOMDirectory(sDirectory, jpBar);
		} catch (Exception ex) {
			ErrorManager.addErrorInf("Could not load the 4DCT in " + sDirectory + ": " + ex.getMessage());
			return -1;
		}
		simulator = sim;
		sDICOMDirectory = sDirectory;
		sessionType = SPARK4DCTSessionType.CT4DEDIT;
		showSessionAndWait();
		return 0;
	}

	/**
	 * Simulate 4DCT...: a new 4D CT is simulated with the values of the
	 * SimulateDialog.
	 */
	void simulate() {
		dlgSimulate = new SimulateDialog(this, "Simulate 4DCT", "", this);
		dlgSimulate.setModal(true);
		dlgSimulate.setVisible(true);
		if (!dlgSimulate.isCompleted()) {
			return;
		}
		simulator = new CT4DSimulator();
		sessionType = SPARK4DCTSessionType.SIMULATE;
		showSession();
		try {
			dlgSimulate.takeValues(this);
		} catch (JMILException ex) {
			ErrorDialog.promtException(ex, this);
			return;
		}
		new SimulateThread(this).start();
	}

	/**
	 * Simulates the 4D CT: RPM data and phantom are loaded, a SimThread per
	 * multislice calculates the slices, then they are resorted.
	 */
	void simulate4DCT() throws JMILException, IOException {
		final ProgressDialog pd = new ProgressDialog(this, "Simulating 4DCT");
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pd.setVisible(true);
			}
		});
		try {
			simulator.loadRPMFile(dlgSimulate.getRPMFilename());
			simulator.InitiatePhantom(dlgSimulate.getPhantomType(), dlgSimulate.getDICOMVolDirectory());
			final int iSteps = simulator.oOptions.iCineWindowCount * simulator.oOptions.iAqPerCineWindow
					* simulator.oOptions.iMultiSliceCount;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					pd.jpBar.setIndeterminate(false);
					pd.jpBar.setMaximum(iSteps);
				}
			});
			// the workers count themselves only once running: wait for each of them
			SimThread[] simThreads = new SimThread[simulator.oOptions.iMultiSliceCount];
			for (int i = 0; i < simThreads.length; i++) {
				simThreads[i] = new SimThread(this, i, pd);
				simThreads[i].start();
			}
			for (int i = 0; i < simThreads.length; i++) {
				try {
					simThreads[i].join();
				} catch (InterruptedException ex) {
				}
			}
			simulator.setSlicesCalculated(true);
			CT4DSorter.sortByIndex(comboSortMethod.getSelectedIndex(), simulator, null);
			showSessionAndWait();
		} finally {
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					pd.setVisible(false);
				}
			});
		}
	}

	/**
	 * Resorts with the method of the combo box and shows the quality.
	 */
	void sort(JProgressBar jpBar) throws Exception {
		CT4DSorter.sortByIndex(comboSortMethod.getSelectedIndex(), simulator, jpBar);
		simulator.getQualityMetric().calculateFullQualityMetric(simulator);
		EventQueue.invokeAndWait(new Runnable() {
			public void run() {
				showQuality();
				sliderMouseRelease();
			}
		});
	}

	/**
	 * Save resorted...: the data sets chosen in the SaveResortedDialog go to a
	 * folder.
	 */
	void saveResorted() {
		dlgSave = new SaveResortedDialog(this, "Save Resorted 4DCT", "", this);
		dlgSave.setModal(true);
		dlgSave.setVisible(true);
		if (!dlgSave.isCompleted()) {
			return;
		}
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		sSaveDirectory = fc.getSelectedFile().getAbsolutePath();
		ProgressDialog pd = new ProgressDialog(this, "Saving resorted 4DCT");
		runWithProgress(new StoreSortedThread(this, pd), pd);
	}

	void saveResorted4DCT() throws IOException, JMILException {
		writeResorted(sSaveDirectory, dlgSave.isResortedEnabled(), dlgSave.getFirstSeriesNumber(), dlgSave.isAVGEnabled(),
				dlgSave.isMINEnabled(), dlgSave.isMAXEnabled(), dlgSave.getFirstIPSeriesNumber(), dlgSave.isPickedOnly());
	}

	/**
	 * Upload resorted...: the data sets chosen in the UploadResortedDialog go to
	 * its DICOM server.
	 */
	void uploadResorted() {
		dlgUpload = new UploadResortedDialog(this, "Upload Resorted 4DCT", "", this);
		dlgUpload.setModal(true);
		dlgUpload.setVisible(true);
		if (dlgUpload.isCompleted()) {
			ProgressDialog pd = new ProgressDialog(this, "Uploading resorted 4DCT");
			runWithProgress(new UploadThread(this, pd), pd);
		}
	}

	void uploadResorted4DCT() throws IOException, JMILException {
		File fTemp = Files.createTempDirectory("SPARK4DCT").toFile();
		try {
			writeResorted(fTemp.getPath(), dlgUpload.isResortedEnabled(), dlgUpload.getFirstSeriesNumber(),
					dlgUpload.isAVGEnabled(), dlgUpload.isMINEnabled(), dlgUpload.isMAXEnabled(),
					dlgUpload.getFirstIPSeriesNumber(), dlgUpload.isPickedOnly());
			DICOMNETUtils.sendFiles(dlgUpload.getUploadServer(), fTemp.getPath());
		} finally {
			FileUtils.deleteDirectory(fTemp);
		}
	}

	/**
	 * Writes the resorted phases as series into sDirectory/phase/ and the
	 * intensity projections into sDirectory/AVG/, MIN/ and MAX/.
	 */
	void writeResorted(String sDirectory, boolean bResorted, int iFirst, boolean bAVG, boolean bMIN, boolean bMAX,
			int iFirstIP, boolean bPickedOnly) throws IOException, JMILException {
		if (bResorted) {
			if (sessionType == SPARK4DCTSessionType.SIMULATE) {
				simulator.saveResortedSlicesAsDICOMSeries(sDirectory, iFirst);
			} else if (simulator.saveDicomAsResortedDicom(sDirectory, true, iFirst) != 0) {
				throw new JMILException(ErrorManager.getFullErrorString());
			}
		}
		String sDescription = (String) comboSortMethod.getSelectedItem();
		if (bAVG) {
			simulator.saveAVEIP(makeDirectory(sDirectory, "AVG"), bPickedOnly, sDescription, iFirstIP);
		}
		if (bMIN) {
			simulator.saveMINIP(makeDirectory(sDirectory, "MIN"), bPickedOnly, sDescription, iFirstIP + 1);
		}
		if (bMAX) {
			simulator.saveMAXIP(makeDirectory(sDirectory, "MAX"), bPickedOnly, sDescription, iFirstIP + 2);
		}
	}

	String makeDirectory(String sDirectory, String sName) {
		File fDir = new File(sDirectory, sName);
		fDir.mkdirs();
		return fDir.getPath();
	}

	/**
	 * Shows the RPM chart and the image views of simulator, on the
	 * event-dispatch thread.
	 */
	void showSession() {
		undoManager = new UndoManager(this);
		labelQual.setText("       ");
		labelQual.setBackground(getContentPane().getBackground());
		rpmGraph = null;
		panelRPM.removeAll();
		if (simulator.isRPMDataInitiated()) {
			RPMData rpmDat = simulator.getRPMData();
			rpmGraph = new RPMGraph("RPM", rpmDat.dTimeStamp, rpmDat.dPhase, rpmDat.dAmplitude, rpmDat.dAvAllAmplitude,
					rpmDat.dAVGMaxAVG, rpmDat.dAVGMinAVG, rpmDat.iTTLIn, rpmDat.iSize, simulator);
			rpmGraph.setUndoManager(undoManager);
			rpmGraph.addListener(this);
			rpmGraph.setCineWindows(rpmDat);
			rpmGraph.setCineWindowAnnotations(rpmDat);
			rpmGraph.setImageSeries(simulator);
			rpmGraph.Graph(1000, 250);
			panelRPM.add(rpmGraph.cp);
			sliderImagePreview.setMaximum(simulator.oOptions.iPhaseMarkerCount);
		}
		panelViews.removeAll();
		if (simulator.isDICOMDataInitiated() || simulator.isSlicesCalculated()) {
			for (int i = 0; i < 3; i++) {
				VolumeView4DPanel vvp = new VolumeView4DPanel(simulator, this);
				vvp.setCutPlane(i);
				panelViews.add(vvp);
			}
		}
		for (JComponent c : cDataControls) {
			c.setEnabled(rpmGraph != null && panelViews.getComponentCount() > 0);
		}
		validate();
		repaint();
		if (rpmGraph != null) {
			sliderMouseRelease();
		} else {
			refreshViews();
		}
	}

	void showSessionAndWait() {
		try {
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					showSession();
				}
			});
		} catch (InterruptedException ex) {
		} catch (InvocationTargetException ex) {
			JMILLogger.pushMessageNF("Could not show the 4DCT.");
		}
	}

	/**
	 * Shows the mean slice quality in labelQual.
	 */
	void showQuality() {
		double[][] dSliceQuality = simulator.getQualityMetric().dSliceQuality;
		double dFull = 0.0;
		for (int i = 0; i < dSliceQuality.length; i++) {
			for (int c = 0; c < dSliceQuality[i].length; c++) {
				dFull += dSliceQuality[i][c];
			}
		}
		double dSliceQual = dFull / (dSliceQuality.length * dSliceQuality[0].length);
		labelQual.setBackground(CT4DQuality.getColorForSliceQuality(dSliceQual, 1.0f));
		labelQual.setText(String.format("%.3f", dSliceQual));
	}

	/**
	 * After a change of the resort table: recalculates the slice qualities and
	 * shows the selected phase.
	 */
	void resortChanged() {
		try {
			simulator.getQualityMetric().calculatePhaseQualityMetric(-1, simulator);
			showQuality();
		} catch (Exception ex) {
			JMILLogger.pushMessageNF("Could not calculate the quality.");
		}
		sliderMouseRelease();
	}

	void refreshViewsLoad() throws Exception {
		for (int i = 0; i < panelViews.getComponentCount(); i++) {
			((VolumeView4DPanel) panelViews.getComponent(i)).updateImage();
		}
	}

	void refreshViews() {
		try {
			refreshViewsLoad();
		} catch (Exception ex) {
			JMILLogger.pushMessageNF("Could not refresh Views.");
		}
	}

	/**
	 * Selects the phase of the slider (1-based) in the simulator, the chart and
	 * the views.
	 */
	void sliderMouseRelease() {
		int iPhase = sliderImagePreview.getValue() - 1;
		simulator.setSelectedPhase(iPhase);
		rpmGraph.setMarkers(iPhase, simulator.getPhaseMarkers(), simulator.getAmplitudeMarkers());
		rpmGraph.setPickedImageSeries();
		refreshViews();
	}

	void undoRSTChange(RSTUndoInfo rstUndoInf) {
		CT4DSorter.loadFromString(rstUndoInf.sRSTData, simulator);
		resortChanged();
	}

	void redoRSTChange(RSTUndoInfo rstUndoInf) {
		CT4DSorter.loadFromString(rstUndoInf.sRedoRSTData, simulator);
		resortChanged();
	}

	void undoRPM(RPMUndoInfo rpmUndoInf) {
		rpmGraph.undoRPMChange(rpmUndoInf);
	}

	void redoRPM(RPMUndoInfo rpmUndoInf) {
		rpmGraph.redoRPMChange(rpmUndoInf);
	}

	/**
	 * Callbacks of the CT4DListener interface
	 */

	public void ct4dSelectChange(int iSelect) {
		refreshViews();
	}

	public void ct4dSelectVRT(double dVRT) {
	}

	public void ct4dSelectVRTStartStop(double dStart, double dStop) {
	}

	public void ct4dManipulate() {
	}

	public void ct4dResortChange() {
		resortChanged();
	}

	public void ct4dRPMDataChange() {
		simulator.updateSliceRPMData();
		rpmGraph.updateImagePhaseSeries();
	}

	public void ct4dPhaseChange(int iPhase) {
	}

	public void ctROICreated() {
	}
}
