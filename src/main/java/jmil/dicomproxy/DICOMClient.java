/*
 * Sends a transfer request to a DICOM proxy over UDP and receives the requested data through a
 * local DICOM storage listener. downloadWithDICOMProxy starts a DcmRcv receiver on the upload AE
 * title and port, sends one space-separated request datagram, then reads reply datagrams until a
 * final status arrives. Progress messages go to parseTransferStatus, which updates the optional
 * progress bar. The main method sends a fixed test request and prints one reply.
 */
package jmil.dicomproxy;

import java.awt.EventQueue;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import javax.swing.JProgressBar;

import jmil.net.ServerInfo;
import jmil.utils.JMILException;

import org.dcm4che2.tool.dcmrcv.DcmRcv;

/**
 * JMIL Proxy UDP packages can be sent with this class
 */
public class DICOMClient {
	
	/**
	 * Command-line test: the first argument is the proxy host and the optional second argument is
	 * its UDP port.
	 */
	public static void main( String args[] ) throws Exception
    {
       DatagramSocket clientSocket = new DatagramSocket();
       InetAddress IPAddress = InetAddress.getByName( args[0] );
       byte[] sendData = new byte[1024];
       byte[] receiveData = new byte[1024];
       
       String sentence = "JMILPROXYTRANSFER JMILPROXY TEST";
       sendData = sentence.getBytes();
       DatagramPacket sendPacket = new DatagramPacket( sendData, sendData.length, IPAddress, args.length > 1 ? Integer.parseInt( args[1] ) : 9876);
       clientSocket.send(sendPacket);
       System.out.println( "DataSent" );
       DatagramPacket receivePacket = new DatagramPacket( receiveData, receiveData.length);
       clientSocket.receive( receivePacket );
       String modifiedSentence = new String( receivePacket.getData() );
       System.out.println( "FROM SERVER:" + modifiedSentence );
       clientSocket.close();
    }

	/**
	 * Downloads data with the DICOM Proxy
	 * @param sDownload
	 * @param sUpload
	 * @param iMatchingKeys
	 * @param sMatchings
	 * @param sComIP
	 * @param iComPort
	 * @param sDirectory
	 * @param jpBar
	 * @throws IOException
	 */
	public static void downloadWithDICOMProxy( ServerInfo sDownload, ServerInfo sUpload, int iMatchingKeys[], String sMatchings[], InetAddress sComIP, int iComPort,
									String sDirectory, JProgressBar jpBar ) throws IOException, JMILException
   {
		// The receiver is started before the request goes out and is stopped in the finally block,
		// so it listens during the whole exchange with the proxy.
		DcmRcv dcmrcv = new DcmRcv();
		dcmrcv.setDestination( sDirectory );
		dcmrcv.setAEtitle( sUpload.getAET() );
		dcmrcv.setPort( sUpload.getPort() );
		dcmrcv.setPackPDV( true );
		dcmrcv.setTcpNoDelay( true );
		dcmrcv.initTransferCapability();
		
		try {
			dcmrcv.start();
		}
		catch ( IOException e )
		{
			throw new JMILException( "Could not start DICOM listening Server", e );
		}
	
	   DatagramSocket clientSocket = null;
       try
       {
	   clientSocket = new DatagramSocket();
	   
	   /**
		 * JMILPROXYTRANSFER (Keyword)
		 * sDownload.getAET()
		 * sDownload.getIP()
		 * sDownload.getPort()
		 * sDownload.getQueryAET()
		 * sDownload.getQueryIP() 
		 * sDownload.getQueryPort() 
		 * sUpload.getAET()
		 * sUpload.getIP()
		 * sUpload.getPort()
		 * 
		 * #matching keys #
		 * all matching keys, followed by all matching values
		 */
       String sentence = "JMILPROXYTRANSFER " + sDownload.getAET() + " " + sDownload.getIP() + " " + sDownload.getPort() +
       				" " + sDownload.getQueryAET() + " " + sDownload.getQueryIP() + " " + sDownload.getQueryPort() +
       				" " + sUpload.getAET() + " " + sUpload.getIP() + " " + sUpload.getPort() + 
       				" " + iMatchingKeys.length;
       // Keys and values are appended as two separate runs after their count, so keys {1, 2} with
       // values {a, b} end the message with 2 1 2 a b.
       int i;
       for ( i = 0; i < iMatchingKeys.length; i++ )
    	   sentence += " " + iMatchingKeys[ i ];
       for ( i = 0; i < sMatchings.length; i++ )
    	   sentence += " " + sMatchings[ i ];
       
       byte[] sendData = sentence.getBytes();
       DatagramPacket sendPacket = new DatagramPacket( sendData, sendData.length, sComIP, iComPort );
       clientSocket.send(sendPacket);
       
    	   boolean bIncomplete = true;
    	   String sBeginner = "";
    	   // Each receive waits at most 300000 ms (5 minutes); a longer gap between replies throws
    	   // SocketTimeoutException, which is reported as a JMILException.
    	   clientSocket.setSoTimeout(5 * 60 * 1000);
    	   while ( bIncomplete )
    	   {
    		   byte[] receiveData = new byte[ 1024 ];
    		   DatagramPacket receivePacket = new DatagramPacket( receiveData, receiveData.length );
    		   clientSocket.receive( receivePacket );
    		   // The string covers the whole 1024-byte buffer, so trim is needed to remove the
    		   // trailing zero bytes after the reply text.
    		   String answer = new String( receivePacket.getData() );
    		   System.out.println( "ANSWER:" + answer );
    		   StringTokenizer st = new StringTokenizer( answer.trim(), " ", false );
    		   if ( st.hasMoreTokens() == false )
    			   continue;
    		   // Only a success, error or busy token ends the loop; any other first token is
    		   // ignored and the next datagram is read.
    		   sBeginner = st.nextToken();
    		   if ( sBeginner.equals( "JMILPROXYTRANSFERSTATUS" ) )
    		   {
    			   DICOMClient.parseTransferStatus( st, jpBar );
    		   }
    		   else if ( sBeginner.equals( "JMILPROXYSUCCESS" ) ||
    				     sBeginner.equals( "JMILPROXYERROR" ) ||
    				     sBeginner.equals( "JMILPROXYBUSY" ) )
    		   {
    			   bIncomplete = false;
    		   }
    	   }
    	   // A success reply falls through both checks and the method returns normally.
    	   if ( sBeginner.equals( "JMILPROXYBUSY" ) )
    		   throw new JMILException( "DICOM proxy is busy...please try again later." );
    	   if ( sBeginner.equals( "JMILPROXYERROR" ) )
    		   throw new JMILException( "Couldn't download data via DICOM proxy" );
       }
       catch ( SocketTimeoutException e )
       {
    	   throw new JMILException( "Connection to dicom proxy timed out.", e );
       } finally {
           if ( clientSocket != null )
               clientSocket.close();
    	   dcmrcv.stop();
       }
   }

	/**
	 * Parses the transfer status (params of JMIL Proxy UDP answer)
	 * @param st
	 * @param jpBar
	 */
	static void parseTransferStatus( StringTokenizer st, final JProgressBar jpBar )
	{
		// Expects three tokens: the sent count, one skipped token and the total. A missing token
		// ends the method without updating the bar.
		if ( st.hasMoreTokens() == false )
			return;
		int iSent, iTotal;
		try
		{
			iSent = Integer.parseInt( st.nextToken() );
		
			if ( st.hasMoreTokens() == false )
				return;
			st.nextToken();

			if ( st.hasMoreTokens() == false )
				return;
			iTotal = Integer.parseInt( st.nextToken() );
			// Final copies let the Runnable read the counts on the event thread.
			final int diSent = iSent;
			final int diTotal = iTotal;
			
			if(jpBar != null)
						java.awt.EventQueue.invokeLater(new Runnable() {
							public void run() {
								// Clears any indeterminate mode so the bar shows the counts.
								jpBar.setIndeterminate( false );
								jpBar.setMaximum( diTotal );
								jpBar.setValue( diSent );
								jpBar.setString("Downloading " + diSent + " of " + diTotal );
							}
						});

		}
		catch ( NumberFormatException e )
		{
			// A non-numeric count leaves the progress bar unchanged.
			return;
		}
		
	}
	
}
