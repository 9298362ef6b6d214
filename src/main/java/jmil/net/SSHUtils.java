/*
 * Performs single SFTP operations against a remote host over password-authenticated SSH: fetching
 * a file, sending a file, sending the top-level files of a local directory, listing a remote
 * directory and creating one. Each public method builds its own session from createJSch, connects
 * it with strict host key checking, opens and connects an sftp channel, does its one operation and
 * then disconnects the channel and the session, so no connection is shared between calls.
 * download, upload and listDirectory report failure through their return value; uploadDirectory
 * and makeDirectory throw JMILException.
 */
package jmil.net;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import jmil.utils.JMILException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.FileFilterUtils;

/**
 * Helper methods for doing some SSH file transaction tasks
 */
public class SSHUtils {

	private static JSch createJSch() {
		JSch jsch = new JSch();
		try {
			// Loads host keys from .ssh/known_hosts under the user's home directory so the strict
			// checking set by each caller can verify the server; if loading throws, the exception
			// is ignored and the instance is still returned.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
		} catch (JSchException e) {
		}
		return jsch;
	}

	/**
	 * Downloads a single file from a remote server
	 * @param sFilename -- name of file to download on the remote server
	 * @param sIP -- host
	 * @param iPort -- port
	 * @param sUser -- username
	 * @param sPassword -- password
	 * @param sDest -- local destination
	 * @return 0 on success, something else on failure
	 */
	static public int download(String sFilename,String sIP,int iPort,String sUser,String sPassword,String sDest)
	{

		// Returns -1 at every failure point and 0 only once the get has completed; a failed
		// channel open or channel connect also disconnects the session before returning.
		JSch jsch=createJSch();

		Session session=null;
		try{
			session=jsch.getSession(sUser, sIP, iPort);

		} catch(JSchException e){

			return -1;
		}
		System.out.println("Session created.");
		session.setPassword(sPassword);
		java.util.Properties config = new java.util.Properties(); 
		// With checking set to yes, JSch refuses a host whose key is not in the loaded
		// known_hosts, so session.connect throws and the method returns -1.
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		try {
		session.connect();
		}catch(JSchException e) {
			return -1;
		}
		System.out.println("Session connected.");
		Channel channel=null;
		try {
		channel=session.openChannel("sftp");
		} catch (JSchException e)
		{
			session.disconnect();
			return -1;
		}
		try {
		channel.connect();
		}catch(JSchException e) {
			session.disconnect();
			return -1;
		}

		ChannelSftp c=(ChannelSftp)channel;

		InputStream in=System.in;
		PrintStream out=System.out;

		Vector<ChannelSftp.LsEntry> v=new Vector<ChannelSftp.LsEntry>();
			byte[] buf=new byte[1024];

				// transfer mode 0 = ChannelSftp.OVERWRITE
				int iTest=ChannelSftp.OVERWRITE;
				try{
				
				// Copies the remote file to the local path sDest, replacing an existing local
				// file; the null monitor means no progress is reported.
				c.get(sFilename, sDest, null, iTest);
				} catch (SftpException e)
				{
					channel.disconnect();
					session.disconnect();
					return -1;
				}
				// The channel is closed before the session that carries it, the same order used on
				// each exit path after the channel exists.
				channel.disconnect();
				session.disconnect();

		return 0;
	}
	
	
	
	
	
	/**
	 * Uploads a single file to a remote server
	 * @param sFilename -- name of file to upload
	 * @param sIP -- host
	 * @param iPort -- port
	 * @param sUser -- username
	 * @param sPassword -- password
	 * @param sDest -- remote destination
	 * @return 0 on success, something else on failure
	 */
	static public int upload(String sFilename,String sIP,int iPort,String sUser,String sPassword,String sDest) {
		// Follows download step for step with put in place of get, so the return codes match: -1
		// for any connection or transfer error, 0 on success.
		JSch jsch=createJSch();

		Session session=null;
		try{
			session=jsch.getSession(sUser, sIP, iPort);

		} catch(JSchException e){

			return -1;
		}
		System.out.println("Session created.");
		session.setPassword(sPassword);
		java.util.Properties config = new java.util.Properties(); 
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		try {
		session.connect();
		}catch(JSchException e) {
			return -1;
		}
		System.out.println("Session connected.");
		Channel channel=null;
		try {
		channel=session.openChannel("sftp");
		} catch (JSchException e)
		{
			session.disconnect();
			return -1;
		}
		try {
		channel.connect();
		}catch(JSchException e) {
			session.disconnect();
			return -1;
		}

		ChannelSftp c=(ChannelSftp)channel;

		InputStream in=System.in;
		PrintStream out=System.out;

		Vector<ChannelSftp.LsEntry> v=new Vector<ChannelSftp.LsEntry>();
			byte[] buf=new byte[1024];

				// transfer mode 0 = ChannelSftp.OVERWRITE
				int iTest=ChannelSftp.OVERWRITE;
				try{
				
				// Sends the local file sFilename to the remote path sDest, replacing an existing
				// remote file.
				c.put(sFilename, sDest, null, iTest);
				} catch (SftpException e)
				{
					channel.disconnect();
					session.disconnect();
					return -1;
				}
				channel.disconnect();
				session.disconnect();
				return 0;
	}
	

  /**
   * Reports failure by throwing JMILException with a message naming the failed step instead of
   * returning a code.
   */
  static public void uploadDirectory(String sDir,String sIP,int iPort,String sUser,String sPassword,String sDest) throws JMILException {
	  File fDir = new File(sDir);
	  // Lists only the files directly inside sDir, because a null directory filter keeps
	  // FileUtils.listFiles from descending into subdirectories.
	  Collection files = FileUtils.listFiles(fDir,FileFilterUtils.makeCVSAware(null), null);
		JSch jsch=createJSch();

		Session session=null;
		try{
			session=jsch.getSession(sUser, sIP, iPort);

		} catch(JSchException e){

			throw new JMILException("Could not creat SSH session.");
		}
		System.out.println("Session created.");
		session.setPassword(sPassword);
		java.util.Properties config = new java.util.Properties(); 
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		try {
		session.connect();
		}catch(JSchException e) {
			throw new JMILException("Could not connect to SSH server..");
		}
		System.out.println("Session connected.");
		Channel channel=null;
		try {
		channel=session.openChannel("sftp");
		} catch (JSchException e)
		{
			session.disconnect();
			throw new JMILException("Could not open SSH channel.");
		}
		try {
		channel.connect();
		}catch(JSchException e) {
			session.disconnect();
			throw new JMILException("Could not connect SSH channel.");
		}

		ChannelSftp c=(ChannelSftp)channel;

		InputStream in=System.in;
		PrintStream out=System.out;

		Vector<ChannelSftp.LsEntry> v=new Vector<ChannelSftp.LsEntry>();
			byte[] buf=new byte[1024];

				// transfer mode 0 = ChannelSftp.OVERWRITE
				int iTest=ChannelSftp.OVERWRITE;
				// Uploads files one at a time over the single channel, and each file is sent to
				// the same sDest.
				Iterator it2 = files.iterator();
				while (it2.hasNext()) {
					File cFile = (File)it2.next();
					// each file gets up to three upload attempts
					for (int iRetry = 0;iRetry<3;iRetry++) {
					try{
				String sPath = cFile.getAbsolutePath();
				c.put(sPath, sDest, null, iTest);
				} catch (SftpException e)
				{
					// Only the third failed attempt for one file stops the run; files already
					// uploaded stay on the server and the remaining ones are not tried.
					if (iRetry==2) {
						channel.disconnect();
						session.disconnect();
						throw new JMILException("Uploading file failed after three attempts.");
					}
					continue;
				}
				// Reached only after a successful put, so the retry loop ends and the next file
				// starts.
				break;
					}
				}
				channel.disconnect();
				session.disconnect();
  }

	

	
    /**
     * Returns the names of the remote directory's entries without . and ..; on any connection or
     * listing failure it returns the list while still empty, so an error looks the same as an
     * empty directory.
     */
    static public ArrayList<String>  listDirectory(String sDirectory, String sIP,int iPort,String sUser,String sPassword){
    	ArrayList<String> aList = new ArrayList<String>();
    	JSch jsch=createJSch();

		Session session=null;
		try{
			session=jsch.getSession(sUser, sIP, iPort);

		} catch(JSchException e){

			return aList;
		}
		System.out.println("Session created.");
		session.setPassword(sPassword);
		java.util.Properties config = new java.util.Properties(); 
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		try {
		session.connect();
		}catch(JSchException e) {
			return aList;
		}
		System.out.println("Session connected.");
		Channel channel=null;
		try {
		channel=session.openChannel("sftp");
		} catch (JSchException e)
		{
			session.disconnect();
			return aList;
		}
		try {
		channel.connect();
		}catch(JSchException e) {
			session.disconnect();
			return aList;
		}

		ChannelSftp c=(ChannelSftp)channel;

		InputStream in=System.in;
		PrintStream out=System.out;

		Vector<ChannelSftp.LsEntry> v=new Vector<ChannelSftp.LsEntry>();
			byte[] buf=new byte[1024];

				try{
      	// ls yields a raw Vector, so each element is type-checked and only the file name of an
      	// LsEntry is kept, not its attributes.
      	Vector vv = c.ls(sDirectory);
        if(vv != null) {
            for(int ii = 0; ii < vv.size(); ii++) {
                Object obj = vv.elementAt(ii);
                if(obj instanceof com.jcraft.jsch.ChannelSftp.LsEntry) {
                	
                	if (!(((ChannelSftp.LsEntry)obj).getFilename().equals("."))&&!(((ChannelSftp.LsEntry)obj).getFilename().equals(".."))) {
                		
                		aList.add(((ChannelSftp.LsEntry)obj).getFilename());
                	}
                }
            }
        }
				
				} catch (SftpException e)
				{ System.out.println(e.toString());
					channel.disconnect();
					session.disconnect();
					return aList;
				}
				channel.disconnect();
				session.disconnect();
				return aList;
    }


	/**
	 * Creates one remote directory with mkdir and does not create missing parents; any failure is
	 * thrown as JMILException.
	 */
	static public void  makeDirectory(String sDirectory, String sIP,int iPort,String sUser,String sPassword) throws JMILException{
    	ArrayList<String> aList = new ArrayList<String>();
    	JSch jsch=createJSch();

		Session session=null;
		try{
			session=jsch.getSession(sUser, sIP, iPort);

		} catch(JSchException e){

			throw new JMILException("Couldn't create SSH Session");
		}
		System.out.println("Session created.");
		session.setPassword(sPassword);
		java.util.Properties config = new java.util.Properties(); 
		config.put("StrictHostKeyChecking", "yes");
		session.setConfig(config);
		try {
		session.connect();
		}catch(JSchException e) {
			throw new JMILException("Couldn't connect to SSH server");
		}
		System.out.println("Session connected.");
		Channel channel=null;
		try {
		channel=session.openChannel("sftp");
		} catch (JSchException e)
		{
			session.disconnect();
			throw new JMILException("Could not open SSH channel");
		}
		try {
		channel.connect();
		}catch(JSchException e) {
			session.disconnect();
			throw new JMILException("Could not connect channel");
		}

		ChannelSftp c=(ChannelSftp)channel;

		InputStream in=System.in;
		PrintStream out=System.out;

		Vector<ChannelSftp.LsEntry> v=new Vector<ChannelSftp.LsEntry>();
			byte[] buf=new byte[1024];

			try{
      c.mkdir(sDirectory);
				} catch (SftpException e)
				{ System.out.println(e.toString());
					// Both connections are closed before the SftpException is turned into
					// JMILException.
					channel.disconnect();
					session.disconnect();
					throw new JMILException("Could not make remote directory.");
				}
				channel.disconnect();
				session.disconnect();
    }
	
}
