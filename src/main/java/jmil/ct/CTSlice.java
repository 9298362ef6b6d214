/*
 * Holds the geometry of one CT slice taken from DICOM slice information, with pixel data read from
 * its DICOM file. Slices sort by descending upper-left z. getDataCoordinates maps patient
 * coordinates to pixel indices through the slice's corner position and orientation vectors.
 * subSampleCTSlice reduces raw data by block averaging.
 */
package jmil.ct;

import java.awt.Point;
import java.io.IOException;

import jmil.dicom.DICOMSliceInformation;
import jmil.dicom.DICOMUtils;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

public class CTSlice extends Slice implements Comparable<CTSlice> 
{	
	// geom info
	Vector3D		vImagePositionPatient;
	Vector3D		vImageOrientationPatientX;
	Vector3D		vImageOrientationPatientY;
	/**
	 * Slice normal, the cross product of the row and column directions.
	 */
	Vector3D		vImageOrientationPatientZ;
	Vector3D		vImageZeroPos;

	Vector3D		vUpperLeft;
	double 			dSliceThickness;
	double			dSliceSizeX;
	double			dSliceSizeY;
	double			dPixelSpacingX;
	double			dPixelSpacingY;
	
	public int compareTo(CTSlice o) 
	{
		// Sorts higher z first, so a slice at z=0 comes before one at z=-2.5.
		if( o.vUpperLeft.getZ()>vUpperLeft.getZ() ) return 1;
    	else if( o.vUpperLeft.getZ()==vUpperLeft.getZ()) return 0;
    	else if(o.vUpperLeft.getZ()<vUpperLeft.getZ()) return -1;
    	
    	return 0;
	}
	
	

	public CTSlice(DICOMSliceInformation cti)
	{
		vUpperLeft=cti.vUpperLeftPositon;
		sDICOMFilename=cti.sFilename;
		dSliceThickness=cti.dSliceThickness;
		
		vImagePositionPatient=cti.vImagePositionPatient;
		vImageOrientationPatientX=cti.vImageOrientationPatientX;
		vImageOrientationPatientY=cti.vImageOrientationPatientY;
		vImageOrientationPatientZ=Vector3D.crossProduct(vImageOrientationPatientX,vImageOrientationPatientY);
		
		// the image position is the centre of the first voxel, the zero position its corner
		vImageZeroPos=vImagePositionPatient.subtract(vImageOrientationPatientX.scalarMultiply(cti.dPixelSpacing[0]/2)).subtract(vImageOrientationPatientY.scalarMultiply(cti.dPixelSpacing[1]/2)).subtract(vImageOrientationPatientZ.scalarMultiply(dSliceThickness/2));
		
		dSliceSizeX=cti.iColumns*cti.dPixelSpacing[0];
		dSliceSizeY=cti.iRows*cti.dPixelSpacing[1];
		
		iSliceResolutionX=cti.iColumns;
		iSliceResolutionY=cti.iRows;
		
		dPixelSpacingX=cti.dPixelSpacing[0];
		dPixelSpacingY=cti.dPixelSpacing[1];
	}
	
	Vector3D getCenter()
	{
		// Moves from the first voxel's centre by half the slice size, less half a pixel, along
		// each axis, reaching the centre of the image.
		return vImagePositionPatient.add( vImageOrientationPatientX.scalarMultiply((dSliceSizeX/2.0)-dPixelSpacingX/2.0).add(vImageOrientationPatientY.scalarMultiply((dSliceSizeY/2.0)-dPixelSpacingY/2.0)));
	}
	
	Point getDataCoordinates(Vector3D vPos)
	{
		Vector3D vImage;
		
		// When the axes are the patient x and y, subtracting the corner position is enough;
		// otherwise the position is projected onto the slice axes.
		if(vImageOrientationPatientX.getX()==1 && vImageOrientationPatientY.getY()==1) vImage=vPos.subtract(vImageZeroPos);
		else vImage=transformCoordinatesToLocalSystem(vPos);
		
		// Points outside the slice extent or thickness give (-1,-1). Example: spacing 0.5 and
		// local x 10.2 give column 20.
		if( vImage.getX()<0 || vImage.getX()>dSliceSizeX || vImage.getY()<0 || vImage.getY()>dSliceSizeY || vImage.getZ()>dSliceThickness || vImage.getZ()<0)
			return new Point(-1,-1);
		else		
			return new Point((int)(vImage.getX()/dPixelSpacingX),(int)(vImage.getY()/dPixelSpacingY));
	}
	
	// (0 0 0)=dUpperX dUpperY dPosZ
	Vector3D transformCoordinatesToLocalSystem(Vector3D  vPos)
	{
		Vector3D vRel=vPos.subtract(vImageZeroPos);
		// Local coordinates are the dot products of the offset from the corner with each
		// orientation axis.
		return new Vector3D( Vector3D.dotProduct(vImageOrientationPatientX,vRel),Vector3D.dotProduct(vImageOrientationPatientY,vRel),Vector3D.dotProduct(vImageOrientationPatientZ,vRel));
	}
	
	public CTSlice()
	{
		vUpperLeft=new Vector3D(0,0,0);
		sDICOMFilename=null;
		// Without a filename, getRawData returns only data already held.
		dSliceThickness=2.5;
	}
	
	public short[] getRawData() throws IOException, JMILException
	{
		// Data already in memory is returned first. Otherwise the file is read again on every call
		// and not kept, unlike loadRawData.
		if(sShortMap!=null || sDICOMFilename==null) return sShortMap;
		
		return DICOMUtils.loadRawImageDataFromDICOM(sDICOMFilename);
	}
	
	public void loadRawData() throws IOException, JMILException
	{
		if(sDICOMFilename==null || sShortMap!=null) return;
		this.sShortMap=DICOMUtils.loadRawImageDataFromDICOM(sDICOMFilename);
	}
	
	public String getDICOMFilename() {return sDICOMFilename; }
	
	/**
	 * Each output pixel averages the block of original pixels it covers; for example, 512 to 256
	 * averages 2x2 blocks. With a non-integer ratio, neighbouring blocks may differ in size or
	 * share pixels. The long average is truncated and cast to short.
	 */
	public static short[] subSampleCTSlice(short [] shOriginal,int iXOrig,int iYOrig,int iXNew,int iYNew)
	{
		short [] shNew=new short[iXNew*iYNew];
		double dAvgCellX=(double)iXOrig/iXNew;
		double dAvgCellY=(double)iYOrig/iYNew;
		
		for(double x=0;x<iXNew;x++)
		{
			for(double y=0;y<iYNew;y++)
			{
				long lValue=0;
				int iCount=0;
				
				for(int ix=(int)(x*dAvgCellX);ix<(x+1)*dAvgCellX;ix++)
				{
					for(int iy=(int)(y*dAvgCellY);iy<(y+1)*dAvgCellY;iy++)
					{
						lValue+=shOriginal[ix+iy*iXOrig];
						iCount++;
					}
				}								
			
				shNew[(int)x+((int)y)*iXNew]=(short)(lValue/iCount);
			}
		}
		
		return shNew;
	}
}
