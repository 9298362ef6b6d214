package jmil.visionrt;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import jmil.apps.spark4dct.SPARK4DCTTest;
import jmil.ct.CTContour;
import jmil.ct4d.CT4DSimulator;

import org.apache.commons.math.geometry.Vector3D;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loading of VisionRT surface folders and intersection of their OBJ meshes
 */
public class VisionRTDatasetTest {

	@TempDir
	Path tmp;

	/** A square in the plane x = dX made of two triangles, after a quad in x = 1 that must be ignored. */
	static String mesh(double dX) {
		// In "f 1//1 3//1 -5//1", a negative index counts back from the last vertex read. With 8
		// vertices, -5 is vertex 4, so the square is made of triangles 1-2-3 and 1-3-4.
		return "# VisionRT surface\n"
				+ "mtllib surface.mtl\n"
				+ "v " + dX + " -100 -100\n"
				+ "v " + dX + " 100 -100\n"
				+ "v " + dX + " 100 100\n"
				+ "v " + dX + " -100 100\n"
				+ "v 1 -100 -100\nv 1 100 -100\nv 1 100 100\nv 1 -100 100\n"
				+ "vn 1 0 0\n"
				+ "vt 0 0\n"
				+ "f 5 6 7 8\n"
				+ "f 1/1/1 2/1/1 3/1/1\n"
				+ "f 1//1 3//1 -5//1\n"
				+ "g other\n"
				+ "f 1 2 3\n";
	}

	void frame(int i, double dTime, int iXRay, String sMesh) throws Exception {
		// For i = 1 the files are frame_0001_info.txt and frame_0001.obj.
		String sName = String.format("frame_%04d", i);
		Files.write(tmp.resolve(sName + "_info.txt"),
				("Current Image: " + i + "\nElapsed Time: " + dTime + "\nXRay State: " + iXRay + "\n").getBytes());
		Files.write(tmp.resolve(sName + ".obj"), sMesh.getBytes());
	}

	@Test
	void surfaceFolderIsLoadedAndMeshIntersected() throws Exception {
		// Frame 2 is written before frame 1, so the load has to order them. The frame at 1 s is
		// the only one with XRay State 0, and getXRayStartIndex gives 1.
		frame(2, 1.0, 0, mesh(20));
		frame(1, 0.0, 1, mesh(5));
		VisionRTDataset ds = new VisionRTDataset();
		assertEquals(0, ds.loadDataSetFromDirectory(tmp.toString()));
		assertEquals(2, ds.vrtDataPoints.size());
		assertEquals(1, ds.getXRayStartIndex());

		ArrayList<Vector3D> ray = new ArrayList<Vector3D>();
		ray.add(new Vector3D(0, 0, 0));
		ray.add(new Vector3D(1, 0, 0));
		// the frame at 0 s is the plane x = 5; hits come back in CT order (y, z, x)
		CTContour c = ds.generateCountour(0.0, ray, Vector3D.PLUS_J, 100, 10);
		assertEquals(10, c.getVertices().size());
		assertEquals(new Vector3D(0, 0, 5), c.getVertices().get(0));
		assertEquals(new Vector3D(90, 0, 5), c.getVertices().get(9));
		// no frame outside the recorded time
		assertNull(ds.generateCountour(5.0, ray, Vector3D.PLUS_J, 100, 10));
		// a ray beside the mesh finds nothing
		ray.set(0, new Vector3D(0, 500, 0));
		// y = 500 misses the square, which spans -100 to 100. The contour is empty, not null.
		ray.set(1, new Vector3D(1, 500, 0));
		assertEquals(0, ds.generateCountour(0.0, ray, Vector3D.PLUS_J, 100, 5).getVertices().size());
	}

	@Test
	void badInfoFileOrMissingFolderFailsTheLoad() throws Exception {
		assertEquals(-1, new VisionRTDataset().loadDataSetFromDirectory(tmp.resolve("missing").toString()));
		frame(1, 0.0, 1, mesh(5));
		// This info file has no Elapsed Time line.
		Files.write(tmp.resolve("frame_0002_info.txt"), "Current Image: 2\nXRay State: 0\n".getBytes());
		assertEquals(-1, new VisionRTDataset().loadDataSetFromDirectory(tmp.toString()));
	}

	@Test
	void indexAtTimeIsTheNearestFrameUpToTheEnd() throws Exception {
		for (int i = 0; i < 4; i++)
			frame(i, i / 10.0, 1, mesh(5));
		VisionRTDataset ds = new VisionRTDataset();
		assertEquals(0, ds.loadDataSetFromDirectory(tmp.toString()));
		// With 4 frames 0.1 s apart, 0.3 s is the last frame, index 3.
		assertEquals(3, ds.getIndexAtTime(0.3));
		for (int i = 4; i < 11; i++)
			frame(i, i / 10.0, 1, mesh(5));
		// A new dataset loads all 11 frames, and 1.0 s gives the last index, 10.
		ds = new VisionRTDataset();
		assertEquals(0, ds.loadDataSetFromDirectory(tmp.toString()));
		assertEquals(9, ds.getIndexAtTime(0.9));
		assertEquals(10, ds.getIndexAtTime(1.0));
	}

	@Test
	void markerTimesAreFoundInTheRecordedFrames() throws Exception {
		// frames of 0 to 1 s, X-ray off: they begin with the RPM file's first cine window, at 4 s
		for (int i = 0; i <= 10; i++)
			frame(i, i / 10.0, 1, mesh(5));
		VisionRTDataset ds = new VisionRTDataset();
		assertEquals(0, ds.loadDataSetFromDirectory(tmp.toString()));
		File f = tmp.resolve("rpm.vxp").toFile();
		// 800 samples at 25 Hz cover 32 s; the first cine window begins at 4 s.
		SPARK4DCTTest.writeRPM(f, 800, 2);
		CT4DSimulator sim = new CT4DSimulator();
		sim.loadRPMFile(f.getPath());

		// phase markers 0 and 1 over 0 to 8 s (in ms): only 4 to 5 s have frames
		ds.findPhaseTimes(new double[] {0.0, 1.0}, sim, 0, 8000);
		assertEquals(0.0, ds.dMarkerTimes.get(0), 1e-6);
		assertEquals(0.64, ds.dMarkerTimes.get(1), 1e-6);
		// amplitude marker 1 (a quarter period after 4 s) over 4 to 6 s (in s)
		ds.findAmplitudeTimes(new double[] {1.0}, sim, 4.0, 6.0);
		assertEquals(1.0, ds.dMarkerTimes.get(0), 1e-6);
	}
}
