package jmil.rpm;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;

/**
 * Parsing of Varian RPM .vxp files
 */
public class RPMDataTest {

	@Test
	void vxpFileIsParsed() throws Exception {
		RPMData rpm = new RPMData();
		rpm.loadFile(new File(getClass().getResource("short.vxp").toURI()).getPath());

		assertEquals(16, rpm.iSize);
		assertEquals(4.0, rpm.dSamplesPS);
		assertEquals("PAT001", rpm.sPatientID);
		// amplitudes are scaled, time stamps in ms
		assertEquals(4.0, rpm.dAmplitude[4], 1e-9);
		assertEquals(3.1416, rpm.dPhase[4], 1e-9);
		assertEquals(3750.0, rpm.dTimeStamp[15], 1e-9);
		assertEquals("P", rpm.sMark[12]);
		assertEquals("", rpm.sMark[1]);
		// one cine window: the beam-on run of ttlin 0, samples 4..11
		assertEquals(1, rpm.rtwCineWindows.size());
		assertEquals(2000.0, rpm.dAvPeriod, 1e-9);
	}
}
