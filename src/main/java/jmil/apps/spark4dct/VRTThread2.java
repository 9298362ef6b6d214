package jmil.apps.spark4dct;

import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.ErrorManager;

/**
 * Run VRT resorting thread object (second resort variant).
 */
class VRTThread2 extends Thread {

    /** Reference to the main frame */
    SPARK4DCT fdctRef;

    /** Reference to the progress bar dialog box */
    ProgressDialog pdDialog;

    /** Stores the thread starting point */
    double dStart;

    /** Stores the thread stopping point */
    double dStop;

    /** 
     * Constructor.
     * @param fourDCTApp SPARK4DCT - reference to the main frame.
     * @param pd ProgressDialog - reference to the progress dialog
     * @param iStarti double - starting point
     * @param iStopi double - stopping point
     */
    VRTThread2(SPARK4DCT fourDCTApp, ProgressDialog pd, double iStarti,
            double iStopi) {
        fdctRef = fourDCTApp;
        pdDialog = pd;
        dStart = iStarti;
        dStop = iStopi;
    }

    /** 
     * Run method resorts the slices
     */
    public void run() {
        try {
            // vrtResort2 is given the dialog's bar and reports its progress there directly.
            fdctRef.vrtResort2(pdDialog.jpBar, dStart, dStop);
        } catch (Exception ex) {
            // Every exception type ends in the same generic message, without the exception's
            // detail.
            ErrorManager.addErrorInf("Could not perform VRT resort.");
            ErrorManager.showErrorDialog(fdctRef);
        }
        // Runs after either outcome, so the progress dialog is always hidden.
        ProgressDialog.hideDialog(pdDialog);
    }
}
