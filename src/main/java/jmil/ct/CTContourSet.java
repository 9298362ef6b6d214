/*
 * Keeps one CTContour per slice index and compares or draws them as a set. calcPointDiff sums
 * CTContour.pointDiff2D over slice indices present in both sets. draw2D either draws the stored
 * contour of an axial slice directly, or, for a sagittal cut, collects each contour's intersection
 * with plane x and joins them across slices.
 */
package jmil.ct;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.math.geometry.Vector3D;

public class CTContourSet
{
	int iSlices;
	/**
	 * Maps slice index to contour; adding the same index again replaces the earlier contour.
	 */
	HashMap<Integer,CTContour> icContourMap=new HashMap<Integer,CTContour>();
	
	Color cColor=Color.red;
	
	public void addSliceContour(int iSlice,CTContour ctCont)
	{		
		if(ctCont!=null)
		{
			icContourMap.put(iSlice,ctCont);
		}
	}
	
	public HashMap <Integer,CTContour> getContourMap()
	{
		return icContourMap;
	}
	
	public double calcPointDiff(CTContourSet set2)
	{
		double dPointDiff=0;
		for(Integer key:icContourMap.keySet())
		{
			if(set2.icContourMap.containsKey(key))
			{
				CTContour cont1=icContourMap.get(key);
				// Only this set's vertices are measured against the other set, so swapping the two
				// sets can change the sum.
				dPointDiff+=cont1.pointDiff2D(set2.icContourMap.get(key));
			}
		}
		
		return dPointDiff;
	}
	
	public void setColor(Color cl)
	{
		 Iterator it = icContourMap.entrySet().iterator();
		    while (it.hasNext()) {
		        Map.Entry pairs = (Map.Entry)it.next();
		        ((CTContour)pairs.getValue()).setColor(cl);
		    }
		    
		    // Kept for the sagittal polyline; contours added later keep their own colour.
		    this.cColor=cl;
	}
	
	public void draw2D(int iSlice,int iCutPlane,Graphics g,int iWidth, int iHeight,int iOffsetX, int iOffsetY,CTImageSource ctImg)
	{
		if(iCutPlane==0)
		{
			if(icContourMap.containsKey(iSlice))
				icContourMap.get(iSlice).draw2D(g,iWidth,iHeight,iOffsetX,iOffsetY,ctImg);
		}
		else if(iCutPlane==1) // sagittal / plane = x
		{
			if(g==null) return;

			int NUMSLICES=ctImg.getSliceCount();
			
			Polygon p=new Polygon();
			Vector3D base=ctImg.getUpperLeft();
			
			ArrayList<Vector3D> vVertices=new ArrayList<Vector3D>();
			
			Vector3D vec=null;
			for(int i=0;i<ctImg.getSliceCount();i++)
			{		
				if(icContourMap.containsKey(i))
				{
					// Converts the sagittal slice number to world x; for example, base x -250,
					// size 500, resolution 512 and slice 256 give x 0.
					vec=icContourMap.get(i).getIntersectionWithPlane(iCutPlane, base.getX()+ctImg.getSliceSizeX()*iSlice/ctImg.getSliceResolutionX());
					if(vec!=null) vVertices.add(vec);
				}
			}
			
			int []x=new int[vVertices.size()];
			int[]y=new int[vVertices.size()];
			for(int i=0;i<vVertices.size();i++)
			{
				x[i]=iOffsetX+(int)((vVertices.get(i).getY()-base.getY()) / ctImg.getSliceSizeY()*iWidth);
				// Depth maps downward, as the distance below the upper-left z divided by the stack
				// height (slice count times thickness).
				y[i]=iOffsetY+(int)(-(vVertices.get(i).getZ()-base.getZ() )/ (NUMSLICES*ctImg.getSliceThickness())*iHeight);							
			}
			
			g.setColor(cColor);
			g.drawPolyline(x,y,vVertices.size());	
		}
		else if(iCutPlane==2) 
		{
		}
	}
}
