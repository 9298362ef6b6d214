/*
 * Stores three integer coordinates as shorts; the casts keep only the low 16 bits.
 */
package jmil.ct;

class ShortVector
{
	public short sX,sY,sZ;

	ShortVector(int iX,int iY,int iZ)
	{
		sX = (short)iX;
		sY = (short)iY;
		sZ = (short)iZ;
	}
}
