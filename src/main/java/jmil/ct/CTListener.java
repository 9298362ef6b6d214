/*
 * Callback interface with one method, called when a CT region of interest has been created.
 */
package jmil.ct;

public interface CTListener 
{
	public void ctROICreated();
}
