/* Stand-in for dcm4che 2 (org.dcm4che2), which no reachable registry serves: own code written from JMIL's callers, file part only. */

package org.dcm4che2.data;

import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * A DicomObject keeping its elements sorted by (unsigned) tag.
 */
public class BasicDicomObject implements DicomObject {

	private static final int FileMetaInformationVersion = 0x00020001;
	private static final int MediaStorageSOPClassUID = 0x00020002;
	private static final int ImplementationClassUID = 0x00020012;
	private static final int ImplementationVersionName = 0x00020013;
	private static final String IMPLEMENTATION_CLASS_UID = "2.25.52942584247468539025793518652398178842";
	private static final String IMPLEMENTATION_VERSION = "JMIL_DCM_STUB";

	private static final Comparator<Integer> UNSIGNED = new Comparator<Integer>() {
		@Override
		public int compare(Integer a, Integer b) {
			return Integer.compareUnsigned(a, b);
		}
	};

	private final TreeMap<Integer, DicomElement> elements = new TreeMap<Integer, DicomElement>(UNSIGNED);

	public BasicDicomObject() {
	}

	@Override
	public String getString(int tag) {
		DicomElement e = elements.get(tag);
		return e == null ? null : e.getString();
	}

	@Override
	public int getInt(int tag) {
		String[] v = values(tag);
		if (v.length == 0 || v[0].isEmpty())
			return 0;
		try {
			return (int) Long.parseLong(v[0]);
		} catch (NumberFormatException ex) {
			return (int) Double.parseDouble(v[0]);
		}
	}

	@Override
	public double getDouble(int tag) {
		String[] v = values(tag);
		return v.length == 0 || v[0].isEmpty() ? 0.0 : Double.parseDouble(v[0]);
	}

	@Override
	public double[] getDoubles(int tag) {
		if (!elements.containsKey(tag))
			return null;
		String[] v = values(tag);
		double[] d = new double[v.length];
		for (int i = 0; i < v.length; i++)
			d[i] = Double.parseDouble(v[i]);
		return d;
	}

	private String[] values(int tag) {
		DicomElement e = elements.get(tag);
		return e == null ? new String[0] : e.values();
	}

	@Override
	public boolean contains(int tag) {
		return elements.containsKey(tag);
	}

	@Override
	public boolean containsValue(int tag) {
		DicomElement e = elements.get(tag);
		return e != null && !e.isEmpty();
	}

	@Override
	public DicomElement get(int tag) {
		return elements.get(tag);
	}

	@Override
	public DicomElement remove(int tag) {
		return elements.remove(tag);
	}

	@Override
	public void putString(int tag, VR vr, String value) {
		if (value == null || value.isEmpty())
			putBytes(tag, vr, null);
		else
			put(tag, vr, value.split("\\\\", -1));
	}

	@Override
	public void putStrings(int tag, VR vr, String[] values) {
		put(tag, vr, values == null ? new String[0] : values);
	}

	@Override
	public void putInt(int tag, VR vr, int value) {
		put(tag, vr, new String[] { Integer.toString(value) });
	}

	@Override
	public void putDouble(int tag, VR vr, double value) {
		putDoubles(tag, vr, new double[] { value });
	}

	@Override
	public void putDoubles(int tag, VR vr, double[] values) {
		String[] s = new String[values == null ? 0 : values.length];
		for (int i = 0; i < s.length; i++)
			s[i] = formatNumber(vrOrDefault(tag, vr), values[i]);
		put(tag, vr, s);
	}

	@Override
	public void putDate(int tag, VR vr, Date date) {
		vr = vrOrDefault(tag, vr);
		String pattern = vr == VR.DA ? "yyyyMMdd" : vr == VR.TM ? "HHmmss.SSS" : "yyyyMMddHHmmss.SSS";
		putString(tag, vr, date == null ? null : new SimpleDateFormat(pattern).format(date));
	}

	@Override
	public void putBytes(int tag, VR vr, byte[] value) {
		elements.put(tag, new DicomElement(tag, vrOrDefault(tag, vr), value));
	}

	@Override
	public DicomElement putSequence(int tag) {
		DicomElement sq = new DicomElement(tag);
		elements.put(tag, sq);
		return sq;
	}

	private VR vrOrDefault(int tag, VR vr) {
		return vr != null ? vr : ElementDictionary.vrOf(tag);
	}

	/** Encodes text values: binary for numeric VRs, else joined with '\' in ISO 8859-1. */
	private void put(int tag, VR vr, String[] values) {
		vr = vrOrDefault(tag, vr);
		int size;
		switch (vr) {
		case US: case SS:
			size = 2;
			break;
		case UL: case SL: case FL: case AT:
			size = 4;
			break;
		case FD:
			size = 8;
			break;
		default:
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < values.length; i++)
				sb.append(i > 0 ? "\\" : "").append(values[i] == null ? "" : values[i]);
			putBytes(tag, vr, sb.toString().getBytes(DicomElement.LATIN1));
			return;
		}
		ByteBuffer bb = ByteBuffer.allocate(size * values.length).order(ByteOrder.LITTLE_ENDIAN);
		for (String s : values) {
			s = s.trim();
			if (vr == VR.FL)
				bb.putFloat(Float.parseFloat(s));
			else if (vr == VR.FD)
				bb.putDouble(Double.parseDouble(s));
			else if (vr == VR.AT) {
				int t = (int) Long.parseLong(s.replaceAll("[(),]", ""), 16);
				bb.putShort((short) (t >>> 16)).putShort((short) t);
			} else {
				long n = Long.parseLong(s);
				if (size == 2)
					bb.putShort((short) n);
				else
					bb.putInt((int) n);
			}
		}
		putBytes(tag, vr, bb.array());
	}

	private static String formatNumber(VR vr, double d) {
		switch (vr) {
		case IS: case US: case SS: case UL: case SL:
			return Long.toString(Math.round(d));
		case FL: case FD:
			return Double.toString(d);
		default:
			return formatDS(d);
		}
	}

	/** Decimal string of at most 16 characters. */
	static String formatDS(double d) {
		if (d == 0)
			return "0";
		String s = Double.toString(d);
		if (s.endsWith(".0"))
			s = s.substring(0, s.length() - 2);
		s = s.replace(".0E", "E");
		for (int p = 15; s.length() > 16 && p > 0; p--) {
			BigDecimal b = new BigDecimal(d).round(new MathContext(p)).stripTrailingZeros();
			s = b.toPlainString();
			if (s.length() > 16)
				s = b.toString();
		}
		return s;
	}

	@Override
	public void copyTo(DicomObject dest) {
		for (DicomElement e : elements.values()) {
			if (e.vr() != VR.SQ) {
				dest.putBytes(e.tag(), e.vr(), e.getBytes().clone());
				continue;
			}
			DicomElement sq = dest.putSequence(e.tag());
			for (int i = 0; i < e.countItems(); i++) {
				BasicDicomObject item = new BasicDicomObject();
				e.getDicomObject(i).copyTo(item);
				sq.addDicomObject(item);
			}
		}
	}

	/**
	 * The implementation class UID and version name written below are fixed constants of this
	 * stub, where dcm4che2 takes them from its Implementation class.
	 */
	@Override
	public void initFileMetaInformation(String tsuid) {
		elements.remove(0x00020000);
		putBytes(FileMetaInformationVersion, VR.OB, new byte[] { 0, 1 });
		if (containsValue(Tag.SOPClassUID))
			putString(MediaStorageSOPClassUID, VR.UI, getString(Tag.SOPClassUID));
		if (containsValue(Tag.SOPInstanceUID))
			putString(Tag.MediaStorageSOPInstanceUID, VR.UI, getString(Tag.SOPInstanceUID));
		putString(Tag.TransferSyntaxUID, VR.UI, tsuid);
		putString(ImplementationClassUID, VR.UI, IMPLEMENTATION_CLASS_UID);
		putString(ImplementationVersionName, VR.SH, IMPLEMENTATION_VERSION);
	}

	@Override
	public Iterator<DicomElement> datasetIterator() {
		return snapshot(false);
	}

	@Override
	public Iterator<DicomElement> fileMetaInfoIterator() {
		return snapshot(true);
	}

	private Iterator<DicomElement> snapshot(boolean meta) {
		List<DicomElement> list = new ArrayList<DicomElement>();
		for (DicomElement e : elements.values())
			if (((e.tag() >>> 16) == 0x0002) == meta)
				list.add(e);
		return list.iterator();
	}

	@Override
	public String nameOf(int tag) {
		return ElementDictionary.nameOf(tag);
	}

	@Override
	public VR vrOf(int tag) {
		DicomElement e = elements.get(tag);
		return e != null ? e.vr() : ElementDictionary.vrOf(tag);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		dump(sb, "");
		return sb.toString();
	}

	private void dump(StringBuilder sb, String indent) {
		for (DicomElement e : elements.values()) {
			sb.append(indent).append(e).append(' ').append(nameOf(e.tag())).append('\n');
			for (int i = 0; i < e.countItems(); i++) {
				sb.append(indent).append("  >Item #").append(i + 1).append('\n');
				DicomObject item = e.getDicomObject(i);
				if (item instanceof BasicDicomObject)
					((BasicDicomObject) item).dump(sb, indent + "  >");
				else
					sb.append(item);
			}
		}
	}
}
