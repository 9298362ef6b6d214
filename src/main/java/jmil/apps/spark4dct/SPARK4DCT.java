package jmil.apps.spark4dct;

import java.awt.BorderLayout;
import java.awt.Cursor;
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
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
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

import jmil.ct4d.CT4DCompletedResort;
import jmil.ct4d.CT4DListener;
import jmil.ct4d.CT4DRegionOfInterest;
import jmil.ct4d.CT4DSimulator;
import jmil.ct4d.CT4DSorter;
import jmil.ct4d.interpolate.CT4DInterpolatePM;
import jmil.ct4d.interpolate.CT4DInterpolateSliceInfo;
import jmil.ct4d.quality.CT4DQuality;
import jmil.ct4d.quality.CT4DQualityPM;
import jmil.dicom.DICOMNETUtils;
import jmil.dicom.DICOMUtils;
import jmil.dicomproxy.DICOMClient;
import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.PMParameterChooser;
import jmil.gui.dialogs.ProgressDialog;
import jmil.gui.dialogs.QualityChooser;
import jmil.gui.dialogs.TimedMessageDialog;
import jmil.gui.view.VolumeView4DPanel;
import jmil.net.SSHUtils;
import jmil.net.ServerInfo;
import jmil.net.ServerList;
import jmil.rpm.RPMData;
import jmil.utils.ConfigFile;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;
import jmil.utils.JMILJavaUtils;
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

	/**
	 * Replaced by showSession for each new session, which drops the undo history of the previous
	 * one.
	 */
	UndoManager undoManager = new UndoManager(this);

	/** number of running SimThread and MontiThread workers */
	AtomicInteger aiThreadCount = new AtomicInteger(0);

	/** local RPM file chosen in the LoadRPMDialog */
	String sRPMFilename = null;

	/** DICOM servers, from the config file */
	ServerList slServerList = null;

	/** selected phase, 1-based */
	JSlider sliderImagePreview = new JSlider(1, 10, 1);

	/**
	 * How many times Play runs, from 1 to 100.
	 */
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

	AutomaticResortDialog dlgAutomaticResort = null;

	/** the VisionRT resort that the next selection in the chart runs: 1 or 2 */
	int iVRTResort = 1;

	/** the stage parameters of the PM interpolation */
	String sPMStageParams = CT4DInterpolatePM.sStageParameters;

	/**
	 * Set by saveResorted and read when the save worker writes the resorted series.
	 */
	String sSaveDirectory = null;

	/** the loaded cine 4D CT folder */
	String sDICOMDirectory = null;

	JPanel panelViews = new JPanel(new GridLayout(1, 3));

	JPanel panelRPM = new JPanel(new BorderLayout());

	/**
	 * The selected index goes straight to CT4DSorter.sortByIndex, so the order of SortingMethods
	 * decides which sort runs.
	 */
	JComboBox comboSortMethod = new JComboBox(CT4DSorter.SortingMethods);

	JButton buttonPlay = new JButton("Play");

	JButton buttonResort = new JButton("Resort");

	/** controls that need RPM data and images */
	ArrayList<JComponent> cDataControls = new ArrayList<JComponent>();

	public SPARK4DCT(String sConfigURL) {
		super("SPARK4DCT");
		// A config file that fails to load is only logged; the program starts with the registered
		// defaults.
		if (loadConfigFile(sConfigURL) != 0) {
			JMILLogger.pushMessageNF("Could not load the config file " + sConfigURL);
		}
		slServerList = new ServerList(cfgFile.getString("DICOMServerListURL"));
		initComponents();
	}

	public static void main(String[] args) {
		// Without an argument, spark4dctcfg.txt in the working folder is used, turned into a file:
		// URL.
		final String sConfigURL = args.length > 0 ? args[0] : new File("spark4dctcfg.txt").toURI().toString();
		// The frame is built and shown on the event-dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new SPARK4DCT(sConfigURL).setVisible(true);
			}
		});
	}

	int loadConfigFile(String sConfigURL) {
		cfgFile.registerOption("DICOMServerListURL", ConfigFile.OPTIONTYPE_STRING);
		cfgFile.registerOption("DicomProxyIP", ConfigFile.OPTIONTYPE_STRING);
		// Default ports: 9876 for the DICOM proxy, 22 for the SSH connection to the RPM server;
		// both RPM folders default to ".".
		cfgFile.registerOption("DicomProxyPort", ConfigFile.OPTIONTYPE_INT, 9876);
		cfgFile.registerOption("RPMServerIP", ConfigFile.OPTIONTYPE_STRING);
		cfgFile.registerOption("RPMServerPort", ConfigFile.OPTIONTYPE_INT, 22);
		cfgFile.registerOption("RPMServerUser", ConfigFile.OPTIONTYPE_STRING);
		cfgFile.registerOption("RPMServerPassword", ConfigFile.OPTIONTYPE_STRING);
		cfgFile.registerOption("RPMDirectory", ConfigFile.OPTIONTYPE_STRING, ".");
		cfgFile.registerOption("EditedRPMDirectory", ConfigFile.OPTIONTYPE_STRING, ".");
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
		// Items added to cDataControls stay disabled until showSession finds both an RPM chart and
		// image views.
		cDataControls.add(addMenuItem(menuFile, "Load VisionRT...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				loadVisionRT();
			}
		}));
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

		JMenu menuResort = new JMenu("Resort");
		addMenuItem(menuResort, "Automatic Resort...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				automaticResortSetUp();
			}
		});
		menuBar.add(menuResort);

		JMenu menuQuality = new JMenu("Quality");
		cDataControls.add(addMenuItem(menuQuality, "Quality weights...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new QualityChooser(SPARK4DCT.this, "Quality Weights", simulator.getQualityMetric()).setVisible(true);
				// Runs once the chooser returns, so the quality label reflects the new weights.
				recalculateQuality();
			}
		}));
		cDataControls.add(addMenuItem(menuQuality, "Define ROI", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// drawn in a view: press at the centre, release at the radius
				simulator.pROI = new CT4DRegionOfInterest((short) 0);
			}
		}));
		cDataControls.add(addMenuItem(menuQuality, "PM interpolation...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				interpolatePM();
			}
		}));
		cDataControls.add(addMenuItem(menuQuality, "Estimate PM quality", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				ProgressDialog pd = new ProgressDialog(SPARK4DCT.this, "Estimating PM quality");
				pd.showWhileRunning(new EQPMThread(SPARK4DCT.this, pd));
			}
		}));
		menuBar.add(menuQuality);

		JMenu menuView = new JMenu("View");
		cDataControls.add(addMenuItem(menuView, "4D Preview...", new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new Preview4DDialog(SPARK4DCT.this, "4D Preview", simulator).setVisible(true);
				// Selects the slider's phase again in the chart and the views once the preview
				// closes.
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
				pd.showWhileRunning(new SortThread(SPARK4DCT.this, true, pd));
			}
		});
		panelControls.add(buttonResort);
		buttonMCOpt.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				optimizeMC();
			}
		});
		panelControls.add(buttonMCOpt);
		panelControls.add(new JLabel("Quality:"));
		labelQual.setOpaque(true);
		panelControls.add(labelQual);
		JButton buttonVRT = new JButton("VRT Resort");
		buttonVRT.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectVRTResort(1);
			}
		});
		panelVRT.add(buttonVRT);
		JButton buttonVRT2 = new JButton("VRT Resort 2");
		buttonVRT2.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				selectVRTResort(2);
			}
		});
		panelVRT.add(buttonVRT2);
		panelVRT.setVisible(false);
		panelControls.add(panelVRT);
		cDataControls.add(sliderImagePreview);
		cDataControls.add(buttonPlay);
		cDataControls.add(spinPlayTimes);
		cDataControls.add(comboSortMethod);
		cDataControls.add(buttonResort);
		cDataControls.add(buttonMCOpt);
		// Everything that needs RPM data and images starts disabled.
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
	 * Load RPM...: the RPM file is loaded into the opened 4D CT, or else alone.
	 */
	void loadRPM() {
		String sTitle = "Load RPM Data";
		// The title names the RPM file only when a 4D CT is open; if the name can't be parsed,
		// that is only logged.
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
			pd.showWhileRunning(new LoadRPMThread(this, pd));
		}
	}

	/**
	 * Loads the RPM file chosen in the LoadRPMDialog and shows its chart.
	 * 
	 * @return 0 on success, -1 after an ErrorManager entry
	 */
	int loadRPMData(JProgressBar jpBar) {
		// With a 4D CT open the RPM data goes into its simulator; otherwise it goes into a new one
		// that replaces simulator only after loading succeeds, so a failed load keeps the old
		// session.
		CT4DSimulator sim = simulator;
		if (sessionType != SPARK4DCTSessionType.CT4DEDIT) {
			sim = new CT4DSimulator();
		}
		try {
			if (dlgLoadRPM.isRPMDownload()) {
				// A downloaded file replaces sRPMFilename; otherwise the local file chosen in the
				// dialog is loaded.
				sRPMFilename = downloadRPMFile(dlgLoadRPM.getRPMFilename(), dlgLoadRPM.isRPMFileEdited());
			}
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
	 * The server buttons of the RPM file dialogs: an RPM file of the RPM
	 * folder (or of the edited-RPM folder) on the RPM server, the one of the
	 * opened 4D CT proposed.
	 * 
	 * @param sPre the proposed name, "default" for the one of the opened 4D CT
	 * @param bChoose whether the user chooses from the server's list
	 * @return the name of the RPM file, null if none was chosen
	 */
	String preselectRPMFile(String sPre, boolean bChoose, boolean bEdited) {
		String sName = sPre;
		// "default" is replaced only for an opened 4D CT; if parsing fails, sName stays "default".
		if ("default".equals(sPre) && sessionType == SPARK4DCTSessionType.CT4DEDIT) {
			try {
				sName = DICOMUtils.parseRPMFilenameFromDICOMDirectory(sDICOMDirectory);
			} catch (IOException ex) {
				JMILLogger.pushMessageNF("Could not parse the RPM filename.");
			}
		}
		if (!bChoose) {
			return sName;
		}
		ArrayList<String> aList = SSHUtils.listDirectory(getRPMDirectory(bEdited), cfgFile.getString("RPMServerIP"),
				(Integer) cfgFile.getValue("RPMServerPort"), cfgFile.getString("RPMServerUser"), cfgFile.getString("RPMServerPassword"));
		if (aList.isEmpty()) {
			JOptionPane.showMessageDialog(this, "No RPM files found on the RPM server.");
			return null;
		}
		Collections.sort(aList);
		// The proposed name is preselected when the server lists it, else the first sorted name;
		// cancelling returns null.
		return (String) JOptionPane.showInputDialog(this, "RPM file:", "RPM Server", JOptionPane.QUESTION_MESSAGE, null,
				aList.toArray(), aList.contains(sName) ? sName : aList.get(0));
	}

	String getRPMDirectory(boolean bEdited) {
		return cfgFile.getString(bEdited ? "EditedRPMDirectory" : "RPMDirectory");
	}

	/**
	 * Downloads the RPM file sName of the RPM server into a temporary file.
	 * 
	 * @return the path of the downloaded file
	 */
	String downloadRPMFile(String sName, boolean bEdited) throws JMILException, IOException {
		// The temporary file exists before the download writes to it and is deleted when the JVM
		// exits.
		File fRPM = File.createTempFile("SPARK4DCT", ".vxp");
		fRPM.deleteOnExit();
		// A null name is refused like a failed download: both throw a JMILException.
		if (sName == null || SSHUtils.download(getRPMDirectory(bEdited) + "/" + sName, cfgFile.getString("RPMServerIP"),
				(Integer) cfgFile.getValue("RPMServerPort"), cfgFile.getString("RPMServerUser"), cfgFile.getString("RPMServerPassword"),
				fRPM.getPath()) != 0) {
			throw new JMILException("Could not download the RPM file " + sName + " from the RPM server.");
		}
		return fRPM.getPath();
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
		pd.showWhileRunning(new Thread() {
			public void run() {
				if (loadDICOMData(sDirectory, pd.jpBar) != 0) {
					ErrorManager.showErrorDialog(SPARK4DCT.this);
				}
				ProgressDialog.hideDialog(pd);
			}
		});
		// Checked after showWhileRunning returns: the RPM dialog follows only when the session is
		// a 4D CT of this very folder.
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
		// Loaded into a new simulator that replaces the current one only on success.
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
		// The new empty session is shown before the dialog values are taken; if taking them fails,
		// that empty SIMULATE session stays.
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
		// The progress dialog is shown, sized and hidden through the event queue, so only queued
		// UI work happens here.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pd.setVisible(true);
			}
		});
		try {
			String sRPM = dlgSimulate.getRPMFilename();
			if (dlgSimulate.isRPMDownload()) {
				sRPM = downloadRPMFile(sRPM, dlgSimulate.isRPMFileEdited());
			}
			simulator.loadRPMFile(sRPM);
			simulator.InitiatePhantom(dlgSimulate.getPhantomType(), dlgSimulate.getDICOMVolDirectory());
			// One progress step per cine window, acquisition and multislice, e.g. 10 windows × 5
			// acquisitions × 4 multislices = 200 steps.
			final int iSteps = simulator.oOptions.iCineWindowCount * simulator.oOptions.iAqPerCineWindow
					* simulator.oOptions.iMultiSliceCount;
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					pd.jpBar.setIndeterminate(false);
					pd.jpBar.setMaximum(iSteps);
				}
			});
			// the workers are counted before any starts: wait for each of them
			SimThread[] simThreads = new SimThread[simulator.oOptions.iMultiSliceCount];
			aiThreadCount.addAndGet(simThreads.length);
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
			// Marked calculated only after every worker has been joined, then sorted with the
			// combo box's method.
			simulator.setSlicesCalculated(true);
			CT4DSorter.sortByIndex(comboSortMethod.getSelectedIndex(), simulator, null);
			showSessionAndWait();
		} finally {
			// Hides the dialog even when loading or simulating throws.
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
		showResort();
	}

	/**
	 * Calculates the quality of the resort table and shows it, on the
	 * event-dispatch thread.
	 */
	void showResort() throws Exception {
		// The quality is calculated on the calling thread. invokeAndWait throws if called on the
		// event-dispatch thread, so showResort must run in a worker.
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
		pd.showWhileRunning(new StoreSortedThread(this, pd));
	}

	void saveResorted4DCT() throws IOException, JMILException {
		writeResorted(sSaveDirectory, dlgSave.isResortedEnabled(), dlgSave.getFirstSeriesNumber(), dlgSave.isAVGEnabled(),
				dlgSave.isMINEnabled(), dlgSave.isMAXEnabled(), dlgSave.getFirstIPSeriesNumber(), dlgSave.isPickedOnly(),
				(String) comboSortMethod.getSelectedItem());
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
			pd.showWhileRunning(new UploadThread(this, pd));
		}
	}

	void uploadResorted4DCT() throws IOException, JMILException {
		// The temporary folder is deleted whether or not writing or sending fails.
		File fTemp = Files.createTempDirectory("SPARK4DCT").toFile();
		try {
			writeResorted(fTemp.getPath(), dlgUpload.isResortedEnabled(), dlgUpload.getFirstSeriesNumber(),
					dlgUpload.isAVGEnabled(), dlgUpload.isMINEnabled(), dlgUpload.isMAXEnabled(),
					dlgUpload.getFirstIPSeriesNumber(), dlgUpload.isPickedOnly(), (String) comboSortMethod.getSelectedItem());
			DICOMNETUtils.sendFiles(dlgUpload.getUploadServer(), fTemp.getPath());
		} finally {
			FileUtils.deleteDirectory(fTemp);
		}
	}

	/**
	 * Writes the resorted phases as series into sDirectory/phase/ and the
	 * intensity projections into sDirectory/AVG/, MIN/ and MAX/, sDescription
	 * added to their series descriptions.
	 */
	void writeResorted(String sDirectory, boolean bResorted, int iFirst, boolean bAVG, boolean bMIN, boolean bMAX,
			int iFirstIP, boolean bPickedOnly, String sDescription) throws IOException, JMILException {
		if (bResorted) {
			// A simulated session writes its calculated slices; other sessions rewrite the loaded
			// DICOM files, and a nonzero status becomes a JMILException with the collected errors.
			if (sessionType == SPARK4DCTSessionType.SIMULATE) {
				simulator.saveResortedSlicesAsDICOMSeries(sDirectory, iFirst);
			} else if (simulator.saveDicomAsResortedDicom(sDirectory, true, iFirst, sDescription) != 0) {
				throw new JMILException(ErrorManager.getFullErrorString());
			}
		}
		if (bAVG) {
			// The projections take consecutive series numbers from iFirstIP, e.g. 300 gives AVG
			// 300, MIN 301, MAX 302.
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
		// An existing folder is reused; the path is returned either way.
		fDir.mkdirs();
		return fDir.getPath();
	}

	/**
	 * Automatic Resort...: the AutomaticResortDialog sets up the download, the
	 * resorts and the upload, which then run unattended.
	 */
	void automaticResortSetUp() {
		dlgAutomaticResort = new AutomaticResortDialog(this, "Automatic Resort", this);
		dlgAutomaticResort.setModal(true);
		dlgAutomaticResort.setVisible(true);
		if (dlgAutomaticResort.isCompleted()) {
			ProgressDialog pd = new ProgressDialog(this, "Automatic resort");
			pd.showWhileRunning(new AutomaticResortThread(this, pd));
		}
	}

	/**
	 * Downloads the 4D CT of the AutomaticResortDialog, loads it with its RPM
	 * file, runs the resorts, shows them in the ResultDialog and sends the
	 * chosen ones with their intensity projections to the upload server.
	 */
	void automaticResort(JProgressBar jpBar) {
		AutomaticResortDialog aro = dlgAutomaticResort;
		try {
			File fDownload = Files.createTempDirectory("SPARK4DCT").toFile();
			if (aro.isDICOMProxyEnabled()) {
				DICOMClient.downloadWithDICOMProxy(aro.getDownloadServer(), new ServerInfo("JMIL" + DICOMNETUtils.getIP().replace(".", ""),
						DICOMNETUtils.getIP(), 4006), aro.getMatchingKeys(), aro.getMatchings(),
						InetAddress.getByName(cfgFile.getString("DicomProxyIP")), (Integer) cfgFile.getValue("DicomProxyPort"),
						fDownload.getPath(), jpBar);
			} else {
				DICOMNETUtils.get(aro.getDownloadServer(), fDownload.getPath(), aro.getMatchingKeys(), aro.getMatchings());
			}
			simulator = new CT4DSimulator();
			simulator.loadFromDICOMDirectory(fDownload.getPath(), jpBar);
			sDICOMDirectory = fDownload.getPath();
			sessionType = SPARK4DCTSessionType.AUTOMATICRESORT;
			simulator.loadRPMFile(aro.isRPMDownload() ? downloadRPMFile(aro.getRPMFilename(), aro.isRPMFileEdited()) : aro.getRPMFilename());
			if (aro.isAmplitudeMGeneratedFromPhaseM()) {
				// The phase markers are spaced 2π / phase count apart, e.g. 10 phases gives 0.628
				// rad, and the amplitude markers are generated from them.
				simulator.oOptions.dAmplitudeMarker = simulator.getRPMData().generateAmplitudeMarkersFromPhaseMarkers(
						simulator.oOptions.dPhaseMarker, 2 * Math.PI / simulator.oOptions.iPhaseMarkerCount);
			}
			showSessionAndWait();
			ArrayList<CT4DCompletedResort> listResorts = new ArrayList<CT4DCompletedResort>();
			// first series number and first intensity projection series number of each resort
			ArrayList<int[]> listSeriesNumbers = new ArrayList<int[]>();
			ResultDialog dlgResult = null;
			// Runs again while the result dialog asks for a redo. Both lists are cleared on each
			// pass so entry i of listResorts and of listSeriesNumbers belong to the same resort;
			// without a result dialog it runs once.
			do {
				listResorts.clear();
				listSeriesNumbers.clear();
				if (aro.isPhaseResortEnabled()) {
					CT4DSorter.sortByIndex(3, simulator, jpBar);
					listResorts.add(completeResort("Phase"));
					listSeriesNumbers.add(new int[] {aro.getFirstSeriesNumberPhase(), aro.getFirstIPSeriesNumberPhase()});
				}
				if (aro.isAlternateResortEnabled()) {
					CT4DSorter.sortByIndex(aro.getAltResortIndex(), simulator, jpBar);
					listResorts.add(completeResort(CT4DSorter.SortingMethods[aro.getAltResortIndex()]));
					listSeriesNumbers.add(new int[] {aro.getFirstSeriesNumberAlternate(), aro.getFirstIPSeriesNumberAlternate()});
				}
				if (aro.isOptResortEnabled()) {
					// Optimization starts from the table of method 3, the same one the Phase
					// resort uses.
					CT4DSorter.sortByIndex(3, simulator, jpBar);
					// Deadline in ms, e.g. 5 minutes gives now + 300000.
					optimizeResort(System.currentTimeMillis() + 60000L * aro.getOptimizationMinutes());
					listResorts.add(completeResort("Optimized"));
					listSeriesNumbers.add(new int[] {aro.getFirstSeriesNumberOpt(), aro.getFirstIPSeriesNumberOpt()});
				}
				if (aro.isResultDialogEnabled()) {
					dlgResult = new ResultDialog(this, "Automatic Resort Results", "", this, listResorts, aro.getResultDialogMode() == 2);
					dlgResult.setVisible(true);
				}
			} while (dlgResult != null && dlgResult.isResortToBeRedone());
			File fUpload = Files.createTempDirectory("SPARK4DCT").toFile();
			int iFiles;
			try {
				for (int i = 0; i < listResorts.size(); i++) {
					CT4DCompletedResort ct4dResort = listResorts.get(i);
					// the result dialog that only shows the resorts unticks them all
					if (ct4dResort.bUpload || aro.getResultDialogMode() == 1) {
						// Each resort's table is made current before it is written, so the table
						// left current afterwards is the last one written.
						simulator.setRST(ct4dResort.iRST);
						writeResorted(makeDirectory(fUpload.getPath(), ct4dResort.sTitle), true, listSeriesNumbers.get(i)[0],
								ct4dResort.bGenAVG, ct4dResort.bGenMIN, ct4dResort.bGenMAX, listSeriesNumbers.get(i)[1], true,
								ct4dResort.sTitle);
					}
				}
				// With bResorted false only the projections are written, over all images rather
				// than only the picked ones.
				writeResorted(makeDirectory(fUpload.getPath(), "Unsorted"), false, 0, aro.isAVGEnabled(), aro.isMINEnabled(),
						aro.isMAXEnabled(), aro.getFirstIPSeriesNumberAll(), false, "Unsorted");
				iFiles = DICOMNETUtils.sendFiles(aro.getUploadServer(), fUpload.getPath());
			} finally {
				// The upload folder is deleted even when sending fails.
				FileUtils.deleteDirectory(fUpload);
			}
			showResort();
			new TimedMessageDialog(this, String.format("Automatic resort finished:\n%d files sent to %s.", iFiles,
					aro.getUploadServer().getAET()), "Automatic Resort", 60);
			if (aro.isShutdownActivated()) {
				// Runs only when asked for, and only after a successful upload.
				Runtime.getRuntime().exec("shutdown -h now");
			}
		} catch (Exception ex) {
			// Any failure in download, load, resort or upload ends the run with one error dialog.
			ErrorManager.addErrorInf("Automatic resort failed: " + ex.getMessage());
			ErrorManager.showErrorDialog(this);
		}
	}

	/**
	 * The present resort table, copied, with its quality and the intensity
	 * projections of the AutomaticResortDialog.
	 */
	CT4DCompletedResort completeResort(String sTitle) throws Exception {
		CT4DCompletedResort ct4dResort = new CT4DCompletedResort();
		// Each phase row is copied, so later sorts don't change a stored resort.
		ct4dResort.iRST = new int[simulator.getRST().length][];
		for (int p = 0; p < ct4dResort.iRST.length; p++) {
			ct4dResort.iRST[p] = JMILJavaUtils.copyDeep1D(simulator.getRST()[p]);
		}
		ct4dResort.dQuality = simulator.getQualityMetric().calculateFullQualityMetric(simulator);
		ct4dResort.sTitle = sTitle;
		ct4dResort.bGenAVG = dlgAutomaticResort.isAVGEnabled();
		ct4dResort.bGenMIN = dlgAutomaticResort.isMINEnabled();
		ct4dResort.bGenMAX = dlgAutomaticResort.isMAXEnabled();
		return ct4dResort;
	}

	/**
	 * MC Optimization: one MontiThread per phase optimizes the resort table
	 * for the minutes asked for; a second press stops them.
	 */
	void optimizeMC() {
		// While workers are counted, a press only sets the exit flag and starts nothing.
		if (aiThreadCount.get() > 0) {
			CT4DSorter.setExitOptimization(true);
			return;
		}
		String sMinutes = JOptionPane.showInputDialog(this, "Minutes of optimization:", "5");
		if (sMinutes == null) {
			return;
		}
		final long lStopTime;
		try {
			// Whole minutes become a deadline in ms; text that isn't a number shows an error and
			// nothing starts.
			lStopTime = System.currentTimeMillis() + 60000L * Integer.parseInt(sMinutes.trim());
		} catch (NumberFormatException ex) {
			ErrorManager.addErrorInf("Please enter the minutes as a whole number.");
			ErrorManager.showErrorDialog(this);
			return;
		}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		new Thread() {
			public void run() {
				try {
					// The full quality is calculated before the workers start; on failure the wait
					// cursor is reset here.
					simulator.getQualityMetric().calculateFullQualityMetric(simulator);
				} catch (Exception ex) {
					setCursor(null);
					ErrorManager.addErrorInf("Could not calculate the quality.");
					ErrorManager.showErrorDialog(SPARK4DCT.this);
					return;
				}
				MontiThread[] montiThreads = startMontiThreads();
				// both threads end as soon as no worker counts itself: start them once the workers do
				while (aiThreadCount.get() == 0 && montiThreads[montiThreads.length - 1].isAlive()) {
					try {
						Thread.sleep(10);
					} catch (InterruptedException ex) {
					}
				}
				new TimeoutThread(SPARK4DCT.this, lStopTime).start();
				new RefreshThread(SPARK4DCT.this).start();
			}
		}.start();
	}

	/**
	 * Starts a MontiThread for each phase; they run until
	 * CT4DSorter.setExitOptimization(true).
	 */
	MontiThread[] startMontiThreads() {
		MontiThread[] montiThreads = new MontiThread[simulator.oOptions.iPhaseMarkerCount];
		for (int p = 0; p < montiThreads.length; p++) {
			montiThreads[p] = new MontiThread(this, p, null, false, Integer.MAX_VALUE);
			montiThreads[p].start();
		}
		return montiThreads;
	}

	/**
	 * Optimizes the resort table with a MontiThread per phase until lStopTime.
	 */
	void optimizeResort(long lStopTime) throws Exception {
		simulator.getQualityMetric().calculateFullQualityMetric(simulator);
		MontiThread[] montiThreads = startMontiThreads();
		for (int p = 0; p < montiThreads.length; p++) {
			// Waits only for the time left, at least 1 ms, since join(0) would wait without end.
			montiThreads[p].join(Math.max(1, lStopTime - System.currentTimeMillis()));
		}
		// Stops the workers, waits for all of them, then clears the flag so a later optimization
		// can run.
		CT4DSorter.setExitOptimization(true);
		for (int p = 0; p < montiThreads.length; p++) {
			montiThreads[p].join();
		}
		CT4DSorter.setExitOptimization(false);
	}

	/**
	 * Load VisionRT...: the VisionRT dataset of a folder, its cine windows
	 * shown in the chart.
	 */
	void loadVisionRT() {
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			ProgressDialog pd = new ProgressDialog(this, "Loading VisionRT data");
			pd.showWhileRunning(new VRTLoadThread(this, pd, fc.getSelectedFile().getAbsolutePath()));
		}
	}

	/**
	 * The VRT resort buttons: the next two clicks in the chart select start
	 * and end of the breathing for the VisionRT resort iResort.
	 */
	void selectVRTResort(int iResort) {
		iVRTResort = iResort;
		rpmGraph.setVRTSelectStart();
	}

	void vrtResort(JProgressBar jpBar, double dStart, double dStop) throws Exception {
		simulator.vrtDS.findPhaseTimes(simulator.getPhaseMarkers(), simulator, dStart, dStop);
		CT4DSorter.sortSlicesbyVisionRTSurface(simulator);
		showResort();
	}

	void vrtResort2(JProgressBar jpBar, double dStart, double dStop) throws Exception {
		simulator.vrtDS.findPhaseTimes(simulator.getPhaseMarkers(), simulator, dStart, dStop);
		CT4DSorter.sortSlicesbyVisionRTSurface2(simulator);
		showResort();
	}

	/**
	 * Recalculates the quality and shows it, in a worker thread.
	 */
	void recalculateQuality() {
		final ProgressDialog pd = new ProgressDialog(this, "Calculating the quality");
		pd.showWhileRunning(new Thread() {
			public void run() {
				try {
					showResort();
				} catch (Exception ex) {
					ErrorManager.addErrorInf("Could not calculate the quality.");
					ErrorManager.showErrorDialog(SPARK4DCT.this);
				}
				ProgressDialog.hideDialog(pd);
			}
		});
	}

	/**
	 * PM interpolation...: the slices of the selected couch position (a
	 * Ctrl-click in the chart) in the selected phase are replaced by those of
	 * the phase before, registered onto it with plastimatch.
	 */
	void interpolatePM() {
		// A negative slice group means no couch position was selected.
		if (simulator.getSelectedSliceGroup() < 0) {
			JOptionPane.showMessageDialog(this, "Please select a couch position with a Ctrl-click in the chart.");
			return;
		}
		PMParameterChooser pmpc = new PMParameterChooser(this, "PM Interpolation", sPMStageParams);
		pmpc.setVisible(true);
		// Null means the chooser was cancelled; accepted parameters are kept as the default for
		// the next call.
		if (pmpc.getParams() != null) {
			sPMStageParams = pmpc.getParams();
			ProgressDialog pd = new ProgressDialog(this, "PM interpolation");
			pd.showWhileRunning(new PPMIThread(this, pd));
		}
	}

	void PPMIList() throws IOException, JMILException {
		String sDirectory = writePhasesForPM();
		ArrayList<CT4DInterpolateSliceInfo> isSliceList = new ArrayList<CT4DInterpolateSliceInfo>();
		int iPhaseCount = simulator.getPhaseMarkers().length;
		// One entry per multislice of the selected couch position.
		for (int m = 0; m < simulator.getMultiSliceCount(); m++) {
			CT4DInterpolateSliceInfo isInfo = new CT4DInterpolateSliceInfo();
			isInfo.iPhase = simulator.getSelectedPhase();
			// The phase before, wrapping around, e.g. phase 0 of 10 uses phase 9.
			isInfo.iReferencePhase = (isInfo.iPhase + iPhaseCount - 1) % iPhaseCount;
			isInfo.iSliceGr = simulator.getSelectedSliceGroup();
			isInfo.iMultiSlice = m;
			isInfo.sFilename = simulator.getFilenameFromResorted(isInfo.iPhase, isInfo.iSliceGr, m);
			isSliceList.add(isInfo);
		}
		if (CT4DInterpolatePM.processInterpolationList(isSliceList, sDirectory, sPMStageParams) != 0) {
			throw new JMILException(ErrorManager.getFullErrorString());
		}
		simulator.registerInterpolatedSlices(isSliceList);
		simulator.setInterpoated(true);
		// Views are refreshed on the event-dispatch thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				refreshViews();
			}
		});
	}

	/**
	 * Estimate PM quality: plastimatch registers each phase onto the selected
	 * one; the summed mean gradient of the vector fields is shown.
	 */
	void EstimateQPM(JProgressBar jpBar) {
		String sDirectory = null;
		try {
			sDirectory = writePhasesForPM();
			int iReference = simulator.getSelectedPhase();
			double dQuality = 0.0;
			for (int p = 0; p < simulator.getPhaseMarkers().length; p++) {
				// The reference phase is skipped, so 10 phases sum 9 registrations; the message
				// shows the phase 1-based.
				if (p != iReference) {
					dQuality += CT4DQualityPM.makeVectorFieldAndGetQuality(sDirectory, p, iReference);
				}
			}
			JOptionPane.showMessageDialog(this, String.format("PM quality to phase %d: %.3f", iReference + 1, dQuality), "PM Quality",
					JOptionPane.INFORMATION_MESSAGE);
		} catch (Exception ex) {
			ErrorManager.addErrorInf("Could not estimate the PM quality: " + ex.getMessage());
			ErrorManager.showErrorDialog(this);
		} finally {
			if (sDirectory != null) {
				FileUtils.deleteQuietly(new File(sDirectory));
			}
		}
	}

	/**
	 * Writes the resorted phases into the folders 0, 1 ... of a new temporary
	 * folder, which the plastimatch command files name.
	 * 
	 * @return the temporary folder
	 */
	String writePhasesForPM() throws IOException, JMILException {
		String sDirectory = Files.createTempDirectory("SPARK4DCTPM").toString();
		if (simulator.saveDicomAsResortedDicom(sDirectory, false, 0) != 0) {
			throw new JMILException(ErrorManager.getFullErrorString());
		}
		return sDirectory;
	}

	/**
	 * Shows the RPM chart and the image views of simulator, on the
	 * event-dispatch thread.
	 */
	void showSession() {
		// Each session starts with a new undo history and an empty quality label.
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
			// The slider offers one position per phase marker.
			sliderImagePreview.setMaximum(simulator.oOptions.iPhaseMarkerCount);
		}
		panelViews.removeAll();
		if (simulator.isDICOMDataInitiated() || simulator.isSlicesCalculated()) {
			// Three views, one for each of cut planes 0, 1 and 2.
			for (int i = 0; i < 3; i++) {
				VolumeView4DPanel vvp = new VolumeView4DPanel(simulator, this);
				vvp.setCutPlane(i);
				panelViews.add(vvp);
			}
		}
		for (JComponent c : cDataControls) {
			// Controls are enabled only when both the chart and the views exist.
			c.setEnabled(rpmGraph != null && panelViews.getComponentCount() > 0);
		}
		validate();
		repaint();
		// sliderMouseRelease uses rpmGraph, so without a chart only the views are refreshed.
		if (rpmGraph != null) {
			sliderMouseRelease();
		} else {
			refreshViews();
		}
	}

	/**
	 * Blocks until showSession has run on the event-dispatch thread, so it must be called from a
	 * worker.
	 */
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
	 * Shows the mean slice quality in labelQual, in the region of interest
	 * when the quality is restricted to it.
	 */
	void showQuality() {
		double[][] dSliceQuality = simulator.getQualityMetric().dSliceQuality;
		int iStart = 0;
		// By default all columns of the first row are averaged; with the quality restricted to an
		// ROI, only its first to last involved column, both included.
		int iStop = dSliceQuality[0].length - 1;
		if (simulator.getQualityMetric().isRestrictedToROI() && simulator.getROI() != null) {
			iStart = simulator.getROI().getFirstInvolved();
			iStop = simulator.getROI().getLastInvolved();
		}
		double dFull = 0.0;
		for (int i = 0; i < dSliceQuality.length; i++) {
			for (int c = iStart; c <= iStop; c++) {
				dFull += dSliceQuality[i][c];
			}
		}
		// Mean over rows × columns, e.g. 10 rows × 20 columns summing to 150 gives 0.750.
		double dSliceQual = dFull / (dSliceQuality.length * (iStop - iStart + 1));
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
		// Runs even when the quality fails, so the views still show the changed table.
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
		// The 1-based slider value becomes a 0-based phase, e.g. 3 selects phase 2.
		int iPhase = sliderImagePreview.getValue() - 1;
		simulator.setSelectedPhase(iPhase);
		// Needs rpmGraph, which exists only once RPM data is loaded.
		rpmGraph.setMarkers(iPhase, simulator.getPhaseMarkers(), simulator.getAmplitudeMarkers());
		rpmGraph.setPickedImageSeries();
		refreshViews();
	}

	void undoRSTChange(RSTUndoInfo rstUndoInf) {
		// Undo loads the table saved before the change; redo loads the one saved after it.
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
		ProgressDialog pd = new ProgressDialog(this, "VisionRT resort");
		// Any value but 2 runs the first VisionRT resort.
		pd.showWhileRunning(iVRTResort == 2 ? new VRTThread2(this, pd, dStart, dStop) : new VRTThread(this, pd, dStart, dStop));
	}

	public void ct4dManipulate() {
	}

	public void ct4dResortChange() {
		resortChanged();
	}

	public void ct4dRPMDataChange() {
		// The slices take the edited RPM data before the chart rebuilds its phase series from
		// them.
		simulator.updateSliceRPMData();
		rpmGraph.updateImagePhaseSeries();
	}

	public void ct4dPhaseChange(int iPhase) {
	}

	public void ctROICreated() {
		// The involved slices are found first; the chart, the ROI restriction and the recalculated
		// quality all rely on them.
		simulator.pROI.calculteInvolvedSlices(simulator);
		rpmGraph.addROI(simulator);
		simulator.getQualityMetric().setRestrictToROI(true, simulator);
		recalculateQuality();
	}
}
