/*
 * Background thread that loads RPM data through the main application onto the progress bar, shows
 * an error dialog on a nonzero result, and always hides the progress dialog afterwards.
 */
package jmil.apps.spark4dct;

import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.ErrorManager;

class LoadRPMThread extends Thread
{

    SPARK4DCT fdctRef;
    ProgressDialog pdDialog;

    LoadRPMThread(SPARK4DCT fourDCTApp, ProgressDialog pd)
    {
        fdctRef = fourDCTApp;
        pdDialog = pd;
    }

    @Override
    public void run()
    {
        if (fdctRef.loadRPMData(pdDialog.jpBar) != 0)
        {
            ErrorManager.showErrorDialog(fdctRef);
        }
        ProgressDialog.hideDialog(pdDialog);
    }
}
