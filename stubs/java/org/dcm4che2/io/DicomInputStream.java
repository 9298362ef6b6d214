/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.io;

import static org.dcm4che2.io.DicomOutputStream.ITEM;
import static org.dcm4che2.io.DicomOutputStream.ITEM_DELIMITATION;
import static org.dcm4che2.io.DicomOutputStream.SEQUENCE_DELIMITATION;
import static org.dcm4che2.io.DicomOutputStream.UNDEFINED_LENGTH;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomElement;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.UID;
import org.dcm4che2.data.VR;
import org.dcm4che2.util.TagUtils;

/**
 * Reads a DICOM Part-10 file (or a bare data set starting with group 0002 or
 * 0008) in implicit or explicit VR little endian, including deflated explicit
 * VR little endian. Group 0002 is kept in the returned object.
 */
public class DicomInputStream extends FilterInputStream {

	private final PushbackInputStream pushback;
	private InputStream src;
	private Inflater inflater;
	private long pos;
	private StopTagInputHandler handler;
	private final byte[] buf = new byte[8];

	public DicomInputStream(File file) throws IOException {
		this(new FileInputStream(file));
	}

	public DicomInputStream(InputStream in) throws IOException {
		super(new PushbackInputStream(in instanceof BufferedInputStream ? in : new BufferedInputStream(in), 132));
		pushback = (PushbackInputStream) this.in;
		src = pushback;
	}

	public void setHandler(StopTagInputHandler handler) {
		this.handler = handler;
	}

	public DicomObject readDicomObject() throws IOException {
		BasicDicomObject obj = new BasicDicomObject();
		byte[] head = new byte[132];
		int n = 0;
		for (int r; n < head.length && (r = pushback.read(head, n, head.length - n)) > 0;)
			n += r;
		if (n < 132 || head[128] != 'D' || head[129] != 'I' || head[130] != 'C' || head[131] != 'M') {
			pushback.unread(head, 0, n);
			int group = n < 8 ? -1 : (head[0] & 0xFF) | (head[1] & 0xFF) << 8;
			if (group != 0x0002 && group != 0x0008)
				throw new IOException("Not a DICOM stream: no DICM prefix");
		} else {
			pos = n;
		}
		while (peek(4) == 4 && (buf[0] & 0xFF | (buf[1] & 0xFF) << 8) == 0x0002)
			readElement(obj, readTag(), true);

		boolean explicit;
		String tsuid = obj.getString(Tag.TransferSyntaxUID);
		if (tsuid == null || tsuid.isEmpty()) {
			explicit = peek(6) < 6 || isUpper(buf[4]) && isUpper(buf[5]);
		} else if (tsuid.equals(UID.ImplicitVRLittleEndian)) {
			explicit = false;
		} else if (tsuid.equals(UID.ExplicitVRBigEndian)) {
			throw new IOException("Transfer syntax explicit VR big endian is not supported");
		} else {
			explicit = true;
			if (tsuid.equals(UID.DeflatedExplicitVRLittleEndian)) {
				inflater = new Inflater(true);
				src = new InflaterInputStream(pushback, inflater);
			}
		}
		readElements(obj, explicit, -1, true);
		return obj;
	}

	@Override
	public void close() throws IOException {
		if (inflater != null)
			inflater.end();
		super.close();
	}

	/** Reads up to len bytes into buf and pushes them back; returns the count. */
	private int peek(int len) throws IOException {
		int n = 0;
		for (int r; n < len && (r = pushback.read(buf, n, len - n)) > 0;)
			n += r;
		pushback.unread(buf, 0, n);
		return n;
	}

	/**
	 * Reads elements into obj until end (a stream position; -1: until an item
	 * delimiter, or at the top level until the end of the stream or the stop tag).
	 */
	private void readElements(DicomObject obj, boolean explicit, long end, boolean top) throws IOException {
		while (end < 0 || pos < end) {
			int tag;
			if (top) {
				int b = src.read();
				if (b < 0)
					return;
				pos++;
				readFully(buf, 1, 3);
				tag = (b | (buf[1] & 0xFF) << 8) << 16 | (buf[2] & 0xFF) | (buf[3] & 0xFF) << 8;
				if (handler != null && Integer.compareUnsigned(tag, handler.stopTag) >= 0)
					return;
			} else {
				tag = readTag();
				if (tag == ITEM_DELIMITATION) {
					readUInt32();
					return;
				}
			}
			readElement(obj, tag, explicit);
		}
	}

	private void readElement(DicomObject obj, int tag, boolean explicit) throws IOException {
		if ((tag >>> 16) == 0xFFFE)
			throw new IOException("Unexpected " + TagUtils.toString(tag) + " at byte " + pos);
		VR vr;
		long len;
		if (explicit) {
			readFully(buf, 0, 2);
			if (!isUpper(buf[0]) || !isUpper(buf[1]))
				throw new IOException("Invalid VR for " + TagUtils.toString(tag) + " at byte " + pos);
			vr = toVR((char) buf[0], (char) buf[1]);
			if (vr == null || DicomOutputStream.hasLongLength(vr)) {
				readFully(buf, 0, 2);
				len = readUInt32();
				if (vr == null)
					vr = VR.UN;
			} else {
				readFully(buf, 0, 2);
				len = (buf[0] & 0xFF) | (buf[1] & 0xFF) << 8;
			}
		} else {
			vr = obj.vrOf(tag);
			len = readUInt32();
		}
		if (len == UNDEFINED_LENGTH) {
			if (explicit && vr != VR.SQ && vr != VR.UN)
				throw new IOException("Undefined length " + vr + " at " + TagUtils.toString(tag) + " (encapsulated pixel data?) is not supported");
			// the items of UN with undefined length are implicit VR
			readItems(obj.putSequence(tag), explicit && vr == VR.SQ, -1);
		} else if (vr == VR.SQ) {
			readItems(obj.putSequence(tag), explicit, pos + len);
		} else {
			byte[] value = readValue(len);
			if (vr != VR.UN || !startsWithItem(value) || !parseAsSequence(obj, tag, value))
				obj.putBytes(tag, vr, value);
		}
	}

	/** Reads the items of a sequence until end (a stream position; -1: until the sequence delimiter). */
	private void readItems(DicomElement sq, boolean explicit, long end) throws IOException {
		while (end < 0 || pos < end) {
			int tag = readTag();
			long len = readUInt32();
			if (tag == SEQUENCE_DELIMITATION)
				return;
			if (tag != ITEM)
				throw new IOException("Expected item, found " + TagUtils.toString(tag) + " at byte " + pos);
			BasicDicomObject item = new BasicDicomObject();
			readElements(item, explicit, len == UNDEFINED_LENGTH ? -1 : pos + len, false);
			sq.addDicomObject(item);
		}
	}

	/** A UN value that holds items (an unknown sequence in implicit VR): parse it as a sequence if it can be. */
	private boolean parseAsSequence(DicomObject obj, int tag, byte[] value) {
		InputStream saveSrc = src;
		long savePos = pos;
		src = new ByteArrayInputStream(value);
		pos = 0;
		try {
			readItems(obj.putSequence(tag), false, value.length);
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			src = saveSrc;
			pos = savePos;
		}
	}

	private static boolean startsWithItem(byte[] v) {
		return v.length >= 8 && (v[0] & 0xFF) == 0xFE && (v[1] & 0xFF) == 0xFF && v[2] == 0 && (v[3] & 0xFF) == 0xE0;
	}

	private static boolean isUpper(byte b) {
		return b >= 'A' && b <= 'Z';
	}

	private static VR toVR(char c0, char c1) {
		try {
			return VR.valueOf(new String(new char[] { c0, c1 }));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** Reads a value, growing the buffer as data arrives so that a bogus length fails with EOF rather than memory. */
	private byte[] readValue(long len) throws IOException {
		if (len > Integer.MAX_VALUE - 8)
			throw new IOException("Value length " + len + " too large at byte " + pos);
		int n = (int) len;
		byte[] b = new byte[Math.min(n, 1 << 20)];
		readFully(b, 0, b.length);
		while (b.length < n) {
			int off = b.length;
			b = Arrays.copyOf(b, (int) Math.min(n, 2L * off));
			readFully(b, off, b.length - off);
		}
		return b;
	}

	private int readTag() throws IOException {
		readFully(buf, 0, 4);
		return ((buf[0] & 0xFF) | (buf[1] & 0xFF) << 8) << 16 | (buf[2] & 0xFF) | (buf[3] & 0xFF) << 8;
	}

	private long readUInt32() throws IOException {
		readFully(buf, 4, 4);
		return ((buf[4] & 0xFF) | (buf[5] & 0xFF) << 8 | (buf[6] & 0xFF) << 16 | (buf[7] & 0xFFL) << 24);
	}

	private void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int r = src.read(b, off, len);
			if (r < 0)
				throw new EOFException("Unexpected end of DICOM stream at byte " + pos);
			off += r;
			len -= r;
			pos += r;
		}
	}
}
