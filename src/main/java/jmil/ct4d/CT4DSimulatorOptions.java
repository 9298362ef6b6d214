package jmil.ct4d;

import org.apache.commons.math.geometry.Vector3D;

public class CT4DSimulatorOptions {
	// options for both simulators
	public boolean					bAcquireSliceData		= true;
	public boolean					bHelicalArtifacts		= false;
	public double						dGainFactor				= 2.0;

	// simulator options
	public double						dSphereRadius			= 40;								// sphere radius
	public boolean					bSubSampling			= true;							// use subsampling?
	public int							iSubSamplingResX		= 256;							// subsampling resolution x
	public int							iSubSamplingResY		= 256;							// subsampling resolution y
	public double						dTubeRotationT			= 0.5;							// time interval for one rotation of tubes in s

	public double						dSliceThickness		= 2.5;							// mm, slice thickness
	public int							iMultiSliceCount		= 8;								// amount of slices acquired at one couch position

	/**
	 * Unit vector along z.
	 */
	public Vector3D					vMovementDir			= Vector3D.PLUS_K;			// movement direction of the couch (usually along k axis as here...)

	public boolean					bUseRPMCineData		= true;								// use rpm cine res data in rts reconstruction steps?
	public boolean					bUseRPMCineWindowLength	= false;							// use  rpm cine res data to determine cine window length?
	public int							iCineWindowCount		= 50;								// Cine window count of reconstruction

	/**
	 * 180 x 4 = 720 RPM samples.
	 */
	public int							iCineWindowLength		= 180 * 4;						// cine window length in RPM samples
	public int							iMaxCineWindowLength	= 180 * 4;						// max window length
	public double						dCineWindowLendth		= (double) 4;					// s, cine window length
	public double						dMaxCineWindowLendth	= (double) 6;					// s, maximum cine window length

	public double						dZStartPos				= 0.0;

	/**
	 * Read only while the fields below are initialised; changing it later does not update
	 * iAqPerCineWindow.
	 */
	public double						iTTLWindowFactor		= 2.5;

	/**
	 * 13 x 2.5 = 32.5, truncated to 32 by the cast.
	 */
	public int							iAqPerCineWindow		= (int) (13 * iTTLWindowFactor);	// number of acquisitions per cine window

	public int							iPhaseMarkerCount		= 10;
	/**
	 * Array length is fixed when the object is built; changing the count later does not resize it.
	 */
	public double[]					dPhaseMarker			= new double[iPhaseMarkerCount];

	public int							iAmplitudeMarkerCount	= 10;
	public double[]					dAmplitudeMarker		= new double[iAmplitudeMarkerCount];

	public int							iSliceResolutionX		= 512;							// slice resolution
	public int							iSliceResolutionY		= 512;							// slice resolution

	public double						dSliceSizeX				= 500;							// slice size in mm
	public double						dSliceSizeY				= 500;							// slice size in mm

	/**
	 * Computed once at construction, e.g. 500 / 512 = 0.9765625 mm per pixel; not recomputed when
	 * size or resolution change.
	 */
	public double						dSliceMMPDX				= dSliceSizeX / (double) iSliceResolutionX;
	public double						dSliceMMPDY				= dSliceSizeY / (double) iSliceResolutionY;
	/**
	 * Integer center pixel, 512 / 2 = 256.
	 */
	public int							iISOCenterPX			= iSliceResolutionX / 2;
	public int							iISOCenterPY			= iSliceResolutionY / 2;

	public boolean					bColorInterpolated		= true;

	public boolean					bUseAllMidScanTimes		= false;

	public Vector3D					vOriginSpherePos		= new Vector3D(0, 0, 0);		// position of the sphere at start (double)
	public Vector3D					vFrontEndCorner			= new Vector3D(0, 0, 0);		// position of the first slicecorner (double)
}
