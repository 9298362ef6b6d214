/*
 * Holds one slice's size, spacing, position, orientation, timing and file name as public fields,
 * with a natural order so slices can be sorted.
 */
package jmil.dicom;

import org.apache.commons.math.geometry.Vector3D;

public class DICOMSliceInformation implements Comparable<DICOMSliceInformation> {

    public int iColumns;
    public int iRows;
    public double[] dPixelSpacing;
    public double dSliceThickness;
    /**
     * Defaults to 0, so slices that never set it tie on time and are ordered by slice location.
     */
    public double dMidScanTime = 0;
    public double dSliceLocation;
    public int iAcquisitionNumber;
    public Vector3D vUpperLeftPositon;
    public Vector3D vImagePositionPatient;
    public Vector3D vImageOrientationPatientX;
    public Vector3D vImageOrientationPatientY;
    public String sFilename;

    /**
     * Orders by acquisition number, then mid scan time, then slice location.
     */
    @Override
    public int compareTo(DICOMSliceInformation o) {
        if (this.iAcquisitionNumber < o.iAcquisitionNumber) {
            return -1;
        } else if (this.iAcquisitionNumber > o.iAcquisitionNumber) {
            return 1;
        } else if (this.iAcquisitionNumber == o.iAcquisitionNumber) {
            if (this.dMidScanTime < o.dMidScanTime) {
                return -1;
            } else if (this.dMidScanTime > o.dMidScanTime) {
                return 1;
            } else if (this.dMidScanTime == o.dMidScanTime) {
                if (this.dSliceLocation < o.dSliceLocation) {
                    return -1;
                } else if (this.dSliceLocation > o.dSliceLocation) {
                    return 1;
                }
            }
        }
        //else:
        return 0;

    }
}
