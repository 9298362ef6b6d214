/*
 * Runs automaticResort on the app in its own thread, passing the dialog's progress bar, and hides
 * the dialog once that call returns.
 */
package jmil.apps.spark4dct;

import jmil.gui.dialogs.ProgressDialog;

class AutomaticResortThread extends Thread {

	SPARK4DCT fdctRef;
	ProgressDialog pdDialog;
	
	AutomaticResortThread(SPARK4DCT fourDCTApp, ProgressDialog pd) {
		this.fdctRef=fourDCTApp;
		pdDialog = pd;
	}

	public void run() {
		fdctRef.automaticResort(pdDialog.jpBar);
		pdDialog.hideDialog(pdDialog);
	}

}
