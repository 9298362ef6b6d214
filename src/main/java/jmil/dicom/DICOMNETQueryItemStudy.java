/*
 * Holds one study row for a query result list, with null inputs replaced by defaults so fields are
 * never null. Equality and hashing use only the study instance UID, while ordering is alphabetical
 * by the display text.
 */
package jmil.dicom;

import jmil.utils.JMILJavaUtils;

public class DICOMNETQueryItemStudy implements Comparable<DICOMNETQueryItemStudy>
{
	String sStudyInstanceUID = "";			//Study UID
	String sStudyDescription = "NO DESCRIPTION";		//Study Description
	String sStudyID = "";
	
	public DICOMNETQueryItemStudy(String sStudyInstanceUIDP, String sStudyDescriptionP, String sStudyIDP)
	{
		if(sStudyInstanceUIDP != null) sStudyInstanceUID = sStudyInstanceUIDP;
		if(sStudyDescriptionP != null) sStudyDescription = sStudyDescriptionP;
		if(sStudyIDP != null) sStudyID = sStudyIDP;
	} // end constructor

    public String getStudyInstanceUID() {
        return sStudyInstanceUID;
    }

    public String getStudyDescription() {
        return sStudyDescription;
    }

    public String getStudyID() {
        return sStudyID;
    }

    @Override
	public String toString()
	{
		// An empty study ID shows only the description. For example, ID "12" with "HEAD" gives "12
		// - HEAD", and an empty ID gives "HEAD".
		if(!sStudyID.equals(""))
			return sStudyID + " - " + sStudyDescription ;
		else
			return sStudyDescription;
	} // end toString()

    @Override
    public int hashCode() {
        int hash = 5;
        // Uses only the UID, consistent with equals.
        hash = 11 * hash + (this.sStudyInstanceUID != null ? this.sStudyInstanceUID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object aThat) {
        if ( this == aThat ) return true;
        if ( !(aThat instanceof DICOMNETQueryItemStudy) ) return false;
        DICOMNETQueryItemStudy that = (DICOMNETQueryItemStudy)aThat;
        //now a proper field-by-field evaluation can be made
		return    JMILJavaUtils.areEqual(this.sStudyInstanceUID, that.sStudyInstanceUID);
    }

	@Override
	public int compareTo(DICOMNETQueryItemStudy o) {
		// Sorting is by display text alone. Two studies with the same ID and description compare
		// as 0 even when their UIDs differ.
		return this.toString().compareTo(o.toString());
	} // end compareTo( DICOMNETQueryItemStudy o )
} // end class DICOMNETQueryItemStudy
