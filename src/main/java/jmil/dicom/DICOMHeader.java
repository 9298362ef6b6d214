package jmil.dicom;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import jmil.ct4d.CT4DSimulatorOptions;
import jmil.information.MachineInformation;
import jmil.information.PatientInformation;
import jmil.information.SeriesInformation;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.StopTagInputHandler;
import org.dcm4che2.util.UIDUtils;

/**
 * DICOMHeader is a class for manipulating headers of DICOM files.  Wrapper around dcm4che functionality.
 *
 */
public class DICOMHeader
{
    //Header as a DicomObject
	DicomObject m_dcmObjHeader = null;

    /**
	Adjust option values to the header in the CT4DSimulatorOptions oOpt

     *
	 * @param oOpt Options to adjust
     */
	public void adjustOptionsToHeader(CT4DSimulatorOptions oOpt)
	{
		//*************** Get Tube Rotation Time (private tag 0019,1027) *******************
		String str = m_dcmObjHeader.getString(0x00191027);
		// Private tag (0019,1027) must hold a decimal number. If the tag is absent or its text is
		// not numeric, parseDouble throws and no option is changed.
		oOpt.dTubeRotationT = Double.parseDouble(str);

        // A header must already be loaded. Without one, getSliceInformation returns null and the
        // next line fails.
        DICOMSliceInformation dcmsi = this.getSliceInformation();
		oOpt.iSliceResolutionX = dcmsi.iColumns;
		oOpt.iSliceResolutionY = dcmsi.iRows;
		// Pixel spacing value 0 goes to X and value 1 goes to Y, so the tag must hold at least two
		// values.
		oOpt.dSliceMMPDX = dcmsi.dPixelSpacing[0];
		oOpt.dSliceMMPDY = dcmsi.dPixelSpacing[1];
		// Physical slice size is spacing times pixel count. For example, 0.7 mm per pixel times
		// 512 columns gives 358.4 mm.
		oOpt.dSliceSizeX = oOpt.dSliceMMPDX*oOpt.iSliceResolutionX;
		oOpt.dSliceSizeY = oOpt.dSliceMMPDY*oOpt.iSliceResolutionY;
	} // end method adjustOptionsToHeader(CT4DSimulatorOptions)

    /**
	Make this object's internal header from a DicomObject, without the pixel data

     */
	void MakeHeaderFromObject(DicomObject dcmObject)
	{
		// Copying into a fresh object means the pixel data removal below touches only this header,
		// not the caller's dcmObject.
		this.m_dcmObjHeader = new BasicDicomObject();
		dcmObject.copyTo(m_dcmObjHeader);
		this.m_dcmObjHeader.remove(Tag.PixelData);

	}

    /**
	Return the internal DicomObject header

     */
	DicomObject GetDICOMObject()
	{
		// Returns the live header rather than a copy, so changes made through it show up in this
		// object.
		return m_dcmObjHeader;
	} // end method GetDICOMObject()

    /**
	DICOMHeader constructor

     */
	public DICOMHeader()
	{
	}

    /**
	DICOMHeader constructor

     *
	 * @param sFilename the filename to load the header from
     */
	public DICOMHeader(String sFilename) throws IOException, JMILException
	{
		loadHeaderFromFile(sFilename);
	}

    /**
	Load header from URL

     *
	 * @return 0 on success, -1 on failure
     */
	public int loadHeaderFromURL(String sURL)
	{
		DicomObject dcmObject = null;
		DicomInputStream dis = null;
		try
		{
			// If opening or handler setup fails, this returns -1 and keeps any header loaded
			// earlier.
			dis = new DicomInputStream( new URL(sURL).openStream() );
			// Parsing stops at the pixel data tag, so only the header elements are read from the
			// stream.
			StopTagInputHandler stih = new StopTagInputHandler(Tag.PixelData);
			dis.setHandler(stih);
		} catch(Exception e)
        {
			return -1;
		}

		try
		{
			dcmObject = dis.readDicomObject();
			dis.close();
		} catch(Exception e)
        {
			// Any read failure returns -1 after a best-effort close, and errors from close are
			// ignored.
			try { dis.close(); } catch(IOException ioe) { }
			return -1;
		}
		
		// The header is replaced only after a complete read, so a failed load leaves the old one
		// in place.
		m_dcmObjHeader = dcmObject;
		return 0;
	} // end method loadHeaderFromURL(String)

    /**
	Loads the header from the DICOM file sFilename

     *
	 * @param sFilename the filename to load the header from
     */
	public void loadHeaderFromFile(String sFilename) throws IOException, JMILException
	{
		DicomObject dcmObject = null;

		// try-with-resources closes the stream on every path, including the rethrows below.
		try (DicomInputStream dis = new DicomInputStream(new File(sFilename)))
		{
			// As with the URL load, reading stops before the pixel data.
			StopTagInputHandler stih = new StopTagInputHandler(Tag.PixelData);
			dis.setHandler(stih);
			dcmObject = dis.readDicomObject();
		} catch(IOException ioe)
        {
			// I/O errors are rethrown as IOException carrying the file name. Any other failure
			// becomes a JMILException.
			throw new IOException(String.format("Couldn't load header from file: %s", sFilename), ioe);
		} catch(Exception e)
		{
			throw new JMILException(String.format("Couldn't load header from file: %s", sFilename), e);
		}
		
		// A read that yields no object counts as an I/O failure, and the previous header is kept.
		if(dcmObject == null) throw new IOException();

		m_dcmObjHeader = dcmObject;
	} // end method loadHeaderFromFile(String)

    /**
	Check for Cine mode in the header

     *
	 * @return 0 if in cine mode, -1 if not, -2 if there is no header
     */
	public int checkCineMode()
	{
		if(m_dcmObjHeader == null) return -2;

		if(!m_dcmObjHeader.containsValue(Tag.ScanOptions)) return -1;
		// Requires an exact, case-sensitive match with "CINE MODE". Any other scan option text
		// returns -1.
		if(!m_dcmObjHeader.getString(Tag.ScanOptions).equals("CINE MODE")) return -1;

		return 0;
	} // end method checkCineMode

    /**
	check consistency between internal header and the header of dcmHCompare

     *
	 * @return 0 if consistent, -1 if not, -2 if there is no header
     */
	public int checkConsistency(DICOMHeader dcmHCompare)
	{
		if(m_dcmObjHeader == null) return -2;

		// Values are compared as strings, so "0.5" and "0.50" count as different. Each listed tag
		// must hold a value in this header, and dcmHCompare must have a header loaded.
		int[] iTagList = { Tag.Columns, Tag.Rows, Tag.PixelSpacing, Tag.SliceThickness, Tag.SeriesInstanceUID};
		for(int i=0; i< iTagList.length; i++)
		{
			if(!m_dcmObjHeader.getString(iTagList[i]).equals(dcmHCompare.m_dcmObjHeader.getString(iTagList[i])))
				return -1;

		}

		return 0;
	} // end method checkConsistency(DICOMHeader)

    /**
	check consistency between internal header and the header of dcmHCompare ignoring slice thickness

     *
	 * @return 0 if consistent, -1 if not, -2 if a header is missing
     */
	public int checkConsistencyDiffThickness(DICOMHeader dcmHCompare)
	{
		if(m_dcmObjHeader == null) return -2;
		if(dcmHCompare.m_dcmObjHeader == null) return -2;

		// SliceThickness is left out so that slices of one series taken at different thicknesses
		// still match.
		int[] iTagList = { Tag.Columns, Tag.Rows, Tag.PixelSpacing, Tag.SeriesInstanceUID};
		for(int i=0; i< iTagList.length; i++)
		{
			// A tag missing from the compared header makes the two inconsistent before any values
			// are compared.
			if(!dcmHCompare.m_dcmObjHeader.containsValue(iTagList[i])) return -1;
			// Prints each compared pair to standard output.
			System.out.println(m_dcmObjHeader.getString(iTagList[i]) + "-" + dcmHCompare.m_dcmObjHeader.getString(iTagList[i]));
			if(!m_dcmObjHeader.getString(iTagList[i]).equals(dcmHCompare.m_dcmObjHeader.getString(iTagList[i])))
				return -1;

		}

		return 0;
	} // end method checkConsistencyDiffThickness(DICOMHeader)

	
	/**
	 * Returns null when no header is loaded. Otherwise builds the patient fields from the name,
	 * ID, sex and birth date tags.
	 */
	public PatientInformation getPatientInformation()
	{
		if(m_dcmObjHeader == null) return null;

		PatientInformation piPatient = new PatientInformation();
		piPatient.sName = m_dcmObjHeader.getString(Tag.PatientName);
		piPatient.sID = m_dcmObjHeader.getString(Tag.PatientID);
		piPatient.sSex = m_dcmObjHeader.getString(Tag.PatientSex);
		piPatient.sBirthday = m_dcmObjHeader.getString(Tag.PatientBirthDate);


		// YYYYMMDD -> MM/DD/YYYY
		if(piPatient.sBirthday != null && piPatient.sBirthday.length() >= 8)
        {
			// For example, 20010203 becomes 02/03/2001. Values that are null or shorter than eight
			// characters pass through unchanged.
			piPatient.sBirthday = piPatient.sBirthday.substring(4, 6) + "/" +
							  piPatient.sBirthday.substring(6, 8) + "/" +
							  piPatient.sBirthday.substring(0, 4);
		}
		return piPatient;
	} // end method getPatientInformation()

    /**
	get SeriesInformation from the header, i.e. Series number, Study ID, Study Description, Series Description, Series Date
     */
	public SeriesInformation getSeriesInformation()
	{
		if(m_dcmObjHeader == null) return null;

		// Fields whose tag is absent keep the defaults of SeriesInformation.
		SeriesInformation siSeriesInformation = new SeriesInformation();
		if(m_dcmObjHeader.containsValue(Tag.SeriesNumber))
			siSeriesInformation.iSeriesNumber = m_dcmObjHeader.getInt(Tag.SeriesNumber);
		if(m_dcmObjHeader.containsValue(Tag.StudyID))
			siSeriesInformation.sStudyID = m_dcmObjHeader.getString(Tag.StudyID);
		if(m_dcmObjHeader.containsValue(Tag.StudyDescription))
			siSeriesInformation.sStudyDescription = m_dcmObjHeader.getString(Tag.StudyDescription);
		if(m_dcmObjHeader.containsValue(Tag.SeriesDescription))
			siSeriesInformation.sSeriesDescription = m_dcmObjHeader.getString(Tag.SeriesDescription);
        if(m_dcmObjHeader.containsValue(Tag.SeriesDate))
		    siSeriesInformation.sDate = m_dcmObjHeader.getString(Tag.SeriesDate);
		
		return siSeriesInformation;
	} // end getSeriesInformation

    /**
	Get Series Number from the header

     *
	 * @return the series number, or -1 if not available
     */
	public int getSeriesNumber()
	{
		if(m_dcmObjHeader == null) return -1;

		if(!m_dcmObjHeader.containsValue(Tag.SeriesNumber)) return -1;
		return m_dcmObjHeader.getInt(Tag.SeriesNumber);
	} // end getSeriesNumber

    /**
	Get the Frame of reference UID

     */
	public String getFrameOfReferenceUID()
	{
		if(m_dcmObjHeader == null) return null;

		if(!m_dcmObjHeader.containsValue(Tag.FrameOfReferenceUID)) return null;
		return m_dcmObjHeader.getString(Tag.FrameOfReferenceUID);
	}

    /**
	Get Instance number of the header

     *
	 * @return the instance number, or -1 if not available
     */
	public int getInstanceNumber()
	{
		if(m_dcmObjHeader == null) return -1;

		if(!m_dcmObjHeader.containsValue(Tag.InstanceNumber)) return -1;
		return m_dcmObjHeader.getInt(Tag.InstanceNumber);
	} // end method getInstanceNumber

    /**
	replace the SOPInstanceUID with a new UID in the header and return a DICOMReplaceString which
	describes the replacement that has taken place.  So that files linked to this file can
	be edited to reference the new SOPInstanceUID

     */
	public DICOMReplaceString renewInstanceUID()
	{
		if(m_dcmObjHeader == null) return null;

		// The fresh UID is written to both SOPInstanceUID and MediaStorageSOPInstanceUID, so the
		// two stay equal.
		String SOPInstID = UIDUtils.createUID();
		// Stays null when the header had no SOPInstanceUID, and the returned replacement then
		// carries a null old value.
		String sOldSOPID = null;
		if(m_dcmObjHeader.containsValue(Tag.SOPInstanceUID))
        {
			sOldSOPID = m_dcmObjHeader.getString(Tag.SOPInstanceUID);
			m_dcmObjHeader.remove(Tag.SOPInstanceUID);
		}
		m_dcmObjHeader.putString(Tag.SOPInstanceUID, VR.UI, SOPInstID);

		//If the MediaStorageSOPInstanceUID is in the header, then change it
		if(m_dcmObjHeader.containsValue(Tag.MediaStorageSOPInstanceUID))
			m_dcmObjHeader.remove(Tag.MediaStorageSOPInstanceUID);
		// Written even when the tag was not present before.
		m_dcmObjHeader.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, SOPInstID);

		//Return replace string and say we have done it.
		return new DICOMReplaceString(Tag.ReferencedSOPInstanceUID, VR.UI, sOldSOPID, SOPInstID);
	} // end method renewInstanceUID

   
    /**
	Get the SOPInstanceUID of the header

     */
	public String getSOPInstanceUID()
	{
		if(m_dcmObjHeader == null) return null;

		if(m_dcmObjHeader.containsValue(Tag.SOPInstanceUID))
			return  m_dcmObjHeader.getString(Tag.SOPInstanceUID);
		else
			return null;
	} // end getSOPInstanceUID


    /**
	Get SeriesInstanceUID of the header

     */
	public String getSeriesInstanceUID()
	{
		if(m_dcmObjHeader == null) return null;

		if(m_dcmObjHeader.containsValue(Tag.SeriesInstanceUID))
			return  m_dcmObjHeader.getString(Tag.SeriesInstanceUID);
		else
			return null;
	} // end getSeriesInstanceUID()


    /**
	Get the StudyInstanceUID of the header

     */
	public String getStudyInstanceUID()
	{
		if(m_dcmObjHeader == null) return null;

		if(m_dcmObjHeader.containsValue(Tag.StudyInstanceUID))
			return  m_dcmObjHeader.getString(Tag.StudyInstanceUID);
		else
			return null;
	} // end getStudyInstanceUID()
	

    /**
	Set the ImageType of the header

     */
	public void setImageType(String sImageType)
	{
		if(m_dcmObjHeader == null) return;

		// The old value is dropped before the new one is put. The setters below follow the same
		// pattern.
		if(m_dcmObjHeader.containsValue(Tag.ImageType)) m_dcmObjHeader.remove(Tag.ImageType);
		m_dcmObjHeader.putString(Tag.ImageType, VR.CS, sImageType);
	} // end setImageType

    /**
	Set the series number of the header

     */
	public void setSeriesNumber(int iNumber)
	{
		if(m_dcmObjHeader == null) return;

		if(m_dcmObjHeader.containsValue(Tag.SeriesNumber)) m_dcmObjHeader.remove(Tag.SeriesNumber);
		m_dcmObjHeader.putInt(Tag.SeriesNumber, VR.IS, iNumber);
	} // end setSeriesNumber

    /**
	Set the series description of the header

     */
	public void setSeriesDescription(String sSeriesDescription)
	{
		if(m_dcmObjHeader == null) return;

		if(m_dcmObjHeader.containsValue(Tag.SeriesDescription)) m_dcmObjHeader.remove(Tag.SeriesDescription);
		m_dcmObjHeader.putString(Tag.SeriesDescription, VR.CS, sSeriesDescription);
	} // end setSeriesDescription(String)

    /**
	Set the SeriesInstanceUID of the header to sUID

     */
	public void setSeriesUID(String sUID)
	{
		if(m_dcmObjHeader == null) return;

		if(m_dcmObjHeader.containsValue(Tag.SeriesInstanceUID)) m_dcmObjHeader.remove(Tag.SeriesInstanceUID);
		m_dcmObjHeader.putString(Tag.SeriesInstanceUID, VR.UI, sUID);
	} // end setSeriesUID(String)
	

    /**
	Append sDescript to the series description string of the header

     */
	public void appendToSeriesDescription(String sDescript)
	{
		if(m_dcmObjHeader == null) return;

		if(m_dcmObjHeader.containsValue(Tag.SeriesDescription))
        {
			String sOld = m_dcmObjHeader.getString(Tag.SeriesDescription);
			m_dcmObjHeader.remove(Tag.SeriesDescription); 
			// No separator is added, so "CHEST" plus "_4D" gives "CHEST_4D".
			m_dcmObjHeader.putString(Tag.SeriesDescription, VR.CS, sOld + sDescript);
		}
		else m_dcmObjHeader.putString(Tag.SeriesDescription, VR.CS, sDescript);
	} // end method appendToSeriesDescription(String)

    /**
	Get the series description of the header

     *
	 * @return the series description, or "" if not available
     */
	public String getSeriesDescription()
	{
		// null means no header is loaded, while "" means the header has no series description.
		if(m_dcmObjHeader == null) return null;

		if(m_dcmObjHeader.containsValue(Tag.SeriesDescription))
			return m_dcmObjHeader.getString(Tag.SeriesDescription);
		else return "";
	} // end getSeriesDescription

    /**
	get the machine information stored in the header
     */
	public MachineInformation getMachineInformation()
	{
		if(m_dcmObjHeader == null) return null;

		MachineInformation miMachine = new MachineInformation();
		if(m_dcmObjHeader.containsValue(Tag.KVP))
			miMachine.sKVP = m_dcmObjHeader.getString(Tag.KVP);
		if(m_dcmObjHeader.containsValue(Tag.XRayTubeCurrent))
			miMachine.sXRayTubeCurent = m_dcmObjHeader.getString(Tag.XRayTubeCurrent);
		return miMachine;
	} // end method getMachineInformation

    /**
	Get the Slice information for the slice in the header

     */
	public DICOMSliceInformation getSliceInformation()
	{
		// Fields whose tag is absent keep the defaults of DICOMSliceInformation.
		if(m_dcmObjHeader == null) return null;

		DICOMSliceInformation dcmSIReturn = new DICOMSliceInformation();
		if(m_dcmObjHeader.containsValue(Tag.PixelSpacing))
			dcmSIReturn.dPixelSpacing = m_dcmObjHeader.getDoubles(Tag.PixelSpacing);
		if(m_dcmObjHeader.containsValue(Tag.Columns))
			dcmSIReturn.iColumns = m_dcmObjHeader.getInt(Tag.Columns);
		if(m_dcmObjHeader.containsValue(Tag.Rows))
			dcmSIReturn.iRows = m_dcmObjHeader.getInt(Tag.Rows);
		if(m_dcmObjHeader.containsValue(Tag.SliceThickness))
			dcmSIReturn.dSliceThickness = m_dcmObjHeader.getDouble(Tag.SliceThickness);
		if(m_dcmObjHeader.containsValue(Tag.SliceLocation))
            dcmSIReturn.dSliceLocation = m_dcmObjHeader.getDouble(Tag.SliceLocation);
		if(m_dcmObjHeader.containsValue(Tag.AcquisitionNumber))
            dcmSIReturn.iAcquisitionNumber = m_dcmObjHeader.getInt(Tag.AcquisitionNumber);


		// Mid scan time from private tag (0019,1024)
		String str = null;
		// Mid scan time falls back to 0 when the tag is absent. A present but non-numeric value
		// makes parseDouble throw.
		if(m_dcmObjHeader.containsValue(0x00191024))
            str = m_dcmObjHeader.getString(0x00191024);
		if(str != null)
            dcmSIReturn.dMidScanTime = Double.parseDouble(str);
		else
            dcmSIReturn.dMidScanTime = 0;

		double[] dImagePositionPatient = null;
		if(m_dcmObjHeader.containsValue(Tag.ImagePositionPatient))
			dImagePositionPatient = m_dcmObjHeader.getDoubles(Tag.ImagePositionPatient);

		if(dImagePositionPatient != null)
        {
			// Only a full x, y, z triple is used. Otherwise the SliceLocation tag value read above
			// stays in place.
			if(dImagePositionPatient.length == 3)
            {
                // Both vectors receive the same coordinates.
                dcmSIReturn.vUpperLeftPositon = new Vector3D(dImagePositionPatient[0], dImagePositionPatient[1], dImagePositionPatient[2]);
                dcmSIReturn.vImagePositionPatient = new Vector3D(dImagePositionPatient[0], dImagePositionPatient[1], dImagePositionPatient[2]);
                dcmSIReturn.dSliceLocation = dImagePositionPatient[2]; //Slice location taken from the z component of ImagePositionPatient
			} else
			{
				System.out.println("Cannot find ImagePositionPaitent Values using SliceLocation Value instead.");
			}
		} else
		{
			System.out.println("Cannot find ImagePositionPaitent Values using SliceLocation Value instead.");
		}

		double[] dImageOrientationPatient = null;
		if(m_dcmObjHeader.containsValue(Tag.ImageOrientationPatient))
			dImageOrientationPatient = m_dcmObjHeader.getDoubles(Tag.ImageOrientationPatient);

		if(dImageOrientationPatient != null)
        {
			// Six values are needed: the first three are the row direction cosines and the last
			// three are the column direction cosines.
			if(dImageOrientationPatient.length == 6)
            {
                dcmSIReturn.vImageOrientationPatientX = new Vector3D(dImageOrientationPatient[0], dImageOrientationPatient[1], dImageOrientationPatient[2]);
                dcmSIReturn.vImageOrientationPatientY = new Vector3D(dImageOrientationPatient[3], dImageOrientationPatient[4], dImageOrientationPatient[5]);
			} else
			{
				System.out.println("Cannot find ImagePositionPaitent Values using SliceLocation Value instead.");
			}
		} else
		{
			System.out.println("Cannot find ImagePositionPaitent Values using SliceLocation Value instead.");
		}

		return dcmSIReturn;
	}
} // end class DICOMHeader
