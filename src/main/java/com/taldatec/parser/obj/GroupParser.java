package com.taldatec.parser.obj;

import com.taldatec.Group;
import com.taldatec.WavefrontObject;
import com.taldatec.parser.LineParser;

/**
 * Parser of a group or object line: g name / o name
 */
public class GroupParser extends LineParser {

	private Group group = null;

	@Override
	public void parse() {
		group = new Group(words.length > 1 ? words[1] : "default");
	}

	@Override
	public void incoporateResults(WavefrontObject wavefrontObject) {
		wavefrontObject.getGroups().add(group);
		wavefrontObject.setCurrentGroup(group);
	}

}
