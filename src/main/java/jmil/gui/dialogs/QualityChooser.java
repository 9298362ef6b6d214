/*
 * Modal dialog that shows six weights of a CT4DQuality object as labelled text fields and writes
 * edited values back into that same object. Row i pairs the i-th label with a field formatted to
 * three decimals in the root locale, so a decimal point is used whatever the user's locale. OK
 * calls parseValues, which checks every field before it assigns any, so a bad entry leaves all six
 * weights untouched. On failure a message is shown and the dialog stays open. Cancel hides the
 * dialog without changing the object.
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
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import jmil.ct4d.quality.CT4DQuality;

public class QualityChooser extends JDialog
{
  Container cp;
  private Object IS_CLOSED_PROPERTY;
  CT4DQuality ct4dQuality = null;
  
  String[] sGreekAlpha = new String[]{"Amplitude Marker Deviation",
                                      "Amplitude Neighbor Deviation",
                                      "Phase Marker Deviation",
                                      "Phase Neighbor Deviation",
                                      "Interface Contrast",
                                      "Surface Similarity"};
  /**
   * One field per label, using the same index as sGreekAlpha and the switch cases in the
   * constructor and parseValues.
   */
  JTextField [] boxtxt = null;
  
	public QualityChooser(Frame fr, String sDescription, CT4DQuality qual)
  {
    super(fr,sDescription,false);
    ct4dQuality = qual;
    boxtxt = new JTextField[sGreekAlpha.length];
    
    setResizable(false);
    
    cp = getContentPane();
    GridBagLayout gl = new GridBagLayout();
    cp.setLayout(gl);
    GridBagConstraints c = new GridBagConstraints();
    c.fill = GridBagConstraints.HORIZONTAL;
    
    for(int i=0;i<sGreekAlpha.length;i++)
    {
      c.gridy=i;
      JLabel labeltxt = new JLabel(sGreekAlpha[i]);
      c.gridx=0;
      cp.add(labeltxt,c);
      
      String sValue = "";
      // The index picks the weight, from 0 for dAlpha to 5 for dZeta; for example a dGamma of 0.5
      // fills field 2 with 0.500.
      switch(i)
      {
        case 0: sValue = String.format(Locale.ROOT,"%.3f",ct4dQuality.dAlpha); 
          break;
        case 1: sValue = String.format(Locale.ROOT,"%.3f",ct4dQuality.dBeta);
          break;
        case 2: sValue = String.format(Locale.ROOT,"%.3f",ct4dQuality.dGamma);
          break;
        case 3: sValue = String.format(Locale.ROOT,"%.3f",ct4dQuality.dDelta);
          break;
        case 4: sValue = String.format(Locale.ROOT,"%.3f",ct4dQuality.dEpsilon);
          break;
        case 5: sValue = String.format(Locale.ROOT,"%.3f",ct4dQuality.dZeta);
          break;
      }
      
      boxtxt[i] = new JTextField(sValue);
      c.gridx=1;
      boxtxt[i].setPreferredSize(new Dimension(20,20));
      boxtxt[i].setHorizontalAlignment(JTextField.RIGHT);
      cp.add(boxtxt[i],c);
    }
    
    setSize(310,200);
    cp.setBackground(Color.white);
    // The buttons go in the row after the last label, with Cancel in column 0 and OK in column 1.
    c.gridy=sGreekAlpha.length;
	  JButton b1 = new JButton("OK");
	  b1.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      {
        if(parseValues() == 0)
          setVisible(false);
        else
          JOptionPane.showMessageDialog(null, "Please set the values in the right format.");
          
      }
    });
    
    JButton b2 = new JButton("Cancel");
    b2.addActionListener(new ActionListener()
    { public void actionPerformed(ActionEvent e)
      {
        setVisible(false);
      }
    });
    
    c.gridx=0;
    cp.add(b2,c);
    c.gridx=1;
    cp.add(b1,c);
    setLocationRelativeTo(fr);
    setModal(true);
  }
  
  /**
   * Returns 0 after storing all six parsed values, or -1 as soon as a field does not parse.
   */
  int parseValues()
  {
    // This first pass only validates, so a failure cannot leave the quality object half updated;
    // for example, abc in field 3 returns -1 before any weight changes.
    for(int i=0;i<sGreekAlpha.length;i++)
    {
      double dVal = 0.0;
      try
      {
        dVal = Double.parseDouble(boxtxt[i].getText());
      }
      catch(NumberFormatException e)
      {
        return -1;
      }
    }
    
    // Reaching this pass means every field parsed in the first one, so here each value is parsed
    // again and stored into the weight chosen by its index.
    for(int i=0;i<sGreekAlpha.length;i++)
    {
      double dVal = 0.0;
      try
      {
        dVal = Double.parseDouble(boxtxt[i].getText());
      }
      catch(NumberFormatException e)
      {
        return -1;
      }
      
      switch(i)
      {
        case 0: ct4dQuality.dAlpha = dVal;
          break;
        case 1: ct4dQuality.dBeta = dVal;
          break;
        case 2: ct4dQuality.dGamma = dVal;
          break;
        case 3: ct4dQuality.dDelta = dVal;
          break;
        case 4: ct4dQuality.dEpsilon = dVal;
          break;
        case 5: ct4dQuality.dZeta = dVal;
          break;
      }
    }
    
    return 0;
  }
}
