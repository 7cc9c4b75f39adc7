/*
 * Declares the RecyclerView attribute ID array plus index constants pointing into it, so a value
 * read back in the array's order can be fetched by its slot position.
 */
package androidx.recyclerview;

public abstract class R$styleable
{
    /**
     * Each index constant below names one slot of this array, so reordering or inserting entries
     * without updating those constants reads the wrong attribute.
     */
    public static final int[] RecyclerView = { 16842948, 16842987, 16842993, 2130969095, 2130969096, 2130969097, 2130969098, 2130969099, 2130969258, 2130969592, 2130969670, 2130969681 };
    public static final int RecyclerView_android_clipToPadding = 1;
    public static final int RecyclerView_android_descendantFocusability = 2;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 3;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 4;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 6;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 7;
    public static final int RecyclerView_layoutManager = 8;
    public static final int RecyclerView_reverseLayout = 9;
    /**
     * Example: RecyclerView_spanCount is 10, selecting the eleventh entry of the array above.
     */
    public static final int RecyclerView_spanCount = 10;
    public static final int RecyclerView_stackFromEnd = 11;
}
