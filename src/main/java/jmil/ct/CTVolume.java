package jmil.ct;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import jmil.dicom.DICOMHeader;
import jmil.dicom.DICOMReplaceString;
import jmil.dicom.DICOMSliceInformation;
import jmil.dicom.DICOMUtils;
import jmil.information.PatientInformation;
import jmil.information.SeriesInformation;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.UIDUtils;

/**
 * This subclass of {@link CTImageSource} represents a complete CT volume.
 * It makes use of internal {@link CTSlice} objects.
 *
 */
public class CTVolume extends CTImageSource {

    /**
    * The contained slices
    */
    ArrayList<CTSlice> ctsSlices = null;

    /**
     * The coordinates of the upper left point of the most left slice
     * in the data set
     */
    Vector3D vUpperLeft;

    /**
     * The slice thickness
     */
    double dSliceThickness=0;

    /**
     * The slice size in x direction in mm
     */
    double dSliceSizeX=0;

    /**
     * The slice size in y direction in mm
     */
    double dSliceSizeY=0;

    /**
     * The resolution of a slice in x direction in pixel
     */
    int iSliceResolutionX=0;

    /**
     * The resolution of a slice in y direction in pixel
     */
    int iSliceResolutionY=0;

    /**
     * The Patient Information
     */
    PatientInformation piPatientInfo;

   /**
    * The Series Information
    */
    SeriesInformation siSeriesInfo;

    /**
    * if slice Thickness is always equal or not.
    */
    boolean bSlicesHaveSameThickness = true;

    /**
    * Forces the volume slices to have the same thickness
    */
    public CTVolume() {
        // Keeps bSlicesHaveSameThickness true, so loading demands equal gaps between slices.
        init();
    }

    /**
    * Forces the volume slices to have the same thickness or not.
    * @param bSHST @link #bSlicesHaveSameThickness
    */
    public CTVolume(boolean bSHST) {
        // With false, loading accepts uneven gaps and checks files with
        // checkConsistencyDiffThickness.
        bSlicesHaveSameThickness = bSHST;
        init();

    }

    private void init() {
        ctsSlices = new ArrayList<CTSlice>();
    }

    /**
     * Loads the raw bitmap data of all slices
     */
    public void loadRawData() throws IOException,JMILException{
        // Loads the slices in list order. The first failure propagates and leaves the later slices
        // unloaded.
        for (CTSlice e : ctsSlices) {
            e.loadRawData();
        }
    }

    /**
     * Loads the CTVolume out of a DICOM directory
     */
    public int loadFromDICOMDirectory(String sDirectory)
                throws IOException, JMILException {
        // Only files directly inside sDirectory are taken, with any extension; subdirectories are
        // not searched.
        File root = new File(sDirectory);
        Collection<File> files = FileUtils.listFiles(root, null, false);
        return loadFromFileList(new ArrayList(files));
    }

    /**
     * Loads the CTVolume out of a List of DICOM files
     */

    public int loadFromFileList(ArrayList<File> files)
            throws IOException, JMILException {
        // Cleared first so a reload replaces the old slices instead of adding to them. Every
        // failure below returns -1 before any slice is created, which leaves the slice list empty.
        ctsSlices.clear();
        // iCount: counts the number of slices
        int iCount=0;
        // dcmHeaderRet: Reference header for consistency check
        DICOMHeader  dcmHeaderRef     = new DICOMHeader();
        // dcmTempHeader: Header for checking consistency
        DICOMHeader dcmTempHeader;
        //The SliceInformation
        DICOMSliceInformation dcmSIRef = new DICOMSliceInformation();
        DICOMSliceInformation dcmSITemp;
        // The vector containing all DCMSliceInformations
        List<DICOMSliceInformation> dcmFiles = new ArrayList<DICOMSliceInformation>();
        List<DICOMSliceInformation> dcmFilesTemp = new ArrayList<DICOMSliceInformation>();

        // Iterate through all files
        for (File file : files) {
            // Load the file header
            if (iCount==0) dcmHeaderRef.loadHeaderFromFile(file.getAbsolutePath());
            // The first file is read twice, as the reference and as a candidate, so it is also
            // checked against itself. Every later file is compared with that first file, not with
            // its neighbour.
            dcmTempHeader = new DICOMHeader();
            dcmTempHeader.loadHeaderFromFile(file.getAbsolutePath());
            // Check consistency
            if (bSlicesHaveSameThickness) {
                // A nonzero result rejects the file, and the first rejected file stops the load
                // with -1.
                if (dcmHeaderRef.checkConsistency(dcmTempHeader)!=0) {
                System.out.println("Inconsistent DICOM file in directory: "+
                        file.getName());
                ErrorManager.addErrorInf("Inconsistent DICOM file in directory: "+
                        file.getName());
                return -1;
                }
            }
            else {
                if (dcmHeaderRef.checkConsistencyDiffThickness(dcmTempHeader)!=0) {
                System.out.println("Inconsistent DICOM file in directory: "+file.getName());
                ErrorManager.addErrorInf("Inconsistent DICOM file in directory: "+
                        file.getName());
                return -1;
                }
            }
            dcmSITemp = new DICOMSliceInformation();
            dcmSITemp = dcmTempHeader.getSliceInformation();
            dcmSITemp.sFilename=file.getAbsolutePath();
            dcmSITemp.dMidScanTime=0;
            dcmSITemp.iAcquisitionNumber=0;
            // Add this slice information to the file vector
            dcmFiles.add(dcmSITemp);
            iCount++;
        } // End for iteration files

        // Check if we have at least 2 slices
        if (iCount<2) {
            System.out.println("Not enough files for a Volume");
            return -1;
        }

        dcmSIRef = dcmHeaderRef.getSliceInformation();
        // Sort the Slice Informations to assure equidistance
        Collections.sort(dcmFiles);
        // Test equidistance
        double dStdDistance = dcmFiles.get(1).dSliceLocation-
                dcmFiles.get(0).dSliceLocation;
        // The reference gap is the one between the first two sorted entries, and every later gap
        // is measured against it. Example: a reference gap of 2.5 allows a deviation of up to
        // 0.0025, so a gap of 2.502 passes and a gap of 2.51 does not.
        int iOldSize=dcmFiles.size();
        for (int i=0;i<iOldSize-1;i++) {
        // gaps within a thousandth of the first gap count as equal (rounded slice locations)
        if (Math.abs((dcmFiles.get(i+1).dSliceLocation-dcmFiles.get(i).dSliceLocation)
                -dStdDistance)>Math.abs(dStdDistance)/1000)
            {
                System.out.println(dcmFiles.get(i+1).dSliceLocation
                    -dcmFiles.get(i).dSliceLocation);
                // Among the deviating gaps, a gap of zero means two files at one position. It is
                // refused even when differing thickness is allowed; other deviations are then
                // accepted.
                if ((dcmFiles.get(i+1).dSliceLocation-dcmFiles.get(i).dSliceLocation)
                        ==0) {
                    System.out.println("Two slices at one position:"+
                    dcmFiles.get(i+1).sFilename);
                    return -1;
                }
                if (bSlicesHaveSameThickness) {
                   System.out.println("Slices are not equidistant:"+
                        dcmFiles.get(i+1).sFilename);
                   return -1;
                }
            }
        }
        // Sort files to have the first slice the one that is most left
        Collections.sort(dcmFiles);
        // Z extent from the first to the last location plus the reference file's thickness.
        // Example: 40 slices 2.5 apart starting at 0 give 97.5 + 2.5 = 100.
        double dSizeZ=dcmFiles.get(dcmFiles.size()-1).dSliceLocation-
                        dcmFiles.get(0).dSliceLocation+
                        dcmHeaderRef.getSliceInformation().dSliceThickness;
        System.out.println(dSizeZ);
        // Loop through all slices and create them
        for (DICOMSliceInformation e : dcmFiles) {
            ctsSlices.add(new CTSlice(e));
        }
        // Slices are put in their own sort order, and the first supplies vUpperLeft. All other
        // properties come from the first sorted slice information and stand for every slice.
        // Example: 512 columns at spacing 0.9766 give a width of 500. dPixelSpacing[0] feeds the
        // column direction and [1] the row direction.
        Collections.sort(ctsSlices);
        // Set volume properties
        // The coordinates of the upper left point of the most left slice
        vUpperLeft = ctsSlices.get(0).vUpperLeft;

        // The resolution of a slice in x direction in px
        iSliceResolutionX = dcmFiles.get(0).iColumns;

        // The resolution of a slice in y direction in px
        iSliceResolutionY = dcmFiles.get(0).iRows;

        // The slice size in x direction in mm
        dSliceSizeX = dcmFiles.get(0).iColumns*dcmFiles.get(0).dPixelSpacing[0];

        // The slice size in y direction in mm
        dSliceSizeY = dcmFiles.get(0).iRows*dcmFiles.get(0).dPixelSpacing[1];

        // The slice thickness in mm
        dSliceThickness=dcmFiles.get(0).dSliceThickness;

        // Get the Patient Information
        piPatientInfo=dcmHeaderRef.getPatientInformation();

        // Get the Series Information
        siSeriesInfo=dcmHeaderRef.getSeriesInformation();

        // Success is 0. The single thickness stored above is what all z index math in this class
        // divides by, even when differing thickness was allowed.
        return 0;
    }

    /**
     * Returns the Patient Information
     */
    @Override
    public PatientInformation getPatientInformation() {
        return piPatientInfo;
    }

    /**
     * Returns the Series Information
     */
    public SeriesInformation getSeriesInformation() {
        return siSeriesInfo;
    }

    /**
     * Returns the slice #iIndex from the ArrayList ctsSlices
     */
    public CTSlice getSlice(int iIndex){
        // An index at or beyond the slice count gives null. A negative index still reaches
        // ArrayList.get and throws.
        if (ctsSlices.size()>iIndex) return ctsSlices.get(iIndex);
        else return null;
    }


    /**
     * Replaces the image data in all slices in a certain rectangle with new image data.
     * The image is scaled down in such way that the requested rectangle is
     * filled
     * @param iPosX The Position of the specified rectangle in X-direction
     * @param iPosY The Position of the specified rectangle in Y-direction
     * @param data An array of the image (Example)
     * @param iResX The image resolution in X-direction
     * @param iResY The image resolution in Y-direction
     * @param dSizeX The image size in X-direction
     * @param dSizeY The image size in Y-direction
     * @param sNewDirectory The directory to save the data
     * @param iSeriesNumber The new series number of the modified data
     */
    public void replaceImagePartForAllSlices(int iPosX,int iPosY,short[] data,
            int iResX,int iResY,double dSizeX,double dSizeY,
            String sNewDirectory, int iSeriesNumber)
            throws IOException,JMILException   {
        // Create a new Series UID for the modified slices
        String sSeriesUID = UIDUtils.createUID();
        // The same scaled image is pasted into every slice. Each slice is written as
        // newSlice<i>.dcm under sNewDirectory, with one shared new series UID and its own new
        // instance UID.
        for (int i=0;i<getSliceCount();i++) {
            // Calculate the number of pixels in both directions
            int iPixelSizeX = (int)(dSizeX/(dSliceSizeX/iSliceResolutionX));
            // The rectangle size in mm becomes whole target pixels by truncation. Example: 50 mm
            // on a 500 mm, 512 pixel slice gives 50/0.9766 = 51.2, so 51 pixels.
            int iPixelSizeY = (int)(dSizeY/(dSliceSizeY/iSliceResolutionY));
            // Get the slice raw bitmap data
            short[] shTemp=ctsSlices.get(i).getRawData();
            // Calculate Pixel spacing factors
            double dPixelFacX=(double)iResX/(double)(iPixelSizeX);
            // Source pixels per target pixel. With iResX 100 and 51 target pixels, each step moves
            // 1.96 source columns, so the image is scaled to fill the rectangle. data must hold
            // iResX*iResY values row by row. A rectangle under one pixel gives 0 target pixels and
            // an infinite factor, but the loops below then run zero times.
            double dPixelFacY=(double)iResY/(double)(iPixelSizeY);
            int iOffsetX=0;
            int iOffsetY=0;
            // Calculate the starting point of the replaced data
            int iStartX;
            // A negative position clips the rectangle at the slice edge. Source indices still
            // count from iPosX, so the part of the image left of the slice is dropped, not shifted
            // in.
            if (iPosX<0) { iStartX=0;iOffsetX=-iPosX; }
            else iStartX=iPosX;
            // Calculate the end point of the replaced data
            int iEndX;
            // The end is exclusive and clamped to the slice width, so a rectangle reaching past
            // the right edge is cut off there.
            if (iPosX+iPixelSizeX>=getSliceResolutionX())
                iEndX=getSliceResolutionX();
            else
                iEndX=iPosX+iPixelSizeX;
            // Calculate the starting point of the replaced data
            int iStartY;
            if (iPosY<0) { iStartY=0;iOffsetY=-iPosY; }
            else iStartY=iPosY;
            // Calculate the end point of the replaced data
            int iEndY;
            if (iPosY+iPixelSizeY>=getSliceResolutionY())
                iEndY=getSliceResolutionY();
            else
                iEndY=iPosY+iPixelSizeY;
            // Do the scan through all needed pixels and replace the data
            for (int x=iStartX;x<iEndX;x++)
                for (int y=iStartY;y<iEndY;y++)
                    shTemp[getSliceResolutionX()*y+x]=data[iResX*(int)(dPixelFacY*(y-iPosY))
                        +(int)(dPixelFacX*(x-iPosX))];
            // Create the header
            DICOMHeader dcmH = new DICOMHeader(ctsSlices.get(i).sDICOMFilename);
            // Set the new series number of the slices
            dcmH.setSeriesNumber(iSeriesNumber);
            // Change the series description
            dcmH.appendToSeriesDescription("-CR");
            // Renew the SOP Instance UID
            dcmH.renewInstanceUID();
            // Set the new Series UID
            dcmH.setSeriesUID(sSeriesUID);
            // Save the header and the data to the directory
            DICOMUtils.saveDICOMHeaderAndData(dcmH,shTemp,sNewDirectory+"/newSlice"+i+".dcm");
        }
    }

    /**
     * Replaces the image data in all slices in a certain rectangle with new image data and air below
     * the replaced image data
     * The image is scaled down in such way that the requested rectangle is
     * filled
     * @param iPosX The Position of the specified rectangle in X-direction
     * @param iPosY The Position of the specified rectangle in Y-direction
     * @param data An array of the image (Example)
     * @param iResX The image resolution in X-direction
     * @param iResY The image resolution in Y-direction
     * @param dSizeX The image size in X-direction
     * @param dSizeY The image size in Y-direction
     * @param sNewDirectory The directory to save the data
     * @param iSeriesNumber The new series number of the modified data
     */
    public ArrayList<DICOMReplaceString> replaceImagePartForAllSlicesAirBelow
            (int iPosX,int iPosY,short[] data,int iResX,int iResY,double dSizeX,double dSizeY,
            String sNewDirectory, int iSeriesNumber,boolean bRemoveBore,boolean bChangeHeader)
            throws IOException,JMILException  {
        // Create a new Series UID for the modified slices
        String sSeriesUID = UIDUtils.createUID();
        // Each slice is first filled with air from row iPosY down to the bottom across its full
        // width, and the image is then pasted on top, so rows above iPosY keep their data. The
        // returned list stays empty when bChangeHeader is false, and the files are then written
        // with the headers read from the source files.
        ArrayList<DICOMReplaceString> replaceList = new ArrayList<DICOMReplaceString>();
        for (int i=0;i<getSliceCount();i++) {
            // Get the slice raw bitmap data
            short[] shTemp=ctsSlices.get(i).getRawData();
            // Calculate the starting point of the air data,
            // start 0 if we are already out of bounds
            int iStartBlackY;
            // -1000 is air. A negative iPosY fills the whole slice.
            if (iPosY<0) iStartBlackY = 0;
            else iStartBlackY=iPosY;
            // Do the scan through all needed pixels and replace the data with air
            for (int x=0;x<getSliceResolutionX();x++)
                for (int y=iStartBlackY;y<getSliceResolutionY();y++)
                    shTemp[getSliceResolutionX()*y+x]=-1000;
            // Calculate the number of pixels in both directions
            int iPixelSizeX = (int)(dSizeX/(dSliceSizeX/iSliceResolutionX));
            int iPixelSizeY = (int)(dSizeY/(dSliceSizeY/iSliceResolutionY));
            // Calculate Pixel spacing factors
            double dPixelFacX=(double)iResX/(double)(iPixelSizeX);
            double dPixelFacY=(double)iResY/(double)(iPixelSizeY);
            int iOffsetX=0;
            int iOffsetY=0;
            // Calculate the starting point of the replaced data
            int iStartX;
            if (iPosX<0) { iStartX=0;iOffsetX=-iPosX; }
            else iStartX=iPosX;
            // Calculate the end point of the replaced data
            int iEndX;
            if (iPosX+iPixelSizeX>=getSliceResolutionX())
                iEndX=getSliceResolutionX();
            else
                iEndX=iPosX+iPixelSizeX;
            // Calculate the starting point of the replaced data
            int iStartY;
            if (iPosY<0) { iStartY=0;iOffsetY=-iPosY; }
            else iStartY=iPosY;
            // Calculate the end point of the replaced data
            int iEndY;
            if (iPosY+iPixelSizeY>=getSliceResolutionY())
                iEndY=getSliceResolutionY();
            else
                iEndY=iPosY+iPixelSizeY;
            // Do the scan through all needed pixels and replace the data
            for (int x=iStartX;x<iEndX;x++)
                for (int y=iStartY;y<iEndY;y++)
                    shTemp[getSliceResolutionX()*y+x]=data[iResX*(int)(dPixelFacY*(y-iPosY))
                        +(int)(dPixelFacX*(x-iPosX))];
            // If enabled remove the bore by replacing everything <-2000HU with air 
            if (bRemoveBore) {
                // This runs after the paste, so values below -2000 that come from the pasted image
                // are set to air as well.
                for (int x=0;x<getSliceResolutionX();x++) {
                    for (int y=0;y<getSliceResolutionY();y++) {
                        if (shTemp[getSliceResolutionX()*y+x]<-2000) {
                            shTemp[getSliceResolutionX()*y+x]=-1000;
                        }
                    }
                }
            }
            // Create the header
            DICOMHeader dcmH = new DICOMHeader(ctsSlices.get(i).sDICOMFilename);
            
            // The list order is the first slice's instance UID change, then the single series UID
            // change, then one instance change per further slice. The old series UID is read from
            // the header before setSeriesUID overwrites it.
            if (bChangeHeader) {
                // Set the new series number of the slices
                dcmH.setSeriesNumber(iSeriesNumber);
                // Change the series description
                dcmH.appendToSeriesDescription("-CR");
                // Renew the SOP Instance UID
                replaceList.add(dcmH.renewInstanceUID());
                //if this is the first slice add the Series UID change to the List
                if (i==0) replaceList.add(new DICOMReplaceString
                        (Tag.SeriesInstanceUID,VR.UI,dcmH.getSeriesInstanceUID(),sSeriesUID));
                // Set the new Series UID
                dcmH.setSeriesUID(sSeriesUID);
            }
            // Save the header and the data to the directory
            DICOMUtils.saveDICOMHeaderAndData(dcmH,shTemp,sNewDirectory+"/newSlice"+i+".dcm");
        }
        return replaceList;
    }

    /**
     * Read from the first slice's file on each call. An empty volume makes ArrayList.get throw,
     * and a slice without a file name gives JMILException.
     */
    public String getSeriesInstanceUID()
            throws IOException, JMILException {
        if (ctsSlices.get(0).sDICOMFilename!=null) {
            DICOMHeader dcmH = new DICOMHeader(ctsSlices.get(0).sDICOMFilename);
            return dcmH.getSeriesInstanceUID();
        }
        else throw new JMILException("Series Instance UID not available");
    }

    public String getStudyInstanceUID()
                    throws IOException, JMILException{
        if (ctsSlices.get(0).sDICOMFilename!=null) {
            DICOMHeader dcmH = new DICOMHeader(ctsSlices.get(0).sDICOMFilename);
            return dcmH.getStudyInstanceUID();
        }
        else throw new JMILException("Series Instance UID not available");
    }

    public String getFrameOfReferenceUID()
                    throws IOException, JMILException{
        if (ctsSlices.get(0).sDICOMFilename!=null) {
            DICOMHeader dcmH = new DICOMHeader(ctsSlices.get(0).sDICOMFilename);
            return dcmH.getFrameOfReferenceUID();
        }
        else throw new JMILException("FrameOfReference UID not available");
    }

    /**
     * Cut plane 0 returns slice iSlice as stored. Plane 1 fixes column iSlice and plane 2 fixes
     * row iSlice, giving one line per slice in slice order, so iSlice must stay below the bound
     * that getCutPlaneSlices gives for that plane. Any other plane gives null. Example: 512 by 512
     * pixels and 100 slices give 51200 values for plane 1 or 2.
     */
    @Override
    public short[] getCTRawData(int iCutPlane, int iSlice)
            throws IOException,JMILException {
        if (iCutPlane==0) return ctsSlices.get(iSlice).getRawData();
    else if (iCutPlane==1) {
        short[] iTempArray= new short[getSliceResolutionY()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int y=0;y<getSliceResolutionY();y++) {
                iTempArray[i*getSliceResolutionY()+
                  y]=shTempArray[iSlice+y* getSliceResolutionX()];
            }
        }
        return iTempArray;
    }
    else if (iCutPlane==2) {
        short[] iTempArray= new short[getSliceResolutionX()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int p=0;p<getSliceResolutionX();p++) {
                iTempArray[i*getSliceResolutionX()+
                  p]=shTempArray[p+iSlice* getSliceResolutionX()];
            }
        }
        return iTempArray;
    }
    else return null;
}

    /**
     * Slice i lies i thicknesses below vUpperLeft, so z decreases as the index grows. Each offset
     * is truncated toward zero, which puts offsets between -1 and 0 of a step into index 0.
     * Positions outside the volume read as -1000, the value of air.
     */
    @Override
    public short getHUValue(Vector3D Pos) throws JMILException {
        // Get the relative vector between the points
        Vector3D internal = Pos.subtract(vUpperLeft);
        // The data coordinates
        int z = (int)(-internal.getZ()/getSliceThickness());
        int y = (int)(internal.getY()/getPixelSpacingY());
        int x = (int)(internal.getX()/getPixelSpacingX());
        // Check if the coordinates are in data range
        if ( (z<getSliceCount()) && (z>=0) &&
             (y<getSliceResolutionY()) && (y>=0) &&
             (x<getSliceResolutionX()) && (x>=0))
            try { return ctsSlices.get(z).getRawData()
                [(y)*getSliceResolutionX()+x];
            }
            // we will throw!!
            catch (IOException e)
            { throw new JMILException("Could not read the raw slice data.",e); }
        else return -1000;
    }

    /**
     * Takes the first slice in list order for which getDataCoordinates gives non-negative
     * coordinates, and indexes it with that slice's own resolution. This walks the slices for
     * every sample. No match, an empty volume or a read failure all give -1000.
     */
    public short getHUValueEx(Vector3D Pos) throws JMILException {
        int zSliceNr=0;
        Point pt = new Point(-1,-1);
        // find the correct slice
        for (int i=0;i<ctsSlices.size();i++) {
            pt = ctsSlices.get(i).getDataCoordinates(Pos);
            if ((pt.x>=0) && (pt.y>=0))
            {
                zSliceNr=i;
                break;
            }
        }
        if ((pt.x>=0) && (pt.y>=0))
            try {
                return ctsSlices.get(zSliceNr).getRawData()
                    [pt.y* ctsSlices.get(zSliceNr).iSliceResolutionX+pt.x];
            }
            catch (IOException ex) {
                System.out.println("Exception!");
                return -1000;
            }
        else return -1000;
    }

    public static void main(String args[])
            throws IOException, JMILException {
        CTVolume ctv = new CTVolume();
        CTVolume ctv2 = new CTVolume();
        ctv.loadFromDICOMDirectory("/home/jdoe/Desktop/dcmcbctexport/diagnostic CT/100_89_3/SBRT/CT");
        ctv2.loadFromDICOMDirectory("/home/jdoe/Desktop/dcmcbctexport/100_89_3/LIVER_CT/CT");
        ctv.loadRawData();
        ctv2.loadRawData();
        ctv.saveOriginalAndOverlay(ctv2,Vector3D.ZERO,Vector3D.ZERO,"/home/jdoe/test/origgray",
                "/home/jdoe/test/new");
    }

    /**
     * Writes one BMP per axial slice, named sFilename plus a three-digit index, which matches the
     * %03d pattern ffmpeg reads at 4 frames per second. -aspect is width over height in mm, e.g.
     * 500/500 gives 1.0. The command is split on spaces, so sFilename must not contain any. ffmpeg
     * is started but not awaited, so the method can return before the video exists.
     */
    public void saveAsMPEG(int iWindowSize, int iWindowCenter,
            String sFilename) throws IOException, JMILException {
        for (int i=0;i<getSliceCount();i++) {
            BufferedImage image = getCTImage(0, i,
                    iWindowSize, iWindowCenter);
            ImageIO.write(image, "BMP", new File(String.format
                    ("%s%03d.bmp",sFilename,i)));
        }
        // ffmpeg's error output goes to this program's, so that its pipe does not fill up unread
        new ProcessBuilder(("ffmpeg -r 4 -i "+sFilename+
                "%03d.bmp -b 1000000 -aspect "+
                getSliceSizeX()/getSliceSizeY()+" -y "+
                sFilename+".mp4").split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        System.out.println("ffmpeg -r 4 -i "+sFilename+
                "%03d.bmp -b 1000000 -aspect "+
                getSliceSizeX()/getSliceSizeY()+" -y "+
                sFilename+".mp4");
    }

    /**
     * Each frame is the gray slice with ctv, resampled onto this grid, drawn on top in red. The
     * overlay is transparent where ctv is below the window and reaches alpha 0.7 at the window
     * top.
     */
    public void saveOverlayAsMPEG(CTVolume ctv, int iWindowSize, int iWindowCenter,
            String sFilename) throws IOException, JMILException {
        for (int i=0;i<getSliceCount();i++) {
            BufferedImage image1 = getCTImage(0, i,
                    iWindowSize, iWindowCenter);
            BufferedImage image = getCTOverlayImage(ctv, 0, i,
                    iWindowSize, iWindowCenter,1,0,0,0.7f,0);
            Graphics2D g2d = (Graphics2D) image1.getGraphics();
            g2d.drawImage(image, null, 0, 0);
            ImageIO.write(image1, "BMP", new File(String.format
                    ("%s%03d.bmp",sFilename,i)));
        }
        // ffmpeg's error output goes to this program's, so that its pipe does not fill up unread
        new ProcessBuilder(("ffmpeg -r 4 -i "+sFilename+
                "%03d.bmp -aspect "+
                getSliceSizeX()/getSliceSizeY()+" -y "+
                sFilename+".mp4").split(" ")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        System.out.println("ffmpeg -r 4 -i "+sFilename+
                "%03d.bmp -aspect "+
                getSliceSizeX()/getSliceSizeY()+" -y "+
                sFilename+".mp4");
    }

    /**
     * Resamples both volumes onto the same 512 by 512 grid over 500 by 500 mm with 2.5 mm slices,
     * window 2000 and center 0. One JPEG per position is written into sDir1 and sDir2. mkdir
     * creates only the last directory level.
     */
    public void saveOriginalAndOverlay(CTVolume ctv, Vector3D IsoCenter, Vector3D vShift,
            String sDir1, String sDir2, String sFilename)
            throws IOException, JMILException {
        File sd1 =new File(sDir1);
        File sd2 =new File(sDir2);
        sd1.mkdir();
        sd2.mkdir();
        Vector3D vStartCenter = ctsSlices.get(0).getCenter();
        // ctv starts from this volume's first slice centre moved by vShift minus IsoCenter, and
        // its crosshair is drawn at vShift.
        Vector3D vStartCenter2 = ctsSlices.get(0).getCenter().add(vShift.subtract(IsoCenter));
        Vector3D IsoCenterII = Vector3D.ZERO.add(vShift);
        System.out.println(vStartCenter);
        // Frame count from the z extent in 2.5 mm steps. The int counter is compared with the
        // double, so 99 mm gives 40.0 and 40 frames, while 100 mm gives 40.4 and 41 frames.
        double count = (getSizeZ()+1.0)/2.5;
        System.out.println(count);
        for (int i=0;i<count;i++) {
            BufferedImage image1 = getStandardizedCTImage(i,2000,0, IsoCenter,
                    500.0,500.0,2.5,512,512,vStartCenter);
            BufferedImage image = ctv.getStandardizedCTImage(i,2000,0, IsoCenterII,
                    500.0,500.0,2.5,512,512,vStartCenter2);
            ImageIO.write(image1, "JPEG", new File(
                    sDir1+"/"+String.format
                    ("%s%03d.jpeg",sFilename,i)));
            ImageIO.write(image, "JPEG",  new File(sDir2+"/"+String.format
                    ("%s%03d.jpeg",sFilename,i)));
        }        
    }

    public void saveOriginalAndOverlay(CTVolume ctv,
            Vector3D IsoCenter, Vector3D vShift, String sDir1, String sDir2)
            throws IOException, JMILException{
        saveOriginalAndOverlay( ctv,  IsoCenter,  vShift,
             sDir1,  sDir2, "slice-");
    }

    /**
     * Frames are twice the slice width, with the plain slice on the left and ctv on the right, so
     * -aspect is doubled. ctv is drawn in white with alpha equal to its brightness.
     */
    public void saveCTBySideAsMPEG(CTVolume ctv, int iWindowSize, int iWindowCenter,
            String sFilename) throws IOException, JMILException {
        for (int i=0;i<getSliceCount();i++) {
            BufferedImage image1 = getCTImage(0, i,
                    iWindowSize, iWindowCenter);
            BufferedImage image = getCTOverlayImage(ctv, 0, i,
                    iWindowSize, iWindowCenter,1,1,1,1,0);
            BufferedImage image2 =
                    new BufferedImage(2*getSliceResolutionX(),getSliceResolutionY(),
                    BufferedImage.TYPE_INT_RGB);
            Graphics2D g2d = (Graphics2D) image2.getGraphics();
            g2d.drawImage(image1, null, 0, 0);
            g2d.drawImage(image, null, getSliceResolutionX(), 0);
            ImageIO.write(image2, "BMP", new File(String.format
                    ("%s%03d.bmp",sFilename,i)));
        }
        // the error output comes with the standard output, so that neither pipe fills up unread
        Process proc = new ProcessBuilder(("ffmpeg -r 4 -i "+sFilename+
                "%03d.bmp -vcodec flv -aspect "+2*
                getSliceSizeX()/getSliceSizeY()+" -y "+
                sFilename+".flv").split(" ")).redirectErrorStream(true).start();
         BufferedReader stdInput = new BufferedReader(new
             InputStreamReader(proc.getInputStream()));

        BufferedReader stdError = new BufferedReader(new
             InputStreamReader(proc.getErrorStream()));

        // read the output from the command
        String s = null;
        System.out.println("Here is the standard output of the command:\n");
        // Reading to the end blocks until ffmpeg closes its output, normally when it exits. Unlike
        // saveAsMPEG, this method therefore waits for the video.
        while ((s = stdInput.readLine()) != null) {
            System.out.println(s);
        }

        // read any errors from the attempted command
        System.out.println("Here is the standard error of the command (if any):\n");
        // With the error stream merged into the standard output, this reader ends at once.
        while ((s = stdError.readLine()) != null) {
            System.out.println(s);
        }
        System.out.println("ffmpeg -r 20 -i "+sFilename+
                "%03d.bmp -aspect "+
                2*getSliceSizeX()/getSliceSizeY()+" -y "+
                sFilename+".mp4");
    }

    @Override
    public BufferedImage getCTImage(int iCutPlane, int iSlice,
            int iWindowSize, int iWindowCenter)
            throws IOException, JMILException {
        // Calculate the new window center minus half
        // the windows size as a offset for the brightness
        float fWindowSize=iWindowSize;
        // bright maps the window linearly onto 0..1, starting at the center minus half the size.
        // Example: size 400 and center 40 map -160 to 0, 40 to 0.5 and 240 to 1, and values beyond
        // are clamped. The window size must not be zero.
        float fWindowCenterAlt=iWindowCenter-fWindowSize/2;
        BufferedImage image=null;
        if (iCutPlane==0) {
            short[] shTempArray=ctsSlices.get(iSlice).getRawData();
            int [] iTempArray=new int[getSliceResolutionX()*getSliceResolutionY()];
            float bright=0;
            for (int y=0;y<getSliceResolutionY();y++) {
                for (int x=0;x<getSliceResolutionX();x++) {
                    bright=(shTempArray[x+y* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                    if (bright<0) bright=0;
                    if (bright>1) bright=1;
                    // Saturation 0 makes the hue irrelevant, so this is a gray pixel of the given
                    // brightness.
                    iTempArray[getSliceResolutionX()*y+
                      x]=java.awt.Color.HSBtoRGB
                       (1, 0, bright);
                }
            }
            image =
                    new BufferedImage(getSliceResolutionX(),getSliceResolutionY(),
                    BufferedImage.TYPE_INT_RGB);
            image.setRGB(0, 0, getSliceResolutionX(),getSliceResolutionY(),
                    iTempArray, 0, getSliceResolutionX());
        }
    // The plane 1 image is resolution Y wide with one row per slice, and plane 2 uses resolution
    // X. A plane outside 0 to 2 returns null.
    if (iCutPlane==1) {
        int[] iTempArray= new int[getSliceResolutionY()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int y=0;y<getSliceResolutionY();y++) {
                bright=(shTempArray[iSlice+y* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                iTempArray[i*getSliceResolutionY()+
                  y]=java.awt.Color.HSBtoRGB
                   (1, 0, bright);
            }
        }
        image =
                    new BufferedImage(getSliceResolutionY(),getSliceCount(),
                    BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, getSliceResolutionY(),getSliceCount(),
                iTempArray, 0, getSliceResolutionY());
    }
    if (iCutPlane==2) {
        int[] iTempArray= new int[getSliceResolutionX()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int p=0;p<getSliceResolutionX();p++) {
                bright=(shTempArray[p+iSlice* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                iTempArray[i*getSliceResolutionX()+
                  p]=java.awt.Color.HSBtoRGB
                   (1, 0, bright);
            }
        }
        image =
                    new BufferedImage(getSliceResolutionX(),getSliceCount(),
                    BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, getSliceResolutionX(),getSliceCount(),
                iTempArray, 0, getSliceResolutionX());
    }
        return image;
    }

    public BufferedImage getCTImageGray(int iCutPlane, int iSlice,
            int iWindowSize, int iWindowCenter) throws IOException, JMILException {

    // Calculate the new window center minus
    // half the windows size as a offset for the brightness
    float fWindowSize=iWindowSize;
    float fWindowCenterAlt=iWindowCenter-fWindowSize/2;

    BufferedImage image=null;
    if (iCutPlane==0) {
        short[] shTempArray=ctsSlices.get(iSlice).getRawData();
        byte[] iTempArray = new byte[getSliceResolutionX()*getSliceResolutionY()];
        float bright=0;
            for (int y=0;y<getSliceResolutionY();y++) {
                for (int x=0;x<getSliceResolutionX();x++) {
                    bright=(shTempArray[x+y* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                    if (bright<0) bright=0;
                    if (bright>1) bright=1;
                    if (y==256) System.out.println(bright+
                             "="+(byte)(bright*255));
                    // Values above 127 wrap to negative bytes, but a TYPE_BYTE_GRAY raster reads
                    // its bytes unsigned, so bright 1 becomes gray level 255 and bright 0.5
                    // becomes 127.
                    iTempArray[getSliceResolutionX()*y+x]=(byte)(bright*255);
                }
            }
            image =
                    new BufferedImage(getSliceResolutionX(),getSliceResolutionY(),
                    BufferedImage.TYPE_BYTE_GRAY);
            WritableRaster wr=image.getRaster();
            wr.setDataElements(0, 0,
                    getSliceResolutionX(), getSliceResolutionY(),iTempArray);

        }

    if (iCutPlane==1) {
        byte[] iTempArray= new byte[getSliceResolutionY()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int y=0;y<getSliceResolutionY();y++) {
                bright=(shTempArray[iSlice+y* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                iTempArray[i*getSliceResolutionY()+
                  y]=(byte)(bright*255);
            }
        }
        image =
                    new BufferedImage(getSliceResolutionY(),getSliceCount(),
                    BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wr=image.getRaster();
        wr.setDataElements(0, 0, getSliceResolutionY(), getSliceCount(),iTempArray);
    }
    if (iCutPlane==2) {
        byte[] iTempArray= new byte[getSliceResolutionX()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int p=0;p<getSliceResolutionX();p++) {
                bright=(shTempArray[p+iSlice* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                iTempArray[i*getSliceResolutionX()+
                  p]=(byte)(bright*255);
            }
        }
        image =
                    new BufferedImage(getSliceResolutionX(),getSliceCount(),
                    BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wr=image.getRaster();
        wr.setDataElements(0, 0, getSliceResolutionX(), getSliceCount(),iTempArray);
    }
        return image;
    }

    /**
     * Resamples this volume onto a grid that need not match its own. The given size over the given
     * resolution sets the spacing, e.g. 500 mm over 512 pixels gives 0.9766 mm, and slice iSlice
     * lies iSlice thicknesses below vStartCenter.
     */
    public BufferedImage getStandardizedCTImage(int iSlice, int iWindowSize,
        int iWindowCenter, Vector3D vIso, double dSliceSizeXP, double dSliceSizeYP,
        double dSliceThicknessP, int iSliceResolutionXP, int iSliceResolutionYP,
        Vector3D vStartCenter) throws IOException, JMILException {

    // Calculate the new window center minus
    // half the windows size as a offset for the brightness
    float fWindowSize=iWindowSize;
    float fWindowCenterAlt=iWindowCenter-fWindowSize/2;

    double dPixelSpacingX=dSliceSizeXP/iSliceResolutionXP;
    double dPixelSpacingY=dSliceSizeYP/iSliceResolutionYP;

    // Centre of the top-left output pixel of slice iSlice: half a pixel in from the corner, which
    // lies half the slice size away from vStartCenter.
    Vector3D vTopLeft = vStartCenter.add(new Vector3D(
         dPixelSpacingX/2-dSliceSizeXP/2,
         dPixelSpacingY/2-dSliceSizeYP/2,
        -dSliceThicknessP*iSlice));

    // The same corner at slice 0, used as the origin for turning vIso into output indices.
    Vector3D vTopLeftB = vStartCenter.add(new Vector3D(
         dPixelSpacingX/2-dSliceSizeXP/2,
         dPixelSpacingY/2-dSliceSizeYP/2,
         0));

    // Get the relative vector between the points
    Vector3D internal = vIso.subtract(vTopLeftB);

    // The data coordinates
    int cz = (int)(-internal.getZ()/dSliceThicknessP);
    int cy = (int)(internal.getY()/dPixelSpacingY);
    int cx = (int)(internal.getX()/dPixelSpacingX);
    System.out.println("Isocenter at Slice:" + cz);

    BufferedImage image=null;

        byte[] iTempArray = new byte[iSliceResolutionXP*iSliceResolutionYP];
        float bright=0;
            for (int y=0;y<iSliceResolutionYP;y++) {
                for (int x=0;x<iSliceResolutionXP;x++) {
                Vector3D vPos = vTopLeft.add(new Vector3D
                        (dPixelSpacingX*x,dPixelSpacingY*y,0) );
                if ((x == y) && (x==256)) System.out.println(vPos);
                // Each sample searches the slices through getHUValueEx, so the cost grows with the
                // slice count times the output pixel count.
                bright=(getHUValueEx(vPos)-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                // Draw a dashed crosshair through the isocenter
                if ((cz==iSlice) && (cy==y)) {
                if (x%2==0) bright=0f;
                else bright=1f;
                }
                if ((cz==iSlice) && (cx == x)) {
                    if (y%2==0) bright=0f;
                    else bright=1f;
                    }
                // The isocenter pixel alternates with slice parity, so it shows on every slice and
                // not only on the slice holding vIso. It is set last and overrides the row and
                // column dashes there.
                if ((cx == x) && (cy==y)) {
                    if (iSlice%2==0) bright=0f;
                    else bright=1f;
                    }
                iTempArray[iSliceResolutionXP*y+x]=(byte)(bright*255);
            }
            image =
                    new BufferedImage(iSliceResolutionXP,iSliceResolutionYP,
                    BufferedImage.TYPE_BYTE_GRAY);
            WritableRaster wr=image.getRaster();
            wr.setDataElements(0, 0,iSliceResolutionXP, iSliceResolutionYP,iTempArray);

        }

        return image;
    }
    
    /**
     * Uses the same windowing as getCTImageGray. The crosshair at vIso is located on this volume's
     * own grid and drawn only in cut plane 0.
     */
    public BufferedImage getCTImageGrayCrosshair(int iCutPlane, int iSlice,
            int iWindowSize, int iWindowCenter, Vector3D vIso)
            throws IOException, JMILException  {
    // Calculate the new window center minus
    // half the windows size as a offset for the brightness
    float fWindowSize=iWindowSize;
    float fWindowCenterAlt=iWindowCenter-fWindowSize/2;

    // Get the relative vector between the points
    Vector3D internal = vIso.subtract(vUpperLeft);
    // The data coordinates
    int cz = (int)(-internal.getZ()/getSliceThickness());
    int cy = (int)(internal.getY()/getPixelSpacingY());
    int cx = (int)(internal.getX()/getPixelSpacingX());
    System.out.println("cz" + cz);
    BufferedImage image=null;

    if (iCutPlane==0) {
        short[] shTempArray=ctsSlices.get(iSlice).getRawData();
        byte[] iTempArray = new byte[getSliceResolutionX()*getSliceResolutionY()];
        float bright=0;
            for (int y=0;y<getSliceResolutionY();y++) {
                for (int x=0;x<getSliceResolutionX();x++) {
                    bright=(shTempArray[x+y* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                    if (bright<0) bright=0;
                    if (bright>1) bright=1;
                    if ((cz==iSlice) && (cy==y)) {
                    if (x%2==0) bright=0f;
                    else bright=1f;
                    }
                    if ((cz==iSlice) && (cx == x)) {
                        if (y%2==0) bright=0f;
                        else bright=1f;
                        }
                    if ((cx == x) && (cy==y)) {
                        if (iSlice%2==0) bright=0f;
                        else bright=1f;
                        }
                    
                    iTempArray[getSliceResolutionX()*y+x]=
                            (byte)(bright*255);
                }
            }
            image =
                    new BufferedImage(getSliceResolutionX(),
                                      getSliceResolutionY(),
                                      BufferedImage.
                                      TYPE_BYTE_GRAY);
            WritableRaster wr=image.getRaster();
            wr.setDataElements(0, 0,getSliceResolutionX(), getSliceResolutionY(),iTempArray);

        }

    if (iCutPlane==1) {
        byte[] iTempArray= new byte[getSliceResolutionY()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int y=0;y<getSliceResolutionY();y++) {
                bright=(shTempArray[iSlice+y* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                iTempArray[i*getSliceResolutionY()+
                  y]=(byte)(bright*255);
            }
        }
        image =
                    new BufferedImage(getSliceResolutionY(),getSliceCount(),
                    BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wr=image.getRaster();
        wr.setDataElements(0, 0, getSliceResolutionY(), getSliceCount(),iTempArray);
    }
    if (iCutPlane==2) {
        byte[] iTempArray= new byte[getSliceResolutionX()*getSliceCount()];
        float bright=0;
        for (int i=0;i<getSliceCount();i++) {
            short[] shTempArray=ctsSlices.get(i).getRawData();
            for (int p=0;p<getSliceResolutionX();p++) {
                bright=(shTempArray[p+iSlice* getSliceResolutionX()]-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
                iTempArray[i*getSliceResolutionX()+
                  p]=(byte)(bright*255);
            }
        }
        image =
                    new BufferedImage(getSliceResolutionX(),getSliceCount(),
                    BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wr=image.getRaster();
        wr.setDataElements(0, 0, getSliceResolutionX(), getSliceCount(),iTempArray);
    }
        return image;
    }

    /**
     * Samples ctv at the world position of each pixel of this volume's grid, so ctv is resampled
     * onto this geometry. The colour is r, g, b scaled by brightness, and alpha runs linearly from
     * ab at the window bottom to a at the top. All five values must lie in 0..1, as the float
     * Color constructor requires. Example: a 0.7, ab 0 and brightness 0.5 give alpha 0.35.
     */
    @Override
    public BufferedImage getCTOverlayImage(CTImageSource ctv, int iCutPlane, int iSlice,
            int iWindowSize, int iWindowCenter, float r, float g, float b,float a, float ab)
            throws IOException, JMILException {
        float fWindowSize=iWindowSize;
        float fWindowCenterAlt=iWindowCenter-fWindowSize/2;

        BufferedImage image=null;
    if (iCutPlane==0) {
        int[] iTempArray= new int[getSliceResolutionX()*getSliceResolutionY()];
        float bright=0;
        for (int y=0;y< getSliceResolutionY();y++)
              for (int x=0;x<getSliceResolutionX();x++) {
                  Vector3D pos = new Vector3D(x*getPixelSpacingX(),
                          y*getPixelSpacingY(),-iSlice*getSliceThickness()).add(vUpperLeft);
                  bright=(ctv.getHUValue(pos)-fWindowCenterAlt)/fWindowSize;
                  if (bright<0) bright=0;
                  if (bright>1) bright=1;
                  iTempArray[getSliceResolutionX()*y+x]=
                          new java.awt.Color(r*bright,g*bright,b*bright,ab+(a-ab)*bright).getRGB();
                }
           image =
                    new BufferedImage(getSliceResolutionX(),getSliceResolutionY(),
                    BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, getSliceResolutionX(),getSliceResolutionY(),
                    iTempArray, 0, getSliceResolutionX());
        }
    if (iCutPlane==1) {
          int[] iTempArray= new int[getSliceResolutionY()*getSliceCount()];
          float bright=0;
          for (int i=0;i<getSliceCount();i++)
            for (int y=0;y<getSliceResolutionY();y++) {
                // Plane 1 fixes x at column iSlice and plane 2 fixes y at row iSlice, matching
                // getCTRawData.
                Vector3D pos = new Vector3D(iSlice*getPixelSpacingX(),
                          y*getPixelSpacingY(),-i*getSliceThickness()).add(vUpperLeft);
                bright=(ctv.getHUValue(pos)-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
          iTempArray[i*getSliceResolutionY()+
                             y]=new java.awt.Color(r*bright,g*bright,b*bright,ab+(a-ab)*bright).getRGB();
                    }
            image =
            new BufferedImage(getSliceResolutionY(),getSliceCount(),
                    BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, getSliceResolutionY(),getSliceCount(),
                    iTempArray, 0, getSliceResolutionY());
        }
    if (iCutPlane==2) {
                  int[] iTempArray= new int[getSliceResolutionX()*getSliceCount()];
                  float bright=0;
                  for (int i=0;i<getSliceCount();i++)
                    for (int p=0;p<getSliceResolutionX();p++) {
                        Vector3D pos = new Vector3D(p*getPixelSpacingX(),
                                  iSlice*getPixelSpacingY(),-i*getSliceThickness()).add(vUpperLeft);
                        bright=(ctv.getHUValue(pos)-fWindowCenterAlt)/fWindowSize;
                        if (bright<0) bright=0;
                        if (bright>1) bright=1;
                        iTempArray[i*getSliceResolutionX()+
                          p]=new java.awt.Color(r*bright,g*bright,b*bright,ab+(a-ab)*bright).getRGB();
                }
            image =
                    new BufferedImage(getSliceResolutionX(),getSliceCount(),
                    BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, getSliceResolutionX(),getSliceCount(),
                    iTempArray, 0, getSliceResolutionX());
        }
        return image;
    }

    public BufferedImage getCTOverlayImageGray(CTImageSource ctv, int iCutPlane, int iSlice,
            int iWindowSize, int iWindowCenter, float r, float g, float b,float a,float ab)
            throws IOException, JMILException {
        return getCTOverlayImageGray(ctv, Vector3D.ZERO, iCutPlane,
                iSlice, iWindowSize, iWindowCenter, r, g, b, a, ab);
    }

    /**
     * vShift is added to every sample position in ctv, which moves ctv relative to this volume's
     * grid.
     */
    public BufferedImage getCTOverlayImageGray(CTImageSource ctv, Vector3D vShift,
            int iCutPlane, int iSlice, int iWindowSize, int iWindowCenter,
            float r, float g, float b, float a, float ab) throws IOException, JMILException {
        float fWindowSize=iWindowSize;
        float fWindowCenterAlt=iWindowCenter-fWindowSize/2;

        BufferedImage image=null;
    if (iCutPlane==0) {
        byte[] iTempArray= new byte[getSliceResolutionX()*getSliceResolutionY()];
        float bright=0;
        for (int y=0;y< getSliceResolutionY();y++)
              for (int x=0;x<getSliceResolutionX();x++) {
                  Vector3D pos = new Vector3D(x*getPixelSpacingX(),
                          y*getPixelSpacingY(),-iSlice*getSliceThickness()).add(vUpperLeft).add(vShift);
                  bright=(ctv.getHUValue(pos)-fWindowCenterAlt)/fWindowSize;
                  if (bright<0) bright=0;
                  if (bright>1) bright=1;
                  iTempArray[getSliceResolutionX()*y+x]=(byte)(bright*255);
                }
           image =
                    new BufferedImage(getSliceResolutionX(),getSliceResolutionY(),
                    BufferedImage.TYPE_BYTE_GRAY);
        WritableRaster wr=image.getRaster();
           wr.setDataElements(0, 0,getSliceResolutionX(), getSliceResolutionY(),iTempArray);
        }
    if (iCutPlane==1) {
          byte[] iTempArray= new byte[getSliceResolutionY()*getSliceCount()];
          float bright=0;
          for (int i=0;i<getSliceCount();i++)
            for (int y=0;y<getSliceResolutionY();y++) {
                Vector3D pos = new Vector3D(iSlice*getPixelSpacingX(),
                          y*getPixelSpacingY(),-i*getSliceThickness()).add(vUpperLeft).add(vShift);
                bright=(ctv.getHUValue(pos)-fWindowCenterAlt)/fWindowSize;
                if (bright<0) bright=0;
                if (bright>1) bright=1;
          iTempArray[i*getSliceResolutionY()+
                             y]=(byte)(bright*255);
                    }
            image =
            new BufferedImage(getSliceResolutionY(),getSliceCount(),
                    BufferedImage.TYPE_BYTE_GRAY);
            WritableRaster wr=image.getRaster();
            wr.setDataElements(0, 0,getSliceResolutionY(), getSliceCount(),iTempArray);
        }
    if (iCutPlane==2) {
                  byte[] iTempArray= new byte[getSliceResolutionX()*getSliceCount()];
                  float bright=0;
                  for (int i=0;i<getSliceCount();i++)
                    for (int p=0;p<getSliceResolutionX();p++) {
                        Vector3D pos = new Vector3D(p*getPixelSpacingX(),
                                  iSlice*getPixelSpacingY(),-i*getSliceThickness()).add(vUpperLeft).add(vShift);
                        bright=(ctv.getHUValue(pos)-fWindowCenterAlt)/fWindowSize;
                        if (bright<0) bright=0;
                        if (bright>1) bright=1;
                        iTempArray[i*getSliceResolutionX()+
                          p]=(byte)(bright*255);
                }
            image =
                    new BufferedImage(getSliceResolutionX(),getSliceCount(),
                    BufferedImage.TYPE_BYTE_GRAY);
            WritableRaster wr=image.getRaster();
            wr.setDataElements(0, 0,getSliceResolutionX(), getSliceCount(),iTempArray);
        }
        return image;
    }

    /**
     * Physical width over height of each cut plane's image. The z extent is slice count times
     * thickness, e.g. 100 × 2.5 = 250, so a 500 mm slice gives 2.0 for planes 1 and 2.
     */
    @Override
    public double[] getAspectRatios() {
        double[] dAspectRatios = new double[3];
        dAspectRatios[0]=dSliceSizeX/dSliceSizeY;
        dAspectRatios[1]=dSliceSizeY/(getSliceCount()*getSliceThickness());
        dAspectRatios[2]=dSliceSizeX/(getSliceCount()*getSliceThickness());
        return dAspectRatios;
    }
    
    /**
     * Measured from the top face of the first slice to the bottom face of the last, using the
     * first slice's thickness for both. Example: upper z 0 and -97.5 with thickness 2.5 give 1.25
     * - (-98.75) = 100. The first slice must have the highest z, and an empty volume throws.
     */
    public double getSizeZ() {
        return ctsSlices.get(0).vUpperLeft.getZ()+ctsSlices.get(0).dSliceThickness/2-
                (ctsSlices.get(ctsSlices.size()-1).vUpperLeft.getZ()-ctsSlices.get(0).dSliceThickness/2);
    }

    /**
     * Upper bounds for iSlice in cut planes 0, 1 and 2. Plane 1 fixes a column and plane 2 a row,
     * so their bounds are the X and Y resolutions.
     */
    @Override
    public int[] getCutPlaneSlices() {
       int[] iSliceMaxs = new int[3];
       iSliceMaxs[0]=getSliceCount();
       iSliceMaxs[1]=getSliceResolutionX();
       iSliceMaxs[2]=getSliceResolutionY();
       return iSliceMaxs;
    }

    /**
     * Slice i covers the open interval of one thickness centred on its upper-left z. A position
     * exactly on a boundary, or outside all slices, gives -1, and overlapping slices go to the
     * lower index.
     */
    public int getSliceNrFromPos(Vector3D vPos) {
        for (int i=0;i<ctsSlices.size();i++) {
            //TODO: look for uncertainties!
            if ((ctsSlices.get(i).vUpperLeft.getZ()+ctsSlices.get(i).dSliceThickness/2)>
                    vPos.getZ() && (ctsSlices.get(i).vUpperLeft.getZ()-
                                    ctsSlices.get(i).dSliceThickness/2)<
                    vPos.getZ()) return i;
        }
        return -1;
    }

    @Override
    public Vector3D getUpperLeft() {
        return vUpperLeft;
    }

    @Override
    public double getSliceThickness() {
        return dSliceThickness;
    }

    /**
     * Before a successful load both size and resolution are 0, so the result is NaN.
     */
    @Override
    public double getPixelSpacingX() {
        return dSliceSizeX/iSliceResolutionX;
    }

    @Override
    public double getPixelSpacingY() {
        return dSliceSizeY/iSliceResolutionY;
    }

    @Override
    public int getSliceResolutionX() {
        return iSliceResolutionX;
    }

    @Override
    public int getSliceResolutionY() {
        return iSliceResolutionY;
    }

    @Override
    public double getSliceSizeX() {
        return dSliceSizeX;
    }

    @Override
    public double getSliceSizeY() {
        return dSliceSizeY;
    }

    @Override
    public int getSliceCount() {
        return ctsSlices.size();
    }

    /**
     * Measures the volume of an entire anatomical structure
     * that has on overall higher density than it's surrounding.
     * Works by defining a 3D rectangle with a given threshold
     * value for the Hounsfield Unit test
     * @param vStartPoint The start point
     * @param vEndPoint The end point
     * @param iThreshold The threshold in Hounsfield Unit
     * @return The volume of all structures in the rectangle that
     * have a Hounsfield Unit density at or above #iThreshold
     */
 	public double meassureVolumebyThreshold(Vector3D vStartPoint, Vector3D vEndPoint,
                short iThreshold) throws JMILException,IOException {
            //Throw exception if start or end point are in the same plane
            if (vStartPoint.getX()==vEndPoint.getX()) throw new JMILException("No rectangle defined");
            if (vStartPoint.getY()==vEndPoint.getY()) throw new JMILException("No rectangle defined");
            if (vStartPoint.getZ()==vEndPoint.getZ()) throw new JMILException("No rectangle defined");
            // Boundaries of the z axis in the slice dimension
            double dZMin = getUpperLeft().getZ()-
                    getSliceThickness()*ctsSlices.size();
            // Boundaries of the image dimensions
            double dXMax = getUpperLeft().getX()+getSliceSizeX();
            // The box may touch these limits but not cross them. In z the volume runs from
            // vUpperLeft down by count thicknesses, e.g. 40 slices of 2.5 starting at 0 reach
            // -100.
            double dYMax = getUpperLeft().getY()+getSliceSizeY();
            // check if start and end are in the boundaries of the image in z direction
            if ((vStartPoint.getZ()<dZMin) || (vStartPoint.getZ()>getUpperLeft().getZ()) ||
                (vEndPoint.getZ()<dZMin) || (vEndPoint.getZ()>getUpperLeft().getZ())) 
                throw new JMILException("Out of bounds");
            // check if start and end are in the boundaries of the image in x & y directions
            else if ( (vStartPoint.getX()<getUpperLeft().getX()) || (
                      vStartPoint.getX()>dXMax)||
                   (vEndPoint.getX()<getUpperLeft().getX()) || (
                    vEndPoint.getX()>dXMax) )
                throw new JMILException("Out of bounds");
            else if ((vStartPoint.getY()<getUpperLeft().getY()) ||
                (vStartPoint.getY()>dYMax) ||
                   (vEndPoint.getY()<getUpperLeft().getY()) ||
               (vEndPoint.getY()>dYMax) )
                throw new JMILException("Out of bounds");
            else {
                // Define the overall boundaries
                double dRectXMin; // minimun  & max X value
                double dRectXMax;
                double dRectYMin; // minimun  & max Y value
                double dRectYMax;
                double dRectZMin; // minimun  & max Z value
                double dRectZMax;
                // Find and set x min & max
                if (vStartPoint.getX()<vEndPoint.getX()) {
                    dRectXMin = vStartPoint.getX();
                    dRectXMax = vEndPoint.getX();
                } else {
                    dRectXMin = vEndPoint.getX();
                    dRectXMax = vStartPoint.getX();
                }
                // Find and set y min & max
                if (vStartPoint.getY()<vEndPoint.getY()) {
                    dRectYMin = vStartPoint.getY();
                    dRectYMax = vEndPoint.getY();
                } else {
                    dRectYMin = vEndPoint.getY();
                    dRectYMax = vStartPoint.getY();
                }
                // Find and set z min & max
                if (vStartPoint.getZ()<vEndPoint.getZ()) {
                    dRectZMin = vStartPoint.getZ();
                    dRectZMax = vEndPoint.getZ();
                } else {
                    dRectZMin = vEndPoint.getZ();
                    dRectZMax = vStartPoint.getZ();
                }
                // Find and set ending and starting indices (inclusive; a box face on the
                // volume's lower or right border ends in the last slice, column or row)
                int iZEnd   = Math.min((int)((getUpperLeft().getZ()-dRectZMin)/getSliceThickness()),getSliceCount()-1);
                // Slice indices count down from the top, so the highest z of the box gives the
                // first slice. Example: top 0, thickness 2.5 and a box from -10 to -2 give 2/2.5 =
                // 0.8 and 10/2.5 = 4, truncated to slices 0 through 4.
                int iZStart = (int)((getUpperLeft().getZ()-dRectZMax)/getSliceThickness());
                int iXStart = (int)((dRectXMin-getUpperLeft().getX())/getPixelSpacingX());
                int iXEnd   = Math.min((int)((dRectXMax-getUpperLeft().getX())/getPixelSpacingX()),getSliceResolutionX()-1);
                int iYStart = (int)((dRectYMin-getUpperLeft().getY())/getPixelSpacingY());
                int iYEnd   = Math.min((int)((dRectYMax-getUpperLeft().getY())/getPixelSpacingY()),getSliceResolutionY()-1);
                double dVolume=0;
                for (int i=iZStart;i<=iZEnd;i++)
                    {
                        short[] shTempArray=ctsSlices.get(i).getRawData();
                        for (int x=iXStart;x<=iXEnd;x++)
                        {
                            for (int y=iYStart;y<=iYEnd;y++)
                            {
                                // Each voxel at or above the threshold adds its full volume, even
                                // when the box covers only part of it. Example: 0.9766 by 0.9766
                                // by 2.5 mm gives about 2.384 cubic mm per voxel.
                                if (shTempArray[x+y* getSliceResolutionX()]>=iThreshold)
                                    dVolume+=getPixelSpacingX()*getPixelSpacingY()*getSliceThickness();
                            }
                         }
                    }
                return dVolume;
            }
	}
}
