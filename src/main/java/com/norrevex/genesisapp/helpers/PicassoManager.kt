/*
 * Builds a Picasso instance with a shared memory cache and installs it as the global singleton.
 */
package com.norrevex.genesisapp.helpers

import com.norrevex.genesisapp.GenesisAppApplication
import com.squareup.picasso.LruCache
import com.squareup.picasso.Picasso

object PicassoManager {
    val memCache = LruCache(GenesisAppApplication.getInstance())

    fun initialize() {
        val builtPicasso = Picasso.Builder(GenesisAppApplication.getInstance())
            .memoryCache(memCache)
            .listener { _, _, _ -> }
            .build()

        // Picasso throws IllegalStateException if a singleton already exists; this logs it, and
        // the earlier instance stays in place.
        try {
            Picasso.setSingletonInstance(builtPicasso)
        } catch (ex: IllegalStateException) {
            Logging.logException(ex)
        }
    }
}
