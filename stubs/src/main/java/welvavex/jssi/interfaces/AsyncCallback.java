// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): completion callback of the begin* calls.
package welvavex.jssi.interfaces;

public interface AsyncCallback<T> {
    void onCompleted(AsyncResult<T> result);
}
