/*
 * Runs a background playback loop over the image source's phases. It waits 200 ms, then passes
 * each phase index to the listener, and repeats until a stop is requested.
 */
package jmil.ct4d.animate;

import java.util.concurrent.atomic.AtomicBoolean;

import jmil.ct4d.CT4DImageSource;

public class CT4DPlayThread extends Thread {
    int iNum;
    String sDirectory;
    CT4DImageSource ct4dImg;
    
    AtomicBoolean bExit = new AtomicBoolean(false);
    
    CT4DPlayListener ctList = null;
    
    public CT4DPlayThread(CT4DImageSource ct4dImgP, CT4DPlayListener ct4dPlay) {
        ct4dImg = ct4dImgP;
        ctList = ct4dPlay;
    }
    
    public void requestStop() {
        bExit.set(true);
    }
    
    @Override
    public void run() {
        while (true) {
            for (int i = 0; i < ct4dImg.getPhaseCount(); i++) { 
                try {
                    Thread.sleep(200);
                } catch (InterruptedException ex) {}
                ctList.ct4dPlayPhaseChange(i);
                // Resets the flag while exiting, so a later run starts unstopped; a stop request
                // lands within one 200 ms step.
                if (bExit.compareAndSet(true, false))
                    return;
            }
        }
    }
}
