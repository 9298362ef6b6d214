package jmil.utils;

import org.apache.commons.math.geometry.Vector3D;

public class JODBCAccess {
    
    public static boolean isDiagnosticCT(String sFrameOfReferenceUID) throws JMILException{
         throw new JMILException("JODBCAccess class not Implemented. Please customize yourself." );
    }
    
    public static boolean checkReviewSetConsitency(String sFrameOfReferenceUID, String sSeriesInstanceUID) throws JMILException{
        throw new JMILException("JODBCAccess class not Implemented. Please customize yourself." );
    }
    
    public static Vector3D getCBCTOffsets(String SeriesInstanceUID) throws JMILException{
        throw new JMILException("JODBCAccess class not Implemented. Please customize yourself." );
    }
        
    public static Vector3D getDiagnosticCTISOCenter(String sFrameOfReferenceUID) throws JMILException{
        throw new JMILException("JODBCAccess class not Implemented. Please customize yourself." );
    }
    
}
