/*
 * Declaration order fixes ordinals: Knit is 0, YarnInbound is 1.
 */
package com.lorlenor.shared.domain.model

enum class ReportKind { Knit, YarnInbound }
