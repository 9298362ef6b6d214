package jmil.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Creation and removal of temporary files and directories
 */
public class FileAndDirUtilities {

    /**
     * Create a new empty directory in the system's temporary directory
     * @param sPrefix Prefix of the directory name
     * @param sSuffix Suffix of the directory name
     * @return The new directory, null if it could not be created
     */
    public static File createTempDir(String sPrefix, String sSuffix) {
        try {
            // Prefix and suffix are joined into one prefix, and the JDK appends a random part
            // after it, so sSuffix never ends the name.
            return Files.createTempDirectory(sPrefix + sSuffix).toFile();
        } catch (IOException ex) {
            JMILLogger.pushMessageNF("Could not create temporary directory: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Create a new empty directory inside a parent directory
     * @param sName Prefix of the directory name
     * @param fParent Parent directory
     * @return The new directory, null if it could not be created
     */
    public static File createTempSubDir(String sName, File fParent) {
        // A missing parent gives null without a log message, unlike a failed creation.
        if (fParent == null) {
            return null;
        }
        try {
            return Files.createTempDirectory(fParent.toPath(), sName).toFile();
        } catch (IOException ex) {
            JMILLogger.pushMessageNF("Could not create temporary directory: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Delete a file or a directory with all its content
     * @param dir File or directory to delete
     * @return true if deleted
     */
    public static boolean deleteDir(File dir) {
        // dir must not be null. A plain file skips straight to the final delete.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            // list() gives null on an I/O error. Nothing more is deleted then.
            if (children == null) {
                return false;
            }
            for (int i = 0; i < children.length; i++) {
                // Stops at the first child that fails. Children deleted before it stay deleted.
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }
        // The directory is now empty so delete it
        return dir.delete();
    }
}
