/*
 * Runs downloadCTSet on the app in its own thread, with the progress bar indeterminate and
 * labelled "downloading". An IOException goes to an error dialog instead of ending the thread.
 */
package jmil.apps.recouch;

import java.io.IOException;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;

class DownloadThread extends Thread {

	ReCouch mainRef = null;

	String sDirectory;
	
	ProgressDialog pdDialog = null;
	
	DownloadThread(ReCouch fourDCTApp, ProgressDialog pd) {
		mainRef = fourDCTApp;
		pdDialog = pd;
	}

	public void run() {
		pdDialog.jpBar.setIndeterminate(true);
		pdDialog.jpBar.setString("downloading");
		pdDialog.jpBar.setStringPainted(true);				
		try {
			mainRef.downloadCTSet();
		} catch (IOException e) {
			ErrorDialog.promtException(e, mainRef);
		}
		// Reached after success or a caught IOException, so the bar is reset and the dialog hidden
		// in both cases.
		pdDialog.jpBar.setStringPainted(false);
		pdDialog.jpBar.setIndeterminate(false);
		pdDialog.hideDialog(pdDialog);
	}

}
