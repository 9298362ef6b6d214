/*
 * Runs loadCTSet on the app in its own thread, with the progress bar indeterminate and labelled
 * "loading". IOException and JMILException are each printed to the console and shown in an error
 * dialog.
 */
package jmil.apps.recouch;

import java.io.IOException;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILException;

class OpenThread extends Thread {

	ReCouch mainRef = null;

	String sDirectory;
	
	ProgressDialog pdDialog = null;
	
	OpenThread(ReCouch fourDCTApp, ProgressDialog pd) {
		mainRef = fourDCTApp;
		pdDialog = pd;
	}

	public void run() {
		pdDialog.jpBar.setIndeterminate(true);
		pdDialog.jpBar.setString("loading");
		pdDialog.jpBar.setStringPainted(true);				
		try {
			mainRef.loadCTSet();
		} catch (IOException e) {
			// Unlike the other file threads here, the stack trace is also printed before the
			// dialog appears.
			e.printStackTrace();
			ErrorDialog.promtException(e, mainRef);
		} catch (JMILException e) {
			e.printStackTrace();
			ErrorDialog.promtException(e, mainRef);
		} 
		// Runs after either exception is caught as well as on success, so the dialog never stays
		// open after those failures.
		pdDialog.jpBar.setStringPainted(false);
		pdDialog.jpBar.setIndeterminate(false);
		pdDialog.hideDialog(pdDialog);
	}

}
