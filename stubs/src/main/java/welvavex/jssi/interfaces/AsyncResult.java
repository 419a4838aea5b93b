// Stand-in for the GNSS receiver SDK welvavex.jssi (no native driver): the outcome of a begin* call.
package welvavex.jssi.interfaces;

public class AsyncResult<T> {
    private final T result;
    private final String error;

    private AsyncResult(T result, String error) {
        this.result = result;
        this.error = error;
    }

    public static <T> AsyncResult<T> success(T result) {
        return new AsyncResult<>(result, null);
    }

    public static <T> AsyncResult<T> failure(String error) {
        return new AsyncResult<>(null, error);
    }

    /** Returns the result; throws a RuntimeException with the error when the call failed. */
    public T getResult() {
        if (error != null) {
            throw new RuntimeException(error);
        }
        return result;
    }
}
