/*
 * Holds a polyline of CT-space vertices with a colour and an open/closed flag, compares it with
 * another contour, draws it and intersects it with axis planes. integralDiff2D and pointDiff2D
 * both read each contour as a curve y(x) whose vertices run in ascending x. They measure how far
 * another such curve lies from this one, by area or by summed squared offsets. draw2D maps world
 * positions into a viewport using the geometry of a CTImageSource. getIntersectionWithPlane
 * supplies the single points that CTContourSet joins into sagittal cuts.
 */
package jmil.ct;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.ArrayList;

import org.apache.commons.math.geometry.Vector3D;

public class CTContour 
{	
    /**
     * Colour used by draw2D; it is red until setColor replaces it.
     */
    Color cColor;

	/**
	 * Vertices in insertion order; the comparison and intersection methods read each consecutive
	 * pair as one segment.
	 */
	ArrayList<Vector3D> vVertices;
	boolean bClosed=false;
	
	/**
	 * Returns the list itself, so edits made by the caller change this contour.
	 */
	public ArrayList<Vector3D> getVertices()
	{
		return vVertices;
	}
	
	public void addVertex(Vector3D vVertex)
	{
		vVertices.add(vVertex);
	}

	public void setClosed(boolean bClose)
	{
		bClosed=bClose;
	}
	
	public boolean isClosed()
	{
		return bClosed;
	}
	
	public void setColor(Color clr)
	{
		cColor=clr;
	}	
	// comparability method (for integral difference)!
	// return diff
	public double integralDiff2D(CTContour ctCmp)
	{
		// An empty contour yields 0 whatever the comparison contour holds.
		if(vVertices.isEmpty()) return 0;
		
		double xStart=vVertices.get(0).getX();
		double xEnd=vVertices.get(vVertices.size()-1).getX();
		double dInt1=0,dInt2=0;
		
		for(int i=0;i<vVertices.size()-1;i++)
		{			
			double xDiff=vVertices.get(i+1).getX()-vVertices.get(i).getX();
			// Both sums add the same offset of 2000 to every y, so it enters dInt1 and dInt2
			// alike. Example for a rising segment from (0,0) to (10,10): y0=2000, y1=2010,
			// xDiff=10, which adds 2000*10+10*10/2=20050.
			double y0=vVertices.get(i).getY()+2000;
			double y1=vVertices.get(i+1).getY()+2000;
			double yDiff=y1-y0;
			if(yDiff<=0)
				dInt1+=y1*xDiff+yDiff*xDiff/2;
			else
				dInt1+=y0*xDiff+yDiff*xDiff/2;
		}	
		
		// Without comparison vertices the own integral is returned unchanged.
		if(ctCmp.vVertices.isEmpty()) return dInt1;
		
		int iStartCmp=-1;
		boolean bStartBetween=false;
		boolean bEndBetween=false;		
		int iEndCmp=-1;
		
		// find start and end
		for(int i=0;i<ctCmp.vVertices.size();i++)
		{
			// iStartCmp becomes the first comparison vertex strictly right of xStart.
			// bStartBetween marks that a vertex lies before it, so the part from xStart up to it
			// can be interpolated.
			if(ctCmp.vVertices.get(i).getX()>xStart && iStartCmp==-1) 
			{
				if(i==0) bStartBetween=false;
				else bStartBetween=true;
				
				iStartCmp=i;
			}
			
			// Every match overwrites iEndCmp, leaving the last vertex strictly left of xEnd.
			// bEndBetween marks that a following vertex exists for interpolating up to xEnd.
			if(ctCmp.vVertices.get(i).getX()<xEnd)
			{
				if(i==ctCmp.vVertices.size()-1) bEndBetween=false;
				else bEndBetween=true;
				iEndCmp=i;
			}
		}
		
		// integrate over cmp
		if(iStartCmp!=-1 && iEndCmp!=-1)
		{
			for(int i=iStartCmp;i<=iEndCmp;i++)
			{
				double x0,y0,x1,y1,xDiff;
				if(i==iStartCmp && bStartBetween)
				{
					//interpolate
					double xx0=ctCmp.vVertices.get(i-1).getX();
					double yy0=ctCmp.vVertices.get(i-1).getY()+2000;
					x1=ctCmp.vVertices.get(i).getX();
					y1=ctCmp.vVertices.get(i).getY()+2000;
					// Linear interpolation of the comparison curve at xStart. For example, between
					// (0,0) and (10,10) with xStart=4 this gives y0=2004 and xDiff=6.
					y0=yy0+(y1-yy0)/(x1-xx0)*(xStart-xx0);
					xDiff=x1-xStart;
					// the segment from this vertex on follows in the next pass
					bStartBetween=false;
					// Stepping back makes the loop revisit iStartCmp as an ordinary vertex, now
					// with bStartBetween cleared.
					i--;
				} else
				if(i==iEndCmp)
				{
					if(bEndBetween)
					{
						//interpolate
						double xx1=ctCmp.vVertices.get(i+1).getX();
						double yy1=ctCmp.vVertices.get(i+1).getY()+2000;
						x0=ctCmp.vVertices.get(i).getX();
						y0=ctCmp.vVertices.get(i).getY()+2000;
						y1=y0+(yy1-y0)/(xx1-x0)*(xEnd-x0);
						xDiff=xEnd-x0;						
					} else {
						// The last comparison vertex has no successor, so nothing remains to
						// integrate.
						break;
					}
				} else
				{
					xDiff=ctCmp.vVertices.get(i+1).getX()-ctCmp.vVertices.get(i).getX();
					y0=ctCmp.vVertices.get(i).getY()+2000;
					y1=ctCmp.vVertices.get(i+1).getY()+2000;
				}
				
				double yDiff=y1-y0;
				if(yDiff<=0)
					dInt2+=y1*xDiff+yDiff*xDiff/2;
				else
					dInt2+=y0*xDiff+yDiff*xDiff/2;
			}
			
			// The absolute value makes the result independent of which curve lies higher.
			return Math.abs(dInt1-dInt2);
		} else
			return dInt1;
	}
	
	/**
	 * For each own vertex, finds the first comparison segment whose x range contains the vertex's
	 * x, interpolates the comparison y there and adds the squared gap. Example: vertex (5,3)
	 * against segment (0,0)-(10,10) gives yy=5 and adds 4. Vertices outside the comparison's x
	 * range add nothing, and a comparison with fewer than two vertices gives 0.
	 */
	public double pointDiff2D(CTContour ctCmp)
	{
		if(vVertices.isEmpty()) return 0;
		
		double xStart=vVertices.get(0).getX();
		double xEnd=vVertices.get(vVertices.size()-1).getX();
		double yDiff=0;
		
		for(int i=0;i<vVertices.size();i++)
		{
			double x=vVertices.get(i).getX();
			double y=vVertices.get(i).getY();
			for(int j=0;j<ctCmp.vVertices.size()-1;j++)
			{
				if(ctCmp.vVertices.get(j).getX()<=x && ctCmp.vVertices.get(j+1).getX()>=x)
				{
					double x1=ctCmp.vVertices.get(j).getX();
					double y1=ctCmp.vVertices.get(j).getY();
					double x2=ctCmp.vVertices.get(j+1).getX();
					double y2=ctCmp.vVertices.get(j+1).getY();
					double yy=y1+(y2-y1)/(x2-x1)*(x-x1);
					yDiff+=Math.pow(yy-y,2);
					break;
				}
			}
		}
		
		return yDiff;		
	}
	
// paint	-------------------------------------------------------------------------------------------------------------------------------------------------------		
	public void draw2D(Graphics g,int iWidth, int iHeight,int iOffsetX, int iOffsetY,CTImageSource ctImg)
	{
		if(g==null) return;
		
		// Closed contours are drawn as polygons that join the last vertex to the first; open ones
		// are drawn as polylines.
		if(bClosed)
		{
			Polygon p=new Polygon();
			Vector3D base=ctImg.getUpperLeft();
			for(int i=0;i<vVertices.size();i++)
			{
				// World to pixel: the offset plus the fraction of the slice size measured from the
				// upper-left corner, scaled to the viewport. Example: base x -250, slice size 500,
				// width 512 and vertex x 0 give iOffsetX+256.
				int x=iOffsetX+(int)((vVertices.get(i).getX()-base.getX()) / ctImg.getSliceSizeX()*iWidth);
				int y=iOffsetY+(int)((vVertices.get(i).getY()-base.getY()) / ctImg.getSliceSizeY()*iHeight);
				p.addPoint(x,y);
			}
			g.setColor(cColor);
			g.drawPolygon(p);
		} else
		{
			Polygon p=new Polygon();
			Vector3D base=ctImg.getUpperLeft();
			int []x=new int[vVertices.size()];
			int[]y=new int[vVertices.size()];
			for(int i=0;i<vVertices.size();i++)
			{
				x[i]=iOffsetX+(int)((vVertices.get(i).getX()-base.getX()) / ctImg.getSliceSizeX()*iWidth);
				y[i]=iOffsetY+(int)((vVertices.get(i).getY()-base.getY()) / ctImg.getSliceSizeY()*iHeight);
			}

			g.setColor(cColor);
			g.drawPolyline(x,y,vVertices.size());
		}		
	}
	
	// 3d		
	Vector3D getIntersectionWithPlane(int iPlane,double dP)
	{
		// Plane 1 is x=dP and plane 2 is y=dP. The first segment crossing dP upward (start <= dP <
		// end) is interpolated for the other two coordinates. Downward crossings, or no crossing,
		// give null. Example on plane 1: segment (0,0,0)-(10,20,-5) with dP 5 gives (5,10,-2.5).
		switch(iPlane)
		{
		case 1: // x y z
			for(int i=0;i<vVertices.size()-1;i++)
			{
				if( vVertices.get(i).getX()<=dP && vVertices.get(i+1).getX()>dP )
				{
					double dZ=vVertices.get(i+1).getZ()-vVertices.get(i).getZ();
					double dY=vVertices.get(i+1).getY()-vVertices.get(i).getY();
					double dX=vVertices.get(i+1).getX()-vVertices.get(i).getX();
					
					double newX=dP-vVertices.get(i).getX();
					return new Vector3D(dP,
							vVertices.get(i).getY()+newX*dY/dX,
							vVertices.get(i).getZ()+newX*dZ/dX
							);
				}				
			}
			break;
		case 2:
			for(int i=0;i<vVertices.size()-1;i++)
			{
				if( vVertices.get(i).getY()<=dP && vVertices.get(i+1).getY()>dP )
				{
					double dZ=vVertices.get(i+1).getZ()-vVertices.get(i).getZ();
					double dY=vVertices.get(i+1).getY()-vVertices.get(i).getY();
					double dX=vVertices.get(i+1).getX()-vVertices.get(i).getX();
					
					double newY=dP-vVertices.get(i).getY();
					return new Vector3D(
							vVertices.get(i).getX()+newY*dX/dY,
							dP,
							vVertices.get(i).getZ()+newY*dZ/dY
							);
				}				
			}
			break;	
		}
		
		return null;
	}

	/**
	 * A new contour starts empty, open and red.
	 */
	public CTContour()
	{
		cColor=Color.red;
		vVertices=new ArrayList<Vector3D>();
	}
}
