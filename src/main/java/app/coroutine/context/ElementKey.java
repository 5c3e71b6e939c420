/*
 * Single shared Key instance with no state of its own.
 */
package app.coroutine.context;

public final class ElementKey implements Key {
    public static final ElementKey INSTANCE = new ElementKey();
}
