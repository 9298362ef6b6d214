/*
 * Progress flags for the stages of a 4D-CT simulation; all of them start false.
 */
package jmil.ct4d;

class Sim4DCTState {
	boolean						bSubSampled				= false;
	boolean						bRPMDataInitiated		= false;
	boolean						bPhantomInitiated		= false;
	boolean						bDICOMDataInitiated		= false;
	boolean						bSlicesSorted			= false;
	boolean						bSlicesCalculated		= false;
	boolean						bInterpolationDone	= false;
	boolean						bMakeContrasts			= false;

}
