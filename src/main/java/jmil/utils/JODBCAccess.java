/*
 * Looks up CBCT offsets and diagnostic CT iso-centres in the review database: two checks report
 * whether a matching row exists, and two getters turn a row's three numeric columns into a
 * Vector3D, throwing JMILException when none matches. All go through selectRow, which opens a
 * fresh connection on each call.
 */
package jmil.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.math.geometry.Vector3D;

/**
 * Answers of the review database (schema: jmil/utils/reviewdb.sql) through JDBC.
 * The connection is set by the system properties jmil.db.url, jmil.db.user and jmil.db.password.
 */
public class JODBCAccess {
    
    public static boolean isDiagnosticCT(String sFrameOfReferenceUID) throws JMILException{
        return selectRow("SELECT ISO_X FROM DIAGNOSTIC_CT WHERE FRAME_OF_REFERENCE_UID=?", sFrameOfReferenceUID) != null;
    }
    
    public static boolean checkReviewSetConsitency(String sFrameOfReferenceUID, String sSeriesInstanceUID) throws JMILException{
        return selectRow("SELECT OFFSET_X FROM CBCT WHERE FRAME_OF_REFERENCE_UID=? AND SERIES_INSTANCE_UID=?", sFrameOfReferenceUID, sSeriesInstanceUID) != null;
    }
    
    public static Vector3D getCBCTOffsets(String SeriesInstanceUID) throws JMILException{
        return toVector(selectRow("SELECT OFFSET_X, OFFSET_Y, OFFSET_Z FROM CBCT WHERE SERIES_INSTANCE_UID=?", SeriesInstanceUID), SeriesInstanceUID);
    }
        
    public static Vector3D getDiagnosticCTISOCenter(String sFrameOfReferenceUID) throws JMILException{
        return toVector(selectRow("SELECT ISO_X, ISO_Y, ISO_Z FROM DIAGNOSTIC_CT WHERE FRAME_OF_REFERENCE_UID=?", sFrameOfReferenceUID), sFrameOfReferenceUID);
    }

    /**
     * Expects at least three columns, in the X, Y, Z order the callers select.
     */
    private static Vector3D toVector(double[] dRow, String sUID) throws JMILException{
        if (dRow == null)
            throw new JMILException("No entry in the review database for " + sUID);
        return new Vector3D(dRow[0], dRow[1], dRow[2]);
    }

    /** @return the first row of the query's answer, null if there is none */
    private static double[] selectRow(String sSQL, String... sParams) throws JMILException{
        // Connection and statement are closed by try-with-resources on every path, including the
        // early null return; closing the statement also closes its result set.
        try (Connection con = DriverManager.getConnection(System.getProperty("jmil.db.url"), System.getProperty("jmil.db.user"), System.getProperty("jmil.db.password"));
             PreparedStatement ps = con.prepareStatement(sSQL)) {
            // Parameters bind in order to the ? placeholders, whose JDBC indexes start at 1.
            for (int i = 0; i < sParams.length; i++)
                ps.setString(i + 1, sParams[i]);
            ResultSet rs = ps.executeQuery();
            if (!rs.next())
                return null;
            double[] dRow = new double[rs.getMetaData().getColumnCount()];
            // Each column is read as a double, and an SQL NULL reads as 0.
            for (int i = 0; i < dRow.length; i++)
                dRow[i] = rs.getDouble(i + 1);
            return dRow;
        } catch (SQLException e) {
            // Any SQLException becomes a JMILException that keeps the original as its cause.
            throw new JMILException("Review database: " + e.getMessage(), e);
        }
    }
    
}
