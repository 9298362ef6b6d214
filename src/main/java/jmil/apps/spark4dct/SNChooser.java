/*
 * Shows a modal dialog for editing the seven first series numbers held in an
 * AutomaticResortOptions object, one grid row each: a right-aligned label, an editable start
 * field, a dash and a read-only end field. The end of each range is derived, not stored: start
 * plus phase count minus one for the three resorted rows, and start plus two for the four IP rows.
 * Typing in a start field calls parseValues, which only recomputes the end fields. OK calls
 * parseValues and then saveValues, which writes each start into the options through its setter,
 * and hides the dialog only when both return 0.
 */
package jmil.apps.spark4dct;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class SNChooser extends JDialog {
    Container cp;
    private Object IS_CLOSED_PROPERTY;
    AutomaticResortOptions aroOpts = null;
    /**
     * Row labels; the index of each label selects the matching case in the constructor,
     * parseValues and saveValues, so rows 0 to 2 are the resorted series and rows 3 to 6 the IP
     * series.
     */
    String[] sGreekAlpha = new String[] {"Phase Resorted:","Alternate Resorted:","Optimized Resorted:",
        "Phase IPs:","Alternate IPs:","Optimized IPs:","Unsorted IPs:"};
    /**
     * Editable first series numbers, one per row, read back by parseValues and saveValues.
     */
    JTextField[] boxtxt = null;
    /**
     * Read-only last series numbers, always derived from the matching boxtxt entry and never
     * parsed.
     */
    JTextField[] boxtxt2 = null;

    public SNChooser(Frame fr,String sDescription, AutomaticResortOptions aro) {
        // Created non-modal here and switched to modal at the end of the constructor.
        super(fr,sDescription,false);
        aroOpts = aro;
        boxtxt = new JTextField[sGreekAlpha.length];
        boxtxt2 = new JTextField[sGreekAlpha.length];
        setResizable(false);
        cp = this.getContentPane();
        
        GridBagLayout gl=new GridBagLayout();
        cp.setLayout(gl);
        GridBagConstraints c=new GridBagConstraints();
        c.fill=GridBagConstraints.HORIZONTAL; 
        c.insets= new Insets(0,2,0,2);
        JLabel labeltxt;
        String sValue,sValue2;
        
        for (int i=0;i<sGreekAlpha.length;i++) {
            c.gridy=i;
            labeltxt = new JLabel(sGreekAlpha[i]);
            labeltxt.setHorizontalAlignment(SwingConstants.RIGHT);
            
            c.gridx=0;
            cp.add(labeltxt,c);
            
            sValue="";
            sValue2="";
            
            switch (i) {
                case 0:
                    sValue = String.format("%d",aroOpts.getFirstSeriesNumberPhase());
                    // A resorted range covers one series per phase: first 100 with 10 phases ends
                    // at 109.
                    sValue2 = String.format("%d",aroOpts.getFirstSeriesNumberPhase()+(aroOpts.getPhaseCount()-1));
                    break;
                case 1:
                    sValue = String.format("%d",aroOpts.getFirstSeriesNumberAlternate());
                    sValue2 = String.format("%d",aroOpts.getFirstSeriesNumberAlternate()+(aroOpts.getPhaseCount()-1));
                    break;
                case 2:
                    sValue = String.format("%d",aroOpts.getFirstSeriesNumberOpt());
                    sValue2 = String.format("%d",aroOpts.getFirstSeriesNumberOpt()+(aroOpts.getPhaseCount()-1));
                    break;
                case 3:
                    sValue = String.format("%d",aroOpts.getFirstIPSeriesNumberPhase());
                    // An IP range covers three series: first 200 ends at 202.
                    sValue2 = String.format("%d",aroOpts.getFirstIPSeriesNumberPhase()+2);
                    break;
                case 4:

                    sValue = String.format("%d",aroOpts.getFirstIPSeriesNumberAlternate());
                    sValue2 = String.format("%d",aroOpts.getFirstIPSeriesNumberAlternate()+2);
                    break;
                case 5:
                    sValue = String.format("%d",aroOpts.getFirstIPSeriesNumberOpt());
                    sValue2 = String.format("%d",aroOpts.getFirstIPSeriesNumberOpt()+2);
                    break;
                case 6:
                    sValue = String.format("%d",aroOpts.getFirstIPSeriesNumberAll());
                    sValue2 = String.format("%d",aroOpts.getFirstIPSeriesNumberAll()+2);
                    break;

            }
            
            boxtxt[i] = new JTextField(sValue);
            c.gridx=1;
            boxtxt[i].setPreferredSize(new Dimension(30,20));
            boxtxt[i].setHorizontalAlignment(SwingConstants.RIGHT);
            boxtxt[i].addKeyListener(new KeyListener() {

                @Override
                public void keyTyped(KeyEvent e) {}

                @Override
                public void keyPressed(KeyEvent e) {}

                @Override
                public void keyReleased(KeyEvent e) {
                    // Each key release revalidates every field and recomputes the end column; any
                    // field that is not a whole number, including one left empty while retyping,
                    // brings up the message.
                    if (parseValues()!=0) {
                        JOptionPane.showMessageDialog(null, "Please set the values in the right format.");
                    }
                }
            });

            cp.add(boxtxt[i],c);
            c.gridx=2;
            cp.add(new JLabel("-"),c);
            boxtxt2[i] = new JTextField(sValue2);
            boxtxt2[i].setEditable(false);
            boxtxt2[i].setPreferredSize(new Dimension(30,20));
            boxtxt2[i].setHorizontalAlignment(SwingConstants.RIGHT);            
            c.gridx=3;
            cp.add(boxtxt2[i],c);
        }
        // Fixed size rather than a packed one, and the dialog cannot be resized.
        this.setSize(310,200);
        cp.setBackground(Color.white);
                
        // The buttons go in the row after the last label row.
        c.gridy = sGreekAlpha.length;
        
        JButton b1 = new JButton("OK");
        b1.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // parseValues checks that every field holds an integer before saveValues writes
                // any, since saveValues stores rows one by one and would otherwise leave earlier
                // rows changed when a later row fails.
                if (parseValues()==0) {
                    if (saveValues()==0) {
                        setVisible(false);
                    } else {
                        JOptionPane.showMessageDialog(null, "Please set the values in the right format.");
                    }
                } else {
                    JOptionPane.showMessageDialog(null, "Please set the values in the right format."); 
                }
            }
        });
        
        JButton b2 = new JButton("Cancel");
        b2.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               // Cancel hides the dialog without touching the options, though the end fields may
               // already show values computed by parseValues.
               setVisible(false);
            }
        });
        
        c.gridx=0;
        cp.add(b2,c);
        
        c.gridx=1;        
        // OK spans the start, dash and end columns; gridwidth is reset afterwards so the shared
        // constraints object is back to one column.
        c.gridwidth=3;
        cp.add(b1,c);
        
        c.gridwidth=1;
        
        setLocationRelativeTo(fr);
        // Once modal, setVisible(true) blocks the caller until OK succeeds or Cancel is pressed.
        setModal(true);
    } 
    
    // Validates the entered values and updates the range end fields without saving
    int parseValues() {
        // First pass rejects any text Double.parseDouble cannot read, returning -1 before any end
        // field changes.
        for (int i=0;i<sGreekAlpha.length;i++) {
            double dVal = 0.0;
            
            try {
                dVal = Double.parseDouble(boxtxt[i].getText());
            } catch (java.lang.NumberFormatException e) {
                return -1;
            }
        }
        
        // Second pass requires a plain integer, so "2.5" passes the first pass but fails here;
        // rows before the failing one already show their new end values when -1 is returned.
        for (int i=0;i<sGreekAlpha.length;i++) {

            int iVal = 0;
            
            try {
                iVal = Integer.parseInt(boxtxt[i].getText());
            } catch (java.lang.NumberFormatException e) {
                return -1;
            }
            
            switch (i) {

                case 0:
                    // Same span as in the constructor, start plus phase count minus one, but taken
                    // from the typed value rather than the stored one.
                    boxtxt2[i].setText(String.format("%d",iVal+(aroOpts.getPhaseCount()-1)));
                    break;
                case 1:
                    boxtxt2[i].setText(String.format("%d",iVal+(aroOpts.getPhaseCount()-1)));
                    break;
                case 2:
                    boxtxt2[i].setText(String.format("%d",iVal+(aroOpts.getPhaseCount()-1)));
                    break;
                case 3:
                    // IP rows end two above the typed start.
                    boxtxt2[i].setText(String.format("%d",iVal+2));
                    break;
                case 4:
                    boxtxt2[i].setText(String.format("%d",iVal+2));
                    break;
                case 5:
                    boxtxt2[i].setText(String.format("%d",iVal+2));
                    break;
                case 6:
                    boxtxt2[i].setText(String.format("%d",iVal+2));
                    break;

            }
        }
        
        // 0 tells the caller every field holds an integer and all end fields are current.
        return 0;
    }
    
    // Validates the entered values and stores them in the options
    int saveValues() {
        // Same two-pass check as parseValues; only the second pass writes to the options.
        for (int i=0;i<sGreekAlpha.length;i++) {
            double dVal = 0.0;
            
            try {
                dVal = Double.parseDouble(boxtxt[i].getText());
            } catch (java.lang.NumberFormatException e) {
                return -1;
            }
        }        
        
        for (int i=0;i<sGreekAlpha.length;i++) {

            int iVal = 0;
            
            try {
                iVal = Integer.parseInt(boxtxt[i].getText());
            } catch (java.lang.NumberFormatException e) {
                return -1;
            }
            
            switch (i) {

                case 0:
                    // Each setter runs as soon as its row parses, and the end field is then
                    // recomputed from the stored value through the getter.
                    aroOpts.setFirstSeriesNumberPhase(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstSeriesNumberPhase()+(aroOpts.getPhaseCount()-1)));
                    break;
                case 1:
                    aroOpts.setFirstSeriesNumberAlternate(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstSeriesNumberAlternate()+(aroOpts.getPhaseCount()-1)));
                    break;
                case 2:
                    aroOpts.setFirstSeriesNumberOpt(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstSeriesNumberOpt()+(aroOpts.getPhaseCount()-1)));
                    break;
                case 3:
                    aroOpts.setFirstIPSeriesNumberPhase(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstIPSeriesNumberPhase()+2));
                    break;
                case 4:
                    aroOpts.setFirstIPSeriesNumberAlternate(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstIPSeriesNumberAlternate()+2));
                    break;
                case 5:
                    aroOpts.setFirstIPSeriesNumberOpt(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstIPSeriesNumberOpt()+2));
                    break;
                case 6:
                    aroOpts.setFirstIPSeriesNumberAll(iVal);
                    boxtxt2[i].setText(String.format("%d",aroOpts.getFirstIPSeriesNumberAll()+2));
                    break;

            }
        }
        
        // 0 means all seven values were stored.
        return 0;
    }
    
    
}
