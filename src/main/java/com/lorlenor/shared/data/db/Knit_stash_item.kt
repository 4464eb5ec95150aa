package com.lorlenor.shared.data.db

data class Knit_stash_item(
    val pattern_id: String,
    val added_at: Long,
)
