/*
 * Exposes name-keyed maps of the module's compose resources as lazily built extension properties
 * on Res. Only the drawable map gets entries, from the collector function that registers each
 * drawable; the string, string array, plural and font maps are always empty.
 */
@file:OptIn(InternalResourceApi::class)

package lorlenor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@ExperimentalResourceApi
val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      // LinkedHashMap keeps insertion order, so iterating the map yields names in the order the
      // collector put them.
      val map = LinkedHashMap<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      return@lazy map
}

@ExperimentalResourceApi
val Res.allStringResources: Map<String, StringResource> by lazy { LinkedHashMap<String, StringResource>() }

@ExperimentalResourceApi
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy { LinkedHashMap<String, StringArrayResource>() }

@ExperimentalResourceApi
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy { LinkedHashMap<String, PluralStringResource>() }

@ExperimentalResourceApi
val Res.allFontResources: Map<String, FontResource> by lazy { LinkedHashMap<String, FontResource>() }
