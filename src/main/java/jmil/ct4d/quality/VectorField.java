/*
 * Loaded field: vectors indexed [x][y][z][component], sizes, spacing.
 */
package jmil.ct4d.quality;

class VectorField
{
	float[][][][] fVf;
	int iSizeX;
	int iSizeY;
	int iSizeZ;
	float fPixelSX;
	float fPixelSY;
	float fPixelSZ;	
}
