/*
 * Holds the integer resource ID exposed under the name view_tree_lifecycle_owner.
 */
package androidx.lifecycle.runtime;

public abstract class R$id
{
    public static final int view_tree_lifecycle_owner = 2131362572;
}
