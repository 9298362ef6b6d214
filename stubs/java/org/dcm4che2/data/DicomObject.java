/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

import java.util.Date;
import java.util.Iterator;

/**
 * A DICOM data set. The file meta information (group 0002) of a file lives in
 * the same object as the data set.
 */
public interface DicomObject {

	/** The value as text (numbers as decimal text, multiple values joined with '\'), or null if absent. */
	String getString(int tag);

	/** The first value as int; 0 if absent or empty. */
	int getInt(int tag);

	/** The first value as double; 0 if absent or empty. */
	double getDouble(int tag);

	/** All values as doubles; null if absent. */
	double[] getDoubles(int tag);

	boolean contains(int tag);

	/** Present and not empty. */
	boolean containsValue(int tag);

	DicomElement get(int tag);

	DicomElement remove(int tag);

	void putString(int tag, VR vr, String value);

	void putStrings(int tag, VR vr, String[] values);

	void putInt(int tag, VR vr, int value);

	void putDouble(int tag, VR vr, double value);

	void putDoubles(int tag, VR vr, double[] values);

	void putDate(int tag, VR vr, Date date);

	/** Puts a raw little-endian value. */
	void putBytes(int tag, VR vr, byte[] value);

	/** Puts an empty sequence; add items with DicomElement.addDicomObject. */
	DicomElement putSequence(int tag);

	/** Copies (deeply) every element, file meta information included, into dest. */
	void copyTo(DicomObject dest);

	/** Builds group 0002 from SOPClassUID, SOPInstanceUID and the given transfer syntax. */
	void initFileMetaInformation(String tsuid);

	/** A snapshot of the elements outside group 0002, in tag order. */
	Iterator<DicomElement> datasetIterator();

	/** A snapshot of the group 0002 elements, in tag order. */
	Iterator<DicomElement> fileMetaInfoIterator();

	/** A dictionary name, never null. */
	String nameOf(int tag);

	/** The VR of the element, or the dictionary VR (UN if unknown) if absent. */
	VR vrOf(int tag);
}
