/*
 * Mutable record of one slice to interpolate, with its phase, slice group, reference phase, path
 * and flags.
 */
package jmil.ct4d.interpolate;

public class CT4DInterpolateSliceInfo {
    public int iReferencePhase;
    
    public String sFilename; // Path of the slice's DICOM file
    
    public int iPhase;
    public int iSliceGr;
    public int iMultiSlice;
    
    public boolean bActive = true;
    public boolean bProcessed = false;
    
    @Override
    public String toString() {
        // Shows phases one-based: iPhase 0, iSliceGr 5, iReferencePhase 2 gives "P: 1, Sl: 5 <--
        // RP: 3".
        return "P: " + ( iPhase + 1 ) + ", Sl: " + iSliceGr + " <-- RP: " + ( iReferencePhase + 1);
    }
}
