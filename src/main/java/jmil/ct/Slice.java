package jmil.ct;

import jmil.ct4d.CT4DSimulatorOptions;
import jmil.utils.JMILException;

/**
 * One 2D slice stored row by row in sShortMap, at index x + y * iSliceResolutionX.
 */
public class Slice
{
	/* Slice data */
	public int				iSliceResolutionX, iSliceResolutionY;	// Set by takeOptions().

	/* Raw data 	*/
	public short[]			sShortMap = null;
	public short[]			sSubSampledMap = null;
	
	// Filename of slice.
	public String			sDICOMFilename;

	/*==========================================================================================*/
	/* SetDICOMFilename 																		*/
	/*==========================================================================================*/
	/*! \brief Set the filename of a slice
	 
	 	\param 	sFilename	Full filename
	*/
	public void SetDICOMFilename(String sFilename)
	{
		sDICOMFilename = sFilename;
	}


	/*==========================================================================================*/
	/* takeOptions                                                                              */
	/*==========================================================================================*/
	/*! \brief Set the slice resolution

		Pass the fixed slice resolution to a new slice instance to
		initialise the rawdata array.

		\param		oOpt		Allocated set of options for the simulator.
	*/
	public void takeOptions(CT4DSimulatorOptions oOpt) throws JMILException
	{
		iSliceResolutionX = oOpt.iSliceResolutionX;
		iSliceResolutionY = oOpt.iSliceResolutionY;

		/* Re-allocate array */
		if(oOpt.bAcquireSliceData == true)
			try
			{
				sShortMap = new short[iSliceResolutionX*iSliceResolutionY];
	
			} catch(OutOfMemoryError e)
			{
				// Running out of memory is turned into a JMILException so callers can report it.
				throw new JMILException("Not enough memory available to allocate space for slice data.");
			}
	} // takeOptions()

	
	public void SetDataPoint(int x,int y,short Data)
	{
		if(sShortMap != null)
			sShortMap[ x+y*iSliceResolutionX] = Data;
	}	
	
	/**
	 * Returns -1 when no data is allocated, which cannot be told apart from a stored -1.
	 */
	public short GetDataPoint(int x,int y)
	{
		if(sShortMap != null)
			return sShortMap[ x+y*iSliceResolutionX];
		else
			return -1;
	}
	
}
