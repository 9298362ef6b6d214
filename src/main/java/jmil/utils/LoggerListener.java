/*
 * Callback that JMILLogger invokes after pushMessage adds a message.
 */
package jmil.utils;

public interface LoggerListener{
    
    public void loggerChange();
    
}
