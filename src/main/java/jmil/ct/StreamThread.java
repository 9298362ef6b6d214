/*
 * Runs one loadDatas pass on its own thread, with bdir choosing the direction; a failure only
 * prints a message.
 */
package jmil.ct;

import java.io.IOException;

import jmil.utils.JMILException;

class StreamThread extends Thread 
{

	CTVolumeStreaming cts;
	boolean bdir;
	
	StreamThread(CTVolumeStreaming volume, boolean bDir)
	{
		cts = volume;
		bdir = bDir;
	}

	public void run() 
	{
		try 
		{
			cts.loadDatas(bdir);
		} catch (IOException ex) 
		{
			System.out.println("Streaming failed");
		} catch (JMILException ex) 
		{
			System.out.println("Streaming failed");
		}
	}


}
