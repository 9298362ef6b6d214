/* Stand-in for dcm4che 2's DcmSnd tool (org.dcm4che2.tool.dcmsnd), which no reachable registry serves: own code written from JMIL's callers. It hands the network work on to Debian's dcmtk: open() tries an association with echoscu, send() runs storescu. */

package org.dcm4che2.tool.dcmsnd;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dcm4che2.net.ConfigurationException;

/**
 * Storage SCU. storescu opens and releases its own association and asks for
 * no storage commitment, so start(), stop() and close() have nothing to do,
 * and the negotiation settings are left to dcmtk's defaults.
 */
public class DcmSnd {

	private final String calling;
	private String calledAET;
	private String remoteHost;
	private int remotePort;
	private final List<File> files = new ArrayList<File>();
	private int filesSent;
	private long totalSizeSent;

	public DcmSnd(String name) {
		calling = name;
	}

	public void setCalledAET(String called) {
		calledAET = called;
	}

	public void setRemoteHost(String host) {
		remoteHost = host;
	}

	public void setRemotePort(int port) {
		remotePort = port;
	}

	/**
	 * Ignored in this stub, as is setTcpNoDelay; dcm4che 2's DcmSnd applies both to its
	 * connection.
	 */
	public void setPackPDV(boolean packPDV) {
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
	}

	public void configureTransferCapability() {
	}

	/** Adds a file, or all files below a directory. */
	public void addFile(File f) {
		if (f.isDirectory()) {
			for (File child : f.listFiles())
				addFile(child);
		} else {
			files.add(f);
		}
	}

	public int getNumberOfFilesToSend() {
		return files.size();
	}

	public int getNumberOfFilesSent() {
		return filesSent;
	}

	public long getTotalSizeSent() {
		return totalSizeSent;
	}

	public void start() throws IOException {
	}

	public void stop() {
	}

	public void close() {
	}

	/** Fails unless the peer accepts an association (C-ECHO with echoscu). */
	public void open() throws IOException, ConfigurationException, InterruptedException {
		if (new ProcessBuilder("echoscu", "-aet", calling, "-aec", calledAET, remoteHost, String.valueOf(remotePort)).inheritIO().start().waitFor() != 0)
			throw new IOException("No association with " + calledAET + " at " + remoteHost + ":" + remotePort);
	}

	/** Sends the files with storescu and counts the successful C-STOREs. */
	public void send() throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList("storescu", "-v", "-aet", calling, "-aec", calledAET, remoteHost, String.valueOf(remotePort)));
		for (File f : files)
			cmd.add(f.getPath());
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		File current = null;
		for (String line; (line = in.readLine()) != null;) {
			if (line.contains("Sending file: ")) {
				current = new File(line.substring(line.indexOf("Sending file: ") + 14));
			} else if (line.contains("Received Store Response (Success)")) {
				filesSent++;
				totalSizeSent += current.length();
			}
		}
		int exit = p.waitFor();
		if (exit != 0)
			throw new IOException("storescu failed with exit code " + exit);
	}
}
