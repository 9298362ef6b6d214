/*
 * Models a spherical region of interest with center vCenter and radius dA, and draws where it cuts
 * a CT slice view. A region moves through three states. setCenterPos advances it from waiting for
 * position to waiting for radius, and the full constructor jumps straight to complete. draw paints
 * nothing until a center is set. Positions are taken relative to the image's upper-left corner and
 * scaled by the panel size over the slice extents.
 */
package jmil.roi;

import java.awt.Color;
import java.awt.Graphics;

import jmil.ct.CTImageSource;

import org.apache.commons.math.geometry.Vector3D;

public class RegionOfInterest
{

   /**
    * ROITYPE_SPHERE is the only type defined, and draw uses dA alone as the radius, while dB and
    * dC are only stored.
    */
   public static final short ROITYPE_SPHERE   = 0;
   public static final short ROISTATE_WAITFORPOSITION = 0;
   public static final short ROISTATE_WAITFORRADIUS = 1;
   public static final short ROISTATE_COMPLETE = 2;

   protected short           sState                   = ROISTATE_WAITFORPOSITION;
   protected short           sType;
   protected double          dA                       = 0;
   protected double          dB                       = 0;
   protected double          dC                       = 0;
   protected Vector3D      vCenter                        = Vector3D.ZERO;

   public RegionOfInterest(Vector3D vcenter, double a, double b, double c, short stype)
   {
      vCenter = vcenter;
      dA = a;
      dB = b;
      dC = c;
      sType = stype;
      setState(ROISTATE_COMPLETE);
   }

   /**
    * Leaves the region waiting for a position; sType keeps its default 0, which equals
    * ROITYPE_SPHERE.
    */
   public RegionOfInterest(short stype)
   {
      sState = ROISTATE_WAITFORPOSITION;
   }

   public Vector3D getCenterPos()
   {
      return vCenter;
   }
   
   public void setCenterPos(Vector3D vCent)
   {
      vCenter=vCent;
      // The state only advances out of the first state, so moving the center later leaves the
      // state as it is.
      if(sState==ROISTATE_WAITFORPOSITION) sState=ROISTATE_WAITFORRADIUS;
   }

   /**
    * Setting the radius does not change the state; only setState or the full constructor reach
    * complete.
    */
   public void setA(double A)
   {
      dA = A;
   }

   public short getState()
   {
      return sState;
   }

   public void setState(short state)
   {
      sState = state;
   }

   /**
    * Draws the intersection of the sphere with the given slice.
    * Cut planes: 0 = transverse, 1 = sagittal, 2 = coronal.
    */
   public void draw(Graphics g, int iXOffset, int iYOffset, int iWidth, int iHeight, int iCutPlane, int iSlice,
         CTImageSource ctImg)
   {
      if (sState == ROISTATE_WAITFORPOSITION)
         return;
      // A radius of zero or less draws nothing, which also keeps acos(dDist / dA) below from
      // dividing by zero.
      if (dA <= 0)
         return;
      Vector3D vUpperLeft = ctImg.getUpperLeft();
      Vector3D vRealtive = vCenter.subtract(vUpperLeft);
      if (iCutPlane == 0)
      {

         // Slice 0 lies at the upper-left z, and each later slice lies one slice thickness lower.
         double dZ = vUpperLeft.getZ() - (ctImg.getSliceThickness() * (double) iSlice );
         double dDist = Math.abs(dZ - vCenter.getZ());
         // Slices farther from the center than the radius miss the sphere; at exactly the radius,
         // acos(1) = 0 gives a zero-size circle.
         if (dDist > dA)
            return;
         double dScaleX = (double) iWidth / ctImg.getSliceSizeX();
         double dScaleY = (double) iHeight / ctImg.getSliceSizeY();
         // The cut circle's radius is a*sin(acos(d/a)) = sqrt(a^2 - d^2); for example, a = 10 and
         // d = 6 give 8 units, then times dScaleX pixels.
         int iRadius = (int) (dScaleX * dA * Math.sin(Math.acos(dDist / dA)));
         int iX = (int) (dScaleX * vRealtive.getX()); // TODO: Round, not
                                                      // truncate!
         int iY = (int) (dScaleY * vRealtive.getY());
         g.setColor(Color.red);
         // drawOval takes a bounding box, so its corner is the center minus the radius and its
         // size is twice the radius.
         g.drawOval(iXOffset + iX - iRadius, iYOffset + iY - iRadius, 2 * iRadius, 2 * iRadius);
         // The fill is red at 50% alpha, so the slice underneath stays visible.
         g.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
         g.fillOval(iXOffset + iX - iRadius, iYOffset + iY - iRadius, 2 * iRadius, 2 * iRadius);
      }
      if (iCutPlane == 1)
      {
         // For sagittal views the slice index moves x away from the upper-left x by iSlice *
         // sliceSizeX / sliceResolutionX.
         double dX = (vUpperLeft.getX() + (iSlice * ctImg.getSliceSizeX()) / ctImg.getSliceResolutionX());
         double dDist = Math.abs(dX - vCenter.getX());
         if (dDist > dA)
            return;
         double dScaleX = (double) iWidth / ctImg.getSliceSizeY();
         // Vertically the view spans the whole stack, slice count times slice thickness.
         double dScaleY = (double) iHeight / (ctImg.getSliceCount() * ctImg.getSliceThickness());
         int iRadius = (int) (dScaleX * dA * Math.sin(Math.acos(dDist / dA)));
         int iX = (int) (dScaleX * vRealtive.getY()); // TODO: Round, not
                                                      // truncate!
         int iY = (int) (dScaleY * -vRealtive.getZ());
         g.setColor(Color.red);
         g.drawOval(iXOffset + iX - iRadius, iYOffset + iY - iRadius, 2 * iRadius, 2 * iRadius);
         g.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
         g.fillOval(iXOffset + iX - iRadius, iYOffset + iY - iRadius, 2 * iRadius, 2 * iRadius);
      }
      if (iCutPlane == 2)
      {
         // Coronal views select y in the same way as the sagittal case selects x.
         double dY = vUpperLeft.getY() + (iSlice * ctImg.getSliceSizeY()) / ctImg.getSliceResolutionY();
         double dDist = Math.abs(dY - vCenter.getY());
         if (dDist > dA)
            return;
         double dScaleX = (double) iWidth / ctImg.getSliceSizeX();
         double dScaleY = (double) iHeight / (ctImg.getSliceCount() * ctImg.getSliceThickness());
         int iRadius = (int) (dScaleX * dA * Math.sin(Math.acos(dDist / dA)));
         int iX = (int) (dScaleX * vRealtive.getX()); // TODO: Round, not
                                                      // truncate!
         int iY = (int) (dScaleY * -vRealtive.getZ());
         g.setColor(Color.red);
         g.drawOval(iXOffset + iX - iRadius, iYOffset + iY - iRadius, 2 * iRadius, 2 * iRadius);
         g.setColor(new Color(1.0f, 0.0f, 0.0f, 0.5f));
         g.fillOval(iXOffset + iX - iRadius, iYOffset + iY - iRadius, 2 * iRadius, 2 * iRadius);
      }
   }
}
