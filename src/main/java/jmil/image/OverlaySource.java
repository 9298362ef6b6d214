/*
 * Marker interface with no members, left for types that supply image overlays.
 */
package jmil.image;

public interface OverlaySource {
}
