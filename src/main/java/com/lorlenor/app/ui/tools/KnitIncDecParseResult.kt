/*
 * Outcome of parsing: an Ok carrying the rule or an Err carrying a message.
 */
package com.lorlenor.app.ui.tools

sealed class KnitIncDecParseResult {
    data class Ok(val rule: KnitIncDecRule) : KnitIncDecParseResult()

    data class Err(val message: String) : KnitIncDecParseResult()
}
