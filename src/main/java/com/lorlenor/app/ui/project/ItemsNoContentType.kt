package com.lorlenor.app.ui.project

// Content type for list items when none is given: always null.
object ItemsNoContentType : (Any?) -> Any? {
  /**
   * The argument is never read, so every item shares one content type.
   */
  override fun invoke(item: Any?): Any? = null
}
