/*
 * Animates the main application's loaded phases by stepping the simulator through every phase
 * marker, repeating for the number of loops set in the spin control. The worker thread sets the
 * selected phase and sleeps between steps. Slider, graph and view updates are queued onto the
 * event dispatch thread.
 */
package jmil.apps.spark4dct;

import java.awt.EventQueue;

import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILLogger;

class PlayThread extends Thread
{

    SPARK4DCT mainRef = null;
    int iNum;
    String sDirectory;
    ProgressDialog pdDialog = null;

    PlayThread(SPARK4DCT fourDCTApp)
    {
        mainRef = fourDCTApp;
    }

    @Override
    public void run()
    {

        // The spinner value is read again before every pass, so a change made while playing alters
        // how many passes remain.
        for (int loop = 0; loop < (Integer) mainRef.spinPlayTimes.getValue(); loop++)
        {
            for (int i = 0; i < mainRef.simulator.oOptions.iPhaseMarkerCount; i++)
            {
                try
                {
                    // Each step lasts half the average period split over the markers; for example
                    // a dAvPeriod of 4000 with 10 markers gives 200 ms per step, so one pass takes
                    // 2000 ms. An interrupt only cuts the current step short.
                    Thread.sleep((int) (mainRef.simulator.dRPMData.dAvPeriod / (double) mainRef.simulator.oOptions.iPhaseMarkerCount / 2.0));
                } catch (InterruptedException ex)
                {
                }
                mainRef.simulator.setSelectedPhase(i);
                // The slider counts phases from 1, so phase index i is shown as i + 1.
                final int iSliderValue = i + 1;

                EventQueue.invokeLater(new Runnable()
                {
                    public void run()
                    {
                        mainRef.sliderImagePreview.setValue(iSliderValue);
                        mainRef.rpmGraph.setPickedImageSeries();
                        mainRef.sliderImagePreview.paintImmediately(0, 0, mainRef.sliderImagePreview.getWidth(), mainRef.sliderImagePreview.getHeight());
                        try
                        {
                            mainRef.refreshViewsLoad();
                        } catch (Exception ex)
                        {
                            // A refresh failure is logged, and sliderMouseRelease still runs for
                            // this step.
                            JMILLogger.pushMessageNF("Could not refresh Views.");
                        }
                        mainRef.sliderMouseRelease();
                    }
                });
            }
        }

    }
}
