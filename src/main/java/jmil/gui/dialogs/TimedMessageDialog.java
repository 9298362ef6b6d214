/*
 * Modal message dialog that closes itself after a given number of seconds, or earlier when OK is
 * pressed. The message is split at newlines into one label per line, stacked above the OK button.
 * The constructor starts a countdown thread and then shows the dialog, so the constructor itself
 * blocks until the dialog is hidden. The thread rewrites the title about five times a second with
 * the remaining whole seconds and hides the dialog when the time runs out.
 */
package jmil.gui.dialogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Timed modal dialog.
 * 
 */
public class TimedMessageDialog extends JDialog implements ActionListener, Runnable 
{
	private JButton buttonOK = null;
    private Thread thread = null;
    private int seconds = 0;
    private final int max;
    private String sTitle;

	public TimedMessageDialog(Frame frame, String sMessage, String sTitleP, int iMax) 
	{
		super(frame, true);
		
		setTitle(sTitleP);
		setResizable(false);
		setMinimumSize(new Dimension(300,100));
		setBackground(Color.white);
		
		sTitle = sTitleP;
		max = iMax;
		
		// Closing the window does nothing, so only OK or the timer can hide the dialog.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
		
		Box.createHorizontalBox();
		
		buttonOK = new JButton("OK");
		buttonOK.addActionListener(this);
		
		// Empty lines are dropped, because the tokenizer skips consecutive newlines; the text a,
		// two newlines, then b gives two labels.
		StringTokenizer st  = new StringTokenizer(sMessage, "\n", false);
		Container cont = getContentPane();
		cont.setBackground(Color.white);
		cont.setLayout(new GridBagLayout());
		
	    GridBagConstraints c = new GridBagConstraints();
	    c.anchor = GridBagConstraints.CENTER;
	    c.insets = new Insets(10, 20, 1, 20);
	    c.fill = GridBagConstraints.HORIZONTAL;
	    c.gridx = 0;
	    c.gridy = 0;
	    c.gridheight = 1;
	    c.gridwidth = 3;
	    c.weightx = 1;
		
		while(st.hasMoreTokens())
	    {
			JLabel jLabel = new JLabel(st.nextToken());
			jLabel.setMaximumSize(new Dimension(1000, 40));
			cont.add(jLabel, c);
			// Only the first line gets the larger top inset, and later lines sit 1 pixel apart.
			c.insets = new Insets(1, 20, 1,  20);
			c.gridy++;
	    }
		
		c.fill = GridBagConstraints.NONE;
		c.gridx = 1;
		c.weightx = 0;
		c.gridheight = 1;
	    c.gridwidth = 3;
	    c.insets = new Insets(5, 20, 5,  20);
		cont.add(buttonOK, c);

		pack();
		setLocationRelativeTo(frame);
		thread = new Thread(this);
        thread.start();
		// Blocks here because the dialog is modal, and the countdown thread is already running so
		// that it can hide the dialog.
		setVisible(true);
	}

	public void actionPerformed(ActionEvent e)
	{
		setVisible(false);
	}

  public void run()
  {
    long lStartTime = System.currentTimeMillis();
    // The max seconds become an absolute deadline; for example, 20 puts it 20000 ms after the
    // start.
    long lEndTime = lStartTime + (max*1000);
    
    while (System.currentTimeMillis() < lEndTime)
    {
            seconds++;
            // The remaining time is cut down to whole seconds, so 19850 ms left shows as 19s.
            setTitle(sTitle+" - Dialog closes in " + (lEndTime - System.currentTimeMillis())/1000+"s");
      
      try
      {
              Thread.sleep(200);
      }
      catch (InterruptedException exc){}
    }
	// Hiding ends the modal wait in the constructor if OK has not already done so.
	setVisible(false);
  }

  
  /**
   * Manual test that shows a three-line message for 20 seconds and then exits.
   */
  public static void main(String[] args)
  {
    TimedMessageDialog cd = new TimedMessageDialog(new JFrame(), "Files downloaded fro\nserver to \n some ", "Finished", 20);
    cd = null;
    System.exit(0);
  }
  
}
