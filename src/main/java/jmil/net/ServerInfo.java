/*
 * Holds one server entry: a title, plus an AET, address and port for the main endpoint and a
 * second AET, address and port for queries; the getters only read these fields.
 */
package jmil.net;

public class ServerInfo {
	String sIP = "";
	String sAET = "";
	int iPort = 0;
	String sQueryIP = "";
	String sQueryAET = "";
	int iQueryPort = 0; 
	String sTitle = "";

	/**
	 * The query endpoint copies the main one, and the AET also serves as the title.
	 */
	public ServerInfo(String SAET, String SIP, int IPORT) {
		sQueryAET = SAET; sAET = SAET; sTitle = SAET; sQueryIP = SIP; sIP = SIP; iQueryPort = IPORT; iPort = IPORT;
	} 

	/**
	 * The title defaults to the main AET, while the query endpoint is given separately.
	 */
	public ServerInfo(String SAET, String SIP, int IPORT,String SQueryAET, String SQueryIP, int IQueryPort) {
		sAET = SAET; sTitle = SAET; sIP = SIP; iPort = IPORT; sQueryAET = SQueryAET; sQueryIP = SQueryIP; iQueryPort = IQueryPort;
	} 

	
	public ServerInfo(String STitle, String SAET, String SIP, int IPORT) {
		sTitle = STitle;
		sQueryAET = SAET; sAET = SAET; sQueryIP = SIP; sIP = SIP; iQueryPort = IPORT; iPort = IPORT;
	} 

	
	public String getIP() {
		return (sIP);
	}
	
	public String getAET() {
		return (sAET);
	}
	
	public int getPort() {
		return (iPort);
	}
	
	public String getTitle() {
		return (sTitle);
	}
	
	
	
	public String getQueryIP() {
		return (sQueryIP);
	}
	
	public String getQueryAET() {
		return (sQueryAET);
	}
	
	public int getQueryPort() {
		return (iQueryPort);
	}
	
	/**
	 * Example: title A, AET B, IP h and port 104 give "A B h 104".
	 */
	public String toString() {
		return(String.format("%s %s %s %d",sTitle,sAET,sIP,iPort));
	}
	
}
