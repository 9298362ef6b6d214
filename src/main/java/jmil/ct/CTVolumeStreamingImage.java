/*
 * Streams a CT volume from numbered JPEG slices under a base URL. loadFromURL lays out 601 evenly
 * spaced empty slices and calls loadRawData, which starts two StreamThreads: one fills the upper
 * half of the slice list going up, the other fills the lower half going down. Each thread
 * downloads a slice, turns its grey values into a short map, flags it in bLoaded and stops at its
 * first failure, recording that edge in iStop or iStart. Through bDone, the thread that finishes
 * second detects that it is last and, if bTrimm is set, trims the list to the loaded range.
 */
package jmil.ct;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;

import jmil.dicom.DICOMHeader;
import jmil.dicom.DICOMSliceInformation;
import jmil.information.PatientInformation;
import jmil.utils.FileAndDirUtilities;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

public class CTVolumeStreamingImage extends CTVolumeStreaming
{
	/**
	 * Set by whichever loader thread finishes first, so the other thread knows it is the last one.
	 */
	AtomicBoolean bDone = new AtomicBoolean(false);
	/**
	 * Loaded range as the half-open interval [iStart, iStop) of list indices; iStart keeps its
	 * earlier value, 0 by default, unless the downward thread fails.
	 */
	int iStart, iStop;
	String sStreamingURL;
	/**
	 * When true, the last thread to finish drops the slices outside [iStart, iStop).
	 */
	boolean bTrimm = true;
	
	public CTVolumeStreamingImage()
	{
	
	}
	
	public CTVolumeStreamingImage(boolean bTrimmP)
	{
		bTrimm = bTrimmP;
	}
	
	
	/**
	 * Resets the flags, then runs both halves at the same time: the true thread takes indices from
	 * size/2 upward and the false thread from size/2-1 downward, so the two halves do not overlap.
	 */
	public void loadRawData() throws IOException, JMILException 
	{
		bLoaded = new boolean[ctsSlices.size()];
		
		StreamThread streamThread = new StreamThread(this,true);
		streamThread.start();
		StreamThread streamThread2 = new StreamThread(this,false);
		streamThread2.start();
	}
	
	public void setStart(int iSrt)
	{		
		iStart = iSrt;
	}
	
	public void setStop(int iStp)
	{
		iStop = iStp;
	}

	

	/**
	 * dir picks the half: true walks from size/2 to the end and false from size/2-1 down to 0,
	 * which for 601 slices is 300..600 and 299..0. Both threads share bLoaded, bDone and the
	 * interval bounds.
	 */
	public void loadDatas(boolean dir)
	{
		if(dir)
		{
    		// Each call gets its own temporary directory for downloaded files, deleted after its
    		// loop.
    		File tempdir = FileAndDirUtilities.createTempDir("reviewCreator", "");
    		String sPrefix = tempdir.getAbsolutePath() + "/";
    		// up to the last slice, unless the server stops before it
    		iStop = ctsSlices.size();
    		
			for(int i = ctsSlices.size()/2; i < ctsSlices.size(); i++)
			{
				try
				{
					// A file number is the list index minus 300, zero padded to three digits, so
					// index 300 fetches slice-000.jpeg and index 305 fetches slice-005.jpeg.
					ctsSlices.get(i).sShortMap = getShortMapFromImageURL(new URL(sStreamingURL+"/slice-"+String.format("%03d", i - 300)+".jpeg"),sPrefix);
				}
				catch(Exception e)
				{
					System.err.println(e);
					e.printStackTrace();
					// The streaming server stopped. This usually means that the 
					// patient dataset is finished. This gets referenced by the 
					// iStop index
					iStop = i;
					break;
				}
				// The flag is set only after the map has been stored on the slice.
				bLoaded[i] = true;
				
				// Same every-tenth-slice update as the parent class, posted to the event thread.
				if(i % 10 == 0 && listener != null)
					EventQueue.invokeLater(new Runnable() 
					{
						public void run() 
						{	
							listener.onUpdate(); 
						}});	
			}
			
			tempdir.delete(); 
		}
		else
		{
			File tempdir = FileAndDirUtilities.createTempDir("reviewCreator", "");
    		String sPrefix = tempdir.getAbsolutePath() + "/";
			
			// Walks downward, starting just below the first index of the upward thread.
			for(int i = ctsSlices.size()/2-1; i >= 0; i--)
			{
				try
				{
					ctsSlices.get(i).sShortMap = getShortMapFromImageURL(new URL(sStreamingURL+"/slice-"+String.format("%03d", i - 300)+".jpeg"),sPrefix);
				}
				catch(Exception e)
				{
					System.err.println(e);
					e.printStackTrace();
					// The streaming server stopped. This usually means that the 
					// patient dataset is finished. This gets referenced by the 
					// iStart index
					iStart = i+1;
					break;
				}				
				bLoaded[i] = true;
				
				if(i % 10 == 0 && listener != null)
					EventQueue.invokeLater(new Runnable() 
					{
						public void run() 
						{	
							listener.onUpdate(); 
						}});				
			}
			
			tempdir.delete(); 
		}
		
		
		// compareAndSet succeeds for the first of the two loader threads to get here, which then
		// returns; it fails only for the second one, so this block runs after both halves are
		// done.
		if(bDone.compareAndSet(false, true) == false)
		{
			// This branch gets executed after the last subthread finished.
			
			// Trimming cuts the dataset down to the slices between the 
			// start and stop indices.
	
			if(bTrimm)
				trimStreamed();
			System.out.println("Finished loading "+ctsSlices.size()+" slices" + " " + iStart + " " + iStop);  
			System.out.println(getUpperLeft());
			
			// Prints the indices still flagged; after trimStreamed that is every index.
			for(int i = 0; i < ctsSlices.size(); i++)
			{
				if(bLoaded[i])
					System.out.println(i);
			}
		}
	}

	/**
	 * Replaces ctsSlices with the slices in [iStart, iStop), marks them all loaded and moves
	 * vUpperLeft to the first kept slice, so index 0 in getHUValue lands on that slice. With
	 * iStart 10 and iStop 590, for example, 580 slices remain. The listener is called directly on
	 * this loader thread.
	 */
	private void trimStreamed()
	{
		bLoaded = new boolean[ctsSlices.size()];
		ctsSlices = new ArrayList<CTSlice>(ctsSlices.subList(iStart, iStop));
		boolean[] bLoaded2 = new boolean[ctsSlices.size()];
		
		for(int i = 0; i < ctsSlices.size(); i++)
		{
			bLoaded2[i] = true;
		}
		
		bLoaded = bLoaded2;
		
		vUpperLeft = ctsSlices.get(0).vUpperLeft;
		

		if(listener != null)
			listener.onUpdate();
		
		ctsSlices.trimToSize();
	}

	
	/**
	 * Downloads the image into Prefix plus the last path segment of the URL, decodes it with
	 * ImageIO, deletes the file and converts the top-left 512x512 pixels into a row-major short
	 * map.
	 */
	public static short[] getShortMapFromImageURL(URL url,String Prefix) throws IOException
	{
        int slashIndex = url.getPath().lastIndexOf('/');
        String filename = url.getPath().substring(slashIndex + 1);
        
        ReadableByteChannel rbc = Channels.newChannel(url.openStream());
        FileOutputStream fos = new FileOutputStream(Prefix + filename);
        // Copies at most 1 << 24 bytes, that is 16 MiB.
        fos.getChannel().transferFrom(rbc, 0, 1 << 24);
        fos.close();
        
        File fi = new File(Prefix + filename);
        
        BufferedImage image;
		image = ImageIO.read(fi);
		fi.delete();
		Raster rast = image.getData();

		// getPixels interleaves the samples of each pixel, so the loop below steps by iDatEl to
		// reach the first sample of each pixel.
		int iDatEl = rast.getNumDataElements();
		int[] p = new int[iDatEl*512*512];

		rast.getPixels(0, 0, 512, 512, p);
		short[] sShortMap = new short[512*512];
		// Grey 0 becomes -1000 and 255 becomes 1000, while 128 becomes -1000 + 1003 = 3 because
		// the inner cast truncates.
		for(int x = 0; x < 512; x++)
		{
			for(int y = 0; y < 512; y++)
			{
				// Map the grey value (0..255) of the first band to -1000..1000
				sShortMap[ 	y * 512+x] = 
					(short )(-1000+((short)(2000.0*p[(y*512+x)*iDatEl]/255.0)));

			}
		}

		return sShortMap;
	}

	
	/**
	 * Builds the same front, side and top views as the parent class over the streamed slices,
	 * reading bLoaded for each slice.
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
		
		CTVolumeStreamingImage ctv = new CTVolumeStreamingImage();
		ctv.loadFromURL("file:/home/user/newSlice5.jpg");

	}	
	

	/**
	 * Builds the same 601-slice layout as loadFromURL, streaming from sURL1; these slices carry
	 * only their position and slice location.
	 */
	public void loadAndOverlayFromURLs(String sURL1,
			CTVolumeStreamingImage ctv2, String sURL2) throws MalformedURLException, IOException
	{
		ctsSlices.clear();
		sStreamingURL = sURL1;

		// Create a temporary DICOM header object. 
		DICOMHeader dh = new DICOMHeader();

		// Temporary slice information object.
		DICOMSliceInformation ctsi = new DICOMSliceInformation();

		// Temporary object to hold sliceinformation and associated Slice number as a key
		ArrayList<Integer> iKeys = new ArrayList<Integer>();
		
		// Sliceinformation objects for sorting
		ArrayList<DICOMSliceInformation> ctsiList = new ArrayList<DICOMSliceInformation>();		
		
		// Fill the defaults
		vUpperLeft = new Vector3D(-250,-250,750);
		iSliceResolutionX = 512;
		iSliceResolutionY = 512;
		dSliceSizeX = 500;
		dSliceSizeY = 500;
		dSliceThickness = 2.5; 
		
		
		for(int i = -300; i <= 300; i++)
		{
			ctsi = new DICOMSliceInformation();
			ctsi.vUpperLeftPositon = new Vector3D(-250,-250,-i*2.5);
			ctsi.dSliceLocation = ctsi.vUpperLeftPositon.getZ();

			
			ctsSlices.add(new CTSlice(ctsi));
		}

		
		// All flags are false before the loaders start, so early reads see empty slices.
		bLoaded = new boolean[ctsSlices.size()];
		piPatientInfo = new PatientInformation();
		
		
		try
		{
			// Returns while both threads are still loading; a JMILException is only logged.
			loadRawData();
		} catch (JMILException ex) 
		{
			Logger.getLogger(CTVolumeStreamingImage.class.getName()).log(Level.SEVERE, null, ex);
		}

	
	}
	
	/**
	 * Lays out 601 axial slices 2.5 apart below vUpperLeft, each one described with its
	 * orientation, size and spacing, then starts the two loader threads and returns at once.
	 */
	public void loadFromURL(String sURL) throws MalformedURLException, IOException
	{
		
		ctsSlices.clear();
		sStreamingURL = sURL;

		// Create a temporary DICOM header object. 
		DICOMHeader dh = new DICOMHeader();

		// Temporary slice information object.
		DICOMSliceInformation ctsi = new DICOMSliceInformation();

		// Temporary object to hold sliceinformation and associated Slice number as a key
		ArrayList<Integer> iKeys = new ArrayList<Integer>();
		
		// Sliceinformation objects for sorting
		ArrayList<DICOMSliceInformation> ctsiList = new ArrayList<DICOMSliceInformation>();		
		
		// Fill the defaults
		vUpperLeft = new Vector3D(-250,-250,750);
		iSliceResolutionX = 512;
		iSliceResolutionY = 512;
		dSliceSizeX = 500;
		dSliceSizeY = 500;
		dSliceThickness = 2.5; 
		
		
		// i runs from -300 to 300, so list index i+300 sits at z = -i*2.5: index 0 at 750,
		// matching vUpperLeft, and index 600 at -750.
		for(int i = -300; i <= 300; i++)
		{
			ctsi = new DICOMSliceInformation();
			ctsi.vUpperLeftPositon = new Vector3D(-250,-250,-i*2.5);
			ctsi.dSliceLocation = ctsi.vUpperLeftPositon.getZ();
			// axial slices of 512x512 pixels over 500 mm
			ctsi.vImagePositionPatient = ctsi.vUpperLeftPositon;
			ctsi.vImageOrientationPatientX = Vector3D.PLUS_I;
			ctsi.vImageOrientationPatientY = Vector3D.PLUS_J;
			ctsi.iColumns = iSliceResolutionX;
			ctsi.iRows = iSliceResolutionY;
			ctsi.dPixelSpacing = new double[] {dSliceSizeX / iSliceResolutionX, dSliceSizeY / iSliceResolutionY};
			ctsi.dSliceThickness = dSliceThickness;

			
			ctsSlices.add(new CTSlice(ctsi));
		}

		
		bLoaded = new boolean[ctsSlices.size()];
		piPatientInfo = new PatientInformation();
		
		
		try
		{
			// A JMILException from loadRawData is logged and not rethrown.
			loadRawData();
		} catch (JMILException ex) 
		{
			Logger.getLogger(CTVolumeStreamingImage.class.getName()).log(Level.SEVERE, null, ex);
		}

	}

	
}
