/*
 * Modal dialog that lets the user edit a block of stage parameter text and hands back the edited
 * text. The text area starts with the caller's text, or with a built-in default block when the
 * caller passes null. OK copies the text into a field and hides the dialog, and Cancel only hides
 * it. So getParams returns null unless OK has been pressed. Because the dialog is made modal,
 * setVisible(true) blocks the caller until one of the buttons hides it.
 */
package jmil.gui.dialogs;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

import jmil.ct4d.quality.CT4DQuality;

public class PMParameterChooser extends JDialog
{
  Container cp;
  private Object IS_CLOSED_PROPERTY;
  CT4DQuality ct4dQuality = null;
  
  /**
   * Stays null until OK is pressed, and Cancel leaves it as it is.
   */
  String sNewParams = null;
  JTextArea jtArea = null;
  
	public PMParameterChooser(Frame fr, String sDescription, String sStageParams)
  {
    super(fr,sDescription,false);
    cp = getContentPane();
    GridBagLayout gl = new GridBagLayout();
    cp.setLayout(gl);
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    setSize(330,290);
    cp.setBackground(Color.white);
    // Row 1 holds the scrolling text area across both columns, and the label is added afterwards
    // into row 0 with the same width.
    c.gridy=1;
    c.gridwidth=2;
    c.gridx=0;
    jtArea = new JTextArea();
    
    if(sStageParams == null)
      jtArea.setText("[STAGE]\nxform=bspline\nimpl=plastimatch\nthreading=openmp\nmax_its=30\ngrid_spac=50 50 50\nres=3 3 1\nregularization_lambda=0.03");
    else
      jtArea.setText(sStageParams);
    
    jtArea.setBorder(new LineBorder(Color.black));
    jtArea.validate();
    JScrollPane jsPanel = new JScrollPane(jtArea);
    jsPanel.setPreferredSize(new Dimension(290,200));
    cp.add(jsPanel,c);
    
    c.gridy=0;
    JLabel labeltxt = new JLabel("Please edit the PM Stage parameters...");
    c.gridx=0;
    labeltxt.setPreferredSize(new Dimension(290,20));
    cp.add(labeltxt,c);
    
    c.gridy=2;
	  JButton b1 = new JButton("OK");
    b1.setPreferredSize(new Dimension(145,20));
	  b1.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      {
        sNewParams = jtArea.getText();
        setVisible(false);
      }
    });
    
    JButton b2 = new JButton("Cancel");
    b2.setPreferredSize(new Dimension(145,20));
    b2.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    });
    
    // The buttons take one column each in row 2, with Cancel on the left and OK on the right.
    c.gridx=0;
    c.gridwidth=1;
    cp.add(b2,c);
    
    c.gridx=1;
    cp.add(b1,c);
    
    setLocationRelativeTo(fr);
    // Being modal makes a later setVisible(true) wait until OK or Cancel hides the dialog.
    setModal(true);
  }
  
  public String getParams()
  {
		return sNewParams;
	}
}
