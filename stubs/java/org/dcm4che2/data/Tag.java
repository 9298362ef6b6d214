/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

/**
 * Tag numbers (group << 16 | element) of the attributes JMIL names.
 */
public final class Tag {

	private Tag() {
	}

	public static final int AcquisitionNumber = 0x00200012;
	public static final int BitsAllocated = 0x00280100;
	public static final int BitsStored = 0x00280101;
	public static final int Columns = 0x00280011;
	public static final int FrameOfReferenceUID = 0x00200052;
	public static final int HighBit = 0x00280102;
	public static final int ImageOrientationPatient = 0x00200037;
	public static final int ImagePositionPatient = 0x00200032;
	public static final int ImageType = 0x00080008;
	public static final int InstanceCreationDate = 0x00080012;
	public static final int InstanceCreationTime = 0x00080013;
	public static final int InstanceNumber = 0x00200013;
	public static final int KVP = 0x00180060;
	public static final int MediaStorageSOPInstanceUID = 0x00020003;
	public static final int Modality = 0x00080060;
	public static final int NumberOfCompletedSuboperations = 0x00001021;
	public static final int NumberOfRemainingSuboperations = 0x00001020;
	public static final int NumberOfFailedSuboperations = 0x00001022;
	public static final int PatientBirthDate = 0x00100030;
	public static final int PatientID = 0x00100020;
	public static final int PatientName = 0x00100010;
	public static final int PatientSex = 0x00100040;
	public static final int PhotometricInterpretation = 0x00280004;
	public static final int PixelData = 0x7FE00010;
	public static final int PixelPaddingValue = 0x00280120;
	public static final int PixelRepresentation = 0x00280103;
	public static final int PixelSpacing = 0x00280030;
	public static final int ReferencedSOPInstanceUID = 0x00081155;
	public static final int RescaleIntercept = 0x00281052;
	public static final int RescaleSlope = 0x00281053;
	public static final int RescaleType = 0x00281054;
	public static final int Rows = 0x00280010;
	public static final int SOPClassUID = 0x00080016;
	public static final int SOPInstanceUID = 0x00080018;
	public static final int SamplesPerPixel = 0x00280002;
	public static final int ScanOptions = 0x00180022;
	public static final int SeriesDate = 0x00080021;
	public static final int SeriesDescription = 0x0008103E;
	public static final int SeriesInstanceUID = 0x0020000E;
	public static final int SeriesNumber = 0x00200011;
	public static final int SliceLocation = 0x00201041;
	public static final int SliceThickness = 0x00180050;
	public static final int SpecificCharacterSet = 0x00080005;
	public static final int StudyDescription = 0x00081030;
	public static final int StudyID = 0x00200010;
	public static final int StudyInstanceUID = 0x0020000D;
	public static final int TransferSyntaxUID = 0x00020010;
	public static final int WindowCenter = 0x00281050;
	public static final int WindowWidth = 0x00281051;
	public static final int XRayTubeCurrent = 0x00181151;
}
