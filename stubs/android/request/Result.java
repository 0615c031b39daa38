// Stand-in for the outside "request" callback types that BankCallbackBridge implements (their library is not identified).
package request;

/** The outcome of a request, handed to a {@link ResultListener}. */
public class Result {
}
