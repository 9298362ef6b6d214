/*
 * Prints to standard output; outDbg prints only when the debug level, starting at 0, is at least
 * the message's level.
 */
package jmil.utils;

public abstract class JMILSys {

    static int iDebugLevel=0;
    
    public static void setDebugLevel(int i){
        iDebugLevel=i;
    }
    
    public static void out(String s){
        System.out.println(s);
    }
    
    public static void outDbg(String s, int iDbgLev){
        if(iDebugLevel>=iDbgLev){
            System.out.println(s);
        }    
    }
    
}
