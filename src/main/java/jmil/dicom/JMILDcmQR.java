/*
 * Extends DcmQR to pass retrieve progress to an optional JMILStorageListener: each C-MOVE response
 * updates the failed count and announces the total expected files, and each stored file is
 * reported by its absolute path.
 */
package jmil.dicom;

import java.io.File;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.tool.dcmqr.DcmQR;

/**
 * DcmQR that reports each received file to a storage listener.
 *
 */
public class JMILDcmQR extends DcmQR {

	JMILStorageListener jslListener = null;
	protected int iFailed = 0;
	
	public void setStorageListener(JMILStorageListener jslListenerP) {
		this.jslListener = jslListenerP;
	}
	
	public JMILDcmQR(String sName) {
		super(sName);
	}
	
	public int getFailed() {
		return iFailed;
	}
	
	@Override
	protected void onMoveRSP(Association as, DicomObject cmd, DicomObject data) {
		super.onMoveRSP(as, cmd, data);
		// Each response overwrites the count; the announced total is completed plus remaining, so
		// 3 done and 7 left give 10.
		iFailed = cmd.getInt(Tag.NumberOfFailedSuboperations);
		if (jslListener != null)
			jslListener.onTotalFilesAvail(cmd.getInt(Tag.NumberOfCompletedSuboperations) + cmd.getInt(Tag.NumberOfRemainingSuboperations));
	}
	
	@Override
	protected void onStored(File file) {
		super.onStored(file);
		if (jslListener != null)
			jslListener.onFileStored(file.getAbsolutePath());
	}
	
}
