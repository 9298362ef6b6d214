/*
 * Bundles cine window start, length and acquisition arrays with a window count.
 */
package jmil.rpm;

class CineWindowData
{
   public int[]   iCineWStart;
   public int[]   iCineWLength;
   public int[]   iCineWAcquisitions;
   public int iCineWCount;
   
   
}
