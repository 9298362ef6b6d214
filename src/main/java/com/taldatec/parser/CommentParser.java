/*
 * A LineParser whose parse and incoporateResults steps both do nothing.
 */
package com.taldatec.parser;

import com.taldatec.WavefrontObject;

public class CommentParser extends LineParser {

	@Override
	public void parse() {

	}

	@Override
	public void incoporateResults(WavefrontObject result) {
		
	}

}
