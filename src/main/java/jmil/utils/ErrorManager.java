/*
 * Keeps a static, process-wide list of error messages, copying each into JMILLogger without
 * notifying its listeners when connected, and shows them newest first in a dialog that then
 * empties the list.
 */
package jmil.utils;

import java.awt.Component;
import java.util.ArrayList;

import javax.swing.JOptionPane;

public abstract class ErrorManager {

    static ArrayList<String> sLastError = new ArrayList<String>();
    static boolean bConnectedToLogger = true;

    public static void addErrorInf(String str) {
        sLastError.add(str);
        if (bConnectedToLogger) {
            JMILLogger.pushMessageNF(str);
        }
    }

    public  void setLoggerConnection(boolean bConnected) {
        bConnectedToLogger = bConnected;
    }

    public static String getLastError() {
        if (sLastError.size() > 0) {
            return sLastError.get(sLastError.size() - 1);
        }
        return "";
    }

    public static void showErrorDialog(Component cParent) {
        JOptionPane.showMessageDialog(cParent,
                getFullErrorString(),
                "Error",
                JOptionPane.ERROR_MESSAGE);

        sLastError.clear();
    }

    /**
     * Walks newest to oldest and tags only the newest; e.g. errors 'a' then 'b' give 'Error: b', a
     * blank line, then 'a'.
     */
    public static String getFullErrorString() {
        String errString = "";
        for (int i = sLastError.size() - 1; i >= 0; i--) {
            errString += sLastError.get(i) + "\n";
            if (i == sLastError.size() - 1) {
                errString = "Error: " + errString + "\n";

            }
        }
        return errString;
    }
}
