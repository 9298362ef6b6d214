package jmil.ct;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import jmil.dicom.TestData;

import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.data.VR;
import org.dcm4che2.io.DicomInputStream;
import org.dcm4che2.io.DicomOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of jmil.ct: video exports through ffmpeg (a plain and an overlay export each give a non-empty .mp4),
 * loading, views, review images and measures of a CT volume, volume coefficients, contours and streaming.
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
		// The overlay export is given the same volume as its own overlay.
		ctv.saveOverlayAsMPEG(ctv, 400, 40, fOverlay.getPath());
		// ffmpeg runs in the background
		File fPlainVideo = new File(fPlain.getPath() + ".mp4");
		File fOverlayVideo = new File(fOverlay.getPath() + ".mp4");
		// File.length() is 0 for a file that does not exist yet, so the loop waits for both files
		// to appear and to get content. It polls every 200 ms and gives up after 30 s, leaving the
		// asserts to fail.
		long lEnd = System.currentTimeMillis() + 30000;
		while ((fPlainVideo.length() == 0 || fOverlayVideo.length() == 0) && System.currentTimeMillis() < lEnd)
			Thread.sleep(200);
		assertTrue(fPlainVideo.length() > 0);
		assertTrue(fOverlayVideo.length() > 0);
	}

	@Test
	void seriesWithFractionalSliceGapsLoads() throws Exception {
		File ct = tmp.resolve("ct").toFile();
		TestData.writeCTSeries(ct, 3, 8, 1);
		// slices at z = 0.1, 0.2, 0.3: the gaps differ in their last bits
		for (int k = 0; k < 3; k++) {
			File f = new File(ct, "slice" + k + ".dcm");
			// Each slice is read in full and its stream closed before the same file is opened for
			// writing.
			DicomInputStream dis = new DicomInputStream(f);
			DicomObject dcm = dis.readDicomObject();
			dis.close();
			// (k + 1) / 10.0 gives 0.1, 0.2 and 0.30000000000000004, so the gaps are 0.1 and
			// 0.09999999999999998. Both loaders must treat these as one spacing and return 0.
			dcm.putDoubles(Tag.ImagePositionPatient, VR.DS, new double[] { -4, -4, (k + 1) / 10.0 });
			DicomOutputStream dos = new DicomOutputStream(new FileOutputStream(f));
			dos.writeDicomFile(dcm);
			dos.close();
		}
		assertEquals(0, new CTVolume().loadFromDICOMDirectory(ct.getPath()));
		assertEquals(0, new CTVolumeData().LoadFromDICOMDirectory(ct.getPath(), false));
	}

	@Test
	void volumeCutPlanesReviewImagesAndMeasure() throws Exception {
		TestData.writeCTSeries(tmp.resolve("ct").toFile(), 3, 8, 1);
		CTVolume ctv = new CTVolume();
		ctv.loadFromDICOMDirectory(tmp.resolve("ct").toString());
		ctv.loadRawData();
		// cut planes 1 and 2: 8 mm wide, 3 slices of 2.5 mm high
		assertEquals(8 / 7.5, ctv.getAspectRatios()[1], 1e-9);
		assertEquals(8 / 7.5, ctv.getAspectRatios()[2], 1e-9);
		// their gray images at x = 2 and y = 2 show pixel (2, 2) of slice 1 in column 2 of row 1
		int iGray = (int) ((TestData.hu(1, 8)[2 * 8 + 2] + 1000f) / 2000f * 255);
		for (int iPlane = 1; iPlane <= 2; iPlane++) {
			assertEquals(iGray, ctv.getCTImageGray(iPlane, 2, 2000, 0).getRaster().getSample(2, 1, 0));
			assertEquals(iGray, ctv.getCTImageGrayCrosshair(iPlane, 2, 2000, 0, Vector3D.ZERO).getRaster().getSample(2, 1, 0));
		}
		// review image 1 (2.5 mm below slice 0) shows slice 1, its first pixel at the first pixel
		BufferedImage biReview = ctv.getStandardizedCTImage(1, 2000, 0, Vector3D.ZERO, 8, 8, 2.5, 8, 8, ctv.getSlice(0).getCenter());
		assertEquals((int) ((TestData.hu(1, 8)[0] + 1000f) / 2000f * 255), biReview.getRaster().getSample(0, 0, 0));
		// a box over the whole volume, to its lower and right borders, holds all its voxels
		assertEquals(3 * 8 * 8 * 2.5, ctv.meassureVolumebyThreshold(new Vector3D(-4, -4, 0), new Vector3D(4, 4, -7.5), (short) -1000), 1e-9);
	}

	@Test
	void volumeDataCoefficientsOnTheCentresOfMass() {
		CTVolumeData cvA = new CTVolumeData();
		CTVolumeData cvB = new CTVolumeData();
		cvA.SetDimensions(8, 1, 1, 8, 1, 1);
		cvB.SetDimensions(8, 1, 1, 8, 1, 1);
		cvA.ClearVolume();
		cvB.ClearVolume();
		for (int x : new int[] { 0, 3, 4, 5 }) cvA.m_dRawData[x][0][0] = 1;
		for (int x : new int[] { 0, 1, 2 }) cvB.m_dRawData[x][0][0] = 1;
		// on the centres of mass A's voxels 3 and 4 meet B's 1 and 2; A's voxel 0 lies outside B
		assertEquals(4.0 / 7, cvA.CalculateDiceCoefficient(cvB), 1e-9);
		cvB.m_sLookUpList.add(new ShortVector(0, 0, 0));
		cvB.m_sLookUpList.add(new ShortVector(1, 1, 1));
		cvA.CalculateDisplacementVecCoefficient(cvB);
		// B stays where it was
		assertEquals(1, cvB.GetDensity(Vector3D.ZERO));
	}

	@Test
	void sliceSubSamplingAndContourIntegral() {
		// Four samples of 20000 sum to 80000, beyond the short range, so the average must not
		// wrap.
		assertArrayEquals(new short[] { 20000 }, CTSlice.subSampleCTSlice(new short[] { 20000, 20000, 20000, 20000 }, 2, 2, 1, 1));
		// the same line, with the comparison's vertices -5 and 5 around the start
		CTContour ctOwn = new CTContour();
		CTContour ctCmp = new CTContour();
		ctOwn.addVertex(new Vector3D(0, 0, 0));
		ctOwn.addVertex(new Vector3D(10, 0, 0));
		for (double dX : new double[] { -5, 5, 8, 15 }) ctCmp.addVertex(new Vector3D(dX, 0, 0));
		// The extra vertices at -5 and 15 lie on the same line, so the difference is 0.
		assertEquals(0, ctOwn.integralDiff2D(ctCmp), 1e-9);
	}

	@Test
	void streamingReadsColourImagesAndAVolumeServedToItsEnd() throws Exception {
		File fSlice = tmp.resolve("slice.jpeg").toFile();
		ImageIO.write(new BufferedImage(512, 512, BufferedImage.TYPE_INT_RGB), "JPEG", fSlice);
		new CTVolumeStreaming().loadFromURL(fSlice.toURI().toString());
		// review slices slice-000 to slice-300: the forward half of the streamed volume up to its end
		File fDir = tmp.resolve("review").toFile();
		fDir.mkdirs();
		// %03d names the files slice-000 to slice-300, 301 slices in all.
		for (int i = 0; i <= 300; i++) Files.copy(fSlice.toPath(), new File(fDir, String.format("slice-%03d.jpeg", i)).toPath());
		CTVolumeStreamingImage ctv = new CTVolumeStreamingImage();
		ctv.loadFromURL(fDir.toURI().toString());
		// Polls for at most 30 s (300 x 100 ms) while the slices load in the background.
		for (int i = 0; i < 300 && ctv.getSliceCount() != 301; i++) Thread.sleep(100);
		assertEquals(301, ctv.getSliceCount());
	}
}
