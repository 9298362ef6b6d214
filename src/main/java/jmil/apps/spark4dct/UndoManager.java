package jmil.apps.spark4dct;

import java.util.ArrayList;

/**
 * A class that manages the Undo/Redo steps
 */
public class UndoManager {

	SPARK4DCT refApp = null;

	int iCurrentPosition = 0;

	boolean bEnabled = true;

	ArrayList<UndoInformation> uUndoList = new ArrayList<UndoInformation>();

	UndoManager(SPARK4DCT mainApp) {
		refApp = mainApp;
	}

	/**
	 * A new undo step is added to the list.
	 * 
	 * @param iType
	 *            type of undo data
	 * @param oUndoData
	 *            undo data
	 */
	public void addUndoData(int iType, Object oUndoData) {
		if (!bEnabled)
			return;

		if (iCurrentPosition < uUndoList.size()) {
			// drop the steps after the current position

			for (int i = uUndoList.size() - 1; i > iCurrentPosition - 1; i--) {
				uUndoList.remove(i);

			}
		}
		uUndoList.add(new UndoInformation(iType, oUndoData));
		iCurrentPosition++;
	}

	/**
	 * A undo step is performed.
	 */
	public void undo() {
		if (!bEnabled) { return; }
		
		if (iCurrentPosition > 0) {
			if (uUndoList.get(iCurrentPosition - 1).iType == UNDO_RST_CHANGED)
				refApp
						.undoRSTChange((RSTUndoInfo) uUndoList
								.get(iCurrentPosition - 1).oUndoData);
			if (uUndoList.get(iCurrentPosition - 1).iType == UNDO_RPM_CHANGED)
				refApp.undoRPM((RPMUndoInfo) uUndoList
						.get(iCurrentPosition - 1).oUndoData);
			iCurrentPosition--;
		}
	}

	/**
	 * A redo step is performed.
	 */
	public void redo() {
		if (!bEnabled) { return; }
		if (iCurrentPosition <uUndoList.size()) {
			if (uUndoList.get(iCurrentPosition).iType == UNDO_RST_CHANGED)
				refApp.redoRSTChange((RSTUndoInfo) uUndoList
						.get(iCurrentPosition).oUndoData);
			if (uUndoList.get(iCurrentPosition).iType == UNDO_RPM_CHANGED)
				refApp.redoRPM((RPMUndoInfo) uUndoList.get(iCurrentPosition).oUndoData);
			iCurrentPosition++;
		}
	}

	public final static int UNDO_RST_CHANGED = 0;

	public final static int UNDO_RPM_CHANGED = 1;

}
