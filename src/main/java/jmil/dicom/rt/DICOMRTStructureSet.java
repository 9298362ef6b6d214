package jmil.dicom.rt;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import jmil.dicom.DICOMReplaceString;
import jmil.utils.JMILException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

/**
 * Wraps one DICOM object that the constructor guarantees is non-null and has Modality "RTSTRUCT".
 * All other methods edit that object in memory until saveStructureSet writes it out.
 */
public class DICOMRTStructureSet
{
	DicomObject dcmObj = null;
	
	/**
	 * Constructor for RT structure set.
	 * @param sFilename
	 * @throws IOException 
	 * @throws JMILException 
	 */
	public DICOMRTStructureSet( String sFilename ) throws IOException, JMILException
	{
		dcmObj = null;
		// The stream is closed on every path. An IOException is rethrown with the filename, and
		// any other failure is wrapped in a JMILException.
		try ( DicomInputStream dis = new DicomInputStream( new File( sFilename ) ) ) {
			dcmObj = dis.readDicomObject();
		}
		catch ( IOException ioe )
		{
			throw new IOException( String.format( "Couldn't load header from file: %s", sFilename ), ioe );
		}
		catch ( Exception e )
		{
			throw new JMILException( String.format( "Couldn't load header from file: %s", sFilename ), e );
		}
		if ( dcmObj == null )
			throw new IOException();
		
		// A missing Modality and any value other than exactly "RTSTRUCT" (case-sensitive) both
		// reject the file.
		if ( dcmObj.contains( org.dcm4che2.data.Tag.Modality ) == true )
		{
			if ( dcmObj.getString( org.dcm4che2.data.Tag.Modality ).equals( "RTSTRUCT" ) == false )
				throw new JMILException( "File is not a RTStruct!" );
		}
		else
		{
			throw new JMILException( "Dicom file modality not found." );
		}
	}
	
	/**
	 * Checks the referenced Series Instance UID for the RT Structure set
	 * @param ReferencedSeriesInstanceUID
	 * @return
	 */
	public boolean checkReferencedSeries( String ReferencedSeriesInstanceUID )
	{
		// The same UID is given as both values, and only the result of find is used.
		DICOMReplaceString dcmRS = new DICOMReplaceString( org.dcm4che2.data.Tag.SeriesInstanceUID, VR.UI, ReferencedSeriesInstanceUID, ReferencedSeriesInstanceUID );
		if ( dcmRS.find( this.dcmObj ) == false )
			return false;
		else
			return true;
	}
	
	/**
	 * Checks the RT Structure set in a file.
	 * @param sFilename filename of RTStruct
	 * @param ReferencedSeriesInstanceUID Series Instance UID of dataset to be referenced
	 * @throws IOException
	 * @throws JMILException
	 */
	public static void checkFile( String sFilename, String ReferencedSeriesInstanceUID ) throws IOException, JMILException
	{
		DICOMRTStructureSet scmRT = new DICOMRTStructureSet( sFilename );
		if ( scmRT.checkReferencedSeries( ReferencedSeriesInstanceUID ) == false )
			throw new JMILException( "RTStruct file doesn't refer to the dataset." );
	}
	
		
	/**
	 * Replaces UIDs in the structure set.
	 * @param replaceList
	 */
	public void replaceUIDInformation( ArrayList<DICOMReplaceString> replaceList )
	{
		// Entries are applied in list order to the same object, so a later entry sees the result
		// of earlier ones.
		for ( DICOMReplaceString e : replaceList )
		{
			e.replace( this.dcmObj );
		}
	}

	/**
	 * Assigns a new series number to the RT structure set.
	 * @param iSeriesNum
	 */
	public void assignNewSeriesNumber( int iSeriesNum )
	{
		if ( dcmObj.containsValue( org.dcm4che2.data.Tag.SeriesNumber ) == true )
		{
			dcmObj.remove( org.dcm4che2.data.Tag.SeriesNumber );
		}
		// The number is stored with VR IS (integer string).
		dcmObj.putInt( org.dcm4che2.data.Tag.SeriesNumber, VR.IS, iSeriesNum );
	}
	
	/**
	 * Renews the Series Instance UID for the RT structure set
	 */
	public void renewSeriesInstanceUID()
	{
		// Every call generates a fresh UID, so two calls place the structure set in two different
		// series.
		String sSeriesUID = UIDUtils.createUID();
		if ( dcmObj.containsValue( org.dcm4che2.data.Tag.SeriesInstanceUID ) == true )
		{
			dcmObj.remove( org.dcm4che2.data.Tag.SeriesInstanceUID );
		}
		dcmObj.putString( org.dcm4che2.data.Tag.SeriesInstanceUID, VR.UI, sSeriesUID );
	}
	
	/**
	 * Appends to the Series Description
	 * @param sAppend
	 */
	public void appendToSeriesDescription( String sAppend )
	{
		String sNewSeriesDescription = null;
		if ( dcmObj.containsValue( org.dcm4che2.data.Tag.SeriesDescription ) == true )
		{
			sNewSeriesDescription = dcmObj.getString( org.dcm4che2.data.Tag.SeriesDescription );
			dcmObj.remove( org.dcm4che2.data.Tag.SeriesDescription );			
		}
		// An absent or empty description counts as "", so "Lung" plus " copy" gives "Lung copy",
		// and no description gives just " copy".
		if ( sNewSeriesDescription == null )
			sNewSeriesDescription = "";
		dcmObj.putString( org.dcm4che2.data.Tag.SeriesDescription, VR.LO, sNewSeriesDescription + sAppend );
	}
	
	 /**
     * Renews all the Instance UIDs in the RT struct dataset.
     */
    public void renewInstanceUID() 
    {
    	if ( dcmObj == null )
    		return;
    	
        // The same new UID goes into both tags so the file meta information matches the dataset's
        // SOP Instance UID.
        String SOPInstID = UIDUtils.createUID();
        if ( dcmObj.containsValue( org.dcm4che2.data.Tag.SOPInstanceUID ) )
        	dcmObj.remove( org.dcm4che2.data.Tag.SOPInstanceUID );
        dcmObj.putString( org.dcm4che2.data.Tag.SOPInstanceUID, VR.UI, SOPInstID );
        
        if ( dcmObj.containsValue( org.dcm4che2.data.Tag.MediaStorageSOPInstanceUID ) )
        	dcmObj.remove( org.dcm4che2.data.Tag.MediaStorageSOPInstanceUID );
        dcmObj.putString( org.dcm4che2.data.Tag.MediaStorageSOPInstanceUID, VR.UI, SOPInstID );
    }

	/**
	 * Saves the RT structure set in a file.
	 * @param sFilename
	 * @throws FileNotFoundException 
	 * @throws IOException 
	 */
	public void saveStructureSet( String sFilename ) throws FileNotFoundException, IOException
	{
            // An existing file is overwritten. writeDicomFile writes the preamble and file meta
            // information, and close flushes the buffered stream.
            FileOutputStream fos = new FileOutputStream( new File( sFilename ) );
            BufferedOutputStream bos = new BufferedOutputStream( fos );
            DicomOutputStream dos = new DicomOutputStream( bos );
            dos.writeDicomFile( dcmObj );
            dos.close();
	}
}
