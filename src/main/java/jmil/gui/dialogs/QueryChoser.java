package jmil.gui.dialogs;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.util.ArrayList;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dcm4che2.data.Tag;

/**
 * Class to show dialog with query choser: the server to query and retrieve
 * from, and the values to match the series with.
 */
public class QueryChoser extends UploadChoser {
    /**Keys that can be matched.*/
    static final int[] iKeys = {Tag.PatientID, Tag.StudyInstanceUID, Tag.SeriesInstanceUID};
    /**Names of the keys.*/
    static final String[] sKeyNames = {"Patient ID:", "Study Instance UID:", "Series Instance UID:"};
    /**Text boxes with the values to match, one per key.*/
    JTextField[] textMatchings = new JTextField[iKeys.length];

    /**
     * Construct new #QueryChoser with given title.
     * @param fr Parent frame.
     * @param sDescription Title to display.
     * @param bModal Whether the dialog is modal.
     */
    public QueryChoser(java.awt.Frame fr, String sDescription, boolean bModal) {
        super(fr, sDescription, "Please choose the server and the series to download (empty fields match all).", true);
        setModal(bModal);
        JPanel panelKeys = new JPanel(new GridLayout(0, 2));
        for (int i = 0; i < iKeys.length; i++) {
            textMatchings[i] = new JTextField();
            panelKeys.add(new JLabel(sKeyNames[i]));
            panelKeys.add(textMatchings[i]);
        }
        JPanel panelAll = new JPanel(new BorderLayout());
        panelAll.add(panelKeys, BorderLayout.NORTH);
        panelAll.add(getContentPane(), BorderLayout.CENTER);
        setContentPane(panelAll);
        pack();
    }

    /**
     * Return the keys (DICOM tags) that have a value to match.
     * @return The keys, in the order of #getMatchings.
     */
    public int[] getMatchingKeys() {
        int[] iMatchingKeys = new int[getMatchings().length];
        int j = 0;
        for (int i = 0; i < iKeys.length; i++) {
            if (textMatchings[i].getText().trim().length() > 0) {
                iMatchingKeys[j++] = iKeys[i];
            }
        }
        return iMatchingKeys;
    }

    /**
     * Return the values to match (* is a wildcard); they must hold no spaces,
     * as the DICOM proxy gets them space separated.
     * @return The values, in the order of #getMatchingKeys.
     */
    public String[] getMatchings() {
        ArrayList<String> sMatchings = new ArrayList<String>();
        for (int i = 0; i < iKeys.length; i++) {
            if (textMatchings[i].getText().trim().length() > 0) {
                sMatchings.add(textMatchings[i].getText().trim());
            }
        }
        return sMatchings.toArray(new String[0]);
    }
}
