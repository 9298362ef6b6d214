/*
 * Runs fdctRef.simulate4DCT on a worker thread and reports a JMILException or IOException through
 * ErrorDialog with the application as parent; no other exception type is caught.
 */
package jmil.apps.spark4dct;

import java.io.IOException;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILException;

/**
 * Worker for simulating a 4DCT ...
 */
class SimulateThread extends java.lang.Thread {

	SPARK4DCT fdctRef = null;

	int iNum;

	ProgressDialog pdDialog = null;

	SimulateThread(SPARK4DCT fourDCTApp) {
		fdctRef = fourDCTApp;
	}

	public void run() {
		try {
			fdctRef.simulate4DCT();
		} catch (JMILException ex) {
			ErrorDialog.promtException(ex, fdctRef);
		} catch (IOException ex) {
			ErrorDialog.promtException(ex, fdctRef);
		}
	}
}
