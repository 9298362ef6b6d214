package jmil.visionrt;

import java.io.File;
import java.io.IOException;
import java.util.Scanner;
import java.util.StringTokenizer;

import jmil.utils.JMILException;

/**
 * Handles of VisionRT Data Point Info (Information relative to one data point of VisionRT)
 */
public class VisionRTDataPointInfo implements Comparable<VisionRTDataPointInfo>{

    /**
     * Object file that shares the info file name up to its last "_".
     */
    String sObjFilename;
    /**
     * Sentinel value. A file without "Elapsed Time" is rejected.
     */
    double dTime = -1000;
    boolean bXRayState;
    int iImageNumber;

    /**
     * Load Data Point info from VisionRT Info File
     * @param sInfoFilename VisionRT Info Filename
     * @throws IOException Error reading info file
     * @throws JMILException Error reading info file
     */
    public void loadFromInfoFile(String sInfoFilename) throws IOException, JMILException {
        Scanner scan;
        String key;
        int xray;
        StringTokenizer st;
        String data = "";

        try {
            scan = new Scanner(new File(sInfoFilename));
        } catch (IOException ex) {
            throw new IOException("Info Filenme not Found:" + sInfoFilename, ex);
        }

        while (scan.hasNext()) {
            data += "\n" + scan.nextLine();
        }
        // Newlines and ":" both split tokens, so a value is the token after its key, and a value
        // holding ":" would be cut.
        st = new StringTokenizer(data, "\n:", false);

        while (st.hasMoreTokens()) {
            key = st.nextToken().trim();
            // Any number that does not parse makes the whole file count as corrupted.
            try {
                if (key.equals("Current Image")) {
                    iImageNumber = Integer.parseInt(st.nextToken().trim());
                }
                if (key.equals("Elapsed Time")) {
                    dTime = Double.parseDouble(st.nextToken().trim());
                }
                if (key.equals("XRay State")) {
                    xray = Integer.parseInt(st.nextToken().trim());
                    // Any XRay value other than 1 means off.
                    if (xray == 1) {
                        bXRayState = true;
                    } else {
                        bXRayState = false;
                    }
                }
            } catch (NumberFormatException e) {
                throw new JMILException("VisionRT Info File Corrupted: " + sInfoFilename, e);
            }
        }

        scan.close();

        if (dTime == -1000) {
            throw new JMILException("VisionRT Info File Corrupted: " + sInfoFilename);
        }


        // E.g. "frame_01_info.txt" gives "frame_01.obj". A name without "_" throws
        // StringIndexOutOfBoundsException.
        sObjFilename = sInfoFilename.substring(0, sInfoFilename.lastIndexOf("_")) + ".obj";


    }

    /**
     * Set time of data point
     * @param dTimeP Elapsed time of the data point
     */
    void setTime(double dTimeP) {
        dTime = dTimeP;
    }


    @Override
    public int compareTo(VisionRTDataPointInfo vrtDPI){
        // Orders points by image number, ascending.
        return iImageNumber - vrtDPI.iImageNumber;
    }
}
