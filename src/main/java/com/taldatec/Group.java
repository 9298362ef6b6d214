package com.taldatec;

import java.util.ArrayList;

/**
 * A group of faces of a Wavefront object
 */
public class Group {

	private String name;
	private ArrayList<Face> faces = new ArrayList<Face>();

	public Group(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public ArrayList<Face> getFaces() {
		return faces;
	}

}
