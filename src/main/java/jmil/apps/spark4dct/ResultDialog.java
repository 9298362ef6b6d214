/*
 * Shows a modal dialog that summarises breathing-signal (RPM) statistics and each completed
 * resort, and collects which resorts to upload and whether the resort should be redone. The
 * constructor calls init, which first builds the fixed tab skeleton in initComponents. It then
 * fills the RPM scatter chart and labels, adds a summary box and a detail tab for each resort
 * through addResortPanel, and finally appends the finish and redo buttons. All data comes from the
 * simulator reachable through fdctRef. Each resort's checkbox writes straight into that resort's
 * bUpload flag, and the caller reads bRedoResort through isResortToBeRedone once the modal
 * setVisible(true) returns.
 */
package jmil.apps.spark4dct;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;

import jmil.ct4d.CT4DCompletedResort;
import jmil.ct4d.quality.CT4DQuality;
import jmil.rpm.RPMData;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.xy.XYDataItem;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * This dialog displays statistics and allows to choose what resorts should be
 * uploaded.
 */
public class ResultDialog extends javax.swing.JDialog
{

	boolean bCompleted = false;
	/**
	 * When false, the main button reads "Finish", the redo button is hidden, and every resort's
	 * upload checkbox is hidden and disabled, so no bUpload flag can become true.
	 */
	boolean bChooseUpload = true;
	int iChosenPort = -1;
	String sChosenIP = "";
	String sChosenAET = "";

	/**
	 * @return for this dialog, whether it was completed.
	 */
	public boolean isCompleted()
	{
		return bCompleted;
	}

	/**
	 * Sets bChooseUpload before init because init and addResortPanel read it while labelling
	 * buttons and creating checkboxes; the dialog is centred over fr only after its contents are
	 * built and packed.
	 */
	public ResultDialog(java.awt.Frame fr, String sDescription, String sQuestion, SPARK4DCT mainRef, ArrayList<CT4DCompletedResort> listResorted, boolean bUploadChoose)
	{
		super(fr, sDescription, false);
		this.bChooseUpload = bUploadChoose;
		init(fr, sDescription, sQuestion, mainRef, listResorted);
		this.setLocationRelativeTo(fr);
	}

	private void init(java.awt.Frame fr, String sDescription, String sQuestion, SPARK4DCT mainRef, ArrayList<CT4DCompletedResort> listResorted)
	{
		fdctRef = mainRef;
		// Overrides the non-modal flag passed to super, so setVisible(true) blocks the caller
		// until one of the bottom buttons hides the dialog.
		this.setModal(true);
		initComponents(); // need to be first, then graphics, then uploads can be added
		XYDataset dataset = createDataset();
		JFreeChart chart = createChart(dataset, "blub", "Phase", "Amplitude");
		XYPlot plt = chart.getXYPlot();
		plt.setBackgroundPaint(Color.white);
		plt.setDomainGridlinePaint(Color.gray);
		plt.setRangeGridlinePaint(Color.gray);
		// Markers only, no connecting lines, because the points are scattered phase/amplitude
		// samples rather than a curve.
		plt.setRenderer(new org.jfree.chart.renderer.xy.XYLineAndShapeRenderer(false, true));
		org.jfree.chart.renderer.xy.XYItemRenderer r = plt.getRenderer(0);
		if (r instanceof org.jfree.chart.renderer.xy.XYLineAndShapeRenderer)
		{
			org.jfree.chart.renderer.xy.XYLineAndShapeRenderer renderer = (org.jfree.chart.renderer.xy.XYLineAndShapeRenderer) r;
			// Series 0 is drawn red with shapes at half the base size, and any further series at
			// double size. createDataset yields a single series, so in practice only the 0.5
			// branch runs.
			float scaleFactor = 2.0f;
			for (int i = 0; i < dataset.getSeriesCount(); i++)
			{
				scaleFactor = 2.0f;
				if (i == 0)
				{
					scaleFactor = 0.5f;
					renderer.setSeriesPaint(i, new Color(1.0f, 0.0f, 0.0f, 1.0f));
					renderer.setSeriesShapesFilled(i, true);
				}
				Shape shape = renderer.getBaseShape();
				if (shape != null)
				{
					// Only a base shape whose class is exactly Rectangle2D.Double is swapped for
					// an ellipse with scaled bounds. For example, a rectangle at (-4,-4) of size 8
					// with factor 0.5 becomes an ellipse at (-2,-2) of size 4. Any other shape
					// keeps the renderer's default.
					if (shape.getClass() == Rectangle2D.Double.class)
					{
						Rectangle2D.Double rect = (Rectangle2D.Double) shape;
						Ellipse2D.Double ellipse = new Ellipse2D.Double(rect.x * scaleFactor, rect.y * scaleFactor, rect.height * scaleFactor, rect.width * scaleFactor);
						renderer.setSeriesShape(i, ellipse);
					}
				}
			}
		}
		// Each range prints with two decimals, e.g. minimum 3.2 and maximum 5.75 give
		// "3.20s-5.75s". End-Breath-Out uses the L/UMAX pair and End-Breath-In uses the L/UMIN
		// pair.
		labelBreathingSpec.setText(String.format("%.2fs-%.2fs", fdctRef.simulator.getRPMData().getMinBreathingPeriodInTTL(), fdctRef.simulator.getRPMData().getMaxBreathingPeriodInTTL()));
		labelCineWindowSize.setText(String.format("%.2fs", fdctRef.simulator.getRPMData().dAvTTLWindowLength));
		labelEBO.setText(String.format("%.2f-%.2f", fdctRef.simulator.getRPMData().dLMAX, fdctRef.simulator.getRPMData().dUMAX));
		labelEBI.setText(String.format("%.2f-%.2f", fdctRef.simulator.getRPMData().dLMIN, fdctRef.simulator.getRPMData().dUMIN));
		// A fresh range axis replaces the scatter plot's default. The range fits the data instead
		// of being stretched to zero, and it is inverted, so larger amplitudes plot lower.
		NumberAxis na = new NumberAxis();
		na.setAutoRangeIncludesZero(false);
		na.setVisible(true);
		na.setLabel("Amplitude");
		na.setInverted(true);
		plt.setRangeAxis(na);
		chart.setBackgroundPaint(Color.white);
		ChartPanel chartPanel = new ChartPanel(chart);
		chartPanel.setBackground(Color.white);
		chartPanel.setPreferredSize(new Dimension(430, 270));
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		c.weightx = 1.0;
		c.weighty = 1.0;
		panelRPMStats.add(chartPanel, c);
		JButton jb = new JButton("View/Edit..");
		// Each click builds a new RPMGraph from the simulator's current RPM data and shows it in
		// its own modal 1000x300 window. That window is separate from this dialog and is discarded
		// when closed.
		jb.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				JDialog dlg = new JDialog();
				dlg.setTitle("RPM Preview");
				RPMData rpmDat = fdctRef.simulator.getRPMData();
				RPMGraph rpmGraph = new RPMGraph("blub", rpmDat.dTimeStamp, rpmDat.dPhase, rpmDat.dAmplitude, rpmDat.dAvAllAmplitude, rpmDat.dAVGMaxAVG, rpmDat.dAVGMinAVG,
						rpmDat.iTTLIn, rpmDat.iSize, fdctRef.simulator);
				rpmGraph.setAmpImgVisibleStart(false);
				rpmGraph.setPhaseVisibleStart(true);
				// The cine windows are set before their annotations and the image series, and
				// Graph must run before rpmGraph.cp is added to the window.
				rpmGraph.setCineWindows(rpmDat);
				rpmGraph.setCineWindowAnnotations(rpmDat);
				rpmGraph.setImageSeries(fdctRef.simulator);
				rpmGraph.Graph(1000, 300);
				dlg.setSize(1000, 300);
				dlg.add(rpmGraph.cp);
				dlg.setModal(true);
				dlg.setVisible(true);
			}
		});
		// Puts the button in row 1 of jPanel3, below the stretching stats panel in row 0, at its
		// natural size.
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 1;
		c2.gridheight = 1;
		c2.gridwidth = 1;
		c2.fill = GridBagConstraints.NONE;
		c2.weightx = 0.0;
		c2.weighty = 0.0;
		c2.insets = new Insets(2, 2, 2, 2);
		jPanel3.add(jb, c2);
		// A null list simply yields a dialog with only the RPM data and buttons.
		if (listResorted != null)
		{
			for (int i = 0; i < listResorted.size(); i++)
			{
				addResortPanel(listResorted.get(i));
			}
		}
		javax.swing.JButton buttonUpload = new javax.swing.JButton("Upload and Finish");
		if (!this.bChooseUpload)
		{
			buttonUpload.setText("Finish");
		}
		// Only hides the dialog; the upload choices already sit in each resort's bUpload field
		// through its checkbox listener.
		buttonUpload.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				ResultDialog.this.setVisible(false);
			}
		});
		javax.swing.JButton buttonRedoRST = new javax.swing.JButton("Redo Resort");
		if (!this.bChooseUpload)
		{
			buttonRedoRST.setVisible(false);
		}
		buttonRedoRST.addActionListener(new java.awt.event.ActionListener()
		{
			@Override
			public void actionPerformed(java.awt.event.ActionEvent e)
			{
				// The flag is set before hiding, so it is already true when the caller's blocking
				// setVisible(true) returns.
				bRedoResort = true;
				ResultDialog.this.setVisible(false);
			}
		});
		// JPanel's default FlowLayout places the buttons in the order added, upload first.
		javax.swing.JPanel panelButtons = new javax.swing.JPanel();
		panelButtons.setBackground(Color.white);
		panelButtons.add(buttonUpload, java.awt.BorderLayout.EAST);
		panelButtons.add(buttonRedoRST, java.awt.BorderLayout.WEST);
		// jPanel2 uses GridLayout(5,0), so this button row comes after the RPM box and all resort
		// summaries. With six components the grid grows to (6+4)/5 = 2 columns.
		jPanel2.add(panelButtons);
	}

	public ResultDialog(java.awt.Frame fr, String sDescription, String sQuestion, SPARK4DCT mainRef, ArrayList<CT4DCompletedResort> listResorted)
	{
		super(fr, sDescription, false);
		init(fr, sDescription, sQuestion, mainRef, listResorted);
	}

	/**
	 * True only after "Redo Resort" was pressed; "Upload and Finish" leaves it false.
	 */
	public boolean isResortToBeRedone()
	{
		return bRedoResort;
	}

	/**
	 * Builds two views of one resort: a detail tab with amplitude and phase charts, the quality
	 * value and a preview button, plus a summary box in the Summary tab. jTabbedPane1, jPanel2 and
	 * fdctRef must already exist, which init guarantees by running initComponents first.
	 */
	public void addResortPanel(final CT4DCompletedResort ct4dResort)
	{
		final JPanel resortPanel = new JPanel();
		resortPanel.setBackground(Color.white);
		resortPanel.setLayout(new GridBagLayout());
		JPanel graphsPanel = new JPanel();
		graphsPanel.setBackground(Color.white);
		graphsPanel.setBorder(BorderFactory.createTitledBorder("Statistics"));
		graphsPanel.setLayout(new GridBagLayout());
		XYSeriesCollection ampDataset = new XYSeriesCollection();
		// The marker series is added first, so it becomes series 0 and the resort's own values
		// series 1, each taking the chart's default colour for its index.
		ampDataset.addSeries(createAMarkerDataset());
		ampDataset.addSeries(createAmpSeries(ct4dResort.iRST));
		JFreeChart ampChart = createChart(ampDataset, "AmplitudeDist", "Phase Bin", "Amplitude");
		ampChart.setBackgroundPaint(Color.white);
		XYPlot plt = (XYPlot) ampChart.getPlot();
		plt.setBackgroundPaint(Color.white);
		plt.setDomainGridlinePaint(Color.gray);
		plt.setRangeGridlinePaint(Color.gray);
		ChartPanel ampChartPanel = new ChartPanel(ampChart);
		ampChartPanel.setPreferredSize(new Dimension(230, 270));
		ampChartPanel.setBackground(Color.white);
		GridBagConstraints c = new GridBagConstraints();
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 1;
		c.gridwidth = 1;
		c.fill = GridBagConstraints.BOTH;
		// Equal weights let the amplitude chart (column 0) and the phase chart (column 1) share
		// extra width and height evenly.
		c.weightx = 0.5;
		c.weighty = 0.5;
		graphsPanel.add(ampChartPanel, c);
		XYSeriesCollection phaseDataset = new XYSeriesCollection();
		phaseDataset.addSeries(createPMarkerDataset());
		phaseDataset.addSeries(createPhaseSeries(ct4dResort.iRST));
		JFreeChart phaseChart = createChart(phaseDataset, "blub", "Phase Bin", "Phase");
		phaseChart.setBackgroundPaint(Color.white);
		ChartPanel phaseChartPanel = new ChartPanel(phaseChart);
		phaseChartPanel.setBackground(Color.white);
		phaseChartPanel.setPreferredSize(new Dimension(230, 270));
		XYPlot phasePlot = (XYPlot) phaseChart.getPlot();
		phasePlot.setBackgroundPaint(Color.white);
		phasePlot.setDomainGridlinePaint(Color.gray);
		phasePlot.setRangeGridlinePaint(Color.gray);
		// Reuses the same constraints and only moves one column right.
		c.gridx = 1;
		c.gridy = 0;
		graphsPanel.add(phaseChartPanel, c);
		GridBagConstraints c2 = new GridBagConstraints();
		c2.gridx = 0;
		c2.gridy = 0;
		c2.gridheight = 1;
		// The charts span all 10 columns; the row below splits them 8 for the quality label and 2
		// for the preview button.
		c2.gridwidth = 10;
		c2.fill = GridBagConstraints.BOTH;
		c2.weightx = 1.0;
		c2.weighty = 1.0;
		resortPanel.add(graphsPanel, c2);
		JLabel qualityLabel = new JLabel(String.format("%.3f", ct4dResort.dQuality));
		// The total quality is divided by couch positions times phase markers before colouring.
		// For example, 12.0 with 4 positions and 10 markers gives 0.3. If either count is zero,
		// the double division yields Infinity or NaN instead of throwing.
		qualityLabel.setBackground(CT4DQuality.getColorForSliceQuality(ct4dResort.dQuality / (fdctRef.simulator.getCouchPositionCount() * fdctRef.simulator.getPhaseMarkers().length), 1.0f));
		qualityLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		qualityLabel.setOpaque(true);
		qualityLabel.setHorizontalAlignment(JLabel.CENTER);
		JButton buttonPreview = new JButton("Preview");
		// Looks up the nearest Frame among the dialog's ancestors to own the preview; the result
		// is null when there is none.
		final Frame toUse = (Frame) SwingUtilities.getAncestorOfClass(
				Frame.class, ResultDialog.this);
		buttonPreview.addActionListener(new ActionListener()
		{

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Loads this resort's table into the shared simulator before building the preview.
				// The simulator keeps it afterwards, so later previews or readers see the last one
				// chosen.
				fdctRef.simulator.setRST(ct4dResort.iRST);
				Preview4DDialog p4d = new Preview4DDialog(toUse, "4D Preview of " + ct4dResort.sTitle, fdctRef.simulator);
				p4d.setVisible(true);

			}
		});
		// Gives the label the button's preferred size so both controls in the bottom row line up.
		qualityLabel.setPreferredSize(buttonPreview.getPreferredSize());
		c2.gridx = 0;
		c2.gridy = 1;
		c2.gridheight = 1;
		c2.gridwidth = 8;
		c2.fill = GridBagConstraints.HORIZONTAL;
		c2.weightx = 1.0;
		c2.weighty = 0.0;
		c2.insets = new Insets(2, 2, 2, 2);
		resortPanel.add(qualityLabel, c2);
		c2.gridx = 8;
		c2.gridy = 1;
		c2.gridheight = 1;
		c2.gridwidth = 2;
		c2.fill = GridBagConstraints.NONE;
		c2.weightx = 0.0;
		c2.weighty = 0.0;
		c2.insets = new Insets(2, 2, 2, 2);
		resortPanel.add(buttonPreview, c2);
		jTabbedPane1.addTab(ct4dResort.sTitle, resortPanel);
		JPanel sumResortPane = new JPanel();
		JLabel sumQualityLabel = new JLabel(String.format("%.3f", ct4dResort.dQuality));
		sumResortPane.setBackground(new Color(254, 254, 254));
		sumResortPane.setBorder(BorderFactory.createTitledBorder(ct4dResort.sTitle));
		sumQualityLabel.setBackground(CT4DQuality.getColorForSliceQuality(ct4dResort.dQuality / (fdctRef.simulator.getCouchPositionCount() * fdctRef.simulator.getPhaseMarkers().length), 1.0f));
		sumQualityLabel.setForeground(new java.awt.Color(1, 1, 1));
		sumQualityLabel.setHorizontalAlignment(JLabel.CENTER);
		sumQualityLabel.setBorder(BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
		sumQualityLabel.setOpaque(true);
		final JCheckBox sumUpload = new JCheckBox("Upload Result");
		sumUpload.setBackground(Color.white);
		// Every resort starts unticked and its bUpload is reset to false here, so only resorts the
		// user explicitly ticks are marked for upload.
		sumUpload.setSelected(false);
		sumUpload.validate();
		ct4dResort.bUpload = sumUpload.isSelected();
		sumUpload.setHorizontalAlignment(JCheckBox.TRAILING);
		sumUpload.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Copies the checkbox state into the resort on every toggle, so the dialog needs
				// no separate collection step when it closes.
				sumUpload.validate();
				ct4dResort.bUpload = sumUpload.isSelected();
			}
		});
		sumUpload.setEnabled(this.bChooseUpload);
		sumUpload.setVisible(this.bChooseUpload);
		JButton buttonDetails = new JButton("Details...");
		buttonDetails.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Jumps from the summary box to this resort's detail tab built above.
				jTabbedPane1.setSelectedComponent(resortPanel);
			}
		});
		JButton buttonEdit = new JButton("Edit..");
		buttonEdit.setEnabled(false);
		// The quality label sits on the left at 276 px wide and 38 px high. To its right, the
		// upload checkbox is on top and the Details and Edit buttons are side by side below it.
		GroupLayout jPanel4Layout = new GroupLayout(sumResortPane);
		sumResortPane.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(
				jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING,
						jPanel4Layout.createSequentialGroup().addContainerGap().addComponent(sumQualityLabel, GroupLayout.PREFERRED_SIZE, 276, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(
								jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(jPanel4Layout.createSequentialGroup().addComponent(buttonDetails, GroupLayout.PREFERRED_SIZE, 82,
										GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(buttonEdit, GroupLayout.PREFERRED_SIZE, 58,
										GroupLayout.PREFERRED_SIZE)).addComponent(sumUpload, GroupLayout.DEFAULT_SIZE, 170, Short.MAX_VALUE)).addContainerGap()));
		jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				jPanel4Layout.createSequentialGroup().addGroup(
						jPanel4Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false).addComponent(sumQualityLabel, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE).addGroup(
								GroupLayout.Alignment.TRAILING,
								jPanel4Layout.createSequentialGroup().addComponent(sumUpload, GroupLayout.PREFERRED_SIZE, 18, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE).addGroup(jPanel4Layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(buttonDetails, 0, 0, Short.MAX_VALUE).addComponent(
										buttonEdit, GroupLayout.PREFERRED_SIZE, 16, Short.MAX_VALUE)))).addContainerGap(13,
						Short.MAX_VALUE)));
		jPanel2.add(sumResortPane);
	}

	/**
	 * Plots, for each phase bin i and couch position c, the column-1 value of the mid-scan point
	 * that iRST[i][c] indexes, at x = i. iRST therefore needs one row per phase marker and one
	 * entry per couch position, each a valid mid-scan index. For example, 10 bins and 4 positions
	 * give 40 points, four stacked at each x.
	 */
	private XYSeries createAmpSeries(int[][] iRST)
	{
		// DetermineSDInsideTTLWindows runs on the RPM data before any points are read, as in
		// createPhaseSeries and createDataset.
		fdctRef.simulator.dRPMData.DetermineSDInsideTTLWindows();
		org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("LocalMinus");
		for (int i = 0; i < fdctRef.simulator.oOptions.dPhaseMarker.length; i++)
		{
			for (int c = 0; c < fdctRef.simulator.getCouchPositionCount(); c++)
			{
				series.add(i, fdctRef.simulator.getMidScanPoints()[iRST[i][c]][1]);
			}
		}
		return series;
	}

	/**
	 * x is the marker index and y is the amplitude marker value, giving a reference series to
	 * compare against the resort's values.
	 */
	private XYSeries createAMarkerDataset()
	{
		org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("AMarker");
		org.jfree.data.xy.XYSeriesCollection dataset = new org.jfree.data.xy.XYSeriesCollection();
		for (int i = 0; i < fdctRef.simulator.getAmplitudeMarkers().length; i++)
		{
			series.add(i, fdctRef.simulator.getAmplitudeMarkers()[i]);
		}
		return series;
	}

	/**
	 * Same pattern as the amplitude markers, but using the phase marker values.
	 */
	private XYSeries createPMarkerDataset()
	{
		org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("PMarker");
		org.jfree.data.xy.XYSeriesCollection dataset = new org.jfree.data.xy.XYSeriesCollection();
		for (int i = 0; i < fdctRef.simulator.getPhaseMarkers().length; i++)
		{
			series.add(i, fdctRef.simulator.getPhaseMarkers()[i]);
		}
		return series;
	}

	/**
	 * Mirrors createAmpSeries but reads the phase mid-scan table, so both charts index the same
	 * resort entries.
	 */
	private XYSeries createPhaseSeries(int[][] iRST)
	{
		fdctRef.simulator.dRPMData.DetermineSDInsideTTLWindows();
		org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("LoaclMinus");
		for (int i = 0; i < fdctRef.simulator.oOptions.dPhaseMarker.length; i++)
		{
			for (int c = 0; c < fdctRef.simulator.getCouchPositionCount(); c++)
			{
				series.add(i, fdctRef.simulator.getMidScanPointsPhase()[iRST[i][c]][1]);
			}
		}
		return series;
	}

	/**
	 * Copies each phase/amplitude item from the TTL windows into one series and wraps it in a
	 * single-series collection, which is the series the styling loop in init works on.
	 */
	private XYDataset createDataset()
	{
		fdctRef.simulator.dRPMData.DetermineSDInsideTTLWindows();
		org.jfree.data.xy.XYSeries series = new org.jfree.data.xy.XYSeries("LoaclMin");
		org.jfree.data.xy.XYSeriesCollection dataset = new org.jfree.data.xy.XYSeriesCollection();
		ArrayList<XYDataItem> points = fdctRef.simulator.dRPMData.getPhaseAmplitudeTTLWindows();
		for (int i = 0; i < points.size(); i++)
		{
			series.add(points.get(i));
		}
		dataset.addSeries(series);
		return dataset;
	}

	/**
	 * The title argument is not used: charts get an empty title and no legend, tooltips or URLs.
	 */
	private JFreeChart createChart(XYDataset dataset, String title, String XLabel, String YLabel)
	{
		return ChartFactory.createScatterPlot("", XLabel, YLabel, dataset, PlotOrientation.VERTICAL, false, false, false);
	}

	/**
	 * Builds the skeleton that init later fills: a Summary tab (jPanel2, starting with the "RPM
	 * Data" box) and an RPM tab (jPanel3 holding panelRPMStats in row 0). The placeholder label
	 * texts set here are overwritten in init.
	 */
	private void initComponents()
	{

		jPanel1 = new javax.swing.JPanel();
		jTabbedPane1 = new javax.swing.JTabbedPane();
		jPanel2 = new javax.swing.JPanel();
		jPanel5 = new javax.swing.JPanel();
		jLabel1 = new javax.swing.JLabel();
		labelBreathingSpec = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		labelCineWindowSize = new javax.swing.JLabel();
		jLabel3 = new javax.swing.JLabel();
		jLabel4 = new javax.swing.JLabel();
		labelEBI = new javax.swing.JLabel();
		labelEBO = new javax.swing.JLabel();
		jPanel3 = new javax.swing.JPanel();
		panelRPMStats = new javax.swing.JPanel();
		setBackground(new Color(254, 254, 254));
		jPanel1.setBackground(new Color(254, 254, 254));
		jPanel1.setLayout(new java.awt.BorderLayout());
		jTabbedPane1.setBackground(new Color(254, 254, 254));
		jTabbedPane1.setOpaque(true);
		jPanel2.setBackground(new Color(254, 254, 254));
		// Five rows with columns computed from the component count, so summaries stack vertically
		// until more than five components are present.
		jPanel2.setLayout(new java.awt.GridLayout(5, 0));
		jPanel5.setBackground(new Color(254, 254, 254));
		jPanel5.setBorder(javax.swing.BorderFactory.createTitledBorder("RPM Data"));
		jLabel1.setText("Breathing Periods:");
		labelBreathingSpec.setText("jLabel2");
		jLabel2.setText("Cine Window Size:");
		labelCineWindowSize.setText("jLabel3");
		jLabel3.setText("End-Breath-In:");
		jLabel4.setText("End-Breath-Out:");
		labelEBI.setText("jLabel5");
		labelEBO.setText("jLabel6");
		javax.swing.GroupLayout jPanel5Layout = new javax.swing.GroupLayout(jPanel5);
		jPanel5.setLayout(jPanel5Layout);
		// Two rows of label/value pairs: breathing periods and end-breath-in on the first row,
		// cine window size and end-breath-out on the second.
		jPanel5Layout.setHorizontalGroup(
				jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
						jPanel5Layout.createSequentialGroup().addContainerGap().addGroup(
								jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
										jPanel5Layout.createSequentialGroup().addComponent(jLabel1).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelBreathingSpec)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel3).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
														labelEBI)).addGroup(
										jPanel5Layout.createSequentialGroup().addComponent(jLabel2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(labelCineWindowSize)
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(jLabel4).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
														labelEBO))).addContainerGap(177, Short.MAX_VALUE)));
		jPanel5Layout.setVerticalGroup(jPanel5Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				jPanel5Layout.createSequentialGroup().addGroup(
						jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel1).addComponent(labelBreathingSpec).addComponent(jLabel3).addComponent(labelEBI))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addGroup(
								jPanel5Layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel2).addComponent(labelCineWindowSize).addComponent(jLabel4).addComponent(labelEBO))
						.addContainerGap()));
		jPanel2.add(jPanel5);
		jTabbedPane1.addTab("Summary", jPanel2);
		jPanel3.setBackground(new Color(254, 254, 254));
		jPanel3.setLayout(new java.awt.GridBagLayout());
		panelRPMStats.setBackground(new Color(254, 254, 254));
		panelRPMStats.setBorder(javax.swing.BorderFactory.createTitledBorder("Relevant Points"));
		panelRPMStats.setLayout(new java.awt.GridBagLayout());
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
		gridBagConstraints.weightx = 0.4;
		gridBagConstraints.weighty = 0.4;
		jPanel3.add(panelRPMStats, gridBagConstraints);
		jTabbedPane1.addTab("RPM", jPanel3);
		jPanel1.add(jTabbedPane1, java.awt.BorderLayout.CENTER);
		getContentPane().add(jPanel1, java.awt.BorderLayout.CENTER);
		// Sizes the window to the skeleton before init adds the charts and resort panels.
		pack();
	}
	private javax.swing.JLabel jLabel1;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JLabel jLabel3;
	private javax.swing.JLabel jLabel4;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JPanel jPanel2;
	private javax.swing.JPanel jPanel3;
	private javax.swing.JPanel jPanel5;
	private javax.swing.JTabbedPane jTabbedPane1;
	private javax.swing.JLabel labelBreathingSpec;
	private javax.swing.JLabel labelCineWindowSize;
	private javax.swing.JLabel labelEBI;
	private javax.swing.JLabel labelEBO;
	private javax.swing.JPanel panelRPMStats;
	/**
	 * Set in init and read by every data method; all statistics, markers and resort previews come
	 * from its simulator.
	 */
	SPARK4DCT fdctRef = null;
	boolean bRedoResort = false;
}
