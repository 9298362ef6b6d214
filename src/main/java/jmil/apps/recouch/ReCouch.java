package jmil.apps.recouch;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JMenuItem;

import jmil.apps.inspect.Inspect;
import jmil.ct.CTImageSource;
import jmil.ct.CTVolume;
import jmil.dicom.DICOMReplaceString;
import jmil.dicom.rt.DICOMRTStructureSet;
import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.SeriesChooser;
import jmil.gui.view.VolumeViewPanel;
import jmil.gui.view.VolumeViewPanelReplace;
import jmil.utils.JMILException;

/**
 * Replaces the couch of a CT set: opens or downloads a CT set, shows it with
 * a replacement couch to place, and saves or uploads it as a new series with
 * the couch replaced, together with its RT structure set rewritten to
 * reference the new series. Reads its settings as Inspect does.
 */
public class ReCouch extends Inspect {

    /** File of the downloaded RT structure set, saved with the CT set it references */
    String sRTStructFile = null;

    /**
     * Adds a Download RTStruct item to the inherited menus, so the structure set can be fetched
     * after its CT set is open.
     */
    @Override
    protected void initComponents() {
        super.initComponents();
        JMenuItem DownloadRTStruct = new JMenuItem();
        DownloadRTStruct.setBackground(new Color(254, 254, 254));
        DownloadRTStruct.setText("Download RTStruct");
        DownloadRTStruct.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                runJob("Download RT Structure Set", new DownloadRTStructThread(ReCouch.this, pdDialog));
            }
        });
        // File here is an inherited field, which takes precedence over java.io.File in this
        // expression; the new item goes in at position 2 of it.
        File.insert(DownloadRTStruct, 2);
    }

    @Override
    protected void OpenActionPerformed(ActionEvent evt) {
        runJob("Open CT Set", new OpenThread(this, pdDialog));
    }

    @Override
    protected Thread newWorker(String sJob) {
        // Any job name other than downloading or saving gets the upload worker.
        if (sJob.equals("downloading")) {
            return new DownloadThread(this, pdDialog);
        } else if (sJob.equals("saving")) {
            return new SaveThread(this, pdDialog);
        }
        return new UploadThread(this, pdDialog);
    }

    /**
     * Loads a local 3D CT set chosen by folder and series, and shows it with
     * the replacement couch
     */
    public void loadCTSet() throws IOException, JMILException {
        CTImageSource cts = SeriesChooser.loadImageSource(this);
        // A null source ends here without showing anything.
        if (cts == null) {
            return;
        }
        // Only a single CTVolume is shown with the couch; a 4D set is refused with a message.
        if (!(cts instanceof CTVolume)) {
            throw new JMILException("Please choose a single CT series, not a 4D CT set.");
        }
        showCTSetWithCouch((CTVolume) cts);
    }

    /**
     * Downloads the RT structure set of the current CT set based on the user
     * selected matching keys; one that references another series is refused
     */
    public void downloadRTStruct() throws IOException {
        try {
            // The CT set is taken from the first component of backGround, so one must be open
            // before a structure set is downloaded.
            CTVolume ctv = (CTVolume) ((VolumeViewPanel) backGround.getComponent(0)).getCTImageSource();
            if (ctv == null) {
                throw new JMILException("Please open or download the CT set of the RT structure set first.");
            }
            File newTemp = downloadSeries("rtStruct");
            if (newTemp == null) {
                return;
            }
            // The first file of the download folder is taken as the structure set.
            String sFile = newTemp.listFiles()[0].getAbsolutePath();
            // Checked before it is stored, so a refused file leaves any earlier sRTStructFile in
            // place.
            DICOMRTStructureSet.checkFile(sFile, ctv.getSeriesInstanceUID());
            sRTStructFile = sFile;
        } catch (JMILException ex) {
            ErrorDialog.promtException(ex, this);
        }
    }

    /**
     * Writes the new couch CT set and, when an RT structure set of its series
     * was downloaded, that structure set made to reference the new series
     */
    @Override
    protected ArrayList<DICOMReplaceString> saveNewCouchCTSet(VolumeViewPanelReplace vvpr, File dir, int iSeriesNumber) throws IOException, JMILException {
        // The CT set is written first; its list of UID replacements is what the structure set
        // needs to point at the new series.
        ArrayList<DICOMReplaceString> replaceList = super.saveNewCouchCTSet(vvpr, dir, iSeriesNumber);
        DICOMRTStructureSet rtStruct = sRTStructFile != null ? new DICOMRTStructureSet(sRTStructFile) : null;
        // A stored structure set is written only when it references the series of the CT set being
        // saved; otherwise only the CT set is written.
        if (rtStruct != null && rtStruct.checkReferencedSeries(((CTVolume) vvpr.getCTImageSource()).getSeriesInstanceUID())) {
            // Its references are rewritten first, then it gets its own new series and instance
            // UIDs and the series number of the new CT series.
            rtStruct.replaceUIDInformation(replaceList);
            rtStruct.renewSeriesInstanceUID();
            rtStruct.renewInstanceUID();
            rtStruct.assignNewSeriesNumber(iSeriesNumber);
            rtStruct.appendToSeriesDescription("-CR");
            rtStruct.saveStructureSet(dir.getAbsolutePath() + "/newRTStruct.dcm");
        }
        return replaceList;
    }
}
