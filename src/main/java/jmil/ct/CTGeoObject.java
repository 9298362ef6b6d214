/*
 * Describes a geometric test object whose only shape is a sphere. GetDensity returns blue's RGB
 * value for points closer than the radius to the current position, and 0 otherwise. SetSphere sets
 * the origin, not the current position, which starts at zero.
 */
package jmil.ct;

import java.awt.Color;

import org.apache.commons.math.geometry.Vector3D;

public class CTGeoObject	
{
	public Vector3D m_vOriginPosition;
	public Vector3D m_vCurrentPosition;
	public int m_iType;
	public double m_dRadius;
	
	public void SetSphere(Vector3D vOriginPosition,double dRadius)
	{
		this.m_iType=1;
		this.m_vOriginPosition=vOriginPosition;
		this.m_dRadius=dRadius;
	}
	
	public int GetDensity(Vector3D vPoint)
	{
		switch(m_iType)
		{
		case 1:
			if(Vector3D.distance(this.m_vCurrentPosition, vPoint)<this.m_dRadius)
				return Color.BLUE.getRGB();
			else return 0;
		}
		
		return 0;
	}
	
	public double GetSlicePos(Vector3D vPoint)
	{
		return vPoint.getZ() - this.m_vCurrentPosition.getZ();
	}
	
	public CTGeoObject()
	{
		this.m_vCurrentPosition=Vector3D.ZERO;
		this.m_vOriginPosition=Vector3D.ZERO;
		this.m_iType=0;
		this.m_dRadius=0;
	}
}
