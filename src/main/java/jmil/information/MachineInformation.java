/*
 * Plain holder of machine details as public string fields, each null until assigned.
 */
package jmil.information;

public class MachineInformation {

	public String sXRayTubeCurent = null;
	public String sKVP = null;
	public String sModel = null;
	
	
	
}
