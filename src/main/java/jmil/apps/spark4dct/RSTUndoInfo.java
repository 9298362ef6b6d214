/*
 * Holds two strings, one for undo and one for redo.
 */
package jmil.apps.spark4dct;

class RSTUndoInfo
{

    String sRSTData;
    String sRedoRSTData;
}
