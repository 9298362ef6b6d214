/*
 * Plain holder of study and series details; toString joins study ID, description, series number
 * and series description with spaces.
 */
package jmil.information;

public class SeriesInformation {

	public String sStudyID = "";
	public String sStudyDescription = "";
	public String sSeriesDescription = "";
	public int iSeriesNumber = 0;
	public String sDate = "";
	
	public String toString() {
		return sStudyID + " " + sStudyDescription + " " + iSeriesNumber + " " + sSeriesDescription;
	}

	
}
