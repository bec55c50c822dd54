/*
 * Declares no methods, so it serves only as a type to implement or check.
 */
package c;

public interface ViewCallback {
}
