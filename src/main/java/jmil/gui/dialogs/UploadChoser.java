package jmil.gui.dialogs;

import javax.swing.JOptionPane;

import jmil.dicom.DICOMNETUtils;
import jmil.net.ServerInfo;
import jmil.net.ServerList;

/**
 * Class to show dialog with upload choser.
 */
public class UploadChoser extends javax.swing.JDialog {
    /**Boolean storing/accessing completion status (#buttonActionPerformed).*/
    boolean bCompleted = false;
    /**Whether the dialog is used for querying instead of uploading (OK skips the connection check).*/
    boolean bDown = false;
    /**Port to receive send on.*/
    int iChosenPort = -1;
    /**IP to send to.*/
    String sChosenIP = "";
    /**AE Title to receive send on.*/
    String sChosenAET = "";
    /**List of servers to set up on initialisation.*/
    ServerList servList = new ServerList();
    /**Port to query on.*/
    int iChosenQueryPort = -1;
    /**IP to query at.*/
    String sChosenQueryIP = "";
    /**AE Title to query on.*/
    String sChosenQueryAET = "";

    /**
     * Return the IP chosen for sending.
     * @return The IP.
     */
    public String getIP() {
        return sChosenIP;
    }

    /**
     * Return the AET chosen for sending.
     * @return The AET.
     */
    public String getAET() {
        return sChosenAET;
    }

    /**
     * Return the Port chosen for sending.
     * @return The port.
     */
    public int getPort() {
        // This is -1 before any selection has been loaded, and 0 after an unparsable custom port.
        return iChosenPort;
    }

    /**
     * Return if dialog was complete.
     * @return True if completed (with ok, false if with cancel).
     */
    public boolean isCompleted() {
        return bCompleted;
    }

    /**
     * Set list of servers for which to show prestored send options.
     * @param sl The list of servers.
     */
    public void setServerList(ServerList sl) {
        if (sl != null) {
            servList = sl;
            choseUploadServer.setModel(servList.getComboBoxModel());
            // Replacing the model changes which entry is selected, so the chosen send and query
            // fields are reloaded from the new selection. This runs even while the address option
            // is active, so typed values are replaced by the list entry until a key is released in
            // a text field again.
            choseUploadServerActionPerformed(null);
        }
    }

    /**
     * Return current list of servers for which to show prestored send options.
     * @return sl The list of servers.
     */
    public ServerList getServerList() {
        return servList;
    }

    /**
     * Construct new #UploadChoser with given title and display text.
     * @param fr Parent frame.
     * @param sDescription Title to display.
     * @param sQuestion Question to display.
     */
    public UploadChoser(java.awt.Frame fr, String sDescription, String sQuestion) {
        // Because the dialog is non-modal, showing it does not block the caller. The result must
        // be read through isCompleted or getSelectedServer after the dialog is hidden.
        super(fr, sDescription, false); //Is a non modal dialog, so the GUI still works. IMPORTANT: Adjust upon project changes!
        initComponents();
        labelQuestion.setText(sQuestion);
        setLocation((getSize().width / 2), getSize().height / 2);
        // This replaces the position set on the line above. With a null parent the dialog is
        // centred on the screen.
        setLocationRelativeTo(fr);
        for (int i = 0; i < DICOMNETUtils.sAETList.length; i++) {
            // The same index is used in all three arrays, so sIPList and iPortList must be at
            // least as long as sAETList.
            servList.addServer(DICOMNETUtils.sAETList[i], DICOMNETUtils.sIPList[i], DICOMNETUtils.iPortList[i]);
        }
        choseUploadServer.setModel(servList.getComboBoxModel());

        // set query address defalut
        radioQueryServerActionPerformed(null);
    }

    /**
     * Construct new #UploadChoser with given title and display text, optionally labelled for querying.
     * @param fr Parent frame.
     * @param sDescription Title to display.
     * @param sQuestion Question to display.
     * @param bDownP True to use the dialog for querying.
     */
    public UploadChoser(java.awt.Frame fr, String sDescription, String sQuestion, boolean bDownP) {
        super(fr, sDescription, false); //Is a non modal dialog, so the GUI still works. IMPORTANT: Adjust upon project changes!
        initComponents();
        // Only the radio labels change. The rest of the dialog behaves the same, apart from OK
        // skipping the connection check.
        if (bDownP) {
            bDown = true;
            radioQueryAddress.setText("Query Address:");
            radioQueryServer.setText("Query Server:");
        }
        labelQuestion.setText(sQuestion);
        setLocation((getSize().width / 2), getSize().height / 2);
        setLocationRelativeTo(fr);
        for (int i = 0; i < DICOMNETUtils.sAETList.length; i++) {
            servList.addServer(DICOMNETUtils.sAETList[i], DICOMNETUtils.sIPList[i], DICOMNETUtils.iPortList[i]);
        }
        choseUploadServer.setModel(servList.getComboBoxModel());

        // set query address defalut
        radioQueryServerActionPerformed(null);
    }

    /**
     * On build.
     * Not adapted but auto-generated. 
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroupDate = new javax.swing.ButtonGroup();
        buttonGroupQuery = new javax.swing.ButtonGroup();
        jPanel1 = new javax.swing.JPanel();
        buttonOK = new javax.swing.JButton();
        choseUploadServer = new javax.swing.JComboBox();
        radioQueryServer = new javax.swing.JRadioButton();
        radioQueryAddress = new javax.swing.JRadioButton();
        labelAET = new javax.swing.JLabel();
        labelPort = new javax.swing.JLabel();
        labelIP = new javax.swing.JLabel();
        textAET = new javax.swing.JTextField();
        textIP = new javax.swing.JTextField();
        textPort = new javax.swing.JTextField();
        labelQuestion = new javax.swing.JLabel();
        buttonCancel = new javax.swing.JButton();

        setBackground(java.awt.Color.white);
        setResizable(false);
        jPanel1.setBackground(new java.awt.Color(254, 254, 254));
        jPanel1.setPreferredSize(new java.awt.Dimension(650, 600));
        buttonOK.setText("OK");
        buttonOK.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonOKActionPerformed(evt);
            }
        });

        choseUploadServer.setBackground(new java.awt.Color(254, 254, 254));
        // These placeholder items are always replaced by the server list model in the
        // constructors.
        choseUploadServer.setModel(new javax.swing.DefaultComboBoxModel(new String[]{"Item 1", "Item 2", "Item 3", "Item 4"}));
        choseUploadServer.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                choseUploadServerActionPerformed(evt);
            }
        });

        radioQueryServer.setBackground(new java.awt.Color(254, 254, 254));
        // The group allows only one of the two options at a time. The server option starts
        // selected, which matches the constructors loading the list entry.
        buttonGroupQuery.add(radioQueryServer);
        radioQueryServer.setSelected(true);
        radioQueryServer.setText("Upload to Server:");
        radioQueryServer.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radioQueryServerActionPerformed(evt);
            }
        });

        radioQueryAddress.setBackground(new java.awt.Color(254, 254, 254));
        buttonGroupQuery.add(radioQueryAddress);
        radioQueryAddress.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        radioQueryAddress.setText("Upload to Address:");
        radioQueryAddress.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radioQueryAddressActionPerformed(evt);
            }
        });

        labelAET.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        labelAET.setText("AET:");
        labelAET.setEnabled(false);
        labelPort.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        labelPort.setText("Port:");
        labelPort.setEnabled(false);
        labelIP.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        labelIP.setText("IP:");
        labelIP.setEnabled(false);
        textAET.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        textAET.setText("SERVERS_AET");
        textAET.setEnabled(false);
        textAET.setPreferredSize(new java.awt.Dimension(83, 20));
        textAET.addKeyListener(new java.awt.event.KeyAdapter() {

            // The key released event is used rather than key pressed because the typed character
            // is already in the field's text by then, so the chosen values match what is shown.
            public void keyReleased(java.awt.event.KeyEvent evt) {
                textAETKeyReleased(evt);
            }
        });

        textIP.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        textIP.setHorizontalAlignment(javax.swing.JTextField.RIGHT);
        textIP.setText("0.0.0.0");
        textIP.setEnabled(false);
        textIP.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyReleased(java.awt.event.KeyEvent evt) {
                textIPKeyReleased(evt);
            }
        });

        textPort.setFont(new java.awt.Font("DejaVu Sans", 0, 10));
        textPort.setHorizontalAlignment(javax.swing.JTextField.TRAILING);
        textPort.setText("1000");
        textPort.setEnabled(false);
        textPort.addKeyListener(new java.awt.event.KeyAdapter() {

            public void keyPressed(java.awt.event.KeyEvent evt) {
                textPortKeyPressed(evt);
            }

            public void keyReleased(java.awt.event.KeyEvent evt) {
                textPortKeyReleased(evt);
            }
        });

        labelQuestion.setText("User description.");
        buttonCancel.setText("Cancel");
        buttonCancel.addActionListener(new java.awt.event.ActionListener() {

            public void actionPerformed(java.awt.event.ActionEvent evt) {
                buttonCancelActionPerformed(evt);
            }
        });

        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addContainerGap().addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(labelQuestion).addGroup(jPanel1Layout.createSequentialGroup().addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(radioQueryAddress).addComponent(radioQueryServer)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 24, Short.MAX_VALUE).addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup().addComponent(labelAET).addGap(10, 10, 10).addComponent(textAET, javax.swing.GroupLayout.PREFERRED_SIZE, 108, javax.swing.GroupLayout.PREFERRED_SIZE).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addComponent(labelIP).addGap(6, 6, 6).addComponent(textIP, javax.swing.GroupLayout.DEFAULT_SIZE, 98, Short.MAX_VALUE).addGap(8, 8, 8).addComponent(labelPort).addGap(6, 6, 6).addComponent(textPort, javax.swing.GroupLayout.PREFERRED_SIZE, 97, javax.swing.GroupLayout.PREFERRED_SIZE)).addComponent(choseUploadServer, javax.swing.GroupLayout.PREFERRED_SIZE, 174, javax.swing.GroupLayout.PREFERRED_SIZE))).addGroup(jPanel1Layout.createSequentialGroup().addGap(63, 63, 63).addComponent(buttonOK, javax.swing.GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE).addGap(69, 69, 69).addComponent(buttonCancel, javax.swing.GroupLayout.DEFAULT_SIZE, 165, Short.MAX_VALUE).addGap(111, 111, 111))).addContainerGap()));
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(javax.swing.GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup().addContainerGap().addComponent(labelQuestion).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED).addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(radioQueryServer).addComponent(choseUploadServer, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)).addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED).addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(radioQueryAddress).addComponent(textPort, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(labelPort).addComponent(textIP, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(labelIP).addComponent(textAET, javax.swing.GroupLayout.PREFERRED_SIZE, 18, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(labelAET)).addGap(18, 18, 18).addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE).addComponent(buttonCancel, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE).addComponent(buttonOK, javax.swing.GroupLayout.PREFERRED_SIZE, 24, javax.swing.GroupLayout.PREFERRED_SIZE)).addGap(614, 614, 614)));

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The outer layout fixes the panel at 597 by 146, whatever preferred size the panel
        // reports.
        layout.setHorizontalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 597, javax.swing.GroupLayout.PREFERRED_SIZE));
        layout.setVerticalGroup(
                layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addComponent(jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 146, javax.swing.GroupLayout.PREFERRED_SIZE));

        pack();
    }//GEN-END:initComponents

    private void textPortKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textPortKeyReleased
        // upadate addresses
        adaptCustomAddress();
    }//GEN-LAST:event_textPortKeyReleased

    private void textPortKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textPortKeyPressed
    }//GEN-LAST:event_textPortKeyPressed

    private void textIPKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textIPKeyReleased
       // upadate addresses
        adaptCustomAddress();
    }//GEN-LAST:event_textIPKeyReleased

    private void textAETKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_textAETKeyReleased
        // upadate addresses
        adaptCustomAddress();
    }//GEN-LAST:event_textAETKeyReleased

    private void radioQueryAddressActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radioQueryAddressActionPerformed
        choseUploadServer.setEnabled(false);

        labelAET.setEnabled(true);
        labelIP.setEnabled(true);
        labelPort.setEnabled(true);
        textAET.setEnabled(true);
        textIP.setEnabled(true);
        textPort.setEnabled(true);

        // upadate addresses
        adaptCustomAddress();
    }//GEN-LAST:event_radioQueryAddressActionPerformed

    private void adaptCustomAddress() {
        // A custom address serves both sending and querying, so the send and query fields always
        // get the same AET, IP and port here.
        sChosenQueryAET = sChosenAET = textAET.getText().trim();
        sChosenQueryIP = sChosenIP = textIP.getText().trim();
        try {
            // The port is not range checked: " 104 " becomes 104 after trimming, and "70000" or
            // "-5" are accepted as they stand.
            iChosenQueryPort = iChosenPort = Integer.parseInt(textPort.getText().trim());
        } catch (NumberFormatException c) {
            // Empty or non-numeric port text such as "" or "10a" stores port 0 for both send and
            // query instead of leaving the previous value.
            iChosenPort = 0;
            iChosenQueryPort = 0;
        }
    }

    private void radioQueryServerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radioQueryServerActionPerformed
        choseUploadServer.setEnabled(true);

        labelAET.setEnabled(false);
        labelIP.setEnabled(false);
        labelPort.setEnabled(false);
        textAET.setEnabled(false);
        textIP.setEnabled(false);
        textPort.setEnabled(false);

        // update addresses
        sChosenAET = servList.getAET(choseUploadServer.getSelectedIndex());
        sChosenIP = servList.getIP(choseUploadServer.getSelectedIndex());
        iChosenPort = servList.getPort(choseUploadServer.getSelectedIndex());

        sChosenQueryAET = servList.getServerInfo(choseUploadServer.getSelectedIndex()).getQueryAET();
        sChosenQueryIP = servList.getServerInfo(choseUploadServer.getSelectedIndex()).getQueryIP();
        iChosenQueryPort = servList.getServerInfo(choseUploadServer.getSelectedIndex()).getQueryPort();

    }//GEN-LAST:event_radioQueryServerActionPerformed

    private void choseUploadServerActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_choseUploadServerActionPerformed
        // Runs on every selection change. It also runs while the combo box is disabled, because
        // setServerList calls it directly.
        sChosenAET = servList.getAET(choseUploadServer.getSelectedIndex());
        sChosenIP = servList.getIP(choseUploadServer.getSelectedIndex());
        iChosenPort = servList.getPort(choseUploadServer.getSelectedIndex());

        sChosenQueryAET = servList.getServerInfo(choseUploadServer.getSelectedIndex()).getQueryAET();
        sChosenQueryIP = servList.getServerInfo(choseUploadServer.getSelectedIndex()).getQueryIP();
        iChosenQueryPort = servList.getServerInfo(choseUploadServer.getSelectedIndex()).getQueryPort();
    }//GEN-LAST:event_choseUploadServerActionPerformed

    private void buttonOKActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonActionPerformed

        //If input is OK set boolean to true and hide this dialog (it is non modal).
        if (bDown) {
            bCompleted = true;
            setVisible(false);
            return;
        }

        //is the server valid?
        if (DICOMNETUtils.checkSend(new ServerInfo(sChosenAET, sChosenIP, iChosenPort)) == 0) {
            bCompleted = true;
            // The dialog is only hidden, not disposed, so it keeps its selections and can be shown
            // again.
            setVisible(false);
        } else {
            JOptionPane.showMessageDialog(this, "Connection Failed: Server not reachable."); //Check Info Failed
        }
    }

    /**
     * Get query server information.
     * @return The Query's Server Infor
     */
    public ServerInfo getSelectedServer() {
        // Until OK has succeeded, or after Cancel, callers get null instead of a partly filled
        // ServerInfo.
        if (bCompleted) {
            return new ServerInfo(sChosenAET, sChosenIP, iChosenPort, sChosenQueryAET, sChosenQueryIP, iChosenQueryPort);
        } else {
            return null;
        }
    }

    private void buttonCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_buttonCancelActionPerformed
        //If not valid cancel was pressed. Hide dialog and do nothing (except for the fact that boolean remains false).
        bCompleted = false;
        setVisible(false);
    }//GEN-LAST:event_buttonCancelActionPerformed
    /**Button cancel.*/
    private javax.swing.JButton buttonCancel;
    /**Button group of date choser. Unused.*/
    private javax.swing.ButtonGroup buttonGroupDate;
    /**Button group of server selection choser.*/
    private javax.swing.ButtonGroup buttonGroupQuery;
    /**Button OK.*/
    private javax.swing.JButton buttonOK;
    /**Combo box for selecting prestored server list.*/
    private javax.swing.JComboBox choseUploadServer;
    /**Base panel.*/
    private javax.swing.JPanel jPanel1;
    /**Label of AET text box.*/
    private javax.swing.JLabel labelAET;
    /**Label of IP text box.*/
    private javax.swing.JLabel labelIP;
    /**Label of Port text box.*/
    private javax.swing.JLabel labelPort;
    /**Label for the question to ask.*/
    private javax.swing.JLabel labelQuestion;
    /**Selector of query with new address option.*/
    private javax.swing.JRadioButton radioQueryAddress;
    /**Selector of query with server from prestored list option.*/
    private javax.swing.JRadioButton radioQueryServer;
    /**Text box for AET.*/
    private javax.swing.JTextField textAET;
    /**Text box for IP.*/
    private javax.swing.JTextField textIP;
    /**Text box for Port.*/
    private javax.swing.JTextField textPort;
    // End of variables declaration//GEN-END:variables
}
