package jmil.ct4d;

import javax.swing.JProgressBar;

/**
* Actualises a JProgressBar
 */
class ActualiseJPB implements Runnable {
	JProgressBar jpBar = null;

	/**
	 * Constructor for an ActualiseJPB object
	 *
	 * @param jPB JProgress bar to increment by one
	 */
	public ActualiseJPB(JProgressBar jPB) {
		jpBar = jPB;
	}

	/**
	 * Incrementes bar by one
	 */
	@Override
	public void run() {
		// Each run adds one; the bar's model keeps the value within its minimum and maximum.
		jpBar.setValue(jpBar.getValue() + 1);
	}
}
