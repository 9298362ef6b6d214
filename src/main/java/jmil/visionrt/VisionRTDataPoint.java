package jmil.visionrt;

import com.taldatec.Face;
import com.taldatec.Group;
import com.taldatec.WavefrontObject;

import java.io.IOException;
import java.util.ArrayList;

import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

/**
 * Data Point of VisionRT Data
 */
public class VisionRTDataPoint extends VisionRTDataPointInfo {

    /**
     * Faces of the first group of the object file. Null until loaded, and set back to null after
     * use when unloading is on.
     */
    ArrayList<Face> fFaces = null;
    /**
     * Added to every vertex before intersecting, which shifts the whole surface.
     */
    Vector3D vCouchPosAdd = Vector3D.ZERO;
    boolean bUnloadTemp = true;
    /**
     * False for preloaded points, so their faces are never dropped.
     */
    boolean bUnload=true;

    /**
     * Constructor
     */
    VisionRTDataPoint() {
    }

    /**
     * Constructor
     * @param sInfoFilename VisionRT Info Filename
     * @param bPreloaded True if Data Point should be preloaded (load Object file with data)
     * @throws Exception VisionRT Data Point could not be loaded
     */
    VisionRTDataPoint(String sInfoFilename, boolean bPreloaded) throws Exception {

        // A preloaded point reads the object file now. Otherwise only the info file is read, and
        // faces load on the first intersection.
        if (bPreloaded) {
            loadDataPointFromInfoFile(sInfoFilename);
            bUnload=false;
        } else {
            try {
                loadFromInfoFile(sInfoFilename);
            } catch (Exception ex) {
                throw new Exception("VisionRT Info File could not be loaded: " + sInfoFilename, ex);
            }
            bUnload=true;
        }

    }

    /**
     * Set data removal flag
     * @param bTemp True if data should be removed after operations
     */
    public void setUnloadTemp(boolean bTemp){
        bUnloadTemp=bTemp;
    }

    private void loadDataPointFromInfoFile(String sInfoFilename) throws IOException, JMILException {
        loadFromInfoFile(sInfoFilename);

        System.out.println(sObjFilename);
        WavefrontObject wfO = new WavefrontObject(sObjFilename);


        ArrayList<Group> wfGroups = wfO.getGroups();

        fFaces = wfGroups.get(0).getFaces();

    }

    /**
     * Load Data into Memory
     */
    public void loadData(){
        System.out.println(sObjFilename);
        WavefrontObject wfO = new WavefrontObject(sObjFilename);


        ArrayList<Group> wfGroups = wfO.getGroups();

        // Only the first group is used. An object file with no groups throws here.
        fFaces = wfGroups.get(0).getFaces();

    }

    /**
     * Intersect a Ray with the Data Point
     * @param ray Ray (two points in 3D)
     * @param out Intersection Point list. It will be cleared if no intersection occurs
     * @return 1 if intersection occurs, 0 otherwise
     */
    public int intersectRayWithFaces(ArrayList<Vector3D> ray, ArrayList<Vector3D> out) {

        // Faces are loaded here when missing and dropped before returning if both unload flags are
        // set, so each call may reread the file.
        if (fFaces == null) {
            loadData();
        }

        for (int i = 0; i < fFaces.size(); i++) {
            // Only triangle faces are tested; other face types are skipped.
            if (fFaces.get(i).getType() == Face.GL_TRIANGLES) {

                ArrayList<Vector3D> tri = new ArrayList<Vector3D>();

                tri.add(new Vector3D(fFaces.get(i).getVertices()[0].getX(), fFaces.get(i).getVertices()[0].getY(), fFaces.get(i).getVertices()[0].getZ()).add(vCouchPosAdd));
                tri.add(new Vector3D(fFaces.get(i).getVertices()[1].getX(), fFaces.get(i).getVertices()[1].getY(), fFaces.get(i).getVertices()[1].getZ()).add(vCouchPosAdd));
                tri.add(new Vector3D(fFaces.get(i).getVertices()[2].getX(), fFaces.get(i).getVertices()[2].getY(), fFaces.get(i).getVertices()[2].getZ()).add(vCouchPosAdd));
                // Cleared before each triangle because the test adds the plane point even when it
                // lies outside. On a hit, out holds exactly that one point.
                out.clear();

                // The first hit in file order wins, not the nearest one.
                if (intersect_RayTriangle(ray, tri, out) == 1) {
                    
                    if(bUnload && bUnloadTemp){
                        fFaces=null;
                    }
                    return 1;
                }

            }
        }

        out.clear();

        if(bUnload && bUnloadTemp){
            fFaces=null;
        }

        return 0;
    }

// intersect_RayTriangle(): find the 3D intersection of a ray and a triangle
//    Input:  ray = two points of the ray, and triangle = three vertices
//    Output: in = intersect point with the triangle plane (when it exists)
//            *Return: = -1=triangle is degenerate
//            *Return: = 0=disjoint (no intersect)
//            *Return: = 1=intersect in unique point
//            *Return: = 2=are in the same plane
    public static int intersect_RayTriangle(ArrayList<Vector3D> ray, ArrayList<Vector3D> triangle, ArrayList<Vector3D> in) {
        Vector3D u, v, n;             // triangle vectors
        Vector3D dir, w0, w;          // ray vectors
        double r, a, b;              // params to calc ray-plane intersect

        double uu, uv, vv, wu, wv, D;
        double s, t;

        // get triangle edge vectors and plane normal
        u = triangle.get(1).subtract(triangle.get(0));
        v = triangle.get(2).subtract(triangle.get(0));
        n = Vector3D.crossProduct(u, v);

        if (n.getNorm() == 0.0) {       // triangle is degenerate
            return -1;                  // do not deal with this case
        }

        // The ray starts at ray[0] and runs through ray[1] without end, so points past ray[1]
        // count.
        dir = ray.get(1).subtract(ray.get(0));  // ray direction vector

        w0 = ray.get(0).subtract(triangle.get(0));
        a = -Vector3D.dotProduct(n, w0);
        b = Vector3D.dotProduct(n, dir);

        // n and dir are not normalised, so this cutoff scales with triangle size and ray length.
        // The in-plane test below is exact.
        if (Math.abs(b) < 0.020) {   // ray is  parallel to triangle plane
            if (a == 0) {              // ray lies in triangle plane
                return 2;
            } else {
                return 0;             // ray disjoint from plane
            }
        }

        // get intersect point of ray with triangle plane
        r = a / b;
        // r < 0 lies behind ray[0]; r = 0.5 is halfway to ray[1].
        if (r < 0.0) {                 // ray goes away from triangle
            return 0;                 // => no intersect
        }

        // The plane point is added before the inside test, so callers see it even when 0 is
        // returned.
        in.add(ray.get(0).add(dir.scalarMultiply(r)));           // intersect point of ray and plane

        // is I inside T?
        uu = Vector3D.dotProduct(u, u);
        uv = Vector3D.dotProduct(u, v);
        vv = Vector3D.dotProduct(v, v);
        w = in.get(0).subtract(triangle.get(0));
        wu = Vector3D.dotProduct(w, u);
        wv = Vector3D.dotProduct(w, v);
        // D equals minus the squared norm of n, so it is never zero here.
        D = uv * uv - uu * vv;

        // get and test parametric coords
        s = (uv * wv - vv * wu) / D;
        if (s < 0.0 || s > 1.0) {       // I is outside T
            return 0;
        }
        t = (uv * wu - uu * wv) / D;
        if (t < 0.0 || (s + t) > 1.0) { // I is outside T
            return 0;
        }

        return 1;                      // I is in T
    }
}
