/*
 * Measures how smoothly a 3D displacement vector field varies by averaging, over its voxels, the
 * finite-difference change between neighbouring vectors divided by voxel spacing. Fields are read
 * from an MHA file: a text header giving DimSize and ElementSpacing, ending at "ElementDataFile =
 * LOCAL", then little-endian float triples. makeVectorFieldAndGetQuality writes a plastimatch
 * command file, runs the registration in that directory, and scores the resulting
 * vectorfield<phase>.mha while saving a coronal PNG overlay. Other entry points score an existing
 * file, save greyscale BMP slices, or write a bash script of registration commands for a range of
 * phases.
 */
package jmil.ct4d.quality;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.imageio.ImageIO;

import jmil.utils.JMILException;

public class CT4DQualityPM
{
	/**
	 * Returns the mean Z-direction gradient of the new field, or -1 if interrupted while waiting
	 * for plastimatch. The command file is named "command" and the process runs with sDirectory as
	 * its working directory, so the relative names written into it resolve there.
	 */
	public static double makeVectorFieldAndGetQuality(String sDirectory, int iPhase, int iReferencePhase) throws JMILException
	{
		File fDir = new File(sDirectory);
		//-create command file for phase
		createCommandFile(sDirectory + "/command", iPhase, iReferencePhase);

		//-run plastimatch command on phase
        try{new ProcessBuilder("plastimatch", "register", "command").directory(fDir).inheritIO().start().waitFor();} 
        catch(InterruptedException ex){return -1;}
        catch(IOException ex){throw new JMILException("Could not run plastimatch: " + ex.getMessage());}

  		//-get quality of vector field
		VectorField vVf = loadVectorField(sDirectory + "/vectorfield" + iPhase + ".mha");
        // Scores with calculateGradientZ only, not the three-axis mean used by getQualityPM, and
        // writes overlayphase<iPhase>.png.
        return calculateGradientQualityAndSaveCoronalImage(vVf, iPhase, sDirectory);
	}
	
	/**
	 * Mean of calculateGradient over every voxel of the file.
	 */
	public static double getQualityPM(String sFilename) throws JMILException
	{
		VectorField vVf = loadVectorField(sFilename);
        return calculateGradientQuality(vVf);
	}
	/**
	 * Saves the middle Y slice (iSizeY 120 gives slice 60) once per axis, as sImageFilename plus
	 * "x.bmp", "y.bmp" and "z.bmp"; it computes no quality and returns 0.
	 */
	public static double getQualityPMAndSaveImage(String sFilename, String sImageFilename) throws JMILException
	{
		VectorField vVf = loadVectorField(sFilename);
		saveGradientFieldImage(vVf, sImageFilename, vVf.iSizeY/2, 1);
		saveGradientFieldImage(vVf, sImageFilename, vVf.iSizeY/2, 2);
		saveGradientFieldImage(vVf, sImageFilename, vVf.iSizeY/2, 3);
        return 0;
	}

	/**
	 * Creates a command file for each phase and saves a bash script
	 * that runs the plastimatch register command for each phase
	 * @param iReferencePhase reference phase
	 * @param iPhaseMin first phase to be run
	 * @param iPhaseMax last phase to be run
	 * @param sDirectory Directory where files are to be saved and processed
	 * @return 0 if successful, -1 if not
	 */
	public static int createQualityPMScript(int iReferencePhase, int iPhaseMin, int iPhaseMax, String sDirectory)
	{
		FileWriter writer = null;

		//-create a command file for each phase to be run by plastimatch
		try {writer = new FileWriter(sDirectory + "/qualitypm ", false);} catch (IOException ex) {return -1;}
		// The range is inclusive and each phase gets its own command<i> file; if iPhaseMin exceeds
		// iPhaseMax only the shebang line is written.
		for(int i = iPhaseMin; i<=iPhaseMax; i++)
		{
			createCommandFile(sDirectory + "/command" + i, i, iReferencePhase);
		}

		//-create qualitypm script
        
		//write script file
		PrintWriter printer = new PrintWriter(writer);
		printer.printf("#!/bin/bash\n");
		//loop through and create commands
		for(int i = iPhaseMin; i<=iPhaseMax; i++)
		{
			// The command file name is relative, so the script finds its files only when run from
			// sDirectory.
			printer.printf("plastimatch register command" + i + "\n");
		}
		//close up
		printer.close();
		return 0;
	}

	//--------------------------------------------------------------------
	// Create plastimatch command file
	//--------------------------------------------------------------------

	static int createCommandFile(String sFilename, int iPhase, int iReference)
	{
		//-open command file for writing
		FileWriter writer = null;
		// Returns -1 if the file cannot be opened, otherwise 0 once written.
		try {writer = new FileWriter(sFilename, false);} catch (IOException ex) {return -1;}

        
		//-write command file
		PrintWriter printer = new PrintWriter(writer);
		// Phase numbers are written directly as the fixed and moving image names. For iPhase 3 and
		// iReference 0 this gives fixed=0, moving=3, vf_out=vectorfield3.mha, the name
		// makeVectorFieldAndGetQuality then loads.
		printer.printf("[GLOBAL]\nfixed=" + iReference + "\nmoving=" + iPhase + "\nvf_out=vectorfield" + iPhase + ".mha\nimg_out=new.nrrd\n");
		// A single B-spline stage; no newline follows the final res line.
		printer.printf("[STAGE]\nxform=bspline\nimpl=plastimatch\nthreading=cuda\nmax_its=30\ngrid_spac=100 100 10\nres=4 4 1");
		//-close up
		printer.close();

        return 0;
	}

	//--------------------------------------------------------------------
	// Loads vector field from MHA file
	//--------------------------------------------------------------------

	static VectorField loadVectorField(String sFilename) throws JMILException
	{
		VectorField retField = new VectorField();
		int lp = 0;
		int readCount = 0;

    @SuppressWarnings("unused")
	DataInputStream din = null;
    try
    {

      String line;
      // The whole file is buffered in memory so the header can be parsed line by line and the
      // binary payload then read from the same stream position.
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      FileInputStream in = new FileInputStream(new File(sFilename));
      System.out.println(in);
      byte[] buffer	= new byte[4096];

      int read				= 0;
			do
      {
				// Reads 4096-byte chunks until read returns -1 at end of file.
				read = in.read(buffer);
				if(read != -1)
        {
					bout.write(buffer, 0, read);
        }
				readCount++;
      }while(read != -1);

      ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());

      din = new DataInputStream(bin);
      line = "";
      do
      {
        // readLine consumes bytes through each '\n', so when the loop stops bin sits at the first
        // byte of binary data.
        line = readLine(bin);
        if(line != null)   System.out.println(line);
        // A header lacking "ElementDataFile = LOCAL" runs to end of stream, readLine returns null,
        // and loading fails here.
        if(line == null) throw new JMILException("No ElementDataFile line");

        if(line.indexOf("DimSize") >= 0)
        {
          // Tokens split on newline, backspace, comma and space; the two skipped tokens are the
          // key and "=". "DimSize = 256 256 40" yields 256, 256, 40.
          StringTokenizer st = new StringTokenizer(line,"\n\b, ",false);
          st.nextToken();
          st.nextToken();
          retField.iSizeX = Integer.parseInt(st.nextToken());
          retField.iSizeY = Integer.parseInt(st.nextToken());
          retField.iSizeZ = Integer.parseInt(st.nextToken());
        }
        if(line.indexOf("ElementSpacing") >= 0)
        {
          // Same layout as DimSize, e.g. "ElementSpacing = 0.97 0.97 2.5" gives the divisors used
          // by the gradient methods.
          StringTokenizer st = new StringTokenizer(line,"\n\b, ",false);
          st.nextToken();
          st.nextToken();
          retField.fPixelSX = Float.parseFloat(st.nextToken());
          retField.fPixelSY = Float.parseFloat(st.nextToken());
          retField.fPixelSZ = Float.parseFloat(st.nextToken());
        }

      }while(line.indexOf("ElementDataFile = LOCAL") < 0 &&
              line != null);

      byte[] byte2 = new byte[4];
        //load vector field into array
      retField.fVf = new float[retField.iSizeX][retField.iSizeY][retField.iSizeZ][3];
      // The payload stores x fastest, then y, then z, each voxel as three consecutive 4-byte
      // floats.
      for(int z = 0; z < retField.iSizeZ; z++)	for(int y = 0; y < retField.iSizeY; y++) for(int x = 0; x < retField.iSizeX; x++)
      {
        //-read floats into vector field
        bin.read(byte2, 0, 4);	retField.fVf[x][y][z][0] = arr2float(byte2, 0);
        bin.read(byte2, 0, 4);	retField.fVf[x][y][z][1] = arr2float(byte2, 0);
        // Only this third read is tested; once bin is exhausted every read returns -1, so a short
        // payload is caught within the same or the next voxel.
        if( bin.read(byte2, 0, 4) == -1 )
        {
          System.out.println("Unexpected end of data..");
          throw new JMILException("Unexpected end of data");
        }
        retField.fVf[x][y][z][2] = arr2float(byte2, 0);

      }
        // After iSizeX*iSizeY*iSizeZ*12 bytes any extra byte fails the load, so a 2×2×1 field must
        // carry exactly 48 payload bytes.
        if( bin.read(byte2, 0, 4) != -1 )
        {
          System.out.println("Did not reach end of data");
          throw new JMILException("Did not reach end of data");
        }
    }
    catch(Exception e)
    {

      // Every exception here, including number parsing errors and the JMILExceptions above, is
      // rethrown with the file name attached.
      e.printStackTrace();
      throw new JMILException("Could not load the vector field " + sFilename + ": " + e.getMessage(), e);
    }
		return retField;
	}

	//--------------------------------------------------------------------
	// Use vector field to create image using gradient field
	//--------------------------------------------------------------------
	static int saveGradientFieldImage(VectorField vVf, String sFilename, int iY, int which)
	{			
		// globalmax is only printed at the end; scaling uses the fixed maxset instead.
		double globalmax = 0.0;
		// Values are divided by 2.0, so a gradient of 1.0 becomes brightness 0.5.
		double maxset = 2.0;
		double max = 0.0;			
		String[] suffixes = {"", "x", "y", "z"}; 
		{
			// Pixels are stored row z, column x at index z*iSizeX+x, matching the scansize iSizeX
			// passed to setRGB.
			double[] gradientValues = new double[vVf.iSizeX * vVf.iSizeZ];
			int[] colors = new int[vVf.iSizeX * vVf.iSizeZ];
			for(int x = 0; x < vVf.iSizeX; x++)		for(int z = 0; z < vVf.iSizeZ; z++)
			{
				// which 0 selects the three-axis mean and 1 to 3 a single axis; the same value
				// picks the file suffix.
				if(which == 0) gradientValues[z*vVf.iSizeX + x] = calculateGradient(vVf, x, iY, z);
				if(which == 1) gradientValues[z*vVf.iSizeX + x] = calculateGradientX(vVf, x, iY, z);
				if(which == 2) gradientValues[z*vVf.iSizeX + x] = calculateGradientY(vVf, x, iY, z);
				if(which == 3) gradientValues[z*vVf.iSizeX + x] = calculateGradientZ(vVf, x, iY, z);
				if(gradientValues[z*vVf.iSizeX + x] > globalmax) globalmax = gradientValues[z*vVf.iSizeX + x];
				}
			for(int x = 0; x < vVf.iSizeX; x++)		for(int z = 0; z < vVf.iSizeZ; z++)
			{
        gradientValues[z*vVf.iSizeX + x] = gradientValues[z*vVf.iSizeX + x] / (maxset);
				// Saturation 0 yields a grey level set only by brightness, so the hue has no
				// effect.
				colors[z*vVf.iSizeX + x] = Color.HSBtoRGB(1.0f, 0.0f, (float) gradientValues[z*vVf.iSizeX + x]);
			}
			//-save image
			BufferedImage image = new BufferedImage(vVf.iSizeX, vVf.iSizeZ, BufferedImage.TYPE_INT_RGB);
			image.setRGB(0, 0, vVf.iSizeX, vVf.iSizeZ, colors, 0, vVf.iSizeX);
			// Write failures are ignored and the method still returns 0.
			try{ImageIO.write(image, "BMP", new File(sFilename + suffixes[which] + ".bmp"));}catch(IOException ex){}
		}
		System.out.println(globalmax);
		return 0;
	}

	static double calculateGradientQuality(VectorField vVf)
	{
		double gradsum = 0.0;
		for(int y = 0; y< vVf.iSizeY; y++)
		for(int x = 0; x < vVf.iSizeX; x++)
		for(int z = 0; z < vVf.iSizeZ; z++)
		{
			gradsum += calculateGradient(vVf, x, y, z);
		}
		// Dividing by the voxel count gives the mean; a field of identical vectors scores 0.
		return gradsum / (vVf.iSizeY * vVf.iSizeX * vVf.iSizeZ);				
	}

	static double calculateGradientQualityAndSaveCoronalImage(VectorField vVf, int iPhase, String sDirectory)
	{
		//-create data array and images arrays
		double[] gradientValues = new double[vVf.iSizeX * vVf.iSizeZ];
		int[] colors = new int[vVf.iSizeX * vVf.iSizeZ];
		double gradsum = 0.0;
		// After averaging over Y, a mean Z gradient of 0.4 or more is fully opaque; 0.1 gives
		// alpha 0.25.
		double maxset = 0.4;
		
		//-set zero'eth image
		for(int x = 0; x < vVf.iSizeX; x++)
		for(int z = 0; z < vVf.iSizeZ; z++)
		{
			gradientValues[z*vVf.iSizeX + x] = 0.0;
		}
			
		///-create image by adding gradients over images, collapsing Y axis to scalar map
		for(int y = 0; y < vVf.iSizeY; y++)
		for(int x = 0; x < vVf.iSizeX; x++)
		for(int z = 0; z < vVf.iSizeZ; z++)
		{
			double dGradValue = calculateGradientZ(vVf, x, y, z);
			// Rows are flipped so the highest z is drawn at the top: with iSizeZ 40, z=0 lands in
			// row 39. Summing over y collapses the volume onto the x-z plane.
			gradientValues[(vVf.iSizeZ-1-z)*vVf.iSizeX + x] += dGradValue;
			gradsum += dGradValue;
		}
			
		//-create color map for coronal image
		for(int x = 0; x < vVf.iSizeX; x++)		
		for(int z = 0; z < vVf.iSizeZ; z++)
		{
			//-B/W gradient field
    		gradientValues[z*vVf.iSizeX + x] = gradientValues[z*vVf.iSizeX + x] / ((double)(vVf.iSizeY));
    		// Each pixel is first averaged over the iSizeY slices, then scaled by maxset; the
    		// clamp below is required because Color rejects an alpha above 1.
    		gradientValues[z*vVf.iSizeX + x] = gradientValues[z*vVf.iSizeX + x] / maxset;
			
    		if(gradientValues[z*vVf.iSizeX + x] > 1.0)
			{
				gradientValues[z*vVf.iSizeX + x] = 1.0;
			}
			// overlay map: red with gradient as alpha
    		colors[z*vVf.iSizeX + x] = new Color(1.0f, 0.0f, 0.0f, (float) gradientValues[z*vVf.iSizeX + x]).getRGB();
    	}
			
		//-save coronal image
		BufferedImage image = new BufferedImage(vVf.iSizeX, vVf.iSizeZ, BufferedImage.TYPE_INT_ARGB);
		// ARGB keeps the per-pixel alpha from Color in the saved PNG.
		image.setRGB(0, 0, vVf.iSizeX, vVf.iSizeZ, colors, 0, vVf.iSizeX);
		try{ImageIO.write(image, "PNG", new File(sDirectory + "/overlayphase" + iPhase+  ".png"));
		}
		catch(IOException ex){}

		// Mean Z gradient over all voxels, independent of the image scaling above.
		return gradsum / (vVf.iSizeY * vVf.iSizeX * vVf.iSizeZ);				
	}

	/**
	 * The first iMultiThreadCount-1 threads take iSizeY/(iMultiThreadCount-1) slices each and the
	 * last takes the rest; iSizeY 11 with 3 threads gives [0,5), [5,10) and [10,11).
	 */
	static double calculateGradientQualityMulti(VectorField vVf, int iMultiThreadCount)
	{
		double gradsum = 0.0;
		// Vector's add is synchronized, so each thread can append its partial sum directly.
		Vector<Double> dGradSums = new Vector<Double>();
		for(int i = 0; i < iMultiThreadCount; i++)
		{
			if(i < iMultiThreadCount-1)
			{
				PMQualThread thread = new PMQualThread(vVf.iSizeY/(iMultiThreadCount-1)*i, (vVf.iSizeY/(iMultiThreadCount-1))*(i+1), vVf, dGradSums);
				thread.start();				
			}
			else
			{
				PMQualThread thread = new PMQualThread(vVf.iSizeY/(iMultiThreadCount-1)*i, vVf.iSizeY, vVf, dGradSums);
				thread.start();
			}
		}
		// wait until every thread has added its partial sum
		while(dGradSums.size() < iMultiThreadCount)
		{
			// Polls every 500 ms until one sum per thread has arrived; interrupts are ignored and
			// waiting continues.
			try {Thread.sleep(500);}catch (InterruptedException ex){}
		}
		for(int i = 0; i < iMultiThreadCount; i++)
		{
			System.out.println(dGradSums.get(i));
			gradsum += dGradSums.get(i);
		}

		// Arrival order of the partial sums does not matter, so this matches
		// calculateGradientQuality up to floating-point rounding.
		return gradsum / (vVf.iSizeY * vVf.iSizeX * vVf.iSizeZ);
	}

	static double calculateGradient(VectorField vVf, int x, int y, int z)
	{
		// Equal-weight mean of the three axis gradients at one voxel.
		return (calculateGradientX(vVf, x, y, z) + calculateGradientY(vVf, x, y, z) + calculateGradientZ(vVf, x, y, z)) / 3.0;
	}
	/**
	 * Euclidean distance between this voxel's vector and its +x neighbour's, divided by fPixelSX;
	 * the last x column uses the -x neighbour, so iSizeX must be at least 2. Vectors (0,0,0) and
	 * (3,4,0) with spacing 2 give 5/2 = 2.5.
	 */
	static double calculateGradientX(VectorField vVf, int x, int y, int z)
	{
		double dGradX = 0.0;
		if(x+1 < vVf.iSizeX)
		{
			dGradX = Math.sqrt(Math.pow(vVf.fVf[x][y][z][0] - vVf.fVf[x+1][y][z][0], 2)+ Math.pow(vVf.fVf[x][y][z][1] - vVf.fVf[x+1][y][z][1], 2) + Math.pow(vVf.fVf[x][y][z][2] - vVf.fVf[x+1][y][z][2], 2))
							/ vVf.fPixelSX;
		}
		else
		{
			dGradX = Math.sqrt(Math.pow(vVf.fVf[x][y][z][0] - vVf.fVf[x-1][y][z][0], 2)+ Math.pow(vVf.fVf[x][y][z][1] - vVf.fVf[x-1][y][z][1], 2) + Math.pow(vVf.fVf[x][y][z][2] - vVf.fVf[x-1][y][z][2], 2))
							/ vVf.fPixelSX;				
		}
		return dGradX;				
	}

	/**
	 * Same as calculateGradientX along y with fPixelSY, using the -y neighbour on the last slice.
	 */
	static double calculateGradientY(VectorField vVf, int x, int y, int z)
	{
		double dGradY = 0.0;
		if(y+1 < vVf.iSizeY)
		{
			dGradY = Math.sqrt(Math.pow(vVf.fVf[x][y][z][0] - vVf.fVf[x][y+1][z][0], 2)+ Math.pow(vVf.fVf[x][y][z][1] - vVf.fVf[x][y+1][z][1], 2) + Math.pow(vVf.fVf[x][y][z][2] - vVf.fVf[x][y+1][z][2], 2))
							/ vVf.fPixelSY;
		}
		else
		{
			dGradY = Math.sqrt(Math.pow(vVf.fVf[x][y][z][0] - vVf.fVf[x][y-1][z][0], 2)+ Math.pow(vVf.fVf[x][y][z][1] - vVf.fVf[x][y-1][z][1], 2) + Math.pow(vVf.fVf[x][y][z][2] - vVf.fVf[x][y-1][z][2], 2))
							/ vVf.fPixelSY;			
		}
		return dGradY;
	}

	/**
	 * Same along z with fPixelSZ, using the -z neighbour on the last slice.
	 */
	static double calculateGradientZ(VectorField vVf, int x, int y, int z)
	{
		double dGradZ = 0.0;
		if(z+1 < vVf.iSizeZ)
		{
			dGradZ = Math.sqrt(Math.pow(vVf.fVf[x][y][z][0] - vVf.fVf[x][y][z+1][0], 2)+ Math.pow(vVf.fVf[x][y][z][1] - vVf.fVf[x][y][z+1][1], 2) + Math.pow(vVf.fVf[x][y][z][2] 
			- vVf.fVf[x][y][z+1][2], 2)) / vVf.fPixelSZ;
		}
		else
		{
			dGradZ = Math.sqrt(Math.pow(vVf.fVf[x][y][z][0] - vVf.fVf[x][y][z-1][0], 2)+ Math.pow(vVf.fVf[x][y][z][1] - vVf.fVf[x][y][z-1][1], 2) + Math.pow(vVf.fVf[x][y][z][2] - vVf.fVf[x][y][z-1][2], 2))
							/ vVf.fPixelSZ;
		}
		return dGradZ;				
	}

	//--------------------------------------------------------------------
	// Utility methods
	//--------------------------------------------------------------------
		/** 
	 *  Converts 4 little endian bytes of data into a float
	 *  by reversing their order before reading
	 *  @param buf buffer
	 *  @param pos position
	 *  @return float value
	 */
  public static float arr2float(byte[] buf, int pos)
  {
    byte[] reversed = new byte[4];
			
    for(int i = 0; i < 4; i++)
    {
			// ByteBuffer reads big-endian by default, so reversing turns little-endian input into
			// the right value: bytes 00 00 80 3F become 3F 80 00 00, which is 1.0f.
			reversed[i] = buf[pos+3-i];
		}
				
    ByteBuffer buffer = ByteBuffer.allocate(4);
    buffer.put(reversed);
    // getFloat(0) reads from absolute index 0, unaffected by the position left after put.
    return buffer.getFloat(0);
	}
		/**
	 * Returns a single character string read from the ByteArrayInputStream
	 *  @param stream input stream
	 * @return String
	 */
	public static String toString(ByteArrayInputStream stream)
	{
    // Reads one byte and maps it to a char in 0 to 255; on an empty stream bytes stays 0 and a
    // "\0" string is returned, which readLine prevents by checking available first.
    int size = 1;
    char[] theChars = new char[size];
    byte[] bytes    = new byte[size];
    
    stream.read(bytes, 0, size);
		int i = 0;
		while (i < size)
		theChars[i] = (char)(bytes[i++]&0xff);
		
    return new String(theChars);
	}
	
	/**
	 * Returns a single character string read from the ByteArrayInputStream
	 * @param stream stream to read from
	 * @return String
	 */
	public static String toFloat(ByteArrayInputStream stream)
	{
    // Same one-byte read as toString; the result is a one-character string, not a parsed float.
    int size = 1;
    char[] theChars = new char[size];
    byte[] bytes    = new byte[size];
    
    stream.read(bytes, 0, size);
		int i = 0;
		while (i < size)
		theChars[i] = (char)(bytes[i++]&0xff);
		
    return new String(theChars);
	}
	
	/**
	 * Returns a string up to the next new line character
	 * @param stream stream to read from
	 * @return String, or null at the end of the stream
	 */
	public static String readLine(ByteArrayInputStream stream)
	{
    String retVal = "";
		while (true)
		{
			// At end of stream, returns the text gathered so far, or null if none; an empty line
			// returns "" rather than null.
			if (stream.available() == 0) return retVal.length() > 0 ? retVal : null;
			String buf = toString(stream);
			// The '\n' is consumed but not returned; a preceding '\r' would stay in the line.
			if(buf.equals("\n"))
      {
				return retVal;
      }
			else
			{
				retVal	+= buf;
      }
		}
	}
	
	
}
