/*
 * Runs the resort on a worker thread, setting the progress maximum on the event thread to cine
 * windows times phase markers. When bStoreUndo is set, it takes the RST text before and after the
 * sort and records both as one UNDO_RST_CHANGED undo step. The progress dialog is hidden at the
 * end in every case.
 */
package jmil.apps.spark4dct;

import java.awt.EventQueue;

import jmil.ct4d.CT4DSorter;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.ErrorManager;

/**
 * Worker for resorting ...
 */
class SortThread extends java.lang.Thread {

	SPARK4DCT mainRef;

	boolean bStoreUndo = false;

	ProgressDialog pdDialog = null;

	SortThread(SPARK4DCT fourDCTApp, boolean storeUndo, ProgressDialog pd) {
		mainRef = fourDCTApp;
		bStoreUndo = storeUndo;
		pdDialog = pd;
	}

	public void run() {
		RSTUndoInfo rstUndoInf = new RSTUndoInfo();
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				pdDialog.jpBar
						.setMaximum(mainRef.simulator.oOptions.iCineWindowCount
								* mainRef.simulator.oOptions.iPhaseMarkerCount);
			}
		});
		if (bStoreUndo) {
			rstUndoInf.sRSTData = CT4DSorter.getRSTAsString(mainRef.simulator);
		}
		try {
			mainRef.sort(pdDialog.jpBar);
		} catch (Exception ex) {
			ErrorManager.addErrorInf("Could not perform resort.");
			ErrorManager.showErrorDialog(mainRef);
		}
		// Reached even when the sort failed, so an undo step is recorded even if before and after
		// texts are identical.
		if (bStoreUndo) {
			rstUndoInf.sRedoRSTData = CT4DSorter
					.getRSTAsString(mainRef.simulator);

			mainRef.undoManager.addUndoData(UndoManager.UNDO_RST_CHANGED,
					rstUndoInf);
		}
		ProgressDialog.hideDialog(pdDialog);

	}
}
