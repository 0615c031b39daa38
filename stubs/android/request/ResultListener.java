// Stand-in for the outside "request" callback types that BankCallbackBridge implements (their library is not identified).
package request;

/** Receives the result of a request. */
public interface ResultListener {
    void onResult(Result result);
}
