/*
 * A time window given by a start index and a length into RPMData samples. The constructor converts
 * both ends to times with getTime; for example, start 10 and length 5 read the times of samples 10
 * and 15. A null rpmData leaves both times at 0.
 */
package jmil.rpm;

public class RPMTimeWindow extends TimeWindow
{
   int iStartIndex=0;
   int iIndexLength=0;
   
   public RPMTimeWindow( int iStartIndexP, int iIndexLengthP, RPMData rpmData)
   {
      super(0,0);
      iStartIndex=iStartIndexP;
      iIndexLength=iIndexLengthP;
      if(rpmData!=null)
      {
         dStartTime=rpmData.getTime(iStartIndex);
         dStopTime=rpmData.getTime(iStartIndex+iIndexLength);
      }
   }

   public int getStartIndex()
   {
      return iStartIndex;
   }

   public int getStopIndex()
   {
      return iStartIndex+iIndexLength;
   }

   public int getIndexLength()
   {
      return iIndexLength;
   }   
}
