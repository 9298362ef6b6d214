package com.taldatec.parser.obj;

import com.taldatec.Vertex;
import com.taldatec.WavefrontObject;
import com.taldatec.parser.LineParser;

/**
 * Parser of a geometric vertex line: v x y z
 */
public class VertexParser extends LineParser {

	private Vertex vertex = null;

	@Override
	public void parse() {
		vertex = new Vertex(Float.parseFloat(words[1]), Float.parseFloat(words[2]), Float.parseFloat(words[3]));
	}

	@Override
	public void incoporateResults(WavefrontObject wavefrontObject) {
		wavefrontObject.getVertices().add(vertex);
	}

}
