/*
 * Keeps a CT volume whose slices are filled in on a background thread while readers can already
 * query it. loadRawData starts a StreamThread that calls loadDatas, which loads slices in order,
 * flags each one in bLoaded and, every tenth slice, posts a listener update to the Swing event
 * thread. getHUValue and getCTRawData check bLoaded for each slice, so a slice that is not loaded
 * yet reads as 0 or -1000 instead of blocking. The listener must be set before loading starts to
 * receive any updates.
 */
package jmil.ct;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.imageio.ImageIO;

import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

public class CTVolumeStreaming extends CTVolume
{
	/**
	 * One flag per slice, indexed like ctsSlices; the loaders replace this array with one sized to
	 * the slice list before filling it.
	 */
	boolean[] bLoaded = new boolean[1000];
	
	CTStreamingListener listener = null;
	

	/**
	 * Converts a patient position into voxel indices relative to vUpperLeft; the z index grows as
	 * the position moves below the upper left corner, so a thickness of 2.5 and a z offset of -5
	 * give slice 2. The int casts truncate toward zero.
	 */
	@Override
	public short getHUValue(Vector3D Pos) throws JMILException
	{
		// Get slice relative position
		Vector3D internal = Pos.subtract(vUpperLeft);
		
		// determine indices
		int z = (int)(-internal.getZ() / getSliceThickness());
		int y = (int)( internal.getY() / getPixelSpacingY());
		int x = (int)( internal.getX() / getPixelSpacingX());
	
		// Positions outside the volume in any axis read as -1000.
		if( z >= getSliceCount() || z < 0 ||
			y >= getSliceResolutionY() || y < 0 ||
			x >= getSliceResolutionX() || x < 0)
			return -1000;
		
		try
		{
			// A slice that has not been flagged yet reads as 0; a loaded slice is read row-major
			// as y*width+x.
			if(!bLoaded[z])
				return 0;
				
			return ctsSlices.get(z).getRawData()[ (y * getSliceResolutionX()) + x ];
		
		} catch (IOException e)
		{
			throw new JMILException("Could not read the raw slice data.",e);
		}
	}
	
	public void setStreamingListener(CTStreamingListener listen)
	{
		listener = listen;
	}
	

	
	/**
	 * Returns as soon as the loader thread has started; callers see slices arrive through bLoaded
	 * and listener updates.
	 */
	public void loadRawData() throws IOException, JMILException 
	{
		StreamThread streamThread = new StreamThread(this,true);
		streamThread.start();
	}

	
	/**
	 * Loads every slice one after another on the calling thread, so a slice is flagged only after
	 * its raw data has been loaded.
	 */
	public void loadDatas(boolean bDir) throws IOException, JMILException 
	{
		bLoaded = new boolean[ctsSlices.size()];
		for(int i = 0; i < ctsSlices.size(); i++)
		{
			ctsSlices.get(i).loadRawData();
			bLoaded[i] = true;
			
			System.out.println("loade nr"+i);
			// i % 10 == 0 notifies at slices 0, 10, 20 and so on, and invokeLater runs onUpdate on
			// the event dispatch thread, not on the loader thread.
			if(i % 10 == 0 && listener != null)
				EventQueue.invokeLater(new Runnable() 
				{
					public void run() 
					{	
						listener.onUpdate(); 
					}});	

		}
	}

	
	/**
	 * Plane 0 returns slice iSlice itself, plane 1 takes column x = iSlice from every slice and
	 * plane 2 takes row y = iSlice from every slice. Planes 1 and 2 lay out one line per slice,
	 * slice after slice. An unloaded slice gives zeros in plane 0 and a line of -1000 in planes 1
	 * and 2, and any other plane gives null.
	 */
	public short[] getCTRawData(int iCutPlane,int iSlice) throws IOException,JMILException
	{
		if(bLoaded == null)
			return new short[getSliceResolutionX()*getSliceResolutionY()];
		

		// front view
		if(iCutPlane == 0)
		{
			if(bLoaded[iSlice])
			{
				return ctsSlices.get(iSlice).getRawData();
			}
			else
			{
				return new short[getSliceResolutionX()*getSliceResolutionY()];
			}
		}

		// side view
		if(iCutPlane == 1)
		{
			short[] iTempArray = new short[getSliceResolutionY()*getSliceCount()];
			
			float bright = 0;
			
			// With width 512 and iSlice 10, row y of slice i is read from source index 10 + y*512
			// and stored at i*height + y.
			for(int i = 0; i < getSliceCount();i++)
			{
				if(bLoaded[i])
				{
					// Temporary raw data for slice
					short[] shTempArray = ctsSlices.get(i).getRawData();
					
					// Get the data of this slice.
					for(int y = 0; y < getSliceResolutionY();y++)
						iTempArray[i*getSliceResolutionY()+y] = shTempArray[iSlice+y*getSliceResolutionX()];
				}
				else
				{
					// Slices not yet loaded are shown as air
					for(int y = 0; y < getSliceResolutionY();y++)
						iTempArray[i*getSliceResolutionY()+y] = -1000;
				}
			}
				
			return iTempArray;			
		}
		
		// top view
		if(iCutPlane == 2)
		{
			short[] iTempArray = new short[getSliceResolutionX()*getSliceCount()];
			float bright = 0;
			
			// The source index is iSlice*width + p, so iSlice 3, width 512 and p 7 read index
			// 1543.
			for(int i = 0; i < getSliceCount();i++)
			{
				if(bLoaded[i])
				{
					// Temporary raw data for slice
					short[] shTempArray = ctsSlices.get(i).getRawData();
					
					// Get the data of this slice.
					for(int p = 0; p < getSliceResolutionX();p++)
						iTempArray[i*getSliceResolutionX()+p] = shTempArray[p+iSlice*getSliceResolutionX()];
				}
				else
				{
					for(int p = 0; p < getSliceResolutionX();p++)
						iTempArray[i*getSliceResolutionX()+p] = -1000;
				}
			}
				
			return iTempArray;			
		}		
		
		return null;
	}

	public static void main(String[] args) throws IOException, JMILException
	{
		CTVolumeStreaming ctv = new CTVolumeStreaming();
		ctv.loadFromURL("file:/home/user/newSlice5.jpg");

	}
	
	public void loadFromURL(String sDir) throws MalformedURLException, IOException
	{
		BufferedImage image;
		image = ImageIO.read(new URL(sDir));
		Raster rast = image.getData();

		int[] p = new int[rast.getNumBands()*512*512];
		rast.getPixel(0,0,p);
		System.out.println(p[0]+" "+p[1]+" "+p[2]);
		rast.getPixels(0, 0, 512, 512, p);
		for(int x = 0; x < 512; x++)
		{
			for(int y = 0; y < 512; y++)
			{
				
			}
		}
		
		

	}
	
}
