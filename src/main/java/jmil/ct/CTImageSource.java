/*
 * Abstract base for CT volume sources that declares slice geometry, rendering and HU lookup.
 * Optional features default to off: no overlays, no ROI, no raw data and no sub-sampling.
 */
package jmil.ct;

import java.awt.image.BufferedImage;
import java.io.IOException;

import jmil.information.PatientInformation;
import jmil.roi.RegionOfInterest;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

public abstract class CTImageSource 
{
	public abstract BufferedImage getCTImage(int iCutPlane,int iSlice,int iWidth, int iHeight) throws Exception;
	public BufferedImage getOverlayImage(int iCutPlane) {return null;}
	public BufferedImage getCTOverlayImage(int iCutPlane) {return null;}
	
	public boolean isSubSampled() {return false;}
	/**
	 * The 256-pixel defaults are reported even when isSubSampled returns false.
	 */
	public int getSubSampledResolutionX() {return 256;}
	public int getSubSampledResolutionY() {return 256;}
	
	public boolean isOverlayImageAvailable(int iCutPlane) {return false;}
		
	public RegionOfInterest getROI()	{		return null;	}

	
	public abstract 	double[] getAspectRatios();
	public abstract int[] 		getCutPlaneSlices();
	public abstract Vector3D 	getUpperLeft();
	
	public abstract double		getSliceThickness();
	public abstract double		getPixelSpacingX();
	public abstract double		getPixelSpacingY();
	
	public abstract int 		getSliceResolutionX();
	public abstract int 		getSliceResolutionY();
	public abstract double 		getSliceSizeX();
	public abstract double 		getSliceSizeY();
	public abstract int			getSliceCount();
	
	public abstract PatientInformation getPatientInformation();
	public abstract short getHUValue(Vector3D vPoint) throws JMILException;

	public abstract BufferedImage getCTOverlayImage(CTImageSource ctImg,int iCutPlane,int iCtPlaneSlice,int iWidth,int iHeight,float fWindowMin,float fWindowMax, float fGain, float fBias,float fAlpha) throws IOException, JMILException;
	
	/**
	 * The default returns null, so callers must handle sources without raw data.
	 */
	public short[] getCTRawData(int iCutPlane, int iSlice) throws Exception { return null;}
}
