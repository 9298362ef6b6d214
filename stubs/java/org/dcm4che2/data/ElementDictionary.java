/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

import java.util.HashMap;
import java.util.Map;

/**
 * Small tag dictionary: names for nameOf() and VRs for implicit VR files.
 * Tags not listed here read as UN from implicit VR files.
 */
final class ElementDictionary {

	private static final String[] ENTRIES = {
		// command group (DIMSE)
		"00000002 UI AffectedSOPClassUID", "00000100 US CommandField", "00000110 US MessageID",
		"00000120 US MessageIDBeingRespondedTo", "00000600 AE MoveDestination", "00000700 US Priority",
		"00000800 US CommandDataSetType", "00000900 US Status", "00001000 UI AffectedSOPInstanceUID",
		"00001020 US NumberOfRemainingSuboperations", "00001021 US NumberOfCompletedSuboperations",
		"00001022 US NumberOfFailedSuboperations", "00001023 US NumberOfWarningSuboperations",
		// file meta information
		"00020001 OB FileMetaInformationVersion", "00020002 UI MediaStorageSOPClassUID",
		"00020003 UI MediaStorageSOPInstanceUID", "00020010 UI TransferSyntaxUID",
		"00020012 UI ImplementationClassUID", "00020013 SH ImplementationVersionName",
		"00020016 AE SourceApplicationEntityTitle",
		// general
		"00080005 CS SpecificCharacterSet", "00080008 CS ImageType", "00080012 DA InstanceCreationDate",
		"00080013 TM InstanceCreationTime", "00080016 UI SOPClassUID", "00080018 UI SOPInstanceUID",
		"00080020 DA StudyDate", "00080021 DA SeriesDate", "00080022 DA AcquisitionDate", "00080023 DA ContentDate",
		"00080030 TM StudyTime", "00080031 TM SeriesTime", "00080032 TM AcquisitionTime", "00080033 TM ContentTime",
		"00080050 SH AccessionNumber", "00080052 CS QueryRetrieveLevel", "00080054 AE RetrieveAETitle",
		"00080060 CS Modality", "00080070 LO Manufacturer", "00080080 LO InstitutionName",
		"00080090 PN ReferringPhysicianName", "00080100 SH CodeValue", "00080102 SH CodingSchemeDesignator",
		"00080104 LO CodeMeaning", "00081010 SH StationName", "00081030 LO StudyDescription",
		"00081032 SQ ProcedureCodeSequence", "0008103E LO SeriesDescription", "00081090 LO ManufacturerModelName",
		"00081110 SQ ReferencedStudySequence", "00081111 SQ ReferencedPerformedProcedureStepSequence",
		"00081115 SQ ReferencedSeriesSequence", "00081120 SQ ReferencedPatientSequence",
		"00081140 SQ ReferencedImageSequence", "00081150 UI ReferencedSOPClassUID",
		"00081155 UI ReferencedSOPInstanceUID", "00081199 SQ ReferencedSOPSequence",
		"00081250 SQ RelatedSeriesSequence", "00082112 SQ SourceImageSequence", "00089215 SQ DerivationCodeSequence",
		// patient
		"00100010 PN PatientName", "00100020 LO PatientID", "00100030 DA PatientBirthDate", "00100040 CS PatientSex",
		"00101010 AS PatientAge",
		// acquisition
		"00180015 CS BodyPartExamined", "00180022 CS ScanOptions", "00180050 DS SliceThickness", "00180060 DS KVP",
		"00180088 DS SpacingBetweenSlices", "00181020 LO SoftwareVersions", "00181030 LO ProtocolName",
		"00181100 DS ReconstructionDiameter", "00181120 DS GantryDetectorTilt", "00181150 IS ExposureTime",
		"00181151 IS XRayTubeCurrent", "00181152 IS Exposure", "00181210 SH ConvolutionKernel",
		"00185100 CS PatientPosition",
		// relationship
		"0020000D UI StudyInstanceUID", "0020000E UI SeriesInstanceUID", "00200010 SH StudyID",
		"00200011 IS SeriesNumber", "00200012 IS AcquisitionNumber", "00200013 IS InstanceNumber",
		"00200032 DS ImagePositionPatient", "00200037 DS ImageOrientationPatient", "00200052 UI FrameOfReferenceUID",
		"00201040 LO PositionReferenceIndicator", "00201041 DS SliceLocation", "00204000 LT ImageComments",
		// image pixel
		"00280002 US SamplesPerPixel", "00280004 CS PhotometricInterpretation", "00280008 IS NumberOfFrames",
		"00280010 US Rows", "00280011 US Columns", "00280030 DS PixelSpacing", "00280100 US BitsAllocated",
		"00280101 US BitsStored", "00280102 US HighBit", "00280103 US PixelRepresentation",
		"00280106 SS SmallestImagePixelValue", "00280107 SS LargestImagePixelValue", "00280120 SS PixelPaddingValue",
		"00281050 DS WindowCenter", "00281051 DS WindowWidth", "00281052 DS RescaleIntercept",
		"00281053 DS RescaleSlope", "00281054 LO RescaleType", "00282110 CS LossyImageCompression",
		"00400275 SQ RequestAttributesSequence",
		// RT structure set
		"30060002 SH StructureSetLabel", "30060004 LO StructureSetName", "30060008 DA StructureSetDate",
		"30060009 TM StructureSetTime", "30060010 SQ ReferencedFrameOfReferenceSequence",
		"30060012 SQ RTReferencedStudySequence", "30060014 SQ RTReferencedSeriesSequence",
		"30060016 SQ ContourImageSequence", "30060020 SQ StructureSetROISequence", "30060022 IS ROINumber",
		"30060024 UI ReferencedFrameOfReferenceUID", "30060026 LO ROIName", "3006002A IS ROIDisplayColor",
		"30060030 SQ RTRelatedROISequence", "30060036 CS ROIGenerationAlgorithm", "30060039 SQ ROIContourSequence",
		"30060040 SQ ContourSequence", "30060042 CS ContourGeometricType", "30060046 IS NumberOfContourPoints",
		"30060048 IS ContourNumber", "30060050 DS ContourData", "30060080 SQ RTROIObservationsSequence",
		"30060082 IS ObservationNumber", "30060084 IS ReferencedROINumber", "30060085 SH ROIObservationLabel",
		"30060086 SQ RTROIIdentificationCodeSequence", "300600A0 SQ RelatedRTROIObservationsSequence",
		"300600A4 CS RTROIInterpretedType", "300600A6 PN ROIInterpreter", "300600B0 SQ ROIPhysicalPropertiesSequence",
		// pixel data and trailers
		"7FE00010 OW PixelData", "FFFAFFFA SQ DigitalSignaturesSequence", "FFFCFFFC OB DataSetTrailingPadding",
	};

	private static final Map<Integer, VR> VRS = new HashMap<Integer, VR>();
	private static final Map<Integer, String> NAMES = new HashMap<Integer, String>();

	static {
		for (String e : ENTRIES) {
			int tag = (int) Long.parseLong(e.substring(0, 8), 16);
			VRS.put(tag, VR.valueOf(e.substring(9, 11)));
			NAMES.put(tag, e.substring(12));
		}
	}

	private ElementDictionary() {
	}

	/**
	 * A standard tag missing from ENTRIES gets UN here, and "Unknown" from nameOf, whereas dcm4che
	 * 2 ships the whole standard data dictionary and knows the VR and name of every standard tag.
	 */
	static VR vrOf(int tag) {
		VR vr = VRS.get(tag);
		if (vr != null)
			return vr;
		if ((tag & 0xFFFF) == 0)
			return VR.UL;
		if (isPrivateCreator(tag))
			return VR.LO;
		return VR.UN;
	}

	static String nameOf(int tag) {
		String name = NAMES.get(tag);
		if (name != null)
			return name;
		if ((tag & 0xFFFF) == 0)
			return "Group Length";
		if (isPrivateCreator(tag))
			return "Private Creator";
		if ((tag & 0x00010000) != 0)
			return "Private Tag";
		return "Unknown";
	}

	private static boolean isPrivateCreator(int tag) {
		int elem = tag & 0xFFFF;
		return (tag & 0x00010000) != 0 && elem >= 0x0010 && elem <= 0x00FF;
	}
}
