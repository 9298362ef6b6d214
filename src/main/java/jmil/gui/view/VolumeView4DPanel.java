/*
 * Shows one cut plane of a phased CT image as a grayscale picture and lets the user pick, step
 * through or play its phases. The constructors store the image source and then build a phase
 * slider and a Play/Stop button. Slider moves, play-thread callbacks and the popup "Select Phase"
 * items each set the source's selected phase and call updateImage. prepareImageData turns the raw
 * samples into a grayscale image through the window center and size, then renders overlays.
 * Listeners are kept locally as well so that panels made by addNewToParent get the same ones.
 */
package jmil.gui.view;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import jmil.ct4d.CT4DImageSource;
import jmil.ct4d.CT4DListener;
import jmil.ct4d.animate.CT4DPlayListener;
import jmil.ct4d.animate.CT4DPlayThread;
import jmil.gui.dialogs.ErrorDialog;
import jmil.utils.JMILException;

/**
 * A view of a CT4D image, rendering a single cut-plane view
 */
@SuppressWarnings("serial")
public class VolumeView4DPanel extends VolumeViewPanel implements CT4DListener, CT4DPlayListener {
	/**
	 * Holds the same listeners given to the superclass, so addNewToParent can copy them to a new
	 * panel.
	 */
	ArrayList<CT4DListener> ct4dListeners = new ArrayList<CT4DListener>();
	CT4DImageSource ctImg;
	/**
	 * Stays null until Play is first pressed; Stop reuses whichever thread was started last.
	 */
	CT4DPlayThread ct4dPlayThread = null;
	final JSlider slide = new JSlider();
	
	

	@Override
	public void initControls() {
		if (this.ctImg == null) return; // called by the super constructor before ctImg is set; the constructor calls it again
		super.initControls();
		// Slider range is 0 to phaseCount-1, e.g. 10 phases give 0..9.
		this.slide.setMaximum(this.ctImg.getPhaseCount()-1);
		this.slide.setMinimum(0);
		this.slide.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent ce) {
				// Slider changes take the same path as play-thread callbacks, so the source's
				// selected phase and the picture follow the slider.
				ct4dPlayPhaseChange(slide.getValue());
			}			
		});
		final JButton butt = new JButton("Play");
		final VolumeView4DPanel me = this;
		butt.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// The button label holds the play state: "Play" starts a new thread reporting to
				// this panel, anything else asks the current thread to stop.
				if(butt.getText().equals("Play")) {
					ct4dPlayThread = new CT4DPlayThread(ctImg,me);
					ct4dPlayThread.start();
					butt.setText("Stop");
				} else {
					ct4dPlayThread.requestStop();
					butt.setText("Play");
				}
			}
			
		});
		
		this.add(butt);
		this.add(this.slide);
		butt.setBounds(10, 10, 100, 30);
		
	}
	 
	
	
	/**
	 * Creates new view panel for specified ct image
	 * 
	 * @param ctImg
	 *            CT image which is view and modified
	 */
	public VolumeView4DPanel(CT4DImageSource ctImg) {
		super(ctImg);
		this.ctImg = ctImg;
		// Runs again now that ctImg is set, since the call made during super construction returned
		// early.
		initControls();
	}
	
	/**
	 * Creates new view panel for specified ct image with a listener for this
	 * view
	 * 
	 * @param ctImg
	 *            CT image which is view and modified
	 * @param ct4dListener
	 *            Listener for this view (i.e. master view)
	 * 
	 */
	public VolumeView4DPanel(CT4DImageSource ctImg, CT4DListener ct4dListener) {
		super(ctImg);
		this.ctImg = ctImg;
		if (ct4dListener != null) {
			this.ct4dListeners.add(ct4dListener);
			super.addListener(ct4dListener);
		}
		initControls();
	}

	
	public void addListener(CT4DListener ct4dListener) {
		if (ct4dListener != null) {
			this.ct4dListeners.add(ct4dListener);
			super.addListener(ct4dListener);
		}
	}

	public void paint(Graphics g) {
		super.paint(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		double dAspectRatio = this.dAspectRatios[this.iCutPlane];
	}

	/**
	 * Creates a new instance of this view panel next to it in its its Component
	 * container
	 */
	public void addNewToParent() {
		JPanel mycomp = (JPanel) this.getParent();
		// The new panel shares this image source, and each stored listener is registered on it
		// through addListener.
		VolumeView4DPanel vvp = new VolumeView4DPanel(this.ctImg);
		for (int i = 0; i < this.ct4dListeners.size(); i++) {
			vvp.addListener(this.ct4dListeners.get(i));
		}
		mycomp.add(vvp);
		mycomp.doLayout();
		mycomp.repaint();
	}

	/**
	 * Updates this view, rendering the images from the ct image data
	 * 
	 * @throws IOException
	 * @throws JMILException
	 */
	
	@Override
	public void prepareImageData() throws IOException, JMILException {

		// With no raw samples, the previous image is left as it is.
		if (this.shRawImage == null) {
			return;
		}

		// GET NECCESARY INFO FROM IMAGE
		int iResX = 0;
		int iResY = 0;
		if (!ctImg.isSubSampled()) {
			// Plane 0 uses the in-plane X by Y size; plane 1 uses Y by slice count; plane 2 uses X
			// by slice count. Any other plane leaves both at 0, and the BufferedImage constructor
			// then throws IllegalArgumentException.
			switch (this.iCutPlane) {
				case 0:
					iResX = ctImg.getSliceResolutionX();
					iResY = ctImg.getSliceResolutionY();
					break;
				case 1:			
					iResX = ctImg.getSliceResolutionY();
					iResY = ctImg.getSliceCount();
					break;
				case 2:
					iResX = ctImg.getSliceResolutionX();
					iResY = ctImg.getSliceCount();
					break;
			}
		} else {
			// Subsampling changes only the in-plane resolution; the slice count stays full.
			switch (this.iCutPlane) {
				case 0:
					iResX = ctImg.getSubSampledResolutionX();
					iResY = ctImg.getSubSampledResolutionY();
					break;
				case 1:
					iResX = ctImg.getSubSampledResolutionY();
					iResY = ctImg.getSliceCount();
					break;
				case 2:
					iResX = ctImg.getSubSampledResolutionX();
					iResY = ctImg.getSliceCount();
					break;
			}		
		}
		
		

		BufferedImage image = null;
		// SET LUT AND SETUP VARIABLES
		float fWindowSize = this.iWindowSize;
		// Lower edge of the window. E.g. center 40 and size 400 give -160, so sample -160 maps to
		// 0, 40 to 0.5 and 240 to 1 after clamping.
		float fWindowCenterAlt = this.iWindowCenter - this.iWindowSize / 2.0f;
		float bright = 0.0f;
		int[] iIntArray = new int[iResX * iResY];

		for (int y = 0; y < iResY; y++) {
			for (int x = 0; x < iResX; x++) {
				bright = (this.shRawImage[iResX * y + x] - fWindowCenterAlt)
						/ fWindowSize;
				if (bright < 0.0) {
					bright = 0;
				}
				if (bright > 1.0) {
					bright = 1;
				}
				// With saturation 0 the hue is ignored and the result is a gray whose level is the
				// brightness.
				iIntArray[iResX * y + x] = Color.HSBtoRGB(1.0f, 0.0f, bright);
			}

		}

		this.biActualImage = new BufferedImage(iResX, iResY,
				BufferedImage.TYPE_INT_RGB);
		// Scan size iResX matches the row-major layout used to index shRawImage.
		this.biActualImage.setRGB(0, 0, iResX, iResY, iIntArray, 0, iResX);

		// Overlays are drawn after the base image has been replaced.
		this.renderOverlayImages();
	}

	/**
	 * Pops-up a menu (or specific action) on right mouse clicked
	 */
	protected void doPop(MouseEvent e) {
		VV4DPopUpMenu menu = new VV4DPopUpMenu();
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	/**
	 * Implements Pop Up
	 */
	class VV4DPopUpMenu extends VolumeViewPanel.PopUpMenu {

		JMenu mSelectPhase;

		VV4DPopUpMenu() {
			super();
			mSelectPhase = new JMenu("Select Phase");
			this.add(mSelectPhase);

			// One item per phase, labelled by its index; b is the per-item copy the listener
			// captures.
			for (int i = 0; i < ctImg.getPhaseCount(); i++) {
				final int b = i;
				JMenuItem jm = new JMenuItem(String.format("%d", b));
				jm.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ctImg.setSelectedPhase(b);
						try {
							updateImage();
						} catch (Exception ex) {
							// Errors are shown in a dialog owned by the outer panel.
							ErrorDialog.promtException(ex, VolumeView4DPanel.this);
						}
					}
				});
				mSelectPhase.add(jm);
			}

		}
	}

	/**
	 * Callbacks of the CT4DListener interface
	 * 
	 */

	@Override
	public void ct4dManipulate() {
	}

	@Override
	public void ct4dResortChange() {
	}

	@Override
	public void ct4dSelectChange(int iSliceGr) {
	}

	@Override
	public void ct4dPhaseChange(int iNewPhase) {
		// Setting the slider fires its change listener, which also sets the source's selected
		// phase. Exceptions from updateImage are dropped.
		this.slide.setValue(iNewPhase);
		 
		try {
			this.updateImage();
		} catch (Exception ex) {

		}
	}

	@Override
	public void ctROICreated() {
	}

	@Override
	public void ct4dRPMDataChange() {
	}

	@Override	
	public void ct4dSelectVRT(double dRPMTime) {
	}
	
	@Override
	public void ct4dSelectVRTStartStop(double dRPMStart, double dRPMStop) {
	}


	@Override
	public void ct4dPlayPhaseChange(int iNewPhase) {

		
		// The source is updated before the redraw so that updateImage reads the new phase. Redraw
		// errors are ignored.
		this.ctImg.setSelectedPhase(iNewPhase);
		this.slide.setValue(iNewPhase);
		try {
			this.updateImage();
		} catch (Exception ex) {

		}
	
		
	}

	public void processMouseEvent(MouseEvent e, MenuElement[] path, MenuSelectionManager manager) {
		// The same event goes to both mouse and mouse-motion handling; the menu path and manager
		// are not used.
		super.processMouseEvent(e);
		super.processMouseMotionEvent(e);
		
	}

	public void processKeyEvent(KeyEvent e, MenuElement[] path, MenuSelectionManager manager) {
	}

	public void menuSelectionChanged(boolean isIncluded) {
	}


	/**
	 * Reports no sub-elements, and getComponent returns this panel itself.
	 */
	public MenuElement[] getSubElements() {
		MenuElement[] me = {};
		return me;
	}


	public Component getComponent() {
		return this;
	}
}
