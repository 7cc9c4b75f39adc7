/*
 * Holds fixed int identifiers for string resources; being abstract, it cannot be instantiated
 * directly.
 */
package ru.valvoro.tvis;

public abstract class R$string {
    public static final int ad_dialog_negative = 2131951659;
    public static final int ad_dialog_positive = 2131951660;
    public static final int go_to_ad_site = 2131951819;
}
