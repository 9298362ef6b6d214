/*
 * Lets the user pick an RPM file either from local disk through a file chooser or from a server
 * through the main application's preselectRPMFile, and records which source was picked. Each
 * source button overwrites the other's state: the server button sets bRPMDownload and clears
 * sFullRPMPath, while the disk button stores an absolute path and clears bRPMDownload. Load hides
 * the dialog only once one of the two choices exists, and Cancel clears the completion flag and
 * hides it. Both buttons only hide the dialog, so the caller reads isCompleted, isRPMDownload,
 * getRPMFilename and isRPMFileEdited after it closes.
 */
package jmil.apps.spark4dct;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import jmil.ct4d.CT4DSorter;

/**
 * A simple dialog where the user chooses an RPM file, either from the local
 * disk or from a server.
 * 
 */

public class LoadRPMDialog extends javax.swing.JDialog
{

    int iPhaseCount = 10;
    /**
     * Set only by checkCompleted when Load is pressed, and reset to false by Cancel; isCompleted
     * reports it.
     */
    boolean bCompleted = false;
    /**
     * Passed unchanged to preselectRPMFile as the name to preselect on the server.
     */
    String sPreRPMFilename = "default";
    SPARK4DCT fdctRef = null;
    /**
     * Filled by the server button with whatever preselectRPMFile returns; the disk button does not
     * touch it, so it stays as the server choice or as set through setRPMFilename.
     */
    String sRPMFilename = null;
    /**
     * Absolute path from the disk chooser; null means no local file is the current choice, and the
     * server button sets it back to null.
     */
    String sFullRPMPath = null;
    /**
     * True when the current choice came from the server, false after a local file is approved;
     * together with sFullRPMPath it decides checkCompleted.
     */
    boolean bRPMDownload = false;

    public boolean isCompleted()
    {
        return bCompleted;
    }

    public LoadRPMDialog(java.awt.Frame fr, String sDescription, String sQuestion, SPARK4DCT mainRef)
    {
        // Passing false makes the dialog non-modal, so setVisible(true) returns at once instead of
        // blocking until Load or Cancel.
        super(fr, sDescription, false);
        fdctRef = mainRef;
        initComponents();
        DefaultComboBoxModel dcbModel = new DefaultComboBoxModel();
        for (int i = 0; i < CT4DSorter.SortingMethods.length; i++)
        {
            dcbModel.addElement(CT4DSorter.SortingMethods[i]);
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        buttonGroupDate = new javax.swing.ButtonGroup();
        buttonGroupQuery = new javax.swing.ButtonGroup();
        jPanel3 = new javax.swing.JPanel();
        jPanel1 = new javax.swing.JPanel();
        labelRPMFile = new javax.swing.JLabel();
        jLabel7 = new javax.swing.JLabel();
        jButton3 = new javax.swing.JButton();
        buttonChangeRPM = new javax.swing.JButton();
        checkUseEditedRPM = new javax.swing.JCheckBox();
        jPanel2 = new javax.swing.JPanel();
        buttonUseSpark = new javax.swing.JButton();
        jButton1 = new javax.swing.JButton();

        setBackground(java.awt.Color.white);
        setResizable(false);

        jPanel3.setBackground(new java.awt.Color(254, 254, 254));

        jPanel1.setBackground(new java.awt.Color(254, 254, 254));
        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder("RPM Data"));
        jPanel1.setPreferredSize(new java.awt.Dimension(400, 100));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        labelRPMFile.setText("Please Choose");
        labelRPMFile.setPreferredSize(new java.awt.Dimension(250, 18));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 0.1;
        jPanel1.add(labelRPMFile, gridBagConstraints);

        jLabel7.setText("RPMFile:");
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        jPanel1.add(jLabel7, gridBagConstraints);

        // Disk button: opens the local file chooser in jButton3ActionPerformed.
        jButton3.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jmil/resources/icons/harddisksmall.png"))); // NOI18N
        jButton3.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButton3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jPanel1.add(jButton3, gridBagConstraints);

        // Server button: delegates the choice to the main application in
        // buttonChangeRPMActionPerformed.
        buttonChangeRPM.setIcon(new javax.swing.ImageIcon(getClass().getResource("/jmil/resources/icons/serversmall.png"))); // NOI18N
        buttonChangeRPM.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonChangeRPMActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 6;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHEAST;
        jPanel1.add(buttonChangeRPM, gridBagConstraints);

        // The checkbox has an empty handler; its state matters only when read through
        // isRPMFileEdited, including at the moment the server button is pressed, so it must be
        // ticked before choosing from the server to take effect there.
        checkUseEditedRPM.setBackground(new java.awt.Color(254, 254, 254));
        checkUseEditedRPM.setFont(new java.awt.Font("Ubuntu", 0, 14));
        checkUseEditedRPM.setText("Use Edited RPM File(if downloading)");
        checkUseEditedRPM.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                checkUseEditedRPMActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 8;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jPanel1.add(checkUseEditedRPM, gridBagConstraints);

        javax.swing.GroupLayout jPanel2Layout = new javax.swing.GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGap(0, 0, Short.MAX_VALUE)
        );
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.NORTHWEST;
        jPanel1.add(jPanel2, gridBagConstraints);

        jPanel3.add(jPanel1);

        // Despite its name this is the Cancel button.
        buttonUseSpark.setText("Cancel");
        buttonUseSpark.setPreferredSize(new java.awt.Dimension(190, 30));
        buttonUseSpark.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonUseSparkActionPerformed(evt);
            }
        });
        jPanel3.add(buttonUseSpark);

        // The Load button; it hides the dialog only when checkCompleted accepts the choice.
        jButton1.setText("Load");
        jButton1.setPreferredSize(new java.awt.Dimension(190, 30));
        jButton1.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel3.add(jButton1);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel3, javax.swing.GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addComponent(jPanel3, javax.swing.GroupLayout.PREFERRED_SIZE, 150, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void jButton1ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButton1ActionPerformed
    {//GEN-HEADEREND:event_jButton1ActionPerformed

        // checkCompleted also stores its result in bCompleted, so a later isCompleted call sees
        // the outcome of this check.
        if (checkCompleted() == true)
        {
            setVisible(false);
        } else
        {
            // The dialog stays open after this message so the user can still pick a file.
            JOptionPane.showMessageDialog(this, "Please selected at least one resorting method \nand choose a 4DCT set from a server and an upload server.");
        }
    }//GEN-LAST:event_jButton1ActionPerformed

    private void buttonUseSparkActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_buttonUseSparkActionPerformed
    {//GEN-HEADEREND:event_buttonUseSparkActionPerformed
        // Clearing the flag makes isCompleted report false even if an earlier Load had succeeded.
        bCompleted = false;
        setVisible(false);
    }//GEN-LAST:event_buttonUseSparkActionPerformed

    private void checkUseEditedRPMActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_checkUseEditedRPMActionPerformed
    {//GEN-HEADEREND:event_checkUseEditedRPMActionPerformed
    }//GEN-LAST:event_checkUseEditedRPMActionPerformed

    private void buttonChangeRPMActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_buttonChangeRPMActionPerformed
    {//GEN-HEADEREND:event_buttonChangeRPMActionPerformed
        // The edited-file flag is read from the checkbox at click time, not when Load is pressed.
        sRPMFilename = fdctRef.preselectRPMFile(sPreRPMFilename, true, isRPMFileEdited());
        labelRPMFile.setText(this.sRPMFilename);
        // Clearing the local path and setting the download flag makes the server choice the one
        // that counts, even if a local file was approved earlier.
        sFullRPMPath = null;
        bRPMDownload = true;
    }//GEN-LAST:event_buttonChangeRPMActionPerformed

    private void jButton3ActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_jButton3ActionPerformed
    {//GEN-HEADEREND:event_jButton3ActionPerformed

        JFileChooser fc2 =
                new JFileChooser();
        int returnValue =
                fc2.showOpenDialog(this);
        // Cancelling the chooser leaves the previous choice and its flags untouched.
        if (returnValue == JFileChooser.APPROVE_OPTION)
        {
            // The path goes straight into the main application's own sRPMFilename field, not this
            // dialog's, so getRPMFilename does not return a locally chosen file.
            fdctRef.sRPMFilename = fc2.getSelectedFile().getAbsolutePath();
            // Only the file name is shown, while the full path is kept in sFullRPMPath.
            labelRPMFile.setText(fc2.getSelectedFile().getName());
            sFullRPMPath = fdctRef.sRPMFilename;
            bRPMDownload = false;
        }

    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * Succeeds for either source: a server pick gives bRPMDownload true, and a local pick gives a
     * non-null path. It fails only when neither has happened, for example right after opening or
     * after cancelling the file chooser.
     */
    boolean checkCompleted()
    {
        if (bRPMDownload == false && sFullRPMPath == null)
        {
            bCompleted = false;
        } else
        {
            bCompleted = true;
        }

        return bCompleted;
    }

    public boolean isResultDialogEnabled()
    {
        // Always returns true in this dialog.
        return true;
    }

    public String getRPMFilename()
    {
        // Holds the server choice or a value set through setRPMFilename; never the local path.
        return sRPMFilename;
    }

    public void setRPMFilename(String sName)
    {
        sRPMFilename = sName;
    }

    public boolean isRPMFileEdited()
    {
        // Read live from the checkbox, so it reflects the state at the moment of the call.
        return checkUseEditedRPM.isSelected();
    }

    public boolean isRPMDownload()
    {
        // Tells the caller which source the choice came from: true means server and false means
        // local disk.
        return bRPMDownload;
    }
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonChangeRPM;
    private javax.swing.ButtonGroup buttonGroupDate;
    private javax.swing.ButtonGroup buttonGroupQuery;
    private javax.swing.JButton buttonUseSpark;
    private javax.swing.JCheckBox checkUseEditedRPM;
    private javax.swing.JButton jButton1;
    private javax.swing.JButton jButton3;
    private javax.swing.JLabel jLabel7;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel jPanel2;
    private javax.swing.JPanel jPanel3;
    private javax.swing.JLabel labelRPMFile;
    // End of variables declaration//GEN-END:variables
}
