/*
 * A LineParser in the obj package whose parse and incoporateResults steps are both empty.
 */
package com.taldatec.parser.obj;

import com.taldatec.WavefrontObject;
import com.taldatec.parser.LineParser;

public class FreeFormParser extends LineParser {

	@Override
	public void parse() {

	}

	@Override
	public void incoporateResults(WavefrontObject result) {
	}

}
