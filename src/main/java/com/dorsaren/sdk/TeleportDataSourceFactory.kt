/*
 * Gives ExoPlayer a new TeleportDataSource for each request, all sharing one TeleportApi.
 */
package com.dorsaren.sdk

import com.google.android.exoplayer2.upstream.DataSource
import com.dorsaren.core.TeleportApi

class TeleportDataSourceFactory(private val teleportApi: TeleportApi) : DataSource.Factory {
    override fun createDataSource() = TeleportDataSource(teleportApi)
}
