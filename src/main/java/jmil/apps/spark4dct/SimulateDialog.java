/*
 * Non-modal Swing dialog that collects the settings for a simulated scan: the RPM file, a phantom
 * (a sphere of given radius or a DICOM volume directory) with its position offset, and
 * cine-window, slice and machine parameters. The RPM file comes either from a server, through the
 * owning SPARK4DCT object, or from local disk. Simulate runs checkCompleted and hides the dialog
 * only if the checked numeric fields parse and a file name is set, and it records that outcome for
 * isCompleted. The caller then passes a SPARK4DCT to takeValues, which parses the fields again and
 * writes them into its simulator options, deriving pixel spacing from slice size and resolution.
 * checkSeriesNumbers queries the download and upload servers for series numbers already in use and
 * picks free blocks for the phase, alternate, optimized and interpolated output series, which the
 * getters then report.
 */
package jmil.apps.spark4dct;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import jmil.ct4d.CT4DSorter;
import jmil.dicom.DICOMNETUtils;
import jmil.net.ServerInfo;
import jmil.utils.ErrorManager;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;
import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.Tag;
import org.dcm4che2.tool.dcmqr.DcmQR;

/**
 * SimulateDialog<br>
 * Input Dialog for the SPARK4DCT Tool<br>
 * Simulation case
 */
public class SimulateDialog extends JDialog 
{
	
	

	
	/**
	 * Reports the outcome of the last Simulate press: true only if checkCompleted passed at that
	 * time. It starts false, and Cancel never resets an earlier true.
	 */
	public boolean isCompleted(){
		return bCompleted;
	}
	
	/**
	 * Builds the dialog non-modally (the false passed to JDialog), so showing it does not block
	 * the caller until the user is done. mainRef is kept in fdctRef, which the server-based RPM
	 * actions need later.
	 */
	public SimulateDialog(Frame fr, String sDescription, String sQuestion, SPARK4DCT mainRef) 
	{
		super(fr, sDescription, false);
		fdctRef = mainRef;
		// initComponents must run first, because every component field used below stays null until
		// it creates them.
		this.initComponents();
		// The phantom combo starts on index 0, Sphere, so only the sphere panel shows at first.
		// comboPhantomSourceActionPerformed swaps the two panels afterwards.
		panelDICOMVolLoad.setVisible(false);
		DefaultComboBoxModel dcbModel = new DefaultComboBoxModel();
		for(int i = 0; i< CT4DSorter.SortingMethods.length;i++)
		{
			dcbModel.addElement(CT4DSorter.SortingMethods[i]);
		}
		// Replaces the spinner's default unbounded model: the cine window count starts at 20 and
		// ranges from 1 to 100 in steps of 1.
		SpinnerNumberModel cineWindowModel = new SpinnerNumberModel(20,1,100,1);
		spinCineWindowCount.setModel(cineWindowModel);
		// The multi-slice count starts at 8 within 1 to 100. This model replaces the one whose
		// value initComponents had already set to 8.
		SpinnerNumberModel multiSliceModel = new SpinnerNumberModel(8,1,100,1);
		spinMultiSliceCount.setModel(multiSliceModel);
	}

	/**
	 * Creates every component and arranges them. jPanel1 is a plain JPanel, so it flows its
	 * children left to right and wraps them. It holds the RPM panel jPanel3, the phantom panel
	 * jPanel4, the acquisition panel jPanel6 and the Cancel and Simulate buttons. The nested
	 * panels use GridBagLayout or GroupLayout.
	 */
	private void initComponents() {//GEN-BEGIN:initComponents
        buttonGroupDate = new ButtonGroup();
        buttonGroupQuery = new ButtonGroup();
        jPanel1 = new JPanel();
        jPanel3 = new JPanel();
        jLabel7 = new JLabel();
        labelRPMFile = new JLabel();
        buttonChangeRPM = new JButton();
        jButton3 = new JButton();
        checkUseEditedRPM = new JCheckBox();
        jLabel32 = new JLabel();
        textGainFactor = new JTextField();
        jPanel4 = new JPanel();
        panelChoseDataSource = new JPanel();
        comboPhantomSource = new JComboBox<>();
        panelPhantomStart = new JPanel();
        jLabel11 = new JLabel();
        textPhantomStartX = new JTextField();
        jLabel12 = new JLabel();
        jLabel15 = new JLabel();
        jLabel14 = new JLabel();
        textPhantomStartY = new JTextField();
        textPhantomStartZ = new JTextField();
        panelSphereSet = new JPanel();
        jLabel9 = new JLabel();
        textSphereRadius = new JTextField();
        jLabel10 = new JLabel();
        panelDICOMVolLoad = new JPanel();
        textDICOMVolDirectory = new JTextField();
        jLabel8 = new JLabel();
        buttonDICOMVolDirectoryChoser = new JButton();
        jPanel6 = new JPanel();
        panelCineWindows = new JPanel();
        jLabel25 = new JLabel();
        spinnerAcqPerWindow = new JSpinner();
        labelMWL = new JLabel();
        jLabel27 = new JLabel();
        checkUseRPMData = new JCheckBox();
        textCineWindowLength = new JTextField();
        labelWLength = new JLabel();
        textMaxCWindowLength = new JTextField();
        labelWLU = new JLabel();
        labelMWLU = new JLabel();
        labelMWL1 = new JLabel();
        spinCineWindowCount = new JSpinner();
        panelOptSlices = new JPanel();
        jLabel20 = new JLabel();
        jLabel23 = new JLabel();
        jLabel24 = new JLabel();
        jLabel26 = new JLabel();
        textSliceResolutionX = new JTextField();
        textSliceResolutionY = new JTextField();
        textSliceSizeX = new JTextField();
        textSliceSizeY = new JTextField();
        jLabel28 = new JLabel();
        jLabel29 = new JLabel();
        jLabel30 = new JLabel();
        jLabel31 = new JLabel();
        textSliceThickness = new JTextField();
        jLabel22 = new JLabel();
        jLabel19 = new JLabel();
        panelOptMachine = new JPanel();
        jLabel17 = new JLabel();
        jLabel18 = new JLabel();
        spinMultiSliceCount = new JSpinner();
        textGantryPeriod = new JTextField();
        jLabel21 = new JLabel();
        buttonUseSpark = new JButton();
        jButton1 = new JButton();

        // The near-white 254,254,254 set here is reused as the background of every panel and check
        // box below.
        setBackground(Color.white);
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        setResizable(false);
        jPanel1.setBackground(new Color(254, 254, 254));
        jPanel1.setPreferredSize(new java.awt.Dimension(650, 600));

        jPanel3.setBackground(new Color(254, 254, 254));
        jPanel3.setBorder(BorderFactory.createTitledBorder("Dataset"));
        jPanel3.setPreferredSize(new java.awt.Dimension(530, 90));
        jPanel3.setLayout(new GridBagLayout());

        jLabel7.setText("RPMFile:");
        // A fresh GridBagConstraints is created before each add, so settings such as gridwidth or
        // weightx do not carry over from one component to the next. Row 3 holds the file label and
        // its two buttons; row 4 holds the edited-file check box and the gain factor.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(2, 2, 2, 0);
        jPanel3.add(jLabel7, gridBagConstraints);

        labelRPMFile.setText("Please Choose");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 5;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 0);
        jPanel3.add(labelRPMFile, gridBagConstraints);

        // The server icon button asks the owning SPARK4DCT for an RPM file (see
        // buttonChangeRPMActionPerformed). It sits in column 13, the rightmost cell of row 3.
        buttonChangeRPM.setIcon(new ImageIcon(getClass().getResource("/jmil/resources/icons/serversmall.png"))); // NOI18N
        buttonChangeRPM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonChangeRPMActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 13;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(0, 0, 0, 2);
        jPanel3.add(buttonChangeRPM, gridBagConstraints);

        // The disk icon button opens a local file chooser instead (jButton3ActionPerformed). It
        // sits in column 12, left of the server button.
        jButton3.setIcon(new ImageIcon(getClass().getResource("/jmil/resources/icons/harddisksmall.png"))); // NOI18N
        jButton3.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 12;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        jPanel3.add(jButton3, gridBagConstraints);

        checkUseEditedRPM.setBackground(new Color(254, 254, 254));
        checkUseEditedRPM.setText("Use Edited RPM File");
        checkUseEditedRPM.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkUseEditedRPMActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 3;
        jPanel3.add(checkUseEditedRPM, gridBagConstraints);

        jLabel32.setText("RPM Gain Factor:");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 12;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.weightx = 0.7;
        jPanel3.add(jLabel32, gridBagConstraints);

        textGainFactor.setHorizontalAlignment(JTextField.RIGHT);
        // The gain factor defaults to 1.0. Both checkCompleted and takeValues require it to parse
        // as a double.
        textGainFactor.setText("1.0");
        textGainFactor.setMinimumSize(new java.awt.Dimension(10, 25));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 13;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        jPanel3.add(textGainFactor, gridBagConstraints);

        jPanel1.add(jPanel3);

        jPanel4.setBackground(new Color(254, 254, 254));
        jPanel4.setBorder(BorderFactory.createTitledBorder("Dataset"));
        jPanel4.setPreferredSize(new Dimension(530, 160));

        panelChoseDataSource.setBackground(new Color(254, 254, 254));
        panelChoseDataSource.setBorder(BorderFactory.createTitledBorder("Phantom Type"));
        panelChoseDataSource.setPreferredSize(new Dimension(210, 60));
        panelChoseDataSource.setLayout(new GridBagLayout());

        comboPhantomSource.setBackground(new Color(254, 254, 254));
        // The item order defines getPhantomType: index 0 is Sphere and index 1 is Volume Data.
        comboPhantomSource.setModel(new DefaultComboBoxModel<>(new String[] { "Sphere", "Volume Data" }));
        comboPhantomSource.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                comboPhantomSourceActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 2, 0, 2);
        panelChoseDataSource.add(comboPhantomSource, gridBagConstraints);

        jPanel4.add(panelChoseDataSource);

        panelPhantomStart.setBackground(new Color(254, 254, 254));
        panelPhantomStart.setBorder(BorderFactory.createTitledBorder("Phantom Position Offset"));
        panelPhantomStart.setPreferredSize(new Dimension(280, 60));

        jLabel11.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel11.setText("x:");

        // The three offset fields default to 0 mm. takeValues reads all three into one Vector3D
        // origin.
        textPhantomStartX.setHorizontalAlignment(JTextField.RIGHT);
        textPhantomStartX.setText("0");
        textPhantomStartX.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textPhantomStartXActionPerformed(evt);
            }
        });

        jLabel12.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel12.setText("y:");

        jLabel15.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel15.setText("z:");

        jLabel14.setText("mm");

        textPhantomStartY.setHorizontalAlignment(JTextField.RIGHT);
        textPhantomStartY.setText("0");
        textPhantomStartY.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textPhantomStartYActionPerformed(evt);
            }
        });

        textPhantomStartZ.setHorizontalAlignment(JTextField.RIGHT);
        textPhantomStartZ.setText("0");
        textPhantomStartZ.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textPhantomStartZActionPerformed(evt);
            }
        });

        // GroupLayout needs every component in both a horizontal and a vertical group. A component
        // missing from either makes layout of the panel fail with an exception.
        GroupLayout panelPhantomStartLayout = new GroupLayout(panelPhantomStart);
        panelPhantomStart.setLayout(panelPhantomStartLayout);
        panelPhantomStartLayout.setHorizontalGroup(
            panelPhantomStartLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelPhantomStartLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel11)
                .addGap(2, 2, 2)
                .addComponent(textPhantomStartX, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(jLabel12)
                .addGap(4, 4, 4)
                .addComponent(textPhantomStartY, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addGap(3, 3, 3)
                .addComponent(jLabel15)
                .addGap(18, 18, 18)
                .addComponent(textPhantomStartZ, GroupLayout.PREFERRED_SIZE, 45, GroupLayout.PREFERRED_SIZE)
                .addGap(6, 6, 6)
                .addComponent(jLabel14)
                .addContainerGap())
        );
        panelPhantomStartLayout.setVerticalGroup(
            panelPhantomStartLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelPhantomStartLayout.createSequentialGroup()
                .addGap(5, 5, 5)
                .addGroup(panelPhantomStartLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelPhantomStartLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel11)
                        .addComponent(textPhantomStartX, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel12)
                        .addComponent(textPhantomStartY, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel15))
                    .addGroup(panelPhantomStartLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(textPhantomStartZ, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(jLabel14)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel4.add(panelPhantomStart);

        panelSphereSet.setBackground(new Color(254, 254, 254));
        panelSphereSet.setBorder(BorderFactory.createTitledBorder("Sphere Phantom"));
        panelSphereSet.setPreferredSize(new Dimension(495, 60));

        jLabel9.setHorizontalAlignment(SwingConstants.CENTER);
        jLabel9.setText("Sphere Radius:");

        textSphereRadius.setHorizontalAlignment(JTextField.RIGHT);
        // The radius defaults to 20 mm. takeValues parses it even when Volume Data is selected, so
        // the field must hold a number in either mode.
        textSphereRadius.setText("20");

        jLabel10.setText("mm");

        GroupLayout panelSphereSetLayout = new GroupLayout(panelSphereSet);
        panelSphereSet.setLayout(panelSphereSetLayout);
        panelSphereSetLayout.setHorizontalGroup(
            panelSphereSetLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelSphereSetLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel9)
                .addPreferredGap(ComponentPlacement.RELATED, 237, Short.MAX_VALUE)
                .addComponent(textSphereRadius, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE)
                .addGap(2, 2, 2)
                .addComponent(jLabel10)
                .addGap(28, 28, 28))
        );
        panelSphereSetLayout.setVerticalGroup(
            panelSphereSetLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelSphereSetLayout.createSequentialGroup()
                .addGroup(panelSphereSetLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel9)
                    .addComponent(textSphereRadius, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel10))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel4.add(panelSphereSet);

        // This panel is visible when created, but the constructor hides it right after
        // initComponents returns.
        panelDICOMVolLoad.setBackground(new Color(254, 254, 254));
        panelDICOMVolLoad.setBorder(BorderFactory.createTitledBorder("Volume Data"));
        panelDICOMVolLoad.setPreferredSize(new Dimension(495, 60));

        jLabel8.setText("DICOM Directory:");

        // Opens a directory-only chooser whose result fills textDICOMVolDirectory.
        buttonDICOMVolDirectoryChoser.setText("...");
        buttonDICOMVolDirectoryChoser.setPreferredSize(new Dimension(25, 25));
        buttonDICOMVolDirectoryChoser.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonDICOMVolDirectoryChoserActionPerformed(evt);
            }
        });

        GroupLayout panelDICOMVolLoadLayout = new GroupLayout(panelDICOMVolLoad);
        panelDICOMVolLoad.setLayout(panelDICOMVolLoadLayout);
        panelDICOMVolLoadLayout.setHorizontalGroup(
            panelDICOMVolLoadLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelDICOMVolLoadLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel8)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(textDICOMVolDirectory, GroupLayout.DEFAULT_SIZE, 289, Short.MAX_VALUE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(buttonDICOMVolDirectoryChoser, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        panelDICOMVolLoadLayout.setVerticalGroup(
            panelDICOMVolLoadLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelDICOMVolLoadLayout.createSequentialGroup()
                .addGroup(panelDICOMVolLoadLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelDICOMVolLoadLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(textDICOMVolDirectory, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(buttonDICOMVolDirectoryChoser, GroupLayout.PREFERRED_SIZE, 29, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel8))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel4.add(panelDICOMVolLoad);

        jPanel1.add(jPanel4);

        jPanel6.setBackground(new Color(254, 254, 254));
        jPanel6.setBorder(BorderFactory.createTitledBorder("Acquisiton"));
        jPanel6.setPreferredSize(new Dimension(530, 260));

        panelCineWindows.setBackground(new Color(254, 254, 254));
        panelCineWindows.setBorder(BorderFactory.createTitledBorder("Cine Windows"));
        panelCineWindows.setPreferredSize(new Dimension(245, 160));
        panelCineWindows.setRequestFocusEnabled(false);

        jLabel25.setText("Acq. per Window:");

        // Acquisitions per cine window default to 13. This spinner keeps the default JSpinner
        // model, so unlike the two spinners set up in the constructor it has no 1–100 bounds.
        spinnerAcqPerWindow.setValue(13);

        labelMWL.setText("Max Window Length:");
        // The manual cine-window controls start disabled because checkUseRPMData starts selected.
        // checkUseRPMDataActionPerformed keeps the two in step after that.
        labelMWL.setEnabled(false);

        checkUseRPMData.setBackground(new Color(254, 254, 254));
        checkUseRPMData.setSelected(true);
        checkUseRPMData.setText("Use RPM Cine Data");
        checkUseRPMData.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                checkUseRPMDataActionPerformed(evt);
            }
        });

        textCineWindowLength.setHorizontalAlignment(JTextField.RIGHT);
        // The manual window length of 4.5 s and the maximum of 6.0 s are read by takeValues only
        // while the RPM check box is cleared.
        textCineWindowLength.setText("4.5");
        textCineWindowLength.setEnabled(false);

        labelWLength.setText("Cine Window Length:");
        labelWLength.setEnabled(false);

        textMaxCWindowLength.setHorizontalAlignment(JTextField.RIGHT);
        textMaxCWindowLength.setText("6.0");
        textMaxCWindowLength.setEnabled(false);

        labelWLU.setText("s");
        labelWLU.setEnabled(false);

        labelMWLU.setText("s");
        labelMWLU.setEnabled(false);

        labelMWL1.setText("Cine Window Count:");
        labelMWL1.setEnabled(false);

        spinCineWindowCount.setPreferredSize(new Dimension(39, 30));

        GroupLayout panelCineWindowsLayout = new GroupLayout(panelCineWindows);
        panelCineWindows.setLayout(panelCineWindowsLayout);
        panelCineWindowsLayout.setHorizontalGroup(
            panelCineWindowsLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelCineWindowsLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(checkUseRPMData)
                    .addComponent(labelMWL1)
                    .addComponent(labelMWL)
                    .addComponent(jLabel25)
                    .addComponent(labelWLength))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.TRAILING, false)
                    .addComponent(spinnerAcqPerWindow, GroupLayout.PREFERRED_SIZE, 61, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textMaxCWindowLength, Alignment.LEADING)
                    .addComponent(textCineWindowLength, Alignment.LEADING)
                    .addComponent(spinCineWindowCount, Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelCineWindowsLayout.createSequentialGroup()
                        .addGap(345, 345, 345)
                        .addComponent(jLabel27))
                    .addGroup(panelCineWindowsLayout.createSequentialGroup()
                        .addGap(272, 272, 272)
                        .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(labelMWLU, GroupLayout.PREFERRED_SIZE, 36, GroupLayout.PREFERRED_SIZE)
                            .addComponent(labelWLU, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelCineWindowsLayout.setVerticalGroup(
            panelCineWindowsLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelCineWindowsLayout.createSequentialGroup()
                .addGap(4, 4, 4)
                .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.TRAILING)
                    .addGroup(panelCineWindowsLayout.createSequentialGroup()
                        .addComponent(textCineWindowLength, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(textMaxCWindowLength, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                        .addGap(27, 27, 27))
                    .addGroup(panelCineWindowsLayout.createSequentialGroup()
                        .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel25)
                            .addComponent(spinnerAcqPerWindow, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE))
                        .addGap(4, 4, 4)
                        .addComponent(checkUseRPMData)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel27)
                            .addGroup(panelCineWindowsLayout.createSequentialGroup()
                                .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(labelWLength)
                                    .addComponent(labelWLU))
                                .addGap(11, 11, 11)
                                .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.BASELINE)
                                    .addComponent(labelMWL)
                                    .addComponent(labelMWLU))))
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addGroup(panelCineWindowsLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(labelMWL1)
                            .addComponent(spinCineWindowCount, GroupLayout.PREFERRED_SIZE, 20, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel6.add(panelCineWindows);

        panelOptSlices.setBackground(new Color(254, 254, 254));
        panelOptSlices.setBorder(BorderFactory.createTitledBorder("Slices"));
        panelOptSlices.setPreferredSize(new Dimension(240, 160));

        jLabel20.setText("Slice Res. X:");

        jLabel23.setText("Slice Size X:");

        jLabel24.setText("Slice Res. Y:");

        jLabel26.setText("Slice Size Y:");

        // The default 512 x 512 px resolution over a 500 x 500 mm slice gives the 500 / 512 =
        // 0.9765625 mm pixel spacing that takeValues computes.
        textSliceResolutionX.setHorizontalAlignment(JTextField.RIGHT);
        textSliceResolutionX.setText("512");

        textSliceResolutionY.setHorizontalAlignment(JTextField.RIGHT);
        textSliceResolutionY.setText("512");
        textSliceResolutionY.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                textSliceResolutionYActionPerformed(evt);
            }
        });

        textSliceSizeX.setHorizontalAlignment(JTextField.RIGHT);
        textSliceSizeX.setText("500");
        textSliceSizeX.setToolTipText("500");

        textSliceSizeY.setHorizontalAlignment(JTextField.RIGHT);
        textSliceSizeY.setText("500");

        jLabel28.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel28.setText("mm");
        jLabel28.setAlignmentX(0.5F);
        jLabel28.setHorizontalTextPosition(SwingConstants.LEFT);

        jLabel29.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel29.setText("mm");
        jLabel29.setAlignmentX(0.5F);
        jLabel29.setHorizontalTextPosition(SwingConstants.LEFT);

        jLabel30.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel30.setText("px");
        jLabel30.setAlignmentX(0.5F);
        jLabel30.setHorizontalTextPosition(SwingConstants.LEFT);

        jLabel31.setHorizontalAlignment(SwingConstants.LEFT);
        jLabel31.setText("px");
        jLabel31.setAlignmentX(0.5F);
        jLabel31.setHorizontalTextPosition(SwingConstants.LEFT);

        textSliceThickness.setHorizontalAlignment(JTextField.RIGHT);
        textSliceThickness.setText("2.5");

        jLabel22.setText("mm");
        jLabel22.setHorizontalTextPosition(SwingConstants.LEFT);

        jLabel19.setText("Slice Thickness:");

        GroupLayout panelOptSlicesLayout = new GroupLayout(panelOptSlices);
        panelOptSlices.setLayout(panelOptSlicesLayout);
        panelOptSlicesLayout.setHorizontalGroup(
            panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelOptSlicesLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
                    .addComponent(jLabel20)
                    .addComponent(jLabel26)
                    .addComponent(jLabel23)
                    .addComponent(jLabel24)
                    .addComponent(jLabel19))
                .addGap(8, 8, 8)
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelOptSlicesLayout.createSequentialGroup()
                        .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(textSliceSizeY, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                            .addComponent(textSliceResolutionX, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                            .addComponent(textSliceSizeX, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                            .addComponent(textSliceResolutionY, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE))
                        .addGap(4, 4, 4)
                        .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
                            .addComponent(jLabel31)
                            .addComponent(jLabel30)
                            .addComponent(jLabel28)
                            .addComponent(jLabel29)))
                    .addGroup(panelOptSlicesLayout.createSequentialGroup()
                        .addComponent(textSliceThickness, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                        .addGap(4, 4, 4)
                        .addComponent(jLabel22)))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        panelOptSlicesLayout.setVerticalGroup(
            panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelOptSlicesLayout.createSequentialGroup()
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.BASELINE)
                        .addComponent(jLabel20)
                        .addComponent(textSliceResolutionX, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                    .addComponent(jLabel30))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel24, GroupLayout.PREFERRED_SIZE, 17, GroupLayout.PREFERRED_SIZE)
                    .addComponent(textSliceResolutionY, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel31))
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.LEADING)
                    .addGroup(panelOptSlicesLayout.createSequentialGroup()
                        .addGap(3, 3, 3)
                        .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.BASELINE)
                            .addComponent(jLabel23)
                            .addComponent(jLabel28)))
                    .addComponent(textSliceSizeX, Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel26)
                    .addComponent(textSliceSizeY, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel29))
                .addPreferredGap(ComponentPlacement.RELATED)
                .addGroup(panelOptSlicesLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel19)
                    .addComponent(textSliceThickness, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel22))
                .addGap(0, 10, Short.MAX_VALUE))
        );

        jPanel6.add(panelOptSlices);

        panelOptMachine.setBackground(new Color(254, 254, 254));
        panelOptMachine.setBorder(BorderFactory.createTitledBorder("Machine"));
        panelOptMachine.setPreferredSize(new Dimension(495, 60));

        jLabel17.setText("MultiSliceCount:");

        jLabel18.setText("Gantry Period:");

        // This initial 8 is replaced when the constructor installs the bounded model, which has
        // the same start value.
        spinMultiSliceCount.setValue(new Integer(8));

        textGantryPeriod.setHorizontalAlignment(JTextField.RIGHT);
        // The gantry period of 0.5 s becomes the simulator's tube rotation time in takeValues.
        textGantryPeriod.setText("0.5");

        jLabel21.setText("s");

        GroupLayout panelOptMachineLayout = new GroupLayout(panelOptMachine);
        panelOptMachine.setLayout(panelOptMachineLayout);
        panelOptMachineLayout.setHorizontalGroup(
            panelOptMachineLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelOptMachineLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jLabel17)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(spinMultiSliceCount, GroupLayout.PREFERRED_SIZE, 42, GroupLayout.PREFERRED_SIZE)
                .addGap(91, 91, 91)
                .addComponent(jLabel18)
                .addPreferredGap(ComponentPlacement.RELATED)
                .addComponent(textGantryPeriod, GroupLayout.PREFERRED_SIZE, 68, GroupLayout.PREFERRED_SIZE)
                .addGap(4, 4, 4)
                .addComponent(jLabel21, GroupLayout.PREFERRED_SIZE, 15, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(15, Short.MAX_VALUE))
        );
        panelOptMachineLayout.setVerticalGroup(
            panelOptMachineLayout.createParallelGroup(Alignment.LEADING)
            .addGroup(panelOptMachineLayout.createSequentialGroup()
                .addGroup(panelOptMachineLayout.createParallelGroup(Alignment.BASELINE)
                    .addComponent(jLabel17)
                    .addComponent(spinMultiSliceCount, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel18)
                    .addComponent(textGantryPeriod, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel21))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel6.add(panelOptMachine);

        jPanel1.add(jPanel6);

        // buttonUseSpark is labelled Cancel. Its handler only hides the dialog and leaves
        // bCompleted as it was.
        buttonUseSpark.setText("Cancel");
        buttonUseSpark.setPreferredSize(new Dimension(250, 30));
        buttonUseSpark.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                buttonUseSparkActionPerformed(evt);
            }
        });
        jPanel1.add(buttonUseSpark);

        // jButton1 is labelled Simulate. Its handler validates through checkCompleted before
        // hiding the dialog.
        jButton1.setText("Simulate");
        jButton1.setPreferredSize(new Dimension(250, 30));
        jButton1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });
        jPanel1.add(jButton1);

        // The content pane holds only jPanel1, pinned at 553 x 571 px. pack then sizes the
        // non-resizable dialog to fit it.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 553, GroupLayout.PREFERRED_SIZE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, 571, GroupLayout.PREFERRED_SIZE)
        );

        pack();
    }//GEN-END:initComponents
	/**
	 * Collects the series numbers already used on the download and upload servers.<br>
	 * Then free ranges are chosen for the phase, alternate, optimized and interpolated series to be uploaded.<br>
	 * Warns if the data set appears to have been resorted already.
	 */
	private void checkSeriesNumbers()
	{
		// Both servers are required. If either is unset the method returns at once, and all seven
		// first-number fields keep their current values.
		if(siUploadServer == null || siDownloadServer == null)
			return;
		//Check on the download server first, collect occupied series numbers.
		int[] iReturnKeys = new int[2];
		// Each returned series record needs its number, to mark that number as taken, and its
		// description, for the resort warning.
		iReturnKeys[0] = Tag.SeriesNumber;
		iReturnKeys[1] = Tag.SeriesDescription;
		
		// Series are matched on both study instance UID and patient name, so only series of that
		// study and patient are counted.
		int[] iMatchingKeysN = new int[2];
		iMatchingKeysN[0] = Tag.StudyInstanceUID;
		iMatchingKeysN[1] = Tag.PatientName;
		
		String[] sMatchingsN = new String[2];
		sMatchingsN[0] = this.sStudyInstanceUID;
		sMatchingsN[1] = this.sPatientName;
		
		// These three locals collect evidence for the warning dialog at the end: a flag, the
		// matching descriptions, and how many were seen.
		boolean bAlreadyThereWarning = false;
		String doubleSeriesDescription = "";
		int iFoundSeries = 0;
		List<DicomObject> ldcmO;
		try
		{
			// A failed download query ends the method silently. No field has been assigned at this
			// point, so the current values stay.
			ldcmO = DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, siDownloadServer, iReturnKeys, iMatchingKeysN, sMatchingsN);
		}
		catch (JMILException e) 
		{
			return;
		}
		ArrayList<Integer> iOccupiedNumbers = new ArrayList<Integer>();
		for(int i = 0; i < ldcmO.size();i++)
		{
			DicomObject doint = ldcmO.get(i); 
			// Counting stops at 11 matches. The first 10 descriptions go into the message, and an
			// 11th only makes the message end with an ellipsis.
			if(iFoundSeries < 11)
			{
				// A series counts as earlier resort output when its description contains the
				// download series description and also the text T=. When
				// sDownloadSeriesDescription is null, this check is skipped.
				if(doint.containsValue(Tag.SeriesDescription) && this.sDownloadSeriesDescription != null)
				{
					String sDecr = doint.getString(Tag.SeriesDescription);
					if(sDecr.indexOf(this.sDownloadSeriesDescription) != -1)
					{
						if(sDecr.indexOf("T=") != -1)
						{
							if(iFoundSeries < 10)
								doubleSeriesDescription += (sDecr + "\n");
							bAlreadyThereWarning = true;
							iFoundSeries++;
						}
					}
				}
			}
			// Each number is stored once, even if several records carry it.
			if(doint.containsValue(Tag.SeriesNumber))
			{
				Integer iSerNum = doint.getInt(Tag.SeriesNumber);
				if(!iOccupiedNumbers.contains(iSerNum))
					iOccupiedNumbers.add(iSerNum);
			}
		}
		//Now on the upload server.
		try
		{
			// Upload-server numbers are merged into the same list, so the new blocks avoid numbers
			// on both servers. A failure here prints the error and returns, again before any field
			// is assigned.
			ldcmO = DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, 
					siUploadServer, 
					iReturnKeys,
					iMatchingKeysN,
					sMatchingsN);
		}
		catch (JMILException e) 
		{
			System.out.println(ErrorManager.getFullErrorString());
			System.out.println("Query returned 0");
			return;
		}
		for(int i = 0; i < ldcmO.size();i++)
		{
			DicomObject doint = ldcmO.get(i); 
			if(doint.containsValue(Tag.SeriesNumber))
			{
				Integer iSerNum = doint.getInt(Tag.SeriesNumber);
				if(!iOccupiedNumbers.contains(iSerNum))
					iOccupiedNumbers.add(iSerNum);
			}
		}
		//Now choose free numbers from a free starting point.
		int iPhaseStart = 0;
		// Phase block search: the start advances in steps of 10 (10, 20, 30 ...), and a candidate
		// is rejected if any of its iPhaseCount numbers is taken. For example, with taken numbers
		// {10, 11, 25} and iPhaseCount 10, block 10–19 hits 10 and block 20–29 hits 25, so the
		// phase block is 30–39.
		boolean bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iPhaseStart += 10;
			for(int j = 0; j < iPhaseCount; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iPhaseStart + j)))
					bOverlap = true;
			}
		}
		// The chosen block is reserved before the next search, so later blocks cannot overlap it.
		for(int j = 0; j < iPhaseCount; j++)
		{
			iOccupiedNumbers.add(new Integer(iPhaseStart + j));
		}
		this.iFirstPhase = iPhaseStart;
		
		// The alternate search resumes from the phase start, so it lands on a later multiple of
		// 10. In the example it takes 40–49.
		int iAltStart = iPhaseStart;
		bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iAltStart += 10;
			for(int j = 0; j < iPhaseCount; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iAltStart + j)))
					bOverlap = true;
			}
		}
		for(int j = 0; j < iPhaseCount; j++)
		{
			iOccupiedNumbers.add(new Integer(iAltStart + j));
		}
		this.iFirstAlt = iAltStart;
		// The optimized search also restarts from the phase start, not from the alternate start.
		// It relies on the reserved numbers to step past the earlier blocks: in the example 40 is
		// now taken, so it takes 50–59.
		int iOptStart = iPhaseStart;
		bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iOptStart += 10;
			for(int j = 0; j < iPhaseCount; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iOptStart + j)))
					bOverlap = true;
			}
		}
		for(int j = 0; j < iPhaseCount; j++)
		{
			iOccupiedNumbers.add(new Integer(iOptStart + j));
		}
		this.iFirstOpt = iOptStart;
		
		
		
		//Interpolated Series.
		this.iFirstIPPhase = 0;
		// Interpolated blocks are three numbers wide and are searched in steps of 1 from 1 upward,
		// so they fill low gaps left below the phase blocks. With taken numbers {10, 11, 25}, the
		// interpolated phase block is 1–3.
		bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iFirstIPPhase++;
			for(int j = 0; j < 3; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iFirstIPPhase + j)))
					bOverlap = true;
			}
		}
		for(int j = 0; j < 3; j++)
		{
			iOccupiedNumbers.add(new Integer(iFirstIPPhase + j));
		}
		// Each following interpolated search starts from the previous block's first number and
		// moves up one at a time past the reserved numbers. In the example the alternate block
		// becomes 4–6 and the optimized block 7–9.
		this.iFirstIPAlt = iFirstIPPhase;
		bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iFirstIPAlt++;
			for(int j = 0; j < 3; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iFirstIPAlt + j)))
					bOverlap = true;
			}
		}
		for(int j = 0; j < 3; j++)
		{
			iOccupiedNumbers.add(new Integer(iFirstIPAlt + j));
		}
		this.iFirstIPOpt = iFirstIPAlt;
		bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iFirstIPOpt++;
			for(int j = 0; j < 3; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iFirstIPOpt + j)))
					bOverlap = true;
			}
		}
		for(int j = 0; j < 3; j++)
		{
			iOccupiedNumbers.add(new Integer(iFirstIPOpt + j));
		}
		// The all-series search starts at 8 in the example. Blocks 8–10, 9–11, 10–12 and 11–13
		// each contain a taken number, so it settles on 12–14.
		this.iFirstIPAll = iFirstIPOpt;
		bOverlap = true;
		while(bOverlap)
		{
			bOverlap = false;
			iFirstIPAll++;
			for(int j = 0; j < 3; j++)
			{
				if(iOccupiedNumbers.contains(new Integer(iFirstIPAll + j)))
					bOverlap = true;
			}
		}
		for(int j = 0; j < 3; j++)
		{
			iOccupiedNumbers.add(new Integer(iFirstIPAll + j));
		}
		
		// The warning is informational only; the chosen numbers are kept either way. Up to 10
		// matching descriptions are listed one per line, and an ellipsis follows when an 11th was
		// seen.
		if(bAlreadyThereWarning)
		{
			String sMessage = "Warning, there are series on the server which indicate that the selected data set has already been resorted.\n";
			sMessage += doubleSeriesDescription;
			if(iFoundSeries > 10)
				sMessage += "...";
			JOptionPane.showMessageDialog(this, sMessage);
			
		}
	}
	
	private void textPhantomStartYActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textPhantomStartYActionPerformed
	}//GEN-LAST:event_textPhantomStartYActionPerformed

	private void textPhantomStartZActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textPhantomStartZActionPerformed
	}//GEN-LAST:event_textPhantomStartZActionPerformed

	/**
	 * Only directories can be picked, and the all-files filter is removed. On cancel or error the
	 * text field keeps its old value; on approval it gets the absolute path.
	 */
	private void buttonDICOMVolDirectoryChoserActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonDICOMVolDirectoryChoserActionPerformed
		JFileChooser fc = new JFileChooser();
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setAcceptAllFileFilterUsed(false);

		int returnVal = fc.showOpenDialog(this);
		if (returnVal == JFileChooser.APPROVE_OPTION) {
			this.textDICOMVolDirectory.setText(fc.getSelectedFile().getAbsolutePath());
		}
	}//GEN-LAST:event_buttonDICOMVolDirectoryChoserActionPerformed

	/**
	 * When selected, the simulator takes cine windows from the RPM data, so the manual length
	 * fields and their labels are disabled; clearing it enables them. spinCineWindowCount itself
	 * is never disabled here, only its label labelMWL1.
	 */
	private void checkUseRPMDataActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkUseRPMDataActionPerformed
		if(this.checkUseRPMData.isSelected())
		{
			this.textCineWindowLength.setEnabled(false);
			this.textMaxCWindowLength.setEnabled(false);
			this.labelMWL.setEnabled(false);
			this.labelMWLU.setEnabled(false);
			this.labelWLength.setEnabled(false);
			this.labelWLU.setEnabled(false);
			this.labelMWL1.setEnabled(false);
		}
		else
		{
			this.textCineWindowLength.setEnabled(true);
			this.textMaxCWindowLength.setEnabled(true);
			this.labelMWLU.setEnabled(true);
			this.labelMWL.setEnabled(true);
			this.labelWLU.setEnabled(true);
			this.labelWLength.setEnabled(true);
			this.labelMWL1.setEnabled(true);
		}
	}//GEN-LAST:event_checkUseRPMDataActionPerformed

	/**
	 * The combo model holds only indices 0 and 1, so the default branch does nothing. After either
	 * case, exactly one of the sphere and volume panels is visible.
	 */
	private void comboPhantomSourceActionPerformed(ActionEvent evt) {//GEN-FIRST:event_comboPhantomSourceActionPerformed
		switch(this.comboPhantomSource.getSelectedIndex())
		{
		case 0:
			this.panelDICOMVolLoad.setVisible(false);
			this.panelSphereSet.setVisible(true);
			break;
		case 1:
			this.panelDICOMVolLoad.setVisible(true);
			this.panelSphereSet.setVisible(false);
			break;
		default:
			break;
		}
	}//GEN-LAST:event_comboPhantomSourceActionPerformed

	/**
	 * Set only by the Simulate handler and read through isCompleted. Like the fields further down,
	 * it is package-visible.
	 */
	boolean bCompleted = false;
	/**
	 * On success the dialog hides with bCompleted true. On failure the dialog stays open with a
	 * generic message, and checkCompleted prints the specific failing field to standard output.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed
		bCompleted = checkCompleted();
		if(bCompleted)
			this.setVisible(false);
		else
		{
			JOptionPane.showMessageDialog(this,"Please select a RPM file and enter valid values.");
		}
	}//GEN-LAST:event_jButton1ActionPerformed

	/**
	 * Hides the dialog only; no field is cleared and bCompleted is not touched.
	 */
	private void buttonUseSparkActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonUseSparkActionPerformed
		
		this.setVisible(false);
	}//GEN-LAST:event_buttonUseSparkActionPerformed

	/**
	 * Name hint passed to fdctRef.preselectRPMFile by both server-based RPM actions.
	 */
	String sPreRPMFilename = "default";
	/**
	 * checkSeriesNumbers needs both the upload and download servers.
	 * checkUseEditedRPMActionPerformed acts only when the download server is set, and the getters
	 * may return null because both fields start null.
	 */
	ServerInfo siUploadServer = null;
	ServerInfo siDownloadServer = null;
	/**
	 * Returned as-is by getMatchings and getMatchingKeys, which hand out these array references
	 * themselves.
	 */
	String[] sMatchings = null;
	int[] iMatchingKeys = null;
	SPARK4DCT fdctRef = null;
	/**
	 * The chosen RPM file: a full local path after the disk chooser, or whatever preselectRPMFile
	 * returned. Null means no file has been chosen, which makes checkCompleted fail.
	 */
	String sRPMFilename = null;
	/**
	 * Width of the phase, alternate and optimized series blocks that checkSeriesNumbers allocates.
	 */
	int iPhaseCount = 10;
	/**
	 * Default first numbers, blocks of 10 at 60, 70 and 80. They stay in effect until
	 * checkSeriesNumbers or a setter replaces them.
	 */
	int iFirstPhase = 60;
	int iFirstAlt = 70;
	int iFirstOpt = 80;
	/**
	 * Matching value for the series query in checkSeriesNumbers, used alongside sStudyInstanceUID.
	 */
	String sPatientName = "";
	/**
	 * The interpolated defaults 90, 93, 96 and 99 are spaced by the three-number block width.
	 */
	int iFirstIPPhase = 90;
	int iFirstIPAlt = 93;
	int iFirstIPOpt = 96;
	int iFirstIPAll = 99;
	String sStudyInstanceUID = "";
	/**
	 * Text looked for in existing series descriptions when deciding whether to warn about earlier
	 * resorting. Null turns that check off.
	 */
	String sDownloadSeriesDescription = null;
	/**
	 * True when the RPM file came from the server action and false after a local pick. It starts
	 * false, before any choice is made.
	 */
	boolean bRPMDownload = false;
	
	
	/**
	 * Toggling the edited-file option asks the server again for the RPM file, using the new
	 * isRPMFileEdited value and passing false where the server button passes true. Without a
	 * download server the check box changes but the file stays. bRPMDownload is left as it was.
	 */
	private void checkUseEditedRPMActionPerformed(ActionEvent evt) {//GEN-FIRST:event_checkUseEditedRPMActionPerformed
		if(siDownloadServer != null){
			sRPMFilename = fdctRef.preselectRPMFile(sPreRPMFilename, false, this.isRPMFileEdited());
			this.labelRPMFile.setText(sRPMFilename);
		}
	}//GEN-LAST:event_checkUseEditedRPMActionPerformed

	/**
	 * Any local file can be picked. sRPMFilename gets the absolute path while the label shows only
	 * the file name, and the file counts as not downloaded.
	 */
	private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
		JFileChooser fc = new JFileChooser();
		int returnValue = fc.showOpenDialog(this);
		if(returnValue == JFileChooser.APPROVE_OPTION)
		{
			this.sRPMFilename = fc.getSelectedFile().getAbsolutePath();
			this.labelRPMFile.setText(fc.getSelectedFile().getName());
			bRPMDownload = false;
		}
	}//GEN-LAST:event_jButton3ActionPerformed

	private void buttonChangeRPMActionPerformed(ActionEvent evt) {//GEN-FIRST:event_buttonChangeRPMActionPerformed
		// The second argument true marks this as the server route. The returned name is both
		// stored and shown, and bRPMDownload becomes true.
		sRPMFilename = fdctRef.preselectRPMFile(this.sPreRPMFilename, true, this.isRPMFileEdited());
		this.labelRPMFile.setText(sRPMFilename);
		bRPMDownload = true;
	}//GEN-LAST:event_buttonChangeRPMActionPerformed

	private void textSliceResolutionYActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textSliceResolutionYActionPerformed
	}//GEN-LAST:event_textSliceResolutionYActionPerformed

	private void textPhantomStartXActionPerformed(ActionEvent evt) {//GEN-FIRST:event_textPhantomStartXActionPerformed
	}//GEN-LAST:event_textPhantomStartXActionPerformed

	/**
	 * Checks for valid field values.
	 * @return true, if all fields are completed, else false.
	 */
	boolean checkCompleted()
	{
		// Unboxes the spinner value, and any nonzero count passes. Each numeric field below must
		// then parse, in this order; the first failure is printed and ends the check with false.
		if(((Integer)this.spinMultiSliceCount.getValue()) == 0)
			return false;
		try{
			// Only the format is tested, because the parsed value is discarded, so zero or
			// negative numbers pass. Double.parseDouble accepts surrounding whitespace and forms
			// such as 1e2, but not a decimal comma.
			Double.parseDouble(textSliceThickness.getText());
		}
		catch(NumberFormatException e)
		{
			System.out.println("SliceThickness could not be interpreted.");
			return false;
		}
		try{
			Double.parseDouble(textGantryPeriod.getText());
		}
		catch(NumberFormatException e)
		{
			System.out.println("Gantry Period could not be interpreted.");
			return false;
		}
		try{
			Double.parseDouble(textSliceSizeX.getText());
		}
		catch(NumberFormatException e)
		{
			System.out.println("Slice Size X could not be interpreted.");
			return false;
		}
		try{
			Double.parseDouble(textSliceSizeY.getText());
		}
		catch(NumberFormatException e)
		{
			System.out.println("Slice Size Y could not be interpreted.");
			return false;
		}
		try{
			// Resolutions must be plain integers: 512 passes, while 512.0 or 512 with a leading
			// space throws NumberFormatException.
			Integer.parseInt(textSliceResolutionX.getText());
		}
		catch(NumberFormatException e)
		{
		  System.out.println("Slice Resolution X could not be interpreted.");
			return false;
		}
		try{
			Integer.parseInt(textSliceResolutionY.getText());
		}
		catch(NumberFormatException e)
		{
		  System.out.println("Slice Resolution Y could not be interpreted.");
			return false;
		}
		try{
			Double.parseDouble(textGainFactor.getText());
		}
		catch(NumberFormatException e)
		{
		  System.out.println("Gain Factor could not be interpreted.");
			return false;
		}
		
		//An RPM file must have been chosen.
		if(this.sRPMFilename == null){
			return false;
		}

		// The phantom offset, sphere radius and manual cine-window fields are not checked here. A
		// bad value in them shows up only when takeValues throws.
		return true;
	}
	
	
	
	/**
	 * takeValues
	 * Use this dialogs values to modify a spark4dctref for the actual attempt.
	 *
	 * @param sp4dctref
	 * @throws JMILException 
	 */
	public void takeValues(SPARK4DCT sp4dctref) throws JMILException{
		// Writes directly into sp4dctref.simulator.oOptions one field at a time. A parse failure
		// throws a JMILException naming the field, and options assigned before it keep their new
		// values.
		try{
		  sp4dctref.simulator.oOptions.dSliceThickness = Double.parseDouble(textSliceThickness.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("SliceThickness could not be interpreted.");
		}
		// The cast unboxes the spinner's Integer. The bounded model installed by the constructor
		// keeps it within 1–100 for user edits.
		sp4dctref.simulator.oOptions.iMultiSliceCount = (Integer)this.spinMultiSliceCount.getValue();
		try{
		  // All three offset texts are parsed before the Vector3D is built, so one bad coordinate
		  // leaves the previous origin untouched.
		  sp4dctref.simulator.oOptions.vOriginSpherePos = new Vector3D(Double.parseDouble(this.textPhantomStartX.getText()),Double.parseDouble(this.textPhantomStartY.getText()),Double.parseDouble(this.textPhantomStartZ.getText())); 
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Phantom Offset could not be interpreted.");
		}
		try{
		  sp4dctref.simulator.oOptions.dGainFactor = Double.parseDouble(this.textGainFactor.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Gain Factor could not be interpreted.");
		}
		try{
		  // The gantry period text is stored as the tube rotation time.
		  sp4dctref.simulator.oOptions.dTubeRotationT = Double.parseDouble(this.textGantryPeriod.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Gantry Period could not be interpreted.");
		}
		try{
			sp4dctref.simulator.oOptions.dSliceSizeX = Double.parseDouble(textSliceSizeX.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Slice Size X could not be interpreted.");
		}
		try{
			sp4dctref.simulator.oOptions.dSliceSizeY = Double.parseDouble(textSliceSizeY.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Slice Size Y could not be interpreted.");
		}
		try{
			sp4dctref.simulator.oOptions.iSliceResolutionX = Integer.parseInt(textSliceResolutionX.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Slice Resolution X could not be interpreted.");
		}
		try{
			sp4dctref.simulator.oOptions.iSliceResolutionY = Integer.parseInt(textSliceResolutionY.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Slice Resolution Y could not be interpreted.");
		}
		// the pixel spacing follows slice size and resolution
		sp4dctref.simulator.oOptions.dSliceMMPDX = sp4dctref.simulator.oOptions.dSliceSizeX / sp4dctref.simulator.oOptions.iSliceResolutionX;
		sp4dctref.simulator.oOptions.dSliceMMPDY = sp4dctref.simulator.oOptions.dSliceSizeY / sp4dctref.simulator.oOptions.iSliceResolutionY;
		try{
			sp4dctref.simulator.oOptions.dGainFactor = Double.parseDouble(textGainFactor.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Gain Factor could not be interpreted.");
		}
		
		// One check box drives both flags, so RPM cine data and RPM window lengths are always used
		// or ignored together.
		sp4dctref.simulator.oOptions.bUseRPMCineData = this.checkUseRPMData.isSelected();
		sp4dctref.simulator.oOptions.bUseRPMCineWindowLength = this.checkUseRPMData.isSelected();
		// The acquisitions per window are taken in both modes.
		sp4dctref.simulator.oOptions.iAqPerCineWindow = (Integer)this.spinnerAcqPerWindow.getValue(); 
		// The manual window count and lengths are written only when RPM window lengths are off.
		// Otherwise those options keep whatever values they already held.
		if(sp4dctref.simulator.oOptions.bUseRPMCineWindowLength == false)
		{
			sp4dctref.simulator.oOptions.iCineWindowCount = (Integer)this.spinCineWindowCount.getValue();
			try{
				sp4dctref.simulator.oOptions.dCineWindowLendth = Double.parseDouble(textCineWindowLength.getText());
			}
			catch(NumberFormatException e)
			{
				throw new JMILException("Cine Window length not be interpreted.");
			}
			try{
				sp4dctref.simulator.oOptions.dMaxCineWindowLendth = Double.parseDouble(textMaxCWindowLength.getText());
			}
			catch(NumberFormatException e)
			{
				throw new JMILException("Max cine window length not be interpreted.");
			}
		}
		try{
			// Parsed in both phantom modes, so a non-numeric radius throws even when Volume Data
			// is selected.
			sp4dctref.simulator.oOptions.dSphereRadius = Double.parseDouble(textSphereRadius.getText());
		}
		catch(NumberFormatException e)
		{
			throw new JMILException("Sphere radius could not be interpreted.");
		}
		return;
	}
	
	/**
	 * Fixed at true; no field or control changes it.
	 */
	public boolean isResultDialogEnabled(){
		return true;
	}
	
	/**
	 * Returns the text field content even while the sphere phantom is selected and the panel is
	 * hidden. It is empty until a directory is chosen or typed.
	 */
	public String getDICOMVolDirectory()
	{
		return this.textDICOMVolDirectory.getText();
	}
	
	
	
	/**
	 * The first-number getters return whatever checkSeriesNumbers or the setters last stored, or
	 * else the field defaults.
	 */
	public int getFirstSeriesNumberPhase()
	{
		return iFirstPhase;
	}
	public int getFirstSeriesNumberAlternate()
	{
		return iFirstAlt;
	}
	public int getFirstSeriesNumberOpt()
	{
		return iFirstOpt;
	}
	/**
	 * The setters store the number as given. They check it neither against occupied series nor
	 * against the other blocks.
	 */
	public void setFirstSeriesNumberPhase(int iNum)
	{
		iFirstPhase = iNum;
	}
	public void setFirstSeriesNumberAlternate(int iNum)
	{
		iFirstAlt = iNum;
	}
	public void setFirstSeriesNumberOpt(int iNum)
	{
		iFirstOpt = iNum;
	}
	
	/**
	 * Fixed at true, independent of any control in the dialog.
	 */
	public boolean isAmplitudeMGeneratedFromPhaseM()
	{
		return true;
	}
	
	public ServerInfo getDownloadServer(){
		return siDownloadServer;
	}
	public ServerInfo getUploadServer(){
		return siUploadServer;
	}
	public String[] getMatchings(){
		return sMatchings;
	}
	public String getRPMFilename(){
		return this.sRPMFilename;
	}
	
	/**
	 * The interpolated getters report blocks that are three numbers wide, starting at these
	 * values.
	 */
	public int getFirstIPSeriesNumberPhase()
	{
		return iFirstIPPhase;
	}
	public int getFirstIPSeriesNumberAlternate()
	{
		return iFirstIPAlt;
	}
	public int getFirstIPSeriesNumberOpt()
	{
		return iFirstIPOpt;
	}
	
	public int getFirstIPSeriesNumberAll()
	{
		return iFirstIPAll;
	}
	
	public void setFirstIPSeriesNumberPhase(int iNum)
	{
		iFirstIPPhase = iNum;
	}
	public void setFirstIPSeriesNumberAlternate(int iNum)
	{
		iFirstIPAlt = iNum;
	}
	public void setFirstIPSeriesNumberOpt(int iNum)
	{
		iFirstIPOpt = iNum;
	}
	
	public void setFirstIPSeriesNumberAll(int iNum)
	{
		iFirstIPAll = iNum;
	}
	
	public int[] getMatchingKeys(){
		return this.iMatchingKeys;
	}
	
	/**
	 * Replaces the chosen file without touching labelRPMFile or bRPMDownload. Passing null makes
	 * checkCompleted fail again.
	 */
	public void setRPMFilename(String sName){
		this.sRPMFilename = sName;
	}
	
	/**
	 * Read live from the check box, so each preselectRPMFile call gets the state at the moment it
	 * is made.
	 */
	public boolean isRPMFileEdited(){
		return checkUseEditedRPM.isSelected();
	}
	
	/**
	 * Returns 0 for Sphere and 1 for Volume Data, matching the combo's item order, and -1 if no
	 * item is selected.
	 */
	public int getPhantomType(){
		return this.comboPhantomSource.getSelectedIndex();
	}
	
	/**
	 * Reports how the current RPM file was chosen. setRPMFilename does not change it.
	 */
	public boolean isRPMDownload(){
		return bRPMDownload;
	}
  
  // Variables declaration - do not modify//GEN-BEGIN:variables
  private JButton buttonChangeRPM;
  private JButton buttonDICOMVolDirectoryChoser;
  private ButtonGroup buttonGroupDate;
  private ButtonGroup buttonGroupQuery;
  private JButton buttonUseSpark;
  private JCheckBox checkUseEditedRPM;
  /**
   * Selected at start. It drives both RPM flags in takeValues and the enabled state of the manual
   * cine-window controls.
   */
  private JCheckBox checkUseRPMData;
  /**
   * Raw JComboBox holding the two phantom types. Its selected index is what getPhantomType
   * returns.
   */
  private JComboBox comboPhantomSource;
  private JButton jButton1;
  private JButton jButton3;
  private JLabel jLabel10;
  private JLabel jLabel11;
  private JLabel jLabel12;
  private JLabel jLabel14;
  private JLabel jLabel15;
  private JLabel jLabel17;
  private JLabel jLabel18;
  private JLabel jLabel19;
  private JLabel jLabel20;
  private JLabel jLabel21;
  private JLabel jLabel22;
  private JLabel jLabel23;
  private JLabel jLabel24;
  private JLabel jLabel25;
  private JLabel jLabel26;
  private JLabel jLabel27;
  private JLabel jLabel28;
  private JLabel jLabel29;
  private JLabel jLabel30;
  private JLabel jLabel31;
  private JLabel jLabel32;
  private JLabel jLabel7;
  private JLabel jLabel8;
  private JLabel jLabel9;
  private JPanel jPanel1;
  private JPanel jPanel3;
  private JPanel jPanel4;
  private JPanel jPanel6;
  private JLabel labelMWL;
  private JLabel labelMWL1;
  private JLabel labelMWLU;
  /**
   * Shows Please Choose until an RPM file is picked. After that it shows either a local file's
   * name or the string preselectRPMFile returned.
   */
  private JLabel labelRPMFile;
  private JLabel labelWLU;
  private JLabel labelWLength;
  private JPanel panelChoseDataSource;
  private JPanel panelCineWindows;
  private JPanel panelDICOMVolLoad;
  private JPanel panelOptMachine;
  private JPanel panelOptSlices;
  private JPanel panelPhantomStart;
  private JPanel panelSphereSet;
  /**
   * Bounded to 1–100 by the constructor. takeValues reads it only when RPM cine windows are off.
   */
  private JSpinner spinCineWindowCount;
  /**
   * Bounded to 1–100 by the constructor and read as an Integer by checkCompleted and takeValues.
   */
  private JSpinner spinMultiSliceCount;
  /**
   * Uses the unbounded default model and starts at 13.
   */
  private JSpinner spinnerAcqPerWindow;
  private JTextField textCineWindowLength;
  /**
   * Filled by the directory chooser or by typing, and returned unchanged by getDICOMVolDirectory.
   */
  private JTextField textDICOMVolDirectory;
  private JTextField textGainFactor;
  private JTextField textGantryPeriod;
  private JTextField textMaxCWindowLength;
  private JTextField textPhantomStartX;
  private JTextField textPhantomStartY;
  private JTextField textPhantomStartZ;
  private JTextField textSliceResolutionX;
  private JTextField textSliceResolutionY;
  private JTextField textSliceSizeX;
  private JTextField textSliceSizeY;
  private JTextField textSliceThickness;
  private JTextField textSphereRadius;
  // End of variables declaration//GEN-END:variables
}
