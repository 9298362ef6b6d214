/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * One data element: a value kept as little-endian bytes (without padding when
 * put by the program, as read when read from a file), or a sequence of items.
 */
public final class DicomElement {

	static final Charset LATIN1 = Charset.forName("ISO-8859-1");
	private static final byte[] EMPTY = new byte[0];

	private final int tag;
	private final VR vr;
	private final byte[] value;
	private final List<DicomObject> items;

	DicomElement(int tag, VR vr, byte[] value) {
		this.tag = tag;
		this.vr = vr;
		this.value = value == null ? EMPTY : value;
		this.items = null;
	}

	DicomElement(int tag) {
		this.tag = tag;
		this.vr = VR.SQ;
		this.value = EMPTY;
		this.items = new ArrayList<DicomObject>();
	}

	public int tag() {
		return tag;
	}

	public VR vr() {
		return vr;
	}

	/** The raw value (little endian); empty for a sequence. */
	public byte[] getBytes() {
		return value;
	}

	public boolean hasItems() {
		return items != null && !items.isEmpty();
	}

	public int countItems() {
		return items == null ? 0 : items.size();
	}

	public DicomObject getDicomObject(int index) {
		return items.get(index);
	}

	/** Appends an item to this sequence. */
	public void addDicomObject(DicomObject item) {
		if (items == null)
			throw new UnsupportedOperationException("not a sequence: " + this);
		items.add(item);
	}

	/** The value as text ("" if empty or a sequence); cs is ignored, truncate > 0 limits the length. */
	public String getValueAsString(Object cs, int truncate) {
		String s = getString();
		if (s == null)
			return "";
		return truncate > 0 && s.length() > truncate ? s.substring(0, truncate) : s;
	}

	/** The value as 16-bit little-endian samples. */
	public short[] getShorts(boolean cache) {
		short[] s = new short[value.length / 2];
		for (int i = 0; i < s.length; i++)
			s[i] = (short) ((value[2 * i] & 0xFF) | (value[2 * i + 1] << 8));
		return s;
	}

	boolean isEmpty() {
		return items != null ? items.isEmpty() : value.length == 0;
	}

	/** The whole value as text, multiple values joined with '\'; null for a sequence. */
	String getString() {
		if (items != null)
			return null;
		if (isBinary())
			return join(values());
		String s = new String(value, LATIN1);
		int end = s.length();
		while (end > 0 && (s.charAt(end - 1) == ' ' || s.charAt(end - 1) == '\0'))
			end--;
		int start = 0;
		if (vr != VR.LT && vr != VR.ST && vr != VR.UT)
			while (start < end && (s.charAt(start) == ' ' || s.charAt(start) == '\0'))
				start++;
		return s.substring(start, end);
	}

	/** The single values as text. */
	String[] values() {
		int n;
		String[] v;
		switch (vr) {
		case US:
		case SS:
			n = value.length / 2;
			v = new String[n];
			for (int i = 0; i < n; i++) {
				int x = (value[2 * i] & 0xFF) | (value[2 * i + 1] << 8);
				v[i] = Integer.toString(vr == VR.US ? x & 0xFFFF : (short) x);
			}
			return v;
		case UL:
		case SL:
		case FL:
		case AT:
			n = value.length / 4;
			v = new String[n];
			for (int i = 0; i < n; i++) {
				int x = int32(value, 4 * i);
				if (vr == VR.UL)
					v[i] = Long.toString(x & 0xFFFFFFFFL);
				else if (vr == VR.SL)
					v[i] = Integer.toString(x);
				else if (vr == VR.FL)
					v[i] = Float.toString(Float.intBitsToFloat(x));
				else
					v[i] = String.format("%04X%04X", x & 0xFFFF, x >>> 16);
			}
			return v;
		case FD:
			n = value.length / 8;
			v = new String[n];
			for (int i = 0; i < n; i++)
				v[i] = Double.toString(Double.longBitsToDouble((int32(value, 8 * i) & 0xFFFFFFFFL)
						| ((long) int32(value, 8 * i + 4) << 32)));
			return v;
		case SQ:
			return new String[0];
		default:
			String s = getString();
			if (s.isEmpty())
				return new String[0];
			switch (vr) {
			case LT: case ST: case UT: case UR: case OB: case OD: case OF: case OL: case OW:
				return new String[] { s };
			default:
				break;
			}
			String[] parts = s.split("\\\\", -1);
			for (int i = 0; i < parts.length; i++)
				parts[i] = parts[i].trim();
			return parts;
		}
	}

	/** Numeric VRs, stored as binary numbers. */
	boolean isBinary() {
		switch (vr) {
		case US: case SS: case UL: case SL: case FL: case FD: case AT:
			return true;
		default:
			return false;
		}
	}

	static int int32(byte[] b, int off) {
		return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | (b[off + 3] & 0xFF) << 24;
	}

	private static String join(String[] v) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < v.length; i++) {
			if (i > 0)
				sb.append('\\');
			sb.append(v[i]);
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("(%04X,%04X) ", tag >>> 16, tag & 0xFFFF)).append(vr);
		if (items != null)
			return sb.append(" #").append(items.size()).append(" items").toString();
		switch (vr) {
		case OB: case OD: case OF: case OL: case OW:
			return sb.append(" #").append(value.length).append(" bytes").toString();
		default:
			return sb.append(" [").append(getValueAsString(null, 64)).append(']').toString();
		}
	}
}
