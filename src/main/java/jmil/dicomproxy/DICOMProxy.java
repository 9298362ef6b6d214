/*
 * Relays DICOM data on command over UDP. The proxy reads text commands from a datagram socket. For
 * a transfer command it queries a source node at series level and retrieves the matching objects
 * by move into a temporary directory, naming its own AE title as the destination. It then forwards
 * the stored files in batches to a destination node. main configures the ports and AE title, setup
 * binds the socket, and receive loops forever, handing each packet to parseStringAndTakeAction.
 * Only one TransferThread runs at a time, guarded by serverBusy; its FileUploadThread is fed file
 * paths by the storage callback through a spin-locked list, and every result goes back to the
 * sender as a UDP reply.
 */
package jmil.dicomproxy;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.concurrent.atomic.AtomicBoolean;

import jmil.dicom.DICOMNETUtils;
import jmil.dicom.JMILDcmQR;
import jmil.dicom.JMILStorageListener;
import jmil.net.ServerInfo;
import jmil.utils.FileAndDirUtilities;
import jmil.utils.JMILException;

import org.dcm4che2.data.DicomObject;
import org.dcm4che2.net.CommandUtils;
import org.dcm4che2.tool.dcmqr.DcmQR;
import org.dcm4che2.tool.dcmsnd.DcmSnd;

public class DICOMProxy {

    /**
     * Bound once in setup and then shared: the receive loop reads commands from it, and sendPacket
     * on every thread writes replies through it.
     */
    DatagramSocket serverSocket;
    int iPort;
    int iDicomPort;
    String sAETTitle;
    String sIP;
    /**
     * Replaced by each TransferThread; because serverBusy allows only one transfer at a time, it
     * holds the retriever of the running transfer.
     */
    JMILDcmQR dcmqr;
    long startTime;
    /**
     * Running total of files forwarded over all transfers, added by FileUploadThread when it ends
     * and shown by printStatus.
     */
    int iTotalTransfered = 0;
    /**
     * Counts only transfers that ended with a JMILPROXYSUCCESS reply.
     */
    int iCompletedTransfers = 0;
    /**
     * Claimed with compareAndSet when a transfer starts and cleared in TransferThread's finally;
     * while it is true, new transfer commands get JMILPROXYBUSY.
     */
    AtomicBoolean serverBusy = new AtomicBoolean(false);

    public void generateServerData() {
        iPort = 9876;
        try {
            sIP = DICOMNETUtils.getIP();
            sAETTitle = "JPRX" + sIP.replace(".", "");
        } catch (JMILException ex) {
            // If the IP lookup fails, sIP stays null and only the AE title gets a fixed fallback.
            sAETTitle = "JMILDICOMSERVER";
        }
        iDicomPort = 4007;
    }

    public void setServerData(int iPortP, String sAETTitleP, int iDicomPortP) {
        sAETTitle = sAETTitleP;
        iPort = iPortP;
        iDicomPort = iDicomPortP;
        try {
            // A failed lookup leaves sIP null; only a message is printed, and setup still runs
            // with it.
            sIP = DICOMNETUtils.getIP();
        } catch (JMILException ex) {
            System.out.println("Error: Couldn't find IP address.");
        }
    }

    /**
     * Never returns; commands are parsed on this thread, while transfers run on their own threads
     * so the loop keeps answering.
     */
    public void receive() {

        byte[] sendData = new byte[1024];
        startTime = System.currentTimeMillis();
        try {
            // The timeout only makes the loop wake up and reprint the status at least once a
            // minute when no commands arrive.
            serverSocket.setSoTimeout(60000);   //The receive() method will throw a SocketTimeoutException in a minute, if no packet has been received.
        } catch (SocketException ex) {
            System.out.println("Error: Couldn't set timeout, no status messages will be shown.");
        }

        while (true) {
            printStatus();
            // Datagrams longer than 1024 bytes are cut to the buffer size, so a command must fit
            // in it.
            byte[] receiveData = new byte[1024];
            DatagramPacket receivePacket = new DatagramPacket(receiveData,
                    receiveData.length);
            try {
                serverSocket.receive(receivePacket);
            } catch (SocketTimeoutException e) {
                // A timeout is the normal idle case and just leads back to printStatus.
                continue;
            } catch (IOException e) {
                System.out.println("Couldn't receive packages, reason IOException");
                continue;
            }
            // getLength limits decoding to the bytes actually received, not the whole buffer.
            String sentence = new String(receivePacket.getData(), 0, receivePacket.getLength());
            System.out.println("RECEIVED: " + sentence);
            InetAddress IPAddress = receivePacket.getAddress();
            int port = receivePacket.getPort();
            // The sender's address and port become the reply target for everything this command
            // produces.
            parseStringAndTakeAction(sentence, IPAddress, port);

        }
    }

    private void printStatus() {
        System.out.println("-----------JMILDICOMPROXY-STATUS------------------");
        System.out.println("IP-Address:" + sIP);
        System.out.println("Listening on port:" + iPort);
        System.out.println("Dicom AET Title:" + sAETTitle);
        System.out.println("Dicom Port:" + iDicomPort);
        // Seconds since receive started.
        long timediff = (System.currentTimeMillis() - startTime) / 1000;
        // Worked example: 90061 s gives 90061/86400 = 1d, remainder 3661 gives 1h, remainder 61
        // gives 1m, and 1s, printed as 1d1h1m1s.
        System.out.println("Uptime:" + (timediff / 86400) + "d" + ((timediff % 86400) / 3600) + "h" + (((timediff % 86400) % 3600) / 60) + "m" + (((timediff % 86400) % 3600) % 60) + "s");
        System.out.println("Completed Transfers:" + iCompletedTransfers);
        System.out.println("Total transfered files:" + iTotalTransfered);
        System.out.println("-------------------------------------------------");
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) {
        // A global dcm4che setting, applied before any association is opened.
        CommandUtils.setIncludeUIDinRSP(true);

        DICOMProxy dcmp = new DICOMProxy();
        // Exactly three arguments are taken as UDP port, AE title and DICOM port; a non-numeric
        // port discards all three and falls back to the defaults.
        if (args.length == 3) {
            try {
                int iPort = Integer.parseInt(args[0]);
                String sAETTitle = args[1];
                int iDICOMPort = Integer.parseInt(args[2]);
                // AE titles are limited to 16 characters, so a longer title keeps only its first
                // 16.
                if (sAETTitle.length() > 16) {
                    sAETTitle = sAETTitle.substring(0, 16);
                }
                dcmp.setServerData(iPort, sAETTitle, iDICOMPort);
            } catch (NumberFormatException e) {
                dcmp.generateServerData();
            }
        } else {
            // Inside this branch the count is never 3, so any count other than 0 prints the
            // warning.
            if (args.length != 3 && args.length != 0) {
                System.out.println("Invalid number of arguments...arguments will be ignored");

            }
            dcmp.generateServerData();
        }
        try {
            // Without a bound socket receive cannot work, so a setup failure ends the program.
            dcmp.setup();
        } catch (JMILException e) {
            System.out.println(e.getMessage());
            return;
        }
        dcmp.receive();

    }

    public void setup() throws JMILException {
        //Open the socket at the given port and IP.
        try {
            try {
                // The socket binds only to the address found for this host, not to all interfaces.
                this.serverSocket = new DatagramSocket(iPort, InetAddress.getByName(sIP));
            } catch (UnknownHostException ex) {
                // getByName throws UnknownHostException, which the outer SocketException handler
                // would not catch, hence the nested try.
                throw new JMILException("Could not open socket on port " + iPort + " and IP " + sIP + ". Port is probably in use?", ex);
            }
        } catch (SocketException ex) {
            throw new JMILException("Could not open socket on port " + iPort + ". Port is probably in use?", ex);
        }
        System.out.println(serverSocket.getLocalAddress());
        System.out.println("JMILPROXY STARTED ON PORT " + serverSocket.getLocalPort());
    }

    /**
     * Splits the command on spaces, with repeated spaces collapsed by StringTokenizer, and
     * dispatches on the first token; unknown commands are ignored without a reply.
     */
    private void parseStringAndTakeAction(String str, InetAddress sComIPP, int iComPortP) {
        StringTokenizer st = new StringTokenizer(str, " ", false);
        if (!st.hasMoreTokens()) {
            return;
        }
        String sBeginner = st.nextToken();

        //new transfer: JMILPROXYTRANSFER <sHostAET> <sHostIP> <sHostPort> <sQueryAET> <sQueryIP> <sQueryPort> <sClientAET> <sClientIP> <sClientPort> <iMatchingCount> <MatchingKeys> <MatchingValues>
        //The files go to the client's receiver at the address the command came from, not to <sClientIP>.
        if (sBeginner.equals("JMILPROXYTRANSFER")) {
            try {
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sHostAET = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sHostIP = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sHostPort = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sHostQueryAET = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sHostQueryIP = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sHostQueryPort = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sClientAET = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sClientIP = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                String sClientPort = st.nextToken();
                if (!st.hasMoreTokens()) {
                    throw new JMILException("Incomplete Syntax");
                }
                // The count says how many key tokens follow and then how many value tokens, so "2
                // K1 K2 V1 V2" pairs K1 with V1; a value cannot contain a space, and a negative
                // count raises NegativeArraySizeException, which is answered as corrupt syntax.
                int iMatchingCount = Integer.parseInt(st.nextToken()); 
                int[] iMatchingKeys = new int[iMatchingCount];
                String[] sMatchings = new String[iMatchingCount];
                for (int i = 0; i < iMatchingCount; i++) {
                    if (!st.hasMoreTokens()) {
                        // If fewer keys or values arrive than the count promises, the command is
                        // dropped with no reply.
                        return;
                    }
                    iMatchingKeys[i] = Integer.parseInt(st.nextToken());
                }
                for (int i = 0; i < iMatchingCount; i++) {
                    if (!st.hasMoreTokens()) {
                        return;
                    }
                    sMatchings[i] = st.nextToken();
                }
                // The ports are parsed here, so a non-numeric port also ends in "Syntax corrupt";
                // the thread object is built even when it will not be started.
                TransferThread tt = new TransferThread(new ServerInfo(sHostAET, sHostIP, Integer.parseInt(sHostPort),sHostQueryAET, sHostQueryIP, Integer.parseInt(sHostQueryPort)), new ServerInfo(sClientAET, sComIPP.getHostAddress(), Integer.parseInt(sClientPort)), iMatchingKeys, sMatchings, sComIPP, iComPortP, this.serverSocket);
                // Checking and claiming the flag is one atomic step; the thread itself clears it
                // when it ends.
                if(serverBusy.compareAndSet(false, true)) {
                    System.out.println("Starting TransferThread");
                    tt.start();
                } else {
                    System.out.println("Busy with another transfer...");
                    sendPacket("JMILPROXYBUSY",sComIPP,iComPortP); //We compute only one transfer at once.
                }              
            } catch (NumberFormatException | NegativeArraySizeException e) {
                this.sendPacket("JMILPROXYERROR Syntax corrupt", sComIPP, iComPortP);
            } catch (JMILException e) {
                this.sendPacket("JMILPROXYERROR Syntax incomplete", sComIPP, iComPortP);
            }
        }

        //Alive check: answer with a status message.
        if (sBeginner.equals("JMILISPROXYALIVE")) {
            sendPacket("JMILPROXYALIVE", sComIPP, iComPortP);
            String capitalizedSentence = "JMILPROXYALIVE";
        }
    }
    
    public void sendPacket(String sentence, InetAddress sComIPP, int iComPortP) {
        if(sentence == null) {
            System.out.println("Error: Tried to send null package");
            return;
        }
        byte[] sendData = sentence.getBytes();
        DatagramPacket sendPacket = new DatagramPacket(sendData,
                sendData.length, sComIPP, iComPortP);
        try {
            this.serverSocket.send(sendPacket);
        } catch (IOException ex) {
            System.out.println("Error: Couldn't send packet to client at " + sComIPP.toString() + " at port " + iComPortP);
        }
    }

    /**
     * Runs one transfer: a query and move from the source node into a temp directory, while the
     * nested uploader forwards the files, then one final reply.
     */
    class TransferThread extends Thread {

        ServerInfo siDownload, siUpload;
        int[] iMatchingKeys;
        String[] sMatchings;
        int iComPort;
        InetAddress sComIP;

        TransferThread(ServerInfo siDown, ServerInfo siUp, int[] iMatchingKeysP, String[] sMatchingsP, InetAddress sComIPP, int iComPortP, DatagramSocket serverSocket) {
            this.siDownload = siDown;
            this.siUpload = siUp;
            this.iComPort = iComPortP;
            this.sComIP = sComIPP;
            this.iMatchingKeys = iMatchingKeysP;
            this.sMatchings = sMatchingsP;
        }

        @Override
        public void run() {
            FileUploadThread uft = null;
            try {
                // Store destination for the retrieved files; the uploader deletes each file after
                // sending it.
                File sDirectory = FileAndDirUtilities.createTempDir("jmilserver","");
                // A series-level query with no extra return keys and the given keys and values as
                // matching criteria; the series found are what move requests.
                List<DicomObject> dcos = DICOMNETUtils.query(DcmQR.QueryRetrieveLevel.SERIES, siDownload, new int[0], iMatchingKeys, sMatchings);
                System.out.println("Queried: " + dcos.size() + " objects.");
                // Started before the move so that files are forwarded while the download is still
                // running.
                uft = new FileUploadThread(siUpload, sComIP, iComPort);
                uft.start();
                // The proxy's own AE title is both the calling and the move destination, and the
                // retriever listens on iDicomPort, so the source sends the objects back to this
                // process; uft is told about each stored file.
                dcmqr = new JMILDcmQR("DcmQR");
                dcmqr.setCalling(sAETTitle);
                dcmqr.setLocalPort(iDicomPort);
                dcmqr.setStorageListener(uft);
                dcmqr.setMoveDest(sAETTitle);
                dcmqr.setCGet(false);
                // Only these two storage SOP classes are offered for incoming objects.
                dcmqr.addStoreTransferCapability("1.2.840.10008.5.1.4.1.1.2", DICOMNETUtils.DEF_TS);
                dcmqr.addStoreTransferCapability("1.2.840.10008.5.1.4.1.1.481.3", DICOMNETUtils.DEF_TS);
                dcmqr.configureTransferCapability(false);
                dcmqr.setPackPDV(true);
                dcmqr.setTcpNoDelay(true);
                // At most one outstanding operation on the association.
                dcmqr.setMaxOpsInvoked(1);
                try {
                    dcmqr.start();
                    dcmqr.setCalledAET(siDownload.getAET(), true);
                    dcmqr.setRemoteHost(siDownload.getIP());
                    dcmqr.setRemotePort(siDownload.getPort());
                    dcmqr.open();
                    // Set before move so that every stored object lands in the temp directory.
                    dcmqr.setStoreDestination(sDirectory.getAbsolutePath());
                    dcmqr.configureTransferCapability(false);
                    dcmqr.move(dcos);
                    System.out.println("Failed: " + dcmqr.getFailed());
                    // A move that stores nothing counts as failed and ends in the download error
                    // reply below.
                    if (dcmqr.getTotalRetrieved() == 0) {
                        throw new JMILException("Didn't receive any files.");
                    }
                } catch (Exception ex) {
                    System.out.println(ex);
                    ex.printStackTrace();
                    sendPacket("JMILPROXYERROR Error downloading files.", sComIP, iComPort);
                    // Stops the uploader at its next loop check; the finally below still closes
                    // and stops the retriever before the return.
                    uft.interrupt.set(true);
                    serverBusy.set(false);
                    return;
                } finally {
                    try {
                        dcmqr.close();
                    } catch (InterruptedException ex) {
                    }
                    dcmqr.stop();
                }
                // Must come after the move has ended: it tells the uploader that no more files
                // will be added, so it can finish once its list is empty.
                uft.listIncomplete.set(false);
                // Polls every 100 ms until the uploader reports either outcome.
                while (!uft.finished.get() && !uft.failed.get()) {
                    try {
                        sleep(100);
                    } catch (InterruptedException ex) {
                    }
                }
                if (uft.failed.get()) {
                    sendPacket("JMILPROXYERROR Error uploading files.", sComIP, iComPort);
                    return;
                } else {
                    // E.g. "JMILPROXYSUCCESS TRANSFERED 25 FILES".
                    sendPacket("JMILPROXYSUCCESS TRANSFERED " + uft.iTotalFilesSent + " FILES", sComIP, iComPort);
                    iCompletedTransfers++;
                }
            } catch (Exception e) {
                sendPacket("JMILPROXYERROR "+e.getMessage(), sComIP, iComPort);
                if(uft != null && uft.isAlive()) {
                    uft.interrupt.set(true);
                }
                System.out.println("Error: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // Runs on every path, including the early returns, so the next transfer command
                // can start.
                serverBusy.set(false);
            }

        }
        
        /**
         * Fed by onFileStored on the retriever's side while run drains sDirList on this thread;
         * the ArrayList is guarded only by listLocked, taken by spinning on compareAndSet, so
         * every access to sDirList must hold it.
         */
        class FileUploadThread extends Thread implements JMILStorageListener {

            ServerInfo siDownload, siUpload;
            int[] iMatchingKeys;
            String[] sMatchings;
            int iComPort;
            InetAddress sComIP;
            /**
             * Sent as the total in status messages until onTotalFilesAvail supplies the real
             * count.
             */
            int iTotalFiles = 100;
            ArrayList<String> sDirList;
            public AtomicBoolean listIncomplete = new AtomicBoolean(true); //True if there can be more files added to the file list.
            public AtomicBoolean finished = new AtomicBoolean(false); //False, if we are still working.
            public AtomicBoolean listLocked = new AtomicBoolean(false);
            /**
             * Set when a batch send throws; TransferThread's wait loop then reports an upload
             * error.
             */
            public AtomicBoolean failed = new AtomicBoolean(false);
            int iTotalFilesSent = 0;
            /**
             * Set by TransferThread to stop the loop; it is checked only at the top of each pass,
             * so a batch being sent is finished first.
             */
            public AtomicBoolean interrupt = new AtomicBoolean(false);
            
            FileUploadThread(ServerInfo siUp, InetAddress sComIPP, int iComPortP) {
                this.iComPort = iComPortP;
                this.sComIP = sComIPP;
                this.listIncomplete.set(true);
                this.finished.set(false);
                this.siUpload = siUp;
                sDirList = new ArrayList<String>();
            }
            
            @Override
            public void run() {
                boolean bUnfinished = true;
                while (bUnfinished) {
                    if (this.interrupt.get()) {
                        return;
                    }
                    while (!listLocked.compareAndSet(false, true)) {
                        try {
                            sleep(50);
                        } catch (InterruptedException ex) {
                        }
                    } //Lock the File List
                    if (sDirList.isEmpty()) {
                        // With an empty list the loop ends only once listIncomplete is false, that
                        // is, after the download ended and every file was taken.
                        bUnfinished = listIncomplete.get(); //Done when the download has ended and all files were sent.
                        listLocked.set(false);
                        // The lock is released before sleeping so onFileStored can add files
                        // meanwhile.
                        try { sleep(100); } catch (InterruptedException ex) {} //Little bit wait loop
                        continue;
                    }
                    ArrayList<String> sConsidered = new ArrayList<>();
                    System.out.println(sDirList);
                    DcmSnd dcmsnd = new DcmSnd("DCMSND");
                    dcmsnd.setCalledAET(siUpload.getAET());
                    dcmsnd.setRemoteHost(siUpload.getIP());
                    dcmsnd.setRemotePort(siUpload.getPort());
                    dcmsnd.setPackPDV(true);
                    dcmsnd.setTcpNoDelay(true);
                    // At most 10 files per association, so 23 queued paths go out as batches of
                    // 10, 10 and 3.
                    for (int i = 0; i < sDirList.size() && i < 10; i++) {
                        dcmsnd.addFile(new File(sDirList.get(i)));
                        sConsidered.add(sDirList.get(i));
                    }
                    System.out.println(sConsidered);

                    // The batch is removed only after it is collected, so indices stay valid while
                    // collecting.
                    for (String e : sConsidered) {
                        sDirList.remove(e);
                    }

                    // Decided while the lock is still held, so a file added later falls under
                    // listIncomplete, which stays true until the move ends.
                    bUnfinished = listIncomplete.get() || !sDirList.isEmpty();
                    // Released before the network send so files arriving during the send can still
                    // be queued.
                    listLocked.set(false);

                    dcmsnd.configureTransferCapability();
                    dcmsnd.getNumberOfFilesToSend();
                    try {
                        dcmsnd.open();
                        dcmsnd.send();
                    } catch (Exception e) {
                        System.out.println("Could not send files");
                        failed.set(true);
                        // Returns without setting finished; failed alone signals the end, and the
                        // finally still closes the association.
                        return;
                    } finally {
                        dcmsnd.close();
                        dcmsnd.stop();
                        System.out.println("Released connection to " + siUpload.getAET());
                    }
                    int iSent = dcmsnd.getNumberOfFilesSent();
                    System.out.println("Sent " + iSent + " files.");
                    iTotalFilesSent += iSent;
                    for (String e : sConsidered) {
                        // Each sent batch is deleted from the temp directory.
                        FileAndDirUtilities.deleteDir(new File(e));
                    }
                    // E.g. "JMILPROXYTRANSFERSTATUS 20 OF 57" after two full batches of a 57-file
                    // retrieve.
                    sendPacket("JMILPROXYTRANSFERSTATUS "+iTotalFilesSent+" OF "+iTotalFiles, sComIP, iComPort);

                }
                // Added before finished is set, so TransferThread reads the final iTotalFilesSent
                // once it sees finished.
                iTotalTransfered += iTotalFilesSent;
                this.finished.set(true);
            }

            @Override
            public void onFileStored(String sFilename) {
                while (!listLocked.compareAndSet(false, true)) {
                    try {
                        sleep(30);
                    } catch (InterruptedException ex) {
                    }
                } //Lock the list of files
                sDirList.add(sFilename);
                listLocked.set(false); //release the list lock
            }

            @Override
            public void onTotalFilesAvail(int iTotF) {
                iTotalFiles = iTotF;
            }

            
        }

    }

}
