package com.taldatec.parser.obj;

import java.util.ArrayList;

import com.taldatec.Face;
import com.taldatec.Vertex;
import com.taldatec.WavefrontObject;
import com.taldatec.parser.LineParser;

/**
 * Parser of a face line: f v1 v2 v3 ..., each reference as v, v/t, v/t/n or v//n
 */
public class FaceParser extends LineParser {

	private int[] indices = null;

	@Override
	public void parse() {
		indices = new int[words.length - 1];
		for (int i = 1; i < words.length; i++) {
			String sRef = words[i];
			int iSlash = sRef.indexOf('/');
			indices[i - 1] = Integer.parseInt(iSlash < 0 ? sRef : sRef.substring(0, iSlash));
		}
	}

	@Override
	public void incoporateResults(WavefrontObject wavefrontObject) {
		ArrayList<Vertex> vertices = wavefrontObject.getVertices();
		Vertex[] faceVertices = new Vertex[indices.length];
		for (int i = 0; i < indices.length; i++) {
			// indices are 1-based, negative ones count back from the last vertex
			int iIndex = indices[i] > 0 ? indices[i] - 1 : vertices.size() + indices[i];
			faceVertices[i] = vertices.get(iIndex);
		}
		wavefrontObject.getCurrentGroup().getFaces().add(new Face(faceVertices));
	}

}
