/*
 * Plain holder for one finished resort: the iRST table, its quality, a title and flags for upload
 * and AVG/MIN/MAX output.
 */
package jmil.ct4d;

public class CT4DCompletedResort {
	public int[][] iRST = null;
	public double dQuality = 0;
	public String sTitle = null;
	public boolean bUpload = true;
	public boolean bGenAVG = false;
	public boolean bGenMIN = false;
	public boolean bGenMAX = false;
}
