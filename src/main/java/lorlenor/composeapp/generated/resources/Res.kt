@file:OptIn(InternalResourceApi::class)

package lorlenor.composeapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

/**
 * readBytes and getUri take paths relative to this module's resource directory, for example
 * "drawable/boy.png".
 */
object Res {
  /** Reads the bytes of a file under the module's compose resources directory. */
  @ExperimentalResourceApi
  suspend fun readBytes(path: String): ByteArray =
      readResourceBytes("composeResources/lorlenor.composeapp.generated.resources/" + path)

  /** Returns the platform URI of a file under the module's compose resources directory. */
  @ExperimentalResourceApi
  fun getUri(path: String): String =
      getResourceUri("composeResources/lorlenor.composeapp.generated.resources/" + path)

  /**
   * Empty namespaces; typed accessors attach to them as extension properties, like
   * Res.drawable.boy.
   */
  object array

  object drawable

  object font

  object plurals

  object string
}
