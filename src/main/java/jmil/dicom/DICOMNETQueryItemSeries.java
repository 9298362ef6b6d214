/*
 * Holds one series row for a query result list, with null inputs replaced by field defaults so the
 * String fields are never null. Equality and hashing depend only on the series instance UID.
 * Ordering goes by series number, then display text, then UID. The display text adds the image
 * count only when it is positive.
 */
package jmil.dicom;

import jmil.utils.JMILJavaUtils;

public class DICOMNETQueryItemSeries implements Comparable<DICOMNETQueryItemSeries>
{
	String sSeriesInstanceUID = "";		//Series UID
	String sSeriesDescription = "NO DESCRIPTION";	//Series Description
	String sSeriesDate = "";		//Series Date
	int iSeriesNumber = 0;			//Series Number
	int iImagesInAcquisition = 0;	//Number of images in this acquisition
	
	/**
	 * A null argument leaves that field's default. A null image count stays 0, which hides the
	 * count in toString.
	 */
	public DICOMNETQueryItemSeries(String sSeriesInstanceUIDP, String sSeriesDescriptionP, int iNumber, String sSeriesDateP, Integer iImagesInAcquisitionP)
	{
		if(sSeriesInstanceUIDP != null) sSeriesInstanceUID = sSeriesInstanceUIDP;
		if(sSeriesDescriptionP != null) sSeriesDescription = sSeriesDescriptionP;
		if(sSeriesDateP != null) sSeriesDate = sSeriesDateP;
		if(iImagesInAcquisitionP != null) iImagesInAcquisition = iImagesInAcquisitionP;
		iSeriesNumber = iNumber;
	} // end constructor

    public String getSeriesInstanceUID() {
        return sSeriesInstanceUID;
    }

    public String getSeriesDescription() {
        return sSeriesDescription;
    }

    public String getSeriesDate() {
        return sSeriesDate;
    }

    public int getSeriesNumber() {
        return iSeriesNumber;
    }

    @Override
	public String toString()
	{
		// For example, series 3 "CHEST" with 120 images shows "3 - CHEST (120)", and with 0 images
		// shows "3 - CHEST".
		if(iImagesInAcquisition > 0)
			return iSeriesNumber + " - " + sSeriesDescription + " (" + iImagesInAcquisition + ")";
		else
			return iSeriesNumber + " - " + sSeriesDescription;
	} // end toString()

    /**
     * Built from the UID alone, matching equals, so two rows for the same UID land in the same
     * hash bucket.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + (this.sSeriesInstanceUID != null ? this.sSeriesInstanceUID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object aThat) {
        if ( this == aThat ) return true;
        if ( !(aThat instanceof DICOMNETQueryItemSeries) ) return false;
        DICOMNETQueryItemSeries that = (DICOMNETQueryItemSeries)aThat;
        //now a proper field-by-field evaluation can be made
		return JMILJavaUtils.areEqual(this.sSeriesInstanceUID, that.sSeriesInstanceUID);
    }

	@Override
	public int compareTo(DICOMNETQueryItemSeries o) {
		// The display text and then the UID break ties. Two series with different UIDs never
		// compare as 0.
		int iCompare = Integer.compare(this.iSeriesNumber, o.iSeriesNumber);
		if (iCompare == 0) iCompare = this.toString().compareTo(o.toString());
		if (iCompare == 0) iCompare = this.sSeriesInstanceUID.compareTo(o.sSeriesInstanceUID);
		return iCompare;
	} // end compareTo( DICOMNETQueryItemSeries o )
} // end class DICOMNETQueryItemSeries
