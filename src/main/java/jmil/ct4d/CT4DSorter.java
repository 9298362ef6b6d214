/*
 * Static routines that fill, tune and save the resorting table of a CT4DSimulator. The table,
 * reached through getRST(), is indexed [marker][couch position]. Each entry is a global index into
 * getUnsortedSliceGroups(), where couch position c owns indices c*iAqPerCineWindow through
 * c*iAqPerCineWindow+iAqPerCineWindow-1. Each sorting routine loops over every marker and cine
 * window and asks a closest-match helper for the best acquisition in that window's block. It then
 * sets sState.bSlicesSorted, which the single-slice optimizers check before they run. The
 * annealing optimizers make random swaps inside a block, updating cached per-slice qualities by
 * difference. The load and store routines move the table through a whitespace-separated text form.
 */
package jmil.ct4d;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Random;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JProgressBar;

import jmil.ct.CTContour;
import jmil.ct.CTContourGenerator;
import jmil.ct.CTContourSet;
import jmil.ct4d.quality.CT4DQuality;
import jmil.utils.JMILJavaUtils;

/**
 * All members are static; the only state kept between calls is the exit flag, and everything else
 * is read from or written into the simulator or image source passed in.
 */
public class CT4DSorter {

    /*
     * Names of metohds used to sort images
     */
    public static final String[] SortingMethods = {"Amplitude","Average Amplitude","Pure Amplitude","Phase","Pure Amplitude BL","Pure Amplitude MM"};

    /*
     * Abbreviated versions of SortingMethods names, can be used as filename prefix
     */
    public static final String[] SortingMethodsABR = {"AMPLI","AVAMP","PAMP","PHASE","BLAMP","MMAMP"};
    
    /**
     * Atomic so another thread, such as a UI handler, can ask a running per-phase optimization to
     * stop; only the per-phase optimizeResortMC polls it, and nothing in that method clears it, so
     * a caller must set it back to false before the next run.
     */
    static AtomicBoolean bExitOptimization = new AtomicBoolean(false);
    
    /**
     * Sets or clears the stop request polled once per step by the per-phase optimizer.
     */
    public static void setExitOptimization(boolean bExit) {
    	bExitOptimization.set(bExit);
    }
    
	/**
	 * The index follows the order of SortingMethods and SortingMethodsABR, so 3 ("Phase", "PHASE")
	 * runs SortByPhase1; an index outside 0..5 matches no case and leaves the table untouched.
	 */
	public static void sortByIndex(int i, CT4DSimulator simulator, JProgressBar jpBar)
	{
		switch(i)
		{
		case 0:
			SortByAmplitude1(simulator,jpBar);
			break;
		case 1:
			SortByAverageAmplitude1(simulator,jpBar);
			break;
		case 2:
			SortByPureAmplitude1(simulator,jpBar);
			break;
		case 3:
			SortByPhase1(simulator,jpBar);
			break;
		case 4:
			sortByPureAmplitudeBL(simulator,jpBar);
			break;
		case 5:
			sortByPureAmplitudeMM(simulator,jpBar);
			break;
		}
		
	}
	
    /**
     *
     * This routine resorts the unsorted Slices into the Slice groups, best matching the markers
     *
     *
     **/
    public static void SortByPhase1(CT4DSimulator fdctIn,JProgressBar jpBar){
        // Without RPM data the slice groups have no phase or amplitude to compare, so the method
        // only logs and returns, leaving the table and bSlicesSorted as they were.
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByPhase1(): RPM data not initialized, but needed for sorting!");return;}
        // The progress bar is advanced relative to its current value, once per (marker, cine
        // window) pair, so a bar whose range is iPhaseMarkerCount*iCineWindowCount fills exactly
        // once.
        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
            for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
            {
                // The stored value is a global slice group index, not an offset within the cine
                // window.
                fdctIn.getRST()[i][c]=GetClosestPhaseToMarker(i,c,fdctIn);
                if(jpBar!=null)
                jpBar.setValue(jpBar.getValue()+1);
            }

        // Marks the table as filled; OptimizeSingleSliceByContrastOnly and
        // optimizeSingleSliceByQuality refuse to run until this is true.
        fdctIn.sState.bSlicesSorted=true;
    }

    /**
     *
     * Resorts the unsorted Slices into the Slice groups by the phase closest to each marker.
     *
     **/
    public static void SortAveragePhase1(CT4DSimulator fdctIn,JProgressBar jpBar){
    	 // Runs the same phase-distance selection as SortByPhase1, including its log text;
    	 // sortByIndex does not call it.
    	 if(!fdctIn.sState.bRPMDataInitiated)
         {System.out.println("SortByPhase1(): RPM data not initialized, but needed for sorting!");return;}
         for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
             for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
             {
                 fdctIn.getRST()[i][c]=GetClosestPhaseToMarker(i,c,fdctIn);
                 if(jpBar!=null)
                 jpBar.setValue(jpBar.getValue()+1);
             }

         fdctIn.sState.bSlicesSorted=true;
    }

    /**
     * Chooses, per marker and couch position, the acquisition whose amplitude stays nearest the
     * marker over a whole tube rotation (see GetClosestAvAmplitudeToMarker), restricted to the
     * inhale or exhale half by marker index.
     */
    public static void SortByAverageAmplitude1(CT4DSimulator fdctIn,JProgressBar jpBar)
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}
        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
            for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
            {
                fdctIn.getRST()[i][c]=GetClosestAvAmplitudeToMarker(i,c,fdctIn);
                if(jpBar!=null)
                jpBar.setValue(jpBar.getValue()+1);
            }
        fdctIn.sState.bSlicesSorted=true;

    }
    /**
     * Uses a combined amplitude and phase distance, so two acquisitions with the same amplitude
     * but opposite breathing directions are told apart by their phase.
     */
    public static void SortByAmplitude1(CT4DSimulator fdctIn,JProgressBar jpBar)
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}
        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
            for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
            {
                fdctIn.getRST()[i][c]=GetClosestAmplitudeToMarker(i,c,fdctIn);
                if(jpBar!=null)
                jpBar.setValue(jpBar.getValue()+1);
            }
        fdctIn.sState.bSlicesSorted=true;

    }

    /**
     * Anneals the whole table at a fixed temperature: each step tries one random acquisition for
     * one random phase and couch position. It reads fdctIn.getQualityMetric().dSliceQuality as the
     * cached quality of each slice, so that cache must already match the current table. It keeps
     * no best-so-far copy; the table ends in the last accepted state.
     */
    public static void optimizeResortMC(CT4DSimulator fdctIn, CT4DQuality ct4dQual, int iSteps) throws Exception
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}
        Random rand = new Random();
        // One running total per phase marker; lower totals are better, since a move that lowers a
        // total gives an exponent above 0 and is always accepted.
        double[] dQualities = new double[fdctIn.oOptions.iPhaseMarkerCount];


        // initialize quality values
        for(int p=0;p<fdctIn.oOptions.iPhaseMarkerCount;p++) {
        	 dQualities[p] = 0;
        	for(int i=0;i<fdctIn.oOptions.iCineWindowCount;i++) {
        		dQualities[p] += ct4dQual.calculatePhaseQualityMetric(p,fdctIn);
        	}

        }
        double dNewQuality = 0;
        // At temperature 2 a move that raises a phase total by 2 is still accepted with
        // probability exp(-1), about 0.37.
        double dTemp = 2;
        System.out.println("Goin to go "+iSteps+" steps.");
        for(int i=0;i<iSteps;i++) {
            // The candidate index ic*iAqPerCineWindow+iacq always stays inside couch position ic's
            // own block, so a step never moves an acquisition to a different couch position.
            int iph = rand.nextInt(fdctIn.oOptions.iPhaseMarkerCount);
            int ic = rand.nextInt(fdctIn.oOptions.iCineWindowCount);
            int iacq = rand.nextInt(fdctIn.oOptions.iAqPerCineWindow);

            // Drawing the acquisition already in use is skipped, but the step still counts toward
            // iSteps.
            if(fdctIn.getRST()[iph][ic]==ic*fdctIn.oOptions.iAqPerCineWindow+iacq)
                continue;
            int iOldAcq = fdctIn.getRST()[iph][ic];

            // The candidate is written into the table before scoring because
            // calculateSliceQualityMetric evaluates what the table currently holds.
            fdctIn.getRST()[iph][ic] = ic*fdctIn.oOptions.iAqPerCineWindow+iacq;
            // Difference update: remove the cached qualities of ic and its neighbours, then add
            // freshly computed ones; the neighbours are included because the code treats their
            // quality as changed by the slice at ic. Couch position 0 has no lower neighbour and
            // the last one no upper neighbour.
            dNewQuality = dQualities[iph];
            dNewQuality-=fdctIn.getQualityMetric().dSliceQuality[iph][ic];
            if(ic>0)
                dNewQuality-=fdctIn.getQualityMetric().dSliceQuality[iph][ic-1];
            if(ic<fdctIn.oOptions.iCineWindowCount-1)
                dNewQuality-=fdctIn.getQualityMetric().dSliceQuality[iph][ic+1];
            dNewQuality+=ct4dQual.calculateSliceQualityMetric(iph, ic, fdctIn);
            if(ic>0)
                dNewQuality+=ct4dQual.calculateSliceQualityMetric(iph, ic-1, fdctIn);
            if(ic<fdctIn.oOptions.iCineWindowCount-1)
                dNewQuality+=ct4dQual.calculateSliceQualityMetric(iph, ic+1, fdctIn);



            double dLiklihood=rand.nextDouble();
            // Metropolis rule: with a total of 10 and a candidate of 11, exp((10-11)/2) is about
            // 0.61, so the worse table is kept when the random draw is below 0.61.
            double dExp=Math.exp((dQualities[iph]-dNewQuality)/dTemp);
            if( dLiklihood < dExp)
            {
                dQualities[iph]=dNewQuality;
                // On acceptance the cache is refreshed by calling the metric again for the same
                // positions, so it matches the table for later difference updates.
                fdctIn.getQualityMetric().dSliceQuality[iph][ic] = ct4dQual.calculateSliceQualityMetric(iph, ic, fdctIn);
                if(ic>0)
                	fdctIn.getQualityMetric().dSliceQuality[iph][ic-1] = ct4dQual.calculateSliceQualityMetric(iph, ic-1, fdctIn);
                if(ic<fdctIn.oOptions.iCineWindowCount-1)
                	fdctIn.getQualityMetric().dSliceQuality[iph][ic+1] = ct4dQual.calculateSliceQualityMetric(iph, ic+1, fdctIn);
            }else
            {
                // On rejection the old index is put back, so the table again matches both the
                // cached slice qualities and dQualities.
                fdctIn.getRST()[iph][ic] = iOldAcq;
            }
                // Every 100 steps the sum of all phase totals is printed as a progress trace.
                if(i%100==0)
            {
                double dQualitySum=0;
            for(int q=0;q<fdctIn.oOptions.iPhaseMarkerCount;q++)
            {dQualitySum+=dQualities[q];
            }
            System.out.println(dQualitySum);
            }
                
                


        }
        
        System.out.println("Done");
    }
    
    /**
     * Anneals a single phase row iph within a couch-position range. The temperature follows the
     * current total, and the row with the lowest total seen is written back at the end. The
     * starting total is read from cached dSliceQuality, so that cache must be filled for this row
     * beforehand.
     */
    public static void optimizeResortMC(CT4DSimulator fdctIn, CT4DQuality ct4dQual, int iSteps, int iph) throws Exception
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}
        Random rand = new Random();
        double dQuality = 0;

        // By default every couch position is open to change; when the metric is restricted to an
        // ROI and one exists, only its first to last involved positions (inclusive) are.
        int iStartSlice = 0;
        int iStopSlice = fdctIn.getCouchPositionCount()-1;
        
        if(ct4dQual.isRestrictedToROI() && fdctIn.getROI()!= null) {
        	iStartSlice = fdctIn.getROI().getFirstInvolved();
        	iStopSlice = fdctIn.getROI().getLastInvolved();
        }
        
        
        // initialize quality values

       	 dQuality =0;
        	// The starting total is the sum of cached slice qualities over the inclusive range,
        	// e.g. positions 0..9 sum ten entries.
        	for(int i=iStartSlice;i<=iStopSlice;i++) {
        		dQuality+=  fdctIn.getQualityMetric().dSliceQuality[iph][i];
        	}

    	// Best-so-far total and a separate row copy; the copy is what gets restored at the end, so
    	// later worse accepted moves do not survive.
    	double dMinQuality = dQuality;
        int[] PhaseRST =JMILJavaUtils.copyDeep1D(fdctIn.getRST()[iph]);
        double dNewQuality = 0;
        double dTemp = (dQuality/(double)(iStopSlice-iStartSlice))/20;
        System.out.println("Choosing temperature at:"+dTemp);
        
        System.out.println("Goin to go "+iSteps+" steps.");
        for(int i=0;i<iSteps;i++) {
        	if(i%50 == 0)
        		dTemp = (dQuality/((double)(iStopSlice-iStartSlice)+1))/20;
        		
            // Picks a couch position uniformly from iStartSlice to iStopSlice inclusive, so
            // positions outside the ROI are never changed.
            int ic = rand.nextInt(iStopSlice-iStartSlice+1);
            ic = iStartSlice+ic;
            int iacq = rand.nextInt(fdctIn.oOptions.iAqPerCineWindow);

            if(fdctIn.getRST()[iph][ic]==ic*fdctIn.oOptions.iAqPerCineWindow+iacq)
                continue;
            int iOldAcq = fdctIn.getRST()[iph][ic];

            fdctIn.getRST()[iph][ic] = ic*fdctIn.oOptions.iAqPerCineWindow+iacq;
            dNewQuality = dQuality;
            dNewQuality-=fdctIn.getQualityMetric().dSliceQuality[iph][ic];
            if(ic>0)
                dNewQuality-=fdctIn.getQualityMetric().dSliceQuality[iph][ic-1];
            if(ic<fdctIn.oOptions.iCineWindowCount-1)
                dNewQuality-=fdctIn.getQualityMetric().dSliceQuality[iph][ic+1];
            // The new qualities are computed once and kept in locals, so on acceptance the cache
            // is set from them instead of calling the metric a second time.
            double newqual = ct4dQual.calculateSliceQualityMetric(iph, ic, fdctIn);
            dNewQuality+=newqual;
            double newqualn1 = 0;
            double newqualp1 = 0;
            if(ic>0) {
            	newqualn1 = ct4dQual.calculateSliceQualityMetric(iph, ic-1, fdctIn);
            	dNewQuality+=newqualn1;
            }
            if(ic<fdctIn.oOptions.iCineWindowCount-1) {
            	newqualp1 = ct4dQual.calculateSliceQualityMetric(iph, ic+1, fdctIn);
            	dNewQuality+=newqualp1;
            }


            double dLiklihood=rand.nextDouble();
            // Same Metropolis test as the whole-table version, but against the single phase total
            // and the adaptive temperature.
            double dExp=Math.exp((dQuality-dNewQuality)/dTemp);
            if( dLiklihood < dExp)
            {
                dQuality=dNewQuality;
                fdctIn.getQualityMetric().dSliceQuality[iph][ic] = newqual;
                if(ic>0) 
                	fdctIn.getQualityMetric().dSliceQuality[iph][ic-1] = newqualn1;
                if(ic<fdctIn.oOptions.iCineWindowCount-1) 
                	fdctIn.getQualityMetric().dSliceQuality[iph][ic+1] = newqualp1;
            }else
            {
                fdctIn.getRST()[iph][ic] = iOldAcq;
            }
                // Checked after accept or reject; on rejection the row is restored, so dQuality
                // always describes the current row and the stored copy always matches dMinQuality.
                if(dQuality < dMinQuality)
                {
                    dMinQuality=dQuality;
                    PhaseRST=JMILJavaUtils.copyDeep1D(fdctIn.getRST()[iph]);
                }
				// stops the optimization early once an exit was requested
        		if(bExitOptimization.get()) {
        			break;
        		}
                
                
                
        	// Every 100 steps this phase's current total is published into dQualities[iph]; only
        	// the run for the last marker prints all phase totals and their sum, so the trace
        	// appears when the phases are optimized in index order.
        	if(i%100==0)
            {
            	fdctIn.getQualityMetric().dQualities[iph]=dQuality;
            	if(iph== fdctIn.oOptions.iPhaseMarkerCount-1)
                {
                double dQualitySum=0;
                    for(int q=0;q<fdctIn.oOptions.iPhaseMarkerCount;q++)
                    {dQualitySum+=fdctIn.getQualityMetric().dQualities[q];
                    System.out.print(fdctIn.getQualityMetric().dQualities[q]+" ");

                    }
                    System.out.println(dQualitySum);
                }
            }
                


        }
        System.out.println("Done "+dMinQuality);
        // Copies the best row back into the live table row in place, so any reference to the row
        // obtained earlier sees the result.
        System.arraycopy(PhaseRST,0,fdctIn.getRST()[iph], 0,PhaseRST.length);
    }

    /**
     * Replaces only the entry at the simulator's selected phase and slice group with the
     * acquisition of lowest contrast quality; both the sorted and the RPM-data flags must already
     * be set.
     */
    public static void OptimizeSingleSliceByContrastOnly(CT4DSimulator fdctIn) throws Exception
    {
        if(!fdctIn.sState.bSlicesSorted)
            {System.out.println("OptimizeSingleSliceByContrastOnly(): Data not sorted, but needed for optimizing!");return;}
        if(!fdctIn.sState.bRPMDataInitiated)
            {System.out.println("OptimizeSingleSliceByContrastOnly(): RPM data not initialized, but needed for sorting!");return;}

        // The helper trials each acquisition in the table and restores the old entry, so this
        // assignment is the only lasting change.
        fdctIn.getRST()[fdctIn.getSelectedPhase()][fdctIn.getSelectedSliceGroup()]=getBestSliceContrast(fdctIn.getSelectedPhase(),fdctIn.getSelectedSliceGroup(),fdctIn);
        
    }

	/**
	 * Same single-entry replacement as OptimizeSingleSliceByContrastOnly, but scored by the given
	 * CT4DQuality metric instead of the static contrast measure.
	 */
	public static void optimizeSingleSliceByQuality(CT4DSimulator fdctIn, CT4DQuality ct4dQuality)throws Exception
	{
        if(!fdctIn.sState.bSlicesSorted)
        {System.out.println("OptimizeSingleSliceByContrastOnly(): Data not sorted, but needed for optimizing!");return;}
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("OptimizeSingleSliceByContrastOnly(): RPM data not initialized, but needed for sorting!");return;}

        fdctIn.getRST()[fdctIn.getSelectedPhase()][fdctIn.getSelectedSliceGroup()]=getBestSliceQuality(fdctIn.getSelectedPhase(),fdctIn.getSelectedSliceGroup(),fdctIn,ct4dQuality);
        
		
	}



    /**
     * Picks, per marker and couch position, the acquisition whose amplitude alone is nearest the
     * marker amplitude, ignoring phase, so inhale and exhale are not distinguished.
     */
    public static void SortByPureAmplitude1(CT4DSimulator fdctIn,JProgressBar jpBar)
    {

        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}
        
        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
        {for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
        {
            fdctIn.getRST()[i][c]=GetClosestPureAmplitudeToMarker(i,c,fdctIn);
        if(jpBar!=null)
            jpBar.setValue(jpBar.getValue()+1);
        }
        }
        fdctIn.sState.bSlicesSorted=true;
    }

    /**
     * Pure amplitude sorting with each marker shifted by the local baseline, so drift of the
     * breathing baseline during the scan does not move slices between markers.
     */
    public static void sortByPureAmplitudeBL(CT4DSimulator fdctIn,JProgressBar jpBar)
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitudeBL(): RPM data not initialized, but needed for sorting!");return;}

        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
        {for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
        {
            fdctIn.getRST()[i][c]=getClosestPureAmplitudeToMarkerBL(i,c,fdctIn);
            if(jpBar!=null)
                jpBar.setValue(jpBar.getValue()+1);
        }
        }
        fdctIn.sState.bSlicesSorted=true;

    }

    /**
     * Pure amplitude sorting against a per-acquisition target built from the local minimum and
     * maximum of the breathing trace and the marker's phase.
     */
    public static void sortByPureAmplitudeMM(CT4DSimulator fdctIn,JProgressBar jpBar)
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitudeBL(): RPM data not initialized, but needed for sorting!");return;}

        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
        {for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
        {
            fdctIn.getRST()[i][c]=getClosestPureAmplitudeToMarkerMM(i,c,fdctIn);
            if(jpBar!=null)
                jpBar.setValue(jpBar.getValue()+1);
        }
        }
        fdctIn.sState.bSlicesSorted=true;

    }


    /**
     * Writes the given index directly, with no range check; iIndex must be a global slice group
     * index for the stored value to mean the same as the sorters' output.
     */
    public static void resortSingleSliceGr(int iMarker,int iCouchPosition,int iIndex, CT4DEditableImageSource ct4dImg)
    {
        ct4dImg.getRST()[iMarker][iCouchPosition]=iIndex;
    }

    /**
     * Snapshots the current table as one list entry, building a new outer array and filling each
     * row through JMILJavaUtils.copyDeep1D.
     */
    public static void addCurrentRSTToList(ArrayList<int[][]> iResortedList, CT4DSimulator fdctIn)
    {
        int[][] iRST = new int[fdctIn.getRST().length][];
        for(int p=0;p<iRST.length;p++)
            iRST[p]=JMILJavaUtils.copyDeep1D(fdctIn.getRST()[p]);
        iResortedList.add(iRST);
    }
    
    /**
     * Installs a table, for example one saved by addCurrentRSTToList, through setRST.
     */
    public static void useRSTList(int[][] iResorted, CT4DSimulator fdctIn)
    {
        fdctIn.setRST(iResorted);
    }
    

    /**
     * Reads the text written by storeToFile or getRSTAsString. The tokens are a header word, a
     * patient ID, the marker count, the cine window count, a phase and an amplitude for each
     * marker, then one "p c r" triple per entry. It returns 0 on success and -1 on a patient
     * mismatch, an incompatible window count or an unreadable count.
     */
    public static int loadFromString(String data, CT4DSimulator fdctIn)
        {
    	// Newline, backspace, comma and space all split tokens, so "0 3 17" and "0,3,17" parse the
    	// same.
    	StringTokenizer st = new StringTokenizer(data,"\n\b, ",false);
            // The header token is printed but not checked.
            System.out.println(st.nextToken());
            // An ID containing NOPATIENTID is accepted with a warning; any other ID must equal the
            // simulator's patient ID, and a simulator without patient info rejects it.
            String sPatientID = st.nextToken();
            if(sPatientID.indexOf("NOPATIENTID")>=0)
                System.out.println("No PatientID given in File, please double check if this is the right file.");
            else{
                if(fdctIn.piPatientInfo==null || !sPatientID.equals(fdctIn.piPatientInfo.sID))
                {
                    System.out.println("Patient ID incorrect...try other file.");
                    return -1;
                }
                else
                    System.out.println("Patient ID Correct.");
            }
            int pi=0;
            int ci=0;
            int ri=0;
            try{
                // Only these two counts are inside the try, so a bad number in the markers or
                // triples below throws NumberFormatException to the caller, and a short file
                // throws NoSuchElementException from nextToken.
                int iNewMarkerCount=Integer.parseInt(st.nextToken());
                if(Integer.parseInt(st.nextToken())!=fdctIn.oOptions.iCineWindowCount)
                {
                    System.out.println("Resorting File incompatible!");
                    return -1;
                }
                // A different marker count is adopted for both phase and amplitude markers, and
                // resetMarkers() runs before the marker values are read into the marker arrays.
                if(iNewMarkerCount!=fdctIn.oOptions.iPhaseMarkerCount)
                {
                	fdctIn.oOptions.iAmplitudeMarkerCount=iNewMarkerCount;
                	fdctIn.oOptions.iPhaseMarkerCount=iNewMarkerCount;
                	
                	fdctIn.resetMarkers();
                	
                	} 
            }catch(NumberFormatException ex)
            {System.out.println("File Corrupted..cannot load resorting table");return -1;}

            // Each marker reads two tokens, phase first and amplitude second, matching the order
            // storeToFile writes them.
            for(int p=0;p<fdctIn.oOptions.iPhaseMarkerCount;p++)
            {fdctIn.oOptions.dPhaseMarker[p]=Double.parseDouble(st.nextToken());
            fdctIn.oOptions.dAmplitudeMarker[p]=Double.parseDouble(st.nextToken());}
            // The loop fixes only how many triples are read; each value lands at the p and c given
            // in the file, so the triples may appear in any order.
            for(int p=0;p<fdctIn.oOptions.iPhaseMarkerCount;p++)
                for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
                {
                    pi=Integer.parseInt(st.nextToken());
                    ci=Integer.parseInt(st.nextToken());
                    ri=Integer.parseInt(st.nextToken());
                    fdctIn.getRST()[pi][ci]=ri;
                }
            return 0;
        }

    /**
     * Joins every line into one string, each line preceded by "\n", and hands it to
     * loadFromString; it returns -1 when the file does not exist, otherwise loadFromString's
     * result.
     */
    public static int loadFromFile(String sFilename, CT4DSimulator fdctIn)
    {
        Scanner scan=null;
        String data = "";
        int iLineCount=0;
        try{
            scan = new Scanner(new File(sFilename));
        }catch(FileNotFoundException ex)
            {System.out.println("SRT File not found!");
            return -1;}
        while(scan.hasNext())
        {
            data+="\n"+scan.nextLine();
            iLineCount++;
        }
        return loadFromString(data,fdctIn);
    }

    /**
     * Writes the format loadFromString reads: header, patient ID or NOPATIENTID, marker and cine
     * window counts, marker pairs with five decimals, then one "p c r" line per entry. It returns
     * -1 only when the file cannot be opened; PrintWriter does not throw on later write errors.
     */
    public static int storeToFile(String sFilename, CT4DSimulator fdctIn)
    {
        FileWriter write=null;
        try{
            write = new FileWriter(sFilename,false);
        }catch(IOException ex)
            {return -1;}
        PrintWriter print_line=new PrintWriter(write);
        print_line.printf("SLICE_RESORTING_TABLE\n");
        if(fdctIn.piPatientInfo!=null)
        {if(fdctIn.piPatientInfo.sID!=null)
            print_line.printf("%s\n", fdctIn.piPatientInfo.sID);
        else
            print_line.printf("%s\n", "NOPATIENTID");


        }else
            print_line.printf("%s\n", "NOPATIENTID");

        // Saved markers are rounded to five decimals, so a load after a store may not restore the
        // exact marker values.
        print_line.printf("%d %d\n", fdctIn.oOptions.iPhaseMarkerCount,fdctIn.oOptions.iCineWindowCount);


        for(int p=0; p<fdctIn.oOptions.iPhaseMarkerCount; p++)
            print_line.printf("%.5f %.5f\n",fdctIn.oOptions.dPhaseMarker[p],fdctIn.oOptions.dAmplitudeMarker[p]);
        for(int p=0; p<fdctIn.oOptions.iPhaseMarkerCount; p++)
            for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
                print_line.printf("%d %d %d\n",p,c,fdctIn.getRST()[p][c]);
        print_line.close();
        return 0;
    }

    /**
     * Builds the same text as storeToFile from an image source, using the length of its phase
     * marker array as the marker count and its couch position count in place of the cine window
     * count. It prints the time spent in milliseconds.
     */
    public static String getRSTAsString(CT4DEditableImageSource ct4dImg)
    {
    	long t1 = System.currentTimeMillis();
    	String retString="";
    	
    	retString+=String.format("SLICE_RESORTING_TABLE\n");
        if(ct4dImg.getPatientInformation()!=null)
        {if(ct4dImg.getPatientInformation().sID!=null)
        	retString+=String.format("%s\n", ct4dImg.getPatientInformation().sID);
        else
        	retString+=String.format("%s\n", "NOPATIENTID");


        }else
        	retString+=String.format("%s\n", "NOPATIENTID");

        retString+=String.format("%d %d\n", ct4dImg.getPhaseMarkers().length,ct4dImg.getCouchPositionCount());


        for(int p=0; p<ct4dImg.getPhaseMarkers().length; p++)
        	retString+=String.format("%.5f %.5f\n",ct4dImg.getPhaseMarkers()[p],ct4dImg.getAmplitudeMarkers()[p]);
        for(int p=0; p<ct4dImg.getPhaseMarkers().length; p++)
            for(int c=0;c<ct4dImg.getCouchPositionCount();c++)
            	retString+=String.format("%d %d %d\n",p,c,ct4dImg.getRST()[p][c]);

        System.out.println(System.currentTimeMillis() -t1);
        return retString;

    }

    /**
     * Returns the acquisition in this couch position's block whose phase is nearest the marker,
     * checking both the direct distance and the distance across the 2π wrap. Example: marker 0.1
     * and phase 6.2 give a direct distance of 6.1 but a wrapped one of |0.1-(6.2-2π)|, about 0.18,
     * so the wrapped value wins. Ties keep the earlier acquisition.
     */
    static int GetClosestPhaseToMarker(int iMarker, int iCouchPosition,CT4DSimulator fdctIn) {
        int iPhase = 0;
        double dDist = 999;
        for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
        {
            //now get the phase for the current Slice Group
            double dPhase = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dPhase;

            double dActDist =Math.abs(fdctIn.oOptions.dPhaseMarker[iMarker]-dPhase);
            if(dActDist<dDist)
            {dDist=dActDist;iPhase=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}

            // also check the distance across the 2PI wrap-around
            if(dPhase<fdctIn.oOptions.dPhaseMarker[iMarker])
                dActDist =Math.abs(fdctIn.oOptions.dPhaseMarker[iMarker]-(dPhase+2*Math.PI));
            else
                dActDist =Math.abs(fdctIn.oOptions.dPhaseMarker[iMarker]-(dPhase-2*Math.PI));


            // The wrapped distance gets its own comparison, so a candidate can win on either
            // measure.
            if(dActDist<dDist)
            {dDist=dActDist;iPhase=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}

        }
        return iPhase;


    }

    /**
     * Returns the shorter of the direct and wrapped distances between two phases; phase1 = 6.0 and
     * phase2 = 0.2 give 5.8 directly but |0.2-(6.0-2π)|, about 0.48, across the wrap, so 0.48 is
     * returned.
     */
    static double getPhaseDistance(double phase1,double phase2)
    {
        // phase2 should define the desired
        // phase1 should define the given

        // if we are between PI and 2PI, we have to jump the gap!
        double dActDist1 =Math.abs(phase2-phase1);
        double dActDist2;
        if(phase1<phase2)
            dActDist2 =Math.abs(phase2-(phase1+2*Math.PI));
        else
            dActDist2 =Math.abs(phase2-(phase1-2*Math.PI));
        if(dActDist1<dActDist2) 
            return dActDist1;
        else
            return dActDist2;
    }

    /**
     * Reads one table entry, a global slice group index.
     */
    public static int getSingleSliceGr(int iMarker,int iCouchPosition, CT4DSimulator fdctIn)
    {

        return fdctIn.getRST()[iMarker][iCouchPosition];
    }

    /**
     * Scores each acquisition by squared amplitude difference, scaled into phase units, plus
     * squared wrapped phase distance, and returns the lowest. Each candidate's two terms are
     * printed as it is scored.
     */
    static int GetClosestAmplitudeToMarker(int iMarker,int iCouchPosition,CT4DSimulator fdctIn) {
        int iAmplitude = 0;
        double dDist = Double.MAX_VALUE;

        // The scale factor compares the span of the phase markers, from first to last, with the
        // amplitude span from the first marker to the middle one. Phase markers from 0 to 5.5 and
        // amplitude markers from 0 to 1.0 at the middle give Fac = 5.5, so an amplitude gap of 0.2
        // weighs like 1.1 radians.
        double PhaNorm=Math.abs(fdctIn.oOptions.dPhaseMarker[0]-fdctIn.oOptions.dPhaseMarker[fdctIn.oOptions.dPhaseMarker.length-1]);
        double AmpNorm=Math.abs(fdctIn.oOptions.dAmplitudeMarker[0]-fdctIn.oOptions.dAmplitudeMarker[fdctIn.oOptions.dAmplitudeMarker.length/2]);
        double Fac=PhaNorm/AmpNorm;

        for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
        {
            //now get the average amplitude and phase for the current Slice Group
            double dPhase = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dPhase;
            double dAmplitude = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dAmplitude;

            System.out.println("Amp:"+(Math.pow((fdctIn.oOptions.dAmplitudeMarker[iMarker]-dAmplitude)*Fac,2))+" Pha:"+(Math.pow(getPhaseDistance(dPhase,fdctIn.oOptions.dPhaseMarker[iMarker]),2)));

            double newDist=(Math.pow((fdctIn.oOptions.dAmplitudeMarker[iMarker]-dAmplitude)*Fac,2))+(Math.pow(getPhaseDistance(dPhase,fdctIn.oOptions.dPhaseMarker[iMarker]),2));
                if((newDist)<dDist)
                {dDist=newDist;iAmplitude=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}

        }
        return iAmplitude;
    }

    /**
     * Uses only the absolute amplitude difference; when no candidate's difference is below the
     * starting limit of 999, the result stays 0 instead of an index in this block.
     */
    static int GetClosestPureAmplitudeToMarker(int iMarker, int iCouchPosition, CT4DSimulator fdctIn) {
        int iAmplitude = 0;
        double dDist = 999;
        for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
        {
            //now get the average amplitude and phase for the current Slice Group
            double dPhase = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dPhase;
            double dAmplitude = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dAmplitude;

            if(Math.abs(fdctIn.oOptions.dAmplitudeMarker[iMarker]-dAmplitude)<dDist)
            {dDist=Math.abs(fdctIn.oOptions.dAmplitudeMarker[iMarker]-dAmplitude);iAmplitude=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}

        }
        return iAmplitude;
    }

    /**
     * The target amplitude is the marker plus the baseline at the acquisition's mid-scan sample
     * minus the average amplitude of the whole trace. Marker 1.0, baseline 0.3 and average 0.1
     * give a target of 1.2.
     */
    static int getClosestPureAmplitudeToMarkerBL(int iMarker, int iCouchPosition, CT4DSimulator fdctIn) {
        int iAmplitude = 0;
        double dDist = 999;
        double dBaseLine= 0;
        double dAVG = fdctIn.dRPMData.dAvAllAmplitude;

        for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
        {
            //now get the average amplitude and phase for the current Slice Group
            double dPhase = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dPhase;
            double dAmplitude = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dAmplitude;
            // The baseline is read per acquisition at its mid-scan sample, so each candidate in
            // the block is compared against its own shifted target.
            dBaseLine = fdctIn.dRPMData.dBaseLine.get(fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].iMidScanSample);

            if(Math.abs(fdctIn.oOptions.dAmplitudeMarker[iMarker]+(dBaseLine-dAVG)-dAmplitude)<dDist)
            {
                dDist=Math.abs(fdctIn.oOptions.dAmplitudeMarker[iMarker]+(dBaseLine-dAVG)-dAmplitude);iAmplitude=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}

        }
        return iAmplitude;
    }

    static int getClosestPureAmplitudeToMarkerMM(int iMarker, int iCouchPosition, CT4DSimulator fdctIn) {
        int iAmplitude = 0;
        double dDist = 999;
        double dBaseLine= 0;
        double dAVG = fdctIn.dRPMData.dAvAllAmplitude;
        double dMin = 0;
        double dMax = 0;
        double dTempMarker = 0;
        for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
        {

            //now get the average amplitude and phase for the current Slice Group
            dMin = fdctIn.dRPMData.dLocalMinAVG.get(fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].iMidScanSample);
            dMax = fdctIn.dRPMData.dLocalMaxAVG.get(fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].iMidScanSample);
            // The target follows a sine between the local minimum and maximum. Phase 0 gives
            // sin(-π/2) = -1, which is the minimum, and phase π gives the maximum. With min 0, max
            // 2 and phase π/2 the target is 1.
            dTempMarker = ((dMin+dMax)/2)+(Math.sin((fdctIn.oOptions.dPhaseMarker[iMarker]-(Math.PI/2)))*((dMax-dMin)/2)); 
            double dPhase = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dPhase;
            double dAmplitude = fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].dAmplitude;
            if(Math.abs(dTempMarker-dAmplitude)<dDist)
            {
                dDist=Math.abs(dTempMarker-dAmplitude);iAmplitude=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}

        }
        return iAmplitude;
    }


    /*
     * sortSlicesbyVisionRTSurface
     * Routine tries to sort the slice groups, using the difference in
     * points of the surface contours.
     */
    public static void sortSlicesbyVisionRTSurface(CT4DSimulator fdctIn) throws Exception
    {
        // The guard checks only the RPM flag, although the selection below is driven by surface
        // contours.
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}

        // Builds contours for every unsorted slice group, indexed [global acquisition][multi-slice
        // m], to compare against the contour set of each marker.
        CTContour[][] ctContours = CTContourGenerator.generateContourForUnsortedSlices(-850, 1, fdctIn);
        ArrayList<CTContourSet> phaseSets = fdctIn.vrtDS.generateMarkerContourSets(fdctIn);


        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
        {for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
        {
        	double dMinDiff = 100000000000.0;
        	int iSelectSliceGroup = 0;
            for(int a=0;a<fdctIn.oOptions.iAqPerCineWindow;a++)
            {
            	double dMultiDiff = 0;

                    for(int m=0;m<fdctIn.oOptions.iMultiSliceCount;m++) {
                        // The marker set's contour map is keyed by c*iMultiSliceCount+m, so every
                        // slice of the multi-slice acquisition at couch position c adds its 2D
                        // point difference to one score per candidate.
                        dMultiDiff += phaseSets.get(i).getContourMap().get(c*fdctIn.oOptions.iMultiSliceCount+m).pointDiff2D(ctContours[c*fdctIn.oOptions.iAqPerCineWindow+a][m]);
                    }
                    System.out.println(i+" "+c+" "+a+": "+dMultiDiff);
                    // The candidate with the smallest summed difference wins; ties keep the
                    // earlier acquisition, and a score not below the 1e11 start leaves the first
                    // index of the whole table, 0.
                    if(dMultiDiff<dMinDiff)
                    {iSelectSliceGroup = c*fdctIn.oOptions.iAqPerCineWindow+a;dMinDiff=dMultiDiff;}

            }
            
            System.out.println("Mindiff "+dMinDiff);
            
            fdctIn.getRST()[i][c]=iSelectSliceGroup;
        }
        }
        fdctIn.sState.bSlicesSorted=true;
    }

    /**
     * Compares the marker contour sets with surface contour sets taken at each unsorted slice
     * group's RPM mid-scan time, instead of contours cut from the CT slices.
     */
    public static void sortSlicesbyVisionRTSurface2(CT4DSimulator fdctIn)
    {
        if(!fdctIn.sState.bRPMDataInitiated)
        {System.out.println("SortByAmplitude1(): RPM data not initialized, but needed for sorting!");return;}

        ArrayList<Double> dMidScanTimes = new ArrayList<Double>();
        // The list is filled in global acquisition order, so entry c*iAqPerCineWindow+a in the
        // generated sets belongs to acquisition a at couch position c.
        for(int i=0;i<fdctIn.getAcquistionsPerCineWindow()*fdctIn.getCouchPositionCount();i++)
        {
            dMidScanTimes.add(fdctIn.getUnsortedSliceGroups()[i].dRPMMidScanTime);
        }

        ArrayList<CTContourSet> ctUnsortedContSets= fdctIn.vrtDS.generateMidscanTimeContourSets(fdctIn,dMidScanTimes);
        ArrayList<CTContourSet> phaseSets = fdctIn.vrtDS.generateMarkerContourSets(fdctIn);


        for(int i=0;i<fdctIn.oOptions.iPhaseMarkerCount;i++)
        {
            for(int c=0;c<fdctIn.oOptions.iCineWindowCount;c++)
        {
        	double dMinDiff = 100000000000.0;
        	int iSelectSliceGroup = 0;
            for(int a=0;a<fdctIn.oOptions.iAqPerCineWindow;a++)
            {
            	// One set-to-set point difference per candidate replaces the per-slice sum used by
            	// the other surface method.
            	double dMultiDiff = phaseSets.get(i).calcPointDiff(ctUnsortedContSets.get(c*fdctIn.oOptions.iAqPerCineWindow+a));

                System.out.println(i+" "+c+" "+a+": "+dMultiDiff);
                if(dMultiDiff<dMinDiff)
                    {iSelectSliceGroup = c*fdctIn.oOptions.iAqPerCineWindow+a;dMinDiff=dMultiDiff;}

            }
            
            System.out.println("Mindiff "+dMinDiff);
            
            fdctIn.getRST()[i][c]=iSelectSliceGroup;
        }
        }
        fdctIn.sState.bSlicesSorted=true;
    }


    /**
     * Scores every acquisition in the block by writing it into the table, since the contrast
     * measure reads the table. It then puts the original entry back, so the caller decides whether
     * to apply the returned index. Lower scores win, and a score not below 9999999 is never
     * chosen.
     */
    static  int getBestSliceContrast(int iMarker, int iCouchPosition, CT4DSimulator fdctIn) throws Exception{

    int index=0;
    double dMinQuality = 9999999;
    int iOldIndex = 0;
    iOldIndex=fdctIn.getRST()[iMarker][iCouchPosition];
    for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
    {
        fdctIn.getRST()[iMarker][iCouchPosition] = (iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg);
        double dQuality =CT4DQuality.makeSliceContrastQuality(iMarker, iCouchPosition, fdctIn);
        if(dQuality<dMinQuality)
        {
            dMinQuality=dQuality;
            index=fdctIn.getRST()[iMarker][iCouchPosition];
        }

    }
    fdctIn.getRST()[iMarker][iCouchPosition] =iOldIndex;
    return index;
    }

    /**
     * Same trial-and-restore search as getBestSliceContrast, scored by the given metric's
     * calculateSliceQualityMetric.
     */
    static  int getBestSliceQuality(int iMarker, int iCouchPosition, CT4DSimulator fdctIn, CT4DQuality ct4dQuality) throws Exception{

    int index=0;
    double dMinQuality = 9999999;
    int iOldIndex = 0;

    iOldIndex=fdctIn.getRST()[iMarker][iCouchPosition];
    for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
    {
        fdctIn.getRST()[iMarker][iCouchPosition] = (iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg);
        double dQuality =ct4dQuality.calculateSliceQualityMetric(iMarker, iCouchPosition, fdctIn);
        if(dQuality<dMinQuality)
        {
            dMinQuality=dQuality;
            index=fdctIn.getRST()[iMarker][iCouchPosition];
        }
    }
    // Restoring the entry keeps the table unchanged for the caller, which writes the chosen index
    // itself.
    fdctIn.getRST()[iMarker][iCouchPosition] =iOldIndex;
    return index;
    }

    /**
     * For each acquisition it averages the RPM samples within half a tube rotation on either side
     * of the mid-scan sample. The candidate with the smallest root-mean-square amplitude deviation
     * from the marker, within the allowed phase half, is returned.
     */
    static int GetClosestAvAmplitudeToMarker(int iMarker,int iCouchPosition,CT4DSimulator fdctIn) {

        double dAvPhase = 0;
        int iSampleCount = 0;
        double dAvAmplitude = 0;
        int iAmplitude = 0;

        double dDist = 999;
        for(int slg=0; slg<fdctIn.oOptions.iAqPerCineWindow;slg++)
        {
            dAvPhase = 0;
            dAvAmplitude = 0;
            iSampleCount = 0;
            // The sample window is half-open: rotation 0.5 s at 25 samples/s gives a half width of
            // 6.25. That yields start mid-6 and end (int)(mid+6.25) = mid+6, so 12 samples, mid-6
            // to mid+5.
            for(int samp=fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].iMidScanSample-(int)(fdctIn.oOptions.dTubeRotationT*fdctIn.dRPMData.dSamplesPS/2);samp<(int)(fdctIn.getUnsortedSliceGroups()[iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg].iMidScanSample+fdctIn.oOptions.dTubeRotationT*fdctIn.dRPMData.dSamplesPS/2);samp++) {
                dAvPhase += fdctIn.dRPMData.dPhase[samp];
                dAvAmplitude+=Math.pow(fdctIn.oOptions.dAmplitudeMarker[iMarker]-fdctIn.dRPMData.dAmplitude[samp],2);
                iSampleCount++;
            }
            // Phase is a plain mean of the samples, while the amplitude term is the root mean
            // square of the differences from the marker.
            dAvPhase=dAvPhase/iSampleCount;
            dAvAmplitude=Math.sqrt(dAvAmplitude/iSampleCount);

            // first half of the markers uses the inhale part (phase < PI), the rest the exhale part
            if(iMarker<fdctIn.oOptions.iAmplitudeMarkerCount/2){

                // Markers below half of iAmplitudeMarkerCount only accept acquisitions with a mean
                // phase under 3.14159.
                if(dAvAmplitude<dDist && (dAvPhase<3.14159))
                {dDist=dAvAmplitude;iAmplitude=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}
            }
            else
            {
                // The remaining markers only accept mean phases of 3.14159 or more; if no
                // acquisition falls in the required half, the result stays 0.
                if(dAvAmplitude<dDist && (dAvPhase>=3.14159))
                {dDist=dAvAmplitude;iAmplitude=iCouchPosition*fdctIn.oOptions.iAqPerCineWindow+slg;}
            }
        }

        return iAmplitude;
    }


}
