package com.lorlenor.shared.domain.model

/**
 * How a yarn's weight class compares with the required one: the same, thicker (EXCEEDS), thinner
 * (UNDER), not comparable because either side is Other (GSM_UNCERTAIN), or no weight required
 * (NONE).
 */
enum class YarnMatchGrade { FULLY_MATCHES, GSM_UNCERTAIN, EXCEEDS, UNDER, NONE }
