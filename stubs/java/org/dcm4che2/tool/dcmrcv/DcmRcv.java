/* Stand-in for dcm4che 2's DcmRcv tool (org.dcm4che2.tool.dcmrcv), which no reachable registry serves: own code written from JMIL's callers. It hands the network work on to Debian's dcmtk: start() runs storescp, stop() ends it. */

package org.dcm4che2.tool.dcmrcv;

import java.io.IOException;
import java.net.Socket;

/**
 * Storage SCP: storescp accepts C-STOREs from any caller and writes them flat
 * into the destination, named &lt;modality&gt;.&lt;SOP Instance UID&gt;.
 * The negotiation settings are left to dcmtk's defaults.
 */
public class DcmRcv {

	private String destination;
	private String aet;
	private int port;
	private Process storescp;

	public DcmRcv() {
	}

	public void setDestination(String dir) {
		destination = dir;
	}

	public void setAEtitle(String title) {
		aet = title;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Ignored in this stub, as is setTcpNoDelay; dcm4che 2's DcmRcv applies both to its
	 * connection.
	 */
	public void setPackPDV(boolean packPDV) {
	}

	public void setTcpNoDelay(boolean tcpNoDelay) {
	}

	public void initTransferCapability() {
	}

	/** Starts storescp and waits (at most 10 s) until it listens. */
	public void start() throws IOException {
		storescp = new ProcessBuilder("storescp", "-aet", aet, "-od", destination, String.valueOf(port)).inheritIO().start();
		for (int i = 0; i < 200 && storescp.isAlive(); i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (IOException e) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ie) {
					break;
				}
			}
		}
		stop();
		throw new IOException("storescp does not listen on port " + port);
	}

	public void stop() {
		storescp.destroy();
		try {
			storescp.waitFor();
		} catch (InterruptedException e) {
		}
	}
}
