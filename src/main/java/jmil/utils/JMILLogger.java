/*
 * Static, process-wide message log with a size cap and a listener list; pushMessage appends and
 * notifies listeners, while pushMessageNF, used by ErrorManager, appends silently.
 */
package jmil.utils;

import java.util.ArrayList;

public abstract class JMILLogger {
    
    static ArrayList<String> sLogMessages = new ArrayList<String>();   
    static ArrayList<LoggerListener> logListeners = new ArrayList<LoggerListener>();   
    
    static int iSizeLimit = 100;
    
    /**
     * Zero or negative sizes are ignored, keeping the previous limit, which starts at 100.
     */
    public static void setSizeLimit(int iSize){
        if(iSize>0){
            iSizeLimit = iSize;
        }
    }
    
    public static void pushMessage(String sMessage){
        // Once the list holds more than iSizeLimit messages, each new one first drops the oldest.
        if( sLogMessages.size() > iSizeLimit ){
            sLogMessages.remove(0);
            sLogMessages.add(sMessage);
        }else{
            sLogMessages.add(sMessage);
        }
        fireLoggerChange();
    }
    
    public static void pushMessageNF(String sMessage){
        if( sLogMessages.size() > iSizeLimit ){
            sLogMessages.remove(0);
            sLogMessages.add(sMessage);
        }else{
            sLogMessages.add(sMessage);
        }
    }
    
    /**
     * Returns the live list, so callers see later messages and their changes alter the log.
     */
    public static ArrayList<String> getLogMessageList(){
        return sLogMessages;
    }
    
    public static void addLoggerListener(LoggerListener lListen){
        logListeners.add(lListen);
    }
    
    static void fireLoggerChange(){
        for(int i=0;i<logListeners.size();i++){
            if(logListeners.get(i)!=null){
                logListeners.get(i).loggerChange();
            }else{
                logListeners.remove(i);
            }
        }
    }
    
    
}
