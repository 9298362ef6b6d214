/* Stand-in for dcm4che 2's DcmQR tool (org.dcm4che2.tool.dcmqr), which no reachable registry serves: own code written from JMIL's callers. It hands the network work on to Debian's dcmtk: C-FIND to findscu, C-MOVE to movescu with its own store SCP (--port), C-GET to getscu. */

package org.dcm4che2.tool.dcmqr;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dcm4che2.data.BasicDicomObject;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.net.Association;
import org.dcm4che2.net.ConfigurationException;

/**
 * Query/retrieve SCU on the Study Root model. Each dcmtk tool opens and
 * releases its own association, so open(), close(), start() and stop() have
 * nothing to do, and the negotiation settings are left to dcmtk's defaults
 * (which prefer little endian). Received objects land flat in the store
 * destination, named by dcmtk as &lt;modality&gt;.&lt;SOP Instance UID&gt;.
 */
public class DcmQR {

	public enum QueryRetrieveLevel {
		SERIES(Tag.StudyInstanceUID, Tag.SeriesInstanceUID);

		/** Unique keys: always returned by a query and sent as the retrieve identifier. */
		final int[] uniqueKeys;

		QueryRetrieveLevel(int... uniqueKeys) {
			this.uniqueKeys = uniqueKeys;
		}
	}

	/** dcmtk -d log labels of the sub-operation counts, and their command tags. */
	private static final String[] RSP_LABELS = {"Remaining Suboperations", "Completed Suboperations", "Failed Suboperations"};
	private static final int[] RSP_TAGS = {Tag.NumberOfRemainingSuboperations, Tag.NumberOfCompletedSuboperations, Tag.NumberOfFailedSuboperations};

	private String calling;
	private String calledAET;
	private String remoteHost;
	private int remotePort;
	private int localPort;
	private String moveDest;
	private String storeDest;
	private QueryRetrieveLevel qrlevel = QueryRetrieveLevel.SERIES;
	private final Map<Integer, String> keys = new LinkedHashMap<Integer, String>();
	/** SOP Instance UIDs of C-STOREs received and not yet reported */
	private final Set<String> stored = new HashSet<String>();
	private int totalRetrieved;

	public DcmQR(String name) {
		calling = name;
	}

	public void setCalledAET(String called, boolean reuse) {
		calledAET = called;
	}

	public void setRemoteHost(String host) {
		remoteHost = host;
	}

	public void setRemotePort(int port) {
		remotePort = port;
	}

	public void setCalling(String aet) {
		calling = aet;
	}

	public void setLocalPort(int port) {
		localPort = port;
	}

	public void setMoveDest(String aet) {
		moveDest = aet;
	}

	public void setStoreDestination(String dir) {
		storeDest = dir;
	}

	public void setQueryLevel(QueryRetrieveLevel level) {
		qrlevel = level;
	}

	public void setPackPDV(boolean packPDV) {
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
	}

	public void setMaxOpsInvoked(int maxOpsInvoked) {
	}

	/** The caller chooses by calling get() or move(). */
	public void setCGet(boolean cget) {
	}

	public void addStoreTransferCapability(String cuid, String[] tsuids) {
	}

	public void configureTransferCapability(boolean ivrle) {
	}

	public void addReturnKey(int[] tagPath) {
		if (!keys.containsKey(tagPath[0]))
			keys.put(tagPath[0], "");
	}

	public void addMatchingKey(int[] tagPath, String value) {
		keys.put(tagPath[0], value);
	}

	public void open() throws IOException, ConfigurationException, InterruptedException {
	}

	public void close() throws InterruptedException {
	}

	public void start() throws IOException {
	}

	public void stop() {
	}

	/** C-FIND with findscu; one object per response, read from the files findscu -X writes. */
	public List<DicomObject> query() throws IOException, InterruptedException {
		for (int tag : qrlevel.uniqueKeys)
			addReturnKey(new int[] {tag});
		File dir = Files.createTempDirectory("findscu").toFile();
		List<String> cmd = command("findscu", "-v", "-X", "-od", dir.getPath());
		for (Map.Entry<Integer, String> e : keys.entrySet())
			cmd.addAll(Arrays.asList("-k", key(e.getKey(), e.getValue())));
		String log;
		List<DicomObject> result = new ArrayList<DicomObject>();
		try {
			log = run(cmd, false);
			File[] files = dir.listFiles();
			Arrays.sort(files);
			for (File f : files) {
				DicomInputStream in = new DicomInputStream(f);
				result.add(in.readDicomObject());
				in.close();
			}
		} finally {
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}
		if (!log.contains("Final Find Response (Success)"))
			throw new IOException("C-FIND failed: " + log);
		return result;
	}

	/** One C-MOVE per identifier with movescu, receiving on the local port. */
	public void move(List<DicomObject> identifiers) throws IOException, InterruptedException {
		retrieve(identifiers, "movescu", "-aem", moveDest, "--port", String.valueOf(localPort));
	}

	/** One C-GET per identifier with getscu. */
	public void get(List<DicomObject> identifiers) throws IOException, InterruptedException {
		retrieve(identifiers, "getscu");
	}

	public int getTotalRetrieved() {
		return totalRetrieved;
	}

	/** Called for each C-MOVE response with the sub-operation counts in cmd. */
	protected void onMoveRSP(Association as, DicomObject cmd, DicomObject data) {
	}

	/** Called for each received object once its file is complete in the store destination. */
	protected void onStored(File file) {
	}

	private void retrieve(List<DicomObject> identifiers, String tool, String... options) throws IOException, InterruptedException {
		for (DicomObject identifier : identifiers) {
			List<String> cmd = command(tool, "-d", "-od", storeDest);
			cmd.addAll(Arrays.asList(options));
			for (int tag : qrlevel.uniqueKeys)
				cmd.addAll(Arrays.asList("-k", key(tag, identifier.getString(tag))));
			run(cmd, tool.equals("movescu"));
			reportStored();
		}
	}

	private List<String> command(String tool, String... options) {
		List<String> cmd = new ArrayList<String>(Arrays.asList(tool, "-S", "-aet", calling, "-aec", calledAET, "-k", "0008,0052=" + qrlevel));
		cmd.addAll(Arrays.asList(options));
		return cmd;
	}

	private static String key(int tag, String value) {
		return String.format("%04X,%04X=%s", tag >>> 16, tag & 0xFFFF, value == null ? "" : value);
	}

	/**
	 * Runs the tool and reads its log: the C-STOREs it received and, at the end
	 * of each C-MOVE/C-GET response, the sub-operation counts. Fails on an exit
	 * code other than 0. Returns the log.
	 */
	private String run(List<String> cmd, boolean move) throws IOException, InterruptedException {
		cmd.add(remoteHost);
		cmd.add(String.valueOf(remotePort));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder log = new StringBuilder();
		DicomObject rsp = new BasicDicomObject();
		for (String line; (line = in.readLine()) != null;) {
			log.append(line).append('\n');
			String value = line.substring(line.indexOf(':', 3) + 1).trim();
			for (int i = 0; i < RSP_LABELS.length; i++) {
				if (line.contains(RSP_LABELS[i]) && value.matches("\\d+"))
					rsp.putInt(RSP_TAGS[i], VR.US, Integer.parseInt(value));
			}
			if (line.contains("Affected SOP Instance UID")) {
				stored.add(value);
			} else if (line.contains("Warning Suboperations")) {
				reportStored();
				if (move)
					onMoveRSP(null, rsp, null);
				rsp = new BasicDicomObject();
			}
		}
		int exit = p.waitFor();
		if (exit != 0)
			throw new IOException(cmd.get(0) + " failed with exit code " + exit + ": " + log.substring(Math.max(0, log.length() - 300)));
		return log.toString();
	}

	private void reportStored() {
		for (File f : new File(storeDest).listFiles()) {
			if (stored.remove(f.getName().substring(f.getName().indexOf('.') + 1))) {
				totalRetrieved++;
				onStored(f);
			}
		}
	}
}
