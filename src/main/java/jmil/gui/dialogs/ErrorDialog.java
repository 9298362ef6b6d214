/*
 * Builds one error text from an exception and every cause below it, prints the stack trace, and
 * shows the text in a Swing error box.
 */
package jmil.gui.dialogs;

import java.awt.Component;

import javax.swing.JOptionPane;

public abstract class ErrorDialog
{
	/*
	* Display error message.
	*/
	public static void promtException(Exception e, Component cParent)
  {
    String sError = e.getMessage();
    e.printStackTrace();
    
    Throwable thr = e.getCause();
    
    // Each cause adds a new line with a leading space, so a chain of two causes gives three lines.
    while(thr != null)
    {
      sError += "\n " + thr.getMessage();
      thr = thr.getCause();
    }
    
    JOptionPane.showMessageDialog(cParent, sError, "Error", JOptionPane.ERROR_MESSAGE);
  }
}
