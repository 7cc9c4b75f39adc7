/*
 * Maps each placeholder constant to the literal double-brace token it stands for, read through
 * getMustacheKey.
 */
package ru.valvoro.models;

import androidx.annotation.NonNull;

public enum Mustache {
    AD_SLOT_REMAIN_SEC("{{AD_SLOT_REMAIN_SEC}}");

    private final String mustacheKey;

    Mustache(String mustacheKey) {
        this.mustacheKey = mustacheKey;
    }

    @NonNull
    public final String getMustacheKey() {
        return this.mustacheKey;
    }
}
