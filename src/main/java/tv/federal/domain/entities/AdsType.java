/*
 * Two advertising-provider constants plus the Kotlin entries list built from values().
 */
package tv.federal.domain.entities;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum AdsType {
    admob,
    yandex;

    private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());
}
