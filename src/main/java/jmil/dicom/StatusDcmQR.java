/*
 * Extends the dcm4che2 query/retrieve tool so that each C-MOVE response updates an optional Swing
 * progress bar on the event thread, using the completed and remaining sub-operation counts from
 * the response command.
 */
package jmil.dicom;

import java.awt.EventQueue;

import javax.swing.JProgressBar;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.net.Association;
import org.dcm4che2.tool.dcmqr.DcmQR;

/**
 * DcmQR that allows status reporting.
 *
 */
public class StatusDcmQR extends DcmQR {

	JProgressBar jpBar = null;
	protected int iCompleted = 0;
	
	public void attachProgressBar(JProgressBar Bar) {
		this.jpBar = Bar;
	}
	
	public StatusDcmQR(String sName) {
		super(sName);
	}
	
	@Override
	 protected void onMoveRSP(Association as, final DicomObject cmd, DicomObject data) {
	        super.onMoveRSP(as,cmd,data);
	        iCompleted =  cmd.getInt(Tag.NumberOfCompletedSuboperations);
	        final int iRemaining = cmd.getInt(Tag.NumberOfRemainingSuboperations);
	        
	        if(jpBar != null)
					java.awt.EventQueue.invokeLater(new Runnable() {
						public void run() {
							// The maximum is completed plus remaining, so 3 done and 7 left show
							// as 3 of 10.
							jpBar.setMaximum( iRemaining + iCompleted );
							jpBar.setValue( iCompleted );
							jpBar.setString("Downloading " + iCompleted + " of " + ( iRemaining + iCompleted ) );
						}
					});
	    }
	
}
