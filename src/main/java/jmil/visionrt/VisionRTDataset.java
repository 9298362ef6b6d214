/*
 * Loads time-stamped surface-scan data points from text files and matches them against the RPM
 * respiratory signal of a 4D CT. After loading, the points are sorted, and their X-ray on/off
 * flags mark where the two clocks line up. The first point whose X-ray flag is false is matched
 * with the start of the first RPM cine window, which gives a constant time shift between the
 * clocks. Phase or amplitude markers, mid-scan times and cine windows are turned into surface
 * times, and the surface nearest each time is cut slice by slice into CT contours.
 */
package jmil.visionrt;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

import jmil.ct.CTContour;
import jmil.ct.CTContourSet;
import jmil.ct.CTImageSource;
import jmil.ct4d.CT4DEditableImageSource;
import jmil.dicom.DICOMHeader;
import jmil.rpm.RPMData;
import jmil.rpm.TimeWindow;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.geometry.Vector3D;
import org.jfree.data.xy.XYSeries;

public class VisionRTDataset {
	/**
	 * Time of the first and last point after sorting; getIndexAtTime rejects any time outside this
	 * range.
	 */
	double dStartTime = 0;
	double dEndTime = 0;
	
	/**
	 * Index returned by findFirstXRayON, refreshed whenever point times change.
	 */
	int iXRayStart;
	
	/**
	 * Stays null until findPhaseTimes or findAmplitudeTimes runs, so generateMarkerContourSets
	 * must come after one of them.
	 */
	ArrayList<Double> dMarkerTimes = null;
	
	ArrayList<VisionRTDataPoint> vrtDataPoints = new ArrayList<VisionRTDataPoint>();
	
	public int loadDataSetFromDirectory(String sDirectory) {
		File root = null;
		
		root = new File(sDirectory);
		
		Collection files = null;
		try {
			// Only the directory's own files with a txt extension are listed, not those in
			// subdirectories; commons-io throws IllegalArgumentException when the path is not a
			// directory.
			files = FileUtils.listFiles(root, new String[] { "txt" }, false);			
		} catch (IllegalArgumentException iae) {
			System.out.println("DICOM Directory has not been found.");
			return -1;
		}
		
		DICOMHeader dicomHdr = new DICOMHeader();
		
		for (Iterator iterator = files.iterator(); iterator.hasNext();) {
			File file = (File) iterator.next();

			try {
				vrtDataPoints.add(new VisionRTDataPoint(file.getAbsolutePath(), false));
			} catch (Exception ex) {
				// A single unreadable file throws away every point loaded so far, so no partial
				// set is left behind.
				vrtDataPoints = new ArrayList<VisionRTDataPoint>();
				return -1;
			}			
		}

		if (files.isEmpty()) return -1;
		
		// Points are ordered by their own compareTo; start and end times below are read from the
		// first and last entries.
		Collections.sort(vrtDataPoints);
		
		System.out.println("Loaded "+vrtDataPoints.size() + " VRT datapoints.");
		
		iXRayStart = findFirstXRayON();
		dStartTime = vrtDataPoints.get(0).dTime;
		dEndTime = vrtDataPoints.get(vrtDataPoints.size() - 1).dTime;
		
		return 0;
	}
	
	public void correctTimeWithRPM(RPMData rpmDat){
		// Times are replaced only when the RPM trace has at least one sample per point; point i
		// takes RPM timestamp i scaled by 1/1000.
		if (vrtDataPoints.size() > rpmDat.size()) return;
		
		for (int i = 0; i < vrtDataPoints.size(); i++) {
			vrtDataPoints.get(i).setTime(rpmDat.dTimeStamp[i]/1000.0);
		}

		iXRayStart = findFirstXRayON();
		dStartTime = vrtDataPoints.get(0).dTime;
		dEndTime = vrtDataPoints.get(vrtDataPoints.size() - 1).dTime;
	}
	
	int findFirstXRayON(){
		for (int i = 0; i < vrtDataPoints.size(); i++) {
			// Returns the first index whose X-ray flag is false, or 0 when every flag is true or
			// the list is empty.
			if (vrtDataPoints.get(i).bXRayState == false) return i;
		}
		return 0;
	}

	//the reference is always RPM !
	public void findPhaseTimes(double[] dPhaseMarkers, CT4DEditableImageSource ct4dImg, double dRPMStart, double dRPMStop){
		System.out.println("try...");
		if (dPhaseMarkers == null) return;
		if (ct4dImg == null) return;
		System.out.println("...yes");
		// The RPM range bounds are divided by 1000 before the index lookup.
		int iStartIndex = ct4dImg.getRPMData().getIndex(dRPMStart/1000.0);
		int iEndIndex = ct4dImg.getRPMData().getIndex(dRPMStop/1000.0);
		
		System.out.println("Start "+iStartIndex + " End " + iEndIndex);
		
		dMarkerTimes = new ArrayList<Double>();
		for (int i = 0; i < dPhaseMarkers.length; i++) {
			dMarkerTimes.add(0.0);
			// The starting threshold of 1000 is larger than any expected phase distance; a marker
			// that no sample beats keeps time 0.0.
			double dDiff = 1000.0;
			double dActDist = 0.0;
			for (int j = iStartIndex; j < iEndIndex; j++) {
				int iVRTIndex = getIndexAtTime(rpmTimeToVRTTime(ct4dImg.getRPMData().getTime(j), ct4dImg));
				// Only RPM samples whose matching surface point has its X-ray flag true are
				// candidates. A negative index means the mapped time lies outside the loaded
				// range.
				if (iVRTIndex >= 0 && vrtDataPoints.get(iVRTIndex).bXRayState){
					dActDist = Math.abs(ct4dImg.getRPMData().getPhase(j) - dPhaseMarkers[i]);
					if (dActDist < dDiff){
						dDiff = dActDist;
						dMarkerTimes.set(i, new Double(rpmTimeToVRTTime(ct4dImg.getRPMData().getTime(j), ct4dImg)));
					} 
				}
			}			
			System.out.println(i + " "+dMarkerTimes.get(i));
		}
	}
	
	public void findAmplitudeTimes(double[] dAmplitudeMarkers, CT4DEditableImageSource ct4dImg, double dRPMStart, double dRPMStop){
		if (dAmplitudeMarkers == null) return;
		if (ct4dImg == null) return;
		// Unlike findPhaseTimes, these bounds are passed without scaling, and every sample in the
		// range is a candidate whatever its X-ray flag.
		int iStartIndex = ct4dImg.getRPMData().getIndex(dRPMStart);
		int iEndIndex = ct4dImg.getRPMData().getIndex(dRPMStop);
		
		dMarkerTimes = new ArrayList<Double>();
		for (int i = 0; i < dAmplitudeMarkers.length; i++) {
			dMarkerTimes.add(0.0);
			double dDiff = 1000.0;
			double dActDist = 0.0;
			for (int j = iStartIndex; j < iEndIndex; j++) {				
				dActDist = Math.abs(ct4dImg.getRPMData().getAmplitude(j) - dAmplitudeMarkers[i]);
				if (dActDist < dDiff){
					dDiff = dActDist;
					dMarkerTimes.set(i, new Double(rpmTimeToVRTTime(ct4dImg.getRPMData().getTime(j), ct4dImg)));
				}
			}			
		}
	}
	
	public ArrayList<CTContourSet> generateMarkerContourSets(CTImageSource ctImg){
		ArrayList<CTContourSet> ctMarkerContourSets = new ArrayList<CTContourSet>();
		for (int i = 0; i < dMarkerTimes.size(); i++) {
			// generateCountourSet returns null for a time outside the loaded range, so the list
			// can hold null entries.
			ctMarkerContourSets.add(generateCountourSet(dMarkerTimes.get(i), ctImg, 100));
		}
		return ctMarkerContourSets;
	}
	
	public ArrayList<CTContourSet> generateMidscanTimeContourSets(CT4DEditableImageSource ct4dImg, ArrayList<Double> dMidScanTimes){
		ArrayList<CTContourSet> ctMidScanContourSets = new ArrayList<CTContourSet>();
		for (int i = 0; i < dMidScanTimes.size(); i++) {
			System.out.println(rpmTimeToVRTTime(dMidScanTimes.get(i), ct4dImg));
			ctMidScanContourSets.add(generateCountourSet(rpmTimeToVRTTime(dMidScanTimes.get(i), ct4dImg), ct4dImg, 100)); 
		}
		return ctMidScanContourSets;
	}
	
	public ArrayList<TimeWindow> getCineWindows(CT4DEditableImageSource ct4dImg){
		double dTimeShift = 0.0;
		if (ct4dImg != null){
			// The shift is the negative of the one in rpmTimeToVRTTime, so windows are reported on
			// the RPM clock.
			dTimeShift = ct4dImg.getRPMData().getCineWindows().get(0).getStartTime() - vrtDataPoints.get(findFirstXRayON()).dTime;
		}
		
		ArrayList<TimeWindow> tWnds = new ArrayList<TimeWindow>();
		double dStart = 0.0;
		double dStop = 0.0;
		boolean bCompleted = true;
		
		for (int i = 1; i < vrtDataPoints.size(); i++) {
			// A window opens when the flag falls from true to false and closes when it rises
			// again, so each window spans a run of false-flag points.
			if (vrtDataPoints.get(i-1).bXRayState == true && vrtDataPoints.get(i).bXRayState == false){
				dStart = vrtDataPoints.get(i).dTime;
				bCompleted = false;
			}
			if (vrtDataPoints.get(i-1).bXRayState == false && vrtDataPoints.get(i).bXRayState == true){
				dStop = vrtDataPoints.get(i).dTime;
				bCompleted = true;
				tWnds.add(new TimeWindow(dTimeShift+dStart, dTimeShift+dStop));
			}			
		}

		// A run still open at the end is closed at the last point's time.
		if (bCompleted == false) {
			tWnds.add(new TimeWindow(dTimeShift+dStart, dTimeShift+vrtDataPoints.get(vrtDataPoints.size() - 1).dTime));
			bCompleted = true;
		}
		
		return tWnds;
	}
	 
	private double rpmTimeToVRTTime(double dRPMTime, CT4DEditableImageSource ct4dImg){
		// Example: the first false-flag point at 12.0 and a first cine window starting at 5.0 give
		// a shift of 7.0, so RPM time 6.5 maps to 13.5.
		double dTimeShift = vrtDataPoints.get(findFirstXRayON()).dTime - ct4dImg.getRPMData().getCineWindows().get(0).getStartTime();
		return dRPMTime + dTimeShift;
	}
	
	void generateRPM(ArrayList<Vector3D> vRay){
	}
	
	public XYSeries generateXRaySeries(CT4DEditableImageSource ct4dImg){
		double dTimeShift = 0.0;
		double dMin = 0.0;
		double dMax = 1.0;
		
		if (ct4dImg != null){
			dTimeShift = ct4dImg.getRPMData().getCineWindows().get(0).getStartTime() - vrtDataPoints.get(findFirstXRayON()).dTime;
			dMin = ct4dImg.getRPMData().dAVGMinAVG;
			dMax = ct4dImg.getRPMData().dAVGMaxAVG;
		}
		
		double y;
		// Builds a two-level square wave: true flags plot at the RPM average maximum, false flags
		// at the average minimum, or 1 and 0 without a CT. X values are times on the RPM clock
		// multiplied by 1000.
		XYSeries alP = new XYSeries("Hansi");
		for (int i = 0; i < vrtDataPoints.size(); i++) {
			if (vrtDataPoints.get(i).bXRayState == true) {
				y = dMax;
			} else {
				y = dMin;
			}
			alP.add((vrtDataPoints.get(i).dTime+dTimeShift)*1000.0, y);
		}
		return alP;
	}
	
	public CTContour generateCountour(double dTime, ArrayList<Vector3D> vRay, Vector3D vPropagation, double dStop, int iResolution){
		CTContour ctContourOut = new CTContour();
		int iIndex = getIndexAtTime(dTime);
		if (iIndex < 0) return null;
		// The two ray points are shifted iResolution times along vPropagation, in steps of
		// dStop/iResolution, covering offsets from 0 up to just under dStop.
		double dStepSize = dStop/((double)iResolution);
		
		for (int i = 0; i < iResolution; i++) {
			ArrayList<Vector3D> vNewRay = new ArrayList<Vector3D>();
			vNewRay.add(vRay.get(0).add(vPropagation.scalarMultiply(dStepSize*i)));
			vNewRay.add(vRay.get(1).add(vPropagation.scalarMultiply(dStepSize*i)));
				
			ArrayList<Vector3D> vOut = new ArrayList<Vector3D>();
			if (vrtDataPoints.get(iIndex).intersectRayWithFaces(vNewRay, vOut) == 1)
				if (Math.sqrt(vOut.get(0).getY()*vOut.get(0).getY() + vOut.get(0).getZ()*vOut.get(0).getZ()) <= 300.0) //ToDo: dies muss check gemacht werden, damit der patientensupport nicht vermessen wird. (Innen Kreis darf nicht mitvermessen werden
					ctContourOut.addVertex(new Vector3D(vOut.get(0).getY(), vOut.get(0).getZ(), vOut.get(0).getX()));
		}
		
		return ctContourOut;
	}
	
	public CTContourSet generateCountourSet(double dTime, CTImageSource ctImg, int iXResolution){
		int iIndex = getIndexAtTime(dTime);
		if (iIndex < 0) return null;
		
		// The point's data is held in memory while every slice is intersected and released again
		// afterwards.
		vrtDataPoints.get(iIndex).setUnloadTemp(false);
		CTContourSet ctOut = new CTContourSet();
		
		Vector3D vBase = ctImg.getUpperLeft();
		Vector3D org1 = vBase.subtract(Vector3D.PLUS_J);		
		
		for (int i = 0; i < ctImg.getSliceCount(); i++) {
			ArrayList<Vector3D> ray = new ArrayList<Vector3D>();
			// Each slice ray runs from one unit below the CT upper-left corner, along -J, to the
			// corner itself. Its components are reordered to (z, x, y), and the first component
			// moves down by one slice thickness per slice.
			ray.add(new Vector3D(org1.getZ()-ctImg.getSliceThickness()*i, org1.getX(), org1.getY()));
			ray.add(new Vector3D(vBase.getZ()-ctImg.getSliceThickness()*i, vBase.getX(), vBase.getY()));
			ctOut.addSliceContour(i, generateCountour(dTime, ray,  Vector3D.PLUS_J, ctImg.getSliceSizeX(), iXResolution));
		}		
		
		vrtDataPoints.get(iIndex).setUnloadTemp(true);
		return ctOut;
	}
	
	public int getXRayStartIndex(){
		return iXRayStart;
	}
	
	public double getXRayStartTime(){
		return vrtDataPoints.get(iXRayStart).dTime;
	}
	
	public int getIndexAtTime(double dTime){
		//we first need to check if dTime is within dStartTime and dEndTime
		if ((dTime < dStartTime) || (dTime > dEndTime)) return -1;
		
		// Guesses an index by linear interpolation over the time span, walks forward while the
		// distance to dTime shrinks, then walks backward from there. Example: times 0,1,2,3,4 and
		// dTime 2.2 give a start of (int)(5*0.55)=2. The forward walk reaches index 4 at distance
		// 1.8, the backward walk stops at index 1 at distance 1.2, and the result is index 2.
		int iStartingPoint = (int)(((double)vrtDataPoints.size()) * ((dTime - dStartTime)/(dEndTime - dStartTime)));
		double dDist = 99999999.0;
		double dDistOld = 999999999.0;
		int iDirection = 1;
		int iCounter = 0;
		while (dDist < dDistOld) {
			iCounter += iDirection;
			dDistOld = dDist;
			if ((iStartingPoint + iCounter) > (vrtDataPoints.size() - 1)) {
				dDist = Double.MAX_VALUE;
				break;
			}
			dDist = Math.abs(vrtDataPoints.get(iStartingPoint+iCounter).dTime-dTime);
		}
		iDirection = -1;
		double dBuffer = dDist;
		dDist = dDistOld;
		dDistOld = dBuffer;
		iCounter += iDirection;		
		// The test uses <=, so on equal distances the backward walk keeps moving to lower indices.
		while (dDist <= dDistOld) {
			iCounter += iDirection;
			dDistOld = dDist;
			if ((iStartingPoint + iCounter) < 0) break;
			dDist = Math.abs(vrtDataPoints.get(iStartingPoint+iCounter).dTime-dTime);
		}	

		return iStartingPoint +iCounter-iDirection;
	}
	
	public void compensateCouchPositionMoves(CT4DEditableImageSource ct4dImg){
		int iCouchPos = -1;
		boolean bOldXRay = false;
		for (int i = 0; i < vrtDataPoints.size(); i++) {			
			if (vrtDataPoints.get(i).bXRayState == true){
				//wir befinden uns am Couchmove
				if (bOldXRay == false) {
					// iCouchPos starts at -1, so the first run of true flags gets step 0, and each
					// later run one step more.
					iCouchPos++;
				}
				// Example: 16 slices per position, 2.5 slice thickness and upper-left z of 100
				// give offsets of 100 for the first run and 60 for the second, stored in the x
				// component.
				vrtDataPoints.get(i).vCouchPosAdd = new Vector3D(-(double)iCouchPos*(double)ct4dImg.getMultiSliceCount()*ct4dImg.getSliceThickness()+ct4dImg.getUpperLeft().getZ(),0.0,0.0);
			}
			bOldXRay = vrtDataPoints.get(i).bXRayState;
		}
			//store Z-Shift into every dataset
	}
	
}
