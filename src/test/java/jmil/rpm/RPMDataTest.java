package jmil.rpm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import jmil.apps.spark4dct.SPARK4DCTTest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parsing of Varian RPM .vxp files
 */
public class RPMDataTest {

	@TempDir
	Path tmp;

	@Test
	void vxpFileIsParsed() throws Exception {
		RPMData rpm = new RPMData();
		// short.vxp is a resource next to this class.
		rpm.loadFile(new File(getClass().getResource("short.vxp").toURI()).getPath());

		assertEquals(16, rpm.iSize);
		assertEquals(4.0, rpm.dSamplesPS);
		assertEquals("PAT001", rpm.sPatientID);
		// amplitudes are scaled, time stamps in ms
		assertEquals(4.0, rpm.dAmplitude[4], 1e-9);
		assertEquals(3.1416, rpm.dPhase[4], 1e-9);
		// 16 samples at 4 Hz are 250 ms apart, so the last is 15 × 250 = 3750 ms.
		assertEquals(3750.0, rpm.dTimeStamp[15], 1e-9);
		assertEquals("P", rpm.sMark[12]);
		assertEquals("", rpm.sMark[1]);
		// one cine window: the beam-on run of ttlin 0, samples 4..11
		assertEquals(1, rpm.rtwCineWindows.size());
		assertEquals(2000.0, rpm.dAvPeriod, 1e-9);
	}

	@Test
	void indexIsTheNearestSampleUpToTheEnd() throws Exception {
		// 1000 samples at 25 Hz: time stamps 0, 40, ... 39960 ms
		File f = tmp.resolve("long.vxp").toFile();
		SPARK4DCTTest.writeRPM(f, 1000, 0);
		RPMData rpm = new RPMData();
		rpm.loadFile(f.getPath());

		assertEquals(1000, rpm.iSize);
		// getIndex takes seconds. At 40 ms per sample, 20 s is sample 500. 39.92 s gives 998, and
		// 39.96 s, the last stamp, gives 999, not past the end.
		assertEquals(500, rpm.getIndex(20.0));
		assertEquals(998, rpm.getIndex(39.92));
		assertEquals(999, rpm.getIndex(39.96));
	}

	@Test
	void recordingEndingInACineWindowWithoutValleyMarksIsLoaded() throws Exception {
		// 20 s: the second cine window (from 18 s) still open at the end; no Z marks; phases a little above 2 pi
		File f = tmp.resolve("open.vxp").toFile();
		SPARK4DCTTest.writeRPM(f, 500, 2);
		// Drops every Z mark and raises each phase of 6.2204 to 6.2900, above 2π (6.2832).
		Files.write(f.toPath(), new String(Files.readAllBytes(f.toPath())).replace(",Z,", ",,").replace(",6.2204,", ",6.2900,").getBytes());
		RPMData rpm = new RPMData();
		rpm.loadFile(f.getPath());

		assertEquals(2, rpm.rtwCineWindows.size());
		// At 25 Hz, 18 s is sample 450; the open window ends at the last sample, 499.
		assertEquals(450, rpm.rtwCineWindows.get(1).getStartIndex());
		assertEquals(499, rpm.rtwCineWindows.get(1).getStopIndex());
	}
}
