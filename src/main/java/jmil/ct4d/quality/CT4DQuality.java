package jmil.ct4d.quality;

import java.awt.Color;
import java.io.IOException;
import java.util.ArrayList;

import jmil.ct.CTContour;
import jmil.ct.CTContourGenerator;
import jmil.ct.CTContourSet;
import jmil.ct4d.CT4DEditableImageSource;
import jmil.utils.JMILException;

/**
 * A metric for the quality of a 4DCT dataset. It assesses the general
 * homogeneity of a 4DCT dataset in one metric.
 */
public class CT4DQuality {
	
	/**
	 * Weight factors represent how much the corresponding deviation should count
	 * in the overall deviation.
	 */
	public double dAlpha = 1, dBeta  = 1, 
			dGamma = 1, dDelta = 1, 
			dEpsilon = 0, dZeta = 0; // alpha|beta : amplitude deviation to marker and to neighbours
	//gamma|delta : phase deviation to marker and to neighbours
	//epsilon: contrast
	//zeta: surface contour
	public double dAmplitudePTP = 1;
	/**
	 * Indexed [phase][couch position]. It is filled by calculatePhaseQualityMetric.
	 */
	public double[][] dSliceQuality = null;
	public ArrayList<Double> dPhaseDispQ = new ArrayList<Double>();
	public double dAllDispQ;
	public double[] dQualities = null;
	boolean bRestrictToROI = false;
	/**
	 * Indexed by unsorted slice group, then by slice within the couch position.
	 */
	public CTContour[][] unsortedContours = null;
	
	/**
	 * Returns a color that represents the quality of a slice.
	 * It is gradated from green for good slices (0 deviation) to red for bad slices.
	 * 
	 * @param dQuality The slice quality.
	 * @param fAlpha
	 * @return
	 */
	public static Color getColorForSliceQuality(double dQuality, float fAlpha) {
		// Qualities of 0.4 and above are full red. For example, 0.1 normalizes to 0.25 and gives
		// (0.5, 1, 0), which is yellow-green, and 0.2 gives pure yellow.
		float fMaxBad = (float)0.4;
		float fNormalized = (float)dQuality / fMaxBad;
		if (fNormalized > 1) fNormalized = 1;
		if (fNormalized < 0) fNormalized = 0;
		if (fNormalized < 0.5f) return new Color(2f*fNormalized, 1f, 0f, fAlpha);
		return new Color(1f, 2f*(1f-fNormalized), 0f, fAlpha);
	}

	/**
	 * Sets the {@link CT4DQuality} to only judge a dataset inside
	 * the present ROI. If no ROI is present in the {@link CT4DEditableImageSource},
	 * the restriction can only be switched off.
	 * 
	 * @param bTheRestricion true if only in ROI, false if of dataset.
	 * @param ct4dImg
	 */
	public void setRestrictToROI(boolean bTheRestricion, CT4DEditableImageSource ct4dImg) {
		// Restriction can only be switched on while a ROI exists. Switching it off always works.
		if (ct4dImg.getROI() != null) 
			bRestrictToROI = bTheRestricion;
		if (!bTheRestricion) bRestrictToROI = bTheRestricion;
	}
	
	/**
	 * @return true for dataset is only judged in the ROI.
	 */
	public boolean isRestrictedToROI() {
		return bRestrictToROI;
	}
	
	/**
	 * Calculates the difference between the biggest amplitude marker
	 * and the smallest one.
	 * 
	 * @param ct4dImg
	 * @return distance between the most extreme amplitude markers.
	 */
	static double getAmplitudePTP(CT4DEditableImageSource ct4dImg) {
		double[] markers = ct4dImg.getAmplitudeMarkers();
		// The lower start is -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive
		// value. With no markers, the result overflows to negative infinity.
		double smallest = Double.MAX_VALUE;
		double biggest = -Double.MAX_VALUE;
		for (int i = 0; i < markers.length; i++) {
			if (markers[i] < smallest) smallest = markers[i];
			if (markers[i] > biggest) biggest = markers[i];
		}
		return biggest-smallest;
	}

	/**
	 * Calculates the quality metric for the whole dataset, i.e, either all 
	 * couch positions and phases or only those positions and phases where 
	 * the ROI is present.
	 * 
	 * @param ct4dImg
	 * @return The quality metric. The lower, the more homogeneous the dataset.
	 * @throws Exception
	 */
	public double calculateFullQualityMetric(CT4DEditableImageSource ct4dImg) throws Exception {
		double dGQuality = 0;
		
		// This pre-calculation makes things faster. But if the quality is calculated only
		// for some areas, it is not necessary to calculate the surface contours for the
		// whole 4DCT dataset!
		unsortedContours = CTContourGenerator.generateContourForUnsortedSlices(-500, 2, ct4dImg);

		// This must be set before the slice metrics run, because both amplitude deviations divide
		// by it.
		dAmplitudePTP = getAmplitudePTP(ct4dImg);
		
		// Passing -1 rebuilds dSliceQuality for every phase and couch position. The sums below
		// read that array.
		calculatePhaseQualityMetric(-1, ct4dImg);

		// With a ROI, only couch positions from the first to the last involved one are summed,
		// both inclusive, across all phases. The involved slices are recomputed first so the
		// bounds match the current ROI.
		if (bRestrictToROI && ct4dImg.getROI() != null) {
			ct4dImg.getROI().calculteInvolvedSlices(ct4dImg);
			for (int i = 0; i < ct4dImg.getPhaseMarkers().length; i++) {
				for (int c = ct4dImg.getROI().getFirstInvolved(); c <= ct4dImg.getROI().getLastInvolved(); c++) {
					dGQuality+=dSliceQuality[i][c];
				}
			}
		}
		// Calc quality for everything:
		else {
			for (int i = 0; i < ct4dImg.getPhaseMarkers().length; i++) {
				for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
					dGQuality+=dSliceQuality[i][c];
				}
			}
		}
		return dGQuality;
	}
	
	/**
	 * This method is the main method of the class: It combines the quality
	 * influences using the given weight factors.
	 * 
	 * @param iMarker
	 * @param iCouch
	 * @param ct4dImg
	 * @return The quality for a specific slice.
	 * @throws JMILException
	 * @throws IOException
	 */
	public double calculateSliceQualityMetric(int iMarker, int iCouch, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		double dSliceQ = 0;
		int p = iMarker;
		int c = iCouch;
		double A, B, C, D, E, F;
		// A term whose weight is 0 is not computed at all, which saves the cost of reading raw
		// slice data or contours. It adds nothing to the sum either way.
		if (dAlpha != 0)
			A = calculateSliceAmplitudeMarkerDeviation(p, c, ct4dImg);
		else A = 0;
		if (dBeta != 0)
			B = calculateSliceAmplitudeNeighborDeviation(p, c, ct4dImg);
		else B = 0;
		if (dGamma != 0)
			C = calculateSlicePhaseMarkerDeviation(p, c, ct4dImg);
		else C = 0;
		if (dDelta != 0)
			D = calculateSlicePhaseNeighborDeviation(p, c, ct4dImg);
		else D = 0;
		if (dEpsilon != 0) {
			E = makeSliceContrastSquare2(p, c, ct4dImg);
		}
		else E = 0;
		if (dZeta != 0) {
			F = calculateSliceSurfaceContourQuality(p, c, ct4dImg);
		}
		else F = 0;
		
		// The total is the weighted sum of all six terms. Skipped terms are 0.
		dSliceQ = dAlpha * A + 
				  dBeta * B + 
				  dGamma * C + 
				  dDelta * D +
				  dEpsilon * E +
				  dZeta * F;
		return dSliceQ;
	}
	
	/**
	 * Calculates the quality metric for all slices of a particular phase.
	 * It refrains from taking the ROI into account.
	 * 
	 * @param iMarker
	 * @param ct4dImg
	 * @return The quality metric. The lower, the more homogeneous the dataset.
	 * @throws JMILException
	 * @throws IOException
	 */
	public double calculatePhaseQualityMetric(int iMarker, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		// We are going to calculate the quality for all (p, c) if iMarker == -1
		double dSum = 0;
		// Passing -1 allocates fresh arrays and fills every entry. Any other value recomputes only
		// that phase and needs a previous full run. Without one, nothing is computed and 0 is
		// returned.
		if (iMarker == -1) {
			dSliceQuality = new double[ct4dImg.getPhaseMarkers().length][ct4dImg.getCouchPositionCount()];
			dQualities = new double[ct4dImg.getPhaseMarkers().length];
			
			for (int p = 0; p < ct4dImg.getPhaseMarkers().length; p++) {
				for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
					dSliceQuality[p][c] = calculateSliceQualityMetric(p, c, ct4dImg);
					dSum += dSliceQuality[p][c];
				}
			}
		}
		// Phase iMarker is recalculated
		else {
			if (dSliceQuality != null)
			for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
				dSliceQuality[iMarker][c] = calculateSliceQualityMetric(iMarker, c, ct4dImg);
				dSum += dSliceQuality[iMarker][c];
			}
		}
		
		return dSum;
	}
	
	/**
	 * Mean absolute difference (only differences above 600) between the border slices
	 * of a couch position and its neighbouring couch positions, counting pixels above -500.
	 */
	public static double makeSliceContrastQuality(int iMarker, int iCouchPosition, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		double bright = 0;
		int iCount = 0;
		short[] iShArray1, iShArray2a;
		// The first couch position has no previous one, so both pairs use its last slice against
		// the next position's first slice, and that border counts twice. The last position mirrors
		// this with the previous position. Either way at least two couch positions are needed, or
		// the neighbour index falls out of range.
		if (iCouchPosition == 0) {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		else {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		short[] iShArray3, iShArray2b;
		if (iCouchPosition == ct4dImg.getCouchPositionCount()-1) {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		else {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				// A pixel is counted when either side is above -500, but it adds only if the two
				// values differ by more than 600. For example, 100 against -800 adds 900, while
				// 100 against -400 adds nothing but still raises the count.
				if (iShArray3[p+y*ct4dImg.getSliceResolutionX()] > -500 || iShArray2b[p+y*ct4dImg.getSliceResolutionX()] > -500) {
					iCount++;
					if (Math.abs((double)iShArray3[p+y*ct4dImg.getSliceResolutionX()] - iShArray2b[p+y*ct4dImg.getSliceResolutionX()]) > 600.0)
						bright += Math.abs((double)iShArray3[p+y*ct4dImg.getSliceResolutionX()] - iShArray2b[p+y*ct4dImg.getSliceResolutionX()]);
				}
				if (iShArray1[p+y*ct4dImg.getSliceResolutionX()] > -500 || iShArray2a[p+y*ct4dImg.getSliceResolutionX()] > -500) {
					iCount++;
					if (Math.abs((double)iShArray1[p+y*ct4dImg.getSliceResolutionX()] - iShArray2a[p+y*ct4dImg.getSliceResolutionX()]) > 600.0)
						bright += Math.abs((double)iShArray1[p+y*ct4dImg.getSliceResolutionX()] - iShArray2a[p+y*ct4dImg.getSliceResolutionX()]);
				}
			}
		}
		// If no pixel on either border is above -500, iCount stays 0 and the result is NaN.
		bright /= (double)iCount;
		return bright;
	}
	
	/**
	 * One minus the mean correlation coefficient between the border slices of a
	 * couch position and its neighbouring couch positions.
	 */
	public static double makeSliceCorrelation(int iMarker, int iCouchPosition, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		double bright = 0;
		int iCount = 0;
		short[] iShArray1, iShArray2a;
		if (iCouchPosition == 0) {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		else {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		short[] iShArray3, iShArray2b;
		if (iCouchPosition == ct4dImg.getCouchPositionCount()-1) {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		else {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		double mean3 = 0, mean2b = 0, mean2a = 0, mean1 = 0;
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				mean1 += iShArray1[p+y*ct4dImg.getSliceResolutionX()];
				mean2a += iShArray2a[p+y*ct4dImg.getSliceResolutionX()];
				mean2b += iShArray2b[p+y*ct4dImg.getSliceResolutionX()];
				mean3 += iShArray3[p+y*ct4dImg.getSliceResolutionX()];
			}
		}
		mean1 /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		mean2a /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		mean2b /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		mean3 /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		double numerator1 = 0, denominator1 = 0, numerator2 = 0, denominator2 = 0, denominator1a = 0, denominator2a = 0;
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				numerator1 += (iShArray1[p+y*ct4dImg.getSliceResolutionX()]-mean1)*(iShArray2a[p+y*ct4dImg.getSliceResolutionX()]-mean2a);
				denominator1 += Math.pow(iShArray1[p+y*ct4dImg.getSliceResolutionX()]-mean1, 2);
				denominator1a += Math.pow(iShArray2a[p+y*ct4dImg.getSliceResolutionX()]-mean2a, 2);
				numerator2 += (iShArray2b[p+y*ct4dImg.getSliceResolutionX()]-mean2b)*(iShArray3[p+y*ct4dImg.getSliceResolutionX()]-mean3);
				denominator2 += Math.pow(iShArray2b[p+y*ct4dImg.getSliceResolutionX()]-mean2b, 2);
				denominator2a += Math.pow(iShArray3[p+y*ct4dImg.getSliceResolutionX()]-mean3, 2);
			}
		}
		// This is one minus the mean Pearson correlation of the two border pairs, so identical
		// borders give 0. A border slice with constant values has zero variance and makes the
		// result NaN.
		bright = 1 - 0.5*(numerator1/Math.sqrt(denominator1*denominator1a) + numerator2/Math.sqrt(denominator2*denominator2a));
		return bright;
	}
	
	/**
	 * Squared differences between the border slices of a couch position and its
	 * neighbouring couch positions, normalized by their variances.
	 */
	public static double makeSliceContrastSquare(int iMarker, int iCouchPosition, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		double bright = 0;
		int iCount = 0;
		short[] iShArray1, iShArray2a;
		if (iCouchPosition == 0) {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		else {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		short[] iShArray3, iShArray2b;
		if (iCouchPosition == ct4dImg.getCouchPositionCount()-1) {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		else {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		double mean3 = 0, mean2b = 0, mean2a = 0, mean1 = 0;
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				mean1 += iShArray1[p+y*ct4dImg.getSliceResolutionX()];
				mean2a += iShArray2a[p+y*ct4dImg.getSliceResolutionX()];
				mean2b += iShArray2b[p+y*ct4dImg.getSliceResolutionX()];
				mean3 += iShArray3[p+y*ct4dImg.getSliceResolutionX()];
			}
		}
		mean1 /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		mean2a /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		mean2b /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		mean3 /= (double)(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		double numerator1 = 0, denominator1 = 0, numerator2 = 0, denominator2 = 0, denominator1a = 0, denominator2a = 0;
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				numerator1 += Math.pow((double)iShArray1[p+y*ct4dImg.getSliceResolutionX()]-iShArray2a[p+y*ct4dImg.getSliceResolutionX()], 2);
				numerator2 += Math.pow((double)iShArray2b[p+y*ct4dImg.getSliceResolutionX()]-iShArray3[p+y*ct4dImg.getSliceResolutionX()], 2);
				denominator1 += Math.pow(iShArray1[p+y*ct4dImg.getSliceResolutionX()]-mean1, 2);
				denominator1a += Math.pow(iShArray2a[p+y*ct4dImg.getSliceResolutionX()]-mean2a, 2);
				denominator2 += Math.pow(iShArray2b[p+y*ct4dImg.getSliceResolutionX()]-mean2b, 2);
				denominator2a += Math.pow(iShArray3[p+y*ct4dImg.getSliceResolutionX()]-mean3, 2);
			}
		}
		// Each pair's summed squared difference is divided by the square root of the product of
		// the two slices' summed squared deviations from their means. The two pairs are then
		// averaged.
		bright = 0.5*numerator1/Math.sqrt(denominator1*denominator1a) + 0.5*numerator2/Math.sqrt(denominator2*denominator2a);
		return bright;
	}
	
	/**
	 * Mean squared difference (scaled by 1/200) between the border slices of a
	 * couch position and its neighbouring couch positions.
	 */
	public static double makeSliceContrastSquare2(int iMarker, int iCouchPosition, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		double bright = 0;
		int iCount = 0;
		short[] iShArray1, iShArray2a;
		if (iCouchPosition == 0) {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		else {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		short[] iShArray3, iShArray2b;
		if (iCouchPosition == ct4dImg.getCouchPositionCount()-1) {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		else {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		double numerator1 = 0, numerator2 = 0;
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				// A difference of 200 contributes 1 per pixel. For example, borders differing by
				// 400 everywhere give 4. The short subtraction is done in int, so it cannot
				// overflow.
				numerator1 += Math.pow((iShArray1[p+y*ct4dImg.getSliceResolutionX()]-iShArray2a[p+y*ct4dImg.getSliceResolutionX()])/200.0, 2);
				numerator2 += Math.pow((iShArray2b[p+y*ct4dImg.getSliceResolutionX()]-iShArray3[p+y*ct4dImg.getSliceResolutionX()])/200.0, 2);
			}
		}
		bright = 0.5*numerator1/(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY())
				+ 0.5*numerator2/(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		return bright;
	}
	
	/**
	 * Mean fourth-power difference (scaled by 1/500) between the border slices of a
	 * couch position and its neighbouring couch positions.
	 */
	public static double makeSliceContrastSquare4(int iMarker, int iCouchPosition, CT4DEditableImageSource ct4dImg) throws JMILException, IOException {
		double bright = 0;
		int iCount = 0;
		short[] iShArray1, iShArray2a;
		if (iCouchPosition == 0) {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		else {
			iShArray1 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2a = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		short[] iShArray3, iShArray2b;
		if (iCouchPosition == ct4dImg.getCouchPositionCount()-1) {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition-1, ct4dImg.getMultiSliceCount()-1);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, 0);
		}
		else {
			iShArray3 = ct4dImg.getRawSliceData(iMarker, iCouchPosition+1, 0);
			iShArray2b = ct4dImg.getRawSliceData(iMarker, iCouchPosition, ct4dImg.getMultiSliceCount()-1);
		}
		double numerator1 = 0, numerator2 = 0;
		for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
			for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
				// The fourth power stresses large jumps. A difference of 500 contributes 1 per
				// pixel, and 1000 contributes 16.
				numerator1 += Math.pow((iShArray1[p+y*ct4dImg.getSliceResolutionX()]-iShArray2a[p+y*ct4dImg.getSliceResolutionX()])/500.0, 4);
				numerator2 += Math.pow((iShArray2b[p+y*ct4dImg.getSliceResolutionX()]-iShArray3[p+y*ct4dImg.getSliceResolutionX()])/500.0, 4);
			}
		}
		bright = 0.5*numerator1/(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY())
				+ 0.5*numerator2/(ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
		return bright;
	}
	
	/**
	 * Prints the squared contrast and the correlation measure for every slice.
	 */
	public void cmpContrast(CT4DEditableImageSource ct4dImg) throws Exception {
		for (int i = 0; i < ct4dImg.getPhaseMarkers().length; i++) {
			for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
				double slicecon = makeSliceContrastSquare(i, c, ct4dImg);
				double slicecorr = makeSliceCorrelation(i, c, ct4dImg);
				// The last value printed is the contrast minus twice the correlation measure.
				System.out.println(i+" "+c+" constrast:"+slicecon+" correlation:"+slicecorr+" double diff:"+(slicecon-2*slicecorr));
			}
		}
	}
	
	/**
	 * Highlights the grey value differences at the borders between couch positions
	 * in red in the given image array. Only use for testing.
	 * 
	 * @param iCutPlane
	 * @param iSlice
	 * @param iPhase
	 * @param fWindowCenterAlt
	 * @param fWindowSize
	 * @param iImageArray
	 * @param ct4dImg
	 */
	void makeContrasts(int iCutPlane, int iSlice, int iPhase, float fWindowCenterAlt, float fWindowSize, int[] iImageArray, CT4DEditableImageSource ct4dImg) {
		// coronal cut plane
		if (iCutPlane == 1) {
			for (int c = 1; c < ct4dImg.getCouchPositionCount(); c++) {
				int s = 0;
				for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
					// The image holds couch positions one after another, each with
					// getMultiSliceCount() rows of getSliceResolutionY() pixels. Row s = 0 of
					// position c is compared with the last row of position c-1. The blue channel
					// serves as the grey value.
					int iGrey1 = new Color(iImageArray[c*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionY()+ct4dImg.getSliceResolutionY()*s+y]).getBlue();
					int iGrey2 = new Color(iImageArray[(c-1)*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionY()+ct4dImg.getSliceResolutionY()*(ct4dImg.getMultiSliceCount()-1)+y]).getBlue();
					int iDiff = Math.abs(iGrey1-iGrey2);
					// The red channel is raised by the grey difference and capped at 1. For
					// example, greys 100 and 160 differ by 60, giving red (100+60)/255 and
					// (160+60)/255.
					float f1 = (float)iGrey1/255f + (float)iDiff/255f;
					float f2 = (float)iGrey2/255f + (float)iDiff/255f;
					if (f1 > 1) f1 = 1;
					if (f2 > 1) f2 = 1;
					iImageArray[c*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionY()+ct4dImg.getSliceResolutionY()*s+y] = new Color(f1, (float)iGrey1/255f, (float)iGrey1/255f).getRGB();
					iImageArray[((c-1)*ct4dImg.getMultiSliceCount())*ct4dImg.getSliceResolutionY()+ct4dImg.getSliceResolutionY()*(ct4dImg.getMultiSliceCount()-1)+y] = new Color(f2, (float)iGrey2/255f, (float)iGrey2/255f).getRGB();
				}
			}
		}
		// sagittal cut plane
		if (iCutPlane == 2) {
			for (int c = 1; c < ct4dImg.getCouchPositionCount(); c++) {
				int s = 0; // TODO works for 0 and first slice, but need to determine S!
				for (int p = 0; p < ct4dImg.getSliceResolutionX(); p++) {
					int iGrey1 = new Color(iImageArray[c*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionX()+ct4dImg.getSliceResolutionX()*s+p]).getBlue();
					int iGrey2 = new Color(iImageArray[(c-1)*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionX()+ct4dImg.getSliceResolutionX()*(ct4dImg.getMultiSliceCount()-1)+p]).getBlue();
					int iDiff = Math.abs(iGrey1-iGrey2);
					float f1 = (float)iGrey1/255f + (float)iDiff/255f;
					float f2 = (float)iGrey2/255f + (float)iDiff/255f;
					if (f1 > 1) f1 = 1;
					if (f2 > 1) f2 = 1;
					iImageArray[c*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionX()+ct4dImg.getSliceResolutionX()*s+p] = new Color(f1, (float)iGrey1/255f, (float)iGrey1/255f, 1).getRGB();
					iImageArray[((c-1)*ct4dImg.getMultiSliceCount())*ct4dImg.getSliceResolutionX()+ct4dImg.getSliceResolutionX()*(ct4dImg.getMultiSliceCount()-1)+p] = new Color(f2, (float)iGrey2/255f, (float)iGrey2/255f, 1).getRGB();
				}
			}
		}
	}
	
	/**
	 * Calculates the displacement for all slices. If iStart or iStop is -1,
	 * the first or last couch position is used to start or stop the calculation.
	 * 
	 * @param iStart Slice where the calculation starts.
	 * @param iStop Slice where the calculation ends.
	 * @param ct4dImg
	 */
	public void calculateDisplacementQuality(int iStart, int iStop, CT4DEditableImageSource ct4dImg) {
		double dOffSet = 0;
		// Clearing the list keeps a repeated call from mixing in phases from an earlier run.
		dPhaseDispQ.clear(); // just in case it has been called before
		int iActStart, iActStop;
		if (iStart == -1) {
			iActStart = 0;
		}
		else iActStart = iStart;
		if (iStop == -1) {
			iActStop = ct4dImg.getCouchPositionCount()-1;
		}
		else iActStop = iStop;
		for (int i = 0; i < ct4dImg.getPhaseMarkers().length; i++) {
			System.out.println("Phase "+i);
			dOffSet = 0;
			// This is the mean absolute deviation of the slice group amplitudes from their own
			// mean over the couch range, both ends inclusive. For example, 1, 2 and 3 have mean 2
			// and give (1+0+1)/3 ≈ 0.67.
			for (int c = iActStart; c <= iActStop; c++) {
				// getRST()[i][c] selects the unsorted slice group used for phase i at couch
				// position c.
				dOffSet += ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[i][c]].dAmplitude;
			}
			dOffSet /= (iActStop-iActStart)+1;
			double dQuality = 0;
			for (int c = iActStart; c <= iActStop; c++) {
				dQuality += Math.abs(ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[i][c]].dAmplitude - dOffSet);
			}
			dQuality /= (iActStop-iActStart)+1;
			dPhaseDispQ.add(dQuality);
		}
		dAllDispQ = 0;
		for (int i = 0; i < dPhaseDispQ.size(); i++) {
			dAllDispQ += dPhaseDispQ.get(i);
		}
		// This averages over phases. With no phase markers, the list is empty and the result is
		// NaN.
		dAllDispQ /= dPhaseDispQ.size();
	}

	/**
	 * Calculates the distance between the surface contours of neighbouring slices.
	 * This gives a measure of how good these slices fit together. The two 
	 * contour differences are added.
	 *
	 * @param cont1 slice that comes before or after the main slice.
	 * @param cont2 the main slice.
	 * @param cont3 the main slice.
	 * @param cont4 another slice that comes before or after the main slice.
	 * @return A measure of how well these slices fit together.
	 */
	public double calculateSliceSurfaceContourQuality(CTContour cont1, CTContour cont2, CTContour cont3, CTContour cont4) {
		// cont2 and cont3 belong to the main slice but are its two different border slices, each
		// paired with the neighbouring position's border slice.
		return
		cont1.pointDiff2D(cont2) + cont3.pointDiff2D(cont4);
	}
	
	/**
	 * Calculates the surface contours of all slices and compares them.
	 * 
	 * @param ct4dImg
	 * @return The surface contours, one contour set per phase.
	 * @throws Exception
	 */
	public ArrayList<CTContourSet> surfaceContourQuality(CT4DEditableImageSource ct4dImg) throws Exception {
		
		// These contours are indexed by unsorted slice group, then by slice within the couch
		// position.
		CTContour[][] contours = CTContourGenerator.generateContourForUnsortedSlices(-500, 1, ct4dImg);
		CTContour cont1, cont2, cont3, cont4;
		for (int i = 0; i < ct4dImg.getPhaseMarkers().length; i++) {
			for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
				if (c == 0) {
					cont1 = contours[ct4dImg.getRST()[i][c+1]][0];
					cont2 = contours[ct4dImg.getRST()[i][c]][ct4dImg.getMultiSliceCount()-1];
				}
				else {
					cont1 = contours[ct4dImg.getRST()[i][c-1]][ct4dImg.getMultiSliceCount()-1];
					cont2 = contours[ct4dImg.getRST()[i][c]][0];
				}
				if (c == ct4dImg.getCouchPositionCount()-1) {
					cont4 = contours[ct4dImg.getRST()[i][c-1]][ct4dImg.getMultiSliceCount()-1];
					cont3 = contours[ct4dImg.getRST()[i][c]][0];
				}
				else {
					cont4 = contours[ct4dImg.getRST()[i][c+1]][0];
					cont3 = contours[ct4dImg.getRST()[i][c]][ct4dImg.getMultiSliceCount()-1];
				}
				System.out.println(i+" "+c+" : "+calculateSliceSurfaceContourQuality(cont1, cont2, cont3, cont4)/1024.0);
			}
		}
		ArrayList<CTContourSet> cts = new ArrayList<CTContourSet>();
		
		for (int i = 0; i < ct4dImg.getPhaseMarkers().length; i++) {
			cts.add(new CTContourSet());
			for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
				for (int m = 0; m < ct4dImg.getMultiSliceCount(); m++) {
					// Slices are numbered through the whole volume as couch position times slices
					// per position plus the slice index.
					cts.get(i).addSliceContour(c*ct4dImg.getMultiSliceCount()+m, contours[ct4dImg.getRST()[i][c]][m]);
				}
			}
		}
		return cts;
	}
	
	/**
	 * Calculates the surface contour quality using the pre-calculated surface
	 * contours for all slices.
	 * 
	 * @param i
	 * @param c
	 * @param ct4dImg
	 * @return
	 */
	public double calculateSliceSurfaceContourQuality(int i, int c, CT4DEditableImageSource ct4dImg) {
		// This means that the before calculated surface contours do not exist.
		if (unsortedContours == null) return 0;
		CTContour cont1, cont2, cont3, cont4;
		// Same border pairing as the contrast methods. cont1 is compared with cont2, and cont3
		// with cont4. At the first or last position, the one available border is used twice.
		if (c == 0) {
			cont1 = unsortedContours[ct4dImg.getRST()[i][c+1]][0];
			cont2 = unsortedContours[ct4dImg.getRST()[i][c]][ct4dImg.getMultiSliceCount()-1];
		}
		else {
			cont1 = unsortedContours[ct4dImg.getRST()[i][c-1]][ct4dImg.getMultiSliceCount()-1];
			cont2 = unsortedContours[ct4dImg.getRST()[i][c]][0];
		}
		if (c == ct4dImg.getCouchPositionCount()-1) {
			cont4 = unsortedContours[ct4dImg.getRST()[i][c-1]][ct4dImg.getMultiSliceCount()-1];
			cont3 = unsortedContours[ct4dImg.getRST()[i][c]][0];
		}
		else {
			cont4 = unsortedContours[ct4dImg.getRST()[i][c+1]][0];
			cont3 = unsortedContours[ct4dImg.getRST()[i][c]][ct4dImg.getMultiSliceCount()-1];
		}
		// The summed point differences are divided by 1024 to bring them into the range of the
		// other terms.
		return calculateSliceSurfaceContourQuality(cont1, cont2, cont3, cont4)/1024.0;
	}
	

	public double calculateSliceAmplitudeMarkerDeviation(int p, int c, CT4DEditableImageSource ct4dImg) {
		// This is the squared deviation of the slice group's amplitude from the phase's amplitude
		// marker, relative to the marker range. For example, amplitude 5, marker 3 and range 4
		// give (2/4)² = 0.25. If all markers are equal, the range is 0 and the division yields
		// infinity or NaN.
		return Math.pow((ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dAmplitude 
		- ct4dImg.getAmplitudeMarkers()[p])/dAmplitudePTP, 2);
	}
	
	public static void calculateTotalMeans(CT4DEditableImageSource ct4dImg) throws Exception {
		for (int i = 0; i < ct4dImg.getAmplitudeMarkers().length; i++) {
			double dMean = 0;
			for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
				for (int m = 0; m < ct4dImg.getMultiSliceCount(); m++) {
					short[] sData = ct4dImg.getRawSliceData(i, c, m);
					for (int x = 0; x < ct4dImg.getSliceResolutionX(); x++) {
						for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
							dMean += sData[x+y*ct4dImg.getSliceResolutionX()];
						}
					}
				}
			}
			dMean /= (double)(ct4dImg.getCouchPositionCount()*ct4dImg.getMultiSliceCount()*ct4dImg.getSliceResolutionX()*ct4dImg.getSliceResolutionY());
			System.out.println(i+": "+dMean);
		}
	}

	public static void calculateTotalMeans(int iMin, int iMax, CT4DEditableImageSource ct4dImg) throws Exception {
		for (int i = 0; i < ct4dImg.getAmplitudeMarkers().length; i++) {
			double dMean = 0;
			int iVolume = 0;
			for (int c = 0; c < ct4dImg.getCouchPositionCount(); c++) {
				for (int m = 0; m < ct4dImg.getMultiSliceCount(); m++) {
					short[] sData = ct4dImg.getRawSliceData(i, c, m);
					for (int x = 0; x < ct4dImg.getSliceResolutionX(); x++) {
						for (int y = 0; y < ct4dImg.getSliceResolutionY(); y++) {
							// Both bounds are exclusive. If no voxel lies between them, iVolume is
							// 0 and the mean is NaN.
							if (iMin < sData[x+y*ct4dImg.getSliceResolutionX()] && iMax > sData[x+y*ct4dImg.getSliceResolutionX()]) {
								dMean += sData[x+y*ct4dImg.getSliceResolutionX()];
								iVolume++;
							}
						}
					}
				}
			}
			dMean /= (double)(iVolume);
			System.out.println(i+": "+dMean+" volume:"+iVolume);
		}
	}
	public static double calculateSlicePhaseMarkerDeviation(int p, int c, CT4DEditableImageSource ct4dImg) {
		// The phase distance is divided by π, so the term lies between 0 and 1.
		return Math.pow(getSmallestAngle(ct4dImg.getPhaseMarkers()[p], 
		ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dPhase)/Math.PI, 2);
	}
	
	/**
	 * The result is the shorter way round the circle, between 0 and π for angles within one turn.
	 * For example, 0.1 and 6.2 are 6.1 apart directly, but 6.2 minus 2π is about -0.083, so the
	 * result is about 0.183.
	 */
	public static double getSmallestAngle(double angle1, double angle2) {
		double dActDist = 0;
		double dDist = Math.abs(angle1-angle2);
		if (angle2 < angle1)
			dActDist = Math.abs(angle1-(angle2+(Math.PI * 2)));
		else dActDist = Math.abs(angle1-(angle2-(Math.PI * 2)));
		if (dActDist < dDist) dDist = dActDist;
		return dDist;
	}

	public double calculateSliceAmplitudeNeighborDeviation(int p, int c,
			CT4DEditableImageSource ct4dImg) {
		// At either end of the couch range, the only neighbour counts with full weight. Inside the
		// range, each of the two neighbours counts half.
		if (c == 0) return Math.pow((ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dAmplitude 
		- ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c+1]].dAmplitude)/dAmplitudePTP, 2);
		if (c == ct4dImg.getCouchPositionCount()-1) return Math.pow((ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dAmplitude 
		- ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c-1]].dAmplitude)/dAmplitudePTP, 2);
		double retVal = 0;
		retVal += 0.5f * Math.pow((ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dAmplitude 
		- ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c-1]].dAmplitude)/dAmplitudePTP, 2);
		retVal += 0.5f * Math.pow((ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dAmplitude 
		- ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c+1]].dAmplitude)/dAmplitudePTP, 2);
		return retVal;
	}
	
	/**
	 * Calculates the phase deviation to the neighboring slices.
	 * 
	 * @param p
	 * @param c
	 * @param ct4dImg
	 * @return
	 */
	public static double calculateSlicePhaseNeighborDeviation(int p, int c,
			CT4DEditableImageSource ct4dImg) {
		if (c == 0) return Math.pow(getSmallestAngle(ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dPhase, 
		ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c+1]].dPhase)/Math.PI, 2);
		if (c == ct4dImg.getCouchPositionCount()-1) return Math.pow(getSmallestAngle(ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dPhase, 
		ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c-1]].dPhase)/Math.PI, 2);
		double retVal = 0;
		retVal += 0.5f * Math.pow(getSmallestAngle(ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dPhase, 
		ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c-1]].dPhase)/Math.PI, 2);
		retVal += 0.5f * Math.pow(getSmallestAngle(ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c]].dPhase, 
		ct4dImg.getUnsortedSliceGroups()[ct4dImg.getRST()[p][c+1]].dPhase)/Math.PI, 2);
		return retVal;	
	}
	
}
