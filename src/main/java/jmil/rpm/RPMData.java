/*
 * Reads a sampled amplitude/phase trace from a text file with a [Header] section and
 * comma-separated [Data] rows, and derives statistics about its cycles from it. loadFile fills
 * parallel per-sample arrays. It then, in a fixed order, finds the span where the TTL input is
 * low, splits the trace into phase cycles and TTL ("cine") windows, bins amplitudes by phase, and
 * stores period, P/Z amplitude, envelope and window-extreme statistics in public fields. Later
 * calls such as DetermineSDForTTL, BinAndDetermineSD and generateAmplitudeMarkersFromPhaseMarkers
 * read those fields and arrays, so they need a prior load. saveFile and saveFileRepairOffset write
 * the arrays back in the row layout that loadFile reads.
 */
package jmil.rpm;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jfree.data.xy.XYDataItem;

public class RPMData {
	/**
	 * Envelope statistics come from generateLocalMINMAXAndSD and window extremes from
	 * generateLocalTTLMINMAX. The U/L MAX/MIN fields start at sentinel magnitudes so that the
	 * first window compared always replaces them.
	 */
	public double dLocalMinAVGN=0, dLocalMaxAVGN=0, dLocalMinSD=0, dLocalMaxSD=0, dUMAX=-999999999, dLMAX = 999999999, dUMIN=-999999999, dLMIN = 999999999;
	public double dQualityNumber = 0;
	/**
	 * Per-sample arrays are all allocated with length iSize in loadFile and indexed together;
	 * amplitudes are stored already multiplied by dScaleFactor.
	 */
	public double[] dAmplitude;
	public double[] dPhase;
	/**
	 * Timestamps are in milliseconds: getTime divides by 1000, and getIndex multiplies seconds by
	 * 1000 before comparing.
	 */
	public double[] dTimeStamp;
	public int[] iValidFlag;
	public int[] iTTLIn;
	/**
	 * Set by DeterminePeriodsInside: only the samples where the phase wraps get the running cycle
	 * number, and every other entry stays 0.
	 */
	public int[] iPeriodID;
	/**
	 * Holds "P", "Z" or the empty string, as parsed in loadFile.
	 */
	public String[] sMark;
	public int[] iTTLOut;
	String sPatientID = null;
	public double dSamplesPS=0, dScaleFactor=0, dTotalStudyTime=0, dSize=0;
	public int iSize = 0;
	/**
	 * Number of phase bins spanning 0 to 6.284. loadFile and DetermineSDAll size the bin arrays
	 * from it, so it must be set before loading.
	 */
	public  int STEPS = 10;
	public ArrayList<Double> dBreathingPeriods=null;


	/**
	 * Collects (phase, amplitude) pairs for the samples of each cine window, so the caller can
	 * plot only the TTL-low parts of the trace.
	 */
	public ArrayList<XYDataItem> getPhaseAmplitudeTTLWindows(){
		ArrayList<XYDataItem> points=new ArrayList<XYDataItem>();
		for(int t=0;t <rtwCineWindows.size();t++){
			// dTTLWindowFac scales each window's length; for example, 0.5 keeps only the first
			// half of each window, and the index check clips windows that would run past iSize.
			for(int i=0;i <(int)(rtwCineWindows.get(t).getIndexLength()*dTTLWindowFac);i++) {
				if(rtwCineWindows.get(t).getStartIndex()+i<iSize)
					points.add(new XYDataItem(dPhase[rtwCineWindows.get(t).getStartIndex()+i], dAmplitude[rtwCineWindows.get(t).getStartIndex()+i]));
			}
		}
		return points;
	}

	/**
	 * Builds time windows in seconds between consecutive phase wraps; the first wrap only opens a
	 * window. It appends to twBreathingPeriods without clearing it.
	 */
	public  void detectBreathingPeriods() {
		boolean bStart = false;
		double dStart = 0;
		for(int i =0;i<size()-1;i++) {
			// A drop of more than 6 between neighbours is treated as the phase going from near 2π
			// back to near 0.
			if (dPhase[i]-dPhase[i+1] >6) {
				if (bStart==true)
					twBreathingPeriods.add(new TimeWindow(dStart, this.getTime(i)));
				dStart = this.getTime(i);
				bStart=true;
			}
		}
	}

	/**
	 * Rebuilds the cine windows from the TTL input: a 1→0 edge opens a window and a 0→1 edge
	 * closes it, so each window covers the TTL-low samples.
	 */
	public void DetermineTTLWindows(){
		rtwCineWindows=new ArrayList<RPMTimeWindow>();
		int iTTLInStart=0,iTTLInLength=0;
		boolean bCompleted=true;
		// Starting at 1 makes a trace that begins with TTL 0 open a window at index 0.
		int lastTTLIn=1;
		for (int i=0;i<iSize;i++){
			// Example: iTTLIn 1,1,0,0,0,1 opens at index 2 and closes at index 5 with length
			// 5-2=3.
			if (((lastTTLIn-iTTLIn[i])==1)){
				iTTLInStart=i;bCompleted=false;
			}	
			if (((lastTTLIn-iTTLIn[i])==-1)){
				iTTLInLength=i-iTTLInStart;
				rtwCineWindows.add(new RPMTimeWindow(iTTLInStart,iTTLInLength,this));
				bCompleted=true;
			}
			lastTTLIn=iTTLIn[i];
		}
		// A window still open at the end runs to the last index, with length iSize-1-start.
		if (bCompleted==false){
			iTTLInLength=iSize-1-iTTLInStart;
			rtwCineWindows.add(new RPMTimeWindow(iTTLInStart,iTTLInLength,this));
			bCompleted=true;
		}
		// Averages over all windows; iAvTTLLength uses integer division, and both averages stay 0
		// when no window was found.
		iAvTTLLength=0;
		dAvTTLWindowLength=0;
		for (int i=0;i<rtwCineWindows.size();i++){
			iAvTTLLength+=rtwCineWindows.get(i).getIndexLength();
			dAvTTLWindowLength+=rtwCineWindows.get(i).getTimeLength();
		}
		if (rtwCineWindows.isEmpty()==false){
			iAvTTLLength/=rtwCineWindows.size();
			dAvTTLWindowLength/=rtwCineWindows.size();
		}
	}
	public double dSDPeriod=0,dAvPeriod=0,dSDPeriodPI=0,dAvPeriodPI=0,dSDPeriodSF=0,dAvPeriodSF=0;
	public double dSDZAmplitude=0,dAvZAmplitude=0,dMedZAmplitude=0,dAvAllAmplitude=0;
	public double dAvPAmplitude=0,dMedPAmplitude=0,dSDPAmplitude=0;
	public ArrayList<Double> dBaseLine, dLocalMaxAVG, dLocalMinAVG;
	public double dAVGMaxAVG,dAVGMinAVG;

	public double dTTLWindowFac=1;
	/**
	 * loadFile overwrites these with the first and last TTL-low index.
	 */
	public int iCTScanStart=1000000000,iCTScanEnd=0;
	public int iZInsideCount=0,iPInsideCount=0;
	public int[] iPeriodStart,iPeriodLength;
	public int iPeriodCount=0;
	public double[] dAvPhaseDiff;
	public int[] dAvPhaseDiffCount;
	public double[] dSDPhaseDiff;
	public double[] dAvAllPhaseDiff;	
	public int[] dAvAllPhaseDiffCount;
	public double[] dSDAllPhaseDiff;
	public double[] dSDBinPhase;
	public int[] iSDBinPhaseCount;
	public double dSDBinSum;
	public int iAvTTLLength=0;
	public double dAllPhaseDiffSum,dPhaseDiffSum;
	public ArrayList<RPMTimeWindow> rtwCineWindows=new ArrayList<RPMTimeWindow>();
	public ArrayList<TimeWindow> twBreathingPeriods= new ArrayList<TimeWindow>();
	public double dAvTTLWindowLength=0;
	/**
	 * Returns -999 for any index outside 0..size()-1, and getPhase and getTime do the same.
	 */
	public double getAmplitude(int iIndex){
		if ((iIndex>=0)&&(iIndex<size()))
			return dAmplitude[iIndex];
		else
			return -999;
	}

	public double getPhase(int iIndex){
		if ((iIndex>=0)&&(iIndex<size()))
			return dPhase[iIndex];
		else
			return -999;
	}

	public double getTime(int iIndex){
		if ((iIndex>=0)&&(iIndex<size()))
			return dTimeStamp[iIndex]/1000;
		else
			return -999;
	}

	/**
	 * Maps seconds to the nearest sample through getIndex; a time outside the recorded range
	 * yields -999.
	 */
	public double getAmplitude(double dTime){
		int iIndex=getIndex(dTime);
		if (iIndex==-1)
			return -999;
		return dAmplitude[iIndex];
	}

	/**
	 * Moving average of the amplitude over a centred window of dTPeriods milliseconds. For
	 * example, 12000 ms at 25 samples/s gives Steps=300, which covers i-150 to i+149.
	 */
	public void calculateBaseLine(double dTPeriods){
		int Steps=(int)(dTPeriods*dSamplesPS/1000);
		dBaseLine=new ArrayList<Double>();
		int iCounter=0;
		for (int i=0;i<size();i++){
			double tempmed=0;
			iCounter=0;
			// Near either end of the trace the window is clipped, so fewer samples are averaged.
			for (int s=i-Steps/2;s<(i+Steps/2);s++){
				if ((s>=0)&&(s<size()))
				{
					tempmed+=dAmplitude[s];
					iCounter++;
				}
			}
			// If Steps is below 2, no sample is summed and the entry is 0/0, which is NaN.
			tempmed/=iCounter;
			dBaseLine.add(tempmed);
		}
	}

	/**
	 * For each sample, averages over a window of dTPeriods ms the local minimum around each Z mark
	 * and the local maximum around each P mark, each taken over dOnePeriod ms, which gives lower
	 * and upper envelopes.
	 */
	public void calculateLocalPTP(double dTPeriods, double dOnePeriod){
		int Steps=(int)(dTPeriods*dSamplesPS/1000);
		int EnvelopingSteps=(int)(dOnePeriod*dSamplesPS/1000);
		dLocalMinAVG=new ArrayList<Double>();
		dLocalMaxAVG=new ArrayList<Double>();
		int iCounterMin=0, iCounterMax=0;
		double dExtreme=0;
		dAVGMinAVG=0; dAVGMaxAVG=0;
		for (int i=0;i<size();i++){
			double tempmin=0,tempmax=0;
			iCounterMin=0;iCounterMax=0;
			for (int s=i-Steps/2;s<(i+Steps/2);s++){
				if ((s>=0)&&(s<size()))
				{
					// Each Z mark contributes the lowest amplitude within half a period on either
					// side of it.
					if (sMark[s].equals("Z")) {
						dExtreme = 9999999;
						for (int st=s-EnvelopingSteps/2; st<(s+EnvelopingSteps/2); st++)
							if ((st>=0)&&(st<size())) {
								if (dAmplitude[st]<dExtreme) dExtreme=dAmplitude[st];
							}
						tempmin+=dExtreme;iCounterMin++;
					}
					if (sMark[s].equals("P")) {
						dExtreme = -9999999;
						for (int st=s-EnvelopingSteps/2; st<(s+EnvelopingSteps/2); st++)
							if ((st>=0)&&(st<size())) {
								if (dAmplitude[st]>dExtreme) dExtreme=dAmplitude[st];
							}
						tempmax+=dExtreme;iCounterMax++;
					}
				}
			}
			// A window without Z or P marks leaves that envelope value at 0, and those zeros still
			// enter dAVGMinAVG/dAVGMaxAVG.
			if (iCounterMin>0) tempmin/=iCounterMin;
			if (iCounterMax>0) tempmax/=iCounterMax;
			dAVGMinAVG += tempmin;
			dAVGMaxAVG += tempmax;
			dLocalMinAVG.add(tempmin);
			dLocalMaxAVG.add(tempmax);
		}
		dAVGMinAVG /=size();
		dAVGMaxAVG /=size();
	}


	/**
	 * Returns the sample index whose timestamp is closest to dTime (seconds), or -1 outside the
	 * recorded span.
	 */
	public int getIndex(double dTime){
		if ((dTime*1000<dTimeStamp[0])|| (dTime*1000>dTimeStamp[iSize-1]))
			return -1;
		// Linear first guess. With timestamps 0,40,80,120,160 ms and dTime 0.085 s, the guess is
		// (85/160)*5 = 2.65, so 2.
		int iStartingPoint=(int)((((dTime*1000)-dTimeStamp[0])/(dTimeStamp[(iSize-1)]-dTimeStamp[0])*iSize));
		double dDist=99999999;
		double dDistOld=999999999;
		int iDirection=1;
		int iCounter=0;
		double dBuffer;
		// Walks forward while the distance shrinks. In the example, index 3 gives 35 and index 4
		// gives 75, so the walk stops.
		while(dDist<dDistOld){
			iCounter+=iDirection;
			dDistOld=dDist;
			if ((iStartingPoint+iCounter)>(iSize-1)){
				dDist=Double.MAX_VALUE;
				break;
			}
			dDist=Math.abs(dTimeStamp[iStartingPoint+iCounter]-dTime*1000);
		}
		iDirection=-1;
		dBuffer=dDist;
		dDist=dDistOld;
		dDistOld=dBuffer;
		iCounter+=iDirection;
		// Walks backward from the best forward point: index 2 gives 5 and index 1 gives 45, so the
		// walk stops.
		while(dDist<=dDistOld){
			iCounter+=iDirection;
			dDistOld=dDist;
			if ((iStartingPoint+iCounter)<(0)){
				break;
			}
			dDist=Math.abs(dTimeStamp[iStartingPoint+iCounter]-dTime*1000);
		}
		// Steps back one from the point that overshot, which returns index 2 (80 ms) in the
		// example.
		return iStartingPoint+iCounter-iDirection;
	}

	public void generatePhaseFromAmplitude() {

	}

	public int size() {
		return iSize;
	}

	/**
	 * Splits the trace into phase cycles and records start and length for the cycles from the one
	 * holding iCTScanStart to the first wrap after iCTScanEnd.
	 */
	public void DeterminePeriodsInside(){
		boolean bPassedStart=false,bPassedEnd=false;
		boolean bCompleted=false;
		iPeriodID=new int[iSize];
		int iAllPeriodCount=0;
		iPeriodCount=0;
		// Needs iPeriodStart and iPeriodLength already allocated, which loadFile does before
		// calling this.
		iPeriodStart[iPeriodCount]=0;
		double lastPhase=dPhase[0];
		iPeriodStart[iPeriodCount]=0;
		iPeriodID[0]=0;
		for (int i=1;i<iSize;i++){
			// A drop of more than about π between samples counts as a new cycle.
			if ((lastPhase-dPhase[i])>3.14){
				iAllPeriodCount++;
				iPeriodID[i]=iAllPeriodCount;
				// Before iCTScanStart is reached, each wrap just overwrites iPeriodStart[0], so
				// the first recorded cycle is the one containing the scan start.
				if (bPassedStart==true){
					iPeriodLength[iPeriodCount]=i-1-iPeriodStart[iPeriodCount];
					iPeriodCount++;
					// The first wrap after iCTScanEnd closes the last cycle and stops the scan.
					if (bPassedEnd==true){
						bCompleted=true;
						break;

					}
					iPeriodStart[iPeriodCount]=i;
				}
				else
					iPeriodStart[iPeriodCount]=i;
			}
			lastPhase=dPhase[i];
			if (i==iCTScanStart)
				bPassedStart=true;
			if (i==iCTScanEnd)
				bPassedEnd=true;
		}
		// If the trace ended first, the open cycle runs to the last index and counts only when
		// longer than one sample.
		if (bCompleted==false){ 
			iPeriodLength[iPeriodCount]=iSize-1-iPeriodStart[iPeriodCount];
			if (iPeriodLength[iPeriodCount]>1)
				iPeriodCount++;
		}
	}

	/**
	 * Per phase bin, takes the mean and sample standard deviation of the amplitudes that fall
	 * inside the cine windows; dPhaseDiffSum adds up the bin deviations.
	 */
	public void DetermineSDInsideTTLWindows(){
		int iStep=0;
		System.out.println(STEPS);
		for (int i=0;i<STEPS;i++){ dAvPhaseDiffCount[i]=0;dAvPhaseDiff[i]=0;dSDPhaseDiff[i]=0;}
		for (int t=0;t<rtwCineWindows.size();t++){
			for (int i=0;i<(int)(rtwCineWindows.get(t).getIndexLength()*dTTLWindowFac);i++){
				if((rtwCineWindows.get(t).getStartIndex()+i)<(iSize)){
					// Example with STEPS=10: phase 3.2 gives 10*3.2/6.284 = 5.09, so bin 5; phases
					// at or above 6.284 are put in the last bin.
					iStep=(int)(STEPS*(dPhase[rtwCineWindows.get(t).getStartIndex()+i]/6.284));
					if (iStep>=STEPS){System.out.println("Phase too large:"+dPhase[rtwCineWindows.get(t).getStartIndex()+i]);iStep=STEPS-1;}
					dAvPhaseDiff[iStep]+=dAmplitude[rtwCineWindows.get(t).getStartIndex()+i];
					dAvPhaseDiffCount[iStep]++;
				}
			}
		}
		// A bin that got no samples yields 0/0, which is NaN.
		for (int i=0;i<STEPS;i++){dAvPhaseDiff[i]=dAvPhaseDiff[i]/dAvPhaseDiffCount[i];}
		for (int t=0;t<rtwCineWindows.size();t++){
			for (int i=0;i<(int)(rtwCineWindows.get(t).getIndexLength()*dTTLWindowFac);i++){
				if((rtwCineWindows.get(t).getStartIndex()+i)<(iSize)){
					iStep=(int)(STEPS*dPhase[rtwCineWindows.get(t).getStartIndex()+i]/6.284);
					if (iStep>=STEPS){System.out.println("Phase too large:"+dPhase[rtwCineWindows.get(t).getStartIndex()+i]);iStep=STEPS-1;}
					dSDPhaseDiff[iStep]+=(Math.pow(dAvPhaseDiff[iStep]-dAmplitude[rtwCineWindows.get(t).getStartIndex()+i],2));
				}

			}
		}
		dPhaseDiffSum=0;
		// Divides by n-1, so each bin needs at least two samples for a finite value.
		for (int i=0;i<STEPS;i++){{dSDPhaseDiff[i]=Math.sqrt(dSDPhaseDiff[i]/(dAvPhaseDiffCount[i]-1));dPhaseDiffSum+=dSDPhaseDiff[i];}}

	}

	/**
	 * Same bin mean and deviation as above, but over every sample. It also allocates dSDBinPhase
	 * and iSDBinPhaseCount, which DetermineSDForTTL and BinAndDetermineSD need.
	 */
	public void DetermineSDAll(){
		dAvAllPhaseDiff=new double[STEPS];dAvAllPhaseDiffCount = new int[STEPS];dSDAllPhaseDiff=new double[STEPS];dSDBinPhase=new double[STEPS];iSDBinPhaseCount=new int[STEPS];dAvAllAmplitude=0;
		for (int i=0;i<STEPS;i++){ dAvAllPhaseDiffCount[i]=0;dAvAllPhaseDiff[i]=0;dSDAllPhaseDiff[i]=0;}
		int iStep=0;
		for (int i=0;i<STEPS;i++){ dAvAllPhaseDiffCount[i]=0;dAvAllPhaseDiff[i]=0;dSDAllPhaseDiff[i]=0;}
		// bin every sample by its phase (0..2*pi split into STEPS bins)
		for (int i=0;i<iSize;i++){
			// Math.min puts phases at or above 6.284 in the last bin.
			iStep=Math.min((int)(STEPS*dPhase[i]/6.284),STEPS-1);
			dAvAllPhaseDiff[iStep]+=dAmplitude[i];
			dAvAllPhaseDiffCount[iStep]++;
			dAvAllAmplitude+=dAmplitude[i];
		}
		dAvAllAmplitude/=iSize;
		for (int i=0;i<STEPS;i++){dAvAllPhaseDiff[i]=dAvAllPhaseDiff[i]/dAvAllPhaseDiffCount[i];}
		for (int i=0;i<iSize;i++){
			iStep=Math.min((int)(STEPS*dPhase[i]/6.284),STEPS-1);
			dSDAllPhaseDiff[iStep]+=(Math.pow(dAvAllPhaseDiff[iStep]-dAmplitude[i],2));

		}
		dAllPhaseDiffSum=0;
		for (int i=0;i<STEPS;i++){{dSDAllPhaseDiff[i]=Math.sqrt(dSDAllPhaseDiff[i]/(dAvAllPhaseDiffCount[i]-1));dAllPhaseDiffSum+=dSDAllPhaseDiff[i];}}

	}

	/**
	 * For each requested phase, averages the amplitudes of samples whose phase lies within
	 * dAVGWindow/2 of it, scanning from the first cine window's start up to the last window's
	 * stop. Gaps between windows are included.
	 */
	public double[] generateAmplitudeMarkersFromPhaseMarkers(double[] dPhaseMarkers, double dAVGWindow){
		double[] dAmpMarkers = new double[dPhaseMarkers.length];
		int [] dAmpMarkersCount = new int[dPhaseMarkers.length];
		for (int p=0;p<dPhaseMarkers.length;p++) dAmpMarkersCount[p]=0;
		for (int i =rtwCineWindows.get(0).getStartIndex(); i<rtwCineWindows.get(rtwCineWindows.size()-1).getStopIndex(); i++)
			for(int p=0; p<dPhaseMarkers.length; p++)
				if (Math.abs(dPhase[i]-dPhaseMarkers[p])<dAVGWindow/2.0) {
					dAmpMarkers[p] += dAmplitude[i];
					dAmpMarkersCount[p]++;
				}
		// A marker that no sample matched gives 0/0, which is NaN.
		for (int p=0;p<dPhaseMarkers.length;p++) dAmpMarkers[p]=dAmpMarkers[p]/dAmpMarkersCount[p];
		return dAmpMarkers;
	}

	/**
	 * For each cine window and phase bin, finds the smallest RMS deviation from the whole-trace
	 * bin mean over the window's cycle segments, then averages that per bin across windows.
	 */
	public void DetermineSDForTTL(){
		dSDBinSum=0;dQualityNumber=0;
		boolean bBinCompleted=false,bFirstTime=true;
		int actualPeriodID=0;
		int iBinStart=0;
		double []dSDPhaseAmp=new double[STEPS];
		int []iPhaseAmpCountT=new int[STEPS];
		double []dSDPhaseAmpT=new double[STEPS];
		int iStep=0;
		for (int i=0;i<STEPS;i++){
			dSDBinPhase[i]=0;
			iSDBinPhaseCount[i]=0;
		}
		for (int b=0;b<rtwCineWindows.size();b++){
			for (int i=0;i<STEPS;i++) dSDPhaseAmp[i]=-1;
			// Segments begin where iPeriodID changes within the window, so the segment boundaries
			// follow the values DeterminePeriodsInside stored.
			actualPeriodID=iPeriodID[rtwCineWindows.get(b).getStartIndex()];
			bBinCompleted=false;	
			while (bBinCompleted==false){	

				for (int i=0;i<STEPS;i++) {iPhaseAmpCountT[i]=0;dSDPhaseAmpT[i]=0;}
				// Restarts at iBinStart after each change; the sample that triggered the change
				// becomes the first of the next segment.
				for (int i=iBinStart;i<rtwCineWindows.get(b).getIndexLength();i++){
					if((rtwCineWindows.get(b).getStartIndex()+i)>=(iSize)){
						bBinCompleted=true;iBinStart=0;break;
					}	
					// The window's last sample ends the loop before it is binned.
					if (i==rtwCineWindows.get(b).getIndexLength()-1){
						iBinStart=0;bBinCompleted=true;break;
					}
					if (actualPeriodID!=iPeriodID[rtwCineWindows.get(b).getStartIndex()+i]){

						actualPeriodID=iPeriodID[rtwCineWindows.get(b).getStartIndex()+i];
						iBinStart=i;break;
					}

					iStep=Math.min((int)(STEPS*dPhase[rtwCineWindows.get(b).getStartIndex()+i]/6.284),STEPS-1);

					// Compares against dAvAllPhaseDiff, so DetermineSDAll must run first.
					dSDPhaseAmpT[iStep]+=(Math.pow(dAvAllPhaseDiff[iStep]-dAmplitude[rtwCineWindows.get(b).getStartIndex()+i],2));
					iPhaseAmpCountT[iStep]++;
				}
				// Only bins with at least 5 samples in a segment count. Their RMS uses n, not n-1,
				// and the lowest value across segments is kept, with -1 meaning none yet.
				for (int i=0;i<STEPS;i++)
					if (iPhaseAmpCountT[i]>=5){
						dSDPhaseAmpT[i]=Math.sqrt(dSDPhaseAmpT[i]/iPhaseAmpCountT[i]);
						if ((dSDPhaseAmpT[i]<dSDPhaseAmp[i])||(dSDPhaseAmp[i]==-1))
							dSDPhaseAmp[i]=dSDPhaseAmpT[i];
					}
			}
			// Bins with no qualifying segment add 1 to dQualityNumber instead of contributing a
			// value.
			for (int i=0;i<STEPS;i++){
				if (dSDPhaseAmp[i]!=-1){
					dSDBinPhase[i]+=dSDPhaseAmp[i];
					iSDBinPhaseCount[i]++;
				}
				else dQualityNumber++;
			}
		}
		// Becomes the fraction of (window, bin) pairs without data, for example 3 misses over 4
		// windows × 10 bins = 0.075.
		dQualityNumber /= rtwCineWindows.size()*STEPS;
		boolean bWrong=false;
		for (int i=0;i<STEPS;i++)
			if (iSDBinPhaseCount[i]>0){
				dSDBinPhase[i]=dSDBinPhase[i]/iSDBinPhaseCount[i];
				dSDBinSum+=dSDBinPhase[i];
			}
			else{
				bWrong=true;
				System.out.println("INCOMPLETE BINNING INFORMATION");
			}
		// A single bin that never got a value sets the summed deviation to 0.
		if (bWrong) dSDBinSum=0;
	}

	/**
	 * Same per-bin minimum-RMS scheme as DetermineSDForTTL, but over iBinCount chunks of
	 * iBinLength samples spread evenly through the trace instead of cine windows.
	 */
	public void BinAndDetermineSD(int iBinCount,int iBinLength){
		dSDBinSum=0;dQualityNumber=0;
		// Example: iSize 3000 and iBinCount 10 give chunk starts 0, 300, …, 2700. iBinLength
		// larger than 300 makes chunks overlap.
		int iBinPeriod=(int)(iSize/(double)iBinCount);
		boolean bBinCompleted=false,bFirstTime=true;
		int actualPeriodID=0;
		int iBinStart=0;
		double []dSDPhaseAmp=new double[STEPS];
		int []iPhaseAmpCountT=new int[STEPS];
		double []dSDPhaseAmpT=new double[STEPS];
		int iStep=0;
		for (int i=0;i<STEPS;i++){
			dSDBinPhase[i]=0;
			iSDBinPhaseCount[i]=0;
		}
		for (int b=0;b<iBinCount;b++){
			for (int i=0;i<STEPS;i++) dSDPhaseAmp[i]=-1;
			actualPeriodID=iPeriodID[iBinPeriod*b];
			bBinCompleted=false;	
			while (bBinCompleted==false){	

				for (int i=0;i<STEPS;i++) {iPhaseAmpCountT[i]=0;dSDPhaseAmpT[i]=0;}
				for (int i=iBinStart;i<iBinLength;i++){
					if((iBinPeriod*b+i)>=(iSize)){
						bBinCompleted=true;iBinStart=0;break;
					}	
					if (i==iBinLength-1){
						iBinStart=0;bBinCompleted=true;break;
					}
					if (actualPeriodID!=iPeriodID[iBinPeriod*b+i]){

						actualPeriodID=iPeriodID[iBinPeriod*b+i];
						iBinStart=i;break;
					}

					iStep=Math.min((int)(STEPS*dPhase[iBinPeriod*b+i]/6.284),STEPS-1);

					dSDPhaseAmpT[iStep]+=(Math.pow(dAvAllPhaseDiff[iStep]-dAmplitude[iBinPeriod*b+i],2));
					iPhaseAmpCountT[iStep]++;
				}
				// The segment that ends a chunk is discarded, so only segments cut off by an
				// iPeriodID change are scored.
				if (bBinCompleted==false)
					for (int i=0;i<STEPS;i++)
						if (iPhaseAmpCountT[i]>=5){
							dSDPhaseAmpT[i]=Math.sqrt(dSDPhaseAmpT[i]/iPhaseAmpCountT[i]);
							if ((dSDPhaseAmpT[i]<dSDPhaseAmp[i])||(dSDPhaseAmp[i]==-1))
								dSDPhaseAmp[i]=dSDPhaseAmpT[i];

						}
			}
			for (int i=0;i<STEPS;i++)
			{
				if (dSDPhaseAmp[i]!=-1){
					dSDBinPhase[i]+=dSDPhaseAmp[i];
					iSDBinPhaseCount[i]++;}
				else dQualityNumber++;
			}
		}
		dQualityNumber /= iBinCount*STEPS;
		boolean bWrong=false;
		for (int i=0;i<STEPS;i++)
			if (iSDBinPhaseCount[i]>0){
				dSDBinPhase[i]=dSDBinPhase[i]/iSDBinPhaseCount[i];
				dSDBinSum+=dSDBinPhase[i];
			}
			else{
				bWrong=true;
				System.out.println("INCOMPLETE BINNING INFORMATION");
			}
		if (bWrong) dSDBinSum=0;
	}

	/**
	 * Marks TTL input as 1 before cine window iOffset and after window iOffset+iLength-1, then
	 * writes the file. The in-memory iTTLIn keeps the change, but rtwCineWindows is not rebuilt.
	 */
	public void saveFileRepairOffset(String sFilename,int iOffset,int iLength) throws IOException{
		// Runs only up to start-2, so the sample just before the kept first window keeps its
		// value.
		for (int i=0;i<rtwCineWindows.get(iOffset).getStartIndex()-1;i++){
			iTTLIn[i]=1;
		}
		for (int i=rtwCineWindows.get(iOffset+iLength-1).getStopIndex()+1;i<size();i++){
			iTTLIn[i]=1;
		}
		FileWriter write=null;
		write=new FileWriter(sFilename,false);		
		PrintWriter print_line=new PrintWriter(write);
		Calendar calToday = Calendar.getInstance();

		print_line.printf("[Header]\n");
		print_line.printf("CRC=50036\n");
		print_line.printf("Version=1.6\n");
		print_line.printf("Data_layout=amplitude,phase,timestamp,validflag,ttlin,mark,ttlout\n");
		print_line.printf("Patient_ID=%s\n",sPatientID);
		// Date is written as month-day-year from the current clock.
		print_line.printf("Date=%d-%d-%d\n",calToday.get(Calendar.MONTH)+1,calToday.get(Calendar.DAY_OF_MONTH),calToday.get(Calendar.YEAR));
		print_line.printf("Total_study_time=%.2f\n",(dTimeStamp[iSize-1]-dTimeStamp[0])/1000);
		print_line.printf("Samples_per_second=%d\n",(int)dSamplesPS);
		print_line.printf("Scale_factor=%.1f\n",dScaleFactor);
		print_line.printf("[Data]\n");
		for (int i=0;i<iSize;i++){
			// Amplitude is divided by the scale factor to undo the scaling applied in loadFile,
			// and the timestamp is written truncated to an int.
			print_line.printf("%.4f,%.4f,%d,%d,%d,%s,%d\n",dAmplitude[i]/dScaleFactor,dPhase[i],(int)dTimeStamp[i],iValidFlag[i],iTTLIn[i],sMark[i],iTTLOut[i]);
		}
		print_line.close();
	}

	/**
	 * Writes the header and all rows in the layout that loadFile parses.
	 */
	public void saveFile(String sFilename) throws IOException{
		FileWriter write=null;
		write=new FileWriter(sFilename,false);		
		PrintWriter print_line=new PrintWriter(write);
		Calendar calToday = Calendar.getInstance();

		print_line.printf("[Header]\n");
		print_line.printf("CRC=50036\n");
		print_line.printf("Version=1.6\n");
		print_line.printf("Data_layout=amplitude,phase,timestamp,validflag,ttlin,mark,ttlout\n");
		print_line.printf("Patient_ID=%s\n",sPatientID);
		print_line.printf("Date=%d-%d-%d\n",calToday.get(Calendar.MONTH)+1,calToday.get(Calendar.DAY_OF_MONTH),calToday.get(Calendar.YEAR));
		print_line.printf("Total_study_time=%.2f\n",(dTimeStamp[iSize-1]-dTimeStamp[0])/1000);
		print_line.printf("Samples_per_second=%d\n",(int)dSamplesPS);
		print_line.printf("Scale_factor=%.1f\n",dScaleFactor);
		print_line.printf("[Data]\n");
		for (int i=0;i<iSize;i++){
			print_line.printf("%.4f,%.4f,%d,%d,%d,%s,%d\n",dAmplitude[i]/dScaleFactor,dPhase[i],(int)dTimeStamp[i],iValidFlag[i],iTTLIn[i],sMark[i],iTTLOut[i]);
		}
		print_line.close();
	}

	/**
	 * Parses the file, then runs the analysis chain whose results fill the public fields. The
	 * per-bin arrays for DetermineSDInsideTTLWindows are allocated here.
	 */
	public void loadFile(String sFilename) throws FileNotFoundException {
		dAvPhaseDiff=new double[STEPS];dAvPhaseDiffCount = new int[STEPS];dSDPhaseDiff=new double[STEPS];
		String data=null,s=null;
		String header="[Data]";
		String sHeader=" ";
		int iLineCount=0;
		Scanner scan=null;
		scan=new Scanner(new File(sFilename));
		while (scan.hasNext()){
			// Each line is appended after a newline, so iLineCount counts every line of the file.
			data=data+"\n"+scan.nextLine();iLineCount++;
		}
		scan.close();
		s=data.substring(data.indexOf(header)+header.length());
		sHeader=data.substring(0, data.indexOf(header));
		Pattern p=Pattern.compile("\n|\r");
		Matcher m=p.matcher(sHeader);
		int iHeaderLines=0;
		// The newlines before "[Data]" count the header lines plus the "[Data]" line itself, so
		// iLineCount-iHeaderLines is the number of data rows.
		while (m.find()) {
			iHeaderLines++;
		}
		// Reads a fixed 10-character slice after each key and keeps its first whitespace-separated
		// token, so each value must fit in that slice.
		String sSamplesPS=sHeader.substring(sHeader.indexOf("Samples_per_second=")+19,sHeader.indexOf("Samples_per_second=")+19+10);
		StringTokenizer stSPS=new StringTokenizer(sSamplesPS); dSamplesPS=Double.parseDouble(stSPS.nextToken());
		String sPatientIDloc=sHeader.substring(sHeader.indexOf("Patient_ID=")+11,sHeader.indexOf("Patient_ID=")+11+10);
		// Dashes are removed before the first token is taken as the ID.
		String sPatientID2= removeChar(sPatientIDloc, '-');
		StringTokenizer stPID=new StringTokenizer(sPatientID2); 
		sPatientID=stPID.nextToken();
		String sTotalStudyTime=data.substring(data.indexOf("Total_study_time=")+17,data.indexOf("Total_study_time=")+17+10);
		StringTokenizer stTST=new StringTokenizer(sTotalStudyTime); dTotalStudyTime=Double.parseDouble(stTST.nextToken());
		String sScalingFactor=data.substring(data.indexOf("Scale_factor=")+("Scale_factor=".length()), data.indexOf("Scale_factor=")+("Scale_factor=".length())+10);	
		StringTokenizer stSF=new StringTokenizer(sScalingFactor); dScaleFactor=Double.parseDouble(stSF.nextToken());
		// Both corrections below set iSize to the data-row count whenever it differs, so iSize
		// always ends up equal to the number of rows after "[Data]".
		dSize=dSamplesPS*dTotalStudyTime;
		iSize=(int)dSize-(int)dSamplesPS;
		if (iLineCount-iHeaderLines<iSize){
			iSize=iLineCount-iHeaderLines;System.out.println("File contains less data than expected ... reducing size");
		}
		if (iLineCount-iHeaderLines>iSize){
			iSize=iLineCount-iHeaderLines;System.out.println("File contains more data than expected ... increasing size");
		}
		dAmplitude=new double[iSize];
		dPhase=new double[iSize];
		dTimeStamp=new double[iSize];
		iValidFlag=new int[iSize];
		iTTLIn=new int[iSize];
		sMark=new String[iSize];
		iTTLOut=new int[iSize];
		iPeriodStart=new int[iSize];
		iPeriodLength=new int[iSize];
		iPeriodCount=0;
		int iPCount=0;
		int iZCount=0;
		int[] iPPoints=new int[iSize];
		int[] iZPoints=new int[iSize];
		int[] iPPointsInside=new int[iSize];
		int[] iZPointsInside=new int[iSize];
		// Delimiters are returned as tokens, so each field is preceded by a "\n" or "," token that
		// the loop skips.
		StringTokenizer st=new StringTokenizer(s,"\n\b, ",true);
		String z;
		for (int i=0;i<iSize;i++){
			st.nextToken();
			dAmplitude[i]=Double.parseDouble(st.nextToken())*dScaleFactor;
			st.nextToken();
			dPhase[i]=Double.parseDouble(st.nextToken());
			st.nextToken();
			dTimeStamp[i]=Double.parseDouble(st.nextToken());
			st.nextToken();
			iValidFlag[i]=Integer.parseInt(st.nextToken());
			st.nextToken();
			iTTLIn[i]=Integer.parseInt(st.nextToken());
			st.nextToken();
			z=st.nextToken();	
			// An empty mark leaves two commas in a row, so the token read as the mark is "," and
			// the next token is already TTL out.
			if (z.equals(",")) {
				sMark[i]="";
				iTTLOut[i]=Integer.parseInt(st.nextToken());
			}
			else if (z.equals("P")){
				sMark[i]="P";
				st.nextToken();
				iTTLOut[i]=Integer.parseInt(st.nextToken());
				iPPoints[iPCount]=i;
				iPCount++;
			}
			else if (z.equals("Z")){
				sMark[i]="Z";
				st.nextToken();
				iTTLOut[i]=Integer.parseInt(st.nextToken());
				iZPoints[iZCount]=i;
				iZCount++;
			}
		}
		// First and last TTL-low samples; with no TTL-low sample the start stays -1.
		iCTScanStart=-1;iCTScanEnd=0;
		for (int i=0;i<iSize;i++){
			if (iTTLIn[i]==0) {
				if (iCTScanStart<0) iCTScanStart=i;
				iCTScanEnd=i;
			}
		}
		// These use the unwidened scan bounds; the one-second widening below happens afterwards.
		DeterminePeriodsInside();
		DetermineTTLWindows();
		System.out.println("ZCount:"+iZCount);
		System.out.println("PCount:"+iPCount);
		// Widens the span by one second on each side and clamps it. Example at 25 samples/s:
		// 100..140 becomes 75..165, a span of 90, which is at least 75 and is kept.
		iCTScanEnd+=(int)dSamplesPS;
		iCTScanStart-=(int)dSamplesPS;
		if (iCTScanEnd>iSize) iCTScanEnd=iSize;
		if (iCTScanStart<0) iCTScanStart=0;
		// Spans shorter than three seconds are replaced by the whole trace minus one second at
		// each end, for example 25..iSize-25.
		if ((iCTScanEnd-iCTScanStart)<3*dSamplesPS) {
			iCTScanStart=(int)dSamplesPS;
			iCTScanEnd=iSize-(int)dSamplesPS;
		}

		dSDPeriod=0;dAvPeriod=0;dBreathingPeriods=new ArrayList<Double>();
		DetermineSDAll(); 	
		ArrayList<Double> dAllZAmplitudes=new ArrayList<Double>();
		ArrayList<Double> dAllPAmplitudes=new ArrayList<Double>();
		iZInsideCount=0;
		// Uses consecutive Z pairs where the later Z is after the span start and the earlier one
		// before its end. The period is their timestamp difference in ms.
		for (int i=1;i<iZCount;i++){
			if ((iZPoints[i]>iCTScanStart)&&(iZPoints[i-1]<iCTScanEnd)){
				dAvPeriod+=(dTimeStamp[iZPoints[i]]-dTimeStamp[iZPoints[i-1]]);
				dBreathingPeriods.add((dTimeStamp[iZPoints[i]]-dTimeStamp[iZPoints[i-1]]));
				dAvZAmplitude+=(dAmplitude[iZPoints[i]]);
				dAllZAmplitudes.add(dAmplitude[iZPoints[i]]);
				iZInsideCount++;
			}
		}
		Collections.sort(dAllZAmplitudes);
		dAvPeriod=(dAvPeriod/(double)iZInsideCount);
		dAvZAmplitude=(dAvZAmplitude/(double)iZInsideCount);
		// Takes the element at count/2 of the sorted list, which is the upper middle value for
		// even counts.
		if (!dAllZAmplitudes.isEmpty()) dMedZAmplitude=dAllZAmplitudes.get(iZInsideCount/2);
		for (int i=1;i<iPCount;i++){
			if ((iPPoints[i]>iCTScanStart)&&(iPPoints[i-1]<iCTScanEnd)){
				dAvPAmplitude+=(dAmplitude[iPPoints[i]]);
				dAllPAmplitudes.add(dAmplitude[iPPoints[i]]);
				iPInsideCount++;
			}
		}
		Collections.sort(dAllPAmplitudes);
		// Envelope windows span three average periods, and each extreme is searched within one
		// period.
		calculateBaseLine(dAvPeriod*3);
		calculateLocalPTP(dAvPeriod*3, dAvPeriod);
		dAvPAmplitude=(dAvPAmplitude/(double)iPInsideCount);
		if (!dAllPAmplitudes.isEmpty()) dMedPAmplitude=dAllPAmplitudes.get(dAllPAmplitudes.size()/2);
		System.out.println("AvZAmp: "+dAvZAmplitude + " MedZAmp: "+dMedZAmplitude);
		System.out.println("AvPAmp: "+dAvPAmplitude + " MedPAmp: "+dMedPAmplitude);
		System.out.println("AverageBreathingPeriod:"+dAvPeriod);
		for (int i=1;i<iZCount;i++){
			if ((iZPoints[i]>iCTScanStart)&&(iZPoints[i-1]<iCTScanEnd)){
				dSDPeriod+=(Math.pow((dAvPeriod-(dTimeStamp[iZPoints[i]]-dTimeStamp[iZPoints[i-1]])),2));
				dSDZAmplitude+=(Math.pow((dAvZAmplitude-(dAmplitude[iZPoints[i]])),2));
			}
		}
		// Sample standard deviations, dividing by n-1.
		dSDPeriod=Math.sqrt(dSDPeriod/(iZInsideCount-1));
		dSDZAmplitude=Math.sqrt(dSDZAmplitude/(iZInsideCount-1));
		for (int i=1;i<iPCount;i++){
			if ((iPPoints[i]>iCTScanStart)&&(iPPoints[i-1]<iCTScanEnd)){
				dSDPAmplitude+=(Math.pow((dAvPAmplitude-(dAmplitude[iPPoints[i]])),2));
			}
		}
		dSDPAmplitude=Math.sqrt(dSDPAmplitude/(iPInsideCount-1));
		System.out.println("StandardDeviation:"+dSDPeriod);
		// These depend on the envelopes and cine windows built above, so they must come last.
		detectBreathingPeriods();
		generateLocalMINMAXAndSD();
		generateLocalTTLMINMAX();
	}
	/**
	 * Over all cine windows, records the lowest and highest window minimum (dLMIN, dUMIN) and the
	 * lowest and highest window maximum (dLMAX, dUMAX).
	 */
	void generateLocalTTLMINMAX() {
		ArrayList<Double> lList = new ArrayList<Double>();
		ArrayList<Double> uList = new ArrayList<Double>();
		dUMAX=-999999999; dLMAX = 999999999; dUMIN=-999999999; dLMIN = 999999999;
		for (RPMTimeWindow e:rtwCineWindows) {
			double dMin = findMInInCineWindow(e);
			if (dMin<dLMIN) dLMIN = dMin;
			if (dMin>dUMIN) dUMIN = dMin;
			double dMax = findMaxInCineWindow(e);
			if (dMax<dLMAX) dLMAX = dMax;
			if (dMax>dUMAX) dUMAX = dMax;
		}
	}
	/**
	 * Mean and population standard deviation of the local min/max envelopes over the samples
	 * inside cine windows, with stop indices inclusive.
	 */
	void generateLocalMINMAXAndSD() {
		int iCount = 0;
		for (RPMTimeWindow e:rtwCineWindows) {
			for (int i=e.getStartIndex();i<=e.getStopIndex();i++) {
				iCount++;
				dLocalMinAVGN += dLocalMinAVG.get(i);
				dLocalMaxAVGN += dLocalMaxAVG.get(i);
			}
		}
		dLocalMinAVGN /= iCount;
		dLocalMaxAVGN /= iCount;
		for (RPMTimeWindow e:rtwCineWindows) {
			for (int i=e.getStartIndex();i<=e.getStopIndex();i++) {
				dLocalMinSD += Math.pow(dLocalMinAVGN - dLocalMinAVG.get(i), 2);
				dLocalMaxSD += Math.pow(dLocalMaxAVGN - dLocalMaxAVG.get(i), 2);
			}
		}
		dLocalMinSD = Math.sqrt(dLocalMinSD/iCount);
		dLocalMaxSD = Math.sqrt(dLocalMaxSD/iCount);
	}
	/**
	 * Scans from start to stop index inclusive; a window with no samples returns -999999999.
	 */
	public double findMaxInCineWindow(RPMTimeWindow cineWindow) {
		double dMax = -999999999;
			for (int i=cineWindow.getStartIndex();i<=cineWindow.getStopIndex();i++) {
				if (dAmplitude[i] > dMax) dMax = dAmplitude[i];
			}
		return dMax;
	}

	public double findMInInCineWindow(RPMTimeWindow cineWindow) {
		double dMin = 999999999;
		for (int i=cineWindow.getStartIndex();i<=cineWindow.getStopIndex();i++) {
			if (dAmplitude[i] < dMin) dMin = dAmplitude[i];
		}
		return dMin;
	}

	public ArrayList<RPMTimeWindow> getCineWindows(){
		return rtwCineWindows;
	}
	public RPMData() {
		iSize=0;
	}

	/**
	 * Returns 0 before loadFile has run. Otherwise it returns the longest breathing window, or
	 * -100 when none was detected.
	 */
	public double getMaxBreathingPeriod() {
		if (dBreathingPeriods==null)return 0;
		double dmax=-100;		
		for (TimeWindow e: twBreathingPeriods)
			if (e.getTimeLength()>dmax) dmax=e.getTimeLength();
		return dmax;
	}
	public String getPatientID() {
		return sPatientID;
	}
	public double getMinBreathingPeriod() {
		if (dBreathingPeriods==null)return 0;
		double dmin=99999999;		
		for (TimeWindow e: twBreathingPeriods)
			if (e.getTimeLength()<dmin) dmin=e.getTimeLength();
		return dmin;
	}
	/**
	 * Builds a new string with every occurrence of c skipped.
	 */
	public static String removeChar(String s, char c) {
		String r = "";
		for (int i = 0; i < s.length(); i ++) {
			if (s.charAt(i) != c) r += s.charAt(i);
		}
		return r;
	}

	/**
	 * Like getMaxBreathingPeriod, but it only counts breathing windows whose start or stop falls
	 * strictly inside some cine window's time span.
	 */
	public double getMaxBreathingPeriodInTTL() {
		if (dBreathingPeriods==null)return 0;
		double dmax=-100;		
		for (TimeWindow e: twBreathingPeriods)
			if (e.getTimeLength()>dmax) {
				for (RPMTimeWindow rtw: this.rtwCineWindows) {
					if (rtw.getStartTime()<e.getStartTime() && e.getStartTime()<rtw.getStopTime()) { dmax=e.getTimeLength();break;}
					if (rtw.getStartTime()<e.getStopTime() && e.getStopTime()<rtw.getStopTime()) { dmax=e.getTimeLength();break;}
				}
			}
		return dmax;
	}
	/**
	 * Returns Double.MAX_VALUE when no breathing window overlaps a cine window.
	 */
	public double getMinBreathingPeriodInTTL() {
		if (dBreathingPeriods==null)return 0;
		double dmin=Double.MAX_VALUE;		
		for (TimeWindow e: twBreathingPeriods)
			if (e.getTimeLength()<dmin){  
				for (RPMTimeWindow rtw: this.rtwCineWindows) {
					if (rtw.getStartTime()<e.getStartTime() && e.getStartTime()<rtw.getStopTime()) { dmin=e.getTimeLength();break;}
					if (rtw.getStartTime()<e.getStopTime() && e.getStopTime()<rtw.getStopTime()){  dmin=e.getTimeLength();break;}
				}
			}
		return dmin;
	}
}
