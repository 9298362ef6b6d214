/*
 * Callback that receives each phase index as playback advances through the phases.
 */
package jmil.ct4d.animate;

public interface CT4DPlayListener {
    public void ct4dPlayPhaseChange(int iPhase);
}
