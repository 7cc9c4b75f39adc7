/*
 * Carries the restriction endpoints, a replacement URL and a refresh period.
 */
package ru.welsavia.channelone.tv1player.api.model

public class RestrictionsApiInfo(
    public val restrictionsApiUrl: String,
    public val restrictionsApiUrls: List<String>,
    public val restrictionsReplacementUrl: String,
    public val restrictionsRefreshPeriod: Long,
) {

    /**
     * At least one endpoint must exist; the replacement URL and the period are not checked.
     */
    public fun isValid(): Boolean {
        return restrictionsApiUrl.isNotEmpty() || restrictionsApiUrls.isNotEmpty()
    }
}
