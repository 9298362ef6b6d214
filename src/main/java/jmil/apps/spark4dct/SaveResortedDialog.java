/*
 * Modeless dialog in which the user picks which data sets to save (the resorted 4DCT and the AVG,
 * MIN and MAX intensity projections, optionally limited to picked slices) and the first series
 * number of each group; the caller reads the choices back through the getters. The constructor
 * builds the components first and then overwrites the placeholder series labels, using the
 * amplitude-marker count of mainRef.simulator, so mainRef and its simulator must be set. Each
 * "S.N." button prompts until a non-negative integer is given and refreshes its label. Save hides
 * the dialog only when at least one data-set box is checked; Cancel just hides it.
 */
package jmil.apps.spark4dct;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import jmil.ct4d.CT4DSorter;

/**
 * Dialog for choosing which resorted data sets are saved and their series
 * numbers.
 */
public class SaveResortedDialog extends JDialog {

	int iPhaseCount = 10;

	/**
	 * Set to true only by checkCompleted and never reset in this class, so once a Save succeeded
	 * it stays true even if boxes are later unchecked or Cancel is pressed.
	 */
	boolean bCompleted = false;

	String sPreRPMFilename = "default";

	/**
	 * Read for the amplitude-marker count, which sets how many series numbers the resorted 4DCT
	 * takes.
	 */
	SPARK4DCT fdctRef = null;

	/**
	 * First series number of the resorted 4DCT; the label shows iFirst up to iFirst plus the
	 * marker count minus one, e.g. 60 with 10 markers gives 60-69.
	 */
	int iFirst = 60;
	String sPatientName = "";

	/**
	 * The three projections take consecutive numbers, so the default range is 90-92.
	 */
	int iFirstIP = 90; // default start number for resorted ip images
	String sStudyInstanceUID = "";
	String sDownloadSeriesDescription = null;

	/**
	 * Returns true if at least one data set was selected for saving.
	 */
	public boolean isCompleted() {
		return bCompleted;
	}

	/**
	 * Standard constructor
	 */
	public SaveResortedDialog(java.awt.Frame fr, String sDescription,
			String sQuestion, SPARK4DCT mainRef) {
		// The last argument false makes the dialog modeless, so setVisible(true) returns at once
		// instead of blocking until Save or Cancel.
		super(fr, sDescription, false);

		fdctRef = mainRef;
		/* initialize form's components */
		initComponents();

		// Must run after initComponents, which creates the labels and sets placeholder text that
		// these lines replace.
		labelSNPhase.setText("S.N.:" + iFirst + "-"
				+ (iFirst + fdctRef.simulator.getAmplitudeMarkers().length - 1));
		labelSNPhase1.setText("S.N.:" + iFirstIP + "-" + (iFirstIP + 2));

		DefaultComboBoxModel dcbModel = new DefaultComboBoxModel();
		for (int i = 0; i < CT4DSorter.SortingMethods.length; i++) {
			dcbModel.addElement(CT4DSorter.SortingMethods[i]);
		}

	}

	private ButtonGroup buttonGroupDate;
	private ButtonGroup buttonGroupQuery;
	/**
	 * Labelled "Cancel" in initComponents; jButton1 is Save, jButton2 and jButton3 are the
	 * series-number buttons for the 4DCT and the projections.
	 */
	private JButton buttonUseSpark;
	private JCheckBox checkGenMIN;
	private JCheckBox checkGenMAX;
	private JCheckBox checkGenAVG;
	private JCheckBox checkUsePicked;
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButton3;
	private JCheckBox checkPhaseResort;
	private JLabel labelSNPhase;
	private JLabel labelSNPhase1;
	private JPanel jPanel1;
	private JPanel jPanel2;

	/**
	 * Initializes the form.
	 */
	private void initComponents() {
		// All components are created before any layout is set, because later grid constraints and
		// the content-pane layout refer to them.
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
		buttonUseSpark = new javax.swing.JButton();
		jButton1 = new javax.swing.JButton();

		java.awt.GridBagConstraints gridBagConstraints;

		setBackground(java.awt.Color.white);
		setResizable(false);

		jPanel1.setBackground(new java.awt.Color(254, 254, 254));
		jPanel1.setPreferredSize(new java.awt.Dimension(650, 600));

		jPanel2.setBackground(new java.awt.Color(254, 254, 254));
		jPanel2.setBorder(javax.swing.BorderFactory
				.createTitledBorder("Incuded Data Sets"));
		// jPanel2 lays out its children on a GridBag grid and then sits inside jPanel1 alongside
		// the Cancel and Save buttons.
		jPanel2.setPreferredSize(new java.awt.Dimension(430, 110));
		jPanel2.setLayout(new java.awt.GridBagLayout());

		checkPhaseResort.setBackground(new java.awt.Color(254, 254, 254));
		// Preselected, so Save passes checkCompleted unless the user unchecks it and checks no
		// projection.
		checkPhaseResort.setSelected(true);
		checkPhaseResort.setText("Resorted 4DCT");
		checkPhaseResort.setPreferredSize(new java.awt.Dimension(230, 24));
		checkPhaseResort.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				checkPhaseResortActionPerformed(evt);
			}
		});

		// Row 0 holds the 4DCT box over columns 0-6, its series label over columns 7-12 and its
		// "S.N." button at column 14.
		gridBagConstraints = new java.awt.GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 7;
		gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
		jPanel2.add(checkPhaseResort, gridBagConstraints);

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
		// Row 1 orders the projections AVG (column 2), MIN (column 3), MAX (columns 4-5).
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
		// Only MAX has a non-zero weight, so it alone takes up spare width in row 1.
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
		// Row 2 holds the picked-slices box, which checkCompleted does not count as a data set.
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 5;
		jPanel2.add(checkUsePicked, gridBagConstraints);

		jPanel1.add(jPanel2);

		buttonUseSpark.setText("Cancel");
		buttonUseSpark.setPreferredSize(new java.awt.Dimension(200, 30));
		buttonUseSpark.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				buttonUseSparkActionPerformed(evt);
			}
		});

		jPanel1.add(buttonUseSpark);

		jButton1.setText("Save...");
		jButton1.setPreferredSize(new java.awt.Dimension(200, 30));
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		jPanel1.add(jButton1);

		javax.swing.GroupLayout layout = new javax.swing.GroupLayout(
				getContentPane());
		getContentPane().setLayout(layout);

		// GroupLayout pins jPanel1 to 446 by 167 pixels, overriding the 650 by 600 preferred size
		// set above.
		layout.setHorizontalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 446,
				javax.swing.GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createParallelGroup(
				javax.swing.GroupLayout.Alignment.LEADING).addComponent(
				jPanel1, javax.swing.GroupLayout.PREFERRED_SIZE, 167,
				javax.swing.GroupLayout.PREFERRED_SIZE));

		pack();
	}

	private void checkPhaseResortActionPerformed(java.awt.event.ActionEvent evt) {
		// Only greys the label; the series-number button stays enabled and getFirstSeriesNumber
		// still returns iFirst.
		labelSNPhase.setEnabled(checkPhaseResort.isSelected());

	}

	private void buttonUseSparkActionPerformed(java.awt.event.ActionEvent evt) {
		// Hides without changing bCompleted, so isCompleted keeps whatever an earlier Save set.
		setVisible(false);

	}

	private void jButton1ActionPerformed(java.awt.event.ActionEvent evt) {
		// checkCompleted also sets bCompleted, which isCompleted reports to the caller.
		if (checkCompleted()) {
			setVisible(false);
		} else {
			JOptionPane
					.showMessageDialog(this,
							"Please selected at least one dataset to save.");
		}

	}

	private void checkGenAVGActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void checkGenMINActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void checkGenMAXActionPerformed(java.awt.event.ActionEvent evt) {
	}

	private void jButton2ActionPerformed(java.awt.event.ActionEvent evt) {
		// The current value is offered as the default, and the label range is recomputed from the
		// marker count as in the constructor.
		iFirst = askForSeriesNumber(
				"Please enter the first series number for the resorted 4DCT.",
				iFirst);
		labelSNPhase.setText("S.N.:" + iFirst + "-"
				+ (iFirst + fdctRef.simulator.getAmplitudeMarkers().length - 1));
	}

	/**
	 * Shows an input dialog prefilled with iStart and loops until the text parses as a
	 * non-negative int. A null answer, which the option pane gives on cancel or close, makes
	 * parseInt throw, so the prompt reappears and cannot be left without a valid number; e.g.
	 * "abc" and "-5" both repeat the prompt, "75" returns 75.
	 */
	private int askForSeriesNumber(String sText, int iStart) {
		String answer = null;

		int firstNumber = 0;

		// ask again until a non-negative number was entered
		while (answer == null) {
			// With null selection values the option pane shows a text field, and the boxed iStart
			// becomes its initial text.
			answer = (String) JOptionPane.showInputDialog(this, sText,
					"Choose Series Number...",
					javax.swing.JOptionPane.INFORMATION_MESSAGE, null, null,
					new Integer(iStart));
			try {
				firstNumber = Integer.parseInt(answer);
			} catch (NumberFormatException m) {
				answer = null;
			}
			// When parsing failed, firstNumber still holds an earlier value, but answer is already
			// null so the loop repeats anyway.
			if (firstNumber < 0) {
				answer = null;
			}
		}
		return firstNumber;
	}

	private void jButton3ActionPerformed(java.awt.event.ActionEvent evt) {
		iFirstIP = askForSeriesNumber(
				"Please enter the first series number for the intesity projetctions.",
				iFirstIP);
		// The range always spans three numbers, one per projection, e.g. 90 gives 90-92.
		labelSNPhase1.setText("S.N.:" + iFirstIP + "-" + (iFirstIP + 2));
	}

	private void checkUsePickedActionPerformed(java.awt.event.ActionEvent evt) {
	}

	/**
	 * Counts only the four data-set boxes; once any is checked bCompleted becomes true and later
	 * calls return true regardless of the boxes.
	 */
	boolean checkCompleted() {
		if (checkPhaseResort.isSelected() || checkGenAVG.isSelected()
				|| checkGenMAX.isSelected() || checkGenMIN.isSelected()) {
			bCompleted = true;
		}
		return bCompleted;
	}

	public boolean isResortedEnabled() {
		return checkPhaseResort.isSelected();
	}

	/**
	 * Returns 60 unless the user accepted another number through the 4DCT series prompt.
	 */
	public int getFirstSeriesNumber() {
		return iFirst;
	}

	public boolean isAVGEnabled() {
		return checkGenAVG.isSelected();
	}

	public boolean isMINEnabled() {
		return checkGenMIN.isSelected();
	}

	public boolean isMAXEnabled() {
		return checkGenMAX.isSelected();
	}

	/**
	 * Returns 90 unless changed through the projection series prompt.
	 */
	public int getFirstIPSeriesNumber() {
		return iFirstIP;
	}

	public boolean isPickedOnly() {
		return checkUsePicked.isSelected();
	}

}
