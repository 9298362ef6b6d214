/*
 * Runs EstimateQPM on the app in its own thread, passing the dialog's progress bar, and hides the
 * dialog once that call returns.
 */
package jmil.apps.spark4dct;

import jmil.gui.dialogs.ProgressDialog;

class EQPMThread extends Thread {

	SPARK4DCT mainRef = null;

	int iNum;
	
	String sDirectory;
	
	ProgressDialog pdDialog = null;
	
	EQPMThread(SPARK4DCT fourDCTApp, ProgressDialog pd) {
		mainRef = fourDCTApp;
		pdDialog = pd;
	}

	public void run() {
		mainRef.EstimateQPM(pdDialog.jpBar);
		pdDialog.hideDialog(pdDialog);
	}

}
