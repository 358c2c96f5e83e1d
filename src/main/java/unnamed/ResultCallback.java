/*
 * Generic one-method callback that receives a typed result once it is available.
 */
package unnamed;

/** Gets the result of an asynchronous places call. */
public interface ResultCallback<T> {
    void onResult(T result);
}
