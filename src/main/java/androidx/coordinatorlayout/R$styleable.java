package androidx.coordinatorlayout;

public final class R$styleable {
    /**
     * Attribute ids for the CoordinatorLayout styleable. Index positions matter to code that reads
     * the typed array.
     */
    public static final int[] CoordinatorLayout = {2130969110, 2130969429};
    /**
     * Attribute ids for CoordinatorLayout child layout params. The order fixes each attribute's
     * index.
     */
    public static final int[] CoordinatorLayout_Layout = {16842931, 2130969121, 2130969122, 2130969123, 2130969168, 2130969177, 2130969178};
}
