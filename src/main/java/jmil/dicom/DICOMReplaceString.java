/*
 * Walks a DICOM dataset depth-first, descending into every item of each element that has items, to
 * print reference attributes, test for a tag value, or overwrite it. An instance holds one search:
 * the tag, the value it must have after trimming, and the replacement with its VR. find and
 * replace use that state, while listHeader needs none.
 */
package jmil.dicom;

import java.util.Iterator;

import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

/**
 * Finds and replaces a string value of a given tag in a DICOM object,
 * including nested sequences.
 *
 */
public class DICOMReplaceString {

    /**
     * Compared exactly against each element tag at every nesting level.
     */
    int iTag;
    String sOriginalValue = null;
    String sReplaceValue = null;
    /**
     * VR written together with the replacement value.
     */
    VR vVr = null;

    public DICOMReplaceString(int iTagP, VR vrP, String sValueP, String sReplaceP) {
        iTag = iTagP;
        sOriginalValue = sValueP;
        sReplaceValue = sReplaceP;
        vVr = vrP;

    }


    /**
     * Only elements whose name contains Reference are printed, first the bare name, then an
     * indented line. Recursion into items happens whatever the name, adding two spaces of indent
     * per level.
     */
    public static void listHeader(DicomObject object, String tab) {
        String diff = "  ";
        for (Iterator iter = object.datasetIterator(); iter.hasNext();) {
            DicomElement element = (DicomElement) iter.next();
            int tag = element.tag();
            String tagName = object.nameOf(tag);
            String tagAddr = TagUtils.toString(tag);
            String tagVR = object.vrOf(tag).toString();


            if (tagName.contains("Reference")) {
                System.out.println(tagName);
                // Sequences print address, VR and name without a value.
                if (object.vrOf(tag).toString().equals("SQ")) {
                    System.out.println(tab + tagAddr + " [" + tagVR
                            + "] " + tagName);
                } else {
                    System.out.println(tab + tagAddr + " [" + tagVR
                            + "] " + tagName + " " + element.getValueAsString(
                            null, 0));
                }
            }
            if (element.hasItems()) {
                for (int i = 0; i < element.countItems(); i++) {
                    listHeader(element.getDicomObject(i), tab
                            + diff);
                }
            }

        }

    }

    public void replace(DicomObject object) {
        String diff = "  ";
        for (Iterator iter = object.datasetIterator(); iter.hasNext();) {
            DicomElement element = (DicomElement) iter.next();
            int tag = element.tag();
            String tagName = object.nameOf(tag);
            String tagAddr = TagUtils.toString(tag);
            String tagVR = object.vrOf(tag).toString();

            // The first string value is trimmed, then compared exactly and case-sensitively with
            // sOriginalValue, so padding in the stored value does not block a match.
            if (tag == iTag) {
                if (element.getValueAsString(null, 0).trim().equals(sOriginalValue)) {
                    System.out.println("ReplacePoint found");
                    // The old element is removed and the tag rewritten with vVr and sReplaceValue;
                    // every match at any depth is replaced, not only the first.
                    object.remove(tag);
                    object.putString(tag, vVr, sReplaceValue);
                }
            }


            if (element.hasItems()) {
                for (int i = 0; i < element.countItems(); i++) {
                    replace(element.getDicomObject(i));
                }
            }

        }

    }

    public boolean find(DicomObject object) {
        for (Iterator iter = object.datasetIterator(); iter.hasNext();) {
            DicomElement element = (DicomElement) iter.next();
            int tag = element.tag();
            String tagName = object.nameOf(tag);
            String tagAddr = TagUtils.toString(tag);
            String tagVR = object.vrOf(tag).toString();

            if (tag == iTag) {
                if (element.getValueAsString(null, 0).trim().equals(sOriginalValue)) {
                    System.out.println("Found Searched");
                    return true;
                }
            }


            if (element.hasItems()) {
                for (int i = 0; i < element.countItems(); i++) {
                    // Returns at the first match found depth-first, skipping the remaining
                    // elements; false comes only after the whole tree has been walked.
                    if (find(element.getDicomObject(i))) {
                        return true;
                    }
                }
            }

        }
        return false;
    }
}
