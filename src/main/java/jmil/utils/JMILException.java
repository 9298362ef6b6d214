/*
 * Checked exception that can carry, besides message and cause, an identifier string and any data
 * object for the catcher. Constructors without an identifier keep JMILEX_DEFAULT, getIdentifier
 * maps a null identifier back to it, and data stays null unless passed.
 */
package jmil.utils;

public class JMILException extends Exception {
    
    
    String sIdentifier = "JMILEX_DEFAULT";
    Object oData = null;
    
    public JMILException(String sMessage, String sIdentifierP, Exception e){
       super(sMessage, e);
       sIdentifier = sIdentifierP;
    }
    
    public JMILException(String sMessage, Exception e){
        super(sMessage,e);
    }
    
    public JMILException(String sMessage, String sIdentifierP){
       super(sMessage);
       sIdentifier = sIdentifierP;
    }
    
    
    public JMILException(String sMessage){
        super(sMessage);
    }
    
    public JMILException(String sMessage, String sIdentifierP, Exception e, Object data){
       super(sMessage, e);
       sIdentifier = sIdentifierP;
       oData = data;
    }
    
    public JMILException(String sMessage, Exception e, Object data){
        super(sMessage,e);
        oData = data;
    }
    
    public JMILException(String sMessage, String sIdentifierP, Object data){
       super(sMessage);
       sIdentifier = sIdentifierP;
       oData = data;
    }
        
    public JMILException(String sMessage, Object data){
        super(sMessage);
        oData = data;
    }
    
    public String getIdentifier(){
        if(sIdentifier == null){
            return "JMILEX_DEFAULT";
        }
        return sIdentifier;
    }
    
    /**
     * Returns the stored object itself; callers cast it to whatever type the thrower attached.
     */
    public Object getData(){
        return oData;
    }
}
