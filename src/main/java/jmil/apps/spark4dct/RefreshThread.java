/*
 * Keeps the slice quality label and RPM graph current while background workers run, by polling the
 * counter aiThreadCount shared through the main SPARK4DCT object. Each pass sleeps one second and
 * then, on the Swing event thread, averages dSliceQuality over the amplitude markers and couch
 * positions. When the metric is restricted to the ROI and an ROI exists, only the ROI's involved
 * positions are used. It shows the mean with its matching color and three decimals, then calls
 * sliderMouseRelease and setPickedImageSeries. Once the counter reads zero the same update runs
 * one last time and run returns.
 */
package jmil.apps.spark4dct;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

import jmil.ct4d.quality.CT4DQuality;
import jmil.gui.dialogs.ProgressDialog;

// RefreshThread
// Thread used to periodically refresh the slice quality display while worker threads are running
class RefreshThread extends Thread {
    SPARK4DCT mainRef = null;
    int iNum;
    String sDirectory;
    ProgressDialog pdDialog = null;

    RefreshThread(SPARK4DCT fourDCTApp) {
        mainRef = fourDCTApp;
    }
    
    public void run() {

        while (true) {
            
            // When the shared worker counter has dropped to zero, the display is refreshed one
            // last time and the loop ends; because this check comes before the sleep, a thread
            // started with no workers running refreshes once and exits at once.
            if (mainRef.aiThreadCount.get() == 0) {
                
                // invokeAndWait runs the update on the Swing event thread, where the label and
                // graph must be touched, and blocks this thread until it is done so refreshes
                // never queue up; both checked exceptions are ignored.
                try {EventQueue.invokeAndWait(new Runnable() {public void run() {
                    
                    int iGroupCount = mainRef.simulator.getCouchPositionCount();
                    int iStart = 0;
                    int iStop = mainRef.simulator.getCouchPositionCount()-1;
                    
                    if (mainRef.simulator.getQualityMetric().isRestrictedToROI() && mainRef.simulator.getROI() !=null) {
                        iStart = mainRef.simulator.getROI().getFirstInvolved();
                        iStop = mainRef.simulator.getROI().getLastInvolved();
                        // The ROI range is inclusive, so first 3 and last 7 give 5 couch
                        // positions; otherwise all positions from 0 to count minus one are summed.
                        iGroupCount = iStop - iStart + 1;
                    }
                    
                    double dFull = 0.0;
                    for (int i=0;i<mainRef.simulator.oOptions.iAmplitudeMarkerCount;i++) {
                        for (int c=iStart;c<=iStop;c++) {
                            dFull+=mainRef.simulator.getQualityMetric().dSliceQuality[i][c];
                        }
                    }

                    // Mean over the summed cells: with 5 couch positions and 10 phase markers the
                    // total is divided by 50.
                    double dSliceQual = dFull/(iGroupCount*mainRef.simulator.getPhaseMarkers().length);
                    
                    mainRef.labelQual.setBackground(CT4DQuality.getColorForSliceQuality(
                            dSliceQual,1.0f));
                    mainRef.labelQual.setText(String.format("%.3f",dSliceQual));
                    mainRef.labelQual.validate(); mainRef.labelQual.repaint();
                    mainRef.sliderMouseRelease();

                    mainRef.rpmGraph.setPickedImageSeries();
                    
                }});} catch (InterruptedException ex) {
                } catch (InvocationTargetException ex) {}
            
                break;
            }

            try {
                // Waits one second between refreshes; an interrupt only cuts this wait short and
                // the loop carries on.
                Thread.sleep(1000);
            } catch (InterruptedException ex) {}
            
            // Same update as the final one above, run while workers are still going so the label
            // tracks results as they are produced.
            try {EventQueue.invokeAndWait(new Runnable() {public void run() {
                
                int iGroupCount = mainRef.simulator.getCouchPositionCount();
                int iStart = 0;
                int iStop = mainRef.simulator.getCouchPositionCount()-1;

                if (mainRef.simulator.getQualityMetric().isRestrictedToROI() && mainRef.simulator.getROI() !=null) {
                    iStart = mainRef.simulator.getROI().getFirstInvolved();
                    iStop = mainRef.simulator.getROI().getLastInvolved();
                    iGroupCount = iStop - iStart + 1;
                }

                double dFull = 0.0;
                for (int i=0;i<mainRef.simulator.oOptions.iAmplitudeMarkerCount;i++) {
                    for (int c=iStart;c<=iStop;c++) {
                        dFull+=mainRef.simulator.getQualityMetric().dSliceQuality[i][c];
                    }
                }

                double dSliceQual = dFull/(iGroupCount*mainRef.simulator.getPhaseMarkers().length);
                
                mainRef.labelQual.setBackground(CT4DQuality.getColorForSliceQuality(
                        dSliceQual,1.0f));
                mainRef.labelQual.setText(String.format("%.3f",dSliceQual));
                mainRef.labelQual.validate(); mainRef.labelQual.repaint();
                mainRef.sliderMouseRelease();
                
                mainRef.rpmGraph.setPickedImageSeries();
                
            }});} catch (InterruptedException ex) {
            } catch (InvocationTargetException ex) {}
        }
            
    } 
}
