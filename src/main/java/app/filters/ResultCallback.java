/*
 * Single callback that receives a search result as an Object.
 */
package app.filters;

public interface ResultCallback {
    void onResult(Object result);
}
