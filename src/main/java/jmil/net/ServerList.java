/*
 * Keeps an ordered list of ServerInfo entries, filled either by addServer calls or by downloading
 * a text list from a URL and parsing each line into an entry. Index-based getters return
 * placeholder values for an out-of-range index instead of throwing. The combo box model lists AETs
 * in list order, so a selected index can be passed back to those getters.
 */
package jmil.net;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.swing.DefaultComboBoxModel;

public class ServerList {

	
	ArrayList<ServerInfo> sServers = new ArrayList<ServerInfo>();
	
	 public  void addServer(String sAET, String sIP, int iPort) {
	        sServers.add(new ServerInfo(sAET, sIP, iPort));
	    } // end addServer
	 
	  public void addServer(String sAET, String sIP, int iPort,String sQueryAET, String sQueryIP, int iQueryPort) {
	        sServers.add(new ServerInfo(sAET, sIP, iPort,sQueryAET,sQueryIP,iQueryPort));
	    } // end addServer
	 
	  /**
	   * Returns the first entry whose main AET matches, or null; query AETs are not searched.
	   */
	  public ServerInfo findServerByAET(String sAET ) {
			for(ServerInfo e : sServers) {
				if (e.getAET().equals(sAET)) {
					return (e);
				}
			}
				 return(null);
		 }
	 
	 public void addServer(ServerInfo serInf) {
		 // A null entry is dropped, so the list never holds null.
		 if (serInf == null) {
			 return;
		 }
	        sServers.add(serInf);
	    } // end addServer

	 public String getIP(int iIndex) {
		 // Any index outside 0 to size-1, including a negative one, gets a placeholder; getAET,
		 // getPort and getServerInfo guard the same way.
		 if ( ( iIndex >= sServers.size() ) || (iIndex < 0)) {
			 return ("0.0.0.0");
		 }

		 return (sServers.get(iIndex).getIP());
	 }


	 public String getAET(int iIndex) {
		 if ( ( iIndex >= sServers.size() ) || (iIndex < 0)) {
			 return ("NO_AET");
		 }

		 return (sServers.get(iIndex).getAET());
	 }

	 public int getPort(int iIndex) {
		 if ( ( iIndex >= sServers.size() ) || (iIndex < 0)) {
			 return (-1);
		 }

		 return (sServers.get(iIndex).getPort());
	 }

	 public DefaultComboBoxModel getComboBoxModel() {
		 DefaultComboBoxModel dcbm = new DefaultComboBoxModel();

		 for (int i = 0; i < sServers.size(); i++) {
			 dcbm.addElement(sServers.get(i).getAET());
		 }
		 return (dcbm);
	 }


	 public ServerList(){
	    }

	  public int getServerCount(){
	        return sServers.size();
	    }

	 public ServerList(String sUrl) {
		 // If the download fails the text is empty, no lines are parsed and the list stays empty.
		 interpretString(loadFromURL(sUrl));
	 }

	 public ServerInfo getServerInfo(int iIndex) {
		 if ( ( iIndex >= sServers.size() ) || (iIndex < 0)) {
			 return (new ServerInfo("NO_AET","0.0.0.0",0));
		 }

		 return (sServers.get(iIndex));
	 }


	 // Each line: AET, IP, port [, query AET, query IP, query port]
	 private void interpretString(String sData) {

			// Splitting lines on CR or LF drops blank lines; fields are split on backspace, comma
			// or space. A line with fewer than three fields, a non-numeric port, or exactly four
			// or five fields is skipped. Example: "A, h, 104" adds A at h port 104 with the same
			// query endpoint.
			StringTokenizer st = new StringTokenizer(sData,"\n\r");
			while (st.hasMoreTokens()) {
				String svar = st.nextToken();
				System.out.println(svar);
				StringTokenizer st2 = new StringTokenizer(svar,"\b, ");
				
				if (!st2.hasMoreTokens()) {
					continue;
				}
				String sAET = st2.nextToken();

				if (!st2.hasMoreTokens()) {
					continue;
				}
				String sIP = st2.nextToken();
				
				if (!st2.hasMoreTokens()) {
					continue;
				}
				int iPort;
				try {
					iPort = Integer.parseInt(st2.nextToken());
				} catch (NumberFormatException e) {
					continue;
				}
				
				// With exactly three fields, the three-argument constructor makes the query
				// endpoint equal to the main one.
				if (!st2.hasMoreTokens()) {
					addServer(sAET,sIP,iPort);
					continue;
				}

				String sQueryAET = st2.nextToken();

				if (!st2.hasMoreTokens()) {
					continue;
				}
				String sQueryIP = st2.nextToken();
				
				if (!st2.hasMoreTokens()) {
					continue;
				}
				int iQueryPort;
				try {
					iQueryPort = Integer.parseInt(st2.nextToken());
				} catch (NumberFormatException e) {
					continue;
				}

				// Any fields after the sixth are ignored.
				addServer(sAET,sIP,iPort,sQueryAET,sQueryIP,iQueryPort);
			}
	 }
	 
	 
	 private String loadFromURL(String sUrl) {
		 URL uUrl;
		 String sFullString = "";

		 try {
			 uUrl = new URL(sUrl);
			 
			 BufferedReader in = new BufferedReader(
					 new InputStreamReader(uUrl.openStream()));

			 String str;
			 while ((str = in.readLine()) != null) {
				 // Each line gets a newline back so interpretString can split the text again; on a
				 // malformed URL or a read error, whatever was read so far is returned.
				 sFullString+=str + "\n";
			 }

			 in.close();
		 } catch (MalformedURLException e) {
		 } catch (IOException e) {}
		 
		 return(sFullString);
	 }

}
