/*
 * Runs the main application's PPMIList on a background thread. Any IOException or JMILException
 * message is added to the error manager and shown in an error dialog.
 */
package jmil.apps.spark4dct;

import java.io.IOException;

import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;

class PPMIThread extends Thread
{

    SPARK4DCT mainRef = null;
    int iNum;
    String sDirectory;
    ProgressDialog pdDialog = null;

    PPMIThread(SPARK4DCT fourDCTApp, ProgressDialog pd)
    {
        mainRef = fourDCTApp;
        pdDialog = pd;
    }

    @Override
    public void run()
    {

        try
        {
            mainRef.PPMIList();
        } catch (IOException e)
        {
            ErrorManager.addErrorInf(e.getMessage());
            ErrorManager.showErrorDialog(mainRef);
        } catch (JMILException e)
        {
            ErrorManager.addErrorInf(e.getMessage());
            ErrorManager.showErrorDialog(mainRef);
        } finally
        {
            // Runs on success and on failure alike, so the progress dialog never stays open after
            // the thread ends.
            ProgressDialog.hideDialog(pdDialog);
        }
    }
}
