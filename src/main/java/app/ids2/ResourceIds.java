/*
 * Holds a single fixed integer constant, resId, as a static field.
 */
package app.ids2;

public final class ResourceIds {
    public static final int resId = 2131297626;
}
