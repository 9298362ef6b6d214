package jmil.ct4d;

import jmil.ct.CTImageSource;

/* this extends CTImageSource to offer functionality for multiple phases in an image source dataset
*/
public abstract class
	CT4DImageSource
	extends
		CTImageSource {
	public abstract int getSelectedPhase();

	public abstract void setSelectedPhase(int iSelPhase);

	public abstract int getPhaseCount();

	@Override
	public CT4DRegionOfInterest getROI() {
		return null;
	}
}
