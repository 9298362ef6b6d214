/*
 * Wraps dcm4che2 query, retrieve and send tools in static calls against a remote node described by
 * a ServerInfo. Both retrieval paths first call query() for the matching objects and then pass
 * that list to a second DcmQR. get does this as a C-GET over one association, and retrieve does it
 * as a C-MOVE back to a local listener. sendFiles and checkSend drive a DcmSnd through configure,
 * start, open, then close and stop. getIP picks a local address for the caller. Every method
 * builds its own tool instance, so calls share no state.
 */
package jmil.dicom;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

import jmil.net.ServerInfo;
import jmil.utils.JMILException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.data.UID;
import org.dcm4che2.net.ConfigurationException;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.dcm4che2.tool.dcmsnd.DcmSnd;

/**
 * A static helper class, to ease the most used transactions with a PACS
 * server.
 *
 */
public class DICOMNETUtils {

    /**
     * Suppress default constructor for noninstantiability.
     *
     */
    private DICOMNETUtils() {
        // prevents calls from subclass
        throw new AssertionError();
    }

    /**
     * Default transfer syntaxes
     *
     */
    public static final String[] DEF_TS = {
        UID.DeflatedExplicitVRLittleEndian,
        UID.ExplicitVRBigEndian,
        UID.ExplicitVRLittleEndian,
        UID.ImplicitVRLittleEndian,
    };

    /**
     * List of servers.
     *
     */
    public static final String[] sAETList = {
        "SERVER1",
        "SERVER2",
        "SERVER3",
        "SERVER4",};
    /**
     * List of servers.
     *
     */
    public static final String[] sIPList = {
        "1.1.1.1",
        "1.1.1.1",
        "1.1.1.1",
        "1.1.1.1",};
    /**
     * List of servers.
     *
     */
    public static final int[] iPortList = {
        0,
        0,
        0,
        0,};
    /**
     * Divisors used by promptBytes; MB equals KB squared (1024 × 1024).
     */
    private static final int KB = 1024;
    private static final int MB = 1048576;
    /**
     * Prints statistics about data sent to a server.
     *
     * @param dcmsnd the sender that transferred the data
     * @param seconds duration of the transfer in seconds
     */
    protected static void prompt(DcmSnd dcmsnd, float seconds) {
        System.out.print("\nSent ");
        System.out.print(dcmsnd.getNumberOfFilesSent());
        System.out.print(" objects (=");
        promptBytes(dcmsnd.getTotalSizeSent());
        System.out.print(") in ");
        System.out.print(seconds);
        System.out.print("s (=");
        // The rate is bytes per second before promptBytes scales it; a duration of 0 makes this
        // float division give Infinity rather than throw.
        promptBytes(dcmsnd.getTotalSizeSent() / seconds);
        System.out.println("/s)");
    }

    /**
     * Prints a byte count in MB or KB.
     *
     * @param totalSizeSent number of bytes
     */
    private static void promptBytes(float totalSizeSent) {
        // The test is strictly greater: exactly 1048576 bytes prints as 1024.0KB, while 2097152
        // bytes prints 2.0MB and 512000 bytes prints 500.0KB.
        if (totalSizeSent > MB) {
            System.out.print(totalSizeSent / MB);
            System.out.print("MB");
        } else {
            System.out.print(totalSizeSent / KB);
            System.out.print("KB");
        }
    }

    /**
     * Returns the number of files that a DcmSnd object would send for the
     * given path.
     *
     * @param sPath file or directory
     * @return The fileCountToSend value
     */
    public static int getFileCountToSend(String sPath) {
        // The sender is only used to count what it would queue for the path; it is never started
        // or opened, so no server is needed.
        DcmSnd dcmsnd = new DcmSnd("DCMSND");
        File addFiles = new File(sPath);
        dcmsnd.addFile(addFiles);
        return dcmsnd.getNumberOfFilesToSend();
    }

    /**
     * Gets all DICOM series from a given remote DICOM node.
     *
     * @param siRemoteServer remote DICOM node
     * @param sDirectory destination directory
     * @param iMatchingKeys keys to match
     * @param sMatchings matching values for the keys
     * @return the queried objects
     * @throws IOException
     * @throws JMILException
     */
    public static List<DicomObject> get(ServerInfo siRemoteServer, String sDirectory, int[] iMatchingKeys, String[] sMatchings)
            throws IOException, JMILException {
        // Fixes the level to SERIES, so the query and the C-GET both work on whole series.
        return get(DcmQR.QueryRetrieveLevel.SERIES, siRemoteServer, sDirectory, iMatchingKeys, sMatchings);
    }

    /**
     * Gets all DICOM objects of the given level from a given remote DICOM node
     * via C-GET.
     *
     * @param qrLevel query retrieve level
     * @param siRemoteServer remote DICOM node
     * @param sDirectory destination directory
     * @param iMatchingKeys keys to match
     * @param sMatchings matching values for the keys
     * @return the queried objects
     * @throws IOException
     * @throws JMILException
     */
    public static List<DicomObject> get(DcmQR.QueryRetrieveLevel qrLevel, ServerInfo siRemoteServer, String sDirectory, int[] iMatchingKeys, String[] sMatchings)
            throws IOException, JMILException {
        // The matching keys are passed both as return keys and as matching keys, and the result
        // list is handed unchanged to dcmqr.get below.
        List<DicomObject> listDCMO = query(qrLevel, siRemoteServer, iMatchingKeys, iMatchingKeys, sMatchings);
        if (listDCMO == null) {
            throw new JMILException("Could not query server with CGET.");
        }
        // A second DcmQR does the retrieval; with C-GET the objects come back over the same
        // association, so unlike retrieve no local listener is started.
        DcmQR dcmqr = new DcmQR("DCMSND");
        dcmqr.setPackPDV(true);
        dcmqr.setTcpNoDelay(true);
        dcmqr.setMaxOpsInvoked(1);
        dcmqr.setQueryLevel(qrLevel);
        dcmqr.setCGet(true);
        // Storage contexts are offered for these two fixed class UIDs only, each with all four
        // DEF_TS syntaxes.
        dcmqr.addStoreTransferCapability(
                "1.2.840.10008.5.1.4.1.1.2",
                DEF_TS);
        dcmqr.addStoreTransferCapability(
                "1.2.840.10008.5.1.4.1.1.481.3",
                DEF_TS);
        // Received files are written under sDirectory.
        dcmqr.setStoreDestination(sDirectory);
        dcmqr.configureTransferCapability(false);

        // Both open failures are wrapped in JMILException with the original cause kept.
        try {
            dcmqr.open();
        } catch (InterruptedException ex) {
            throw new JMILException("Could not open dcmqr connection", ex);
        } catch (ConfigurationException ex) {
            throw new JMILException("Could not open dcmqr connection", ex);
        }


        try {
            // The retrieve uses the node's AET, IP and port, not the separate query endpoint that
            // query() used.
            dcmqr.setCalledAET(siRemoteServer.getAET(), true);
            dcmqr.setRemoteHost(siRemoteServer.getIP());
            dcmqr.setRemotePort(siRemoteServer.getPort());
            try {
                dcmqr.get(listDCMO);
            } catch (InterruptedException ex) {
                throw new JMILException("Could not get list of DICOM objects", ex);
            }
            // A C-GET that completes but stores nothing counts as a failure.
            if (dcmqr.getTotalRetrieved() == 0) {
                throw new JMILException("Could not retrieve any data.");
            }
        } catch (Throwable e) {
            try {
                dcmqr.close();
            } catch (InterruptedException ex) {
                throw new JMILException("Could not close Connection.", ex);
            }
            throw e;
        }

        // On success the connection is closed and the query list is returned, not a list of stored
        // files.
        try {
            dcmqr.close();
        } catch (InterruptedException ex) {
            throw new JMILException("Could not close Connection.", ex);
        }
        return listDCMO;
    }

    /**
     * Delegates with a null bar, so no progress updates are posted.
     */
    public static List<DicomObject> retrieve(String sLocalAETTitle, int iLocalPort, DcmQR.QueryRetrieveLevel qrLevel, ServerInfo siRemoteServer, String sDirectory, int[] iMatchingKeys, String[] sMatchings)
            throws JMILException {
        return retrieve(sLocalAETTitle, iLocalPort, qrLevel, siRemoteServer, sDirectory, iMatchingKeys, sMatchings, null);
    }

    public static List<DicomObject> retrieve(String sLocalAETTitle, int iLocalPort, DcmQR.QueryRetrieveLevel qrLevel, ServerInfo siRemoteServer, String sDirectory, int[] iMatchingKeys, String[] sMatchings, final JProgressBar jpBar)
            throws JMILException {

        // Bar updates go through EventQueue.invokeLater so they run on the Swing event thread; a
        // null bar skips every update.
        if (jpBar != null) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    jpBar.setIndeterminate(true);
                    jpBar.setString("Preparing Download of Dataset");
                }
            });  // Runnable
        }

        List<DicomObject> listDCMO = query(qrLevel, siRemoteServer, iMatchingKeys, iMatchingKeys, sMatchings);
        if (listDCMO == null) {
            throw new JMILException("Could not query server with CGET.");
        }
        // Unlike get, an empty result is rejected here before any listener is started.
        if (listDCMO.isEmpty()) {
            throw new JMILException("Query didn't yield any results.");
        }
        // Each matched object is dumped to standard output.
        for (DicomObject dcm : listDCMO) {
            System.out.println(dcm.toString());
        }

        StatusDcmQR dcmqr = new StatusDcmQR("DCMQR");
        dcmqr.attachProgressBar(jpBar);
        dcmqr.setCalledAET(siRemoteServer.getAET(), true);
        dcmqr.setRemoteHost(siRemoteServer.getIP());
        dcmqr.setRemotePort(siRemoteServer.getPort());
        // The local AE title is both the calling AET and the move destination, so the server is
        // asked to send the objects back to this process, which listens on iLocalPort.
        String sLocalHost = sLocalAETTitle;
        dcmqr.setCalling(sLocalHost);
        dcmqr.setLocalPort(iLocalPort);
        dcmqr.setMoveDest(sLocalHost);
        dcmqr.setPackPDV(true);
        dcmqr.setTcpNoDelay(true);
        dcmqr.setMaxOpsInvoked(1);
        dcmqr.setQueryLevel(qrLevel);
        // C-MOVE rather than C-GET: the objects arrive on a separate association that the listener
        // started below must accept.
        dcmqr.setCGet(false);
        dcmqr.addStoreTransferCapability(
                "1.2.840.10008.5.1.4.1.1.2",
                DEF_TS);
        dcmqr.addStoreTransferCapability(
                "1.2.840.10008.5.1.4.1.1.481.3",
                DEF_TS);
        dcmqr.setStoreDestination(sDirectory);
        dcmqr.configureTransferCapability(false);

        try {
            // The listener has to be running before move() is requested, or the incoming store
            // association has nothing to accept it.
            dcmqr.start();
        } catch (Exception e) {
            throw new JMILException("ERROR: Failed to start server for receiving requested objects:" + e.getMessage(), e);
        }

        try {
            dcmqr.open();
        } catch (Exception ex) {
            // Every failure after start() calls stop() so the listening port is released.
            dcmqr.stop();
            throw new JMILException("Could not open Retrieve connection.", ex);
        }

        if (jpBar != null) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    // The bar becomes determinate just before the transfer starts.
                    jpBar.setIndeterminate(false);
                }
            });
        }
        try {
            dcmqr.move(listDCMO);
        } catch (Exception e) {
            dcmqr.stop();
            throw new JMILException("Could not download queried series via C-MOVE.", e);
        }
        // A move that delivered nothing is a failure.
        if (dcmqr.getTotalRetrieved() == 0) {
            dcmqr.stop();
            throw new JMILException("Did not retrieve any files.");
        }
        // The listener is stopped before the association is closed; an interrupted close is
        // reported without its cause.
        dcmqr.stop();
        try {
            dcmqr.close();
        } catch (InterruptedException ex) {
            throw new JMILException("Could not close Connection.");
        }

        if (jpBar != null) {
            EventQueue.invokeLater(new Runnable() {

                @Override
                public void run() {
                    jpBar.setIndeterminate(true);
                    jpBar.setString("Finished downloading data");
                }
            });  // Runnable
        }

        // Returns the query results, which describe what was requested rather than which files
        // arrived.
        return listDCMO;
    }

    /**
     * Queries a remote DICOM node.
     *
     *@param qrLevel query retrieve level
     *@param riRemoteServer DICOMNode to query.
     *@param iReturnKeys Array of Keys which should be returned by the Server.
     *@param iMatchingKeys Array of Keys with a Matching String.
     *@param sMatchings Array of Matching Strings to the Keys above. e.g. PatientID = 1* would return all records for IDs starting with "1". the * is a wildcard character in this case.
     *@return the matching DICOM objects
     */
    public static List<DicomObject> query(DcmQR.QueryRetrieveLevel qrLevel, ServerInfo riRemoteServer, int[] iReturnKeys, int[] iMatchingKeys, String[] sMatchings)
            throws JMILException {
        List<DicomObject> listDCMO = null;
        DcmQR dcmqr = new DcmQR("DCMQRY");
        // Uses the node's query endpoint (getQueryAET, getQueryIP, getQueryPort), kept apart from
        // the endpoint that get, retrieve and sendFiles use.
        dcmqr.setCalledAET(riRemoteServer.getQueryAET(), true);
        dcmqr.setRemoteHost(riRemoteServer.getQueryIP());
        dcmqr.setRemotePort(riRemoteServer.getQueryPort());
        dcmqr.setPackPDV(true);
        dcmqr.setTcpNoDelay(true);
        dcmqr.setMaxOpsInvoked(1);
        dcmqr.setQueryLevel(qrLevel);


        // Each return key becomes a one-tag path, so only top-level attributes are requested; a
        // null array adds none.
        if (iReturnKeys != null) {
            for (int i = 0; i < iReturnKeys.length; i++) {
                dcmqr.addReturnKey(new int[]{iReturnKeys[i]});
            }
        }
        // Keys and values pair by index: sMatchings must be at least as long as iMatchingKeys, or
        // the loop throws ArrayIndexOutOfBoundsException; if either array is null, no matching key
        // is added.
        if (iMatchingKeys != null && sMatchings != null) {
            for (int i = 0; i < iMatchingKeys.length; i++) {
                dcmqr.addMatchingKey(new int[]{iMatchingKeys[i]},
                        sMatchings[i]);
            }
        }
        dcmqr.configureTransferCapability(false);

        try {
            // Open and query failures are rethrown without their cause, so the message with the
            // AET is all that reaches the caller.
            dcmqr.open();
        } catch (Exception ex) {
            throw new JMILException("Could not open DICOM query retrieve connection to " + riRemoteServer.getQueryAET() + ".");
        }
        try {
            listDCMO = dcmqr.query();
        } catch (Exception e) {
            // An interrupted close is ignored here so that the query error is the one reported.
            try {
                dcmqr.close();
            } catch (InterruptedException ie) {
            }
            throw new JMILException("Could not query DICOM server " + riRemoteServer.getQueryAET() + ".");
        }
        try {
            dcmqr.close();
        } catch (InterruptedException e) {
            throw new JMILException("Error closing connection to DICOM server" + riRemoteServer.getQueryAET() + ".");
        }

        // An empty list means nothing matched; callers decide whether that is an error.
        return listDCMO;
    }

    /**
     * Sends a set of DICOM files to a specified Remote Server. filename can be
     * a file or a directory.
     *
     * @param siRemoteServer remote DICOM node
     * @param sFilename file or directory to send
     * @return number of files sent
     */
    public static int sendFiles(ServerInfo siRemoteServer, String sFilename)
            throws JMILException {

        DcmSnd dcmsnd = new DcmSnd("DCMSND");
        dcmsnd.setCalledAET(siRemoteServer.getAET());
        dcmsnd.setRemoteHost(siRemoteServer.getIP());
        dcmsnd.setRemotePort(siRemoteServer.getPort());
        dcmsnd.addFile(new File(sFilename));
        // The count is taken before sending and compared with the number actually sent at the end.
        int iToSend = dcmsnd.getNumberOfFilesToSend();

        System.out.println("Have to send "
                + dcmsnd.getNumberOfFilesToSend()
                + " files.");

        // The sequence configureTransferCapability, start, open, send, close, stop is kept;
        // start() brings up the listener for storage commitment results, as the error text says.
        dcmsnd.configureTransferCapability();
        try {
            dcmsnd.start();
        } catch (Exception e) {
            throw new JMILException("Failed to start server for receiving Storage Commitment results:", e);
        }
        // Association setup is timed separately from the transfer; t1 is reset once connected.
        long t1 = System.currentTimeMillis();
        try {
            dcmsnd.open();
        } catch (Exception e) {
            dcmsnd.stop();
            throw new JMILException("Failed to establish association:", e);
        }
        long t2 = System.currentTimeMillis();
        System.out.println("Connected to "
                + siRemoteServer.getAET()
                + " in "
                + ((float) (t2 - t1) / 1000f)
                + "s");
        t1 = System.currentTimeMillis();

        try {
            dcmsnd.send();
        } catch (Exception e) {
            // On a send failure the association is closed and the listener stopped before
            // throwing, and the original cause is dropped.
            dcmsnd.close();
            dcmsnd.stop();
            throw new JMILException("Could not send files to DICOM server " + siRemoteServer.getAET() + ".");
        }
        t2 = System.currentTimeMillis();
        prompt(dcmsnd, (float) (t2 - t1) / 1000f);
        dcmsnd.close();
        System.out.println("Released connection to "
                + siRemoteServer.getAET());
        dcmsnd.stop();

        int iSent = dcmsnd.getNumberOfFilesSent();
        // A partial send still closes and stops first, then throws; for example 10 queued and 8
        // sent gives "Only 8 of 10 were sent."
        if (iToSend != iSent) {
            throw new JMILException("Uploading files failed. Only " + iSent + " of " + iToSend + " were sent.");
        }
        // Equals iToSend here; a path that queues nothing returns 0.
        return iSent;
    }

    /**
     * Check if connection to remote DICOM node works.
     *
     * @param riRemoteServer remote DICOM node
     * @return -1 if failed, 0 if succesful
     */
    public static int checkSend(ServerInfo riRemoteServer) {

        // No files are added, so success shows only that an association with the node can be
        // opened; nothing is stored.
        DcmSnd dcmsnd = new DcmSnd("DCMSND");
        dcmsnd.setCalledAET(riRemoteServer.getAET());
        dcmsnd.setRemoteHost(riRemoteServer.getIP());
        dcmsnd.setRemotePort(riRemoteServer.getPort());

        System.out.println(dcmsnd.getNumberOfFilesToSend());

        dcmsnd.configureTransferCapability();
        try {
            // Failures print to standard error and return -1 instead of throwing; once start() has
            // succeeded, stop() runs on both exits.
            dcmsnd.start();
        } catch (Exception e) {
            System.err.println("ERROR: Failed to start server for receiving Storage Commitment results:"
                    + e.getMessage());
            return -1;
        }
        long t1 = System.currentTimeMillis();
        try {
            dcmsnd.open();
        } catch (Exception e) {
            System.err.println("ERROR: Failed to establish association:"
                    + e.getMessage());
            dcmsnd.stop();
            return -1;
        }
        long t2 = System.currentTimeMillis();
        System.out.println("Connected to "
                + riRemoteServer.getAET()
                + " in "
                + ((float) (t2 - t1) / 1000f)
                + "s");

        dcmsnd.close();
        System.out.println("Released connection to "
                + riRemoteServer.getAET());
        dcmsnd.stop();
        return 0;
    }

    /**
     * Gets the IP address of this machine (the system property jmil.ip if set); asks the user if there are several.
     *
     * @return The IP value
     */
    public static String getIP() throws JMILException {
        // A set jmil.ip property is returned as is and no interface is inspected.
        if (System.getProperty("jmil.ip") != null) return System.getProperty("jmil.ip");
        ArrayList<String> strs = new ArrayList<String>();
        Enumeration<NetworkInterface> ifaces;
        try {
            ifaces = NetworkInterface.getNetworkInterfaces();
        } catch (SocketException ex) {
            throw new JMILException("Could not find IP address.", ex);
        }
        int iCount = 0;
        Iterator<NetworkInterface> it = Collections.list(ifaces).iterator();
        while (it.hasNext()) {
            NetworkInterface iface = it.next();
            Enumeration<InetAddress> raddrs = iface.getInetAddresses();
            for (InetAddress raddr : Collections.list(raddrs)) {
                // Skips addresses whose host name contains localhost and any whose text has a
                // colon, which excludes IPv6 forms; getHostName may perform a reverse lookup for
                // each address.
                if (!raddr.getHostName().contains("localhost")
                        && !raddr.toString().contains(":")) {
                    System.out.println(raddr.getHostName());
                    System.out.println("\t" + raddr.toString());
                    System.out.println(raddr.getHostAddress());
                    strs.add(raddr.getHostAddress());
                }
            }
        }
        // With several candidates the user must pick one; cancelling the dialog returns null, so
        // the loop shows it again until a choice is made.
        if (strs.size() > 1) {
            String ip = null;

            while (ip == null) {
                ip = (String) JOptionPane.showInputDialog(
                        null,
                        "Found multiple IPs, please choose",
                        "IP Address",
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        strs.toArray(),
                        strs.get(0));
            }
            return ip;
        } else {
            // A single candidate is returned without asking; having none is an error.
            if (strs.isEmpty()) {
                throw new JMILException("Could not find IP a suitable address.");
            } else {
                return strs.get(0);
            }
        }
    }
}
