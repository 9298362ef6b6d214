/*
 * Polls every half second, showing the remaining optimization time on buttonMCOpt. Once the stop
 * time has passed it sets the CT4DSorter exit flag, waits until aiThreadCount reaches zero, clears
 * the flag, restores the button text and ends. If the count reaches zero earlier, it restores the
 * text, clears the flag and ends.
 */
package jmil.apps.spark4dct;

import java.awt.EventQueue;

import jmil.ct4d.CT4DSorter;
import jmil.gui.dialogs.ProgressDialog;

/**
 * Worker that shows the remaining optimization time and stops the
 * optimization when the stop time is reached ...
 */
class TimeoutThread extends java.lang.Thread {

	SPARK4DCT mainRef = null;

	int iNum;

	String sDirectory;

	ProgressDialog pdDialog = null;

	long lStopTime;

	TimeoutThread(SPARK4DCT fourDCTApp, long lStopTimeP) {
		mainRef = fourDCTApp;
		lStopTime = lStopTimeP;
	}

	public void run() {

		while (true) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
			try {
				EventQueue.invokeAndWait(new Runnable() {
					public void run() {
						// Whole seconds left, split into minutes and seconds; e.g. 125,000 ms
						// gives 125, shown as "Stop(2m5s) ".
						long lDiff = (lStopTime - System.currentTimeMillis()) / 1000;
						mainRef.buttonMCOpt
								.setText(String.format("Stop(%dm%ds) ", lDiff / 60,
										lDiff % 60));
					}
				});
			} catch (InterruptedException ex) {
			} catch (java.lang.reflect.InvocationTargetException ex) {
			}

			if (lStopTime - System.currentTimeMillis() < 0) {
				CT4DSorter.setExitOptimization(true);
				// Workers must see the flag and decrement the counter before it is cleared,
				// otherwise they could keep optimizing.
				while (mainRef.aiThreadCount.get() > 0) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ex) {
					}

				}
				// Cleared so the next optimization run is not stopped immediately.
				CT4DSorter.setExitOptimization(false);
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							long lDiff = (lStopTime - System
									.currentTimeMillis());
							mainRef.buttonMCOpt.setText("MC Optimization");
						}
					});
				} catch (InterruptedException ex) {
				} catch (java.lang.reflect.InvocationTargetException ex) {
				}
				return;
			}
			if (mainRef.aiThreadCount.get() == 0) {
				try {
					EventQueue.invokeAndWait(new Runnable() {
						public void run() {
							long lDiff = (lStopTime - System
									.currentTimeMillis());
							mainRef.buttonMCOpt.setText("MC Optimization");
						}
					});
				} catch (InterruptedException ex) {
				} catch (java.lang.reflect.InvocationTargetException ex) {
				}
				CT4DSorter.setExitOptimization(false);
				return;
			}

		}
	}
}
