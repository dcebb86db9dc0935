package app.ids;

/**
 * Resource ids kept as plain int constants, used as they stand.
 */
public final class DrawableIds {

    public static final int infoDetailsIcon = 2131232137;
}
