/*
 * Holds one vertex position as three float coordinates, set once by the constructor and only read
 * through getters.
 */
package com.taldatec;

/**
 * A vertex of a Wavefront object
 */
public class Vertex {

	private float x;
	private float y;
	private float z;

	public Vertex(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public float getZ() {
		return z;
	}

}
