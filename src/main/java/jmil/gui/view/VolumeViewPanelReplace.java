/*
 * Shows a CT slice with a replacement couch image laid over it, lets the user place the couch with
 * mouse clicks or arrow keys, and previews the result with the old couch region hidden.
 * setReplaceCouch must run before the panel paints a loaded image, because paint and the mouse
 * handlers use repCouch without a null check. Each paint renders the couch data through the
 * current window/level into an ARGB image, fits the CT image into the panel and converts the
 * stored physical position to screen pixels. A two-click state machine in mouseClicked, fed by
 * mouseMoved, makes the couch follow the cursor between the clicks. The getters give callers the
 * couch data and its position as CT pixel indices.
 */
package jmil.gui.view;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.awt.image.RescaleOp;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import jmil.ct.CTImageSource;
import jmil.ct.utils.ReplaceCouch;

/**
 * Couch replacement volume view panel. Displays the given replacing couch, and
 * the given RTVolume of a patient.
 */
public class VolumeViewPanelReplace extends VolumeViewPanel  implements MouseMotionListener, KeyListener{
    /**
     * Stays null until setReplaceCouch is called; the getters below then return null or 0.
     */
    ReplaceCouch repCouch = null;
    /**
     * True in positioning mode (red, translucent, movable couch); false in preview mode (gray
     * couch, old couch area filled in).
     */
    boolean bPositioning = true;
    boolean bShowZero = false;
    //position of the new couch
    double dReplacePosX = 5;
    /**
     * Measured downward from the top edge of the CT image, in the same units as dReplacePosX.
     */
    double dReplacePosY = 5;
    // saves the actual mouse position when moving the new couch section
    int iMouseMovePosX = 0;
    int iMouseMovePosY = 0;
    /**
     * 0 means idle and 1 means the couch follows the mouse; the second click briefly makes it 2,
     * fixes the position and resets it to 0.
     */
    int iMoveState = 0;
    //saves the scalefactor between picture-coordinates and ct-image scale
    double dScaleFac = 1.0;
    //offset of the ct-image in pixels
    int iOffsetX = 0;
    int iOffsetY = 0;
    //Show a crosshair in the image? 
    boolean bShowCrossHair = true;
    //Remove Bore, in more exact words, let the bore vanish by turning 
    //all values smaller then -2000 into -1000 values
    boolean bRemoveBore = false;

    /**
     * The window of width 1000 centered at -500 maps -1000 to black and 0 to white, e.g. for
     * -1000: (-1000 - (-1000)) / 1000 = 0. Zooming is switched off, and the panel registers itself
     * for mouse motion and key events.
     */
    public VolumeViewPanelReplace(CTImageSource ctS) {
        super(ctS);
        iWindowSize = 1000;
        iWindowCenter = -500;
        addMouseMotionListener(this);
        addKeyListener(this);
        bZooming = false;
    }

    /**
     * Returns the couch's own data array, or null while no couch is set.
     */
    public short[] getReplaceData(){
        if (repCouch!=null)
            return repCouch.getData();
        else
            return null;
    }

    /**
     * The cast truncates the division, e.g. 100.7 at spacing 0.5 gives pixel 201; negative
     * positions truncate toward zero.
     */
    public int getReplacePosX(){
        return (int)(dReplacePosX/ctImg.getPixelSpacingX());
    }
    public int getReplacePosY(){
        return (int)(dReplacePosY/ctImg.getPixelSpacingY());
    }

    public double getReplaceSizeX(){
        if (repCouch!=null)
            return repCouch.getSizeX();
        else
            return 0;
    }

    public void setRemoveBore(boolean bBore){
        bRemoveBore = bBore;
    }

    public double getReplaceSizeY(){
        if (repCouch!=null)
            return repCouch.getSizeY();
        else
            return 0;
    }    
    public int getReplaceResX(){
        if (repCouch!=null)
            return repCouch.getResolutionX();
        else
            return 0;
    }    
    public int getReplaceResY(){
        if (repCouch!=null)
            return repCouch.getResolutionY();
        else
            return 0;
    }

    /**
     * Centers the couch horizontally by subtracting its center column, converted to physical
     * units, from half the slice width: a 500-wide slice with center column 100 at spacing 1 gives
     * 150. The top edge goes to 75% of the slice height. theCouch must not be null.
     */
    public void setReplaceCouch(ReplaceCouch theCouch) {
        repCouch = theCouch;
        dReplacePosX = ctImg.getSliceSizeX()/2.0-(repCouch.getXCenter()*repCouch.getPixelSpacingX());
        dReplacePosY=0.75*ctImg.getSliceSizeY();
    }
    
    public void paint(Graphics g) {
        super.paint(g);
        if (bImageLoaded) {
        double dAspectRatio = dAspectRatios[iCutPlane];
        Graphics2D g2 = (Graphics2D) g;
        // Row-major buffer, index x + y * resolutionX, with the same layout as the couch data.
        int[] iTempArray = new int[repCouch.getResolutionX()*repCouch.getResolutionY()];
        float bright;
        float fWindowSize;
        float fWindowCenterAlt;
        short shVal = 0;

        //Calculate the Brightness-Offsets from the windowsize and windowcenter 
        fWindowSize = (float) iWindowSize;
        // Lower edge of the window; a value maps to (value - lower edge) / window size and is then
        // clamped to 0..1.
        fWindowCenterAlt = (float) (iWindowCenter - fWindowSize / 2.0);
        bright = 0;
        //for every pixel
        for (int x = 0; x < repCouch.getResolutionX(); x++)
                for (int y = 0; y < repCouch.getResolutionY(); y++) {
                    shVal = repCouch.getData()[x  + y * repCouch.getResolutionX()] ;
                    // Only in preview with bore removal, values below -2000 are drawn as -1000 so
                    // they look like air.
                    if (!bPositioning && shVal < -2000 && bRemoveBore)
                        shVal = -1000;
                    
                    //Cut down to the black and white levels
                    bright = ((float) shVal - fWindowCenterAlt) / fWindowSize;
                    if (bright < (float) 0.0) {
                        bright = (float) 00.0;
                    }
                    if (bright > (float) 1.0) {
                        bright = (float) 1.0;
                    }

                    // Hue 0 with full saturation gives shades of red in positioning mode; zero
                    // saturation gives gray in preview.
                    if (bPositioning)
                            iTempArray[repCouch.getResolutionX() * y + x] = Color.HSBtoRGB(0.0F, 1.0F, bright);
                    else
                            iTempArray[repCouch.getResolutionX() * y + x] = Color.HSBtoRGB((float)1.0, (float)0.0, bright);                
                }

        BufferedImage biOrderImage = new BufferedImage(repCouch.getResolutionX(), repCouch.getResolutionY(), BufferedImage.TYPE_INT_ARGB);
        biOrderImage.setRGB(0, 0, repCouch.getResolutionX(), repCouch.getResolutionY(), iTempArray, 0, repCouch.getResolutionX());
           
            // Letterboxes the image at its aspect ratio. A panel of 800x400 with ratio 1 gives
            // width 400, height 400 and x offset (800 - 400) / 2 = 200.
            if (this.getWidth() >= this.getHeight() * dAspectRatio) {
                iXOffset = (this.getWidth() - (int) (this.getHeight() * dAspectRatio)) / 2;
                iYOffset = 0;
                iHeight = this.getHeight();
                iWidth = (int) (this.getHeight() * dAspectRatio);
            } else {
                iXOffset = 0;
                iYOffset = (this.getHeight() - (int) (this.getWidth() / dAspectRatio)) / 2;
                iWidth = this.getWidth();
                iHeight = (int) (this.getWidth() / dAspectRatio);
            }
           
            // Screen pixels per physical unit, taken from the height alone and applied to both
            // axes.
            dScaleFac = (double)iHeight/ctImg.getSliceSizeY();
            iOffsetX = iXOffset;
            iOffsetY = iYOffset;
            
            //Calculate new couch position from the mouse position
            if (iMoveState==1){
                dReplacePosX = (iMouseMovePosX-iOffsetX)/dScaleFac;
                dReplacePosY = (iMouseMovePosY-iOffsetY)/dScaleFac;
            }
            // Turning the position into an integer pixel and multiplying by the spacing again
            // snaps the drawn couch to the CT pixel grid.
            int x = getReplacePosX();
            int y = getReplacePosY();
            
            // In positioning mode alpha is scaled to 0.8 so the CT stays visible through the
            // couch; the offsets stay zero.
            float[] scales = null;
            if (bPositioning)
                scales = new float[] { 1f, 1f, 1f, 0.8f };
            else
                scales = new float[] { 1f, 1f, 1f, 1f };
            float[] offsets = new float[4];
            RescaleOp rop = new RescaleOp(scales, offsets, null);
            BufferedImage biOrderImage2 = new BufferedImage(biOrderImage.getWidth(),biOrderImage.getHeight(),biOrderImage.getType());
            rop.filter(biOrderImage,biOrderImage2);
            
             //Draw the filled Bore-Rectangle
            if (!bPositioning){
                // Fills from the couch's top row to the bottom of the image with the gray that
                // -1000 gets under the current window, so anything below that row is covered.
                bright = ((float)-1000.0 - fWindowCenterAlt) / fWindowSize;
                if (bright < 0) {
                        bright = 0;
                }
                if (bright > 1){
                        bright = 1;
                }
                g.setColor(Color.getHSBColor(0,0,bright));
                g.fillRect(iXOffset,
                           iYOffset+(int)(dScaleFac*ctImg.getPixelSpacingY()*y), 
                           iWidth,
                           iHeight-(int)(dScaleFac*ctImg.getPixelSpacingY()*y));
            }
            
            //draw the replacementcouch
            if (bPositioning)
                g.drawImage(biOrderImage2,
                            iXOffset + (int)(dScaleFac*ctImg.getPixelSpacingX()*x), 
                            iYOffset + (int)(dScaleFac*ctImg.getPixelSpacingY()*y), 
                            (int)(dScaleFac*repCouch.getSizeX()),
                            (int)(dScaleFac*repCouch.getSizeY()),
                            this);
            else{
                // Couch top-left corner relative to the image origin, in screen pixels.
                int xx = (int)(dScaleFac*ctImg.getPixelSpacingX()*x);
                int yy = (int)(dScaleFac*ctImg.getPixelSpacingY()*y);

                //Variables for drawing only the part of the couch inside the ct
                //Can't draw onlyparts of an image so I have to set source/destination               
                int sX0, sX1, sY0, sY1;
                int dX0, dX1, dY0, dY1;
                // Clipping is first worked out in screen pixels of the scaled couch: a part left
                // of the image gets skipped in the source, and the destination starts at the image
                // edge.
                if (xx < 0){
                    sX0 = -xx;
                    dX0 = iOffsetX;
                }
                else{
                    sX0 = 0;
                    dX0 = xx+iOffsetX;
                }
                if (yy < 0){
                    sY0 = -yy;
                    dY0 = iOffsetY;
                }
                else{
                    sY0 = 0;
                    dY0 = yy+iOffsetY;
                }
                // When the right end passes the image width, the source stops at the part that
                // still fits and the destination ends at the image's right edge.
                if (xx +(int)(dScaleFac*repCouch.getSizeX()) >= iWidth){
                    sX1 = iWidth-xx;
                    dX1 = iOffsetX + iWidth;
                }
                else{
                    sX1 = (int)(dScaleFac*repCouch.getSizeX());
                    dX1 = xx +(int)(dScaleFac*repCouch.getSizeX())+iOffsetX;
                }
                if (yy +(int)(dScaleFac*repCouch.getSizeY()) >= iHeight){
                    sY1 = iHeight-yy;
                    dY1 = iOffsetY + iHeight;
                }
                else{
                    sY1 = (int)(dScaleFac*repCouch.getSizeY());
                    dY1 = yy + iOffsetY + (int)(dScaleFac*repCouch.getSizeY());
                }
                // Converts screen pixels back to couch pixels, e.g. sX0 = 20 with scaled width 200
                // and resolution 100 gives 100 * (20 / 200) = 10.
                sX0 = (int)(repCouch.getResolutionX()*(sX0/(dScaleFac*repCouch.getSizeX())));
                sX1 = (int)(repCouch.getResolutionX()*(sX1/(dScaleFac*repCouch.getSizeX())));
                sY0 = (int)(repCouch.getResolutionY()*(sY0/(dScaleFac*repCouch.getSizeY())));
                sY1 = (int)(repCouch.getResolutionY()*(sY1/(dScaleFac*repCouch.getSizeY())));
                                            

                // The ten-argument drawImage scales the source rectangle into the destination
                // rectangle, so only the part of the couch inside the CT area is drawn.
                g.drawImage(biOrderImage2,
                            dX0, dY0, dX1, dY1, 
                            sX0, sY0, sX1, sY1,
                            Color.black,this);
            }
            
            // The horizontal line marks the couch's top row; the vertical line marks its center
            // column.
            if (bShowCrossHair){
                g.setColor(Color.red);
                g.drawLine(iXOffset,
                           iYOffset+(int)(dScaleFac*ctImg.getPixelSpacingY()*y), 
                           iXOffset+iWidth, 
                           iYOffset+(int)(dScaleFac*ctImg.getPixelSpacingY()*y));
                g.drawLine(iXOffset+(int)(dScaleFac*ctImg.getPixelSpacingX()*x)+(int)(dScaleFac*repCouch.getXCenter()*repCouch.getPixelSpacingX()), 
                           iYOffset,
                           iXOffset+(int)(dScaleFac*ctImg.getPixelSpacingX()*x)+(int)(dScaleFac*repCouch.getXCenter()*repCouch.getPixelSpacingX()),
                           iYOffset+iHeight);
            }
            
            // Marks where physical coordinate 0 lies: its offset from the image edge is 0 minus
            // the upper-left coordinate, scaled to screen pixels.
            if (bShowZero){
                g.setColor(Color.blue);
                g.drawLine(iXOffset,
                           iYOffset+(int)(dScaleFac*(ctImg.getPixelSpacingY()*0.0 - ctImg.getUpperLeft().getY())), 
                           iXOffset+iWidth, 
                           iYOffset+(int)(dScaleFac*(ctImg.getPixelSpacingY()*0.0 - ctImg.getUpperLeft().getY())));
                g.drawLine(iXOffset+(int)(dScaleFac*(ctImg.getPixelSpacingX()*0.0 - ctImg.getUpperLeft().getX())), 
                           iYOffset,
                           iXOffset+(int)(dScaleFac*(ctImg.getPixelSpacingX()*0.0 - ctImg.getUpperLeft().getX())),
                           iYOffset+iHeight);
            }

            // Writes the couch name just above the bottom edge of the image.
            if (bShowInformation) {
                g.setColor(Color.red);
                g.drawString("Replacement couch: " + repCouch.getName(),0,iOffsetY+iHeight-5);
            }
        } //If image loaded
    }

    /**
     * Rebuilds biActualImage from shRawImage in gray under the current window, with the same bore
     * removal as the couch overlay.
     */
    void prepareImageData() {
        //Abort if no 3D-image was loaded
        if (shRawImage == null) {
            return;
        }

        int iResX = 0;
        int iResY = 0;
        //Calculate the x,y-Resolution
        switch (iCutPlane) {
            // An axial slice uses the slice resolution; planes 1 and 2 pair one in-plane axis with
            // the slice count.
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

        float bright;
        float fWindowSize;
        float fWindowCenterAlt;
        BufferedImage biOrderImage = null;
        fWindowSize = (float) iWindowSize;
        // Same lower window edge as in paint.
        fWindowCenterAlt = (float) (iWindowCenter - iWindowSize / 2.0);
        bright = 0;
        int[] iIntArray = new int[iResX*iResY];
        //Copy the pixel data into the buffer
        //Calculate Brightness of each pixel
        for (int y = 0; y < iResY; y++) {
            for (int x = 0; x < iResX; x++) {
                //get the raw value of the pixel
		float shVal = (float) shRawImage[x + iResX * y];

                if (!bPositioning && shVal < -2000 && bRemoveBore)
                    shVal = -1000;

                //Calculate the fit brightness to be between 0 and 1
                //and cut down to these levels
		bright = (shVal - fWindowCenterAlt) / fWindowSize;
		if (bright < (float) 0.0)
			bright = (float) 0.0;
		if (bright > (float) 1.0)
			bright = (float) 1.0;
                iIntArray[x + iResX * y] = Color.HSBtoRGB((float)1.0, (float)0.0, bright);
            }
        }

        // Opaque RGB, unlike the ARGB couch image, because the CT image needs no transparency.
        biActualImage = new BufferedImage(iResX,iResY,BufferedImage.TYPE_INT_RGB);
        biActualImage.setRGB(0,0,iResX,iResY,iIntArray, 0,iResX);

    }

    /**
     * Converts the couch width, height and center column into CT pixels using slice size divided
     * by resolution, then warns if the couch crosses any edge. With a couch width of 400 px,
     * center 200 and x = -10, the left edge is -10 + 200 - 200 = -10 < 0, so the warning shows.
     */
    public void promptOutOfBoundsWarning(){
        //Prompt warning if resImage lies totally or partially out of bounds of the ct-Image
        int iPixelSizeX = (int)(repCouch.getCouchWidth()/(ctImg.getSliceSizeX()/ctImg.getSliceResolutionX()));
        int iPixelSizeY = (int)(repCouch.getCouchHeight()/(ctImg.getSliceSizeY()/ctImg.getSliceResolutionY()));
        int iPixelCenterX = (int)(repCouch.getXCenter()/(ctImg.getSliceSizeX()/ctImg.getSliceResolutionX()));
        int x = (int)(dReplacePosX/ctImg.getPixelSpacingX());
        int y = (int)(dReplacePosY/ctImg.getPixelSpacingY());
            
        // Left and right edges are taken as half the couch width on either side of the center; top
        // and bottom use the top row and the full couch height.
        if (x+iPixelCenterX-iPixelSizeX/2< 0 || y < 0 || 
        x+iPixelCenterX+iPixelSizeX/2 >= ctImg.getSliceResolutionX() ||  y+iPixelSizeY >= ctImg.getSliceResolutionY())
            JOptionPane.showMessageDialog (this, "Warning: The new couch is not or only partially inside the CT volume.");
    }
    
    @Override
    public void mousePressed(MouseEvent e) {
        // The popup trigger is checked on both press and release, since platforms raise it on
        // either.
        if (e.isPopupTrigger()) {
            doPop(e);
        }

        // Returns early only when the extended modifiers equal the Ctrl mask alone.
        if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
        //only Ctrl is held down
            return;
        }
        // Stores the drag start and the current window values, and marks a drag in progress.
        iXDragFrom = e.getX();
        iYDragFrom = e.getY();
        iWindowCenterOld = iWindowCenter;
        iWindowSizeOld = iWindowSize;
        bDragged = true;
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            doPop(e);
        }
        
        if (e.getModifiersEx() == InputEvent.CTRL_DOWN_MASK) {
            //only Ctrl is held down
            return;
        }

        bDragged = false;
        // Takes keyboard focus so the arrow keys reach keyPressed.
        this.requestFocus();
    }

    @Override
    protected void doPop(MouseEvent e) {
        // A new menu is built on each popup, so its checkboxes show the current flags.
        VVRPPopUpMenu menu = new VVRPPopUpMenu();
        menu.show(e.getComponent(), e.getX(), e.getY());
    }

    /**
     * Starts from the base popup menu, adds the Cross Hair and Zero Pos checkboxes to Show and a
     * Mode menu, and removes the base entries this view does not use.
     */
    class VVRPPopUpMenu extends VolumeViewPanel.PopUpMenu {

        JMenu mMode = new JMenu("Mode");
        JMenuItem miPreview;
        JMenuItem miPosition;
        JCheckBoxMenuItem miShowCrossHair = new JCheckBoxMenuItem("Cross Hair");
        JCheckBoxMenuItem miShowZero ;

        public VVRPPopUpMenu() {
            super();
       
            miShowCrossHair.setSelected(bShowCrossHair);
            miShowCrossHair.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    bShowCrossHair = miShowCrossHair.isSelected();
                    VolumeViewPanelReplace.this.updatePaint();
                }
            });
            
            miShowZero = new JCheckBoxMenuItem("Zero Pos");
            miShowZero.setSelected(bShowZero);
            miShowZero.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    bShowZero = miShowZero.isSelected();
                    VolumeViewPanelReplace.this.updatePaint();
                }
            });
            miPreview = new JMenuItem("Preview");
            miPreview.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                     // Preview also hides the cross hair; updateImage redraws with the new mode,
                     // and any exception is logged.
                     bPositioning = false;
                     bShowCrossHair = false;
                    try {
                        updateImage();
                    } catch (Exception ex) {
                        Logger.getLogger(VolumeViewPanelReplace.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            }); 
            miPosition = new JMenuItem("Positioning");
            miPosition.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                     // Positioning turns the cross hair back on and redraws.
                     bPositioning = true;
                     bShowCrossHair = true;
                    try {
                        updateImage();
                    } catch (Exception ex) {
                        Logger.getLogger(VolumeViewPanelReplace.class.getName()).log(Level.SEVERE, null, ex);
                    }
                }
            });
            mShow.add(miShowCrossHair);
            mShow.add(miShowZero);
            mMode.add(miPreview);
            mMode.add(miPosition);

            // Removes these entries only when the base menu holds them.
            if (isAncestorOf(miAddNew)) {
                remove(miAddNew);
            }
            if (isAncestorOf(miHide)) {
                remove(miHide);
            }
            if (isAncestorOf(mOverlay)) {
                remove(mOverlay);
            }
            // Show is removed and added again after Mode, so Mode appears before it at the end of
            // the menu.
            remove(mShow);
            remove(mView);
            add(mMode);
            add(mShow);
         }
    }
    
    /**
     * Left clicks in positioning mode step the move state. The first click starts following the
     * cursor, and the second fixes the position the same way paint computes it: a click at x = 300
     * with a center offset of 50, image offset 100 and scale 2 gives (300 - 50 - 100) / 2 = 75.
     */
    public void mouseClicked(MouseEvent e){
        super.mouseClicked(e);
        if (e.getButton() == e.BUTTON1 && bPositioning){
            iMoveState++;
            if (iMoveState == 1){
                iMouseMovePosX = e.getX()-(int)(dScaleFac*repCouch.getXCenter()*repCouch.getPixelSpacingX());
                iMouseMovePosY = e.getY();
            }
            if (iMoveState == 2){
                dReplacePosX = (e.getX()-(int)(dScaleFac*repCouch.getXCenter()*repCouch.getPixelSpacingX())-iOffsetX)/dScaleFac;
                dReplacePosY = (e.getY()-iOffsetY)/dScaleFac;
                iMoveState = 0;
            }
            repaint();
        }
    }
    
    /**
     * Dragging does not move the couch; only clicks and plain mouse movement do.
     */
    public void mouseDragged(MouseEvent e){
    }
    
    /**
     * Updates the cursor position and repaints only while the couch is following the mouse.
     */
    public void mouseMoved(MouseEvent e){
        if (bPositioning && iMoveState == 1){
            iMouseMovePosX = e.getX()-(int)(dScaleFac*repCouch.getXCenter()*repCouch.getPixelSpacingX());    
            iMouseMovePosY = e.getY();
            repaint();
        }
    }
    
// KeyListeners
    public void keyTyped(KeyEvent e) {
    }

    /**
     * Each arrow key moves the couch by one CT pixel spacing, and only in positioning mode; y
     * grows downward, so Up subtracts.
     */
    public void keyPressed(KeyEvent e) {
        if (bPositioning){
            if (e.getKeyCode() == e.VK_UP)
                dReplacePosY -= ctImg.getPixelSpacingY();
            if (e.getKeyCode() == e.VK_DOWN)
               dReplacePosY += ctImg.getPixelSpacingY();
            if (e.getKeyCode() == e.VK_LEFT)
               dReplacePosX -= ctImg.getPixelSpacingX();
            if (e.getKeyCode() == e.VK_RIGHT)
               dReplacePosX += ctImg.getPixelSpacingX();
            repaint();
        }
    }
    
    public void keyReleased(KeyEvent e) {
    }
}
