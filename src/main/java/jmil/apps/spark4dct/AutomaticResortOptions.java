/*
 * Declares the settings an automatic resort reads: which resort kinds and AVG, MIN and MAX outputs
 * are on, first series numbers per kind, phase count, optimization minutes, result dialog mode,
 * servers, matchings and an RPM file name. Only the first-series-number values and the RPM file
 * name have setters here; all other values are read-only through this interface.
 */
package jmil.apps.spark4dct;

import jmil.net.ServerInfo;

public interface AutomaticResortOptions {

	public boolean isPhaseResortEnabled();
	public boolean isOptResortEnabled();
	public boolean isAlternateResortEnabled();

	public boolean isResultDialogEnabled();
	
	public int getFirstSeriesNumberPhase();
	public int getFirstSeriesNumberAlternate();
	public int getFirstSeriesNumberOpt();
	
	public int getFirstIPSeriesNumberPhase();
	public int getFirstIPSeriesNumberAlternate();
	public int getFirstIPSeriesNumberOpt();
	/**
	 * The IP series numbers have an All variant that has no counterpart among the plain
	 * series-number getters.
	 */
	public int getFirstIPSeriesNumberAll();
	
	public void setFirstSeriesNumberPhase(int seriesnumber);
	public void setFirstSeriesNumberAlternate(int seriesnumber);
	public void setFirstSeriesNumberOpt(int seriesnumber);
	
	public void setFirstIPSeriesNumberPhase(int seriesnumber);
	public void setFirstIPSeriesNumberAlternate(int seriesnumber);
	public void setFirstIPSeriesNumberOpt(int seriesnumber);
	public void setFirstIPSeriesNumberAll(int seriesnumber);
	
	public boolean isAmplitudeMGeneratedFromPhaseM();
	
	public boolean isOptNumericalEnabled();
	
	public boolean isDICOMProxyEnabled();

	public boolean isAVGEnabled();	
	public boolean isMINEnabled();	
	public boolean isMAXEnabled();	
	
	public boolean isRPMFileEdited();
	public void setRPMFilename(String file);
	
	public boolean isLoadToMemoryEnabled();
	
	public int getPhaseCount();	
	public int getOptimizationMinutes();
	public int getResultDialogMode();
	
	public int getAltResortIndex();
	
	public boolean isShutdownActivated();
	
	/**
	 * Lets callers check the settings as a whole; the checks themselves are left to each
	 * implementer.
	 */
	public boolean isValid();
	
	public ServerInfo getDownloadServer();
	public ServerInfo getUploadServer();
	
	public String[] getMatchings();
	public int[] getMatchingKeys();

	public String getRPMFilename();

}
