package jmil.dicom;

import jmil.utils.JMILJavaUtils;

/**
 * Equality and hash use both name and ID, while ordering uses the name alone.
 */
public class DICOMNETQueryItemPatient implements Comparable<DICOMNETQueryItemPatient>
{
	String sPatientName = "";
	String	sPatientID = "";

	/** Creates new DICOMNETQueryItemPatient */
	public DICOMNETQueryItemPatient(String sPatientNameP, String sPatientIDP)
	{
		// Nulls become empty strings, so toString and compareTo never see a null field.
		if(sPatientNameP != null) sPatientName = sPatientNameP;
		if(sPatientIDP != null) sPatientID = sPatientIDP;
    } // end DICOMNETQueryItemPatient constructor


	/** toString() returns the patient name and ID
      */
	@Override
	public String toString()
	{
		return sPatientName + "  -  " + sPatientID;
	} // end method toString()

    @Override
    public int hashCode() {
        int hash = 5;
        hash = 17 * hash + (this.sPatientName != null ? this.sPatientName.hashCode() : 0);
        hash = 17 * hash + (this.sPatientID != null ? this.sPatientID.hashCode() : 0);
        return hash;
    }

    @Override
    public boolean equals(Object aThat) {
        if (this == aThat) return true;
        if (!(aThat instanceof DICOMNETQueryItemPatient)) return false;
        DICOMNETQueryItemPatient that = (DICOMNETQueryItemPatient)aThat;
        //now a proper field-by-field evaluation can be made
        return    JMILJavaUtils.areEqual(this.sPatientName, that.sPatientName) &&
                JMILJavaUtils.areEqual(this.sPatientID, that.sPatientID);
    }

    public String getPatientName()
	{
		return sPatientName;
	}


	public String getPatientID()
	{
		return sPatientID;
	}


	@Override
	public int compareTo(DICOMNETQueryItemPatient o) {
		// Orders case-sensitively by name. Two patients sharing a name compare as 0 even when
		// their IDs differ.
		return this.sPatientName.compareTo(o.sPatientName);
	} // end compareTo( DICOMNETQueryItemPatient o )
} // end class DICOMNETQueryItemPatient
