/*
 * Runs one Monte Carlo resort optimisation on the main application's simulator, passing it the
 * quality metric, the loop count and the number given at construction. Several such threads can
 * run at once and share the main application's aiThreadCount. Only the thread that brings the
 * count back to zero resets the cursor and progress bar, and it also hides the progress dialog
 * when asked to.
 */
package jmil.apps.spark4dct;

import java.awt.EventQueue;

import jmil.ct4d.CT4DSorter;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.ErrorManager;

class MontiThread extends Thread
{

    SPARK4DCT fdctRef = null;
    int iNum;
    ProgressDialog pdDialog = null;
    boolean bExitProgressDialog = true;
    int iLoops = 100;

    MontiThread(SPARK4DCT fourDCTApp, int i, ProgressDialog pd, boolean bexitProgressDialog, int iLoopsP)
    {
        fdctRef = fourDCTApp;
        iNum = i;
        pdDialog = pd;
        iLoops = iLoopsP;
        bExitProgressDialog = bexitProgressDialog;
    }

    @Override
    public void run()
    {
        // Incremented before any work so that a parallel thread finishing early cannot see zero
        // while this one is still running.
        fdctRef.aiThreadCount.incrementAndGet();

        if (pdDialog != null)
        {
            pdDialog.jpBar.setString("doing monte carlo opt resort");
            pdDialog.jpBar.setStringPainted(true);
        }
        try
        {
            CT4DSorter.optimizeResortMC(fdctRef.simulator, fdctRef.simulator.getQualityMetric(), iLoops, iNum);
        } catch (Exception ex)
        {
            ErrorManager.addErrorInf("Could not perform optimized Resort");
            ErrorManager.showErrorDialog(fdctRef);
        }
        {
            // Reached after a caught failure too, so a failed run still counts down. For example,
            // with three threads started the count goes 1, 2, 3, and only the decrement from 1 to
            // 0 does the cleanup.
            if (fdctRef.aiThreadCount.decrementAndGet() == 0)
            {
                // Cursor and progress bar resets are queued onto the event dispatch thread.
                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        fdctRef.setCursor(null);
                        if (pdDialog != null)
                        {
                            pdDialog.jpBar.setValue(0);
                            pdDialog.jpBar.setStringPainted(false);
                        }
                    }
                });
                if (bExitProgressDialog == true && pdDialog != null)
                {
                    ProgressDialog.hideDialog(pdDialog);
                }
            }
        }

    }
}
