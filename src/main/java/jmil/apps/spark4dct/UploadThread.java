package jmil.apps.spark4dct;

import java.io.IOException;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILException;

/**
 * Upload resorted 4DCT set thread object.
 */
class UploadThread extends Thread {

    /** Reference to the main frame */
    SPARK4DCT mainRef = null;

    /** Reference to the progress bar dialog box */
    ProgressDialog pdDialog = null;

    /** 
     * Constructor.
     * @param fourDCTApp SPARK4DCT - reference to the main frame.
     * @param pd ProgressDialog - reference to the progress dialog
     */
    UploadThread(SPARK4DCT fourDCTApp, ProgressDialog pd) {
        mainRef = fourDCTApp;
        pdDialog = pd;
    }

    /** Run method */
    public void run() {
        // The upload gives this thread no step count, so the bar only shows activity.
        pdDialog.jpBar.setIndeterminate(true);
        pdDialog.jpBar.setString("Uploading sorted slices.");
        pdDialog.jpBar.setStringPainted(true);
        try {
            // Runs off the event thread. IO and JMIL failures are shown to the user, and the
            // dialog is still closed afterwards.
            mainRef.uploadResorted4DCT();
        } catch (IOException ex) {
            ErrorDialog.promtException(ex, mainRef);
        } catch (JMILException ex) {
            ErrorDialog.promtException(ex, mainRef);
        }
        // The bar is returned to its plain state before the dialog is hidden.
        pdDialog.jpBar.setStringPainted(false);
        pdDialog.jpBar.setIndeterminate(false);
        ProgressDialog.hideDialog(pdDialog);
    }

}
