package jmil.ct.utils;

import java.io.IOException;

import jmil.dicom.DICOMHeader;
import jmil.dicom.DICOMSliceInformation;
import jmil.dicom.DICOMUtils;

/**
* <p/>
* This specifies one type of couch, the images used for replacement according to couch
* movement.
* The image source is loaded from an URL.
* The Name is displayed in comboboxes.
* the x center of the couch suggested by this file (to align movement).
 */
public class ReplaceCouch {
	/**
	 * Display name; toString returns it, so combo boxes holding couches show this text.
	 */
	String sName = null;
	String sURL = null;
	/**
	 * Number of top rows of the source image dropped by loadData; must be less than the image's
	 * row count.
	 */
	int iYStart = 0;
	int iXCenter = 0;
	int iCouchWidth = 0;
	int iCouchHeight = 0;

	/**
	 * Cropped image, row-major, iResolutionX wide; stays null until loadData succeeds.
	 */
	short[] sData = null;

	double dSizeX, dSizeY;
	int iResolutionX, iResolutionY;

	/** creates an instance of a Couch substitute
	*
	 * @param name      Name, as displayed in the combo box
	 * @param url       URL to load the image file from (a single slice DICOM)
	 * @param yStart    y start position in that file
	 * @param xCenter   x center of that file refering to isocenter
	 * @param couchWidth Couch width to use, 0 means unspecified
	 * @param couchHeight Couch height to use, 0 means unspecified
	 */
	public ReplaceCouch(String name, String url, int yStart, int xCenter, int couchWidth, int couchHeight) {
		sName = name;
		sURL = url;
		iYStart = yStart;
		iXCenter = xCenter;
        iCouchWidth = couchWidth;
        iCouchHeight = couchHeight;
	}

	@Override
	public String toString() {
		return sName;
	}

	/**
	* Loads the couch image specified form URL
*
	 * @return a standard error code, 0 being everything went fine
	 * @throws java.io.IOException
	 */
	public int loadData() throws IOException {
		// Pixel data and header are read separately from the same URL; either failing gives -1.
		short[] rawData = DICOMUtils.loadRawImageDataFromURL(sURL);
		if (rawData == null) return -1;
		DICOMHeader dcmHead = new DICOMHeader();
		if (dcmHead.loadHeaderFromURL(sURL) != 0) return -1;
		DICOMSliceInformation si = dcmHead.getSliceInformation();
		double[] dPixelS = si.dPixelSpacing;
		// Exactly two spacing values are required, otherwise -1.
		if (dPixelS.length != 2) return -1;

		iResolutionX = si.iColumns;
		// Rows above iYStart are cut, e.g. 512 rows with iYStart 300 leave 212. An iYStart above
		// the row count makes the array size negative and the allocation throws.
		iResolutionY = si.iRows - iYStart;
		// Physical extent is pixel count times spacing, e.g. 512 x 0.98 mm = 501.76 mm.
		dSizeX = iResolutionX * dPixelS[0];
		dSizeY = iResolutionY * dPixelS[1];

		sData = new short[iResolutionX * iResolutionY];

		// crop the rows above iYStart
		for (int x = 0; x < iResolutionX; x++) {
			for (int y = 0; y < iResolutionY; y++) {
				// The source row is shifted down by iYStart, e.g. x=3, y=0, iYStart=300, width 512
				// reads index 512*300+3.
				sData[iResolutionX * y + x] = rawData[iResolutionX * (y + iYStart) + x];
			}
		}

		return 0;
	}

	public int getResolutionX() {
		return iResolutionX;
	}

	public int getResolutionY() {
		return iResolutionY;
	}

	public double getSizeX() {
		return dSizeX;
	}

	public double getSizeY() {
		return dSizeY;
	}

	public double getPixelSpacingX() {
		// Before loadData both size and resolution are zero, so this gives NaN.
		return dSizeX / iResolutionX;
	}

	public double getPixelSpacingY() {
		return dSizeY / iResolutionY;
	}

	public String getName() {
		return sName;
	}

	public int getXCenter() {
		return iXCenter;
	}

	public int getYStart() {
		return iYStart;
	}

    public int getCouchWidth() {
        return iCouchWidth;
    }

    public int getCouchHeight() {
        return iCouchHeight;
    }

	/**
	* Data as Signed short data in Hounsfield Units
	*
	 * @return Data as Signed short data in Hounsfield Units
	 */

	public short[] getData() {
		// Returns the internal array itself, so changes by callers affect this couch; null before
		// loadData.
		return sData;
	}
}
