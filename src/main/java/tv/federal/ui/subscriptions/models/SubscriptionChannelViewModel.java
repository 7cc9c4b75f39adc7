/*
 * Holds one icon string, set through Lombok's generated all-arguments constructor and read through
 * its generated getter.
 */
package tv.federal.ui.subscriptions.models;

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class SubscriptionChannelViewModel {
    @Getter private String icon;
}
