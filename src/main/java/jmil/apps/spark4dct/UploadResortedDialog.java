/*
 * Collects the choices for an upload: which data sets to include (the resorted 4DCT and MIN, MAX
 * and AVG intensity projections), the first series number for the resorted set and for the
 * projections, whether only picked slices are used, and a destination server. The server comes
 * from a modal UploadChoser filled with the main frame's server list, and the series numbers come
 * from a re-prompting input box. The Upload button hides the dialog only after checkCompleted sees
 * at least one data set ticked and a server chosen. Cancel only hides it. The public getters read
 * the widgets and fields as they are when called.
 */
package jmil.apps.spark4dct;

import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import jmil.ct4d.CT4DSorter;
import jmil.gui.dialogs.UploadChoser;
import jmil.net.ServerInfo;

/**
 * Dialog to choose which resorted data sets and intensity projections are
 * uploaded, their series numbers, and the destination server.
 */
public class UploadResortedDialog extends javax.swing.JDialog {

    /** number of phases */
    int iPhaseCount = 10;

    /** stores the status of the last operation */
    boolean bCompleted = false;

    /** Stores the RPM filename */
    String sPreRPMFilename = "default";

    /**
     * Main frame reference, used for its server list when choosing a server and for its
     * simulator's amplitude markers when labelling the resorted series range; those two buttons
     * need it non-null.
     */
    SPARK4DCT fdctRef = null;

    /** Accessor to bCompleted
     * 
     * @return bCompleted - completed?
     */
    public boolean isCompleted() {
        // Reflects the last checkCompleted result that passed; Cancel does not change it.
        return bCompleted;
    }

    /** Constructor.<p>
     *
     * Fills a combo box model with the entries of
     * CT4DSorter.SortingMethods.
     */
    public UploadResortedDialog(Frame fr, String sDescription, String sQuestion, SPARK4DCT mainRef) {
        // The false argument makes the dialog non-modal, so showing it does not block the code
        // that opened it.
        super(fr, sDescription, false);
        fdctRef = mainRef;
        // Must run before anything else touches the widget fields, since they are all null until
        // initComponents creates them.
        initComponents();
        DefaultComboBoxModel dcbModel = new DefaultComboBoxModel();
        for (int i = 0; i < CT4DSorter.SortingMethods.length; i++) {
            dcbModel.addElement(CT4DSorter.SortingMethods[i]);
        }
    }

    /**
     * First series number of the resorted 4DCT, returned by getFirstSeriesNumber and changed only
     * through the jButton2 prompt.
     */
    int iFirst = 60;

    String sPatientName = "";

    /**
     * First series number of the intensity projections; the label assumes the three projections
     * take iFirstIP to iFirstIP + 2.
     */
    int iFirstIP = 90;

    /** Stores the study instance UID for the dialog */
    String sStudyInstanceUID = "";

    /** If != null, stores the series description to use for the SPARK series */
    String sDownloadSeriesDescription = null;

    /** inits the components of the dialog */
    private void initComponents() {
        // **********************************************
        // initializing components
        // **********************************************
        buttonGroupDate = new javax.swing.ButtonGroup();
        buttonGroupQuery = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        jPanel2 = new javax.swing.JPanel();
        checkPhaseResort = new javax.swing.JCheckBox();
        labelSNPhase = new javax.swing.JLabel();
        checkGenMIN = new javax.swing.JCheckBox();
        checkGenMAX = new javax.swing.JCheckBox();
        checkGenAVG = new javax.swing.JCheckBox();
        jButton2 = new javax.swing.JButton();
        labelSNPhase1 = new javax.swing.JLabel();
        jButton3 = new javax.swing.JButton();
        checkUsePicked = new javax.swing.JCheckBox();
        jPanel5 = new javax.swing.JPanel();
        buttonSelectUploadServer = new javax.swing.JButton();
        jLabel6 = new javax.swing.JLabel();
        labelUploadServerName = new javax.swing.JLabel();
        buttonUseSpark = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();
        // **********************************************
        // ending initializing components
        // **********************************************
        // **********************************************
        // setting layout and add listeners
        // **********************************************
        setBackground(java.awt.Color.white);
        setResizable(false);
        jPanel1.setBackground(new java.awt.Color(254, 254, 254));
        jPanel1.setPreferredSize(new java.awt.Dimension(650, 600));
        jPanel2.setBackground(new java.awt.Color(254, 254, 254));
        jPanel2.setBorder(javax.swing.BorderFactory
                .createTitledBorder("Incuded Data Sets"));
        jPanel2.setPreferredSize(new java.awt.Dimension(430, 110));
        jPanel2.setLayout(new java.awt.GridBagLayout());
        checkPhaseResort.setBackground(new java.awt.Color(254, 254, 254));
        // Ticked by default, so choosing a server is on its own enough for checkCompleted to pass.
        checkPhaseResort.setSelected(true);
        checkPhaseResort.setText("Resorted 4DCT");
        checkPhaseResort.setPreferredSize(new java.awt.Dimension(230, 24));
        checkPhaseResort
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        checkPhaseResortActionPerformed(evt);
                    }
                });
        // Row 0 holds the resorted checkbox in columns 0 to 6, its series-number label in columns
        // 7 to 12 and its S.N. button in column 14; row 1 repeats this for the projections, and
        // row 2 holds the picked-slices box.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(checkPhaseResort, gridBagConstraints);
        // Initial text only; jButton2ActionPerformed replaces it with the range computed from
        // iFirst.
        labelSNPhase.setText("SN.: 20-21");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(labelSNPhase, gridBagConstraints);
        checkGenMIN.setBackground(new java.awt.Color(254, 254, 254));
        checkGenMIN.setText("MIN-IP");
        checkGenMIN.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkGenMINActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        // The projection boxes sit in row 1 in the order AVG (column 2), MIN (column 3), MAX
        // (columns 4 to 5).
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(checkGenMIN, gridBagConstraints);
        checkGenMAX.setBackground(new java.awt.Color(254, 254, 254));
        checkGenMAX.setText("MAX-IP");
        checkGenMAX.setPreferredSize(new java.awt.Dimension(100, 24));
        checkGenMAX.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkGenMAXActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        // Only the MAX cell has a horizontal weight in this row, so it absorbs the row's spare
        // width.
        gridBagConstraints.weightx = 0.1;
        jPanel2.add(checkGenMAX, gridBagConstraints);
        checkGenAVG.setBackground(new java.awt.Color(254, 254, 254));
        checkGenAVG.setText("AVG-IP");
        checkGenAVG.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkGenAVGActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(checkGenAVG, gridBagConstraints);
        jButton2.setText("S.N.");
        jButton2.setPreferredSize(new java.awt.Dimension(40, 40));
        jButton2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton2ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 14;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(jButton2, gridBagConstraints);
        // Initial text only; jButton3ActionPerformed replaces it with the range computed from
        // iFirstIP.
        labelSNPhase1.setText("SN.: 20-21  ");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 7;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 6;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.EAST;
        jPanel2.add(labelSNPhase1, gridBagConstraints);
        jButton3.setText("S.N.");
        jButton3.setPreferredSize(new java.awt.Dimension(40, 60));
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 14;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel2.add(jButton3, gridBagConstraints);
        checkUsePicked.setBackground(new java.awt.Color(254, 254, 254));
        checkUsePicked.setText("Use Picked Slices Only");
        checkUsePicked.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                checkUsePickedActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = 5;
        jPanel2.add(checkUsePicked, gridBagConstraints);
        jPanel1.add(jPanel2);
        jPanel5.setBackground(new java.awt.Color(254, 254, 254));
        jPanel5.setBorder(javax.swing.BorderFactory
                .createTitledBorder("Destination Server"));
        jPanel5.setPreferredSize(new java.awt.Dimension(430, 45));
        jPanel5.setLayout(new java.awt.GridBagLayout());
        buttonSelectUploadServer.setText("...");
        buttonSelectUploadServer
                .setToolTipText("Click this button to select a destination server\\n to upload the resorted data to.");
        buttonSelectUploadServer.setMaximumSize(new java.awt.Dimension(30, 20));
        buttonSelectUploadServer.setMinimumSize(new java.awt.Dimension(30, 20));
        buttonSelectUploadServer.setPreferredSize(new java.awt.Dimension(30,
                20));
        buttonSelectUploadServer
                .addActionListener(new java.awt.event.ActionListener() {
                    public void actionPerformed(java.awt.event.ActionEvent evt) {
                        buttonSelectUploadServerActionPerformed(evt);
                    }
                });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel5.add(buttonSelectUploadServer, gridBagConstraints);
        jLabel6.setText("Dest. Server:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        jPanel5.add(jLabel6, gridBagConstraints);
        labelUploadServerName.setText("Please Choose");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // The internal padding keeps the label wide enough to show a server AET name without the
        // row collapsing.
        gridBagConstraints.ipadx = 251;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(0, 2, 0, 0);
        jPanel5.add(labelUploadServerName, gridBagConstraints);
        jPanel1.add(jPanel5);
        // Despite its field name, this button is the Cancel button and only hides the dialog.
        buttonUseSpark.setText("Cancel");
        buttonUseSpark.setPreferredSize(new java.awt.Dimension(210, 30));
        buttonUseSpark.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonUseSparkActionPerformed(evt);
            }
        });
        jPanel1.add(buttonUseSpark);
        jButton1.setText("Upload");
        jButton1.setPreferredSize(new java.awt.Dimension(210, 30));
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);
        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
                getContentPane());
        getContentPane().setLayout(layout);
        // Width is pinned to 450 pixels for the main panel, while the vertical group starts at 210
        // and may grow up to Short.MAX_VALUE.
        layout
                .setHorizontalGroup(layout
                        .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1,
                                javax.swing.GroupLayout.PREFERRED_SIZE, 450,
                                javax.swing.GroupLayout.PREFERRED_SIZE));
        layout
                .setVerticalGroup(layout
                        .createParallelGroup(
                                javax.swing.GroupLayout.Alignment.LEADING)
                        .addComponent(jPanel1,
                                javax.swing.GroupLayout.DEFAULT_SIZE, 210,
                                Short.MAX_VALUE));
        // Sizes the window to the preferred sizes set above; resizing was disabled earlier.
        pack();
    }

    /** Cancel button pressed -> hide dialog */
    private void buttonUseSparkActionPerformed(
            java.awt.event.ActionEvent evt)// GEN-FIRST:event_buttonUseSparkActionPerformed
    {
        // Hides without touching bCompleted, siUploadServer or the checkboxes, so reopening shows
        // the earlier choices.
        this.setVisible(false);
    }// GEN-LAST:event_buttonUseSparkActionPerformed

    /** Upload pressed. Check completed and hide dialog. */
    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_jButton1ActionPerformed
    {
        // On failure the dialog stays visible and the user sees the message; on success it is
        // hidden.
        if (checkCompleted()) {
            setVisible(false);
        } else {
            // if not completed prompt error
            JOptionPane
                    .showMessageDialog(
                            this,
                            "Please selected at least one resorting method \nand choose a 4DCT set from a server and an upload server.");
        }
    }// GEN-LAST:event_jButton1ActionPerformed

    /** 
     * Choose an upload server.
     * 
     * @param evt - action performed
     */
    private void buttonSelectUploadServerActionPerformed(
            java.awt.event.ActionEvent evt)// GEN-FIRST:event_buttonSelectUploadServerActionPerformed
    {
        // The wait cursor covers building the chooser and is cleared at the end of the method
        // whether or not a server was picked.
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Looks up the Frame that owns this dialog, to serve as the owner of the server chooser.
        Frame toUse = (Frame) SwingUtilities.getAncestorOfClass(Frame.class,
                this);
        UploadChoser uch = new UploadChoser(toUse,
                "Please Choose 4DCT Dataset",
                "Please chose upload server for resorted data.");
        uch.setServerList(fdctRef.slServerList);
        // Modal, so setVisible blocks until the chooser closes and its result can be read right
        // after.
        uch.setModal(true);
        uch.setVisible(true);
        // A cancelled chooser leaves the previous server and label unchanged.
        if (uch.isCompleted()) {
            labelUploadServerName.setText(uch.getSelectedServer().getAET());
            labelUploadServerName.validate();
            // A non-null server here is one half of the condition checkCompleted tests.
            siUploadServer = uch.getSelectedServer();
        }
        this.setCursor(null);
    }// GEN-LAST:event_buttonSelectUploadServerActionPerformed

    /** 
     * Resorting method selected - enable corespondant label
     * 
     * @param evt - action performed
     */
    private void checkPhaseResortActionPerformed(
            java.awt.event.ActionEvent evt)// GEN-FIRST:event_checkPhaseResortActionPerformed
    {
        // Greys out the series-number label while the resorted set is not included.
        labelSNPhase.setEnabled(checkPhaseResort.isSelected());
    }// GEN-LAST:event_checkPhaseResortActionPerformed

    private void checkGenMINActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_checkGenMINActionPerformed
    {

    }// GEN-LAST:event_checkGenMINActionPerformed

    private void checkGenMAXActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_checkGenMAXActionPerformed
    {

    }// GEN-LAST:event_checkGenMAXActionPerformed

    private void checkGenAVGActionPerformed(java.awt.event.ActionEvent evt)// GEN-FIRST:event_checkGenAVGActionPerformed
    {

    }// GEN-LAST:event_checkGenAVGActionPerformed

    /** 
     * Should we use all slices or just the picked slices only to
     * generate this point image. TRUE - use picked slices only
     * @return true if only picked slices are used
     */
    public boolean isPickedOnly() {
        // Read live from the checkbox each call, not stored when the dialog closes.
        return checkUsePicked.isSelected();
    }

    // **********************************************
    // Variables declaration - do not modify
    // **********************************************
    /** Generate average intensity projection */
    private javax.swing.JCheckBox checkGenAVG;

    /** Generate max intensity projection */
    private javax.swing.JCheckBox checkGenMAX;

    /** Generate min intensity projection */
    private javax.swing.JCheckBox checkGenMIN;

    /** Include the resorted 4DCT */
    private javax.swing.JCheckBox checkPhaseResort;

    /** use picked slices only */
    private JCheckBox checkUsePicked;

    /** Button group without members */
    private javax.swing.ButtonGroup buttonGroupQuery;

    /** Button group without members */
    private javax.swing.ButtonGroup buttonGroupDate;

    /** Choose upload server button */
    private javax.swing.JButton buttonSelectUploadServer;

    /** Cancel button */
    private javax.swing.JButton buttonUseSpark;

    /** Upload button */
    private javax.swing.JButton jButton1;

    /** Series number button for the resorted 4DCT */
    private javax.swing.JButton jButton2;

    /** Series number button for the intensity projections */
    private javax.swing.JButton jButton3;

    private javax.swing.JLabel jLabel6;

    /** main panel */
    private javax.swing.JPanel jPanel1;

    /** inner panel - contains the included data set options */
    private javax.swing.JPanel jPanel2;

    /** inner panel - contains upload options */
    private javax.swing.JPanel jPanel5;

    /**
     * Shows the series-number range of the resorted 4DCT, rewritten after each jButton2 prompt.
     */
    private javax.swing.JLabel labelSNPhase;

    /**
     * Shows the series-number range of the three projections, rewritten after each jButton3
     * prompt.
     */
    private javax.swing.JLabel labelSNPhase1;

    /** name of upload server */
    private javax.swing.JLabel labelUploadServerName;

    // End of variables declaration//GEN-END:variables

    /** Stores the upload server info */
    ServerInfo siUploadServer = null;

    /** 
     * Checks if any of the methods are selected 
     */
    boolean checkCompleted() {
        // For example, MIN ticked with a server chosen sets the flag; nothing ticked, or no
        // server, leaves the flag as it was and returns that value.
        if ((checkPhaseResort.isSelected() || checkGenAVG.isSelected()
                || checkGenMIN.isSelected() || checkGenMAX.isSelected())
                && siUploadServer != null) {
            bCompleted = true;
        }
        return bCompleted;
    }

    /** 
     * Is resorted enabled? 
     */
    public boolean isResortedEnabled() {
        return checkPhaseResort.isSelected();
    }

    /** 
     * Get the starting series number 
     */
    public int getFirstSeriesNumber() {
        return iFirst;
    }

    /** 
     * Enable use picked only
     */
    private void checkUsePickedActionPerformed(ActionEvent evt) {
        // do nothing.
    }

    /** 
     * Get the upload server
     */
    public ServerInfo getUploadServer() {
        // Null until a server has been picked through the chooser.
        return siUploadServer;
    }

    /** 
     * is AVG selected checkbox enabled? 
     */
    public boolean isAVGEnabled() {
        return checkGenAVG.isSelected();
    }

    /** 
     * is MIN selected checkbox enabled? 
     */
    public boolean isMINEnabled() {
        return checkGenMIN.isSelected();
    }

    /** 
     * is MAX selected checkbox enabled? 
     */
    public boolean isMAXEnabled() {
        return checkGenMAX.isSelected();
    }

    /** 
     * Get the starting series number of the intensity projections
     */
    public int getFirstIPSeriesNumber() {
        return iFirstIP;
    }

    /** 
     * Asks the user for a series number
     */
    private int askForSeriesNumber(String sText, int iStart) {
        // The loop repeats only when the entry is not a valid int or is negative; Cancel returns
        // iStart at once. For example, "abc" and then "-5" each re-prompt, and "75" returns 75.
        int firstNumber = 0;
        String answer = null;
        while (answer == null) {
            // With null options the input box shows a text field pre-filled with iStart and
            // returns the typed String, or null when cancelled or closed.
            answer = (String) JOptionPane.showInputDialog(this, // Parent
                    sText, "Choose Series Number...",// Title
                    JOptionPane.INFORMATION_MESSAGE, null, // Icon
                    null, // Options
                    iStart);// Initial value
            // cancelled: keep the number
            if (answer == null) {
                // Returning early here keeps the caller's current number, since the caller assigns
                // the result back to its field.
                return iStart;
            }

            // try to parse - if it fails continue asking
            try {
                // Integer.parseInt throws for blanks, spaces, decimals and values outside the int
                // range, which all re-prompt through the catch.
                firstNumber = Integer.parseInt(answer);
            } catch (NumberFormatException e) {
                answer = null;
            }
            // negative numbers are rejected - continue asking
            if (firstNumber < 0) {
                // Zero is accepted; only values below zero force another prompt.
                answer = null;
            }
        }
        // set the correct starting number
        return firstNumber;
    }

    /** 
     * Button to setup the first serie number for resorted series
     */
    private void jButton2ActionPerformed(ActionEvent evt) {
        // The current iFirst is both the pre-filled value and the fallback on Cancel.
        iFirst = askForSeriesNumber(
                "Please enter the first series number for the resorted 4DCT.",
                iFirst);
        // The range end is the start plus the number of amplitude markers minus one; for example,
        // iFirst 60 with 10 markers shows "S.N.:60-69". The label is rewritten even when the
        // prompt was cancelled.
        labelSNPhase.setText("S.N.:" + iFirst + "-"
                + (iFirst + fdctRef.simulator.getAmplitudeMarkers().length - 1));
    }

    /** 
     * Button to setup the first serie number for the intensity projections
     */
    private void jButton3ActionPerformed(ActionEvent evt) {
        // The current iFirstIP is both the pre-filled value and the fallback on Cancel.
        iFirstIP = askForSeriesNumber(
                "Please enter the first series number for the intesity projetctions.",
                iFirstIP);
        // Always spans three numbers, whatever projection boxes are ticked; for example, 90 shows
        // "S.N.:90-92".
        labelSNPhase1.setText("S.N.:" + iFirstIP + "-" + (iFirstIP + 2));
    }

}
