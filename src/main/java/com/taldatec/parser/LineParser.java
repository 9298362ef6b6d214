package com.taldatec.parser;

import com.taldatec.WavefrontObject;

/**
 * Parser of one line of a Wavefront OBJ file
 */
public abstract class LineParser {

	protected String[] words = null;

	/**
	 * Hand over the tokens of the line, the keyword first
	 */
	public void setWords(String[] words) {
		this.words = words;
	}

	public abstract void parse();

	public abstract void incoporateResults(WavefrontObject wavefrontObject);

}
