package com.taldatec;

/**
 * A face of a Wavefront object
 */
public class Face {

	public static final int GL_TRIANGLES = 4;
	public static final int GL_QUADS = 7;
	public static final int GL_POLYGON = 9;

	private Vertex[] vertices;

	public Face(Vertex[] vertices) {
		this.vertices = vertices;
	}

	/**
	 * @return GL_TRIANGLES for three vertices, GL_QUADS for four, GL_POLYGON otherwise
	 */
	public int getType() {
		if (vertices.length == 3) {
			return GL_TRIANGLES;
		}
		return vertices.length == 4 ? GL_QUADS : GL_POLYGON;
	}

	public Vertex[] getVertices() {
		return vertices;
	}

}
