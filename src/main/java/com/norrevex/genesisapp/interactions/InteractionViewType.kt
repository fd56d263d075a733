package com.norrevex.genesisapp.interactions

/** What a user may do with interactions: each has its own permissions. */
enum class InteractionViewType {
    view,
    assign,
    log
}
