/*
 * Tests DICOMNETUtils and the DICOM proxy and client against one dcmqrscp archive that is shared
 * by the whole class. startArchive writes a three-slice CT series, stores it in the archive and
 * keeps its study and series UIDs in static fields. Each test then sends, checks, queries or
 * downloads against that archive, and assertSeries checks every download folder the same way. The
 * archive's move destinations are tied to ports reserved before it starts: the local receiver AE
 * and the proxy AE.
 */
package jmil.dicom;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.EventQueue;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.file.Path;
import java.util.List;

import javax.swing.JProgressBar;

import jmil.ct.CTVolume;
import jmil.dicomproxy.DICOMClient;
import jmil.dicomproxy.DICOMProxy;
import jmil.net.ServerInfo;
import jmil.utils.JMILException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * DICOM network jobs against a dcmqrscp archive on 127.0.0.1: send, check,
 * query, C-GET, C-MOVE, and the DICOM proxy with its client.
 */
public class DICOMNetworkJobsTest {

	@TempDir
	static Path tmp;

	static TestArchive archive;
	/**
	 * These ports are picked before the archive starts because its HostTable maps the move
	 * destinations JMIL127001 and PROXY to them. The receiver and the proxy must later listen on
	 * exactly these ports.
	 */
	static int iMovePort, iProxyPort;
	static String sStudyUID, sSeriesUID;
	/**
	 * KEYS pairs up position by position with values(): the study UID key gets sStudyUID and the
	 * series UID key gets sSeriesUID.
	 */
	static final int[] KEYS = {Tag.StudyInstanceUID, Tag.SeriesInstanceUID};

	@BeforeAll
	static void startArchive() throws Exception {
		iMovePort = TestArchive.freePort();
		iProxyPort = TestArchive.freePort();
		// "JMIL127001" is the name the retrieve test builds as "JMIL" plus the IP without dots
		// when that IP is 127.0.0.1.
		archive = new TestArchive(tmp.resolve("archive").toFile(), "JMIL127001=" + iMovePort, "PROXY=" + iProxyPort);
		File dir = tmp.resolve("series").toFile();
		// The series has 3 slices of 8 x 8 pixels with series number 4, which is what the query
		// test expects.
		sSeriesUID = TestData.writeCTSeries(dir, 3, 8, 4);
		// writeCTSeries returns only the series UID, so the study UID it generated is read back
		// from the first slice.
		sStudyUID = DICOMFileJobsTest.read(new File(dir, "slice0.dcm")).getString(Tag.StudyInstanceUID);
		archive.store(dir);
	}

	@AfterAll
	static void stopArchive() {
		archive.close();
	}

	/**
	 * freePort closes its socket again, so nothing listens on this port and any association to it
	 * fails.
	 */
	static ServerInfo closedPort() throws Exception {
		return new ServerInfo("ARCHIVE", "127.0.0.1", TestArchive.freePort());
	}

	static String[] values() {
		return new String[] {sStudyUID, sSeriesUID};
	}

	/** The folder holds the 3 slices of the series */
	static void assertSeries(File dir) throws Exception {
		CTVolume ctv = new CTVolume();
		assertEquals(0, ctv.loadFromDICOMDirectory(dir.getPath()));
		ctv.loadRawData();
		assertEquals(3, ctv.getSliceCount());
		assertEquals(sSeriesUID, ctv.getSeriesInstanceUID());
		// hu(2, 8) is slice 2: 2*100 + i - 500, so -300 up to -237 over the 64 pixels.
		assertArrayEquals(TestData.hu(2, 8), ctv.getSlice(2).getRawData());
	}

	@Test
	void sendFilesStoresAllFilesOfAFolder() throws Exception {
		File dir = tmp.resolve("send").toFile();
		TestData.writeCTSeries(dir, 2, 8, 9);
		int iBefore = archive.countStored();
		// sendFiles returns the number of files sent, here both slices, and the archive's file
		// count grows by the same 2.
		assertEquals(2, DICOMNETUtils.sendFiles(archive.getServerInfo(), dir.getPath()));
		assertEquals(iBefore + 2, archive.countStored());
		assertThrows(JMILException.class, () -> DICOMNETUtils.sendFiles(closedPort(), dir.getPath()));
	}

	@Test
	void checkSendTellsAnArchiveFromAClosedPort() throws Exception {
		assertEquals(0, DICOMNETUtils.checkSend(archive.getServerInfo()));
		// checkSend returns 0 for the running archive and -1 when nothing listens on the port.
		assertEquals(-1, DICOMNETUtils.checkSend(closedPort()));
	}

	@Test
	void queryReturnsOneObjectPerMatchingSeries() throws Exception {
		List<DicomObject> list = DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, archive.getServerInfo(),
				new int[] {Tag.SeriesNumber, Tag.Modality}, new int[] {Tag.StudyInstanceUID}, new String[] {sStudyUID});
		// Exactly one match is expected, because the folder sent in
		// sendFilesStoresAllFilesOfAFolder has a study UID of its own.
		assertEquals(1, list.size());
		assertEquals(4, list.get(0).getInt(Tag.SeriesNumber));
		assertEquals("CT", list.get(0).getString(Tag.Modality));
		assertEquals(sSeriesUID, list.get(0).getString(Tag.SeriesInstanceUID));

		// A study UID that is not in the archive gives an empty list, not null.
		assertTrue(DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, archive.getServerInfo(),
				new int[0], new int[] {Tag.StudyInstanceUID}, new String[] {"1.2.3"}).isEmpty());
	}

	@Test
	void getDownloadsTheSeriesWithCGet() throws Exception {
		File dir = tmp.resolve("get").toFile();
		dir.mkdirs();
		DICOMNETUtils.get(archive.getServerInfo(), dir.getPath(), KEYS, values());
		assertSeries(dir);
	}

	@Test
	void retrieveMovesTheSeriesToTheLocalReceiverWithProgress() throws Exception {
		File dir = tmp.resolve("move").toFile();
		dir.mkdirs();
		JProgressBar jpBar = new JProgressBar();
		// The AE title must name the HostTable entry that points to iMovePort, where retrieve
		// receives the moved slices.
		DICOMNETUtils.retrieve("JMIL" + DICOMNETUtils.getIP().replace(".", ""), iMovePort, DcmQR.QueryRetrieveLevel.SERIES,
				archive.getServerInfo(), dir.getPath(), KEYS, values(), jpBar);
		assertSeries(dir);
		// An empty task run with invokeAndWait returns only after the progress bar updates queued
		// before it have run.
		EventQueue.invokeAndWait(() -> { });
		assertEquals(3, jpBar.getMaximum());
		assertEquals(3, jpBar.getValue());
	}

	@Test
	void proxyMovesTheSeriesToItselfAndForwardsItToTheClient() throws Exception {
		// freePort only checks TCP, so this port is just assumed free for UDP as well.
		int iUDPPort = TestArchive.freePort();
		// The arguments are the UDP port, the AE title PROXY and the port the archive's PROXY
		// entry points to. The thread is a daemon so it does not keep the JVM alive.
		Thread proxy = new Thread(() -> DICOMProxy.main(new String[] {"" + iUDPPort, "PROXY", "" + iProxyPort}));
		proxy.setDaemon(true);
		proxy.start();
		// ask repeats the command, so this also waits for the proxy to start.
		assertEquals("JMILPROXYALIVE", ask(iUDPPort, "JMILISPROXYALIVE"));
		// a corrupt matching count is answered, and the proxy goes on serving
		assertEquals("JMILPROXYERROR Syntax corrupt", ask(iUDPPort, "JMILPROXYTRANSFER A 127.0.0.1 1 A 127.0.0.1 1 C 127.0.0.1 1 -1"));

		File dir = tmp.resolve("proxy").toFile();
		dir.mkdirs();
		JProgressBar jpBar = new JProgressBar();
		DICOMClient.downloadWithDICOMProxy(archive.getServerInfo(), new ServerInfo("JMIL127001", "127.0.0.1", TestArchive.freePort()),
				KEYS, values(), InetAddress.getByName("127.0.0.1"), iUDPPort, dir.getPath(), jpBar);
		assertSeries(dir);
		// the status replies "JMILPROXYTRANSFERSTATUS 3 OF 3"
		EventQueue.invokeAndWait(() -> { });
		assertEquals(3, jpBar.getMaximum());
		assertEquals(3, jpBar.getValue());

		// a command that cannot be sent stops the client's receiver
		int iPort = TestArchive.freePort();
		// UDP port 0 cannot be sent to, so the client fails with a SocketException.
		assertThrows(SocketException.class, () -> DICOMClient.downloadWithDICOMProxy(archive.getServerInfo(),
				new ServerInfo("JMIL127001", "127.0.0.1", iPort), KEYS, values(), InetAddress.getByName("127.0.0.1"), 0, dir.getPath(), null));
		// Binding iPort works only if the client's receiver has released it.
		new ServerSocket(iPort).close();
	}

	/** Sends the command until the proxy answers (at most 10 s) */
	static String ask(int iUDPPort, String sCommand) throws Exception {
		DatagramSocket ds = new DatagramSocket();
		// 50 tries with a 200 ms timeout each give at most 10 s.
		ds.setSoTimeout(200);
		byte[] buf = sCommand.getBytes();
		try {
			for (int i = 0; i < 50; i++) {
				ds.send(new DatagramPacket(buf, buf.length, InetAddress.getByName("127.0.0.1"), iUDPPort));
				DatagramPacket dp = new DatagramPacket(new byte[1024], 1024);
				try {
					ds.receive(dp);
					// Only getLength bytes are used, since the 1024-byte buffer is longer than the
					// reply.
					return new String(dp.getData(), 0, dp.getLength());
				} catch (SocketTimeoutException e) {
				}
			}
			// After 50 timeouts the result is null, and the caller's assertEquals then fails.
			return null;
		} finally {
			ds.close();
		}
	}
}
