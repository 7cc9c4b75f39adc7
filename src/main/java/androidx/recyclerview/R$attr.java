/*
 * Holds the integer ID of the recyclerViewStyle attribute as one constant.
 */
package androidx.recyclerview;

public abstract class R$attr
{
    public static final int recyclerViewStyle = 2130969584;
}
