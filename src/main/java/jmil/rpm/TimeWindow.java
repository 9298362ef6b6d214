package jmil.rpm;

/**
 * Stores the times as given, with no order check. getTimeLength is negative when stop precedes
 * start.
 */
public class TimeWindow
{
   double dStartTime=0;
   double dStopTime=0;
   
   
   /**
    * 
    * @param dStart The start time
    * @param dStop The stop time
    */
   public TimeWindow(double dStart, double dStop)
   {
      dStartTime=dStart;
      dStopTime=dStop;      
   }

   /**
    * @return the start time of the time window
    */
   public double getStartTime()
   {
      return dStartTime;
   }

   /**
    * @return the stop time of the time window
    */
   public double getStopTime()
   {
      return dStopTime;
   }

   public double getTimeLength()
   {
      return dStopTime-dStartTime;
   }
   
}
