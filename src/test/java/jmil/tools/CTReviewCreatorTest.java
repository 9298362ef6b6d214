/*
 * Runs CTReviewCreator in a child JVM against an H2 database file. In that database only P1's
 * CT/CBCT pair is fully registered, and for P3 only the CT. A reader thread collects the child's
 * output. The test waits until the log shows both kinds of skip and P1's CBCT folder is empty,
 * then kills the child and checks the folders, links.txt and the review set.
 */
package jmil.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import jmil.dicom.DICOMHeader;
import jmil.dicom.TestData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One pass of CTReviewCreator's watch loop (the program runs in a child JVM) against an H2 review database:
 * the registered CT/CBCT pair becomes a review set, the pairs the database does not know are skipped.
 */
public class CTReviewCreatorTest {

	@TempDir
	Path tmp;

	@Test
	void registeredPairBecomesReviewSetOthersAreSkipped() throws Exception {
		File dcm = tmp.resolve("dcm").toFile();
		File img = tmp.resolve("img").toFile();
		img.mkdirs();
		// The CT (series number 1) and CBCT (series number 2) share patient P1.
		String sCT = TestData.writeCTSeries(new File(dcm, "ct"), 2, 8, 1, "P1");
		String sCBCT = TestData.writeCTSeries(new File(dcm, "cbct"), 2, 8, 2, "P1");
		// A diagnostic CT is registered by its frame of reference UID, and a CBCT by its series
		// UID together with that CT frame of reference.
		String sForCT = new DICOMHeader(new File(dcm, "ct/slice0.dcm").getPath()).getFrameOfReferenceUID();
		// P2: a pair the database does not know; P3: a registered CT whose CBCT is not registered for it
		TestData.writeCTSeries(new File(dcm, "p2a"), 2, 8, 1, "P2");
		TestData.writeCTSeries(new File(dcm, "p2b"), 2, 8, 2, "P2");
		TestData.writeCTSeries(new File(dcm, "p3ct"), 2, 8, 1, "P3");
		TestData.writeCTSeries(new File(dcm, "p3cbct"), 2, 8, 2, "P3");
		String sForP3 = new DICOMHeader(new File(dcm, "p3ct/slice0.dcm").getPath()).getFrameOfReferenceUID();

		// The try block closes the connection before the child starts, which an embedded H2 file
		// database needs before another process can open it.
		String sURL = "jdbc:h2:" + tmp.resolve("review").toAbsolutePath();
		try (Connection con = DriverManager.getConnection(sURL); Statement st = con.createStatement()) {
			st.execute("RUNSCRIPT FROM 'classpath:/jmil/utils/reviewdb.sql'");
			st.execute("INSERT INTO DIAGNOSTIC_CT VALUES ('" + sForCT + "', 0, 0, 0), ('" + sForP3 + "', 0, 0, 0)");
			// Only sCBCT is linked to sForCT, so P3's CBCT stays unregistered.
			st.execute("INSERT INTO CBCT VALUES ('" + sCBCT + "', '" + sForCT + "', 1, 2, 3)");
		}

		// The child uses the same java binary and classpath, gets the database URL as a system
		// property, and gets the DICOM and image folders as arguments.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djmil.db.url=" + sURL,
				"-cp", System.getProperty("java.class.path"), CTReviewCreator.class.getName(), dcm.getPath(), img.getPath())
				.redirectErrorStream(true).start();
		// StringBuffer is synchronized, because the reader thread appends while the test thread
		// reads.
		StringBuffer sbOut = new StringBuffer();
		Thread tReader = new Thread(() -> new BufferedReader(new InputStreamReader(p.getInputStream())).lines()
				.forEach(s -> sbOut.append(s).append('\n')));
		tReader.setDaemon(true);
		tReader.start();
		// The review set is named by the CT series UID followed by the CBCT series UID.
		String sPathUID = sCT + sCBCT;
		try {
			long lEnd = System.currentTimeMillis() + 90000;
			// Both skip messages, the set name and an empty cbct folder together show that one
			// full pass has finished.
			while (!(sbOut.toString().contains("None of the two is a registered diagnostic ct")
					&& sbOut.toString().contains("The pair is not consistent with the database")
					&& sbOut.toString().contains(sPathUID) && new File(dcm, "cbct").list().length == 0)) {
				// On timeout the child's output becomes the failure message.
				assertTrue(System.currentTimeMillis() < lEnd, sbOut.toString());
				Thread.sleep(200);
			}
		} finally {
			// The child keeps watching the folder, so it is killed once the pass is seen.
			p.destroyForcibly();
		}
		assertTrue(sbOut.toString().contains("Found 6 pairs."), sbOut.toString());
		// The processed pair's folders are emptied, while skipped series keep both slices.
		assertEquals(0, new File(dcm, "ct").list().length);
		assertEquals(2, new File(dcm, "p2a").list().length);
		assertEquals(2, new File(dcm, "p3cbct").list().length);
		assertEquals(sPathUID + "\n", new String(Files.readAllBytes(img.toPath().resolve("links.txt"))));
		File fSet = new File(img, sPathUID);
		assertTrue(new File(fSet, "original/slice-000.jpeg").length() > 0);
		assertTrue(new File(fSet, "overlay/slice-000.jpeg").length() > 0);
		assertTrue(new String(Files.readAllBytes(new File(fSet, "metainfo.html").toPath())).contains("<b> Patient ID:</b> P1"));
	}
}
