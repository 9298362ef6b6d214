/*
 * Modal preview dialog that shows one 4D image source in a single VolumeView4DEditPanel and lets
 * the user pick a phase with a slider or play through all phases. Playing runs on a
 * PreviewPlayThread that queues slider moves onto the event dispatch thread, where the slider
 * handler sets the phase and refreshes the view. Two atomic flags shared with that thread
 * coordinate it. bPlay is true while a play thread exists, and bStop asks it to end. Hiding the
 * dialog waits for the thread to finish.
 */
package jmil.apps.spark4dct;

import java.awt.EventQueue;
import java.awt.Frame;
import java.util.concurrent.atomic.AtomicBoolean;

import jmil.ct4d.CT4DEditableImageSource;
import jmil.gui.view.VolumeView4DEditPanel;
import jmil.utils.JMILLogger;

public class Preview4DDialog extends javax.swing.JDialog
{

    /**
     * Set at the end of the constructor; the slider handler and play thread read its phase markers
     * and RPM data.
     */
    CT4DEditableImageSource ct4dImg = null;
    boolean bCompleted = false;
    /**
     * Stop request from the Play button or from hiding the dialog, cleared by the play thread when
     * it ends.
     */
    AtomicBoolean bStop = new AtomicBoolean(false);
    /**
     * Set on the event dispatch thread before a play thread starts and cleared by that thread as
     * its last flag change; it decides whether the Play button starts or stops.
     */
    AtomicBoolean bPlay = new AtomicBoolean(false);
    SPARK4DCT fdctRef = null;

    public boolean isCompleted()
    {
        return bCompleted;
    }

    public Preview4DDialog(Frame fr, String sDescription, CT4DEditableImageSource ct4dImgP)
    {

        super(fr, sDescription, false);
        // The super call passes false, but this call makes the dialog modal, so showing it blocks
        // the caller until it is hidden.
        setModal(true);
        initComponents();
        VolumeView4DEditPanel vvp4d = new VolumeView4DEditPanel(ct4dImgP);
        vvp4d.setHideable(false);
        // Hiding is disabled and cut plane 1 is selected before the view is added to the panel and
        // laid out.
        vvp4d.setCutPlane(1);
        panelPreview.add(vvp4d);
        panelPreview.doLayout();

        try
        {
            // A failed first render is only logged, so the dialog still opens.
            vvp4d.updateImage();
        } catch (Exception ex)
        {
            JMILLogger.pushMessageNF("Could not refresh");
        }
        vvp4d.repaint();
        ct4dImg = ct4dImgP;
        // The slider range becomes 0 to markers minus 1; for example 10 phase markers give
        // positions 0 to 9, matching the phase indices passed to setSelectedPhase. This overrides
        // the fixed maximum of 9 set in initComponents.
        sliderPhase.setMaximum(ct4dImg.getPhaseMarkers().length - 1);
    }

    @Override
    public void setVisible(boolean bVisible)
    {
        if (bVisible == false)
        {
            // The stop request is raised only if a play thread is running.
            if (bPlay.get() == true)
            {
                bStop.set(true);
            }
            // wait for the play thread to finish before hiding
            while (bPlay.get() == true)
            {
                try
                {
                    Thread.sleep(30);
                } catch (InterruptedException ex)
                {
                }
            }
        }
        // Showing the dialog skips the wait and goes straight to the superclass.
        super.setVisible(bVisible);
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents()
    {

        jPanel1 = new javax.swing.JPanel();
        panelPreview = new javax.swing.JPanel();
        sliderPhase = new javax.swing.JSlider();
        buttonPlay = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();

        setBackground(new java.awt.Color(254, 254, 254));

        jPanel1.setBackground(new java.awt.Color(254, 254, 254));
        jPanel1.setLayout(new java.awt.GridBagLayout());

        // A one-row grid, so each view added to panelPreview gets an equal share of the width.
        panelPreview.setLayout(new java.awt.GridLayout(1, 0));
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        jPanel1.add(panelPreview, gridBagConstraints);

        sliderPhase.setBackground(new java.awt.Color(254, 254, 254));
        sliderPhase.setMajorTickSpacing(1);
        sliderPhase.setMaximum(9);
        sliderPhase.setPaintTicks(true);
        // Snapping to ticks spaced 1 apart keeps the slider on whole phase indices.
        sliderPhase.setSnapToTicks(true);
        sliderPhase.setPreferredSize(new java.awt.Dimension(206, 40));
        // The phase changes on mouse release, not while dragging, so the view renders once per
        // pick.
        sliderPhase.addMouseListener(new java.awt.event.MouseAdapter()
        {
            public void mouseReleased(java.awt.event.MouseEvent evt)
            {
                sliderPhaseMouseReleased(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.weightx = 1.0;
        jPanel1.add(sliderPhase, gridBagConstraints);

        buttonPlay.setBackground(new java.awt.Color(254, 254, 254));
        buttonPlay.setText("Play");
        buttonPlay.setPreferredSize(new java.awt.Dimension(60, 30));
        buttonPlay.addActionListener(new java.awt.event.ActionListener()
        {
            public void actionPerformed(java.awt.event.ActionEvent evt)
            {
                buttonPlayActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        jPanel1.add(buttonPlay, gridBagConstraints);

        jLabel1.setHorizontalAlignment(javax.swing.SwingConstants.RIGHT);
        jLabel1.setText("10");
        jLabel1.setPreferredSize(new java.awt.Dimension(30, 18));
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new java.awt.Insets(4, 4, 4, 4);
        jPanel1.add(jLabel1, gridBagConstraints);

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.Alignment.TRAILING, javax.swing.GroupLayout.DEFAULT_SIZE, 489, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, javax.swing.GroupLayout.DEFAULT_SIZE, 441, Short.MAX_VALUE)
        );

        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void sliderPhaseMouseReleased(java.awt.event.MouseEvent evt)//GEN-FIRST:event_sliderPhaseMouseReleased
    {//GEN-HEADEREND:event_sliderPhaseMouseReleased
        // The event argument is never read, which lets the play thread call this method with null.
        ct4dImg.setSelectedPhase(sliderPhase.getValue());
        // The label shows the zero-based phase index, the same value given to setSelectedPhase.
        jLabel1.setText(String.format("%d", sliderPhase.getValue()));
        jLabel1.validate();

        // Every child of panelPreview is cast to VolumeView4DEditPanel, so only such views may be
        // added there. A failure in one view is logged and the loop moves on to the next.
        for (int i = 0; i < panelPreview.getComponentCount(); i++)
        {
            try
            {
                ((VolumeView4DEditPanel) panelPreview.getComponent(i)).updateImage();
            } catch (Exception ex)
            {
                JMILLogger.pushMessageNF("Could not refresh");
            }
        }
    }//GEN-LAST:event_sliderPhaseMouseReleased

    private void buttonPlayActionPerformed(java.awt.event.ActionEvent evt)//GEN-FIRST:event_buttonPlayActionPerformed
    {//GEN-HEADEREND:event_buttonPlayActionPerformed

        // bPlay is set here on the event dispatch thread before the thread starts, so a quick
        // second click already takes the stop branch instead of starting a second thread.
        if (bPlay.get() == false)
        {
            bPlay.set(true);
            PreviewPlayThread ppThread = new PreviewPlayThread();
            ppThread.start();
        } else
        {
            // The running thread sees this after its current sleep and ends its loops.
            bStop.set(true);
        }

    }//GEN-LAST:event_buttonPlayActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JButton buttonPlay;
    private javax.swing.JLabel jLabel1;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel panelPreview;
    private javax.swing.JSlider sliderPhase;
    // End of variables declaration//GEN-END:variables

    class PreviewPlayThread extends Thread
    {

        int iNum;
        String sDirectory;

        @Override
        public void run()
        {
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    // The button label becomes Stop so the same button ends playback.
                    buttonPlay.setText("Stop");
                }
            });

            while (bStop.get() == false)
            {
                // bStop is also checked per phase, so a stop does not wait for the rest of the
                // sweep.
                for (int i = 0; i < ct4dImg.getPhaseMarkers().length && bStop.get() == false; i++)
                {
                    // A final copy is needed because the queued Runnable captures the value while
                    // i keeps changing.
                    final int iPhase = i;

                    EventQueue.invokeLater(new Runnable()
                    {
                        public void run()
                        {
                            sliderPhase.setValue(iPhase);
                            sliderPhaseMouseReleased(null);
                        }
                    });

                    try
                    {
                        // Each phase is shown for half the average period divided by the number of
                        // markers; for example a dAvPeriod of 3000 with 10 markers gives 150 ms
                        // per phase, so one sweep takes 1500 ms. The slider updates are only
                        // queued, so rendering overlaps this sleep.
                        Thread.sleep((int) (ct4dImg.getRPMData().dAvPeriod / (double) ct4dImg.getPhaseMarkers().length / 2.0));
                    } catch (InterruptedException ex)
                    {
                    }
                }
            }
            // bStop is cleared before bPlay, so a new Play click, which needs bPlay false, can
            // never start a thread that sees a leftover stop request. Clearing bPlay last also
            // releases the wait in setVisible.
            bStop.set(false);
            bPlay.set(false);
            EventQueue.invokeLater(new Runnable()
            {
                public void run()
                {
                    buttonPlay.setText("Play");
                }
            });
        }
    }
}
