// Stand-in for the outside "request" callback types that BankCallbackBridge implements (their library is not identified).
package request;

/** Receives the message of a request that failed. */
public interface ErrorListener {
    void onError(String message);
}
