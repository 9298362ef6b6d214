package jmil.apps.spark4dct;

import java.awt.EventQueue;

import jmil.gui.dialogs.ProgressDialog;

/**
 * Worker for calculating slice data ...
 */
class SimThread extends java.lang.Thread {

	SPARK4DCT fdctRef = null;

	int iNum;

	ProgressDialog pdDialog = null;

	SimThread(SPARK4DCT fourDCTApp, int i, ProgressDialog pd) {
		fdctRef = fourDCTApp;
		iNum = i;
		pdDialog = pd;
	}

	public void run() {
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pdDialog.jpBar.setString("calculating slice data");
				pdDialog.jpBar.setStringPainted(true);
			}
		});
		fdctRef.simulator.calculateSlices(iNum, pdDialog.jpBar);

		// the workers are counted before they start: the last finishing one marks the slices as calculated
		if (fdctRef.aiThreadCount.decrementAndGet() == 0) {
			fdctRef.simulator.setSlicesCalculated(true);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					fdctRef.setCursor(null);
					pdDialog.jpBar.setValue(0);
					pdDialog.jpBar.setStringPainted(false);
				}
			});
			ProgressDialog.hideDialog(pdDialog);
		}

	}
}
