/*
 * Undecorated modal dialog holding an indeterminate progress bar and a second bar that starts
 * hidden. Both bars are public so callers can drive them. showWhileRunning queues the worker
 * thread's start on the event queue and then opens the dialog, so that start runs inside the
 * dialog's modal loop. hideDialog hides the dialog from another thread: it keeps asking the event
 * thread to set it invisible until it no longer reports being visible.
 */
package jmil.gui.dialogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.lang.reflect.InvocationTargetException;

import javax.swing.DefaultListModel;
import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.JRootPane;

public class ProgressDialog extends JDialog
{
	Container cp = getContentPane();
	public JProgressBar jpBar;
	public JProgressBar totalBar;
	private Object IS_CLOSED_PROPERTY;

	public ProgressDialog(Frame fr, String sDescription)
	{
		super(fr, sDescription, false);
		cp.setBackground(Color.white);
		
		DefaultListModel listModel = new DefaultListModel();
		jpBar = new javax.swing.JProgressBar();
		totalBar = new javax.swing.JProgressBar();
		jpBar.setSize(400, 30);
		jpBar.setPreferredSize(new Dimension(400, 30));
		totalBar.setSize(400, 10);
		totalBar.setPreferredSize(new Dimension(400, 10));
		setSize(450, 80);
		setLocationRelativeTo(fr);
		
		FlowLayout fl = new FlowLayout();
		fl.setVgap(17);
		cp.setLayout(fl);
		
		totalBar.setVisible(false);
		cp.add(jpBar);
		cp.add(totalBar);
		
		jpBar.setDoubleBuffered(true);
		jpBar.setIndeterminate(true);
		
		// The window's close control does nothing, so the dialog only goes away through hideDialog
		// or setVisible(false).
		super.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		
		setModal(true);
        getRootPane().setWindowDecorationStyle(JRootPane.NONE);
	}


	/**
	 * Shows this modal dialog and starts the worker from inside its event loop,
	 * so that a fast worker cannot hide the dialog before it shows
	 */
	public void showWhileRunning(final Thread thWorker)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				thWorker.start();
			}
		});
		setVisible(true);
	}

	public static void hideDialog(final ProgressDialog pdDialog)
	{
		// Interrupts and errors from the event thread are ignored, and the loop tries again for as
		// long as the dialog is still visible.
		while (pdDialog.isVisible())
		{
			try
			{
				EventQueue.invokeAndWait(new Runnable()
				{
					public void run()
					{	
						pdDialog.setVisible(false);
					}
				});
			}
			catch (InterruptedException ex)
			{
			}
			catch (InvocationTargetException ex)
			{
			}
		}
	}
}
