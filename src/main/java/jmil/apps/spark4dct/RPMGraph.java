/*
 * Shows a respiratory trace in a chart window and lets the user edit it and select on it. The
 * constructor turns the time, phase and amplitude arrays into XY series, mapping each phase (0 to
 * 2π) onto the amplitude scale through avAmp and PTP so that every curve shares one inverted range
 * axis. dataset2 holds image-acquisition points, which renderer 0 draws as shapes, and dataset
 * holds trace lines, which renderer 1 draws. Mouse clicks are routed by shared state: a two-click
 * VRT range (iVRTSelectState), Ctrl-click slice-group selection, Shift-click VRT pick or resort,
 * and a phase-editing mode that rewrites RPMData.dPhase segment by segment and records undo and
 * redo values. Results reach registered CT4DListener objects through the fire methods, and a
 * custom popup menu toggles series, markers and annotations.
 */
package jmil.apps.spark4dct;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.Point;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import jmil.ct4d.CT4DEditableImageSource;
import jmil.ct4d.CT4DListener;
import jmil.ct4d.CT4DSimulator;
import jmil.ct4d.CT4DSorter;
import jmil.rpm.RPMData;
import jmil.rpm.TimeWindow;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartMouseEvent;
import org.jfree.chart.ChartMouseListener;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.IntervalMarker;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.SeriesRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;
import org.jfree.ui.ApplicationFrame;
import org.jfree.ui.Layer;

/**
 * Handles chart clicks and moves through ChartMouseListener; the KeyListener methods have empty
 * bodies, so key events on the chart panel change nothing.
 */
public class RPMGraph extends ApplicationFrame implements ChartMouseListener,
		KeyListener {


	/**
	 * VRT range selection state: 0 idle, 1 after setVRTSelectStart and waiting for the start
	 * click, 2 waiting for the end click while mouse moves redraw the range, 3 finished. Only
	 * setVRTSelectStart moves it back to the start of the cycle.
	 */
	int iVRTSelectState = 0;
	/**
	 * Sample indices into serAmplitude for the VRT range, filled by the clicks in states 1 and 2
	 * and passed to setVRT.
	 */
	int iVRTStart = 0;
	int iVRTEnd = 0;

	/**
	 * Starting checkbox states for the alternative phase line and the amplitude image points;
	 * initPopUpMenu reads them only when it first builds the menu, which the constructor already
	 * does through Graph.
	 */
	boolean bPhaseVisibleStart = false;
	boolean bAmpImgVisibleStart = true;
	
	/**
	 * When true, a Shift-click resort may pick any acquisition point instead of only those of the
	 * selected cine window.
	 */
	boolean bExpertMode = false;
	
	
	void setExpertMode(boolean bExpMode){
		bExpertMode = bExpMode;
	}
	

	/**
	 * Phase-editing mode, switched on by the Phase Editing menu item and switched off by the
	 * Ctrl-click that ends an edit; while true, clicks and moves go to the editing branches
	 * instead of selection.
	 */
	public boolean bPointEditVisible = false;
	public boolean bPoint1;
	public boolean bPoint2;
	/**
	 * True until the first Ctrl-click of an edit fixes the anchor sample; plain clicks place
	 * points only while it is false.
	 */
	boolean start = true;
	boolean maxFirst = false;
	/**
	 * True only for the first segment after the anchor, so that segment's phase ramp starts from
	 * the anchor's own stored phase rather than from a fixed 0 or π.
	 */
	boolean bStartPoint = false;

	
	CT4DEditableImageSource ct4dImg;
	int seriesSize;

	double dX1, dX2;
	double dY1, dY2;
	int dStartGroup;
	int dEndGroup;

	double[] xData;
	double[] yData;
	double[] zData;

	/**
	 * Undo record of the running phase edit: created by the anchor Ctrl-click, filled with old
	 * phases by addStartToNextOld and handed to undoMan by the finishing Ctrl-click.
	 */
	RPMUndoInfo rpmChangeInfo = null;

	int iStartSlice, iStopSlice;

	/**
	 * xx1/yy1 hold the chart point of the edit anchor and xx2/yy2 the end point; updatePoints
	 * interpolates between them.
	 */
	double xx1, xx2, xx3, xx4, yy1, yy2, yy3, yy4;

	/**
	 * Sized from seriesSize while that is still 0; the constructor replaces it with the caller's
	 * array.
	 */
	int[] iTTLIn = new int[seriesSize];
	int indexStart;
	/**
	 * indexMin is the sample index of the last fixed edit point, indexMax the point placed by the
	 * latest click, and indexEnd the sample where the edit ends; the edit helpers take them as
	 * inclusive ranges.
	 */
	int indexEnd;
	int indexMax;
	int indexMin;
	/**
	 * Whether the last placed edit point was a peak (phase π) rather than a trough (phase 2π); it
	 * picks the starting phase of the final segment.
	 */
	boolean lastMax = true;
	int indexP2;

	/**
	 * avAmp is the middle and PTP the span of the chart band that phases are drawn in; every
	 * phase-to-chart formula here uses both, and UpdatePTPAndAv rescales the phase curves when
	 * they change.
	 */
	double avAmp;
	double PTP;

	/**
	 * During editing, whether the next plain click places a peak at avAmp + PTP/2 (phase π) or a
	 * trough at avAmp - PTP/2 (phase 2π); it flips after each placed point.
	 */
	boolean nextMax = true;
	Point2D starter;
	/**
	 * latestMin is the chart point of the last fixed edit point and latestMax the point just
	 * placed; ender is the end point set by the finishing Ctrl-click.
	 */
	Point2D latestMin;
	Point2D latestMax;
	Point2D ender;
		
	


	/**
	 * Phase curves on the amplitude scale: serPhase folds phase into a triangle that rises from
	 * avAmp - PTP/2 at 0 to avAmp + PTP/2 at π and falls back at 2π, while serPhaseOL is a
	 * straight ramp from avAmp + PTP/2 at 0 down to avAmp - PTP/2 at 2π.
	 */
	public XYSeries serPhase = new XYSeries("Phase TTLIn: Off");
	public XYSeries serPhaseOL = new XYSeries("phase overlay");
	public XYSeries serAmplitude = new XYSeries("Amplitude");
	public XYSeries series4 = new XYSeries("Phase TTLIn: On");
	/**
	 * series5 holds all image acquisitions and series6 the picked one per couch position; the p
	 * variants draw their phases as ramps like serPhaseOL and the pn variants as triangles like
	 * serPhase.
	 */
	public XYSeries series5 = new XYSeries("ImageAcq");
	public XYSeries series6 = new XYSeries("PickedAcq");
	public XYSeries series5p = new XYSeries("ImageAcqPhase");
	public XYSeries series6p = new XYSeries("PickedAcqPhase");
	public XYSeries series5pn = new XYSeries("ImageAcqPhaseN");
	public XYSeries series6pn = new XYSeries("PickedAcqPhaseN");
	public XYSeries seriesPZ = new XYSeries("PANDZ");

	/**
	 * Points of the slice groups before, at and after the selected one, filled by setInvolved.
	 */
	public XYSeries serInvolvedPre = new XYSeries("Involved Slices -1");
	public XYSeries serInvolved = new XYSeries("Involved Slices");
	public XYSeries serInvolvedPost = new XYSeries("Involved Slices +1");

	public XYSeries series8 = new XYSeries("Selected Points");
	public XYSeries series9 = new XYSeries("Amplitude Marker");
	public XYSeries series10 = new XYSeries("Phase Marker");

	/**
	 * Preview polyline of the running phase edit: it stores each fixed point, and its last item is
	 * a movable end that chartMouseMoved keeps replacing with the cursor position.
	 */
	public XYSeries series11 = new XYSeries("Phase Correction");
	public XYSeries series12 = new XYSeries("BaseLine");
	public XYSeries series13 = new XYSeries("LocalMax");
	public XYSeries series14 = new XYSeries("LoaclMin");

	/**
	 * dataset2 is the chart's primary dataset (index 0, renderer 0, shapes only) and dataset is
	 * index 1 (renderer 1, lines only); the series indices used by setSeriesVisibleImg and
	 * setSeriesVisible follow the order in which the constructor adds them.
	 */
	public XYSeriesCollection dataset = new XYSeriesCollection();
	public XYSeriesCollection dataset2 = new XYSeriesCollection();

	public JFreeChart chart;
	public XYPlot plot;
	public ChartPanel cp;
	public JPanel jp;
	String title;

	int index = 0;
	double x1, x2, Xc, y1, y2, Yc, ytemp, newx, newy;

	/**
	 * Notified in registration order by the fire methods.
	 */
	ArrayList<CT4DListener> ct4dListeners = new ArrayList<CT4DListener>();

	/**
	 * When null, edits and resorts still happen but no undo record is stored.
	 */
	UndoManager undoMan = null;
	JPopupMenu jPopUpMenu = null;

	/**
	 * Cine-window labels kept here so setCineWindowAnnotationsVisible can put them back after
	 * clearing all plot annotations.
	 */
	ArrayList<XYAnnotation> xyAnnotations = new ArrayList<XYAnnotation>();

	/**
	 * Foreground shades left and right of the ROI's cine windows; addROI creates them and
	 * setROIVisible dims or shows them.
	 */
	IntervalMarker roiMarker1 = null;
	IntervalMarker roiMarker2 = null;

	/** the marker of the focused couch range or of the VRT range */
	IntervalMarker rangeMarker = null;

	void setUndoManager(UndoManager undoManager) {
		undoMan = undoManager;
	}

	void addListener(CT4DListener ct4dListener) {
		ct4dListeners.add(ct4dListener);
	}


	/**
	 * Builds the series from x (times), y (phases in radians, compared against π) and z
	 * (amplitudes), using their first seriesSize entries; x must hold at least one value because
	 * its first and last entries fix the domain axis. The three arrays are cloned, while iTTLIn is
	 * kept as passed.
	 */
	public RPMGraph(String title, double[] x, double[] y, double[] z,
			double avAmp, double dAvPAmp, double dAvZAmp, int[] iTTLIn,
			int seriesSize, CT4DEditableImageSource ct4dImgIn) {

		super(title);
		this.ct4dImg = ct4dImgIn;
		this.xData = x.clone();
		this.yData = y.clone();
		this.zData = z.clone();

		// avAmp is the midpoint and PTP the distance of the two averages; with dAvPAmp 3 and
		// dAvZAmp 1, avAmp is 2 and PTP is 2, so the phase curves span 1 to 3.
		this.avAmp = (dAvPAmp + dAvZAmp) / 2.0;
		this.PTP = dAvPAmp - dAvZAmp;
		this.title = title;
		this.iTTLIn = iTTLIn;
		this.seriesSize = seriesSize;

		// Must run after avAmp and PTP are set, because the phase series are computed from them;
		// each call appends to its series.
		getAmplitudeSeries();
		getPhaseSeries();
		getOriginalPhaseSeries();



		// This order fixes the renderer 0 indices: 0 ImageAcq, 1 PickedAcq, 2 to 4 the involved
		// slices, 5 and 6 the ramp phases, 7 and 8 the triangle phases.
		dataset2.addSeries(series5);
		dataset2.addSeries(series6);
		dataset2.addSeries(serInvolvedPre);
		dataset2.addSeries(serInvolved);
		dataset2.addSeries(serInvolvedPost);

		dataset2.addSeries(series5p);
		dataset2.addSeries(series6p);
		dataset2.addSeries(series5pn);
		dataset2.addSeries(series6pn);

		// This order fixes the renderer 1 indices: 0 serPhase, 1 serPhaseOL, 2 amplitude, 3 and 4
		// the amplitude and phase markers, 5 the edit preview, 6 baseline, 7 and 8 series13 and
		// series14.
		dataset.addSeries(serPhase);
		dataset.addSeries(serPhaseOL);
		dataset.addSeries(serAmplitude);
		dataset.addSeries(series9);
		dataset.addSeries(series10);
		dataset.addSeries(series11);
		dataset.addSeries(series12);
		dataset.addSeries(series13);
		dataset.addSeries(series14);

		chart = ChartFactory.createXYLineChart(

				null, "x", "y", dataset2, PlotOrientation.VERTICAL,

				true,
				true,
				false
				);

		chart.removeLegend();
		chart.setBackgroundPaint(Color.white);
		plot = chart.getXYPlot();
		// The domain starts as the full trace span, and the fixed auto range keeps that width when
		// the axis auto-ranges.
		plot.getDomainAxis().setLowerBound(xData[0]);
		plot.getDomainAxis().setUpperBound(xData[xData.length - 1]);
		plot.getDomainAxis().setFixedAutoRange(
				xData[xData.length - 1] - xData[0]);
		plot.setDataset(1, dataset);
		// Renderer 0 draws shapes without lines and renderer 1 draws lines without shapes.
		plot
				.setRenderer(0, new XYLineAndShapeRenderer(false, true)
		);

		plot.setRenderer(1, new XYLineAndShapeRenderer(true, false)
		);


		plot.setSeriesRenderingOrder(SeriesRenderingOrder.FORWARD);

		XYItemRenderer r = plot.getRenderer(0);

		if (r instanceof XYLineAndShapeRenderer) {
			XYLineAndShapeRenderer renderer = (XYLineAndShapeRenderer) r;
			float scaleFactor = 2.0f;
			// Sets colour and fill for each dataset2 series and a size factor for its marker
			// shape; filled and hollow shapes of the same colour separate picked acquisitions from
			// all acquisitions.
			for (int i = 0; i < this.dataset2.getSeriesCount(); i++) {
				scaleFactor = 2.0f;
				if (i == 0) {
					scaleFactor = 1.2f;
					renderer.setSeriesPaint(i, new Color(0.6f, 0.2f, 0.2f,
							1.0f));
					renderer.setSeriesShapesFilled(i, false);
				}
				if (i == 1) {
					renderer.setSeriesPaint(i, new Color(0.6f, 0.2f, 0.2f,
							1.0f));
					renderer.setSeriesShapesFilled(i, true);
					scaleFactor = 1.3f;
				}
				if (i == 2) {
					renderer.setSeriesPaint(i, new Color(0.0f, 1.0f, 0.0f,
							0.5f));
				}
				if (i == 3) {
					renderer.setSeriesPaint(i, new Color(1.0f, 0.0f, 0.0f,
							0.5f));
					scaleFactor = 2.0f;
				}
				if (i == 4) {
					renderer.setSeriesPaint(i, new Color(0.0f, 0.0f, 1.0f,
							0.5f));
				}
				if (i == 5) {
					scaleFactor = 1.0f;
					renderer.setSeriesPaint(i, new Color(0.2f, 0.2f, 0.6f,
							1.0f));
					renderer.setSeriesShapesFilled(i, false);
				}
				if (i == 6) {
					renderer.setSeriesPaint(i, new Color(0.2f, 0.2f, 0.6f,
							1.0f));
					renderer.setSeriesShapesFilled(i, true);
					scaleFactor = 1.5f;
				}
				if (i == 7) {
					scaleFactor = 1.0f;
					renderer.setSeriesPaint(i, new Color(0.2f, 0.6f, 0.2f,
							1.0f));
					renderer.setSeriesShapesFilled(i, false);
				}
				if (i == 8) {
					renderer.setSeriesPaint(i, new Color(0.2f, 0.6f, 0.2f,
							1.0f));
					renderer.setSeriesShapesFilled(i, true);
					scaleFactor = 1.5f;
				}
				if (i == 9) {
					renderer.setSeriesPaint(i, new Color(0.2f, 0.2f, 0.6f,
							1.0f));
					renderer.setSeriesShapesFilled(i, true);
					scaleFactor = 1.0f;
				}
				// When the base shape is a Rectangle2D.Double, it is turned into a circle scaled
				// by the factor; a square at (-3, -3) of side 6 with factor 1.5 becomes a circle
				// at (-4.5, -4.5) of diameter 9.
				Shape shape = renderer.getBaseShape();
				System.out.println(shape);
				if ((shape != null)
						&& (shape.getClass() == Rectangle2D.Double.class)) {
					Rectangle2D.Double rect = (Rectangle2D.Double) shape;
					Ellipse2D.Double ellipse = new Ellipse2D.Double(rect.x
							* scaleFactor, rect.y * scaleFactor, rect.height
							* scaleFactor, rect.width * scaleFactor);
					renderer.setSeriesShape(i, ellipse);
				}
			}	
		}
		

		plot.setBackgroundPaint(Color.white);
		plot.setDomainGridlinePaint(Color.lightGray);
		plot.setRangeGridlinePaint(Color.lightGray);
		plot.setDomainGridlinePaint(Color.white);
		plot.setRangeGridlinePaint(Color.white);

		// Needs plot and ct4dImg to be set already, since the popup-menu setup run by Graph
		// changes renderer visibility and reads the selected slice group; it also creates cp,
		// which setContentPane uses next.
		Graph(100, 100);
		setContentPane(cp);

		plot.getDomainAxis().setVisible(false);
		// The replacement range axis is hidden, not forced to include zero and inverted, so larger
		// values are drawn lower in the plot.
		NumberAxis na = new NumberAxis();
		na.setAutoRangeIncludesZero(false);
		na.setVisible(false);
		na.setInverted(true);
		plot.setRangeAxis(na);

		// Renderer 1 colours: serPhase green, serPhaseOL blue, amplitude red, and the edit preview
		// a dashed green line.
		XYItemRenderer render = plot.getRenderer(1);
		render.setSeriesPaint(2, new Color(1.0f, 0.0f, 0.0f, 1.0f));
		render.setSeriesPaint(0, new Color(0.0f, 0.8f, 0.0f, 1.0f));
		render.setSeriesPaint(1, new Color(0.0f, 0.0f, 1.0f, 1.0f));
		render.setSeriesPaint(5, new Color(0.0f, 1.0f, 0.0f, 1.0f));
		render.setSeriesStroke(5, new BasicStroke(2.0f, BasicStroke.CAP_ROUND,
				BasicStroke.JOIN_ROUND, 1.0f, new float[] { 6.0f, 6.0f }, 0.0f));


		// Sets the starting line visibility after Graph, so these values take the place of the
		// states the menu set for the two phase lines and the amplitude.
		render.setSeriesVisible(0, false);
		render.setSeriesVisible(1, false);
		render.setSeriesVisible(2, true);

		setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
	}

	void setPhaseVisibleStart(boolean bVis) {
		this.bPhaseVisibleStart = bVis;
	}

	void setAmpImgVisibleStart(boolean bVis) {
		this.bAmpImgVisibleStart = bVis;
	}
	
	/**
	 * Builds the chart's popup menu once; a later call only refills the last submenu with the
	 * items of the new ChartPanel's own popup. Adding a Swing component to a menu removes it from
	 * its old parent, so the items are moved, not copied.
	 */
	void initPopUpMenu() {
		if (jPopUpMenu != null) {
			JMenu jPM = (JMenu) jPopUpMenu.getComponent(jPopUpMenu
					.getComponentCount() - 1);
			jPM.removeAll();
			JPopupMenu opm = cp.getPopupMenu();
			Component[] cmt = opm.getComponents();
			for (int i = 0; i < cmt.length; i++) {
				jPM.add(cmt[i]);
			}
			return;
		}

		// Plot collects the ChartPanel's standard items and is added last, which makes it the
		// submenu that the refill branch fetches.
		jPopUpMenu = new JPopupMenu();
		JPopupMenu opm = cp.getPopupMenu();
		Component[] cmt = opm.getComponents();
		JMenu mPlot = new JMenu("Plot");
		for (int i = 0; i < cmt.length; i++) {
			mPlot.add(cmt[i]);
		}

		JMenu mShowLines = new JMenu("Show Line");
		JMenu mShowPoints = new JMenu("Show Points");
		JMenu mShowMarkers = new JMenu("Show Markers");
		JMenu mEditing = new JMenu("Editing");

		JCheckBoxMenuItem mcPhaseMarker = new JCheckBoxMenuItem("Phase");
		JCheckBoxMenuItem mcAmplitudeMarker = new JCheckBoxMenuItem("Amplitude");
		JCheckBoxMenuItem mcPhaseLine = new JCheckBoxMenuItem("Phase");
		JCheckBoxMenuItem mcAmplitudeLine = new JCheckBoxMenuItem("Amplitude");
		JCheckBoxMenuItem mcAltPhaseLine = new JCheckBoxMenuItem("Alt Phase");
		JCheckBoxMenuItem mcPhasePoints = new JCheckBoxMenuItem("Phase");
		JCheckBoxMenuItem mcAmplitudePoints = new JCheckBoxMenuItem("Amplitude");
		JCheckBoxMenuItem mcAltPhasePoints = new JCheckBoxMenuItem("Alt Phase");

		// Each checkbox listener is followed by a direct call, so the renderer starts out matching
		// the box's initial state; point boxes drive renderer 0, while line and marker boxes drive
		// renderer 1.
		mcPhasePoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisibleImg(5, mcPhasePoints.isSelected());
				setSeriesVisibleImg(6, mcPhasePoints.isSelected());
			}
		});
		setSeriesVisibleImg(5, mcPhasePoints.isSelected());
		setSeriesVisibleImg(6, mcPhasePoints.isSelected());
		
		mcAmplitudePoints.setSelected(bAmpImgVisibleStart);
		mcAmplitudePoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisibleImg(0, mcAmplitudePoints.isSelected());
				setSeriesVisibleImg(1, mcAmplitudePoints.isSelected());
			}
		});
		setSeriesVisibleImg(0, mcAmplitudePoints.isSelected());
		setSeriesVisibleImg(1, mcAmplitudePoints.isSelected());
		
		mcAltPhasePoints.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisibleImg(7, mcAltPhasePoints.isSelected());
				setSeriesVisibleImg(8, mcAltPhasePoints.isSelected());
			}
		});
		setSeriesVisibleImg(7, mcAltPhasePoints.isSelected());
		setSeriesVisibleImg(8, mcAltPhasePoints.isSelected());
		
		

		// Phase shows the ramp serPhaseOL (index 1), while Alt Phase shows the triangle serPhase
		// (index 0).
		mcPhaseLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(1, mcPhaseLine.isSelected());
			}
		});
		setSeriesVisible(1, mcPhaseLine.isSelected());

		mcAmplitudeLine.setSelected(true);
		mcAmplitudeLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(2, mcAmplitudeLine.isSelected());
			}
		});
		setSeriesVisible(2, mcAmplitudeLine.isSelected());

		mcAltPhaseLine.setSelected(bPhaseVisibleStart);
		mcAltPhaseLine.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(0, mcAltPhaseLine.isSelected());
			}
		});
		setSeriesVisible(0, mcAltPhaseLine.isSelected());

		mcPhaseMarker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(4, mcPhaseMarker.isSelected());
			}
		});
		setSeriesVisible(4, mcPhaseMarker.isSelected());

		mcAmplitudeMarker.setSelected(true);
		mcAmplitudeMarker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(3, mcAmplitudeMarker.isSelected());
			}
		});
		setSeriesVisible(3, mcAmplitudeMarker.isSelected());

		JMenuItem miPhaseEditing = new JMenuItem("Phase Editing");
		miPhaseEditing.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setPointEditVisible(true);
			}
		});
		
		JMenuItem miUpdateTrace = new JMenuItem("Update Trace");
		miUpdateTrace.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				// Recomputes the phase image points from the source data before notifying
				// listeners.
				updateImagePhaseSeries();
				fireRPMDataChange();				
			}
		});

		JCheckBoxMenuItem mcCineWindows = new JCheckBoxMenuItem("Cine Windows");
		JCheckBoxMenuItem mcCineWindowNrs = new JCheckBoxMenuItem("Cine Window Nrs");
		JCheckBoxMenuItem mcROIShadow = new JCheckBoxMenuItem("ROI Shadow");

		mcROIShadow.setSelected(true);
		mcROIShadow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setROIVisible(mcROIShadow.isSelected());
			}
		});
		setROIVisible(mcROIShadow.isSelected());
		
		mcCineWindows.setSelected(true);
		mcCineWindows.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setCineWindowsVisible(mcCineWindows.isSelected());
			}
		});
		setCineWindowsVisible(mcCineWindows.isSelected());

		mcCineWindowNrs.setSelected(true);
		mcCineWindowNrs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setCineWindowAnnotationsVisible(mcCineWindowNrs.isSelected());
			}
		});
		setCineWindowAnnotationsVisible(mcCineWindowNrs.isSelected());

		setSeriesVisible(0, mcAltPhaseLine.isSelected());

		mcPhaseMarker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(4, mcPhaseMarker.isSelected());
			}
		});
		setSeriesVisible(4, mcPhaseMarker.isSelected());

		mcAmplitudeMarker.setSelected(true);
		mcAmplitudeMarker.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setSeriesVisible(3, mcAmplitudeMarker.isSelected());
			}
		});
		setSeriesVisible(3, mcAmplitudeMarker.isSelected());

		mShowLines.add(mcPhaseLine);
		mShowLines.add(mcAmplitudeLine);
		mShowLines.add(mcAltPhaseLine);
		mShowPoints.add(mcPhasePoints);
		mShowPoints.add(mcAmplitudePoints);
		mShowPoints.add(mcAltPhasePoints);
		mShowMarkers.add(mcPhaseMarker);
		mShowMarkers.add(mcAmplitudeMarker);

		JMenu mAnnotations = new JMenu("Annotations");
		mAnnotations.add(mcCineWindows);
		mAnnotations.add(mcCineWindowNrs);
		mAnnotations.add(mcROIShadow);
		
		JMenu mSelection = new JMenu("Selection");

		JMenuItem miClear = new JMenuItem("Clear");
		// Only tells listeners to clear, with -1; this class does not change ct4dImg's selection
		// here.
		miClear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				fireCT4DSelect(-1);
			}
		});
		mSelection.add(miClear);
		
		JCheckBoxMenuItem mcExpertMode = new JCheckBoxMenuItem("Expert Mode");
		mcExpertMode.setSelected(bExpertMode);
		mcExpertMode.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				setExpertMode(mcExpertMode.isSelected());
			}
		});

		mEditing.add(miPhaseEditing);
		mEditing.add(miUpdateTrace);
		mEditing.add(mcExpertMode);

		jPopUpMenu.add(mShowLines);
		jPopUpMenu.add(mShowPoints);
		jPopUpMenu.add(mShowMarkers);
		jPopUpMenu.add(mAnnotations);
		jPopUpMenu.add(mEditing);
		jPopUpMenu.add(mSelection);
		jPopUpMenu.add(mPlot);
	}


	/**
	 * Creates the chart panel with preferred size iSizeX by iSizeY, a minimum draw size of a tenth
	 * and a maximum draw size of ten times that (100 gives 10 and 1000), and hooks this object's
	 * mouse and key handlers.
	 */
	public void Graph(int iSizeX, int iSizeY) {
		cp = new ChartPanel(chart, iSizeX, iSizeY, iSizeX / 10, iSizeY / 10,
				iSizeX * 10, iSizeY * 10, true, true, true, true, true, true);

		cp.setBounds(-3, -2, iSizeX + 7, iSizeY + 3);
		cp.setBorder(null);
		cp.setBackground(Color.white);
		cp.setVisible(true);

		cp.addChartMouseListener(this);
		cp.addKeyListener(this);

		// The custom menu replaces the panel's default popup, whose items end up in the Plot
		// submenu.
		initPopUpMenu();
		cp.setPopupMenu(jPopUpMenu);
	}

	/**
	 * Shows or hides, through alpha, every background domain marker, which covers cine windows,
	 * added time windows and the couch or VRT range marker, then re-sends the current slice-group
	 * selection to listeners. getDomainMarkers can return null when no marker exists.
	 */
	public void setCineWindowsVisible(boolean bVisible) {
		Collection cl = plot.getDomainMarkers(0, Layer.BACKGROUND);
		if (cl == null) {
			return;
		}
		IntervalMarker[] im = (IntervalMarker[]) cl
				.toArray(new IntervalMarker[0]);
		if (im == null) {
			return;
		}
		if (bVisible) {
			for (int i = 0; i < im.length; i++) {
				im[i].setAlpha(1.0f);
			}
		} else {
			for (int i = 0; i < im.length; i++) {
				im[i].setAlpha(0.0f);
			}

		}
		fireCT4DSelect(ct4dImg.getSelectedSliceGroup());
	}

	/**
	 * Zooms to couch positions i1 through i2 and shades them: i is the first acquisition of i1 and
	 * i_Last_Of_Couch_Pos the last of i2, both indices into series5. Each end becomes a fraction
	 * of the current axis range, widened by 0.05. With 4 acquisitions per window, i1 2 and i2 3
	 * give indices 8 and 15; on an axis from 0 to 1000 with those points at 200 and 400, the zoom
	 * runs from 0.15 to 0.45. Always returns 0.
	 */
	public int setStartStop(int i1, int i2) {
		int i = i1 * ct4dImg.getAcquistionsPerCineWindow();

		int i_Last_Of_Couch_Pos = (i2 + 1)
				* ct4dImg.getAcquistionsPerCineWindow() - 1;

		this.plot.zoomDomainAxes((series5.getX(i).doubleValue() - plot
				.getDomainAxis().getLowerBound())
				/ (plot.getDomainAxis().getUpperBound() - plot.getDomainAxis()
						.getLowerBound())
				- 0.05, (series5.getX(i_Last_Of_Couch_Pos).doubleValue() - plot
				.getDomainAxis().getLowerBound())
				/ (plot.getDomainAxis().getUpperBound() - plot.getDomainAxis()
						.getLowerBound())
				+ 0.05, null, null);

		IntervalMarker mark = new IntervalMarker(series5.getX(i)
				.doubleValue(), series5.getX(i_Last_Of_Couch_Pos)
				.doubleValue());

		mark.setPaint(new Color(1.0f, 1.0f, 0.0f, 0.2f));
		// Only one range marker is kept: the new one replaces the previous couch or VRT marker.
		this.plot.removeDomainMarker(rangeMarker, Layer.BACKGROUND);
		this.plot.addDomainMarker(mark, Layer.BACKGROUND);
		rangeMarker = mark;
		return 0;

	}

	/**
	 * Shades the time span between serAmplitude samples i1 and i2 in blue, using the same single
	 * slot as the couch range marker. Always returns 0.
	 */
	public int setVRT(int i1, int i2) {
		IntervalMarker mark2 = new IntervalMarker(serAmplitude.getX(i1)
				.doubleValue(), serAmplitude.getX(i2).doubleValue());
		mark2.setPaint(new Color(.4f, .4f, 1.0f, 0.2f));
		this.plot.removeDomainMarker(rangeMarker, Layer.BACKGROUND);
		this.plot.addDomainMarker(mark2, Layer.BACKGROUND);
		rangeMarker = mark2;
		return 0;
	}

	/**
	 * Rescales both phase curves from the old avAmp and PTP to the new ones by y' = (y - avAmp) /
	 * PTP * newPTP + newAvAmp; with old values 2 and 2 and new values 5 and 4, y = 3 becomes 7.
	 * The fields change only after the loop because the loop still needs the old values.
	 */
	public void UpdatePTPAndAv(double newPTP, double newAvAmp) {
		for (int i = 0; i < this.seriesSize; i++) {
			serPhaseOL.update(xData[i],
					((serPhaseOL.getY(i).doubleValue() - avAmp) / PTP * newPTP)
							+ newAvAmp);
			serPhase.update(xData[i],
					((serPhase.getY(i).doubleValue() - avAmp) / PTP * newPTP)
							+ newAvAmp);
		}
		PTP = newPTP;
		avAmp = newAvAmp;
	}

	/**
	 * Appends the ramp form of each phase: avAmp + PTP/2 - PTP/(2π) * phase. With avAmp 2 and PTP
	 * 2, phase 0 gives 3, π gives 2, and just under 2π gives nearly 1.
	 */
	public XYSeries getOriginalPhaseSeries() {
		for (int i = 0; i < this.seriesSize; i++) {

			serPhaseOL.add(xData[i], avAmp + 0.5 * PTP + -0.5 * PTP / Math.PI
					* yData[i]);
			
			
		}
		return serPhaseOL;
	}

	/**
	 * The index is a dataset series position under renderer 1.
	 */
	public void setSeriesVisible(int iIndex, boolean bVisible) {
		XYItemRenderer xy = this.plot.getRenderer(1);
		xy.setSeriesVisible(iIndex, bVisible);
	}
	
	/**
	 * The index is a dataset2 series position under renderer 0.
	 */
	public void setSeriesVisibleImg(int iIndex, boolean bVisible) {
		XYItemRenderer xy = this.plot.getRenderer(0);
		xy.setSeriesVisible(iIndex, bVisible);
	}
	

	public XYSeries getAmplitudeSeries() {
		for (int i = 0; i < this.seriesSize; i++) {
			this.serAmplitude.add(xData[i], zData[i]);

		}
		return this.serAmplitude;
	}

	/**
	 * Appends the triangle form: below π the value rises as avAmp - PTP/2 + PTP/π * phase, and
	 * from π on it falls as avAmp + 3PTP/2 - PTP/π * phase. With avAmp 2 and PTP 2, phase π/2
	 * gives 2, π gives 3, and 3π/2 gives 2 again.
	 */
	public XYSeries getPhaseSeries() {
		for (int i = 0; i < this.seriesSize; i++) {

			if (yData[i] < Math.PI) {
				this.serPhase.add(xData[i], avAmp + -0.5 * PTP + PTP / Math.PI
						* yData[i]);
			} else {
				this.serPhase.add(xData[i], avAmp + 1.5 * PTP - PTP / Math.PI
						* yData[i]);
			}
		}
		return this.serPhase;
	}

	/**
	 * Copies serPhase values where iTTLIn is 1 and adds null elsewhere, which leaves gaps in a
	 * line drawing; serPhase must already be filled.
	 */
	public XYSeries getTTLSeries() {

		for (int i = 0; i < this.seriesSize; i++) {

			if (this.iTTLIn[i] == 1) {
				this.series4.add(xData[i], this.serPhase.getY(i));
			} else {

				this.series4.add(xData[i], null);
			}
		}
		return series4;
	}

	public void addThisSeries(XYSeries s) {

		this.dataset.addSeries(s);

	}

	public void setColors() {


	}

	/**
	 * Refills the all-acquisition series from the simulator. The midpoint arrays are read as cine
	 * window count times acquisitions per window rows, flattened as ttlc * iAqPerCineWindow + i,
	 * with times multiplied by 1000 onto the chart's x axis. series5 takes the stored amplitude,
	 * series5p the ramp mapping and series5pn the triangle phase mapping.
	 */
	public void setImageSeries(CT4DSimulator fdctSim) {

		double[][] midScan = fdctSim.getMidScanPoints();
		double[][] midScanPhase = fdctSim.getMidScanPointsPhase();
		this.series5.clear();
		this.series5p.clear();
		this.series5pn.clear();
		for (int ttlc = 0; ttlc < fdctSim.oOptions.iCineWindowCount; ttlc++) {
			for (int i = 0; i < fdctSim.oOptions.iAqPerCineWindow; i++) {

				this.series5.add(
						midScan[ttlc * fdctSim.oOptions.iAqPerCineWindow + i][0] * 1000,
						midScan[ttlc * fdctSim.oOptions.iAqPerCineWindow + i][1]);
				this.series5p.add(
						midScanPhase[ttlc
								* fdctSim.oOptions.iAqPerCineWindow + i][0] * 1000,
						avAmp
								+ 0.5
								* PTP
								+ -0.5
								* PTP
								/ Math.PI
								* midScanPhase[ttlc
										* fdctSim.oOptions.iAqPerCineWindow + i][1]);


				if (midScanPhase[ttlc * fdctSim.oOptions.iAqPerCineWindow + i][1] < Math.PI) {
					this.series5pn
							.add(
									midScanPhase[ttlc
											* fdctSim.oOptions.iAqPerCineWindow
											+ i][0] * 1000,
									avAmp
											+ -0.5
											* PTP
											+ PTP
											/ Math.PI
											* midScanPhase[ttlc
													* fdctSim.oOptions.iAqPerCineWindow
													+ i][1]);
				} else {
					this.series5pn
							.add(
									midScanPhase[ttlc
											* fdctSim.oOptions.iAqPerCineWindow
											+ i][0] * 1000,
									avAmp
											+ 1.5
											* PTP
											- PTP
											/ Math.PI
											* midScanPhase[ttlc
													* fdctSim.oOptions.iAqPerCineWindow
													+ i][1]);
				}
			}
		}
	}

	/**
	 * Refills the picked-acquisition series with one point per couch position from ct4dImg, using
	 * the same three mappings as setImageSeries.
	 */
	public void setPickedImageSeries() {

		System.out.println(ct4dImg.getSelectedPhase());

		double[][] midScan = ct4dImg.getPickedMidScanPoints();
		double[][] midScanPhase = ct4dImg.getPickedMidScanPointsPhase();

		this.series6.clear();
		this.series6p.clear();
		this.series6pn.clear();

		for (int ttlc = 0; ttlc < ct4dImg.getCouchPositionCount(); ttlc++) {
			
			this.series6.add(midScan[ttlc][0] * 1000, midScan[ttlc][1]);

			this.series6p.add(midScanPhase[ttlc][0] * 1000, avAmp + 0.5 * PTP
					+ -0.5 * PTP / Math.PI * midScanPhase[ttlc][1]);

			if (midScanPhase[ttlc][1] < Math.PI) {

				this.series6pn.add(midScanPhase[ttlc][0] * 1000, avAmp + -0.5
						* PTP + PTP / Math.PI * midScanPhase[ttlc][1]);

			} else {

				this.series6pn.add(midScanPhase[ttlc][0] * 1000, avAmp + 1.5
						* PTP - PTP / Math.PI * midScanPhase[ttlc][1]);
			}
		}

	}

	/**
	 * Puts a point at each sample marked Z at avAmp - PTP/2 and at each sample marked P at avAmp;
	 * with avAmp 2 and PTP 2 these are 1 and 2. Rows of dRPMData are taken to line up with xData.
	 */
	public void setPZSeries(CT4DSimulator fdctSim) {
		this.seriesPZ.clear();

		for (int i = 0; i < fdctSim.dRPMData.size(); i++) {

			if (fdctSim.dRPMData.sMark[i].equals("Z")) {

				this.seriesPZ.add(xData[i], avAmp + -0.5 * PTP + 0.5 * PTP
						/ Math.PI * 0.0);
			}
			if (fdctSim.dRPMData.sMark[i].equals("P")) {

				this.seriesPZ.add(xData[i], avAmp + -0.5 * PTP + 0.5 * PTP
						/ Math.PI * Math.PI);

			}
		}
	}

	/**
	 * Recomputes only the phase forms of the picked and all-acquisition points from ct4dImg after
	 * the trace changed; the amplitude points in series5 and series6 are left alone. The
	 * all-acquisition loop uses the couch position count times the acquisitions per cine window
	 * from ct4dImg.
	 */
	public void updateImagePhaseSeries() {
		double[][] midScanPhase = ct4dImg.getPickedMidScanPointsPhase();
		
		this.series6p.clear();
		this.series6pn.clear();
		for (int ttlc = 0; ttlc < ct4dImg.getCouchPositionCount(); ttlc++) {
			this.series6p.add(midScanPhase[ttlc][0] * 1000, avAmp + 0.5 * PTP
					+ -0.5 * PTP / Math.PI * midScanPhase[ttlc][1]);
			if (midScanPhase[ttlc][1] < Math.PI) {

				this.series6pn.add(midScanPhase[ttlc][0] * 1000, avAmp + -0.5
						* PTP + PTP / Math.PI * midScanPhase[ttlc][1]);
			} else {
				this.series6pn.add(midScanPhase[ttlc][0] * 1000, avAmp + 1.5
						* PTP - PTP / Math.PI * midScanPhase[ttlc][1]);
			}

		}

		midScanPhase = ct4dImg.getMidScanPointsPhase();
		this.series5p.clear();
		this.series5pn.clear();
		for (int ttlc = 0; ttlc < ct4dImg.getCouchPositionCount(); ttlc++) {
			for (int i = 0; i < ct4dImg.getAcquistionsPerCineWindow(); i++) {
				this.series5p.add(
						midScanPhase[ttlc * ct4dImg.getAcquistionsPerCineWindow()
								+ i][0] * 1000,
						avAmp
								+ 0.5
								* PTP
								+ -0.5
								* PTP
								/ Math.PI
								* midScanPhase[ttlc
										* ct4dImg.getAcquistionsPerCineWindow()
										+ i][1]);


				if (midScanPhase[ttlc * ct4dImg.getAcquistionsPerCineWindow()
						+ i][1] < Math.PI) {
					this.series5pn
							.add(
									midScanPhase[ttlc
											* ct4dImg.getAcquistionsPerCineWindow()
											+ i][0] * 1000,
									avAmp
											+ -0.5
											* PTP
											+ PTP
											/ Math.PI
											* midScanPhase[ttlc
													* ct4dImg
															.getAcquistionsPerCineWindow()
													+ i][1]);
				} else {
					this.series5pn
							.add(
									midScanPhase[ttlc
											* ct4dImg.getAcquistionsPerCineWindow()
											+ i][0] * 1000,
									avAmp
											+ 1.5
											* PTP
											- PTP
											/ Math.PI
											* midScanPhase[ttlc
													* ct4dImg.getAcquistionsPerCineWindow()
													+ i][1]);
				}
			}
		}

	}

	/**
	 * Marks the slice groups around the selection: rows 0, 1 and 2 of getInvolvedSlices are the
	 * previous, selected and next group. With no data it only greys every background marker and
	 * leaves the involved series as they were.
	 */
	public void setInvolved() {
		double[][] midScan = ct4dImg.getInvolvedSlices();
		if (midScan == null) {
			Collection cl = plot.getDomainMarkers(0, Layer.BACKGROUND);
			IntervalMarker[] im = (IntervalMarker[]) cl
					.toArray(new IntervalMarker[0]);
			for (int i = 0; i < im.length; i++) {
				im[i].setPaint(new Color(.3f, .3f, .3f, 0.1f));
			}
			return;
		} 
		this.serInvolvedPre.clear();
		this.serInvolvedPost.clear();
		this.serInvolved.clear();
		// The first group gets no previous point, and the test below gives the last group no next
		// point.
		if (ct4dImg.getSelectedSliceGroup() > 0) {
			this.serInvolvedPre.add(midScan[0][0] * 1000, midScan[0][1]);
		}
		this.serInvolved.add(midScan[1][0] * 1000, midScan[1][1]);
		

		Collection cl = plot.getDomainMarkers(0, Layer.BACKGROUND);
		
		if (cl != null) {
			IntervalMarker[] im = (IntervalMarker[]) cl
					.toArray(new IntervalMarker[0]);
			if (im != null) {
				// Greys every background marker, then reddens the one at the selected group's
				// position, which assumes the cine-window markers come first and in window order;
				// group 0 is not reddened because of the > 0 test.
				for (int i = 0; i < im.length; i++) {
					im[i].setPaint(new Color(.3f, .3f, .3f, 0.1f));
				}
				if (ct4dImg.getSelectedSliceGroup() > 0) {
					im[ct4dImg.getSelectedSliceGroup()].setPaint(new Color(
							1.0f, 0.0f, 0.0f, 0.1f));
				}
			} 
		}

		
		if (ct4dImg.getSelectedSliceGroup() < ct4dImg.getCouchPositionCount() - 1) {
			this.serInvolvedPost.add(midScan[2][0] * 1000, midScan[2][1]);
		}

		// Makes the three involved series visible again after the update.
		XYItemRenderer render = plot.getRenderer(0);
		render.setSeriesVisible(2, true);
		render.setSeriesVisible(3, true);
		render.setSeriesVisible(4, true);

	}

	public void setInvolvedVisible(boolean bVisible) {
		XYItemRenderer render = plot.getRenderer(0);
		render.setSeriesVisible(2, bVisible);
		render.setSeriesVisible(3, bVisible);
		render.setSeriesVisible(4, bVisible);

	}
	

	/**
	 * Draws a flat line across the whole trace at the chosen amplitude, from the first to the last
	 * RPM timestamp.
	 */
	public void setAmplitudeMarker(int iMarker, double[] dAmplitudeMarker) {
		this.series9.clear();
		this.series9.add(ct4dImg.getRPMData().dTimeStamp[0],
				dAmplitudeMarker[iMarker]);
		this.series9.add(ct4dImg.getRPMData().dTimeStamp[ct4dImg.getRPMData().iSize - 1],
				dAmplitudeMarker[iMarker]);
		XYItemRenderer render = plot.getRenderer(1);
		render.setSeriesPaint(3, new Color(1.0f, .5f, .5f, 1.0f));
	}

	/**
	 * Draws a flat line at the chosen phase using the ramp mapping avAmp + PTP/2 - phase *
	 * PTP/(2π); with avAmp 2 and PTP 2, phase π lands at 2.
	 */
	public void setPhaseMarker(int iMarker, double[] dPhaseMarker) {
		this.series10.clear();

		this.series10.add(ct4dImg.getRPMData().dTimeStamp[0], this.avAmp
				+ this.PTP / 2.0 - (dPhaseMarker[iMarker] * this.PTP)
				/ (2.0 * Math.PI));
		this.series10.add(ct4dImg.getRPMData().dTimeStamp[ct4dImg.getRPMData().iSize - 1], this.avAmp
				+ this.PTP / 2.0 - (dPhaseMarker[iMarker] * this.PTP)
				/ (2.0 * Math.PI));
		XYItemRenderer render = plot.getRenderer(1);
		render.setSeriesPaint(4, new Color(.5f, .5f, 1.0f, 1.0f));
	}

	public void setMarkers(int iMarker, double[] dPhaseMarker,
			double[] dAmplitudeMarker) {
		setPhaseMarker(iMarker, dPhaseMarker);
		setAmplitudeMarker(iMarker, dAmplitudeMarker);
	}

	public void removeThisSeries(XYSeries s) {

		this.dataset.removeSeries(s);
	}

	public void setPointEditVisible(boolean b) {
		if (b) {
			this.bPointEditVisible = true;
		} else {
			this.bPointEditVisible = false;
		}
	}

	public void setBPoint1(boolean b) {
		if (b) {
			this.bPoint1 = true;
		} else {
			this.bPoint1 = false;
		}
	}

	public void setBPoint2(boolean b) {
		if (b) {
			this.bPoint2 = true;
		} else {
			this.bPoint2 = false;
		}
	}


	/**
	 * Dispatches a click by state: the VRT range steps run first, then, outside edit mode, Ctrl or
	 * Shift selection and resorting, and in edit mode the point placement. Each branch converts
	 * the click from screen pixels to Java2D space and then, through the axes and the data area of
	 * the last render, into data coordinates.
	 */
	public void chartMouseClicked(ChartMouseEvent e) {
		System.out.println("Mouse Clicked");
		
		// Checked before state 1 so that the click which moves the state from 1 to 2 is not also
		// taken as the end click. It ends the selection, notifies listeners with both times and
		// moves to state 3.
		if (iVRTSelectState == 2) {

			int i = e.getTrigger().getX();
			int j = e.getTrigger().getY();
			Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
			XYPlot plot = this.cp.getChart().getXYPlot();
			Rectangle2D plotArea = this.cp.getChartRenderingInfo()
					.getPlotInfo().getDataArea();
			double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
					plotArea, this.plot.getDomainAxisEdge());
			double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
					plotArea, this.plot.getRangeAxisEdge());
			Point2D p2 = new Point2D.Double(xx, yy);
			// The closest sample is measured in data units over both axes, so time and amplitude
			// distances are added together.
			int iPos = RPMGraph.getClosestPointInSeries(serAmplitude, p2);
			iVRTEnd = iPos;
			setVRT(iVRTStart, iVRTEnd);
			fireSelectVRTStartStop(
					serAmplitude.getX(iVRTStart).doubleValue(),
					serAmplitude.getX(iVRTEnd).doubleValue());
			iVRTSelectState++;
		}
		
		if (iVRTSelectState == 1) {

			int i = e.getTrigger().getX();
			int j = e.getTrigger().getY();
			Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
			XYPlot plot = this.cp.getChart().getXYPlot();
			Rectangle2D plotArea = this.cp.getChartRenderingInfo()
					.getPlotInfo().getDataArea();
			double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
					plotArea, this.plot.getDomainAxisEdge());
			double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
					plotArea, this.plot.getRangeAxisEdge());
			Point2D p2 = new Point2D.Double(xx, yy);
			// The start click only stores the index; from here on, chartMouseMoved tracks the end.
			int iPos = RPMGraph.getClosestPointInSeries(serAmplitude, p2);
			iVRTStart = iPos;
			iVRTSelectState++;
		}
		
		
		// Selection branches: the modifier tests use getModifiersEx equality, so each fires only
		// when exactly that one key is held.
		if (!bPointEditVisible) {
			// Ctrl-click: select the slice group closest to the click
			if (e.getTrigger().getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
				int i = e.getTrigger().getX();
				int j = e.getTrigger().getY();
				Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
				XYPlot plot = this.cp.getChart().getXYPlot();
				Rectangle2D plotArea = this.cp.getChartRenderingInfo()
						.getPlotInfo().getDataArea();
				double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
						plotArea, this.plot.getDomainAxisEdge());
				double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
						plotArea, this.plot.getRangeAxisEdge());
				Point2D p2 = new Point2D.Double(xx, yy);
				// series6 has one point per couch position, so the point index is used directly as
				// the slice-group number.
				int iPos = RPMGraph.getClosestPointInSeries(series6, p2);
				ct4dImg.setSelectedSliceGroup(iPos);
				this.setInvolved();
				setInvolvedVisible(true);
				fireCT4DSelect(iPos);

			}

			// Shift-click without selection: pick a VRT time
			if ((ct4dImg.getSelectedSliceGroup() < 0)
					&& (e.getTrigger().getModifiersEx() == InputEvent.SHIFT_DOWN_MASK)) {
				int i = e.getTrigger().getX();
				int j = e.getTrigger().getY();
				Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
				XYPlot plot = this.cp.getChart().getXYPlot();
				Rectangle2D plotArea = this.cp.getChartRenderingInfo()
						.getPlotInfo().getDataArea();
				double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
						plotArea, this.plot.getDomainAxisEdge());
				double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
						plotArea, this.plot.getRangeAxisEdge());
				Point2D p2 = new Point2D.Double(xx, yy);
				int iPos = RPMGraph.getClosestPointInSeries(serAmplitude, p2);
				// Sample indices of serAmplitude line up with the RPM timestamps.
				fireSelectVRT(ct4dImg.getRPMData().dTimeStamp[iPos]);
			}
			// Shift-click with a selected slice group: resort it to the clicked acquisition
			if ((ct4dImg.getSelectedSliceGroup() >= 0)
					&& e.getTrigger().getModifiersEx() == InputEvent.SHIFT_DOWN_MASK) {


				int i = e.getTrigger().getX();
				int j = e.getTrigger().getY();
				System.out.println("x = " + i + ", y = " + j);
				Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
				XYPlot plot = this.cp.getChart().getXYPlot();
				Rectangle2D plotArea = this.cp.getChartRenderingInfo()
						.getPlotInfo().getDataArea();
				double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
						plotArea, this.plot.getDomainAxisEdge());
				double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
						plotArea, this.plot.getRangeAxisEdge());
				Point2D p2 = new Point2D.Double(xx, yy);
				System.out.println("p1 = " + xx + ", " + yy);

				int iPos = 0;
				
				// Expert mode searches every acquisition; otherwise the search covers only [g * n,
				// g * n + n) for selected group g and n acquisitions per window, so n 4 and g 2
				// give indices 8 to 11. If that range is empty, the ranged search returns 0.
				if (bExpertMode) {
					iPos = RPMGraph.getClosestPointInSeries(series5, p2);
					
				} else {
					iPos = RPMGraph.getClosestPointInSeries(series5, p2,
							ct4dImg.getSelectedSliceGroup()
									* ct4dImg.getAcquistionsPerCineWindow(),
							ct4dImg.getSelectedSliceGroup()
									* ct4dImg.getAcquistionsPerCineWindow()
									+ ct4dImg.getAcquistionsPerCineWindow());
				}   
				System.out.println("p1 = " + series5.getX(iPos) + ", "
						+ series5.getY(iPos));
				

				// The RST state is captured as text before and after the resort only when an undo
				// manager exists, and both texts go into one undo record.
				RSTUndoInfo rstUndoInf = new RSTUndoInfo();
				if (undoMan != null) {
					rstUndoInf.sRSTData = CT4DSorter.getRSTAsString(this.ct4dImg);
				}
				CT4DSorter.resortSingleSliceGr(ct4dImg.getSelectedPhase(),
						ct4dImg.getSelectedSliceGroup(), iPos, this.ct4dImg);
				
				if (undoMan != null) {
					rstUndoInf.sRedoRSTData = CT4DSorter.getRSTAsString(ct4dImg);
					if (undoMan != null) {
						undoMan.addUndoData(UndoManager.UNDO_RST_CHANGED, rstUndoInf);
					}
				}

				fireResortChange();
				
			}

		}

		// Edit mode: a Ctrl-click with no edit running fixes the anchor, plain clicks alternate
		// peak and trough points, and the next Ctrl-click writes the final segment and leaves the
		// mode.
		if (this.bPointEditVisible) {
			int i = e.getTrigger().getX();
			int j = e.getTrigger().getY();
			System.out.println("x = " + i + ", y = " + j);
			Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
			XYPlot plot = this.cp.getChart().getXYPlot();
			Rectangle2D plotArea = this.cp.getChartRenderingInfo()
					.getPlotInfo().getDataArea();
			double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
					plotArea, this.plot.getDomainAxisEdge());
			double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
					plotArea, this.plot.getRangeAxisEdge());
			Point2D p3 = new Point2D.Double(xx, yy);

			// Tested against getModifiers(); the branch below needs every bit of LEFT_CTRL_MASK to
			// be set.
			int LEFT_CTRL_MASK = 18;
			int LEFT_SHIFT_MASK = 17;
			
			
			if (((e.getTrigger().getModifiers() & LEFT_CTRL_MASK) == LEFT_CTRL_MASK)) {
				if (start) {
					cp.requestFocus();
					rpmChangeInfo = new RPMUndoInfo();
					
					// iStartPoint is one past the anchor because addStartToNextOld stores old
					// phases from i1 + 1, so undo data and dPhase positions line up.
					int iPos = RPMGraph.getClosestPointInSeries(serPhase, p3);
					rpmChangeInfo.iStartPoint = iPos + 1;
					indexMin = iPos;
					
					xx1 = serPhase.getX(iPos).doubleValue();
					yy1 = serPhase.getY(iPos).doubleValue();
					latestMin = new Point2D.Double(xx1, yy1);
					System.out.println("Start = " + xx1 + ", " + yy1);
					start = false;
					// Two copies: the first is the fixed anchor, the second the movable end that
					// mouse moves and clicks replace.
					series11.add(xx1, yy1);
					series11.add(xx1, yy1);
					bStartPoint = true;

					// On the ramp, values at or below avAmp mean a phase of π or more, so the next
					// point is a trough; otherwise it is a peak.
					if (serPhaseOL.getY(iPos).doubleValue() <= avAmp) {
						nextMax = false;
					} else {
						nextMax = true;
					}
				} else {
					
					// More than two preview items means at least one point was placed after the
					// anchor; with fewer, the Ctrl-click just leaves edit mode without changing
					// data.
					if (series11.getItemCount() > 2) {
				
						int iPos = RPMGraph.getClosestPointInSeries(serPhase, p3);
						
						indexEnd = iPos;
						// on the wrong side: the sample closest to the last preview point
						Point2D pLast = new Point2D.Double(series11.getX(series11.getItemCount() - 1).doubleValue(),
								series11.getY(series11.getItemCount() - 1).doubleValue());
						// If the closest sample lies on the wrong side of avAmp for the expected
						// next point, the end falls back to the sample closest to the last preview
						// point.
						if (nextMax) {
							if (serPhaseOL.getY(iPos).doubleValue() < avAmp) {
								iPos = RPMGraph.getClosestPointInSeries(serPhase, pLast);
								indexEnd = iPos;
							}
						} else if (serPhaseOL.getY(iPos).doubleValue() > avAmp) {
							iPos = RPMGraph.getClosestPointInSeries(serPhase, pLast);
							indexEnd = iPos;
						}
						xx2 = serPhase.getX(iPos).doubleValue();
						yy2 = serPhase.getY(iPos).doubleValue();
						ender = new Point2D.Double(xx2, yy2);
						System.out.println("End = " + xx2 + ", " + yy2);
						// The end keeps its own stored phase, so the last ramp joins the unedited
						// trace there.
						Point2D enderOrig = new Point2D.Double(serPhaseOL.getX(
								iPos).doubleValue(), ct4dImg.getRPMData().dPhase[iPos]);
						Point2D p5 = new Point2D.Double(serPhaseOL.getX(indexMax)
								.doubleValue(), Math.PI);
						Point2D p6 = new Point2D.Double(serPhaseOL.getX(indexMax)
								.doubleValue(), 0.0);
						
						// Old phases must be saved before updateStartToNextOrig overwrites them;
						// the chart triangle and the dPhase ramp cover indexMax to indexEnd
						// inclusive.
						addStartToNextOld(latestMax, ender, indexMax, indexEnd);
						updateStartToNext(latestMax, ender, indexMax, indexEnd);
						// After a peak the final ramp starts at π; after a trough it starts at 0
						// from the last point, beginning a new cycle.
						if (lastMax) {
							updateStartToNextOrig(p5, enderOrig, indexMax, indexEnd);
						} else {
							updateStartToNextOrig(p6, enderOrig, indexMax, indexEnd);
						}
						// redo data: the edited phases at the places of the undo data
						rpmChangeInfo.dRedoData.clear();
						for (int k = 0; k < rpmChangeInfo.dData.size(); k++)
							rpmChangeInfo.dRedoData.add(ct4dImg.getRPMData().dPhase[rpmChangeInfo.iStartPoint + k]);
						// The record is stored only when an undo manager exists; the data stays
						// changed either way.
						if (undoMan != null) {
							undoMan.addUndoData(UndoManager.UNDO_RPM_CHANGED, rpmChangeInfo);
						}
						updateImagePhaseSeries();
						fireRPMDataChange();
					} 
						// Runs whether or not data was written, resetting the mode for the next
						// edit.
						this.bPointEditVisible = false;
						this.start = true;
						series11.clear();
				}
			} else if (nextMax) {
				if (!start) {
					
					int iPos = RPMGraph.getClosestPointInSeries(serPhase, p3);
					indexMax = iPos;
					p3.setLocation(p3.getX(), avAmp + 0.5 * PTP);
					latestMax = p3;
					Point2D p4 = new Point2D.Double(serPhaseOL.getX(indexMax)
							.doubleValue(), Math.PI);
					Point2D p8 = new Point2D.Double(serPhaseOL.getX(indexMin)
							.doubleValue(), 0.0);
					series11.remove(series11.getItemCount() - 1);
					series11.add(latestMax.getX(), latestMax.getY());
					series11.add(latestMax.getX(), latestMax.getY());
					System.out.println("Local Point = " + p3.getX() + ", "
							+ p3.getY());
					Point2D p5 = null;
					// The first segment starts at the anchor's stored phase; later segments, which
					// follow a trough, start at 0.
					if (bStartPoint) {
						p5 = new Point2D.Double(serPhaseOL.getX(indexMin)
								.doubleValue(), ct4dImg.getRPMData().dPhase[indexMin]);
					}
					addStartToNextOld(latestMin, latestMax, indexMin, indexMax);
					updateStartToNext(latestMin, latestMax, indexMin, indexMax);
					if (bStartPoint) {
						updateStartToNextOrig(p5, p4, indexMin, indexMax);
					} else {
						updateStartToNextOrig(p8, p4, indexMin, indexMax);
					}
					// The new point becomes the start of the next segment, and the next click
					// expects a trough.
					latestMin = latestMax;
					indexMin = indexMax;
					lastMax = true;
					bStartPoint = false;
					nextMax = false;
				}
			} else {
				// Plain click expecting a trough: snaps to avAmp - PTP/2 and ramps dPhase up to
				// 2π, from π or, on the first segment, from the anchor phase.
				if (!start) {
					int iPos = RPMGraph.getClosestPointInSeries(serPhase, p3);
					indexMax = iPos;
					p3.setLocation(p3.getX(), avAmp - 0.5 * PTP);
					latestMax = p3;
					Point2D p4 = new Point2D.Double(serPhaseOL.getX(indexMax)
							.doubleValue(), 2.0 * Math.PI);
					Point2D p5 = new Point2D.Double(serPhaseOL.getX(indexMin)
							.doubleValue(), Math.PI);
					if (bStartPoint) {
						p5 = new Point2D.Double(serPhaseOL.getX(indexMin)
								.doubleValue(), ct4dImg.getRPMData().dPhase[indexMin]);
					}					
					series11.remove(series11.getItemCount() - 1);
					series11.add(p3.getX(), p3.getY());
					series11.add(p3.getX(), p3.getY());
					System.out.println("Local Point = " + p3.getX() + ", "
							+ p3.getY());
					addStartToNextOld(latestMin, latestMax, indexMin, indexMax);
					updateStartToNext(latestMin, latestMax, indexMin, indexMax);
					updateStartToNextOrig(p5, p4, indexMin, indexMax);
					latestMin = latestMax;
					indexMin = indexMax;
					lastMax = false;
					bStartPoint = false;
					nextMax = true;
				}
			}
		}
	}


	/**
	 * Keeps the moving end of the edit preview and the VRT range in step with the cursor.
	 */
	public void chartMouseMoved(ChartMouseEvent e) {

		System.out.println("Mouse Moved");
		
		// While waiting for the end click, redraws the VRT range up to the sample under the
		// cursor.
		if (iVRTSelectState == 2) {

			int i = e.getTrigger().getX();
			int j = e.getTrigger().getY();
			Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
			XYPlot plot = this.cp.getChart().getXYPlot();
			Rectangle2D plotArea = this.cp.getChartRenderingInfo().getPlotInfo().getDataArea();
			double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
					plotArea, this.plot.getDomainAxisEdge());
			double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
					plotArea, this.plot.getRangeAxisEdge());
			Point2D p2 = new Point2D.Double(xx, yy);
			int iPos = RPMGraph.getClosestPointInSeries(serAmplitude, p2);
			iVRTEnd = iPos;
			setVRT(iVRTStart, iVRTEnd);
		}
		
		
		if (this.bPointEditVisible) {

			int i = e.getTrigger().getX();
			int j = e.getTrigger().getY();
			Point2D p = this.cp.translateScreenToJava2D(new Point(i, j));
			XYPlot plot = this.cp.getChart().getXYPlot();
			Rectangle2D plotArea = this.cp.getChartRenderingInfo()
					.getPlotInfo().getDataArea();
			double xx = this.plot.getDomainAxis().java2DToValue(p.getX(),
					plotArea, this.plot.getDomainAxisEdge());
			double yy = this.plot.getRangeAxis().java2DToValue(p.getY(),
					plotArea, this.plot.getRangeAxisEdge());
			Point2D p3 = new Point2D.Double(xx, yy);

			if (!start) {

				// getItemCount() - 2 is the last fixed point; the preview follows only to its
				// right.
				if (series11.getX(series11.getItemCount() - 2).doubleValue() < xx) {

					// With Ctrl held, the preview snaps to the closest serPhase sample, and it
					// stays where it was if that sample lies on the wrong side of avAmp for the
					// expected point.
					if ((e.getTrigger().getModifiersEx() & InputEvent.CTRL_DOWN_MASK) == InputEvent.CTRL_DOWN_MASK) {
						int iPos = RPMGraph
								.getClosestPointInSeries(serPhase, p3);

						if (nextMax) {
							if (serPhaseOL.getY(iPos).doubleValue() < avAmp) {
								return;
							}
						} else {
							if (serPhaseOL.getY(iPos).doubleValue() > avAmp) {
								return;
							}
						}
						series11.remove(series11.getItemCount() - 1);
						series11.add(serPhase.getX(iPos).doubleValue(), serPhase
								.getY(iPos).doubleValue());

					} else if (nextMax) {
						int iPos = RPMGraph
								.getClosestPointInSeries(serPhase, p3);

						series11.remove(series11.getItemCount() - 1);
						series11.add(p3.getX(), avAmp + 0.5 * PTP);
					} else {
						series11.remove(series11.getItemCount() - 1);
						series11.add(p3.getX(), avAmp - 0.5 * PTP);
					}
				}
			}
		}

	}

	public void storePoint(Point p, int i) {

	}

	/**
	 * Overwrites serPhase values from index i1 to i2 inclusive with the straight line through p1
	 * and p2 at each sample's time; with p1 (0, 1) and p2 (10, 3), a sample at time 5 gets 2.
	 */
	public void updateStartToNext(Point2D p1, Point2D p2, int i1, int i2) {
		double x0 = p1.getX();
		double y0 = p1.getY();
		double x1 = p2.getX();
		double y1 = p2.getY();
		for (int i = i1; i < i2 + 1; i++) {
			double x = serPhase.getX(i).doubleValue();
			double y = y0 + (x - x0) * ((y1 - y0) / (x1 - x0));
			serPhase.update(x, y);
		}
	}

	/**
	 * dBaseLine needs at least seriesSize entries, matched to xData by index; correctWithBaseLine
	 * reads this series.
	 */
	public void addBaseLine(ArrayList<Double> dBaseLine) {
		this.series12.clear();
		for (int i = 0; i < this.seriesSize; i++) {
			this.series12.add(xData[i], dBaseLine.get(i));
		}
	}

	/**
	 * Puts the TTL flags into series13, the same series that addLocalMinMax fills.
	 */
	public void addTTLIn() {
		this.series13.clear();
		for (int i = 0; i < this.seriesSize; i++) {
			this.series13.add(xData[i], iTTLIn[i]);
		}

	}

	/**
	 * Shows or hides the ROI shades by changing paint alpha; does nothing before addROI has made
	 * both.
	 */
	public void setROIVisible(boolean bVisible) {
		if ((roiMarker1 != null) && (roiMarker2 != null)) {
			if (bVisible) {
				roiMarker1.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.5f));
				roiMarker2.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.5f));
				
			} else {
				roiMarker1.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.0f));
				roiMarker2.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.0f));
				
			}
		}
	}
	
	
	
	/**
	 * Shades the cine windows outside the ROI. The left shade runs from the first window's start
	 * to the first involved window's start with both ends moved 1000 earlier; the right shade runs
	 * from the last involved window's stop to the last window's stop with both ends moved 1000
	 * later, times being scaled by 1000. With the first window at 0 and the first involved window
	 * at 5, the left shade covers -1000 to 4000. Old shades are removed first.
	 */
	public void addROI(CT4DEditableImageSource ct4dImg) {
		if (ct4dImg.getROI() == null) {
			return;
		}
		
		RPMData rpmDat = ct4dImg.getRPMData();
		if ((roiMarker1 != null) && (roiMarker2 != null)) {
			plot.removeDomainMarker(roiMarker1, Layer.FOREGROUND);
			plot.removeDomainMarker(roiMarker2, Layer.FOREGROUND);
		}
		
		// Skips drawing when the sum of the first and last involved indices is negative.
		if (((ct4dImg.getROI().getLastInvolved()) + ct4dImg.getROI().getFirstInvolved()) >= 0) {
			roiMarker1 = new IntervalMarker(rpmDat
					.getCineWindows().get(0).getStartTime() * 1000 - 1000,
					rpmDat.getCineWindows().get(
							ct4dImg.getROI().getFirstInvolved()).getStartTime() * 1000 - 1000
					);

			roiMarker2 = new IntervalMarker(rpmDat.getCineWindows()
					.get(ct4dImg.getROI().getLastInvolved())
					.getStopTime() * 1000 + 1000, 
					rpmDat.getCineWindows().get(
							rpmDat.getCineWindows().size() - 1).getStopTime() * 1000 + 1000);

			roiMarker1.setOutlinePaint(new Color(.0f, .0f, 0.0f, 0.0f));
			roiMarker2.setOutlinePaint(new Color(.0f, .0f, 0.0f, 0.0f));

			roiMarker1.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.5f));
			roiMarker2.setPaint(new Color(0.0f, 0.0f, 0.0f, 0.5f));


			plot.addDomainMarker(roiMarker1, Layer.FOREGROUND);
			plot.addDomainMarker(roiMarker2, Layer.FOREGROUND);
		}
		
	}

	/**
	 * dMin goes into series13 and dMax into series14, each needing seriesSize entries.
	 */
	public void addLocalMinMax(ArrayList<Double> dMin, ArrayList<Double> dMax) {
		this.series13.clear();
		this.series14.clear();
		for (int i = 0; i < this.seriesSize; i++) {
			this.series13.add(xData[i], dMin.get(i));
			this.series14.add(xData[i], dMax.get(i));
		}
	}

	/**
	 * Rebuilds the amplitude as z - baseline + avAmp, which needs series12 from addBaseLine; z 5,
	 * baseline 4 and avAmp 2 give 3.
	 */
	public void correctWithBaseLine() {
		serAmplitude.clear();
		for (int i = 0; i < this.seriesSize; i++) {
			this.serAmplitude.add(xData[i], zData[i]
					- this.series12.getY(i).doubleValue() + this.avAmp);
		}
	}

	/**
	 * Starts a new VRT range selection; the next click sets the start.
	 */
	void setVRTSelectStart() {
		iVRTSelectState = 1;
	}
	
	
	/**
	 * Writes the saved phases back into dPhase from iStartPoint onward and recomputes both phase
	 * curves with the ramp and triangle mappings before notifying listeners.
	 */
	void undoRPMChange(RPMUndoInfo rci) {
		for (int i = 0; i < rci.dData.size(); i++) {
			ct4dImg.getRPMData().dPhase[rci.iStartPoint + i] = rci.dData.get(i).doubleValue();
			serPhaseOL.update(xData[rci.iStartPoint + i], avAmp + 0.5
							* PTP + -0.5 * PTP
							/ Math.PI * ct4dImg.getRPMData().dPhase[rci.iStartPoint + i]);
			
			
			
			
			if (ct4dImg.getRPMData().dPhase[rci.iStartPoint + i] < Math.PI) {
				serPhase.update(xData[rci.iStartPoint + i],
						avAmp + -0.5 * PTP + PTP
								/ Math.PI * ct4dImg.getRPMData().dPhase[rci.iStartPoint + i]);
			} else {
				serPhase.update(xData[rci.iStartPoint + i], avAmp + 1.5
						* PTP - PTP / Math.PI * ct4dImg.getRPMData().dPhase[rci.iStartPoint + i]);
			}
		}
		fireRPMDataChange();
	}
	
	
	/**
	 * Works like undoRPMChange but uses the values recorded after the edit.
	 */
	void redoRPMChange(RPMUndoInfo rci) {
		RPMData rpmDat = ct4dImg.getRPMData();
				
		for (int i = 0; i < rci.dRedoData.size(); i++) {
			
			rpmDat.dPhase[rci.iStartPoint + i] = rci.dRedoData.get(i).doubleValue();
			serPhaseOL.update(xData[rci.iStartPoint + i], avAmp + 0.5
							* PTP + -0.5 * PTP
							/ Math.PI * rpmDat.dPhase[rci.iStartPoint + i]);
			
			
			if (rpmDat.dPhase[rci.iStartPoint + i] < Math.PI) {
				serPhase.update(xData[rci.iStartPoint + i],
						avAmp + -0.5 * PTP + PTP
								/ Math.PI * rpmDat.dPhase[rci.iStartPoint + i]);
			} else {
				serPhase.update(xData[rci.iStartPoint + i], avAmp + 1.5
						* PTP - PTP / Math.PI * rpmDat.dPhase[rci.iStartPoint + i]);
			}
		}
		fireRPMDataChange();
	}
		
	

	/**
	 * Adds one grey background marker per cine window, with times scaled by 1000 and an invisible
	 * outline.
	 */
	public void setCineWindows(RPMData rpmDat) {
		for (int i = 0; i < rpmDat.getCineWindows().size(); i++) {
			IntervalMarker im = new IntervalMarker(rpmDat.getCineWindows()
					.get(i).getStartTime() * 1000, rpmDat
					.getCineWindows().get(i).getStopTime() * 1000);

			im.setPaint(new Color(.3f, .3f, .3f, 0.1f));
			im.setOutlinePaint(new Color(.3f, .3f, .3f, 0.0f));

			plot.addDomainMarker(im, Layer.BACKGROUND);
		}
	}

	/**
	 * Adds a bold label i + 1 at the middle of each cine window, three units below the range axis
	 * upper bound as read now, so later range changes do not move the labels.
	 */
	public void setCineWindowAnnotations(RPMData rpmDat) {
		for (int i = 0; i < rpmDat.getCineWindows().size(); i++) {
			int iTextSize = 15;
			Font ft = new Font("Helvetica", Font.BOLD, iTextSize);
			ValueAxis da = this.plot.getDomainAxis();
			ValueAxis ra = this.plot.getRangeAxis();
			XYTextAnnotation xyt = new XYTextAnnotation(String.format("%d", i + 1),
					(rpmDat.getCineWindows().get(i)
							.getStartTime()
							+ rpmDat.getCineWindows().get(
									i).getTimeLength() / 2.0) * 1000,
					ra.getUpperBound() - 3);

			xyt.setFont(ft);
			xyt.setPaint(new Color(.0f, .0f, 0.0f, 0.5f));
			this.plot.addAnnotation(xyt);
			xyAnnotations.add(xyt);
		}
	}

	/**
	 * Clears every plot annotation and, when visible, re-adds the stored cine-window labels.
	 */
	public void setCineWindowAnnotationsVisible(boolean bVisible) {
		this.plot.clearAnnotations();
		if (bVisible) {
			Iterator<XYAnnotation> it = xyAnnotations.iterator();
			while (it.hasNext()) {
				this.plot.addAnnotation(it.next());
			}
		}
	}

	/**
	 * Adds a blue background marker per time window; these count as background markers for
	 * setCineWindowsVisible and setInvolved as well.
	 */
	public void addTimeWindows(ArrayList<TimeWindow> tw) {
		for (int i = 0; i < tw.size(); i++) {
			IntervalMarker im = new IntervalMarker(tw.get(i).getStartTime() * 1000,
					tw.get(i).getStopTime() * 1000);

			im.setPaint(new Color(.0f, .0f, 0.6f, 0.1f));

			plot.addDomainMarker(im, Layer.BACKGROUND);
		}
	}

	/**
	 * Appends the current dPhase values from i1 + 1 to i2 to the undo record; p1 and p2 are not
	 * read.
	 */
	public void addStartToNextOld(Point2D p1, Point2D p2, int i1, int i2) {
		RPMData rpmDat = ct4dImg.getRPMData();
		for (int i = i1 + 1; i < i2 + 1; i++) {
			rpmChangeInfo.dData.add(new Double(rpmDat.dPhase[i]));
		}
	}

	/**
	 * Interpolates dPhase linearly from p1 to p2 over samples i1 to i2 inclusive, with x as sample
	 * time and y as phase. It writes the result to dPhase, yData and the serPhaseOL ramp and also
	 * adds it to the redo list. With p1 (0, π) and p2 (10, 2π), a sample at time 5 gets 3π/2.
	 */
	public void updateStartToNextOrig(Point2D p1, Point2D p2, int i1, int i2) {
		double x0 = p1.getX();
		double y0 = p1.getY();
		double X1 = p2.getX();
		double Y1 = p2.getY();
		for (int i = i1; i < i2 + 1; i++) {
			double x = serPhaseOL.getX(i).doubleValue();
			double y = y0
					+ (x - x0) * ((Y1 - y0) / (X1 - x0));

			ct4dImg.getRPMData().dPhase[i] = y;
			yData[i] = y;
			serPhaseOL.update(x, avAmp + 0.5
					* PTP + -0.5 * PTP
					/ Math.PI * ct4dImg.getRPMData().dPhase[i]);
			rpmChangeInfo.dRedoData.add(Double.valueOf(ct4dImg.getRPMData().dPhase[i]));

		}
	}


	/**
	 * Interpolates between (xx1, yy1) and (xx2, yy2) from i1 up to but not including i2, storing
	 * each result in both serPhase and dPhase, then notifies listeners.
	 */
	public void updatePoints(int i1, int i2) {

		for (int i = i1; i < i2; i++) {

			double x = serPhase.getX(i).doubleValue();
			double y = yy1 + (x - xx1) * ((yy2 - yy1) / (xx2 - xx1));
			serPhase.update(x, y);
			ct4dImg.getRPMData().dPhase[i] = y;
		}
		fireRPMDataChange();
	}

	/**
	 * Returns the index of the item nearest to pPoint by Euclidean distance in data units; ties
	 * keep the earliest item, and an empty series gives 0.
	 */
	public static int getClosestPointInSeries(XYSeries xySeries, Point2D pPoint) {
		double dDist = 9.99999999E08;
		int iRetVal = 0;
		for (int i = 0; i < xySeries.getItemCount(); i++) {
			double dTempDist = Math
					.sqrt(Math.pow(xySeries.getX(i).doubleValue()
							- pPoint.getX(), 2)
							+ Math.pow(xySeries.getY(i).doubleValue()
									- pPoint.getY(), 2));
			if (dDist > dTempDist) {
				iRetVal = i;
				dDist = dTempDist;
			}
		}
		return iRetVal;
	}

	/**
	 * Runs the same search limited to indices from iStart up to iStop, exclusive, and below the
	 * item count; returns 0 when no index is checked.
	 */
	public static int getClosestPointInSeries(XYSeries xySeries,
			Point2D pPoint, int iStart, int iStop) {
		double dDist = 9.99999999E08;
		int iRetVal = 0;
		for (int i = iStart; (i < xySeries.getItemCount()) && (i < iStop); i++) {
			double dTempDist = Math
					.sqrt(Math.pow(xySeries.getX(i).doubleValue()
							- pPoint.getX(), 2)
							+ Math.pow(xySeries.getY(i).doubleValue()
									- pPoint.getY(), 2));
			if (dDist > dTempDist) {
				iRetVal = i;
				dDist = dTempDist;
			}
		}
		return iRetVal;
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {

	}

	/**
	 * Sends a slice-group selection, or -1 to clear, to each listener.
	 */
	void fireCT4DSelect(int iSelect) {
		for (int i = 0; i < ct4dListeners.size(); i++) {
			ct4dListeners.get(i).ct4dSelectChange(iSelect);
		}
	}

	void fireRPMDataChange() {
		for (int i = 0; i < ct4dListeners.size(); i++) {
			ct4dListeners.get(i).ct4dRPMDataChange();
		}
	}

	void fireResortChange() {
		for (int i = 0; i < ct4dListeners.size(); i++) {
			ct4dListeners.get(i).ct4dResortChange();
		}
	}

	void fireSelectVRT(double dRPMTime) {
		for (int i = 0; i < ct4dListeners.size(); i++) {
			ct4dListeners.get(i).ct4dSelectVRT(dRPMTime);
		}
	}
	
	void fireSelectVRTStartStop(double dRPMStart, double dRPMEnd) {
		for (int i = 0; i < ct4dListeners.size(); i++) {
			ct4dListeners.get(i).ct4dSelectVRTStartStop(dRPMStart, dRPMEnd);
		}
	}

}
