/*
 * Callback interface with a single onUpdate notification.
 */
package jmil.ct;

public interface CTStreamingListener 
{
	public void onUpdate();
}
