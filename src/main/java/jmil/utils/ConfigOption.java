/*
 * One named option of ConfigFile: its type code fixes how parseValue converts text, and its value
 * starts as null or a given default.
 */
package jmil.utils;

class ConfigOption{
    String sName=null;
    Object oValue=null;
    short sType = ConfigFile.OPTIONTYPE_NONE;
    
    boolean equalsName(String sname){
        if(sName==null){
            return false;
        }
        if(sname==null){
            return false;
        }
        // Both names are trimmed, so ' port ' matches 'port'; null on either side never matches.
        return sName.trim().equals(sname.trim());
    }
    
    ConfigOption(String sname,short stype){
        sName = sname;
        sType = stype;
        
    }
    
    ConfigOption(String sname,short stype, Object defaultValue){
        sName = sname;
        sType = stype;        
        oValue = defaultValue;
    }
    
    /**
     * Returns 0 on success and -1 for type NONE, null text or an unparsable number; text is not
     * trimmed, so ' 80' fails for INT and clears the value. A type code outside the cases keeps
     * the old value and returns 0.
     */
    int parseValue(String svalue){
        if(sType == ConfigFile.OPTIONTYPE_NONE){
            return -1;
        }
        
        if(svalue == null){
            return -1;
        }      
        
        try{
        switch(sType){
            case ConfigFile.OPTIONTYPE_INT:
                oValue = new Integer(Integer.parseInt(svalue));
                break;
            case ConfigFile.OPTIONTYPE_FLOAT:
                oValue = new Float(Float.parseFloat(svalue));
                break;
            case ConfigFile.OPTIONTYPE_DOUBLE:
                oValue = new Double(Double.parseDouble(svalue));
                break;
            case ConfigFile.OPTIONTYPE_STRING:
                oValue = svalue;
                break;
            case ConfigFile.OPTIONTYPE_URLSTRING:
                oValue = svalue;
                break;
       
        }
        }catch(NumberFormatException e){
            oValue = null;
            return -1;
        }
        
        
        
        return 0;
    }
    void setValue(Object ovalue){
        oValue = ovalue ;
    }
    Object getValue(){
        return oValue;
    }
    
    short getType(){
        return sType;
    }
    
    /**
     * Numbers come back through toString, so an INT holding 5 yields '5'.
     */
    String getString(){
        if(oValue==null){
            return null;
        }
        return oValue.toString();
    }
}
