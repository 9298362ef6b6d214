/*
 * Callbacks for 4D-CT changes: selection, VRT points or ranges, manipulation, resorting, RPM data
 * and phase.
 */
package jmil.ct4d;

import jmil.ct.CTListener;

public
interface
CT4DListener
	extends
		CTListener {
	void ct4dSelectChange(int iSelect);

	void ct4dSelectVRT(double dVRT);

	void ct4dSelectVRTStartStop(double dStart, double dStop);

	void ct4dManipulate();

	void ct4dResortChange();

	void ct4dRPMDataChange();

	void ct4dPhaseChange(int iPhase);
}
