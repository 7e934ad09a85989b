// Stand-in for the ErrorView library's RetryListener (tr.xip.errorview): told when the user taps
// the error view's retry button.
package tr.xip.errorview;

public interface RetryListener {
    void onRetry();
}
