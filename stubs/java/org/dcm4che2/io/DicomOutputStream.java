/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.io;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;

/**
 * Writes DICOM Part-10 files in implicit or explicit VR little endian.
 */
public class DicomOutputStream extends FilterOutputStream {

	static final int ITEM = 0xFFFEE000;
	static final int ITEM_DELIMITATION = 0xFFFEE00D;
	static final int SEQUENCE_DELIMITATION = 0xFFFEE0DD;
	static final long UNDEFINED_LENGTH = 0xFFFFFFFFL;
	private static final int FileMetaInformationGroupLength = 0x00020000;

	private boolean explicitVR = true;
	private final byte[] header = new byte[12];

	public DicomOutputStream(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	/**
	 * Writes preamble, "DICM", group 0002 (explicit VR little endian, with its
	 * group length) and the data set in the transfer syntax named by (0002,0010).
	 */
	public void writeDicomFile(DicomObject obj) throws IOException {
		BasicDicomObject meta = new BasicDicomObject();
		for (Iterator<DicomElement> it = obj.fileMetaInfoIterator(); it.hasNext();) {
			DicomElement e = it.next();
			meta.putBytes(e.tag(), e.vr(), e.getBytes());
		}
		String tsuid = meta.getString(Tag.TransferSyntaxUID);
		if (tsuid == null || tsuid.isEmpty()) {
			tsuid = UID.ExplicitVRLittleEndian;
			meta.putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		}
		if (tsuid.equals(UID.ImplicitVRLittleEndian))
			explicitVR = false;
		else if (tsuid.equals(UID.ExplicitVRLittleEndian))
			explicitVR = true;
		else
			throw new IOException("Cannot write transfer syntax " + tsuid);

		ByteArrayOutputStream metaBytes = new ByteArrayOutputStream();
		writeElements(metaBytes, meta.fileMetaInfoIterator(), true);
		out.write(new byte[128]);
		out.write(new byte[] { 'D', 'I', 'C', 'M' });
		writeHeader(out, FileMetaInformationGroupLength, VR.UL, 4, true);
		out.write(new byte[] { (byte) metaBytes.size(), (byte) (metaBytes.size() >> 8), (byte) (metaBytes.size() >> 16), (byte) (metaBytes.size() >>> 24) });
		metaBytes.writeTo(out);
		writeElements(out, obj.datasetIterator(), explicitVR);
	}

	/**
	 * Writes one element header in the transfer syntax of the last writeDicomFile;
	 * the caller writes the value.
	 */
	public void writeHeader(int tag, VR vr, int len) throws IOException {
		writeHeader(out, tag, vr, len & 0xFFFFFFFFL, explicitVR);
	}

	/** Group lengths are left out (group 0002's is computed); sequences get undefined lengths. */
	private void writeElements(OutputStream os, Iterator<DicomElement> it, boolean explicit) throws IOException {
		while (it.hasNext()) {
			DicomElement e = it.next();
			if ((e.tag() & 0xFFFF) == 0)
				continue;
			if (e.vr() == VR.SQ) {
				writeHeader(os, e.tag(), VR.SQ, UNDEFINED_LENGTH, explicit);
				for (int i = 0; i < e.countItems(); i++) {
					writeHeader(os, ITEM, null, UNDEFINED_LENGTH, explicit);
					writeElements(os, e.getDicomObject(i).datasetIterator(), explicit);
					writeHeader(os, ITEM_DELIMITATION, null, 0, explicit);
				}
				writeHeader(os, SEQUENCE_DELIMITATION, null, 0, explicit);
				continue;
			}
			byte[] value = e.getBytes();
			int pad = value.length & 1;
			writeHeader(os, e.tag(), e.vr(), value.length + pad, explicit);
			os.write(value);
			if (pad != 0)
				os.write(isText(e.vr()) ? ' ' : 0);
		}
	}

	private void writeHeader(OutputStream os, int tag, VR vr, long len, boolean explicit) throws IOException {
		int n = 0;
		n = put16(n, tag >>> 16);
		n = put16(n, tag);
		if (!explicit || (tag >>> 16) == 0xFFFE) {
			n = put32(n, len);
		} else if (hasLongLength(vr) || len > 0xFFFF) {
			String code = hasLongLength(vr) ? vr.toString() : "UN";
			header[n++] = (byte) code.charAt(0);
			header[n++] = (byte) code.charAt(1);
			n = put16(n, 0);
			n = put32(n, len);
		} else {
			header[n++] = (byte) vr.toString().charAt(0);
			header[n++] = (byte) vr.toString().charAt(1);
			n = put16(n, (int) len);
		}
		os.write(header, 0, n);
	}

	private int put16(int n, int v) {
		header[n] = (byte) v;
		header[n + 1] = (byte) (v >> 8);
		return n + 2;
	}

	private int put32(int n, long v) {
		put16(n, (int) v);
		put16(n + 2, (int) (v >>> 16));
		return n + 4;
	}

	/** VRs with a 2-byte reserved field and a 4-byte length in explicit VR. */
	static boolean hasLongLength(VR vr) {
		switch (vr) {
		case OB: case OD: case OF: case OL: case OW: case SQ: case UC: case UN: case UR: case UT:
			return true;
		default:
			return false;
		}
	}

	/** Text VRs are padded with a space, the others (UI, binary) with a zero byte. */
	private static boolean isText(VR vr) {
		switch (vr) {
		case AE: case AS: case CS: case DA: case DS: case DT: case IS: case LO: case LT: case PN:
		case SH: case ST: case TM: case UC: case UR: case UT:
			return true;
		default:
			return false;
		}
	}
}
