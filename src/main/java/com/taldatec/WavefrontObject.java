/*
 * Loads the geometry of an OBJ file line by line: each non-blank line is split into
 * whitespace-separated words, the first word picks a LineParser, and that parser parses the words
 * and then writes its result back into this object. Vertices accumulate in one list that face
 * lines index into, so a face can only refer to vertices read before it. Faces go to the current
 * group, which group and object lines replace and which is created on demand as a group named
 * default.
 */
package com.taldatec;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import com.taldatec.parser.CommentParser;
import com.taldatec.parser.DefaultParser;
import com.taldatec.parser.LineParser;
import com.taldatec.parser.obj.FaceParser;
import com.taldatec.parser.obj.FreeFormParser;
import com.taldatec.parser.obj.GroupParser;
import com.taldatec.parser.obj.VertexParser;

/**
 * Geometry of a Wavefront OBJ file: vertices and groups of faces
 */
public class WavefrontObject {

	/**
	 * The list is padded with spaces at both ends because getLineParser wraps the keyword in
	 * spaces too, so only whole keywords match: "curv" finds " curv ", but "cur" finds nothing.
	 */
	private static final String FREEFORM_KEYWORDS = " cstype deg bmat step curv curv2 surf parm trim hole scrv sp end con ";

	private ArrayList<Vertex> vertices = new ArrayList<Vertex>();
	private ArrayList<Group> groups = new ArrayList<Group>();
	/**
	 * Null until the first group or object line, or until the first face asks getCurrentGroup for
	 * a group.
	 */
	private Group currentGroup = null;

	/**
	 * Load a Wavefront OBJ file
	 * @param fileName Path of the file
	 */
	public WavefrontObject(String fileName) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					// Trimming first keeps leading whitespace from producing an empty first word;
					// a blank line still splits into a single empty word, which the check below
					// skips.
					String[] words = line.trim().split("\\s+");
					if (words[0].length() == 0) {
						continue;
					}
					// A new parser is made for each line, so no parse state carries over between
					// lines; parse must run before incoporateResults, which reads what parse
					// stored.
					LineParser parser = getLineParser(words[0]);
					parser.setWords(words);
					parser.parse();
					parser.incoporateResults(this);
				}
			} finally {
				// Closed in finally so the file is released even when a parser throws, for example
				// a NumberFormatException on a malformed number, which passes out of the
				// constructor unwrapped.
				reader.close();
			}
		} catch (IOException ex) {
			// Only read errors are wrapped, since the constructor declares no checked exception.
			throw new RuntimeException("Wavefront object could not be loaded: " + fileName, ex);
		}
	}

	private LineParser getLineParser(String keyword) {
		// startsWith also catches comments written without a space after the hash, such as
		// "#note".
		if (keyword.startsWith("#")) {
			return new CommentParser();
		} else if (keyword.equals("v")) {
			return new VertexParser();
		} else if (keyword.equals("f")) {
			return new FaceParser();
		} else if (keyword.equals("g") || keyword.equals("o")) {
			return new GroupParser();
		} else if (FREEFORM_KEYWORDS.contains(" " + keyword + " ")) {
			return new FreeFormParser();
		}
		// Keywords not matched above, such as vt, vn or usemtl, fall through to DefaultParser.
		return new DefaultParser();
	}

	public ArrayList<Vertex> getVertices() {
		return vertices;
	}

	public ArrayList<Group> getGroups() {
		return groups;
	}

	/**
	 * @return The group new faces go to; faces before any group go to a default group
	 */
	public Group getCurrentGroup() {
		// The default group is created and added to groups only when a face needs it, so a file
		// that starts with a g or o line gets no empty default group.
		if (currentGroup == null) {
			currentGroup = new Group("default");
			groups.add(currentGroup);
		}
		return currentGroup;
	}

	public void setCurrentGroup(Group group) {
		currentGroup = group;
	}

}
