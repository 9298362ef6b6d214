/*
 * Lets the user pick a DICOM directory and then one series, or a group of series, from it, and
 * loads the choice. loadImageSource asks for a folder, parses it with DICOMDirectoryParser, and
 * shows a SeriesChooser whose tree comes from the parser's pre-sorted series nodes. After the
 * modal dialog closes, isCompleted tells whether Select was accepted and getLastSelectedElement
 * returns the chosen node. A node with children is loaded as a CT4DSet from one file list per
 * child, and a leaf is loaded as a single CTVolume with its raw data. The constructor's flag
 * decides whether group nodes may be chosen.
 */
package jmil.gui.dialogs;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeSelectionModel;

import jmil.ct.CTImageSource;
import jmil.ct.CTVolume;
import jmil.ct4d.CT4DSet;
import jmil.dicom.DICOMDirectoryParser;
import jmil.gui.view.VolumeViewPanel;
import jmil.information.SeriesInformation;
import jmil.utils.JMILException;

public class SeriesChooser extends JDialog {

	Container cp;
	boolean bMultipleSeries = false;
	/**
	 * Set only by Select once the selection passes its checks, so Cancel or closing the window
	 * leaves it false.
	 */
	boolean bCompleted = false;
	JTree listSeries = null;

	/**
	 * Manual test that parses a fixed folder, shows the chooser with group nodes not allowed, and
	 * then exits.
	 */
	public static void main(String[] args) throws IOException, JMILException {
		DICOMDirectoryParser dcm = new DICOMDirectoryParser("/home/jdoe/PatientData", true);
		SeriesChooser sc = new SeriesChooser(new JFrame(), "<HTML>There were mutiple series found in this folder, please select <br> one from the list below.</HTML>", dcm, false);
		sc.setVisible(true);
		System.exit(0);
	}

	/**
	 * Returns the tree's last selected node, or null when nothing is selected.
	 */
	public Object getLastSelectedElement() {
		return listSeries.getLastSelectedPathComponent();
	}

	/**
	 * Returns null when the folder dialog is cancelled, when the chooser is not completed, or when
	 * the folder holds no series; errors from parsing or loading are passed on to the caller.
	 */
	public static CTImageSource loadImageSource(Component parent) throws IOException, JMILException {
		JFileChooser fc2 = new JFileChooser();
		fc2.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc2.setAcceptAllFileFilterUsed(false);
		int returnValue = fc2.showOpenDialog(parent);
		if (returnValue == JFileChooser.APPROVE_OPTION) {
			DICOMDirectoryParser dcm = new DICOMDirectoryParser(fc2.getSelectedFile().getAbsolutePath(), true);
			int iSelectedIndex = 0;
			if (dcm.getSeriesInformations().size() >= 1) {
				dcm.getPreSortedSeriesInformations();
				// Group nodes are allowed here, so the chosen node may be a leaf or a parent.
				SeriesChooser sc = new SeriesChooser(null, "Please select one of the found Series", dcm, true);
				sc.setVisible(true);

				if (!sc.isCompleted()) {
					return null;
				}

				SeriesInformation si;
				ArrayList<ArrayList<File>> filesi;
				DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) sc.getLastSelectedElement();
				// a node with children stands for a 4D set of series
				if (dmt.getDepth() > 0) {
					System.out.println("This is a 4DCT");
					filesi = new ArrayList<ArrayList<File>>();
					// Each child's user object is a SeriesInformation, and its files become one
					// entry of filesi in child order; a node with 10 children gives a set of 10
					// file lists.
					for (int k = 0; k < dmt.getChildCount(); k++) {
						DefaultMutableTreeNode dmt2 = ((DefaultMutableTreeNode) dmt.getChildAt(k));
						si = (SeriesInformation) dmt2.getUserObject();
						filesi.add(dcm.getFilesBySeriesInformation(si));
					}
					CT4DSet ctv = new CT4DSet();
					ctv.loadFromFileLists(filesi);
					return ctv;
				} else {
					System.out.println("CT");
					// A leaf's user object is a single SeriesInformation, whose files are loaded
					// and then read as raw data.
					si = (SeriesInformation) dmt.getUserObject();
					CTVolume cttv = new CTVolume();
					cttv.loadFromFileList(dcm.getFilesBySeriesInformation(si));
					cttv.loadRawData();
					new VolumeViewPanel(cttv);
					return cttv;
				}

			} else if (dcm.getSeriesInformations().isEmpty()) {
				JOptionPane.showMessageDialog(parent, "No DICOM data found in the selected directory");
			}
		}
		return null;
	}

	public boolean isCompleted() {
		return bCompleted;
	}

	/**
	 * Builds a single-selection tree over the parser's pre-sorted nodes, with the root hidden so
	 * that its children appear as the top-level entries.
	 */
	public SeriesChooser(Frame fr, String sDescription, DICOMDirectoryParser dcm, boolean bMultipleSeries) {
		super(fr, "Series Chooser", false);
		setSize(390, 510);
		JLabel lab = new JLabel(sDescription);
		lab.setPreferredSize(new Dimension(350, 50));
		listSeries = new JTree();
		listSeries.setRootVisible(false);
		DefaultListModel dlm = new DefaultListModel();
		listSeries.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);

		ArrayList<SeriesInformation> sis = dcm.getSeriesInformations();

		for (SeriesInformation e : sis) {

			dlm.addElement(e);
		}
		listSeries.setModel(new javax.swing.tree.DefaultTreeModel(dcm.getPreSortedSeriesInformations()));
		JScrollPane jsp = new JScrollPane(listSeries);
		jsp.setPreferredSize(new Dimension(350, 400));
		cp = getContentPane();
		GridBagLayout gl = new GridBagLayout();
		cp.setLayout(gl);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.insets.top = 4;
		c.insets.bottom = 4;
		c.gridy = 0;
		c.gridwidth = 2;
		c.gridheight = 1;
		cp.add(lab, c);
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 1;
		c.gridwidth = 2;
		c.gridheight = 1;
		cp.add(jsp, c);
		cp.setBackground(Color.white);

		// The parameter is copied into a final local so the listener can read it; when it is
		// false, Select rejects group nodes.
		final boolean bMultipleCopy = bMultipleSeries;
		JButton b1 = new JButton("Select");
		final Component par = this;
		b1.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {

				// An empty selection, or a parent node while groups are not allowed, shows a
				// message and keeps the dialog open without setting bCompleted.
				if (!listSeries.isSelectionEmpty()) {
					DefaultMutableTreeNode dmt = (DefaultMutableTreeNode) listSeries.getLastSelectedPathComponent();
					{
						if (dmt.getDepth() > 0 && !bMultipleCopy) {
							JOptionPane.showMessageDialog(par, "Please do only select a single series.");
							return;
						}
					}
				} else {
					JOptionPane.showMessageDialog(par, "Please select a dataset.");
					return;
				}

				bCompleted = true;
				System.out.println("bCompleted = true");
				setVisible(false);
			}
		});

		JButton b2 = new JButton("Cancel");
		b2.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		c.gridy = 2;
		c.gridwidth = 1;
		c.gridx = 0;
		// Both buttons share row 2 with 4-pixel insets, except that Cancel has no left inset and
		// Select has no right inset.
		c.insets.top = c.insets.bottom = c.insets.left = c.insets.right = 4;
		c.insets.left = 0;
		cp.add(b2, c);
		c.insets.left = 4;
		c.insets.right = 0;
		c.gridx = 1;
		c.gridwidth = 1;

		cp.add(b1, c);
		setLocationRelativeTo(fr);
		setModal(true);
	}
}
