/*
 * Holds three dimension resource IDs for fast-scroll thickness, margin and minimum range.
 */
package androidx.recyclerview;

public abstract class R$dimen
{
    public static final int fastscroll_default_thickness = 2131165454;
    public static final int fastscroll_margin = 2131165455;
    public static final int fastscroll_minimum_range = 2131165456;
}
