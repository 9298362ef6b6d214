/*
 * Plain holder of patient details as public string fields, each null until set.
 */
package jmil.information;

public class PatientInformation {

	public String sName = null;
	public String sID = null;
	public String sSex = null;
	public String sBirthday = null;
	
	
}
