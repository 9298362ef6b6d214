/*
 * Sums calculateGradient over Y slices [iMin, iMax) of a shared field and appends the total to a
 * Vector that calculateGradientQualityMulti polls for completion. A static counter shared by all
 * instances is printed as threads start and finish.
 */
package jmil.ct4d.quality;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

// Thread that sums the vector field gradients over a range of Y slices
class PMQualThread extends Thread
{
	VectorField vVf = null;
	int iMin = 0;
  int iMax = 0;
	Vector<Double> dGradSum = null;
	static AtomicInteger aiThreadCount = new AtomicInteger(0);
	
	PMQualThread(int iMinP, int iMaxP, VectorField vVfI, Vector<Double> gradSum)
	{
		vVf = vVfI;
		iMin = iMinP;
		iMax = iMaxP;
		dGradSum = gradSum;
	}
	
	public void run()
	{
		System.out.println(aiThreadCount.incrementAndGet());
		Double gradsum = new Double(0.0);
		for(int y = iMin; y < iMax; y++)
		for(int x = 0; x < vVf.iSizeX; x++)
		for(int z = 0; z < vVf.iSizeZ; z++)
		{
			gradsum = gradsum + CT4DQualityPM.calculateGradient(vVf, x, y, z);
		}
		System.out.println(gradsum);
		dGradSum.add(gradsum);
		System.out.println(aiThreadCount.decrementAndGet());
	}
}
