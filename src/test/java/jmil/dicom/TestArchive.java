package jmil.dicom;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import jmil.net.ServerInfo;

/**
 * A dcmtk dcmqrscp archive (AE "ARCHIVE") on 127.0.0.1, on a free port, with its
 * configuration, database and log in workDir. It runs in fork mode (-s crashes).
 * Each move destination "AET=port" becomes the HostTable entry AET=(AET,127.0.0.1,port).
 */
public class TestArchive implements AutoCloseable {

	private final File fDB;
	private final int iPort;
	private final Process prArchive;

	public TestArchive(File workDir, String... moveDestinations) throws Exception {
		this(workDir, true, moveDestinations);
	}

	/** An archive that refuses C-GET when bCGet is false */
	public TestArchive(File workDir, boolean bCGet, String... moveDestinations) throws Exception {
		fDB = new File(workDir, "db");
		fDB.mkdirs();
		iPort = freePort();
		StringBuilder sb = new StringBuilder("NetworkTCPPort = " + iPort + "\nMaxPDUSize = 16384\nMaxAssociations = 16\nHostTable BEGIN\n");
		for (String sDest : moveDestinations) {
			String[] s = sDest.split("=");
			sb.append(s[0] + " = (" + s[0] + ", 127.0.0.1, " + s[1] + ")\n");
		}
		sb.append("HostTable END\nVendorTable BEGIN\nVendorTable END\nAETable BEGIN\n");
		// One storage area for ARCHIVE in fDB: read-write, quota (100, 64mb), open to any peer.
		sb.append(getAET() + " " + fDB.getAbsolutePath() + " RW (100, 64mb) ANY\nAETable END\n");
		File fCfg = new File(workDir, "dcmqrscp.cfg");
		Files.write(fCfg.toPath(), sb.toString().getBytes());
		// Output and errors both go to dcmqrscp.log in workDir.
		prArchive = new ProcessBuilder(bCGet ? new String[] {"dcmqrscp", "-c", fCfg.getPath()} : new String[] {"dcmqrscp", "--disable-get", "-c", fCfg.getPath()}).redirectErrorStream(true)
				.redirectOutput(new File(workDir, "dcmqrscp.log")).start();
		// Polls up to 200 times, 50 ms apart (about 10 s), and gives up early if dcmqrscp exits; a
		// connect that succeeds means it listens.
		for (int i = 0; i < 200 && prArchive.isAlive(); i++) {
			try {
				new Socket("127.0.0.1", iPort).close();
				return;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
		// Ends the process so that a failed constructor leaves none running.
		close();
		throw new IOException("dcmqrscp does not listen on port " + iPort);
	}

	/** A port that was free a moment ago */
	public static int freePort() throws IOException {
		ServerSocket ss = new ServerSocket(0);
		ss.close();
		return ss.getLocalPort();
	}

	public String getAET() {
		return "ARCHIVE";
	}

	public int getPort() {
		return iPort;
	}

	public ServerInfo getServerInfo() {
		return new ServerInfo(getAET(), "127.0.0.1", getPort());
	}

	/** C-STORE of a file or of all files below a directory with storescu (test setup only) */
	public void store(File fileOrDir) throws Exception {
		// +sd makes storescu scan a directory argument. A non-zero exit fails the setup.
		Process p = new ProcessBuilder("storescu", "+sd", "-aec", getAET(), "127.0.0.1", "" + iPort, fileOrDir.getPath()).inheritIO().start();
		if (p.waitFor() != 0) {
			throw new IOException("storescu failed for " + fileOrDir);
		}
	}

	/** Number of DICOM files the archive holds */
	public int countStored() {
		// fDB holds index.dat beside the stored files, so it is not counted: 3 entries including
		// index.dat give 2.
		return fDB.list().length - (new File(fDB, "index.dat").exists() ? 1 : 0);
	}

	public void close() {
		// Waits for the exit so that the port and the db folder are no longer in use when close
		// returns.
		prArchive.destroy();
		try {
			prArchive.waitFor();
		} catch (InterruptedException e) {
		}
	}
}
