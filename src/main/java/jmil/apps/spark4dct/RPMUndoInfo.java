/*
 * Holds a start index and two lists of Double values, one for undo and one for redo.
 */
package jmil.apps.spark4dct;

import java.util.ArrayList;

class RPMUndoInfo
{

    int iStartPoint;
    ArrayList<Double> dData = new ArrayList<Double>();
    ArrayList<Double> dRedoData = new ArrayList<Double>();
}
