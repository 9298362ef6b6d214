/*
 * Builds a non-modal dialog that collects the settings of an automatic 4DCT resort and then serves
 * them through the AutomaticResortOptions getters. The constructor lays out one labeled row per
 * setting with addRow, whose row counter fixes the vertical order, and wires buttons that pick
 * servers through UploadChoser, pick the RPM file locally or through the main SPARK4DCT object,
 * and open SNChooser for the first series numbers. Start sets bCompleted from checkCompleted and
 * hides the dialog only on success; Cancel hides it and leaves bCompleted unchanged, so callers
 * must test isCompleted after the dialog closes. Most getters read the Swing components at the
 * moment of the call.
 */
package jmil.apps.spark4dct;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import jmil.ct4d.CT4DSorter;
import jmil.gui.dialogs.UploadChoser;
import jmil.net.ServerInfo;

import org.dcm4che2.data.Tag;

/**
 * AutomaticResortDialog<br>
 * Input Dialog for the SPARK4DCT Tool<br>
 * Automatic resort case: the 4DCT series on the download server, its RPM
 * file, the resorts with their series numbers and intensity projections, the
 * result dialog and the upload server.
 */
public class AutomaticResortDialog extends JDialog implements AutomaticResortOptions
{

	/**
	 * Reflects the last Start press: true only if its checkCompleted passed; Cancel and closing
	 * the window leave it as it is.
	 */
	public boolean isCompleted(){
		return bCompleted;
	}

	public AutomaticResortDialog(final Frame fr, String sDescription, SPARK4DCT mainRef)
	{
		// false makes the dialog non-modal, so setVisible(true) returns at once and callers learn
		// the outcome from isCompleted.
		super(fr, sDescription, false);
		// The listeners read the server list and the RPM preselection through this reference.
		fdctRef = mainRef;
		// Each addRow call fills one row of this grid: the label in the first column, a panel of
		// components in the second.
		getContentPane().setLayout(new GridBagLayout());

		buttonDownloadServer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				UploadChoser uch = new UploadChoser(fr, "Download Server", "Please choose the server of the 4DCT.", true);
				uch.setServerList(fdctRef.slServerList);
				// Modal, so setVisible blocks until the chooser closes and isCompleted can be read
				// right after.
				uch.setModal(true);
				uch.setVisible(true);
				// When the chooser is cancelled, the previous server and its label stay unchanged.
				if (uch.isCompleted()) {
					siDownloadServer = uch.getSelectedServer();
					labelDownloadServer.setText(siDownloadServer.getAET());
				}
			}
		});
		// Rows appear in call order, because addRow increments iRows on each call.
		addRow("Download Server:", labelDownloadServer, buttonDownloadServer);
		addRow("Study Instance UID:", textStudyUID);
		addRow("Series Instance UID:", textSeriesUID);

		// The icon must be on the classpath: getResource gives null otherwise and the ImageIcon
		// constructor throws.
		buttonLocalRPM.setIcon(new ImageIcon(getClass().getResource("/jmil/resources/icons/harddisksmall.png")));
		buttonLocalRPM.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				JFileChooser fc = new JFileChooser();
				if (fc.showOpenDialog(AutomaticResortDialog.this) == JFileChooser.APPROVE_OPTION) {
					// The absolute path is kept for processing while the label shows only the file
					// name; bRPMDownload false marks the file as local.
					sRPMFilename = fc.getSelectedFile().getAbsolutePath();
					labelRPMFile.setText(fc.getSelectedFile().getName());
					bRPMDownload = false;
				}
			}
		});
		buttonServerRPM.setIcon(new ImageIcon(getClass().getResource("/jmil/resources/icons/serversmall.png")));
		buttonServerRPM.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// The Use Edited RPM File checkbox is read when this button is pressed, so ticking
				// it afterwards does not change the file already chosen.
				sRPMFilename = fdctRef.preselectRPMFile("default", true, isRPMFileEdited());
				// A null result clears any earlier choice, so checkCompleted fails until a file is
				// picked again.
				labelRPMFile.setText(sRPMFilename);
				bRPMDownload = true;
			}
		});
		addRow("RPM File:", labelRPMFile, buttonLocalRPM, buttonServerRPM, checkUseEditedRPM);

		addRow("Resorts:", checkPhaseResort, checkAlternateResort, comboAlternateResort, checkOptResort, spinOptMinutes);
		JButton buttonSeriesNumbers = new JButton("Series Numbers...");
		buttonSeriesNumbers.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				new SNChooser(fr, "Series Numbers", AutomaticResortDialog.this).setVisible(true);
			}
		});
		addRow("Intensity Projections:", checkAVG, checkMIN, checkMAX, buttonSeriesNumbers);
		addRow("Result Dialog:", comboResultDialog);

		buttonUploadServer.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				UploadChoser uch = new UploadChoser(fr, "Upload Server", "Please choose the server for the resorted data.");
				uch.setServerList(fdctRef.slServerList);
				uch.setModal(true);
				uch.setVisible(true);
				if (uch.isCompleted()) {
					siUploadServer = uch.getSelectedServer();
					labelUploadServer.setText(siUploadServer.getAET());
				}
			}
		});
		addRow("Upload Server:", labelUploadServer, buttonUploadServer);
		// An empty label string keeps the two-column layout for rows without a caption.
		addRow("", checkDICOMProxy, checkShutdown);

		JButton buttonCancel = new JButton("Cancel");
		buttonCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Only hides the dialog; the entered values and bCompleted are kept.
				setVisible(false);
			}
		});
		JButton buttonStart = new JButton("Start");
		buttonStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Validation runs only here; on failure the dialog stays open with a message, and
				// a later press checks every field again.
				bCompleted = checkCompleted();
				if (bCompleted)
					setVisible(false);
				else
					JOptionPane.showMessageDialog(AutomaticResortDialog.this,
							"Please choose the servers, the series, an RPM file and at least one resort.");
			}
		});
		addRow("", buttonCancel, buttonStart);
		// pack must follow the last addRow so the size fits all rows, and setLocationRelativeTo
		// after it centers the packed size on the parent.
		pack();
		setLocationRelativeTo(fr);
	}

	/**
	 * Adds a row of the label and the components.
	 */
	void addRow(String sLabel, JComponent... components)
	{
		// A fresh constraints object per row; gridx stays RELATIVE for the label, which puts it
		// first in the row, and GridBagLayout copies the constraints on add, which lets one object
		// serve both cells.
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		// Post-increment: the first call fills row 0, the second row 1, and so on.
		gridBagConstraints.gridy = iRows++;
		gridBagConstraints.anchor = GridBagConstraints.WEST;
		gridBagConstraints.insets = new Insets(2, 4, 2, 4);
		getContentPane().add(new JLabel(sLabel), gridBagConstraints);
		// Several components share the second cell through a left-aligned FlowLayout panel with
		// 4-pixel gaps; no components give an empty panel.
		JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		for (JComponent c : components)
			panel.add(c);
		gridBagConstraints.gridx = 1;
		getContentPane().add(panel, gridBagConstraints);
	}

	/**
	 * Checks for valid field values.
	 * @return true, if servers, series, RPM file and a resort are chosen, else false.
	 */
	boolean checkCompleted()
	{
		// The study UID may be empty but the series UID may not, and the text is not trimmed, so a
		// single space passes. Example: both servers set, series "1.2", an RPM file chosen and
		// only Phase ticked give true; unticking Phase with no other resort gives false.
		return siDownloadServer != null && siUploadServer != null && textSeriesUID.getText().length() > 0 && sRPMFilename != null
				&& (isPhaseResortEnabled() || isAlternateResortEnabled() || isOptResortEnabled());
	}

	boolean bCompleted = false;
	SPARK4DCT fdctRef = null;
	/**
	 * Next free grid row for addRow.
	 */
	int iRows = 0;
	ServerInfo siDownloadServer = null;
	ServerInfo siUploadServer = null;
	/**
	 * Null until a file is picked; afterwards either an absolute local path or the value returned
	 * by preselectRPMFile.
	 */
	String sRPMFilename = null;
	/**
	 * true when sRPMFilename came from preselectRPMFile, false for a local file or when nothing
	 * was chosen yet.
	 */
	boolean bRPMDownload = false;
	/**
	 * Fixed at 10; no control in this dialog changes it.
	 */
	int iPhaseCount = 10;
	/**
	 * Default first series numbers; within this class only the public setters change them.
	 */
	int iFirstPhase = 60;
	int iFirstAlt = 70;
	int iFirstOpt = 80;
	int iFirstIPPhase = 90;
	int iFirstIPAlt = 93;
	int iFirstIPOpt = 96;
	int iFirstIPAll = 99;

	JLabel labelDownloadServer = new JLabel("Please Choose");
	JButton buttonDownloadServer = new JButton("...");
	JTextField textStudyUID = new JTextField(30);
	JTextField textSeriesUID = new JTextField(30);
	JLabel labelRPMFile = new JLabel("Please Choose");
	JButton buttonLocalRPM = new JButton();
	JButton buttonServerRPM = new JButton();
	JCheckBox checkUseEditedRPM = new JCheckBox("Use Edited RPM File");
	/**
	 * Checked by default, so the resort requirement of checkCompleted is met unless the user
	 * unticks it.
	 */
	JCheckBox checkPhaseResort = new JCheckBox("Phase", true);
	JCheckBox checkAlternateResort = new JCheckBox("Alternate:");
	/**
	 * getAltResortIndex returns a position in CT4DSorter.SortingMethods, since the combo is built
	 * from that array.
	 */
	JComboBox comboAlternateResort = new JComboBox(CT4DSorter.SortingMethods);
	JCheckBox checkOptResort = new JCheckBox("MC Optimized, minutes:");
	/**
	 * Starts at 5 and ranges from 0 to 600 in steps of 1.
	 */
	JSpinner spinOptMinutes = new JSpinner(new SpinnerNumberModel(5, 0, 600, 1));
	JCheckBox checkAVG = new JCheckBox("AVG-IP");
	JCheckBox checkMIN = new JCheckBox("MIN-IP");
	JCheckBox checkMAX = new JCheckBox("MAX-IP");
	/**
	 * Order matters: getResultDialogMode returns the index, so the first entry means no result
	 * dialog.
	 */
	JComboBox comboResultDialog = new JComboBox(new String[] {"None", "Show the resorts", "Choose the resorts to upload"});
	JLabel labelUploadServer = new JLabel("Please Choose");
	JButton buttonUploadServer = new JButton("...");
	JCheckBox checkDICOMProxy = new JCheckBox("Download through the DICOM Proxy");
	JCheckBox checkShutdown = new JCheckBox("Shut Down when Finished");

	public boolean isPhaseResortEnabled(){
		return checkPhaseResort.isSelected();
	}
	public boolean isOptResortEnabled(){
		return checkOptResort.isSelected();
	}
	public boolean isAlternateResortEnabled(){
		return checkAlternateResort.isSelected();
	}
	public boolean isResultDialogEnabled(){
		// Index 0 is "None", so any other entry enables the dialog.
		return comboResultDialog.getSelectedIndex() > 0;
	}
	/**
	 * @return 0: no result dialog, 1: it shows the resorts, 2: it chooses the resorts to upload
	 */
	public int getResultDialogMode(){
		return comboResultDialog.getSelectedIndex();
	}

	public int getFirstSeriesNumberPhase(){
		return iFirstPhase;
	}
	public int getFirstSeriesNumberAlternate(){
		return iFirstAlt;
	}
	public int getFirstSeriesNumberOpt(){
		return iFirstOpt;
	}
	public int getFirstIPSeriesNumberPhase(){
		return iFirstIPPhase;
	}
	public int getFirstIPSeriesNumberAlternate(){
		return iFirstIPAlt;
	}
	public int getFirstIPSeriesNumberOpt(){
		return iFirstIPOpt;
	}
	public int getFirstIPSeriesNumberAll(){
		return iFirstIPAll;
	}
	public void setFirstSeriesNumberPhase(int iNum){
		iFirstPhase = iNum;
	}
	public void setFirstSeriesNumberAlternate(int iNum){
		iFirstAlt = iNum;
	}
	public void setFirstSeriesNumberOpt(int iNum){
		iFirstOpt = iNum;
	}
	public void setFirstIPSeriesNumberPhase(int iNum){
		iFirstIPPhase = iNum;
	}
	public void setFirstIPSeriesNumberAlternate(int iNum){
		iFirstIPAlt = iNum;
	}
	public void setFirstIPSeriesNumberOpt(int iNum){
		iFirstIPOpt = iNum;
	}
	public void setFirstIPSeriesNumberAll(int iNum){
		iFirstIPAll = iNum;
	}

	/**
	 * This, isOptNumericalEnabled and isLoadToMemoryEnabled return fixed values, as the dialog has
	 * no control for them.
	 */
	public boolean isAmplitudeMGeneratedFromPhaseM(){
		return true;
	}
	public boolean isOptNumericalEnabled(){
		return false;
	}
	public boolean isDICOMProxyEnabled(){
		return checkDICOMProxy.isSelected();
	}
	public boolean isAVGEnabled(){
		return checkAVG.isSelected();
	}
	public boolean isMINEnabled(){
		return checkMIN.isSelected();
	}
	public boolean isMAXEnabled(){
		return checkMAX.isSelected();
	}
	public boolean isRPMFileEdited(){
		return checkUseEditedRPM.isSelected();
	}
	/**
	 * Leaves bRPMDownload as it is, so that flag still describes the last button used.
	 */
	public void setRPMFilename(String sName){
		sRPMFilename = sName;
	}
	public String getRPMFilename(){
		return sRPMFilename;
	}
	public boolean isRPMDownload(){
		return bRPMDownload;
	}
	public boolean isLoadToMemoryEnabled(){
		return false;
	}
	public int getPhaseCount(){
		return iPhaseCount;
	}
	public int getOptimizationMinutes(){
		// The cast holds because the SpinnerNumberModel was built from int arguments and so holds
		// Integer values.
		return (Integer) spinOptMinutes.getValue();
	}
	public int getAltResortIndex(){
		return comboAlternateResort.getSelectedIndex();
	}
	public boolean isShutdownActivated(){
		return checkShutdown.isSelected();
	}
	public ServerInfo getDownloadServer(){
		return siDownloadServer;
	}
	public ServerInfo getUploadServer(){
		return siUploadServer;
	}
	public String[] getMatchings(){
		// Neither text is trimmed; the two entries line up with getMatchingKeys by position.
		return new String[] {textStudyUID.getText(), textSeriesUID.getText()};
	}
	public int[] getMatchingKeys(){
		// Same order as getMatchings: study first, then series.
		return new int[] {Tag.StudyInstanceUID, Tag.SeriesInstanceUID};
	}
	// isValid() of AutomaticResortOptions is the inherited Component.isValid()
}
