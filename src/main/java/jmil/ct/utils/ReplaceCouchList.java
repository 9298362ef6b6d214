package jmil.ct.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;

/**
* <p/>
* This class contains the properties needed in order to use different couch tops.
* The list is read in from a flat ASCII text file containing this structure:
<code>
(root URL where the files are found or rel: for local page codebase)
(name of the thingy)
(relative path to file
(how far down the y axis to cut
(x center for compensation (movement)
(couch width)
(couch height)
</code>
 */
public class ReplaceCouchList {
	/**
	 * Prints the last path segment and the prefix left once it is removed, the same split the URL
	 * constructor uses.
	 */
	public static void main(String[] args) {
		String sUrl = "file: home jdoe/a";
		String[] splits = sUrl.split("/");
		System.out.println(splits[splits.length - 1]);
		String sCodeBase = sUrl.substring(0, sUrl.length() - splits[splits.length - 1].length());
		System.out.println(sCodeBase);
	}

	/**
	 * Kept in insertion order, duplicates allowed; combo and name array indexes match these
	 * indexes.
	 */
	ArrayList<ReplaceCouch> sCouches = new ArrayList<ReplaceCouch>();

	/**
	* adds a new couch to the list
*
	 * @param name    Name of the couch as displayed in the combo box
	 * @param url     fully qualified URL of some DICOM file
	 * @param yStart  how far down the y value to crop so that you only got the couch image
	 *                left
	 * @param xCenter where is the axis of rotation within the new image (used to properly
	 *                center it under the image)
     * @param couchWidth used couch width, 0 means unspecified
     * @param couchHeight used couch height, 0 means unspecified
	 */
	public void addCouch(String name, String url, int yStart, int xCenter, int couchWidth, int couchHeight) {
		sCouches.add(new ReplaceCouch(name, url, yStart, xCenter, couchWidth, couchHeight));
	}

    /**
    * adds a new couch to the list. the method filters null entries
*
     * @param repCouch the ReplaceCouch to be added
     */
    public void addCouch(ReplaceCouch repCouch) {
        // Null entries are dropped silently, so the count only grows for real couches.
        if (repCouch != null) sCouches.add(repCouch);
    }

	/**
	 * the DefaultComboBoxModel
	 *
	 * @return the DefaultComboBoxModel
	 */
	public DefaultComboBoxModel getComboBoxModel() {
		DefaultComboBoxModel dcbm = new DefaultComboBoxModel();
		for (int i = 0; i < sCouches.size(); i++) {
			dcbm.addElement(sCouches.get(i).getName());
		}

		return dcbm;
	}

	/**
	 * returns the name array of all the ReplaceCouches
	 *
	 * @return the name array of all the ReplaceCouches
	 */
	public String[] getNameArray() {
		String[] strArray = new String[sCouches.size()];
		for (int i = 0; i < sCouches.size(); i++) {
			strArray[i] = sCouches.get(i).getName();
		}

		return strArray;
	}

	/**
	 * this constructor needs to have couches for itself added before use.
	 */
	public ReplaceCouchList() {

	}

	/**
	 * number of couches in this list
	 *
	 * @return number of couches in this list
	 */
	public int getCouchCount() {
		return sCouches.size();
	}

	/**
	* Creates a list from the properties file and then auto populates
*
	 * @param sUrl URL to where to read the file from
	 */
	public ReplaceCouchList(String sUrl) {
		String[] splits = sUrl.split("/");
		String sCodeBase = sUrl.substring(0, sUrl.length() - splits[splits.length - 1].length());
		// If reading fails the text is empty and the list stays empty.
		interpretString(loadFromURL(sUrl), sCodeBase);
	}

	/**
	 * retrieves a specified ReplaceCouch
*
	 * @param iIndex number of the index to be returned
	 *
	 * @return the ReplaceCouch or null
	 */
	public ReplaceCouch getReplaceCouch(int iIndex) {
		// Out-of-range indexes return null instead of throwing.
		if (iIndex >= sCouches.size() || iIndex < 0) return null;
		return sCouches.get(iIndex);
	}

	/**
	* ReplaceCouch sCouches as a one-dimensional array
*
	 * @return the one-dimensional array
	 */
	public ReplaceCouch[] toArray() {
		ReplaceCouch[] rcA = new ReplaceCouch[size()];
		for (int i = 0; i < size(); i++) {
			rcA[i] = sCouches.get(i);
		}
		return rcA;
	}

	/**
	* number of couches in this list
*
	 * @return the number of couches in this list
	 */
	public int size() {
		return sCouches.size();
	}

	/**
	 * interprets a string
	 *
	 * @param sData    the whole string
	 * @param sCodeBase the base url of the code
	 */
	private void interpretString(String sData, String sCodeBase) {
		// Newline, backspace, comma and space all separate tokens, so fields may share a line and
		// names cannot hold spaces.
		StringTokenizer st = new StringTokenizer(sData, "\n\b, ", false);
		String sURLBase = "";
		String sURL = "";
		String sName = "";
		int iYStart = 0;
		int iXCenter = 0;
        int iWidth = 0;
        int iHeight = 0;

		if (st.hasMoreTokens()) {
			sURLBase = st.nextToken();
			if (sURLBase.indexOf("rel:") == 0) {
				sURLBase = sCodeBase + sURLBase.substring(4);
			}
		} else {
			return;
		}

		// Each entry takes six tokens. A missing or non-numeric token ends parsing, keeping
		// earlier entries and dropping the partial one.
		while (st.hasMoreTokens()) {
			sName = st.nextToken();
			// Underscores stand for spaces in names, since spaces split tokens.
			sName = sName.replaceAll("_", " ");
			if (st.hasMoreTokens()) {
				sURL = st.nextToken();
			} else {
				break;
			}
			if (st.hasMoreTokens()) {
				try {
					iYStart = Integer.parseInt(st.nextToken());
				} catch (NumberFormatException e) {
					iYStart = 0;
					break;
				}
			} else {
				break;
			}
			if (st.hasMoreTokens()) {
				try {
					iXCenter = Integer.parseInt(st.nextToken());

				} catch (NumberFormatException e) {
					iXCenter = 0;
					break;
				}
			} else {
				break;
			}

            if (st.hasMoreTokens()) {
                try {
                    iWidth = Integer.parseInt(st.nextToken());
                } catch (NumberFormatException e) {
                    iWidth = 0;
                    break;
                }
            } else {
                break;
            }

            if (st.hasMoreTokens()) {
                try {
                    iHeight = Integer.parseInt(st.nextToken());
                } catch (NumberFormatException e) {
                    iHeight = 0;
                    break;
                }
            } else {
                break;
            }
			// Base and relative path are joined with a "/".
			addCouch(sName, sURLBase + "/" + sURL, iYStart, iXCenter, iWidth, iHeight);
		}
	}

	/**
	 * loads a string from specified URL
	 *
	 * @param sUrl URL to read string from
	 *
	 * @return String that was read
	 */
	private String loadFromURL(String sUrl) {
		String sFullString = "";
		URL uUrl;
		// Malformed URLs and read errors are ignored; the result is whatever was read before,
		// possibly empty.
		try {
			uUrl = new URL(sUrl);
			BufferedReader in = new BufferedReader(new InputStreamReader(uUrl.openStream()));
			String line;
			while ((line = in.readLine()) != null) sFullString += line + "\n";
			in.close();
		} catch (MalformedURLException e) {
		} catch (IOException e) {
		}

		return sFullString;
	}
}
