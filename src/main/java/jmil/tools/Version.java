/*
 * Exposes the library version string through getVersion and prints it when run as a program.
 */
package jmil.tools;

/**
 * This class contains general package information.
 */
public abstract class Version
{
    static String JMILVersionID = "0.1.2";

    public static String getVersion()
    {
		return JMILVersionID;
    }

    public static void main(String[] args)
    {
		System.out.println("JMIL Version " + JMILVersionID);
    }
}
