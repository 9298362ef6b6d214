package jmil.ct4d.interpolate;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import jmil.dicom.DICOMHeader;
import jmil.dicom.DICOMSliceInformation;
import jmil.dicom.DICOMUtils;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;

import org.apache.commons.io.FileUtils;

/**
 * Runs plastimatch registrations between phases and puts the registered slices in place of the
 * original DICOM slices. Slices are matched by slice location.
 */
public class CT4DInterpolatePM {
    /**
     * Written through printf as a format string, so custom stage text must not contain a bare '%'.
     */
    public static final String sStageParameters = 
"[STAGE]\n" +
"xform=bspline\n" +
"impl=plastimatch\n" +
"threading=openmp\n" +
"max_its=30\n" +
"grid_spac=50 50 50\n" +
"res=3 3 1\n" +
"regularization_lambda=0.03";
    
    /**
     * Returns 0 once a slice is replaced. Returns -1 if the directory is missing or no slice
     * location matches.
     */
    public static int replaceSliceInterp(String sFilename, String sInterpDirectory) throws IOException, JMILException {
        
        
        
        DICOMHeader head = new DICOMHeader();
        /* Load current 3D image header to change the header information */
        head.loadHeaderFromFile(sFilename);
        
        DICOMSliceInformation dcmSIHead = head.getSliceInformation();
        
        

        File root = null;

        root = new File( sInterpDirectory );

        Collection files = null;
        
        try {
            // Lists only ".dcm" files in this directory, not in subdirectories.
            files = FileUtils.listFiles(root, new String[]{"dcm"}, false);
        } catch (IllegalArgumentException iae) {
            /* A DICOM directory has not been found, so just return -1 */
            System.out.println("DICOM Directory has not been found.");
            return -1;
        }

        /* Open the file and read the header */
        Iterator iterator = files.iterator();
        while( iterator.hasNext()){
           File file = (File) iterator.next();
           
           DICOMHeader dcmTempHeader = new DICOMHeader();
           dcmTempHeader.loadHeaderFromFile(file.getAbsolutePath());
           
           DICOMSliceInformation dcmSITemp = new DICOMSliceInformation();
           dcmSITemp = dcmTempHeader.getSliceInformation();
           
           dcmSITemp.sFilename = file.getAbsolutePath();

           /* Check if the located slice is located at the desired location */
           if (dcmSITemp.dSliceLocation == dcmSIHead.dSliceLocation) {
               System.out.println("Using: " + file.getAbsolutePath() + " to interpolate");
               
               System.out.println(sFilename);
               
               /* Here, we must substitute the old image with the new image */
               
               // Rename old file
               renameFile(sFilename, sFilename + "old");
               // renameFile only prints on failure, so checking that the file still exists is the
               // only guard before it is overwritten.
               if (new File(sFilename).exists()) throw new JMILException("Could not rename the original slice " + sFilename);
               
               // Save actual file
               DICOMUtils.saveDICOMHeaderAndData(head, DICOMUtils.loadRawImageDataFromDICOM(file.getAbsolutePath()), sFilename);
               
               
               return 0;
           }
        }
        
        return -1; 
    }
    
    /**
     * Uses the same location match as replaceSliceInterp. On a missing directory or no match it
     * returns sFilename unchanged, so callers can't tell a miss from a hit.
     */
    public static String findSliceInterp(String sFilename, String sInterpDirectory) throws IOException, JMILException {
        DICOMHeader head = new DICOMHeader();
        /* Load current 3D image header to change the header information */
        head.loadHeaderFromFile(sFilename);
        
        DICOMSliceInformation dcmSIHead = head.getSliceInformation();
     
        File root = null;

        root = new File( sInterpDirectory );

        Collection files = null;
        
        try {
            files = FileUtils.listFiles(root, new String[]{"dcm"}, false);
        } catch (IllegalArgumentException iae) {
            /* A DICOM directory has not been found, so just return the original file name */
            System.out.println("DICOM Directory has not been found.");
            return sFilename;
        }

        /* Open the file and read the header */
        Iterator iterator = files.iterator();
        while( iterator.hasNext()){
           File file = (File) iterator.next();
           
           DICOMHeader dcmTempHeader = new DICOMHeader();
           dcmTempHeader.loadHeaderFromFile(file.getAbsolutePath());
           
           DICOMSliceInformation dcmSITemp = new DICOMSliceInformation();
           dcmSITemp = dcmTempHeader.getSliceInformation();
           
           dcmSITemp.sFilename = file.getAbsolutePath();

           /* Check if the located slice is located at the desired location */
           if (dcmSITemp.dSliceLocation == dcmSIHead.dSliceLocation) {
               System.out.println("Using: " + file.getAbsolutePath() + " to interpolate");
               return file.getAbsolutePath();
           }
        }
        
        return sFilename; 
    }
    
    static int createCommandFile(String sFilename, int iPhase, int iReference) {
        return createCommandFile(sFilename, iPhase, iReference, sStageParameters);
    }
    
    /**
     * Returns -1 only if the file can't be opened. PrintWriter hides later write errors. An
     * existing file is overwritten.
     */
    static int createCommandFile(String sFilename, int iPhase, int iReference, String sStageParams) {
        FileWriter write = null;
        try {
            write = new FileWriter( sFilename , false); 
        } catch (IOException ex) { return -1; }
        PrintWriter print_line = new PrintWriter( write );
        
        print_line.printf("[GLOBAL]\n");
        // The phase being filled is the fixed image, and the reference phase is moved onto it.
        print_line.printf("fixed=" + iPhase + "\n");
        print_line.printf("moving=" + iReference + "\n");
        // This output name must match the --input name used by the convert step.
        print_line.printf("img_out=PMI_ref" + iReference + "phase" + iPhase + ".nrrd\n");
        
        print_line.printf(sStageParams);
        
        print_line.close();
        
        return 0;
    }
    
    /**
     * Keeps one entry per (iPhase, iReferencePhase) pair and leaves out processed slices. The
     * index in the returned list equals the N in "commandN", and processInterpolationList depends
     * on that.
     */
    static ArrayList<CT4DInterpolateSliceInfo> createNecessaryCommandFiles(ArrayList<CT4DInterpolateSliceInfo> isSliceList, 
                String sDirectory, String sStageParams) {
        ArrayList<CT4DInterpolateSliceInfo> isTransformList = new ArrayList();
        
        for (int i = 0; i < isSliceList.size(); i++) {           
            /* Check whether the same registration is already listed */
            boolean bFound = false;
            for (int j = 0; j < isTransformList.size(); j++) {
                if (isTransformList.get(j).iReferencePhase == isSliceList.get(i).iReferencePhase &&
                    isTransformList.get(j).iPhase == isSliceList.get(i).iPhase) 
                    bFound = true;
            }
            
            /* This slice has already been processed */
            if (isSliceList.get(i).bProcessed == true)
                bFound = true;

            if (!bFound) {
                /* Need to calculate an entire transformation :( */
                isTransformList.add(isSliceList.get(i)); 
            }
        }
        
        /* Now we write a registration command file for every transform */
        for (int j = 0; j < isTransformList.size(); j++) {
            // A null sStageParams selects the default stage block.
            if (sStageParams != null)
                createCommandFile(sDirectory + "/command" + j, isTransformList.get(j).iPhase, isTransformList.get(j).iReferencePhase, sStageParams);
            else
                createCommandFile(sDirectory + "/command" + j, isTransformList.get(j).iPhase, isTransformList.get(j).iReferencePhase, sStageParameters);
            
        }
        
        return isTransformList;
    }
    
    /**
     * Process the new interpolation list, process the list only for the points
     * that have not been processed yet. After all have been processed, return.
     */
    public static int processInterpolationList(ArrayList<CT4DInterpolateSliceInfo> isSliceList, 
            String sDirectory, String sStageParams) throws IOException, JMILException {
        /* Just assume all the images for the current phase has been created */
        /* check through every slice to see what registrations are necessary */
        ArrayList<CT4DInterpolateSliceInfo> isTransformList = null;
        
        File fDir = new File(sDirectory);
        
        /* Get the entire necessary list of textual commands to perform */
        isTransformList = createNecessaryCommandFiles(isSliceList, sDirectory, sStageParams);
        
        /* List through each new necessary transformation to process. 
         * If transformations fail we will stop and let the caller show the
         * necessary errors */
        for (int j = 0; j < isTransformList.size(); j++) {
            /* Perform the necessary transformation */
            try {
                // Runs inside sDirectory, so the relative command and output names resolve there.
                // A start failure or nonzero exit returns -1, and outputs already written stay in
                // place.
                if (new ProcessBuilder("plastimatch", "register", "command" + j).directory(fDir).inheritIO().start().waitFor() != 0)
                    throw new JMILException("plastimatch registration failed");
            } catch (Exception ex) {
                ErrorManager.addErrorInf("Could not perform plastimatch registration");
                return -1;
            }
            /* Now we must convert images back to dicom */
            try {
                // The output directory PMI_ref<r>phase<p> is where findSliceInterp later searches
                // for each slice.
                if (new ProcessBuilder("plastimatch", "convert", "--input", "PMI_ref" + isTransformList.get(j).iReferencePhase + "phase" + isTransformList.get(j).iPhase + ".nrrd", "--output-dicom", "PMI_ref" + isTransformList.get(j).iReferencePhase + "phase" + isTransformList.get(j).iPhase).directory(fDir).inheritIO().start().waitFor() != 0)
                    throw new JMILException("plastimatch conversion failed");
            } catch (Exception ex) {
                ErrorManager.addErrorInf("Could not perform plastimatch conversion");
                return -1;
            }
        }
        
        /* Each slice should now have an associated registered DICOM image we can use */ 
        for (int j = 0; j < isSliceList.size(); j++) {            
            // Processed slices keep their path. Other slices get the registered slice's path, or
            // keep their own if nothing matches. bProcessed is never set here.
            if (!isSliceList.get(j).bProcessed)
                isSliceList.get(j).sFilename = findSliceInterp(isSliceList.get(j).sFilename, sDirectory + "/PMI_ref" + isSliceList.get(j).iReferencePhase + "phase" + isSliceList.get(j).iPhase);
        }
        
        return 0;
    }
    
    /**
     * Order matters: the current file must be moved to "oldpmi" before the "old" backup can take
     * its name. Always returns 0.
     */
    public static int undoInterpolation(ArrayList<CT4DInterpolateSliceInfo> isSliceList, 
            String sDirectory) {
        File fDir = new File(sDirectory);
        
        /* Move the interpolated images aside and restore the original DICOM images */
        for (int j = 0; j < isSliceList.size(); j++) {
            renameFile(isSliceList.get(j).sFilename, isSliceList.get(j).sFilename + "oldpmi");
            renameFile(isSliceList.get(j).sFilename + "old", isSliceList.get(j).sFilename);
        }
        
        return 0;
    }
    
    /**
     * Only prints whether the rename worked. Callers that care check existence afterwards.
     * File.renameTo behaviour when the target exists depends on the platform.
     */
    public static void renameFile(String file, String toFile){
 
        File toBeRenamed = new File(file);
        
        if (!toBeRenamed.exists() || toBeRenamed.isDirectory()) {
            System.out.println("File does not exist: " + file);
            return;
        }
        
        File newFile = new File(toFile);
 
        //Rename
        if (toBeRenamed.renameTo(newFile)) {
            System.out.println("File has been renamed.");
        } else {
            System.out.println("Error renmaing file");
        }
 
    }
}
