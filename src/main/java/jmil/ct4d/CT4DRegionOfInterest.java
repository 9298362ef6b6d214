/*
 * Region of interest for 4D-CT that also records the first and last couch positions its sphere
 * touches. The positions are -1 until calculteInvolvedSlices finds some.
 */
package jmil.ct4d;

import jmil.roi.RegionOfInterest;

import org.apache.commons.math.geometry.Vector3D;

public class CT4DRegionOfInterest
	extends
		RegionOfInterest {
	protected int iInvolvedStart = -1;
	protected int iInvolvedEnd = -1;

	public CT4DRegionOfInterest(final Vector3D vcenter, final double dParamA, final double dParamB,
								final double dParamC,
								final short stype, CT4DEditableImageSource ct4dImg) {
		super(vcenter, dParamA, dParamB, dParamC, stype);
		calculteInvolvedSlices(ct4dImg);
	}

	/**
	 * This constructor does not compute involved slices, so both bounds stay -1.
	 */
	public CT4DRegionOfInterest(final short stype) {
		super(stype);
	}

	public int getFirstInvolved() {
		return iInvolvedStart;
	}

	public int getLastInvolved() {
		return iInvolvedEnd;
	}

	/**
	 * Only spheres are handled. Each couch position i covers a z block of width
	 * getMultiSliceCount()*getSliceThickness(), running down from the upper-left z. A block counts
	 * as involved if vCenter is within dA of either boundary, or lies inside the block. Example:
	 * top 0, width 20, center -35, dA 10. Block 1 (-20..-40) and block 2 (-40..-60) are hit, and
	 * block 3 is not. That gives start 1 and end 2.
	 */
	public void calculteInvolvedSlices(CT4DEditableImageSource ct4dImg) {
		if (sType == ROITYPE_SPHERE) {
			iInvolvedStart = -1;
			iInvolvedEnd = -1;
			for (int i = 0; i < ct4dImg.getCouchPositionCount(); i++) {
				if (Math.abs(vCenter.getZ() - (ct4dImg.getUpperLeft().getZ() - i * ct4dImg.getMultiSliceCount() * ct4dImg.getSliceThickness())) < dA || Math.abs(vCenter.getZ() - (ct4dImg.getUpperLeft().getZ() - (i + 1) * ct4dImg.getMultiSliceCount() * ct4dImg.getSliceThickness())) < dA
						|| Math.abs(vCenter.getZ() - (ct4dImg.getUpperLeft().getZ() - (i + 0.5) * ct4dImg.getMultiSliceCount() * ct4dImg.getSliceThickness())) < 0.5 * ct4dImg.getMultiSliceCount() * ct4dImg.getSliceThickness()) {
					if (iInvolvedStart < 0) iInvolvedStart = i;
				} else if (iInvolvedStart >= 0 && iInvolvedEnd < 0) {
					iInvolvedEnd = i - 1;
				}
			}
			// A run that reaches the last couch position ends there.
			if (iInvolvedStart >= 0 && iInvolvedEnd < 0) iInvolvedEnd = ct4dImg.getCouchPositionCount() - 1;
		}
	}
}
