package app.ids;

/**
 * Layout resource ids kept as plain int constants, used as they stand.
 */
public final class LayoutIds {

    public static final int avatarItemLayoutId = 2131493111;

    public static final int badgeItemLayoutId = 2131493112;

    public static final int questionItemLayoutId = 2131493113;

    public static final int categoryItemLayoutId = 2131493116;
}
