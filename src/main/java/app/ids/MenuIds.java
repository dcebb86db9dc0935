package app.ids;

/**
 * Menu resource id kept as a plain int constant, used as it stands.
 */
public final class MenuIds {

    public static final int menuId = 2131558411;
}
