/*
 * Holds named, typed options, fills them from key=value text read from a URL, and answers lookups
 * by name. Options must be registered first, because interpretString only sets options already in
 * alOptions and drops lines naming unknown ones. loadFromURL joins the fetched lines with newlines
 * and hands the text to interpretString, which parses each value through ConfigOption. Names are
 * matched trimmed, by a linear scan.
 */
package jmil.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ConfigFile {

    /**
     * Type codes kept by each ConfigOption; parseValue converts text to an Integer, Float, Double
     * or String by this code, and NONE refuses every value.
     */
    public static final short OPTIONTYPE_NONE = -1;
    public static final short OPTIONTYPE_INT = 0;
    public static final short OPTIONTYPE_FLOAT = 1;
    public static final short OPTIONTYPE_DOUBLE = 2;
    public static final short OPTIONTYPE_STRING = 3;
    public static final short OPTIONTYPE_URLSTRING = 4;
    ArrayList<ConfigOption> alOptions = new ArrayList<ConfigOption>();

    /**
     * A name already registered is ignored, so the first registration's type and default stay.
     */
    public void registerOption(String sName, short sType) {

        for (int i = 0; i < alOptions.size(); i++) {
            if (alOptions.get(i).equalsName(sName)) {
                return;
            }
        }

        alOptions.add(new ConfigOption(sName, sType));
    }

    public void registerOption(String sName, short sType, Object oDefVal) {

        for (int i = 0; i < alOptions.size(); i++) {
            if (alOptions.get(i).equalsName(sName)) {
                return;
            }
        }

        alOptions.add(new ConfigOption(sName, sType, oDefVal));
    }

    /**
     * Returns null both for an unregistered name and for a registered option with no value yet.
     */
    public Object getValue(String sName) {
        for (int i = 0; i < alOptions.size(); i++) {
            if (alOptions.get(i).equalsName(sName)) {
                return alOptions.get(i).getValue();
            }
        }
        return null;
    }

    public String getString(String sName) {
        for (int i = 0; i < alOptions.size(); i++) {
            if (alOptions.get(i).equalsName(sName)) {
                return alOptions.get(i).getString();
            }
        }
        return null;
    }

    private void interpretString(String sData) {
        StringTokenizer st = new StringTokenizer(sData, "\n", false);
        while (st.hasMoreTokens()) {
            StringTokenizer st2 = new StringTokenizer(st.nextToken(), "=", false);

            if (!st2.hasMoreTokens()) {
                continue;
            }
            String findName = st2.nextToken();

            // A line with no text after the name and its '=', such as 'name=' or one without '=',
            // is skipped here.
            if (!st2.hasMoreTokens()) {
                continue;
            }
            // nextToken("") returns the rest of the line, starting with the '=' that ended the
            // name, which substring(1) removes; so 'url=a?b=c' gives value 'a?b=c', untrimmed.
            String sValue = st2.nextToken("").substring(1); //the rest of the line after the first =

            for (int i = 0; i < alOptions.size(); i++) {
                if (alOptions.get(i).equalsName(findName)) {
                    // A failed parse leaves the option null, replacing any default; a name
                    // repeated in the text keeps its last value.
                    if (alOptions.get(i).parseValue(sValue) != 0) {
                        System.out.println("Error: Cannot parse value for option " + findName);
                    }
                }
            }
        }

    }

    /**
     * Returns 0 when every option has a value, otherwise minus the count of null values; e.g. two
     * unset options give -2.
     */
    public int checkAllOptionsHaveValues() {
        int inComplete = 0;

        for (int i = 0; i < alOptions.size(); i++) {
            if (alOptions.get(i).getValue() == null) {
                inComplete--;
            }
        }

        return inComplete;
    }

    public int loadFromURL(String sUrl, String sCodeBase) {

        // Rewriting runs even if loading failed, so defaults starting with rel: are resolved too;
        // e.g. code base 'base/' turns 'rel:img/a.png' into 'base/img/a.png'.
        int iReturn = loadFromURL(sUrl);

        for (int i = 0; i < alOptions.size(); i++) {
            if (alOptions.get(i).getType() == OPTIONTYPE_URLSTRING) {
                // options without a value are left untouched
                if (alOptions.get(i).getString() != null && alOptions.get(i).getString().startsWith("rel:")) {
                    String newString = sCodeBase + alOptions.get(i).getString().substring(4);
                    alOptions.get(i).setValue(newString);
                }
            }
        }

        return iReturn;
    }

    /**
     * Returns -1 if the URL is malformed or the stream fails to open, read or close, else 0;
     * values that fail to parse do not change the result.
     */
    public int loadFromURL(String sUrl) {
        String sFullString = "";
        URL uUrl = null;
        BufferedReader in;
        try {
            uUrl = new URL(sUrl);

            in = null;
        } catch (Exception e) {
            return -1;
        }
        try {

            in = new BufferedReader(
                    new InputStreamReader(uUrl.openStream()));

        } catch (Exception e) {
            return -1;
        }

        String str;
        str = null;
        try {
            while ((str = in.readLine()) != null) {
                sFullString += str + "\n";
            }
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e2) {
            }
            return -1;
        }
        try {

            in.close();
        } catch (Exception e) {
            return -1;
        }

        interpretString(sFullString);

        return 0;
    }
}
