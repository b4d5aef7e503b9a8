package androidx.drawerlayout;

public final class R$styleable {
    /**
     * Attribute ids for the DrawerLayout styleable, a single entry read at index 0.
     */
    public static final int[] DrawerLayout = {2130968934};
}
