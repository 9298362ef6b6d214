package jmil.apps.inspect;

public class InspectThreads {
}
