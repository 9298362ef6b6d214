package jmil.apps.spark4dct;

/**
 * Information about one undo step.
 */
class UndoInformation {

	UndoInformation(int iTypeNew, Object objUndoData) {
		iType = iTypeNew;
		oUndoData = objUndoData;
	}
	
	public Object oUndoData = null;

	public int iType;

}
