package jmil.dicom;

/**
 * Interface to be implemented by listeners.
 */
public interface JMILStorageListener {
    /**
     * This method is called if a file has beeen stored locally.
     *
     * @param File Name of the new file.
     */
    public void onFileStored( String File );

    /**
     * Callback to inform about total files available to be stored.
     *
     * @param iFileCount Total number of files available.
     */
    public void onTotalFilesAvail( int iFileCount );
}
