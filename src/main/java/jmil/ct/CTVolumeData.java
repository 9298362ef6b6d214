package jmil.ct;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jmil.dicom.DICOMHeader;
import jmil.dicom.DICOMSliceInformation;
import jmil.dicom.DICOMUtils;
import jmil.utils.JMILException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomOutputStream;
import org.dcm4che2.util.UIDUtils;

/**
 * Stores the image data of a CT volume and can load it from and save it
 * as a DICOM series.
 *
 */
public class CTVolumeData{
	public Vector3D m_vOriginPosition = Vector3D.ZERO;	// Origin of the volume positions
	public Vector3D m_vCurrentPosition = Vector3D.ZERO;	// The current position of the volume on the table
	public Vector3D m_vCenterOfMass = Vector3D.ZERO;	// The center of mass of the phantom model
	
	/**
	 * The list index equals the voxel value written by FillVolumeWithIndSphere; entry 0 is a
	 * placeholder and stored positions are one-based.
	 */
	ArrayList<ShortVector> m_sLookUpList = new ArrayList<ShortVector>(); // Lookup list of the voxel positions by their index value

	public short[][][] m_dRawData = null;	// Stores the raw image data
	public double m_dSizeX = 0;				// Size of the volume in mm
	public double m_dSizeY = 0;				// Size of the volume in mm
	public double m_dSizeZ = 0;				// Size of the volume in mm
	public int m_iSizeX = 0;				// Number of pixels of the volume
	public int m_iSizeY = 0;				// Number of pixels of the volume
	public int m_iSizeZ = 0;				// Number of pixels of the volume
	Map<Double, String> SPosFilename = new HashMap<Double, String>(); // Contains the mapping of the image locations to the filenames
	double m_dMMPPX = 0;					// Stores the milimeters per pixel for easy calculation
	double m_dMMPPY = 0;					// Stores the milimeters per pixel for easy calculation
	double m_dMMPPZ = 0;					// Stores the milimeters per pixel for easy calculation

	/**
	 * Returns the value of the volume at the specified position.
	 */
	public short getValue(int iX, int iY, int iZ) {
		return  m_dRawData[iX][iY][iZ];
	}

	/**
	 * Sets the size of the volume.
	 * @param iSizeX Size in x in pixel.
	 * @param iSizeY Size in y in pixel.
	 * @param iSizeZ Size in z in pixel.
	 * @param dSizeX Size in x in mm.
	 * @param dSizeY Size in y in mm.
	 * @param dSizeZ Size in z in mm.
	 */
	public void SetDimensions(int iSizeX, int iSizeY, int iSizeZ, double dSizeX, double dSizeY, double dSizeZ) {
		// A new volume starts at -1000, the same value GetDensity returns outside the volume.
		m_dRawData = new short[iSizeX][iSizeY][iSizeZ];
		for (int x=0; x<iSizeX; x++) {
			for (int y=0; y<iSizeY; y++) {
				for (int z=0; z<iSizeZ; z++) {
					m_dRawData[x][y][z] = -1000;
				}
			}
		}
		m_iSizeX = iSizeX;
		m_iSizeY = iSizeY;
		m_iSizeZ = iSizeZ;
		m_dSizeX = dSizeX;
		m_dSizeY = dSizeY;
		m_dSizeZ = dSizeZ;
		// Millimetres per voxel; e.g. 250 mm over 500 pixels gives 0.5 mm.
		m_dMMPPX = dSizeX / iSizeX;
		m_dMMPPY = dSizeY / iSizeY;
		m_dMMPPZ = dSizeZ / iSizeZ;
	}
	
	/**
	 * Returns the density/HU of the current volume at the provided coordinates.
	 * @param vPoint Position to get the density at.
	 * @return The density/HU value.
	 */
	public short GetDensity(Vector3D vPoint) {
		Vector3D vOwnSystem = vPoint.subtract(m_vCurrentPosition);
		// The explicit negative checks are needed because the int cast below would truncate values
		// between -1 and 0 to index 0.
		if (vOwnSystem.getX()<0.0 || (vOwnSystem.getX()/m_dMMPPX)>=m_iSizeX ||
			vOwnSystem.getY()<0.0 || (vOwnSystem.getY()/m_dMMPPY)>=m_iSizeY ||
			vOwnSystem.getZ()<0.0 || (vOwnSystem.getZ()/m_dMMPPZ)>=m_iSizeZ)
			return -1000;
		
		return  m_dRawData[(int) (vOwnSystem.getX()/m_dMMPPX)][(int) (vOwnSystem.getY()/m_dMMPPY)][(int) (vOwnSystem.getZ()/m_dMMPPZ)];
	}
	
	/**
	 * Returns the slice position used by scanning in this volume.
	 * @param vPoint World coordinates of the point.
	 * @return The slice position.
	 */
	public double GetSlicePos(Vector3D vPoint) {
		Vector3D vOwnSystem = vPoint.subtract(m_vCurrentPosition);
		return  vOwnSystem.getZ();
	}
	
	/**
	 * Fills the volumes with a solid sphere with value 40.
	 * @param vPosition Position in world coordinates.
	 * @param dRadius Radius of the sphere in mm.
	 */
	public void FillVolumeWithSphere(Vector3D vPosition, double dRadius) {
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					// Distance is taken to the voxel corner in volume coordinates;
					// m_vCurrentPosition is not applied.
					Vector3D vCurrentPos = SetVector(x*m_dMMPPX, y*m_dMMPPY, z*m_dMMPPZ);
					if (Vector3D.distance(vPosition, vCurrentPos)<dRadius) {
						m_dRawData[x][y][z] = 40;
					}
				}
			}
		}
	}
	
	/**
	 * Fills the volumes with a solid sphere with increasing numbers
	 * starting at 1.
	 * @param vPosition Position in world coordinates.
	 * @param dRadius Radius of the sphere in mm.
	 */
	public void FillVolumeWithIndSphere(Vector3D vPosition, double dRadius) {
		int iHUInd = 0;
		// Indices line up with voxel values only when the list is empty on entry, since add(index,
		// ...) inserts.
		m_sLookUpList.add(0, new ShortVector(0,0,0));
		
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					Vector3D vCurrentPos = SetVector(x*m_dMMPPX, y*m_dMMPPY, z*m_dMMPPZ);
					if (Vector3D.distance(vPosition, vCurrentPos)<dRadius) {
						// Only voxels with all even coordinates get a new index; the others copy
						// from the voxel with odd coordinates lowered by one, so each 2x2x2 block
						// shares one index. E.g. (3,4,5) copies (2,4,4), which the loop order has
						// already visited.
						if (!(x%2==1 || y%2==1 || z%2==1)) {
							iHUInd++;
							m_sLookUpList.add(iHUInd, new ShortVector(x+1, y+1, z+1));
							// More than 32767 indices wrap to negative values in the short cast.
							m_dRawData[x][y][z] = (short) iHUInd;
						} else {
							int x1 = x, y1 = y, z1 = z;
							if (x%2==1) {
								x1 = x-1;
							}
							if (y%2==1) {
								y1 = y-1;
							}
							if (z%2==1) {
								z1 = z-1;
							}
							m_dRawData[x][y][z] = m_dRawData[x1][y1][z1];
						}
					}
				}
			}
		}
	}
	
	/**
	 * Clears the volume and sets all of its values to 0.
	 */
	public void ClearVolume() {
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					m_dRawData[x][y][z] = 0;
				}
			}
		}
	}
	
	/**
	 * Sets a vector.
	 * @param dX The x coordinate.
	 * @param dY The y coordinate.
	 * @param dZ The z coordinate.
	 * @return The resulting vector.
	 */
	public static Vector3D SetVector(double dX, double dY, double dZ) {
		return Vector3D.PLUS_I.scalarMultiply(dX).add(Vector3D.PLUS_J.scalarMultiply(dY).add(Vector3D.PLUS_K.scalarMultiply(dZ)));
	}
	
	/**
	 * Calculates the center of mass for this volume.
	 */
	public void FindCenterOfMass() {
		m_vCenterOfMass = Vector3D.ZERO;
		int iCount = 0;
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					// Any non-zero value counts, including -1000.
					if (m_dRawData[x][y][z]!=0) {
						m_vCenterOfMass = m_vCenterOfMass.add(SetVector(x*m_dMMPPX, y*m_dMMPPY, z*m_dMMPPZ));
						iCount++;
					}
				}
			}
		}
		
		// With no non-zero voxel, iCount is 0 and the components become NaN.
		m_vCenterOfMass = m_vCenterOfMass.scalarMultiply(1.0/iCount);
	}
	
	/**
	 * Calculates the total volume of the voxels that are not zero.
	 * @return The total volume.
	 */
	public double CalculateVolume() {
		double vVolume = 0.0;
		// Voxel volume in mm³; e.g. 0.5 × 0.5 × 1 = 0.25.
		double dPixelVolume = m_dMMPPX*m_dMMPPY*m_dMMPPZ;
		
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					if (m_dRawData[x][y][z]!=0) {
						vVolume += dPixelVolume;
					}
				}
			}
		}
		
		return vVolume;
	}
	
	/**
	 * Calculates the Dice-Coefficient that shows the intersection of objects.
	 * The objects are translated on the their center of masses first.
	 * @param ctvCompare The object to compare to.
	 * @return The Dice-Coefficient.
	 */
	public double CalculateDiceCoefficient(CTVolumeData ctvCompare) {
		// Find the center of masses
		FindCenterOfMass();
		ctvCompare.FindCenterOfMass();
		
		// Store the old current positions in a temporary variable
		Vector3D vCurrentPosCompareOld = ctvCompare.m_vCurrentPosition;
		Vector3D vCurrentPosOwnOld = m_vCurrentPosition;
		
		// Calculate the voxel volume
		double dPixelVolume = m_dMMPPX*m_dMMPPY*m_dMMPPZ;
		
		// Calculate the intersection and overwrite the original positions
		double dIntersection = 0;
		m_vCurrentPosition = Vector3D.ZERO;
		// Placing the compared volume at this offset maps our center of mass onto its center of
		// mass; our own origin is zero, so voxel positions are world positions.
		ctvCompare.m_vCurrentPosition = m_vCenterOfMass.subtract(ctvCompare.m_vCenterOfMass);
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					if (m_dRawData[x][y][z]!=0) {
						// Outside the compared volume (where GetDensity gives -1000) is not in its object
						Vector3D vCompare = SetVector(x*m_dMMPPX, y*m_dMMPPY, z*m_dMMPPZ).subtract(ctvCompare.m_vCurrentPosition);
						boolean bInside = vCompare.getX()>=0.0 && vCompare.getX()/ctvCompare.m_dMMPPX<ctvCompare.m_iSizeX &&
							vCompare.getY()>=0.0 && vCompare.getY()/ctvCompare.m_dMMPPY<ctvCompare.m_iSizeY &&
							vCompare.getZ()>=0.0 && vCompare.getZ()/ctvCompare.m_dMMPPZ<ctvCompare.m_iSizeZ;
						// Own voxel positions serve directly as world points because our own
						// current position was set to zero.
						if (bInside && !(ctvCompare.GetDensity(SetVector(x*m_dMMPPX, y*m_dMMPPY, z*m_dMMPPZ))==0)) {
							dIntersection += dPixelVolume;
						}
					}
				}
			}
		}
		
		// Restore the old current positions
		ctvCompare.m_vCurrentPosition = vCurrentPosCompareOld;
		// The result is 2·intersection/(sum of volumes); e.g. volumes 10 and 10 with intersection
		// 5 give 0.5.
		m_vCurrentPosition = vCurrentPosOwnOld;
		
		// Calculate the Dice-Coefficent
		return 2*dIntersection/(this.CalculateVolume()+ctvCompare.CalculateVolume());
	}
	
	/**
	 * Calculates a coefficient that represents the average displacement vector.
	 * @param ctvCompare Object to compare to.
	 * @return The displacement vector coefficient.
	 */
	public double CalculateDisplacementVecCoefficient(CTVolumeData ctvCompare) {
		// Store the old current positions in a temporary variable
		Vector3D vCurrentPosCompareOld = ctvCompare.m_vCurrentPosition;
		Vector3D vCurrentPosOwnOld = m_vCurrentPosition;

		
		// Calculate the voxel volume
		double dPixelVolume = m_dMMPPX*m_dMMPPY*m_dMMPPZ;
		
		// Overwrite the original positions
		double dIntersection = 0;
		m_vCurrentPosition = Vector3D.ZERO;
		// Uses m_vCenterOfMass as last computed, so FindCenterOfMass must run on both volumes
		// first.
		ctvCompare.m_vCurrentPosition = m_vCenterOfMass.subtract(ctvCompare.m_vCenterOfMass);
		
		ArrayList<Double> dDiff = new ArrayList<Double>();
		int[] iIndCount = new int[ctvCompare.m_sLookUpList.size()];
		for (int i=0;i<ctvCompare.m_sLookUpList.size();i++) {
			iIndCount[i]=0;
		}
		int iCount=0;
		for (int x=0; x<m_iSizeX; x++) {
			for (int y=0; y<m_iSizeY; y++) {
				for (int z=0; z<m_iSizeZ; z++) {
					if (m_dRawData[x][y][z]!=0) {
						// Every non-zero voxel here must hold an index into ctvCompare's lookup
						// list; -1000 or any larger value throws.
						ShortVector shortVec = ctvCompare.m_sLookUpList.get(m_dRawData[x][y][z]);
						iIndCount[m_dRawData[x][y][z]]++;
						// Stored z is one-based, giving a constant one-slice offset that does not
						// change the standard deviation.
						dDiff.add(z*m_dMMPPZ-shortVec.sZ*ctvCompare.m_dMMPPZ);
					}
				}
			}
		}
		
		int iMissCount = 0;
		for (int i=0;i<ctvCompare.m_sLookUpList.size();i++) {
			// An index counts as missed if no voxel or more than 10 voxels carry it, while a full
			// block gives 8. Entry 0 is never counted, so the result always has at least one miss.
			if (iIndCount[i]<1 || iIndCount[i]>10) {
				iMissCount+=1;
			}
		}
		
		// Restore the old current positions
		ctvCompare.m_vCurrentPosition = vCurrentPosCompareOld;
		m_vCurrentPosition = vCurrentPosOwnOld;
		
		// Combines the miss ratio and the z spread; e.g. 1 miss in 100 with SD 0.5 gives
		// sqrt(0.0001 + 0.25) ≈ 0.5001. Fewer than two voxels make the SD NaN.
		return Math.sqrt(Math.pow((double) iMissCount/ctvCompare.m_sLookUpList.size(), 2) + Math.pow(CTTools.CalculateStandardDeviation(dDiff), 2));
	}
	
	/**
	 * Loads the volume from the provided path.
	 * @param sDirectory Directory to with the DICOM files.
	 * @return Returns -1 if there was an error
	 */
	public int LoadFromDICOMDirectory(String sDirectory, boolean bInterpolate) throws IOException, JMILException {
		int iCount = 0;
		DICOMHeader dcmHeaderRef = new DICOMHeader();
		DICOMSliceInformation dcmSIRef = new DICOMSliceInformation();
		List<DICOMSliceInformation> dcmFiles = new ArrayList<DICOMSliceInformation>();
		ArrayList<DICOMSliceInformation> interpolationSlices = new ArrayList<DICOMSliceInformation>();
		
		File root = new File(sDirectory);
		@SuppressWarnings("unchecked")
		Collection<File> files = FileUtils.listFiles(root, new String[]{"dcm"}, false);
		for (File file : files) {
			// The first file's header is the reference; it is also checked against itself.
			if (iCount==0) {
				dcmHeaderRef.loadHeaderFromFile(file.getAbsolutePath());
			}
			DICOMHeader dcmTempHeader = new DICOMHeader();
			dcmTempHeader.loadHeaderFromFile(file.getAbsolutePath());
			
			if (dcmHeaderRef.checkConsistency(dcmTempHeader)!=0) {
				System.out.println("Inconsistent DICOM file in directory: "+ file.getName());
				return -1;
			}
			
			DICOMSliceInformation dcmSITemp = new DICOMSliceInformation();
			dcmSITemp = dcmTempHeader.getSliceInformation();
			dcmSITemp.sFilename = file.getAbsolutePath();
			dcmSITemp.dMidScanTime = 0;
			dcmSITemp.iAcquisitionNumber = 0;
			
			dcmFiles.add(dcmSITemp);
			
			iCount++;
		}
				
		// At least two slices are needed to derive the slice spacing.
		if (iCount<2) {
			System.out.println("Not enough files for a Volume");
			return -1;
		}
		// Get the slice information in order to read the header data
		dcmSIRef = dcmHeaderRef.getSliceInformation();

		Collections.sort(dcmFiles);
		// The gap between the first two sorted slices sets the expected spacing for all the
		// others.
		double dStdDistance = dcmFiles.get(1).dSliceLocation-dcmFiles.get(0).dSliceLocation;
		
		// Find and interpolate missing slices
		int iOldSize = dcmFiles.size();
		// Loops only over the original entries; inserted entries are appended and placed by the
		// sort below.
		for (int i=0; i<iOldSize-1; i++) {
			// gaps within a thousandth of the first gap count as equal (rounded slice locations)
			if (Math.abs(dcmFiles.get(i+1).dSliceLocation-dcmFiles.get(i).dSliceLocation-dStdDistance)>Math.abs(dStdDistance)/1000) {
				System.out.println(dcmFiles.get(i+1).dSliceLocation-dcmFiles.get(i).dSliceLocation);
				if (dcmFiles.get(i+1).dSliceLocation-dcmFiles.get(i).dSliceLocation==0.0) {
					System.out.println("Two slices at one position:" + dcmFiles.get(i+1).sFilename);
					return -1;
				}
				if (!bInterpolate) {
					System.out.println("Slices are not equidistant:"+dcmFiles.get(i+1).sFilename);
					return -1;
				}
				// Only a single missing slice is filled, i.e. a gap of twice the spacing; e.g.
				// spacing 2.5 and gap 5.0 insert a slice at +2.5.
				if (Math.abs(dcmFiles.get(i+1).dSliceLocation-dcmFiles.get(i).dSliceLocation-2*dStdDistance)<=Math.abs(dStdDistance)/1000) {
					DICOMSliceInformation dcmSITemp = new DICOMSliceInformation();
					dcmSITemp.sFilename = "INTERPOLATE";
					dcmSITemp.dMidScanTime = 0;
					// Integer division truncates the averaged number.
					dcmSITemp.iAcquisitionNumber = (dcmFiles.get(i).iAcquisitionNumber + dcmFiles.get(i+1).iAcquisitionNumber)/2;
					dcmSITemp.dSliceLocation = dcmFiles.get(i).dSliceLocation+dStdDistance;
					dcmFiles.add(dcmSITemp);
				} else {
					System.out.println("Cannot interpolate missing files.");
					return -1;
				}
			}
		}
		
		Collections.sort(dcmFiles);
		// Slice extent plus one thickness; e.g. 10 slices spaced 2.5 mm from 0 to 22.5 with
		// thickness 2.5 give 25 mm.
		double dSizeZ = (dcmFiles.get(dcmFiles.size()-1).dSliceLocation - dcmFiles.get(0).dSliceLocation)+dcmHeaderRef.getSliceInformation().dSliceThickness*1;
		
		if (bInterpolate) {
			for (DICOMSliceInformation e:dcmFiles) {
				System.out.println(e.dSliceLocation);
				if (e.sFilename.equals("INTERPOLATE") && dcmFiles.get(dcmFiles.indexOf(e)+1).sFilename.equals("INTERPOLATE")) {
					System.out.println("Two missing slices in a row: Cannot interpolate missing files.");
					return -1;
				}
			}
		}
		
		// Setup the memory for the volume
		SetDimensions(dcmSIRef.iColumns, dcmSIRef.iRows, dcmFiles.size(),
				dcmSIRef.iColumns*dcmSIRef.dPixelSpacing[0], dcmSIRef.iRows*dcmSIRef.dPixelSpacing[1],
				dSizeZ);
		
		// Read the raw image data and interpolate missing slices
		iCount = 0;
		for (DICOMSliceInformation e:dcmFiles) {
			short data[];
			if (e.sFilename.equals("INTERPOLATE")) {
				// An inserted slice always sits between two real slices, so the next entry is a
				// file and slice iCount-1 is already loaded; the result is their mean, e.g. 100
				// and 200 give 150.
				data = DICOMUtils.loadRawImageDataFromDICOM(dcmFiles.get(dcmFiles.indexOf(e)+1).sFilename);
				if (data==null) {
					System.out.println("LoadFromDICOMDirectory(..): Cannot load image data from dicom file."+dcmFiles.get(dcmFiles.indexOf(e)+1).sFilename);
					return -1;
				}
				// Each file must supply at least columns × rows values.
				for (int i = 0; i < dcmSIRef.iColumns*dcmSIRef.iRows; i++) {
					// Row-major order; e.g. with 512 columns, i = 1025 goes to x = 1, y = 2. The
					// sum is done in int, so it cannot overflow short before halving.
					m_dRawData[i % dcmSIRef.iColumns][i / dcmSIRef.iColumns][iCount]=(short) ((data[i]+m_dRawData[i % dcmSIRef.iColumns][i / dcmSIRef.iColumns][iCount-1])/2);
				}
				iCount++;
			} else {
				data = DICOMUtils.loadRawImageDataFromDICOM(dcmFiles.get(dcmFiles.indexOf(e)).sFilename);
				if (data==null) {
					System.out.println("LoadFromDICOMDirectory(..): Cannot load image data from dicom file."+dcmFiles.get(dcmFiles.indexOf(e)).sFilename);
					return -1;
				}
				for (int i = 0; i < dcmSIRef.iColumns*dcmSIRef.iRows; i++) {
					m_dRawData[i % dcmSIRef.iColumns][i / dcmSIRef.iColumns][iCount]=data[i];
				}
				iCount++;
			}
		}

		m_vOriginPosition = new Vector3D(0.0,0.0, -m_dSizeZ);
		return 0;
	}
	
	/**
	 * Saves the current volume as a DICOM series.
	 * Errors on writing a slice are printed and the next slice is written.
	 * @param sDirectory Directory to store the DICOM series.
	 * @param sStudyInstanceID The UID of the Studys instance.
	 */
	public void SaveAsDICOMSeries(String sDirectory, String sStudyInstanceID) throws FileNotFoundException {
		// One series and frame of reference UID shared by all slices; each slice gets its own SOP
		// instance UID.
		String SeriesInstanceUID = UIDUtils.createUID();
		String FrameOfReferenceUID = UIDUtils.createUID();
		
		for (int s=0; s<m_iSizeZ; s++) {
			// An existing file with this name is overwritten.
			File fDCMFile = new File(sDirectory+"/VolumeData"+s+".dcm");
			try {	
				// Define DICOM Header
				int colorComponents = 1;
				int bitsPerPixel = 16;
				int samplesPerPixel = 1;

				// This will serve as the DICOM image header
				DicomObject dcmObject = new BasicDicomObject();
				
				/* Tags specific to the image */
				dcmObject.putString(Tag.SpecificCharacterSet,VR.CS,"ISO_IR 100");
				dcmObject.putString(Tag.PhotometricInterpretation,VR.CS,"MONOCHROME2");
				dcmObject.putInt(Tag.SamplesPerPixel,VR.US,samplesPerPixel);
				dcmObject.putInt(Tag.Rows,VR.US, m_iSizeY);
				dcmObject.putInt(Tag.Columns,VR.US, m_iSizeX);
				dcmObject.putInt(Tag.BitsAllocated,VR.US, 16);
				dcmObject.putInt(Tag.BitsStored,VR.US, 16);
				dcmObject.putInt(Tag.HighBit,VR.US, 15);
				// Value 1 marks the pixel values as signed.
				dcmObject.putInt(Tag.PixelRepresentation,VR.US,1);
				dcmObject.putDoubles(Tag.ImageOrientationPatient,VR.DS,new double[]{1,0,0,0,1,0});
				// x and y are centred on zero, and z follows the slice index.
				dcmObject.putDoubles(Tag.ImagePositionPatient,VR.DS,new double[]{-this.m_dSizeX/2.0,-this.m_dSizeY/2.0,s*m_dMMPPZ});
				dcmObject.putDouble(Tag.SliceLocation,VR.DS,s*m_dMMPPZ);
				dcmObject.putDoubles(Tag.PixelSpacing,VR.DS,new double[]{m_dMMPPX, m_dMMPPY});
				dcmObject.putDouble(Tag.SliceThickness,VR.DS,Math.abs(m_dMMPPZ));
				dcmObject.putDate(Tag.InstanceCreationDate,VR.DA,new Date());
				dcmObject.putDate(Tag.InstanceCreationTime,VR.TM,new Date());

				dcmObject.putString(Tag.StudyInstanceUID,VR.UI,sStudyInstanceID);
				dcmObject.putString(Tag.SeriesInstanceUID,VR.UI,SeriesInstanceUID);
				String SOPInstUID=UIDUtils.createUID();
				dcmObject.putString(Tag.SOPInstanceUID,VR.UI,SOPInstUID);
				// The file meta instance UID must equal the SOP instance UID.
				dcmObject.putString(Tag.MediaStorageSOPInstanceUID, VR.UI, SOPInstUID);
				dcmObject.putString(Tag.FrameOfReferenceUID,VR.UI,FrameOfReferenceUID);
				
				dcmObject.putDouble(Tag.RescaleSlope,VR.DS,1);
				dcmObject.putString(Tag.PixelPaddingValue,VR.SS,"-2000");
				dcmObject.putString(Tag.WindowCenter,VR.DS,"40");
				dcmObject.putString(Tag.WindowWidth,VR.DS,"400");
				// Slope 1 and intercept -1024 must match the arguments passed to RescaleHUSave
				// below; stored value = HU + 1024, e.g. -1000 becomes 24.
				dcmObject.putDouble(Tag.RescaleIntercept,VR.DS,-1024.0);
				dcmObject.putString(Tag.RescaleType,VR.LO,"HU");
				
				// CT Image Storage SOP class
				dcmObject.putString(Tag.SOPClassUID,VR.UI,"1.2.840.10008.5.1.4.1.1.2");
				dcmObject.putStrings(Tag.ImageType,VR.CS,new String[]{"ORIGINAL","PRIMARY","AXIAL"});
				dcmObject.putString(Tag.Modality,VR.CS,"CT");

				/* Automatically-generated tags */
				dcmObject.initFileMetaInformation(UID.ExplicitVRLittleEndian); // Meta Tags
				
				FileOutputStream fos = new FileOutputStream(fDCMFile);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				DicomOutputStream dos = new DicomOutputStream(bos);
				dos.writeDicomFile(dcmObject);

				/* Writes image data separately, two bytes per pixel, little endian */
			    byte []bytes = new byte[m_iSizeX*m_iSizeY*2];
			    ByteBuffer bb = ByteBuffer.wrap(bytes);
			    
			    for (int i=0;i<m_iSizeX*m_iSizeY;i++) {
			    	short shorty = CTTools.RescaleHUSave(m_dRawData[i%m_iSizeX][i/m_iSizeX][s],1,-1024);
			    	// Low byte first, as the little-endian transfer syntax above requires.
			    	bb.put(getByte1(shorty));
			    	bb.put(getByte2(shorty));
	
			    }
			    // Now the image data is tagged as standard Pixel Data
			    dos.writeHeader(Tag.PixelData, VR.OW, (bb.array().length + 1) & ~1);
			    dos.write(bytes);
			    
			    // This part is to write the Padding byte
			    if((bb.array().length & 1) != 0) {
			        dos.write(0);
			    }
			    dos.close();
			} catch(Exception e) {
				System.out.println("ERROR: " + e.getMessage());
			}
		}
	}
    /**
     * Returns the low byte of a short.
     * @param s The value.
     * @return The low byte.
     */
    public static byte getByte1 (short s){ return (byte)s;}
    /**
     * Returns the high byte of a short.
     * @param s The value.
     * @return The high byte.
     */
    public static byte getByte2 (short s){ return (byte)(s>>8);}
}
