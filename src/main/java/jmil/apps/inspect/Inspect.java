/*
 * Applet that shows CT data in a single panel and moves it between local directories, DICOM
 * servers and a couch replacement view. init builds the menu on the event dispatch thread, creates
 * a temporary directory, loads the configuration and server list, and can open two streamed
 * volumes as base plus overlay from applet parameters. Open loads a chosen DICOM directory
 * directly on the event thread. Download, Save and Upload each hand a named InspectThreads worker
 * to the shared ProgressDialog, and that worker calls back into downloadCTSet, saveCTSet or
 * uploadCTSet. Every new view replaces the only child of backGround, and destroy deletes the
 * temporary directory.
 */
package jmil.apps.inspect;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.tree.DefaultMutableTreeNode;

import jmil.ct.CTVolume;
import jmil.ct.CTVolumeStreamingImage;
import jmil.ct.utils.ReplaceCouch;
import jmil.ct.utils.ReplaceCouchList;
import jmil.ct4d.CT4DSet;
import jmil.dicom.DICOMDirectoryParser;
import jmil.dicom.DICOMNETUtils;
import jmil.dicom.DICOMReplaceString;
import jmil.dicom.DICOMUtils;
import jmil.dicomproxy.DICOMClient;
import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.gui.dialogs.QueryChoser;
import jmil.gui.dialogs.SeriesChooser;
import jmil.gui.dialogs.UploadChoser;
import jmil.gui.view.VolumeView4DPanel;
import jmil.gui.view.VolumeViewPanel;
import jmil.gui.view.VolumeViewPanelReplace;
import jmil.information.SeriesInformation;
import jmil.net.ServerInfo;
import jmil.net.ServerList;
import jmil.utils.ConfigFile;
import jmil.utils.ErrorManager;
import jmil.utils.FileAndDirUtilities;
import jmil.utils.JMILException;

import org.dcm4che2.tool.dcmqr.DcmQR;

/**
 * Loads a CTVolume by using different ways (URL, File, DICOM Directories etc.)
 * and displays it.
 */
public class Inspect extends Applet {

    /**
     * Root temporary directory made in init. Download and upload subdirectories are created inside
     * it, and destroy deletes it with everything below.
     */
    File tempDir = null;
    /**
     * DICOM servers offered by the query and upload choosers, which are only given the list when
     * it holds at least one server.
     */
    ServerList sServ = null;
    /**
     * Shared by all jobs, and its jpBar is passed to the proxy download. It is volatile so the
     * dialog set at the end of init is seen by the worker threads.
     */
    protected volatile ProgressDialog pdDialog = null;
    /**
     * Couch chosen by the user on first use. Later setups reuse it without asking again, though
     * its data is loaded each time.
     */
    ReplaceCouch theCouch = null;
    ConfigFile cfgFile = new ConfigFile();
    /**
     * Read from the configuration in init. Only the value 1 makes downloadSeries go through the
     * DICOM proxy.
     */
    int iDicomProxyAvailable = 0;
    private JMenuItem Download;
    protected JMenu File;
    private JMenu NoClinicDiclaimer;
    private JMenuItem Open;
    private JMenuItem Save;
    private JMenuItem Upload;
    protected JPanel backGround;
    private JPopupMenu.Separator jSeparator1;
    private JMenuBar mainMenu;

    /**
     * The UI, configuration and server list are set up inside invokeAndWait. The progress dialog
     * and the applet parameters are handled afterwards, on the calling thread.
     */
    @Override
    public void init() {
        //setup the main UI (i.e. JMenu's, Layout)
        try {
            // invokeAndWait runs the setup on the event dispatch thread and blocks until it is
            // done, so backGround and the configuration exist before the code after this call uses
            // them.
            EventQueue.invokeAndWait(new Runnable() {

                @Override
                public void run() {
                    // Must run first, because it creates backGround and mainMenu, which the rest
                    // of this block uses.
                    initComponents();
                    try {

                        UIManager.setLookAndFeel("com.sun.java.swing.plaf.nimbus.NimbusLookAndFeel");

                    } catch (ClassNotFoundException ex) {

                    } catch (InstantiationException ex) {

                    } catch (IllegalAccessException ex) {

                    } catch (UnsupportedLookAndFeelException ex) {

                    }

                    //initialize the temprary directory
                    tempDir = FileAndDirUtilities.createTempDir("Inspect", "");
                    //initialize the VolumeViewPanel
                    VolumeViewPanel vvp = new VolumeViewPanel();
                    // This empty panel gives backGround a child at index 0 from the start, which
                    // the Save and Upload handlers read.
                    vvp.setBackground(Color.white);
                    //load the configuration file
                    if (loadConfigFile() != 0) {
                    }
                    System.out.println("Cfg File succesfully loaded.");

                    //read the DICOM proxy availability flag
                    iDicomProxyAvailable = ((Integer) cfgFile.getValue("DicomProxyAvailable")).intValue();

                    //load the ServerList from existing configuration file
                    sServ = new ServerList(cfgFile.getString("DICOMServerListURL"));
                    //set the logo and background image of the VolumeViewPanel
                    vvp.setLogoURL(cfgFile.getString("LogoURL"));
                    vvp.setLogoFilename("file:/home/devuser/NetBeansProjects/JMIL/cfgs/RepCouch/couchlogo.gif");
                    //add the VolumeViewPanel to the background
                    backGround.add(vvp);

                    //if loading the server list failed, fall back to the default list
                    if (sServ == null) {
                        sServ = new ServerList("file:/home/devuser/NetBeansProjects/JMIL/cfgs/dicomservers.txt");
                    } else if (sServ.getServerCount() == 0) {
                        // A list with no servers is replaced by the one read from the fixed
                        // fallback file.
                        sServ = new ServerList("file:/home/devuser/NetBeansProjects/JMIL/cfgs/dicomservers.txt");
                    }
                    System.out.println("Initialization finished.");


                    // The menu goes on the NORTH side of the BorderLayout set by initComponents,
                    // with backGround already at CENTER.
                    add(mainMenu, BorderLayout.NORTH);
                }
            });
        } catch (Exception ex) {
            // An exception thrown inside the runnable reaches here wrapped by invokeAndWait. It is
            // only printed, and init carries on with the progress dialog and the parameters.
            ex.printStackTrace();
        }

        //setup the Progress Dialog for DICOM downloads
        Frame toUse = (Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, this);
        // The owner is the enclosing Frame that SwingUtilities finds, or null when the applet has
        // none.
        pdDialog = new ProgressDialog(toUse, "Inspect");
        System.out.println("Initialization finished completely.");
        /*Handele (Parse) Parameters given by the Applet*/
        //Session ( i.e. View or Review existing Overlay)
        String sSess = getParameter("paramSession");
        //Check if a session was given
        if (sSess != null && sSess.equals("review")) {
            //if so check if there were two parameters
            //given specifying the location of the input directories
            String sReviewDirOrig = getParameter("paramReviewDirOrig");
            // The "review" session needs both URLs. With either one missing, nothing further is
            // loaded.
            String sReviewDirOver = getParameter("paramReviewDirOver");
            //two parameters were given
            if (sReviewDirOrig != null && sReviewDirOver != null) {
                //load both data sets
                try {
                    // The first volume is the base image, and the second is added to its panel as
                    // an overlay. An IOException while loading either one leaves the placeholder
                    // panel shown, since backGround is only changed after both loads.
                    CTVolumeStreamingImage cttv = new CTVolumeStreamingImage();
                    cttv.loadFromURL(sReviewDirOrig);
                    CTVolumeStreamingImage cttv2 = new CTVolumeStreamingImage();
                    cttv2.loadFromURL(sReviewDirOver);
                    VolumeViewPanel vvp = new VolumeViewPanel(cttv);
                    vvp.addOverlay(cttv2);
                    //link the image to the VolumeViewPanel so that
                    //it will be updated if newly downloaded slices
                    //come in
                    cttv.setStreamingListener(vvp);

                    //remove the VolumeViewPanel from the GUI
                    //and update it on the background to make
                    //it visible for the user
                    backGround.removeAll();
                    backGround.add(vvp);
                    backGround.doLayout();
                    vvp.setCutPlane(0);
                    try {
                        vvp.updateImage();
                    } catch (Exception ex) {
                        // An update failure is logged, and the new panel stays in place.
                        Logger.getLogger(Inspect.class
                                .getName()).log(Level.SEVERE, null, ex);
                    }
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Deletes tempDir together with every downloaded or written series below it.
     */
    @Override
    public void destroy() {
        if (tempDir != null) {
            //delete the temporary directory
            if (deleteDir(tempDir) == false) {
                System.out.println("Deleting temp directory failed!");
            } else {

                // tempDir is cleared only after a successful delete, so a further call tries again
                // with the same directory.
                tempDir = null;
            }
        }
    }

    /**
     * Registers six options with their types and defaults, then loads the fixed local file first
     * and the inspectcfg.txt beside the applet's code base second.
     */
    int loadConfigFile() {
        cfgFile.registerOption("DICOMServerListURL", ConfigFile.OPTIONTYPE_STRING, "file:/");
        cfgFile.registerOption("LogoURL", ConfigFile.OPTIONTYPE_STRING, "file:/");
        // DicomProxyAvailable and DicomProxyPort are registered as ints with Integer defaults,
        // which is why init and downloadSeries cast their values to Integer.
        cfgFile.registerOption("DicomProxyAvailable", ConfigFile.OPTIONTYPE_INT, Integer.valueOf(0));
        cfgFile.registerOption("DicomProxyIP", ConfigFile.OPTIONTYPE_STRING, "0.0.0.0");
        cfgFile.registerOption("DicomProxyPort", ConfigFile.OPTIONTYPE_INT, Integer.valueOf(0));
        cfgFile.registerOption("CouchReplaceListURL", ConfigFile.OPTIONTYPE_STRING, "file:/");
        int iRes1 = cfgFile.loadFromURL("file:/home/devuser/NetBeansProjects/JMIL/cfgs/Inspect/inspectcfg.txt");
        // The second source is built by appending the file name to the code base URL string.
        String sFullURL = getCodeBase() + "inspectcfg.txt";
        int iRes2 = cfgFile.loadFromURL(sFullURL);
        // Failure is reported only when the two results sum below -1. For example, -1 and -1 give
        // -2 and return -1, while -1 from one source with 0 from the other gives -1 and returns 0.
        if ((iRes1 + iRes2) < -1) {
            return -1;
        }
        return 0;
    }

    /**
     * Delegates to FileAndDirUtilities. destroy uses the boolean result to decide whether to clear
     * tempDir.
     */
    public static boolean deleteDir(File dir) {
        return FileAndDirUtilities.deleteDir(dir);
    }

    /**
     * Builds the File menu (Open, Download, a separator, Save, Upload) and a second menu holding
     * only the not-for-clinical-use label, then puts backGround at CENTER. The menu bar itself is
     * added later by init.
     */
    protected void initComponents() {

        mainMenu = new JMenuBar();
        File = new JMenu();
        Open = new JMenuItem();
        Download = new JMenuItem();
        jSeparator1 = new JPopupMenu.Separator();
        Save = new JMenuItem();
        Upload = new JMenuItem();
        NoClinicDiclaimer = new JMenu();
        backGround = new JPanel();

        mainMenu.setBackground(new Color(254, 254, 254));

        File.setBackground(new Color(254, 254, 254));
        File.setText("File");

        Open.setBackground(new Color(254, 254, 254));
        Open.setText("Open");
        // Each item forwards to its handler. Open loads directly on the event thread, while the
        // other three start a worker job.
        Open.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                OpenActionPerformed(evt);
            }
        });
        File.add(Open);

        Download.setBackground(new Color(254, 254, 254));
        Download.setText("Download");
        Download.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                DownloadActionPerformed(evt);
            }
        });
        File.add(Download);
        File.add(jSeparator1);

        Save.setBackground(new Color(254, 254, 254));
        Save.setText("Save");
        Save.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                SaveActionPerformed(evt);
            }
        });
        File.add(Save);

        Upload.setBackground(new Color(254, 254, 254));
        Upload.setText("Upload");
        Upload.addActionListener(new ActionListener() {

            public void actionPerformed(ActionEvent evt) {
                UploadActionPerformed(evt);
            }
        });
        File.add(Upload);

        mainMenu.add(File);

        NoClinicDiclaimer.setText("- NOT FOR CLINICAL USE -");
        NoClinicDiclaimer.setActionCommand("-PROGRAM NOT FOR CLINICAL USE -");
        mainMenu.add(NoClinicDiclaimer);

        setLayout(new BorderLayout());

        backGround.setBackground(new Color(254, 254, 254));
        // GridLayout(1, 0) means one row with as many columns as there are children. Each view is
        // added after removeAll, so that single view fills the whole panel.
        backGround.setLayout(new GridLayout(1, 0));
        add(backGround, BorderLayout.CENTER);
    }

    /**
     * The progress dialog is positioned and titled, but loadDataSet runs on the event thread
     * without showing it. Any load error propagates here and is shown with its message.
     */
    protected void OpenActionPerformed(ActionEvent evt) {
        pdDialog.setLocationRelativeTo(this);
        pdDialog.setTitle("Open CT Set");
        try {
            loadDataSet();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, "Loading dataset failed."+e.getMessage());
        }
    }

    /**
     * Keeps asking until the user enters a non-negative integer, suggesting the old number plus
     * 100; for example, old series 3 suggests 103. Returns -1 when the dialog is cancelled, and
     * every caller treats a negative result as abort.
     */
    private int askForSeriesNumber(int iOldNumber) {
        String answer = null;
        int firstNumber = 0;
        while (answer == null) {
            answer = (String) JOptionPane.showInputDialog(this,
                    "Please choose a new series number.\n"
                    + " The old series number was " + iOldNumber + ".",
                    "New Series Number", JOptionPane.INFORMATION_MESSAGE, null, null, iOldNumber + 100);
            if (answer == null) {
                return -1;
            }
            try {
                firstNumber = Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                // Non-numeric text clears answer, so the loop asks again.
                answer = null;
            }
            // Negative numbers are rejected the same way, while 0 is accepted.
            if (firstNumber < 0) {
                answer = null;
            }
        }

        return firstNumber;
    }

    /**
     * Save(Upload) the current CTVolume
     */
    private void SaveActionPerformed(ActionEvent evt) {
        // Relies on backGround having the current view as its child at index 0.
        VolumeViewPanel vvp = (VolumeViewPanel) backGround.getComponent(0);
        //only a CT set shown with the replacement couch is saved
        if (!(vvp instanceof VolumeViewPanelReplace)) {
            return;
        }
        CTVolume ctv = (CTVolume) vvp.getCTImageSource();
        // Without a loaded volume there is nothing to write, so no job is started.
        if (ctv == null) {
            return;
        }
        VolumeViewPanelReplace vvpr = (VolumeViewPanelReplace) backGround.getComponent(0);
        // The warning prompt runs on the event thread, before the job starts.
        vvpr.promptOutOfBoundsWarning();
        // The job name must be one that InspectThreads checks for. "saving" leads to saveCTSet on
        // the worker thread.
        runJob("Save CT Set", newWorker("saving"));
    }

    private void DownloadActionPerformed(ActionEvent evt) {
        // Download needs no current view. The worker calls downloadCTSet, which replaces the view
        // only when it succeeds.
        runJob("Download CT Set", newWorker("downloading"));
    }

    /**
     * Makes the same checks as Save, then starts the "uploading" job. InspectThreads runs
     * uploadCTSet for any name other than downloading or saving.
     */
    private void UploadActionPerformed(ActionEvent evt) {
        VolumeViewPanel vvp = (VolumeViewPanel) backGround.getComponent(0);
        //only a CT set shown with the replacement couch is uploaded
        if (!(vvp instanceof VolumeViewPanelReplace)) {
            return;
        }
        CTVolume ctv = (CTVolume) vvp.getCTImageSource();
        if (ctv == null) {
            return;
        }
        VolumeViewPanelReplace vvpr = (VolumeViewPanelReplace) backGround.getComponent(0);
        vvpr.promptOutOfBoundsWarning();
        runJob("Upload New Couch CT Set", newWorker("uploading"));
    }

    /**
     * The worker thread of a job ("downloading", "saving" or "uploading")
     */
    protected Thread newWorker(String sJob) {
        // The worker is created but not started here. runJob passes it to the progress dialog.
        return new InspectThreads(this, pdDialog, sJob);
    }

    /**
     * Runs a job's worker while the progress dialog with that title is shown
     */
    protected void runJob(String sTitle, Thread thWorker) {
        // Position and title are set before showWhileRunning receives the worker. InspectThreads
        // hides the dialog itself when its job ends.
        pdDialog.setLocationRelativeTo(this);
        pdDialog.setTitle(sTitle);
        pdDialog.showWhileRunning(thWorker);
    }

    /**
     * Asks for a directory to save the current CTVolume to, without progress
     * dialog
     */
    public void saveCTSet() throws IOException, JMILException {
        // Runs on the worker thread of a "saving" job and reads the current view from backGround
        // index 0.
        VolumeViewPanel vvp = (VolumeViewPanel) backGround.getComponent(0);
        CTVolume ctv = (CTVolume) vvp.getCTImageSource();
        if (ctv == null) {
            try {
                // With no volume it waits 100 ms and returns, after which the worker hides the
                // progress dialog.
                Thread.sleep(100);
            } catch (InterruptedException ie) {
            }
            return;
        }
        // The cast assumes a replace view, which SaveActionPerformed checks before starting this
        // job.
        VolumeViewPanelReplace vvpr = (VolumeViewPanelReplace) backGround.getComponent(0);
        int iOldSeries = 0;
        try {
            // The suggested number comes from the first slice's DICOM file. If that file cannot be
            // read, the old number stays 0 and 100 is suggested.
            iOldSeries = DICOMUtils.getSeriesNumberFromDICOM(ctv.getSlice(0).getDICOMFilename());
        } catch (IOException ex) {
        }
        int iSeriesNumber = askForSeriesNumber(iOldSeries);
        // A cancelled series prompt ends the job before any directory is asked for.
        if (iSeriesNumber < 0) {
            return;
        }
        JFileChooser fc2 = new JFileChooser();
        fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc2.setAcceptAllFileFilterUsed(false);
        // Cancelling the directory chooser writes nothing.
        if (fc2.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            saveNewCouchCTSet(vvpr, fc2.getSelectedFile(), iSeriesNumber);
        }
    }

    /**
     * Writes the current CTVolume with the couch replaced as placed in the
     * VolumeViewPanelReplace, as a new series, to a directory
     */
    protected ArrayList<DICOMReplaceString> saveNewCouchCTSet(VolumeViewPanelReplace vvpr, File dir, int iSeriesNumber) throws IOException, JMILException {
        // Every slice gets the couch image part placed at the panel's replace position, with the
        // couch data, resolution and size, and is written to dir under the new series number.
        return ((CTVolume) vvpr.getCTImageSource()).replaceImagePartForAllSlicesAirBelow(vvpr.getReplacePosX(), vvpr.getReplacePosY(),
                vvpr.getReplaceData(), vvpr.getReplaceResX(), vvpr.getReplaceResY(), vvpr.getReplaceSizeX(), vvpr.getReplaceSizeY(),
                dir.getAbsolutePath(), iSeriesNumber, false, true);
    }

    /**
     * Sends the current CTVolume with the replaced couch, as a new series, to
     * a chosen server
     */
    public void uploadCTSet() throws IOException, JMILException {
        // An IOException while reading the old series number propagates to the worker, which shows
        // it in an error dialog.
        VolumeViewPanelReplace vvpr = (VolumeViewPanelReplace) backGround.getComponent(0);
        int iSeriesNumber = askForSeriesNumber(DICOMUtils.getSeriesNumberFromDICOM(((CTVolume) vvpr.getCTImageSource()).getSlice(0).getDICOMFilename()));
        if (iSeriesNumber < 0) {
            return;
        }
        // The new series is written to a fresh subdirectory of tempDir and sent from there. It
        // stays there until destroy deletes tempDir, even when the server choice is cancelled.
        File newTemp = FileAndDirUtilities.createTempSubDir("upload", tempDir);
        saveNewCouchCTSet(vvpr, newTemp, iSeriesNumber);
        Frame toUse = (Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, this);
        UploadChoser uc = new UploadChoser(toUse, "Choose Upload Server", "Please choose the server to upload the new CT set to.");
        // Without servers, the chooser gets no list.
        if (sServ.getServerCount() > 0) {
            uc.setServerList(sServ);
        }
        uc.setModal(true);
        uc.setVisible(true);
        if (uc.isCompleted()) {
            // The whole temporary directory is sent to the chosen server.
            DICOMNETUtils.sendFiles(uc.getSelectedServer(), newTemp.getAbsolutePath());
        }
    }

    /**
     * Runs on the event thread from the Open item. It asks for a directory, scans it for series
     * and shows one series, or a 4D set, in a new panel.
     */
    public void loadDataSet() throws IOException, JMILException {
        JFileChooser fc2 = new JFileChooser();

        fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc2.setAcceptAllFileFilterUsed(false);

        int returnValue = fc2.showOpenDialog(this);

        if (returnValue == JFileChooser.APPROVE_OPTION) {
            // The number of series the parser reports selects one of three branches: several,
            // none, or exactly one.
            DICOMDirectoryParser dcm = new DICOMDirectoryParser(fc2.getSelectedFile().getAbsolutePath(), true);
    		int iSelectedIndex = 0;
            if (dcm.getSeriesInformations().size() > 1)
            {
                dcm.getPreSortedSeriesInformations();
                // With several series the user picks a tree node. Cancelling leaves the current
                // view unchanged.
                SeriesChooser sc = new SeriesChooser(null, "Please select one of the found Series", dcm, true);
                sc.setVisible(true);
                if (sc.isCompleted() == false) {
                    return;
                }
                DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) sc.getLastSelectedElement();
                // getDepth is 0 for a leaf, so a node with children is loaded as a 4D set. Each
                // child's series becomes one file list, in child order.
                if (dmt.getDepth() > 0) {
                    try {
			System.out.println("This is a 4DCT");
                        ArrayList<ArrayList<File>> filesi = new  ArrayList<ArrayList<File>>();
                        for (int i = 0; i < dmt.getChildCount(); i++) {
                            DefaultMutableTreeNode dmt2 = (DefaultMutableTreeNode) dmt.getChildAt(i);
                            SeriesInformation si = (SeriesInformation) dmt2.getUserObject();
                            filesi.add(dcm.getFilesBySeriesInformation(si));
                        }
                        CT4DSet ctv = new CT4DSet();
                        ctv.loadFromFileLists(filesi);
                        VolumeView4DPanel vvp = new VolumeView4DPanel(ctv);
                        backGround.removeAll();
                        backGround.add(vvp);
                        backGround.doLayout();
                        vvp.updateImage();
                    } catch (Exception ex) {
                        // Any failure while loading or showing the 4D set is shown in an error
                        // dialog. If it happens before removeAll, the old view remains.
                        ErrorDialog.promtException(ex, this);
                    }
                } else 
		{
		        System.out.println("CT");
                    // A leaf's user object is the chosen series itself.
                    SeriesInformation si = (SeriesInformation) dmt.getUserObject();
                    CTVolume cttv = new CTVolume();
                    cttv.loadFromFileList(dcm.getFilesBySeriesInformation(si));
                    // Both loads happen before the view is replaced, so a failure here propagates
                    // to OpenActionPerformed with the old view still shown.
                    cttv.loadRawData();
                    VolumeViewPanel vvp = new VolumeViewPanel(cttv);
                    backGround.removeAll();
                    backGround.add(vvp);
                    backGround.doLayout();
                    try {
                        vvp.updateImage();
                    } catch (Exception ex) {
                        ErrorDialog.promtException(ex, this);
                    }
                }
            } else if (dcm.getSeriesInformations().isEmpty()) {
                // An empty result only shows a message, and the old view stays.
                JOptionPane.showMessageDialog(this, "No DICOM data found in the selected directory");
            } else {
                CTVolume cttv = new CTVolume();
                // With exactly one series, it is loaded without asking.
                cttv.loadFromFileList(dcm.getFilesByIndex(0));
                cttv.loadRawData();
                VolumeViewPanel vvp = new VolumeViewPanel(cttv);

        //remove the VolumeViewPanel from the GUI
        //and update it on the background to make
        //it visible for the user
                backGround.removeAll();
                backGround.add(vvp);

                backGround.doLayout();
                try {
                    vvp.updateImage();
                } catch (Exception ex) {
                    ErrorDialog.promtException(ex, this);
                }
            }

        }
    }

    /**
     * Reads the couch list from CouchReplaceListURL. With none it records an error and returns
     * null, with one it returns that couch without asking, and with several it asks, preselecting
     * the first.
     */
    ReplaceCouch chooseCouch() {
        String sURL = cfgFile.getString("CouchReplaceListURL");
        ReplaceCouchList rcl = new ReplaceCouchList(sURL);
        if (rcl.size() == 0) {
            ErrorManager.addErrorInf("No couch found at given URL please check config file.");
            return null;
        }
        ReplaceCouch chosen = null;
        if (rcl.size() > 1) {
            ReplaceCouch[] strA = rcl.toArray();
            chosen = (ReplaceCouch) JOptionPane.showInputDialog(this,
                    "Please choose a couch from the list.",
                    "Choose Couch",
                    JOptionPane.QUESTION_MESSAGE,
                    null,
                    strA,
                    strA[0]);
            // Cancelling the choice dialog returns null, which setupReplacementCouch reports as no
            // couch found.
            return chosen;
        } else if (rcl.size() == 1) {
            return rcl.getReplaceCouch(0);
        }
        return null;
    }

    /**
     * In charge of choosing a replace couch, loading and displaying it.
     */
    int setupReplacementCouch(VolumeViewPanelReplace vvpr) {
        //get the replacement couch
        if (theCouch == null) {
            // A couch is chosen only while theCouch is null, so every later setup reuses the first
            // choice.
            theCouch = chooseCouch();
        }
        if (theCouch == null) {
            ErrorManager.addErrorInf("Could not find any couches to replace.");
            return -1;
        }
        try {
            // Data is loaded on every setup, even for a reused couch. A nonzero result or an
            // IOException both return -1, with an error recorded for the caller to show.
            if (theCouch.loadData() != 0) {
                ErrorManager.addErrorInf("Could not load the couch data.");
                return -1;
            }
        } catch (IOException ex) {
            ErrorManager.addErrorInf("Could not load the couch data.");
            return -1;
        }
        // Only a loaded couch is handed to the panel, and 0 tells the caller it is ready.
        vvpr.setReplaceCouch(theCouch);
        return 0;
    }

    /**
     * Downloads a new CTVolume based on the user selected matching keys
     */
    public void downloadCTSet() throws IOException {

        try {
            // A null directory means the query was cancelled or the download failed and was
            // already reported.
            File newTemp = downloadSeries("ctVolume");
            if (newTemp == null) {
                return;
            }

            CTVolume ctv = new CTVolume(false);

            // A nonzero result means the downloaded files could not be loaded. The error is
            // recorded and shown here, and the old view stays.
            if (ctv.loadFromDICOMDirectory(newTemp.getAbsolutePath()) != 0) {
                ErrorManager.addErrorInf("Could not load the downloaded CT set.");
                ErrorManager.showErrorDialog(this);
                return;
            } //finished loading the required data

            showCTSetWithCouch(ctv);
        } catch (JMILException ex) {
            // A JMILException from the download, such as a failed proxy transfer, is shown here.
            // An IOException goes on to the worker.
            ErrorDialog.promtException(ex, this);
        }
    }

    /**
     * Downloads the series matching the user selected keys to a new temporary
     * directory
     * @return the directory, null if cancelled or failed
     */
    protected File downloadSeries(String sTempName) throws IOException, JMILException {
        // The query chooser is modal, so setVisible blocks until the user finishes or cancels.
        Frame toUse = (Frame) SwingUtilities.getAncestorOfClass(java.awt.Frame.class, this);
        QueryChoser qch = new QueryChoser(toUse, "Query DICOM Data", false);

        if (sServ.getServerCount() > 0) {
            qch.setServerList(sServ);
        }
        qch.setModal(true);
        qch.setVisible(true);
        if (qch.isCompleted() == false) {
            return null;
        }
        // Each download gets its own subdirectory of tempDir named from sTempName. If it cannot be
        // created, the user must pick a local directory instead.
        File newTemp = FileAndDirUtilities.createTempSubDir(sTempName, tempDir);
        if (newTemp == null) {
            //ask the user if create a new temporary directory failed for
            //whatever reason
            JOptionPane.showMessageDialog(this, "Error: Could not create temporary directory!\nPlease chose local directory to download the data to.");
            JFileChooser fc2 = new JFileChooser();
            fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
            fc2.setAcceptAllFileFilterUsed(false);
            int returnValue = fc2.showSaveDialog(this);
            if (returnValue != JFileChooser.APPROVE_OPTION) {
                return null;
            }
            newTemp = fc2.getSelectedFile();
        }
        // Proxy download happens only when the config flag is exactly 1.
        if (iDicomProxyAvailable == 1) {
            try {
                // The local node is described by the title JMIL plus the local IP with its dots
                // removed, that IP and port 4006. The proxy address and port come from the
                // configuration, and the pdDialog progress bar is passed along.
                DICOMClient.downloadWithDICOMProxy(qch.getSelectedServer(), new ServerInfo("JMIL" + DICOMNETUtils.getIP().replace(".", ""), DICOMNETUtils.getIP(), 4006), qch.getMatchingKeys(), qch.getMatchings(), InetAddress.getByName(cfgFile.getString("DicomProxyIP")), (Integer) cfgFile.getValue("DicomProxyPort"), newTemp.getAbsolutePath(), pdDialog.jpBar);
            } catch (IOException ex1) {
                // A proxy failure becomes a JMILException, which downloadCTSet shows.
                throw new JMILException("Could not download selected CT set with DICOM Proxy.", ex1);
            }
        } else {
            try {
                // Without the proxy, DICOMNETUtils.get is tried first. Any exception from it
                // switches to retrieve at series level, with the same local title and port 4006.
                DICOMNETUtils.get(qch.getSelectedServer(), newTemp.getAbsolutePath(),
                        qch.getMatchingKeys(), qch.getMatchings());
            } catch (Exception e) {
                System.out.println("JMIL" + DICOMNETUtils.getIP().replace(".", ""));
                if (DICOMNETUtils.retrieve("JMIL" + DICOMNETUtils.getIP().replace(".", ""), 4006, DcmQR.QueryRetrieveLevel.SERIES, qch.getSelectedServer(), newTemp.getAbsolutePath(),
                        qch.getMatchingKeys(), qch.getMatchings()) == null) {
                    // Only a null result from retrieve counts as failure. In that case the error
                    // is shown and null is returned.
                    ErrorManager.addErrorInf("Could not download selected CT set with C-GET nor C-MOVE.");
                    ErrorManager.showErrorDialog(this);
                    return null;
                }
            }
        }
        // The directory may be one the user chose when the temporary subdirectory could not be
        // created.
        return newTemp;
    }

    /**
     * Shows the CTVolume with the replacement couch, which the arrow keys and
     * the mouse move
     */
    protected void showCTSetWithCouch(CTVolume ctv) {
        // All key listeners of the applet are removed first, so earlier replace views stop
        // receiving keys before the new view is registered below.
        KeyListener[] key =
                this.getKeyListeners();

        for (int i = 0; i < key.length; i++) {
            this.removeKeyListener(key[i]);
        }

        //display the newly downloaded image in the GUI
        VolumeViewPanelReplace vvp = new VolumeViewPanelReplace(ctv);
        // If no couch can be set up, the error is shown and the method returns before backGround
        // is touched, leaving the previous view displayed.
        if (setupReplacementCouch(vvp) != 0) {
            ErrorManager.addErrorInf("Could not setup couch.");
            ErrorManager.showErrorDialog(this);
            return;
        }
        backGround.removeAll();
        backGround.add(vvp);
        try {
            vvp.updateImage();
        } catch (Exception ex) {
            // An update failure is only printed, and the view is still installed.
            System.out.println("Could not update image");
        }

        // The panel listens to the applet's keys, and requestFocus then gives it the focus so the
        // arrow keys move the couch.
        this.addKeyListener(vvp);
        backGround.doLayout();
        vvp.requestFocus();
        vvp.repaint();
    }
}
