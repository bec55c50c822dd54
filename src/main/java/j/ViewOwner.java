/*
 * Declares no methods; implementing it only marks a class with this type.
 */
package j;

public interface ViewOwner {
}
