/*
 * Shows one 2D slice of a CTImageSource volume in a Swing panel, in the axial, sagittal or coronal
 * cut plane, with grey levels set by a window center and size. updateImage fetches the raw slice
 * as shorts from the source. prepareImageData maps that slice through the window into a fresh
 * BufferedImage, and renderOverlayImages draws any added overlay sources onto it. paint then
 * scales the image into the panel, either fitted or zoomed, and stores the offset and size fields.
 * getMousePositionVec, getHUValue and the contour and ROI drawing later read those fields to map
 * the screen back to the volume. Mouse input drives the rest: the wheel changes the slice, or the
 * zoom when ctrl is held, dragging changes the window, and press and release move a ROI from its
 * center to its radius and then notify listeners. A popup menu rebuilt on each trigger switches
 * planes, toggles readouts and manages overlays.
 */
package jmil.gui.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import jmil.ct.CTContourSet;
import jmil.ct.CTImageSource;
import jmil.ct.CTListener;
import jmil.gui.dialogs.ErrorDialog;
import jmil.gui.dialogs.SeriesChooser;
import jmil.utils.JMILException;

import org.apache.commons.math.geometry.Vector3D;

/**
 * VolumeViewPanel is a panel which should display a 2D slice of CT (or PET or
 * any other) image.
 *
 */
public class VolumeViewPanel extends JPanel implements MouseListener, java.awt.event.ComponentListener,
        jmil.ct.CTStreamingListener {

    /**
     * The url to the logo
     */
    String sLogoURL = null;
    /**
     * The filename to the logo - used as fallback when the url is not
     * avilable...
     */
    String sLogoFilename = null;
    /**
     * A boolean to check whether an image had ever be loaded...
     */
    boolean bImageLoaded = false;
    /**
     * Show informations, like Patientname...
     */
    boolean bShowInformation = true;
    /**
     * Show the ROI, if one exists?
     */
    boolean bShowROI = true;
    /**
     * Show an overlay image (if one is available in the image source)?
     */
    boolean bShowOverlayImage = false;
    /**
     * Show the current mouse position?
     */
    boolean bShowMousePos = false;
    /**
     * Show the HU-Value?
     */
    boolean bShowHUValue = false;
    /**
     * Has this view to be " hide-able". If it is then a hide menu item is shown
     */
    boolean bHideable = true;
    /**
     * true if the mouse was moved since the last zoom
     */
    boolean bMouseWasMoved = true;
    /**
     * Are there zooming possibilities?
     */
    boolean bZooming = true;
    /**
     * The old mouse position in the panel... x- and y-coord
     */
    int iOldPosX, iOldPosY;
    /**
     * The current cutplane. 0 = axial, 1 = sagittal, 2 = coronal.
     */
    int iCutPlane = 0;
    /**
     * The current cutplane-slice
     */
    int iSlice = 0;
    /**
     * The aspect ratios of the 3 cut planes...
     */
    double[] dAspectRatios;
    /**
     * A reference to the 1D raw ct slice
     */
    short[] shRawImage = null;
    /**
     * The actual base image.
     */
    BufferedImage biActualImage = null;
    /**
     * My ImageSource
     */
    CTImageSource ctImg;
    /**
     * The window center
     */
    int iWindowCenter = 0;
    /**
     * The window size
     */
    int iWindowSize = 400;
    /**
     * iSliceMax = number of slices in the current cut plane
     */
    int iSliceMax = 100;
    /**
     * iSliceMaxs = number of slices in all 3 cut planes
     */
    int[] iSliceMaxs;
    /**
     * The coords where the starting point of a mouse dragging event was located
     */
    int iXDragFrom = 0, iYDragFrom = 0;
    /**
     * A bool telling that the mouse currently is dragged
     */
    boolean bDragged = false;
    /**
     * The old window center before dragging was begun
     */
    int iWindowCenterOld = 0;
    /**
     * The old window size before dragging has begun
     */
    int iWindowSizeOld = 400;
    /**
     * The default cutplanes. THIS ORDER IS IMPORTANT !!!
     */
    static final String[] sCutPlanes = {"Axial", "Sagittal", "Coronal"};
    /**
     * The logo....
     */
    private BufferedImage iLogo;
    /**
     * The URL of the logo to be shown when no image is loaded...
     */
    String slogoURL;
    /**
     * The contour sets to be drawn within this view.
     */
    ArrayList<CTContourSet> ctContourSets = null;
    /**
     * The current offset to calculate screen coords to source coords.
     */
    int iXOffset = 0, iYOffset = 0, iHeight = 0, iWidth = 0;
    /**
     * The listeners to this
     */
    ArrayList<CTListener> ctListeners = new ArrayList<CTListener>();
    /**
     * The overlaying ctimagesourcelist
     */
    ArrayList<CTImageSource> ctOverlays = new ArrayList<CTImageSource>();
    /**
     * The overlays raw data arrays
     */
    ArrayList<short[]> shOverlayRawImages = new ArrayList<short[]>();
    /**
     * The slider for the overlay blending
     */
    final javax.swing.JSlider slideOverlay = new javax.swing.JSlider();
    /**
     * The current overlay-mode
     */
    int iOverlayMode = 0;
    /**
     * The panel button for overlay panning
     */
    JButton buttonPane;
    /**
     * The relative src coords of the overlay,
     * a value between 0 and 1, relative to source width and height.
     */
    double dOverlayX, dOverlayY;
    /**
     * Is the panning overlay-button down? I.e. dragged it around?
     */
    boolean bPaneDown = false;
    /**
     * The zoom factor and the zooming center coords in the source image
     */
    double dZoomFactor = 1.0, dZoomCenterX = 256.0, dZoomCenterY = 0.0;

    /**
     * The standard constructor
     */
    public VolumeViewPanel() {
        // No image source is assigned here, so bImageLoaded stays false and paint shows the logo
        // until an image is loaded.
        setBackground(new Color(0.9f, 0.9f, 0.9f));
        // At this point getWidth and getHeight are still 0, so the slider and pan button get
        // placeholder bounds until componentResized places them.
        initControls();
    }

    /**
     * Add a new listener to us.
     *
     * @param e the listener to add
     */
    public void addListener(CTListener e) {
        // Listeners are called in the order they were added by fireCTROICreated; the same listener
        // added twice is called twice.
        ctListeners.add(e);
    }

    /**
     * react to the thing if the overlay slider is changed...
     */
    public void onOverlaySliderChanged() {
        try {
            // Rebuilding the image from the raw slice is how the new slider value, read in
            // renderOverlayImages blend mode, reaches the screen.
            levelImage();
        } catch (IOException ex) {
            ErrorDialog.promtException(ex, this);
        } catch (JMILException ex) {
            ErrorDialog.promtException(ex, this);
        }
    }

    /**
     * Calculate the correct overlay positions
     */
    void calcOverlayPos() {
        // compute where to pitch the overlay.
        double dAspectRatio = dAspectRatios[iCutPlane];
        // Takes the pan button's center in panel pixels, maps it to a source pixel and stores it
        // as fractions of the image size; e.g. a center that maps to source (128, 256) in a
        // 512x512 image gives dOverlayX 0.25 and dOverlayY 0.5.
        Rectangle rect = buttonPane.getBounds();
        int ix = rect.x + rect.width / 2;
        int iy = rect.y + rect.height / 2;

        Point pt = transCoordRenderedToSource(ix, iy);


        // Storing fractions rather than pixels keeps the split point valid when zoom or panel size
        // changes; onZoomIn and onZoomOut turn them back into panel positions.
        dOverlayX = (double) pt.x / biActualImage.getWidth();
        dOverlayY = (double) pt.y / biActualImage.getHeight();
    }

    /**
     * Initializes all the listeners.
     */
    public void initControls() {
        // With a null layout the slider and button keep only the bounds set by hand here and in
        // componentResized.
        setLayout(null);
        // the slide...
        slideOverlay.setMaximum(100);
        // The 0 to 100 range is divided by 100 in renderOverlayImages to give a fraction from 0.0
        // to 1.0.
        slideOverlay.setMinimum(0);
        add(slideOverlay);
        slideOverlay.setBounds((int) (0.2 * getWidth()), getHeight() - 20, (int) (0.6 * getWidth()), 10);
        slideOverlay.addChangeListener(new javax.swing.event.ChangeListener() {

            @Override
            public void stateChanged(javax.swing.event.ChangeEvent ce) {
                onOverlaySliderChanged();
            }
        });
        //
        // the pane button
        //
        buttonPane = new JButton("");
        add(buttonPane);
        // The button starts 14x14 around the panel center; componentResized later resets it to
        // 10x10.
        buttonPane.setBounds(getWidth() / 2 - 7, getHeight() / 2 - 7, 14, 14);


        buttonPane.addMouseMotionListener(new MouseAdapter() {

            public void mouseMoved(MouseEvent e) {
            }

            // Drag events arrive in the button's own coordinates, so the pointer's offset from the
            // button's half size is added to its position to keep the button centred under the
            // pointer.
            public void mouseDragged(MouseEvent e) {
                Rectangle rect = buttonPane.getBounds();
                // Example: a 14x14 button at (100,100) dragged with the event at (20,7) moves to
                // (113,100).
                buttonPane.setBounds(rect.x + (e.getX() - rect.width / 2), rect.y + (e.getY() - rect.height / 2), rect.width, rect.height);

                // The fractions must be updated before levelImage, because renderOverlayImages
                // reads them to place the overlay split.
                calcOverlayPos();

                try {
                    levelImage();
                } catch (IOException ex) {
                    // Failures while dragging are only logged, not shown in a dialog as the slider
                    // path does.
                    Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                } catch (JMILException ex) {
                    Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                }

            }
        });

        buttonPane.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                // bPaneDown only records whether the pan button is held; the drag handler above
                // moves the button without reading it.
                bPaneDown = true;

            }

            public void mouseReleased(MouseEvent e) {
                bPaneDown = false;
            }
        });



        repaint();
        // iOverlayMode is 0 at first, so both overlay controls start hidden.
        setupOverlayControls();
        // Registering for component events lets componentResized re-place the controls whenever
        // the panel size changes.
        addComponentListener(this);
    }

    /**
     * Load an overlay Image...
     */
    void loadOverlay() {
        try {
            // A null result from the chooser leaves the overlays and the image unchanged.
            CTImageSource ctI = SeriesChooser.loadImageSource(this);
            if (ctI != null) {
                // levelImage follows addOverlay so the new overlay is drawn into the image at once
                // instead of on the next slice change.
                addOverlay(ctI);
                levelImage();
                repaint();
            }
        } catch (IOException ex) {
            ErrorDialog.promtException(ex, this);
        } catch (JMILException ex) {
            ErrorDialog.promtException(ex, this);
        }
    }

    /**
     * Add an overlay image-source to this view!
     */
    public void addOverlay(CTImageSource e) {
        // ctOverlays and shOverlayRawImages are parallel lists that share an index per overlay.
        ctOverlays.add(e);
        // The buffer is sized from the base source's slice resolution X times Y, not from the
        // overlay's own resolution.
        shOverlayRawImages.add(new short[getCTImageSource().getSliceResolutionX()
                    * getCTImageSource().getSliceResolutionY()]);

        // Adding an overlay turns on pan mode only when overlays were off, so a chosen blend mode
        // is kept.
        if (iOverlayMode == 0) {
            iOverlayMode = 1;
        }

        setupOverlayControls();
        System.out.println("Overlay added.");
    }

    /**
     * Adjust the overlay controls with the mode
     */
    public void setupOverlayControls() {

        // Mode 0 hides both controls, 1 shows only the pan button and 2 shows only the blend
        // slider; any other value leaves visibility as it was.
        switch (iOverlayMode) {
            case 0:
                // just hide everything..
                buttonPane.setVisible(false);
                slideOverlay.setVisible(false);
                break;
            case 1:
                // Show the button pane
                buttonPane.setVisible(true);
                slideOverlay.setVisible(false);
                break;
            case 2:
                // show the overlay slide...
                buttonPane.setVisible(false);
                slideOverlay.setVisible(true);
                break;
        }

    }

    /**
     * Show or hide the ROI.
     */
    public void setROIVisible(boolean bVisible) {
        // Only the flag is set; the change appears on the next repaint.
        bShowROI = bVisible;
    }

    /**
     * transpose the coords from rendererd image to the source...
     */
    public Point transCoordRenderedToSource(int x, int y) {
        // Reads the aspect ratio straight from the source rather than from the cached
        // dAspectRatios.
        double dAspectRatio = ctImg.getAspectRatios()[iCutPlane];
        // At zoom 1 or less this also resets the zoom center to the image middle, a side effect
        // that the wheel handler relies on before it picks a new center.
        if (dZoomFactor <= 1.0) {
            dZoomCenterY = biActualImage.getHeight() / 2.0;
            dZoomCenterX = biActualImage.getWidth() / 2.0;
        }
        int isx, isy;
        // When the panel is wider than the image's aspect ratio the height fills the panel;
        // otherwise the width does.
        if (getWidth() >= getHeight() * dAspectRatio) {
            //Pixel-Defined-Aspect-Ratio
            double dPixelPPY = getHeight() / (double) biActualImage.getHeight();
            double dPixelPPX = (getHeight() * dAspectRatio) / biActualImage.getWidth();

            // Offset from the panel center, divided by screen pixels per source pixel times zoom,
            // plus the zoom center; e.g. an 800x600 panel, 512x512 image, aspect 1, zoom 1: scale
            // 600/512 = 1.171875, and x 700 gives 256 + 300/1.171875 = 512.
            isx = (int) (dZoomCenterX + (x - getWidth() / 2) / (dPixelPPX * dZoomFactor));
            isy = (int) (dZoomCenterY + (y - getHeight() / 2) / (dPixelPPY * dZoomFactor));
        } else {
            double dPixelPPY = (getWidth() / dAspectRatio) / biActualImage.getHeight();
            double dPixelPPX = getWidth() / (double) biActualImage.getWidth();

            // Same mapping for a width-filled panel; results are truncated to int and may fall
            // outside the image when the point is off the drawn area.
            isx = (int) (dZoomCenterX + (x - getWidth() / 2) / (dPixelPPX * dZoomFactor));
            isy = (int) (dZoomCenterY + (y - getHeight() / 2) / (dPixelPPY * dZoomFactor));
        }

        return new Point(isx, isy);
    }

    /**
     * transpose the coords from source to rendererd image
     */
    public Point transCoordSourceToRendered(int x, int y) {
        // Inverse of transCoordRenderedToSource with the same scale choice, so source (256,256)
        // maps to (400,300) in the 800x600 example.
        double dAspectRatio = ctImg.getAspectRatios()[iCutPlane];
        // Like the inverse mapping, this resets the zoom center when zoom is 1 or less.
        if (dZoomFactor <= 1.0) {
            dZoomCenterY = biActualImage.getHeight() / 2.0;
            dZoomCenterX = biActualImage.getWidth() / 2.0;
        }

        double dPixelPPY, dPixelPPX;

        if (getWidth() >= getHeight() * dAspectRatio) {
            //Pixel-Defined-Aspect-Ratio
            dPixelPPY = getHeight() / (double) biActualImage.getHeight();
            dPixelPPX = (getHeight() * dAspectRatio) / biActualImage.getWidth();

        } else {
            dPixelPPY = (getWidth() / dAspectRatio) / biActualImage.getHeight();
            dPixelPPX = getWidth() / (double) biActualImage.getWidth();
        }

        // Truncation to int on both directions means a round trip can land one pixel off.
        int isx = (int) (getWidth() / 2.0 + (x - dZoomCenterX) * (dPixelPPX * dZoomFactor));
        int isy = (int) (getHeight() / 2.0 + (y - dZoomCenterY) * (dPixelPPY * dZoomFactor));

        return new Point(isx, isy);
    }

    /**
     * Checks whether a point lies within the panels bounds...
     */
    public boolean isInBounds(Point pt) {
        // first x
        if (pt.x < 0) {
            // Valid x runs from 0 to getWidth()-1 and y from 0 to getHeight()-1; a point exactly
            // at the width or height counts as outside.
            return false;
        }
        if (pt.x >= getWidth()) {
            return false;
        }
        // now y....
        if (pt.y < 0) {
            return false;
        }
        if (pt.y >= getHeight()) {
            return false;
        }
        // ok seems to be in the bounds...
        return true;
    }

    /**
     * Get the mouse position in 3D coords, with no symmetry axis...
     */
    Vector3D getMousePositionVec() {
        // Maps the pointer into volume coordinates using iXOffset, iYOffset, iWidth and iHeight
        // from the last paint, so the result is only as current as that paint.
        Vector3D vUpperLeft = ctImg.getUpperLeft();
        Point e = getMousePosition();

        
        
        // Swing returns null when the pointer is not over the panel, and the zero vector then
        // stands in for no position.
        if (e == null) {
            return Vector3D.ZERO;
        }


        // not sub-sampled version...
        if (!ctImg.isSubSampled()) {

            switch (iCutPlane) {
                case 0:
                    // Axial: screen x and y scale linearly across the slice size from the
                    // upper-left corner, and z steps down by one slice thickness per slice; e.g.
                    // offset 144, width 512, slice size 250, mouse x 400 gives +125, and slice 10
                    // at thickness 2.5 gives z minus 25.
                    return new Vector3D(vUpperLeft.getX() + ((e.getX() - iXOffset) / (double) iWidth * (ctImg.getSliceSizeX())),
                            vUpperLeft.getY() + ((e.getY() - iYOffset) / (double) iHeight * (ctImg.getSliceSizeY())),
                            vUpperLeft.getZ() - iSlice * ctImg.getSliceThickness());
                case 1:
                    // Sagittal: the slice index sets x as a fraction of the X resolution, screen x
                    // spans the Y size, and screen y spans the full depth of thickness times slice
                    // count downward.
                    return new Vector3D(vUpperLeft.getX() + (iSlice / (double) ctImg.getSliceResolutionX() * ctImg.getSliceSizeX()), vUpperLeft.getY() + ((e.getX() - iXOffset) / (double) iWidth * (ctImg.getSliceSizeY())),
                            vUpperLeft.getZ() - (e.getY() - iYOffset) / (double) iHeight * ctImg.getSliceThickness() * ctImg.getSliceCount());
                case 2:
                    // Coronal: screen x spans the X size, the slice index sets y as a fraction of
                    // the Y resolution, and screen y spans the full depth as in sagittal.
                    return new Vector3D(vUpperLeft.getX() + ((e.getX() - iXOffset) / (double) iWidth * (ctImg.getSliceSizeX())),
                            vUpperLeft.getY() + (iSlice / (double) ctImg.getSliceResolutionY() * ctImg.getSliceSizeY()),
                            vUpperLeft.getZ() - (e.getY() - iYOffset) / (double) iHeight * ctImg.getSliceThickness() * ctImg.getSliceCount());
            }

        } else {
            // For a sub-sampled source the slice index is divided by the sub-sampled resolution,
            // since the slice counts then come from that smaller grid.
            switch (iCutPlane) {
                case 0:
                    return new Vector3D(vUpperLeft.getX() + ((e.getX() - iXOffset) / (double) iWidth * (ctImg.getSliceSizeX())),
                            vUpperLeft.getY() + ((e.getY() - iYOffset) / (double) iHeight * (ctImg.getSliceSizeY())),
                            vUpperLeft.getZ() - iSlice * ctImg.getSliceThickness());
                case 1:
                    return new Vector3D(vUpperLeft.getX() + (iSlice / (double) ctImg.getSubSampledResolutionX() * ctImg.getSliceSizeX()), vUpperLeft.getY() + ((e.getX() - iXOffset) / (double) iWidth * (ctImg.getSliceSizeY())),
                            vUpperLeft.getZ() - (e.getY() - iYOffset) / (double) iHeight * ctImg.getSliceThickness() * ctImg.getSliceCount());
                case 2:
                    return new Vector3D(vUpperLeft.getX() + ((e.getX() - iXOffset) / (double) iWidth * (ctImg.getSliceSizeX())),
                            vUpperLeft.getY() + (iSlice / (double) ctImg.getSubSampledResolutionY() * ctImg.getSliceSizeY()),
                            vUpperLeft.getZ() - (e.getY() - iYOffset) / (double) iHeight * ctImg.getSliceThickness() * ctImg.getSliceCount());
            }
        }

        // Reached only when iCutPlane is outside 0 to 2.
        return Vector3D.ZERO;
    }

    /**
     * The advanced constructor with given ctimagesource...
     */
    public VolumeViewPanel(CTImageSource ctS) {

        ctImg = ctS;

        // Slice counts per plane are cached here and re-read in onUpdate; setCutPlane indexes them
        // by iCutPlane.
        iSliceMaxs = ctImg.getCutPlaneSlices();

        dAspectRatios = ctImg.getAspectRatios();



        setBackground(Color.white);
        // set the current Slicenumber...
        iSliceMax = iSliceMaxs[0];
        // Starts on the middle axial slice, e.g. 120 slices gives slice 60; no slice is loaded
        // until updateImage or onUpdate runs.
        iSlice = iSliceMax / 2;

        initControls();

        //
        // Mousewheel to zoom in and out (with ctrl) or to change the slice...
        //
        addMouseWheelListener(new MouseAdapter() {

            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
               
                // Exact equality means ctrl alone; ctrl with shift or other modifiers falls
                // through to slice stepping.
                if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {

                    // zooming...
                    //
                    if (bZooming) {
                        // Any backward notch resets zoom straight to 1 rather than stepping out.
                        if (Math.signum(e.getWheelRotation()) > 0) {

                            // wheel went backwards...
                            dZoomFactor = 1.0f;
                            // onZoomOut re-places the pan button for the unzoomed mapping.
                            onZoomOut();
                            repaint();
                        } else {
                            // wheel went forward.. so zZoomIn...
                            if (bMouseWasMoved) {

                                // The first forward notch after the pointer has moved re-centres
                                // the zoom on the pixel under it; later notches without moving
                                // keep that center so repeated zooming stays anchored.
                                Point p = e.getPoint();
                                iOldPosX = p.x;
                                iOldPosY = p.y;
                                bMouseWasMoved = false;

                                // The source mapping here runs at the current zoom, or with the
                                // center reset to the middle when zoom is still 1.
                                Point pSrc = transCoordRenderedToSource(p.x, p.y);
                                int x = pSrc.x;
                                int y = pSrc.y;

                                System.out.println(x + " " + y);
                                // Row 0 and column 0 are excluded by the strict comparisons, and a
                                // point outside the image keeps the old center.
                                if (x > 0 && x < biActualImage.getWidth() && y > 0 && y < biActualImage.getHeight()) {
                                    dZoomCenterX = x;
                                    dZoomCenterY = y;
                                }
                                // Each forward notch adds 0.1, so one notch from 1.0 gives 1.1 and
                                // paint switches to the zoomed source rectangle.
                                dZoomFactor += 0.1f;
                                onZoomIn();
                                repaint();
                            } else {
                                dZoomFactor += 0.1f;
                                onZoomIn();
                                repaint();
                            }
                        }
                    }
                } else {
                    // The step is rotation squared with its sign, so 1 notch moves 1 slice and 2
                    // notches move 4; e.g. slice 5 with rotation -3 would give -4, which is
                    // rejected.
                    if (iSlice + Math.pow(e.getWheelRotation(), 2.0) * Math.signum(e.getWheelRotation()) > 0 && 
                        iSlice + Math.pow(e.getWheelRotation(), 2.0) * Math.signum(e.getWheelRotation()) < iSliceMax) {
                        // The slice changes only when the new value lies strictly between 0 and
                        // iSliceMax; otherwise iSlice is left as it was.
                        iSlice += Math.pow(e.getWheelRotation(), 2.0) * Math.signum(e.getWheelRotation());
                    }
                    try {
                        // The slice is reloaded even when the step was rejected.
                        updateImage();
                    } catch (Exception ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }

            }
        });

        addMouseMotionListener(new MouseAdapter() {

            @Override
            public void mouseMoved(MouseEvent e) {

                if (!bMouseWasMoved) {
                    // Squared distance above 4 means the pointer moved more than 2 pixels, which
                    // re-arms re-centring for the next zoom in.
                    if (Math.pow(e.getX() - iOldPosX, 2.0) + Math.pow(e.getY() - iOldPosY, 2.0) > 4) {
                        bMouseWasMoved = true;
                    }
                }

                // Repaints on every move only when a live readout that depends on the pointer is
                // shown.
                if (bShowMousePos || bShowHUValue) {
                    repaint();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                // move the roi-point if the roi-region is in state 1

                if (ctImg.getROI() != null) {
                    // While a ROI is in state 1 its radius follows the world-space distance from
                    // its center to the pointer.
                    if (ctImg.getROI().getState() == 1) {
                        ctImg.getROI().setA(Vector3D.distance(getMousePositionVec(), ctImg.getROI().getCenterPos()));
                        repaint();
                    }
                }

                if (bDragged) {
                    // Dragging across the full panel height changes the center by 1000 and across
                    // the full width changes the size by 1000, both from the values saved at
                    // press; e.g. height 500 and 50 pixels down adds 100 to the center.
                    iWindowCenter = iWindowCenterOld + (int) (1000 * (e.getY() - iYDragFrom) / (double) getHeight());
                    iWindowSize = iWindowSizeOld + (int) (1000 * (e.getX() - iXDragFrom) / (double) getWidth());

                    try {
                        // levelImage re-windows the cached raw slice without fetching data again.
                        levelImage();
                    } catch (JMILException ex) {
                        ErrorDialog.promtException(ex, null);
                    } catch (IOException ex) {
                        ErrorDialog.promtException(ex, null);
                    }
                }
            }
        });

        // The panel handles its own press and release through the MouseListener methods below.
        addMouseListener(this);

    }

    /**
     * Sets the URL to the REL or ABS location of the Logo file to be
     * displayed.
     */
    public void setLogoURL(String sURL) {
        // loadImage tries this value first, parsed as a URL.
        sLogoURL = sURL;
    }

    /**
     * Sets the filename to the REL or ABS location of the Logo file to be
     * displayed.
     */
    public void setLogoFilename(String sFilename) {
        // loadImage uses this only after the URL attempt fails, and also parses it as a URL.
        sLogoFilename = sFilename;
    }

    /**
     * Clear all Contoursets from this view.
     */
    public void clearContourSets() {
        // The list stays null until the first addContourSet.
        if (ctContourSets != null) {
            ctContourSets.clear();
        }
    }

    /**
     * On zoom in..
     */
    public void onZoomIn() {

        // Re-places the pan button over the same fractional source point under the new zoom,
        // keeping its size.
        Rectangle rect = buttonPane.getBounds();
        Point pt = transCoordSourceToRendered((int) (dOverlayX * biActualImage.getWidth()), (int) (dOverlayY * biActualImage.getHeight()));

        buttonPane.setBounds(pt.x - rect.width / 2, pt.y - rect.height / 2, rect.width, rect.height);
    }

    /**
     * On zoom out.
     */
    public void onZoomOut() {
        // Same placement as onZoomIn; with zoom reset to 1 the mapping re-centres on the image
        // middle.
        Rectangle rect = buttonPane.getBounds();
        Point pt = transCoordSourceToRendered((int) (dOverlayX * biActualImage.getWidth()), (int) (dOverlayY * biActualImage.getHeight()));

        buttonPane.setBounds(pt.x - rect.width / 2, pt.y - rect.height / 2, rect.width, rect.height);
    }

    /**
     * Retreive the HUValue at the current position. THIS IS ONLY AN APPROXIMATION!
     */
    short getHUValue() {
        // Returns the raw, unwindowed slice value under the pointer, or 0 when no data exists or
        // the pointer is outside the drawn image.
        if (shRawImage == null || biActualImage == null) {
            return 0;
        }
        Point p = getMousePosition();

        if (p == null) {
            return 0;
        }

        // Uses the offsets and size from the last paint; e.g. iXOffset 144, iWidth 512 and a
        // 512-wide image give x 256 for mouse x 400.
        int x = (int) (biActualImage.getWidth() * (p.getX() - iXOffset) / iWidth);
        int y = (int) (biActualImage.getHeight() * (p.getY() - iYOffset) / iHeight);
        // Row 0 and column 0 also return 0 because the checks are strict.
        if (x > 0 && x < biActualImage.getWidth() && y > 0 && y < biActualImage.getHeight()) {
            // Row-major index with the image width, which prepareImageData sets equal to the
            // slice's X resolution.
            return shRawImage[y * biActualImage.getWidth() + x];
        } else {
            return 0;
        }
    }

    /**
     * This sets this VolumeViewPanel to be hideable.
     */
    public void setHideable(boolean bHide) {
        // Read when a popup is built to decide whether the Hide item is added.
        bHideable = bHide;
    }

    /**
     * Add a Contour Set to this view!
     *
     * @param ctCont the ctcontourset to add
     */
    public void addContourSet(CTContourSet ctCont) {
        // Null is ignored; the same set can be added more than once and is then drawn once per
        // entry.
        if (ctCont == null) {
            return;
        }

        if (ctContourSets == null) {
            ctContourSets = new ArrayList<CTContourSet>();
        }
        ctContourSets.add(ctCont);
    }

    /**
     * Get the ctimagesource...
     */
    public CTImageSource getCTImageSource() {
        return ctImg;
    }

    /**
     * Checks the popup trigger on both press and release, since platforms differ in which event
     * carries it.
     */
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            doPop(e);
        }

        // with ctrl held down return immediately..
        if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
            return;
        }
        // The drag start and the current window are saved as the base that mouseDragged adds its
        // offsets to.
        iXDragFrom = e.getX();
        iYDragFrom = e.getY();
        iWindowCenterOld = iWindowCenter;
        iWindowSizeOld = iWindowSize;
        bDragged = true;

        // if a ROI is alive, set the first position of the ROI
        if (ctImg.getROI() != null) {
            // A ROI in state 0 takes the pointer's world position as its center, and window
            // dragging is cancelled so this press does not change the level.
            if (ctImg.getROI().getState() == 0) {
                // reset the center of the ROI...
                ctImg.getROI().setCenterPos(getMousePositionVec());
                bDragged = false;
            }
        }

    }

    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            doPop(e);
        }

        // with ctrl held down do nothing...
        if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
            return;
        }

        // Ends window dragging so later moves no longer change the level.
        bDragged = false;

        // if a ROI is in state 1, then make it to stage 2
        if (ctImg.getROI() != null) {
            // Fixes the radius from the release point, moves the ROI to state 2 and notifies
            // listeners only on that transition.
            if (ctImg.getROI().getState() == 1) {
                // set the new A from the mouse position
                ctImg.getROI().setA(Vector3D.distance(getMousePositionVec(), ctImg.getROI().getCenterPos()));
                ctImg.getROI().setState((short) 2);

                fireCTROICreated();
            }
        }

    }

    public void mouseExited(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Pop-Up-Menu
     */
    protected void doPop(java.awt.event.MouseEvent e) {
        // A new menu is built on each trigger, so its items reflect the current flags and overlay
        // state.
        PopUpMenu menu = new PopUpMenu();
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Draw the whole panel, display the slice etc...
     */
    public void paint(java.awt.Graphics g) {

        // The superclass paints the background and child controls first; paintComponents at the
        // end draws the slider and button again on top of the image.
        super.paint(g);

        // do the necessary to draw the actual image on the screnn...
        if (bImageLoaded) {
            // set my own background..
            setBackground(Color.black);

            double dAspectRatio = dAspectRatios[iCutPlane];
            Graphics2D g2 = null;
            g2 = (Graphics2D) g;

            // Example of the fitted case: an 800x600 panel with aspect 1 draws the image 600 wide,
            // offset 100 pixels from the left.
            if (getWidth() >= getHeight() * dAspectRatio) {
                // Pixel-Defined-Aspect-Ratio
                if (dZoomFactor > 1.0) {

                    // Zoomed: the visible source rectangle spans half the panel, divided by scale
                    // times zoom, on each side of the zoom center.
                    double dPixelPPY = getHeight() / (double) biActualImage.getHeight();
                    double dPixelPPX = (getHeight() * dAspectRatio) / biActualImage.getWidth();

                    // Example: 800x600 panel, 512x512 image, zoom 2, scale 1.171875: half-widths
                    // 170 and 128 give source x 86 to 426 and y 128 to 384 stretched over the
                    // whole panel.
                    int startx = ((int) dZoomCenterX) - (int) ((getWidth() / 2.0) / (dPixelPPX * dZoomFactor));
                    int starty = ((int) dZoomCenterY) - (int) ((getHeight() / 2.0) / (dPixelPPY * dZoomFactor));
                    int stopx = ((int) dZoomCenterX) + (int) ((getWidth() / 2.0) / (dPixelPPX * dZoomFactor));
                    int stopy = ((int) dZoomCenterY) + (int) ((getHeight() / 2.0) / (dPixelPPY * dZoomFactor));
                    g2.drawImage(biActualImage, 0, 0, getWidth(), getHeight(), startx, starty, stopx, stopy, null);

                    // save the offset and size of the zoomed image
                    iXOffset = (int) (-startx * getWidth() / (double) (stopx - startx));
                    // The offsets and size record where source pixel 0 lands and how large the
                    // full image would be at this scale; in the example iXOffset is -86*800/340 =
                    // -202 and iWidth is 512*800/340 = 1204.
                    iYOffset = (int) (-starty * getHeight() / (double) (stopy - starty));
                    iWidth = (int) (biActualImage.getWidth() * getWidth() / (double) (stopx - startx));
                    iHeight = (int) (biActualImage.getHeight() * getHeight() / (double) (stopy - starty));
                } else {
                    // Fitted: scales the image to the aspect-ratio width and full height with
                    // bicubic interpolation.
                    AffineTransform at = AffineTransform.getScaleInstance((getHeight() * dAspectRatio) / biActualImage.getWidth(this),
                            getHeight() / (double) biActualImage.getHeight(this));
                    AffineTransformOp aop = new AffineTransformOp(at, AffineTransformOp.TYPE_BICUBIC);

                    // draw the "base-image" to the screen
                    g2.drawImage(biActualImage, aop, (getWidth() - ((int) (getHeight() * dAspectRatio))) / 2, 0);

                    // save the offset
                    iXOffset = (getWidth() - ((int) (getHeight() * dAspectRatio))) / 2;
                    // These four values feed getMousePositionVec, getHUValue, the contours and the
                    // ROI, so they must be set before those run.
                    iYOffset = 0;

                    iHeight = getHeight();
                    iWidth = (int) (getHeight() * dAspectRatio);
                }

            } else {
                if (dZoomFactor > 1.0) {
                    // Width-filled branch: the same zoom math with the scale taken from the panel
                    // width.
                    double dPixelPPY = (getWidth() / dAspectRatio) / biActualImage.getHeight();
                    double dPixelPPX = getWidth() / (double) biActualImage.getWidth();

                    int startx = ((int) dZoomCenterX) - (int) ((getWidth() / 2.0) / (dPixelPPX * dZoomFactor));
                    int starty = ((int) dZoomCenterY) - (int) ((getHeight() / 2.0) / (dPixelPPY * dZoomFactor));
                    int stopx = ((int) dZoomCenterX) + (int) ((getWidth() / 2.0) / (dPixelPPX * dZoomFactor));
                    int stopy = ((int) dZoomCenterY) + (int) ((getHeight() / 2.0) / (dPixelPPY * dZoomFactor));
                    g2.drawImage(biActualImage, 0, 0, getWidth(), getHeight(), startx, starty, stopx, stopy, null);

                    // save the offset and size of the zoomed image
                    iXOffset = (int) (-startx * getWidth() / (double) (stopx - startx));
                    iYOffset = (int) (-starty * getHeight() / (double) (stopy - starty));
                    iWidth = (int) (biActualImage.getWidth() * getWidth() / (double) (stopx - startx));
                    iHeight = (int) (biActualImage.getHeight() * getHeight() / (double) (stopy - starty));
                } else {
                    AffineTransform at = AffineTransform.getScaleInstance(getWidth() / (double) biActualImage.getWidth(this),
                            (getWidth() / dAspectRatio) / (double) biActualImage.getHeight(this));
                    // This branch uses bilinear interpolation and centres the image vertically.
                    AffineTransformOp aop = new AffineTransformOp(at, AffineTransformOp.TYPE_BILINEAR);
                    // Draw the base-image.
                    g2.drawImage(biActualImage, aop, 0, (getHeight() - ((int) (getWidth() / dAspectRatio))) / 2);

                    // save the offset
                    iXOffset = 0;
                    // Vertical letterbox; e.g. a 600x800 panel with aspect 1 gives 600 high at y
                    // offset 100.
                    iYOffset = (getHeight() - ((int) (getWidth() / dAspectRatio))) / 2;
                    iWidth = getWidth();
                    iHeight = (int) (getWidth() / dAspectRatio);
                }
            }

            // paint the contours...
            paintCountours(g);

            // paint overlay image...
            //
            if (bShowOverlayImage && ctImg.isOverlayImageAvailable(iCutPlane)) {
                // The source's own overlay image is drawn in the fitted rectangle and ignores the
                // current zoom.
                if (getWidth() >= getHeight() * dAspectRatio) {
                    // Pixel-Defined-Aspect-Ratio
                    g.drawImage(ctImg.getOverlayImage(iCutPlane), (getWidth() - ((int) (getHeight() * dAspectRatio))) / 2, 0,
                            ((int) (getHeight() * dAspectRatio)), getHeight(), this);

                } else {
                    g.drawImage(ctImg.getOverlayImage(iCutPlane), 0, (getHeight() - ((int) (getWidth() / dAspectRatio))) / 2,
                            getWidth(), ((int) (getWidth() / dAspectRatio)), this);
                }
            }


            // draw the overlays...
            //
            g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON);

            // All readout text is red at fixed baselines 15, 30, 45 and 60.
            g.setColor(Color.red);

            if (bShowInformation) {
                // Write the text to the image...
                //
                // patient information
                if (ctImg.getPatientInformation() != null) {
                    g2.drawString(String.format("Name: %s , ID: %s", ctImg.getPatientInformation().sName, ctImg.getPatientInformation().sID), 0, 15);
                }

                // sCutPlanes is indexed by iCutPlane, so its order must match the 0, 1, 2 plane
                // numbers.
                g2.drawString(String.format("%s view, WindowSize: %d, WindowCenter: %d, Slice %d",
                        sCutPlanes[iCutPlane], iWindowSize, iWindowCenter, iSlice), 0, 30);

            }

            if (bShowMousePos) {
                g2.drawString(String.format("Position: %s", getMousePositionVec().toString()), 0, 45);
            }
            if (bShowHUValue) {
                g2.drawString(String.format("HUValue: %d", getHUValue()), 0, 60);
            }


            if (bShowROI) {
                if (ctImg.getROI() != null) {
                    // The ROI gets the same offsets and size as the contours so it lines up with
                    // the drawn slice.
                    ctImg.getROI().draw(g, iXOffset, iYOffset, iWidth, iHeight, iCutPlane, iSlice, ctImg);
                }
            }
        } else {
            // draw the logo
            // but only if image isn't loaded ...

            if (iLogo == null) {
                // Loading is lazy; if both sources fail, iLogo stays null and loading is tried
                // again on each paint.
                loadImage();
            }
            if (iLogo != null) {
                g.drawImage(iLogo, getWidth() / 2 - iLogo.getWidth(this) / 2, getHeight() / 2 - iLogo.getHeight(this) / 2, this);
            }
        }

        // Child controls are drawn last so the overlay slider and pan button stay visible above
        // the slice.
        paintComponents(g);

    }

    /**
     * Paints all contours onto the panel.
     */
    protected void paintCountours(Graphics g) {
        if (ctContourSets != null) {
            for (int i = 0; i < ctContourSets.size(); i++) {
                // Each set is drawn in list order for the current slice and plane, using the
                // mapping from the last image draw.
                ctContourSets.get(i).draw2D(iSlice, iCutPlane, g, iWidth, iHeight, iXOffset, iYOffset, ctImg);
            }
        }
    }

    /**
     * Loads the logoimage...
     */
    void loadImage() {
        try {
            // Any failure of the URL attempt, not only I/O errors, falls through to the filename.
            iLogo = ImageIO.read(new URL(sLogoURL));
        } catch (Exception e) {
            try {
                // A failure of the fallback is swallowed, leaving no logo.
                iLogo = ImageIO.read(new URL(sLogoFilename));
            } catch (java.io.IOException ex) {
            }
        }
    }

    /**
     * Prepare the image data to displayed by SWING ...
     */
    void prepareImageData() throws IOException, JMILException {

        // Without a loaded raw slice the previous image, if any, is kept.
        if (shRawImage == null) {
            return;
        }


        // get a pixel reference, and write the converted data into the image...
        //
        int iResX = 0, iResY = 0;
        // Output size per plane: axial uses X by Y resolution, sagittal uses Y resolution by slice
        // count and coronal uses X resolution by slice count.
        switch (iCutPlane) {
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
        BufferedImage image = null;
        float fWindowSize = iWindowSize;
        // Lower edge of the window; e.g. center 40 and size 400 give -160.
        float fWindowCenterAlt = iWindowCenter - iWindowSize / 2.0f;
        float bright = 0;
        int iIntArray[] = new int[iResX * iResY];
        for (int y = 0; y < iResY; y++) {
            for (int x = 0; x < iResX; x++) {

                // Linear map onto 0 to 1 across the window; in the example raw 40 gives 0.5, raw
                // -500 gives a negative value and raw 300 gives 1.15.
                bright = (shRawImage[x + iResX * y] - fWindowCenterAlt) / fWindowSize;

                // Values below the window clamp to black and values above clamp to white.
                if (bright < 0.0) {
                    bright = 0;
                }
                if (bright > 1.0) {
                    bright = 1;
                }

                // With saturation 0 the hue is ignored and the result is a grey of brightness
                // bright.
                iIntArray[x + iResX * y] = Color.HSBtoRGB(1.0f, 0.0f, bright);

            }
        }

        // A fresh image is made on every call, so overlays drawn onto it never pile up across
        // calls.
        biActualImage = new BufferedImage(iResX, iResY, BufferedImage.TYPE_INT_RGB);

        // The packed array is row-major with a scan width of iResX, matching the indexing above.
        biActualImage.setRGB(0, 0, iResX, iResY, iIntArray, 0, iResX);

        // The overlay image may be drawn to biActualImage as well...
        //

        renderOverlayImages();

    }

    /**
     * (Re-)render the overlay Image onto the actual image
     */
    public void renderOverlayImages() throws IOException, JMILException {
        // Overlays are drawn straight onto biActualImage, so this must run after the base image is
        // built.
        if (ctOverlays.isEmpty()) {
            return;
        }
        // Mode 1 pans: the base image shows in two quadrants and the overlay in the other two,
        // split at the fractional point set by the pan button.
        if (iOverlayMode == 1) {
            // reuse the image...
            Graphics2D g2d = (Graphics2D) biActualImage.getGraphics();

            for (int i = 0; i < ctOverlays.size(); i++) {
                // Each overlay is rendered with this view's plane, slice and window.
                BufferedImage bi = getCTImageSource().getCTOverlayImage(ctOverlays.get(i),
                        iCutPlane, iSlice, iWindowSize, iWindowCenter, 1.0f, 1.0f, 1.0f, 1.0f, 1.0f);

                // Copies the overlay's upper-right region, from the split x to the right edge and
                // from the top to the split y, onto the same coordinates; e.g. 512x512 with 0.25
                // and 0.5 gives x 128 to 512 and y 0 to 256.
                g2d.drawImage(bi,
                        (int) (bi.getWidth() * (dOverlayX)),
                        0,
                        bi.getWidth(),
                        (int) (bi.getHeight() * (dOverlayY)),
                        (int) (bi.getWidth() * (dOverlayX)),
                        0,
                        bi.getWidth(),
                        (int) (bi.getHeight() * (dOverlayY)),
                        null);

                // Copies the lower-left region, from the left edge to the split x and from the
                // split y to the bottom, e.g. x 0 to 128 and y 256 to 512.
                g2d.drawImage(bi,
                        0,
                        (int) (bi.getHeight() * (dOverlayY)),
                        (int) (bi.getWidth() * (dOverlayX)),
                        bi.getHeight(),
                        0,
                        (int) (bi.getHeight() * (dOverlayY)),
                        (int) (bi.getWidth() * (dOverlayX)),
                        bi.getHeight(),
                        null);

            }




        } else if (iOverlayMode == 2) {
            Graphics2D g2d = (Graphics2D) biActualImage.getGraphics();
            // draw the blended overlay images..
            for (int i = 0; i < ctOverlays.size(); i++) {
                // Mode 2 blends: the slider value over 100 is passed as the last two arguments, so
                // 40 gives 0.4f, and the result is drawn at the origin.
                g2d.drawImage(getCTImageSource().getCTOverlayImage(ctOverlays.get(i),
                        iCutPlane, iSlice, iWindowSize, iWindowCenter, 1.0f, 0.0f, 0.0f,
                        slideOverlay.getValue() / 100.0f,
                        slideOverlay.getValue() / 100.0f), null, 0, 0);
            }
        }


    }

    /**
     * Reloads the raw data of the current slice and redraws it, this is to be
     * used when a new slice of a ctseries is loaded...
     */
    public void updateImage() throws Exception {
        // Fetches the current plane and slice from the source; levelImage skips this step.
        shRawImage = ctImg.getCTRawData(iCutPlane, iSlice);

        prepareImageData();

        // bImageLoaded turns true once an image exists and is never set back to false.
        if (biActualImage != null) {
            bImageLoaded = true;
        }
        repaint();
    }

    /**
     * This recalculates the pixel-colors without reloading any data...
     */
    public void levelImage() throws IOException, JMILException {
        // Re-windows the cached raw slice; used after window, overlay or slider changes, where the
        // slice itself is unchanged.
        prepareImageData();
        repaint();
    }

    /**
     * Redraw the image.
     */
    public void updatePaint() {
        repaint();
    }

    /**
     * Set the cutPlane to view - this is usually called by the popup-menus
     * actionperformed.
     */
    public void setCutPlane(int inCutPlane) {
        // Only resets state; callers must run updateImage afterwards to load the new plane's
        // slice.
        iCutPlane = inCutPlane;
        // set the new cutplane...
        // Update the slicestuff...
        iSliceMax = iSliceMaxs[iCutPlane];
        // Jumps to the middle slice of the new plane, e.g. 512 slices gives slice 256.
        iSlice = iSliceMaxs[iCutPlane] / 2;

        // Zoom is reset because the old zoom center belongs to the previous plane's pixel grid.
        dZoomFactor = 1.0;
    }

    /**
     * Called by the popupact in order to remove this volumeviewpanel from its
     * parent.
     */
    public void removeMe() {
        // The parent is cast to JPanel, so a parent of another type throws ClassCastException.
        JPanel mycomp = (JPanel) getParent();
        mycomp.remove(this);

        // Laying out and repainting the parent lets the remaining panels take up the freed space.
        mycomp.doLayout();
        mycomp.repaint();
    }

    /**
     * Add a new panel to the parent...
     */
    public void addNewToParent() {
        JPanel mycomp = (JPanel) getParent();

        // The new panel shares this panel's image source but starts on the middle axial slice, and
        // its constructor loads no slice, so it shows the logo until updateImage or onUpdate runs
        // on it.
        VolumeViewPanel vvp = new VolumeViewPanel(ctImg);
        mycomp.add(vvp);

        mycomp.doLayout();
        mycomp.repaint();
    }

    public void componentResized(java.awt.event.ComponentEvent ce) {
        // Re-centres the pan button at 10x10 without recomputing dOverlayX and dOverlayY.
        buttonPane.setBounds(getWidth() / 2 - 5, getHeight() / 2 - 5, 10, 10);

        doLayout();
        // The slider spans the middle 60 percent of the width, 30 pixels above the bottom; e.g.
        // 800x600 gives x 160, y 570, width 480.
        slideOverlay.setBounds((int) (0.2 * getWidth()), getHeight() - 30, (int) (0.6 * getWidth()), 20);
    }

    public void componentMoved(java.awt.event.ComponentEvent ce) {
    }

    public void componentShown(java.awt.event.ComponentEvent ce) {
    }

    public void componentHidden(java.awt.event.ComponentEvent ce) {
    }

    /**
     * Streaming callback: aspect ratios and slice counts are read again from the source before
     * setCutPlane uses them, then the slice is reloaded.
     */
    public void onUpdate() {
        // update the internal cuplane properties...
        dAspectRatios = ctImg.getAspectRatios();

        iSliceMaxs = ctImg.getCutPlaneSlices();
        // Keeps the current plane but resets to its middle slice and zoom 1.
        setCutPlane(iCutPlane);

        try {
            // Failures while loading are logged, not shown to the user.
            updateImage();
        } catch (Exception ex) {
            Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
        }

        repaint();
        System.out.println("Update");
    }

    /**
     * The popup menu for modifying the view!!!
     */
    class PopUpMenu extends JPopupMenu {

        // The submenu Views
        JMenu mView;
        JMenu mShow = new JMenu("Show");
        JMenuItem miAxial;
        JMenuItem miSagittal;
        JMenuItem miCoronal;
        JMenuItem miHide;
        JMenuItem miAddNew;
        JMenuItem miAddOverlay;
        JMenuItem miOverlayRemove;
        JCheckBoxMenuItem miOverlayModeOff;
        JCheckBoxMenuItem miOverlayModePan;
        JCheckBoxMenuItem miOverlayModeBlend;
        JMenu mOverlay;
        JMenu mMode;
        JMenuItem miShowROI;
        JCheckBoxMenuItem miShowText;
        JCheckBoxMenuItem miShowMousePosition;
        JCheckBoxMenuItem miShowHUValue;

        /**
         * Every checkbox starts from the current flag, and every item is decided when the menu is
         * built, so the menu matches the state at the time of the click.
         */
        public PopUpMenu() {
            mView = new JMenu("View");
            mOverlay = new JMenu("Overlay");
            mMode = new JMenu("Mode");
            // The ViewMenuItems


            miOverlayRemove = new JMenuItem("Remove");
            miOverlayModeOff = new JCheckBoxMenuItem("Off");
            miOverlayModePan = new JCheckBoxMenuItem("Pan");
            miOverlayModeBlend = new JCheckBoxMenuItem("Blend");

            miAxial = new JMenuItem("Axial");
            miSagittal = new JMenuItem("Sagittal");
            miCoronal = new JMenuItem("Coronal");
            miHide = new JMenuItem("Hide");
            miAddNew = new JMenuItem("Add");

            miAddOverlay = new JMenuItem("Add...");

            miShowText = new JCheckBoxMenuItem("Info");
            miShowText.setSelected(bShowInformation);

            miShowROI = new JCheckBoxMenuItem("Region of Interest");
            miShowROI.setSelected(bShowROI);

            // Each Show item copies its checkbox state into the matching flag and repaints; none
            // of them reloads data.
            miShowROI.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    bShowROI = miShowROI.isSelected();
                    updatePaint();
                }
            });

            miShowHUValue = new JCheckBoxMenuItem("HUValue");
            miShowHUValue.setSelected(bShowHUValue);
            miShowHUValue.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    bShowHUValue = miShowHUValue.isSelected();
                    updatePaint();
                }
            });

            miShowMousePosition = new JCheckBoxMenuItem("Mouse Position");
            miShowMousePosition.setSelected(bShowMousePos);
            miShowMousePosition.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    bShowMousePos = miShowMousePosition.isSelected();
                    updatePaint();
                }
            });

            miShowText.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    bShowInformation = miShowText.isSelected();
                    updatePaint();
                }
            });

            // Each plane item calls setCutPlane and then updateImage, since setCutPlane alone
            // loads nothing.
            miCoronal.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {

                    setCutPlane(2);

                    try {
                        updateImage();
                    } catch (Exception ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            miSagittal.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    setCutPlane(1);

                    try {
                        updateImage();
                    } catch (Exception ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            miAxial.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    setCutPlane(0);

                    try {
                        updateImage();
                    } catch (Exception ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            miHide.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    removeMe();
                }
            });

            miAddNew.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    addNewToParent();
                }
            });

            miAddOverlay.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    loadOverlay();
                }
            });

            // Remove empties the overlay list and sets the mode to off, then updates the controls.
            miOverlayRemove.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    ctOverlays.clear();
                    iOverlayMode = 0;
                    setupOverlayControls();
                }
            });

            // Only the checkbox for the current mode is pre-selected; the three are not grouped,
            // so each click sets its mode directly.
            switch (iOverlayMode) {
                case 0:
                    miOverlayModeOff.setSelected(true);
                    break;
                case 1:
                    miOverlayModePan.setSelected(true);
                    break;
                case 2:
                    miOverlayModeBlend.setSelected(true);
                    break;
            }

            miOverlayModeOff.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Each mode item sets the mode, updates control visibility and rebuilds the
                    // image so the overlay drawing matches the new mode.
                    iOverlayMode = 0;
                    setupOverlayControls();

                    try {
                        levelImage();
                    } catch (IOException ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (JMILException ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }

                }
            });

            miOverlayModePan.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    iOverlayMode = 1;
                    setupOverlayControls();

                    try {
                        levelImage();
                    } catch (IOException ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (JMILException ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });

            miOverlayModeBlend.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    iOverlayMode = 2;
                    setupOverlayControls();

                    try {
                        levelImage();
                    } catch (IOException ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    } catch (JMILException ex) {
                        Logger.getLogger(VolumeViewPanel.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });



            // Add appears only while no overlay is present, so through this menu another overlay
            // can be added only after Remove.
            if (ctOverlays.isEmpty()) {
                mOverlay.add(miAddOverlay);
            } else {
                mOverlay.add(miOverlayRemove);
                mOverlay.add(miOverlayModeOff);
                mOverlay.add(miOverlayModePan);
                mOverlay.add(miOverlayModeBlend);
            }


            mShow.add(miShowText);
            mShow.add(miShowMousePosition);
            mShow.add(miShowHUValue);

            // The ROI toggle is offered only when the source has a ROI.
            if (ctImg.getROI() != null) {
                mShow.add(miShowROI);
            }

            mView.add(miAxial);
            mView.add(miSagittal);
            mView.add(miCoronal);

            // add them

            this.add(mView);
            this.add(mShow);
            this.add(mOverlay);
            // Hide appears only when setHideable left bHideable true; Add is always offered.
            if (bHideable) {
                this.add(miHide);
            }
            this.add(miAddNew);
        }
    }

    /**
     * Tell all listeners that a new ROI was created...
     */
    void fireCTROICreated() {
        // Called from mouseReleased when a ROI reaches state 2; listeners run in registration
        // order on the calling thread.
        for (int i = 0; i < ctListeners.size(); i++) {
            ctListeners.get(i).ctROICreated();
        }
    }
}
