/*
 * Declares a single method through which implementing objects report a string identity.
 */
package app.transport;

public interface Identifiable {

    String getIdentity();
}
