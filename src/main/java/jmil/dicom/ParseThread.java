/*
 * Runs a DICOM directory parse on its own thread by passing the stored directory, recursion flag
 * and progress dialog to parseDICOMDirectoryEx. IOException and JMILException are shown in an
 * error dialog and printed. Whatever the outcome, it pauses 100 ms and then hides the progress
 * dialog.
 */
package jmil.dicom;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.ProgressDialog;
import jmil.utils.JMILException;

class ParseThread extends Thread {

    DICOMDirectoryParserExtended mainRef = null;
    String sDirectory;
    ProgressDialog pdDialog = null;
    boolean bRecurse;

    ParseThread( DICOMDirectoryParserExtended fourDCTApp, String sDir, ProgressDialog pd, boolean bRecurseP ) {
        mainRef = fourDCTApp;
        pdDialog = pd;
        sDirectory = sDir;
        bRecurse = bRecurseP;
    }

    @Override
    public void run() {
        try {
            // Unchecked exceptions leave run uncaught, but the finally block still hides the
            // dialog.
            mainRef.parseDICOMDirectoryEx( sDirectory, bRecurse, pdDialog );
        } catch( IOException ex ) {
            ErrorDialog.promtException( ex, null );
            System.out.println( "failed" );
        } catch( JMILException ex ) {
            ErrorDialog.promtException( ex, null );
            System.out.println( "failed" );
        } finally {
            try {
                ParseThread.sleep(100);
            } catch (InterruptedException ex) {
                // An interrupted pause is only logged; the dialog is still hidden.
                Logger.getLogger(ParseThread.class.getName()).log(Level.SEVERE, null, ex);
            }
            ProgressDialog.hideDialog(pdDialog);
        }
    }
}
