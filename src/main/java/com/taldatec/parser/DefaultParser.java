/*
 * A LineParser with empty parse and incoporateResults, so it changes no WavefrontObject.
 */
package com.taldatec.parser;

import com.taldatec.WavefrontObject;

public class DefaultParser extends LineParser {

	@Override
	public void parse() {
		
	}

	@Override
	public void incoporateResults(WavefrontObject result) {
		
	}

}
