package jmil.ct;

import java.util.ArrayList;

import jmil.ct4d.CT4DSimulatorOptions;

/**
 * Common methods to the CT4DSimulation.
 *
 */
public class CTTools{
	/**
	 * Calculates the angle between the x-axis and the pixel coordinates
	 * relative to the image center.
	 * @param x Pixel x coordinate relative to the image center.
	 * @param y Pixel y coordinate relative to the image center.
	 * @return Angle between x-axis and the pixel coordinates.
	 */
	public static double GetAngle(int x, int y) {
		double dX = x;
		double dY = y;
		
		// Result lies in [0, 2π), counter-clockwise from +x; e.g. (0,1) gives π/2, (-1,0) gives π
		// and (0,-1) gives 3π/2.
		if (dX > 0.0 && dY >= 0.0) {
			return Math.atan(dY/dX);
		}
		else if ((dX <= 0.0) && (dY > 0.0)) {
			return Math.PI/2 + Math.atan(-dX/dY);
		}
		else if ((dX < 0.0) && (dY <= 0.0)) {
			return Math.PI + Math.atan(dY/dX);
		}
		else if ((dX >= 0.0) && (dY < 0.0)) {
			return 3*Math.PI/2 + Math.atan(dX/-dY);
		}
		
		// Only the origin (0,0) reaches this point.
		return 0.0;
	}
	
	/**
	 * Calculates the mean of an Array.
	 * @param dArray Array containing the values to process.
	 * @return The mean of the values.
	 */
	public static double CalculateMean(ArrayList<Double> dArray) {
		Double dMean = 0.0;
		for (int i=0; i<dArray.size();i++) {
			dMean += dArray.get(i);
		}
		// An empty list gives 0.0/0, which is NaN.
		dMean = dMean/dArray.size();
		
		return dMean;
	}
	
	/**
	 * Calculates the Standard deviation of an Array.
	 * @param dArray Array containing the values to process.
	 * @return The Standard deviation of the array.
	 */
	public static double CalculateStandardDeviation(ArrayList<Double> dArray) {
		Double dMean = CalculateMean(dArray);
		Double dSD = 0.0;
		
		for (int i=0; i<dArray.size();i++) {
			dSD += Math.pow(dMean-dArray.get(i), 2);
		}
		
		// Sample deviation divides by n-1; e.g. {1,3} gives sqrt(2/1) ≈ 1.414, and a single value
		// gives NaN.
		dSD = Math.sqrt(dSD/(dArray.size()-1));
		
		return dSD;
	}
	
	/**
	 * Transforms a raw image data value into HU.
	 * @param sHU The raw image data value.
	 * @param dRescaleSlope Slope of the original image.
	 * @param dRescaleIntercept Intercept of the original image.
	 * @return The rescaled HU value.
	 */
	public static short RescaleHULoad(short sHU, double dRescaleSlope, double dRescaleIntercept) {
		// The cast truncates toward zero; e.g. raw 1000 with slope 1 and intercept -1024 gives -24
		// HU.
		return (short) (sHU*dRescaleSlope+dRescaleIntercept);
	}

	/**
	 * Transforms an HU value into a raw image data value.
	 * @param sHU The HU value.
	 * @param dRescaleSlope Slope of the original image.
	 * @param dRescaleIntercept Intercept of the original image.
	 * @return The rescaled raw image data value.
	 */
	public static short RescaleHUSave(int sHU, double dRescaleSlope, double dRescaleIntercept) {
		// Inverse of RescaleHULoad, so the slope must be non-zero; e.g. -24 HU with intercept
		// -1024 gives 1000.
		return (short) ((sHU-dRescaleIntercept)/dRescaleSlope);
	}
	
	/**
	 * Calculates the time from the trigger the when a point is scanned in the
	 * current acquisition setting.
	 * @param x The x coordinate of the point
	 * @param y The y coordinate of the point
	 * @param dCTAngle The current angle of the acquisition.
	 * @param oOpt Options for the CT scanner.
	 * @return The time the point is scanned [s].
	 */
	public static double GetPointsTimeDelay(int x, int y, double dCTAngle, CT4DSimulatorOptions oOpt) {
		int iDX = x-oOpt.iISOCenterPX;
		int iDY = y-oOpt.iISOCenterPY;

		// Points within sqrt(8) ≈ 2.8 pixels of the isocenter get no delay.
		if ((Math.pow(iDX, 2)+Math.pow(iDY, 2))>8) {
			double pxAngle = GetAngle(iDX, iDY);
			double dAngle = dCTAngle-pxAngle;
				// Wrap the difference into [-π, π] so the delay stays within half a rotation
				// either way; e.g. 0.1 - 6.2 = -6.1 becomes about 0.18.
				if (dAngle>Math.PI) {
					dAngle -= 2*Math.PI;
				}
				if (dAngle<-Math.PI) {
					dAngle += 2*Math.PI;
				}
				// Fraction of a rotation times the rotation time; e.g. π/2 with a 0.5 s rotation
				// gives 0.125 s.
				return (dAngle/(2.0*Math.PI))*oOpt.dTubeRotationT;
		}
		else
		{
			return 0.0;
		}
	}
}
