/*
 * Builds CTContours by thresholding raw slices of a CT4DEditableImageSource. For each sampled
 * pixel column, the scan walks down from row 0 and keeps only the first sampled pixel above the
 * threshold. Each contour therefore has at most one vertex per column, in ascending x, as the
 * comparison methods of CTContour expect. generateContourForUnsortedSlices applies this to every
 * slice group and multi-slice index, and FourFromSlice builds its contour the same way.
 */
package jmil.ct;

import jmil.ct4d.CT4DEditableImageSource;

import org.apache.commons.math.geometry.Vector3D;

public class CTContourGenerator {

	public static CTContour FourFromSlice(int iSliceGroup,int iMultiSlice,int iThreshold,int iPixelStepSize,CT4DEditableImageSource ct4dImg) throws Exception
	{
		// Out-of-range indices give null instead of a contour.
		if(iMultiSlice <0 || iMultiSlice >= ct4dImg.getMultiSliceCount()) return null;
		if(iSliceGroup < 0 || iSliceGroup >= ct4dImg.getCouchPositionCount()*ct4dImg.getAcquistionsPerCineWindow()) return null;
		
		CTContour sliceContour=new CTContour();
		
		short [] sSliceMap=ct4dImg.getUnsortedRawSliceData(iSliceGroup,iMultiSlice);
		// Slice groups are numbered per couch position; for example, 10 acquisitions per cine
		// window puts group 23 at couch position 2.
		int iCouchPos=iSliceGroup/ct4dImg.getAcquistionsPerCineWindow();
		Vector3D vBase=ct4dImg.getUpperLeft();
		for(int x=0;x< ct4dImg.getSliceResolutionX();x+=iPixelStepSize)
		{
			for(int y=0;y< ct4dImg.getSliceResolutionY();y+=iPixelStepSize)
			{	
				if(sSliceMap[ct4dImg.getSliceResolutionX()*y+x]>iThreshold) 
				{
					// left edge
					Vector3D vec3d=new Vector3D(
							vBase.getX()+ct4dImg.getSliceSizeX()*((double)x/ct4dImg.getSliceResolutionX()),							
							vBase.getY()+ct4dImg.getSliceSizeY()*((double)y/ct4dImg.getSliceResolutionY()),
							vBase.getZ()-ct4dImg.getSliceThickness()*(iCouchPos*ct4dImg.getMultiSliceCount()+iMultiSlice)
					);
					
					sliceContour.addVertex(vec3d);
					break;
				}
			}			
		}
		
		return sliceContour;
	}
	
	public static CTContour generateContourFromSlice(int iSliceGroup,int iMultiSlice,int iThreshold,int iPixelStepSize,CT4DEditableImageSource ct4dImg) throws Exception
	{
		if(iMultiSlice <0 || iMultiSlice >= ct4dImg.getMultiSliceCount()) return null;
		if(iSliceGroup < 0 || iSliceGroup >= ct4dImg.getCouchPositionCount()*ct4dImg.getAcquistionsPerCineWindow()) return null;
		
		CTContour sliceContour=new CTContour();
		
		
		short [] sSliceMap=ct4dImg.getUnsortedRawSliceData(iSliceGroup,iMultiSlice);
		int iCouchPos=iSliceGroup/ct4dImg.getAcquistionsPerCineWindow();
		Vector3D vBase=ct4dImg.getUpperLeft();
		Vector3D vUpperLeft=ct4dImg.getUpperLeft();
		
		
		for(int x=0;x< ct4dImg.getSliceResolutionX();x+=iPixelStepSize)
		{
			for(int y=0;y< ct4dImg.getSliceResolutionY();y+=iPixelStepSize)
			{	
				// Raw data is row-major, so the index is row*resolutionX+column.
				if(sSliceMap[ct4dImg.getSliceResolutionX()*y+x]>iThreshold) 
				{
					// left edge
					Vector3D vec3d=new Vector3D(
							vBase.getX()+ct4dImg.getSliceSizeX()*((double)x/ct4dImg.getSliceResolutionX()),							
							vBase.getY()+ct4dImg.getSliceSizeY()*((double)y/ct4dImg.getSliceResolutionY()),
							vBase.getZ()-ct4dImg.getSliceThickness()*(iCouchPos*ct4dImg.getMultiSliceCount()+iMultiSlice)
					);
					
					// The vertex is the pixel's upper-left corner in world space; for example,
					// column 256 of 512 on a 500-wide slice lies 250 right of the base. Z drops
					// one slice thickness per slice counted as couch*multiSliceCount+multiSlice,
					// so couch 2 with 4 multi-slices and index 1 lies 9 thicknesses below.
					sliceContour.addVertex(vec3d);
					// Stops the column after its first hit.
					break;
				}
			}			
		}
		
		return sliceContour;
	}
	
	// create 2D Contour Data for all slices
	public static CTContour[][] generateContourForUnsortedSlices(int iThreshold,int iPixelStepSize,CT4DEditableImageSource ct4dImg) throws Exception
	{
		// Rows are slice groups and columns are multi-slice indices. The loops stay within the
		// ranges the generator checks, so no entry is rejected as out of range.
		CTContour[][] allContours=new CTContour[ct4dImg.getCouchPositionCount()*ct4dImg.getAcquistionsPerCineWindow()][ct4dImg.getMultiSliceCount()];
		
		for(int i=0;i<ct4dImg.getCouchPositionCount()*ct4dImg.getAcquistionsPerCineWindow();i++)
		{
			for(int m=0;m<ct4dImg.getMultiSliceCount();m++)		
			{
				allContours[i][m]=generateContourFromSlice(i,m,iThreshold,iPixelStepSize,ct4dImg);
			}
		}
			
		return allContours;
	}
}
