/*
 * Worker thread that runs one Inspect job chosen by its name and shows that name on an
 * indeterminate progress bar. It reports an IOException or JMILException in an error dialog, then
 * resets the bar and hides the dialog.
 */
package jmil.apps.inspect;

import java.io.IOException;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILException;

/**
 * Worker thread of Inspect's jobs ("downloading", "saving" or "uploading"),
 * which hides the progress dialog when the job is done.
 */
public class InspectThreads extends Thread {

    Inspect mainRef = null;

    ProgressDialog pdDialog = null;

    String sJob;

    InspectThreads(Inspect inspect, ProgressDialog pd, String sJobName) {
        mainRef = inspect;
        pdDialog = pd;
        sJob = sJobName;
    }

    public void run() {
        pdDialog.jpBar.setIndeterminate(true);
        pdDialog.jpBar.setString(sJob);
        pdDialog.jpBar.setStringPainted(true);
        try {
            if (sJob.equals("downloading")) {
                mainRef.downloadCTSet();
            } else if (sJob.equals("saving")) {
                mainRef.saveCTSet();
            } else {
                mainRef.uploadCTSet();
            }
        } catch (IOException e) {
            ErrorDialog.promtException(e, mainRef);
        } catch (JMILException e) {
            ErrorDialog.promtException(e, mainRef);
        }
        // Reached after success or after a reported IOException or JMILException, so the dialog is
        // hidden in both cases.
        pdDialog.jpBar.setStringPainted(false);
        pdDialog.jpBar.setIndeterminate(false);
        ProgressDialog.hideDialog(pdDialog);
    }
}
