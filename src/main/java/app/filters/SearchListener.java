/*
 * Callbacks through which a search reports loading or an error message.
 */
package app.filters;

public interface SearchListener {
    void onError(String error);
    void onLoading();
}
