/*
 * Receives the finder's single outcome: a reachable local port or an error message.
 */
package unnamed;

public interface PairingCallback {
    void onPortFound(int port);
    void onError(String message);
}
