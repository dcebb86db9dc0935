package app.ids;

/**
 * String resource ids kept as plain int constants, used as they stand.
 */
public final class StringIds {

    public static final int categoriesLimitStringId = 2131821034;

    public static final int rookieDescStringId = 2131821035;

    public static final int cleverDescStringId = 2131821036;

    public static final int badgeDescStringId = 2131821038;
}
