/*
 * Saves the resorted 4DCT on a worker thread. Before saving, the event thread switches the bar to
 * indeterminate, shows a wait cursor and sets the status text; IOException and JMILException are
 * shown through ErrorDialog, then the bar and cursor are restored and the progress dialog hidden.
 */
package jmil.apps.spark4dct;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.io.IOException;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILException;

/**
 * Worker for storing a resorted 4DCT ...
 */
class StoreSortedThread extends java.lang.Thread  {

	SPARK4DCT mainRef;
	ProgressDialog pdDialog;
	int firstSeriesNumber = 0;

        StoreSortedThread(SPARK4DCT fourDCTApp, ProgressDialog pd)	 {
		mainRef = fourDCTApp;
                pdDialog = pd;
	}

	public void run() {

		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pdDialog.jpBar.setIndeterminate(true);
				mainRef.setCursor(Cursor
						.getPredefinedCursor(Cursor.WAIT_CURSOR));

				pdDialog.jpBar.setString("storing resorted DICOM");
				pdDialog.jpBar.setStringPainted(true);
			}
		});
		try {
			mainRef.saveResorted4DCT();
		} catch (IOException e) {
			ErrorDialog.promtException(e, mainRef);
		} catch (JMILException e) {
			ErrorDialog.promtException(e, mainRef);
		}
		// Queued after the first runnable, so the event thread applies the reset after the setup
		// even when saving ends at once.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pdDialog.jpBar.setStringPainted(false);
				pdDialog.jpBar.setIndeterminate(false);
				mainRef.setCursor(null);
			}
		});
                ProgressDialog.hideDialog(pdDialog);
	}
}
