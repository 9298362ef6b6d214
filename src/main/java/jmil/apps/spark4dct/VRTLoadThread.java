package jmil.apps.spark4dct;

import java.io.FileNotFoundException;

import javax.swing.JFileChooser;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.rpm.RPMData;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;
import jmil.visionrt.VisionRTDataset;

/**
 * Thread class to load the VisionRT dataset from a directory.
 */
class VRTLoadThread extends Thread {

    /** Reference to the main frame */
    SPARK4DCT fdctRef;

    /** Reference to the progress bar dialog box */
    ProgressDialog pdDialog;

    /** Stores the VisionRT dataset directory */
    String sDirectory;

    /** 
     * Constructor.
     * @param fourDCTApp SPARK4DCT - reference to the main frame.
     * @param pd ProgressDialog - reference to the progress dialog
     * @param sFilename String - directory of the VisionRT dataset
     */
    VRTLoadThread(SPARK4DCT fourDCTApp, ProgressDialog pd, String sFilename) {
        fdctRef = fourDCTApp;
        pdDialog = pd;
        sDirectory = sFilename;
    }

    /** 
     * Run method
     */
    public void run() {
        try {
            //****************************
            // Load the VRTDataset
            //****************************
            fdctRef.simulator.vrtDS = new VisionRTDataset();
            // Any nonzero result counts as failure, and the VRT panel is then hidden.
            if (fdctRef.simulator.vrtDS.loadDataSetFromDirectory(sDirectory) != 0) {
                ErrorManager.addErrorInf("Couldn't load VisionRT dataset.");
                //	display error
                ErrorManager.showErrorDialog(fdctRef);
                //	remove the panel from display
                fdctRef.panelVRT.setVisible(false);
            } else {
                // Load the RPM file
                if (fdctRef.simulator.vrtDS != null) {
                    JFileChooser fc = new JFileChooser();
                    fc.setDialogTitle("Choose RPM file to correct VRT timestamps..");
                    int returnValue = fc.showOpenDialog(fdctRef);
                    // Choosing no RPM file skips the timestamp correction; the cine windows are
                    // still drawn from the uncorrected times.
                    if (returnValue == JFileChooser.APPROVE_OPTION) {
                        RPMData rpmData = new RPMData();
                        rpmData.loadFile(fc.getSelectedFile().getAbsolutePath());
                        fdctRef.simulator.vrtDS.correctTimeWithRPM(rpmData);
                    }
                    // display the time windows
                    fdctRef.rpmGraph.addTimeWindows(fdctRef.simulator.vrtDS
                            .getCineWindows(fdctRef.simulator));
                }

                //	display the panel with the loaded data set
                fdctRef.panelVRT.setVisible(true);
            }

        } catch (FileNotFoundException ex) {
            // Only a missing file is caught here, and it is reported as a missing RPM file.
            ErrorDialog.promtException(new JMILException(
                    "Could not find RPM file."), fdctRef);
        } finally {
            // Runs on every path, so the progress dialog closes after success, failure or a thrown
            // exception.
            ProgressDialog.hideDialog(pdDialog);
        }
    }
}
