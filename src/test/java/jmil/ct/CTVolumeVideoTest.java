package jmil.ct;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Path;

import jmil.dicom.TestData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Video exports through ffmpeg: a plain and an overlay export each give a non-empty .mp4.
 */
public class CTVolumeVideoTest {

	@TempDir
	Path tmp;

	@Test
	void plainAndOverlayExportsWriteVideos() throws Exception {
		TestData.writeCTSeries(tmp.resolve("ct").toFile(), 3, 16, 1);
		CTVolume ctv = new CTVolume();
		assertEquals(0, ctv.loadFromDICOMDirectory(tmp.resolve("ct").toString()));
		ctv.loadRawData();
		File fPlain = tmp.resolve("plain").toFile();
		File fOverlay = tmp.resolve("overlay").toFile();
		ctv.saveAsMPEG(400, 40, fPlain.getPath());
		ctv.saveOverlayAsMPEG(ctv, 400, 40, fOverlay.getPath());
		// ffmpeg runs in the background
		File fPlainVideo = new File(fPlain.getPath() + ".mp4");
		File fOverlayVideo = new File(fOverlay.getPath() + ".mp4");
		long lEnd = System.currentTimeMillis() + 30000;
		while ((fPlainVideo.length() == 0 || fOverlayVideo.length() == 0) && System.currentTimeMillis() < lEnd)
			Thread.sleep(200);
		assertTrue(fPlainVideo.length() > 0);
		assertTrue(fOverlayVideo.length() > 0);
	}
}
