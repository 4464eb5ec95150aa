/*
 * Defines the common drawable resources as three linked pieces: an init function per image builds
 * its DrawableResource, a Res.drawable extension getter returns the cached copy from
 * CommonMainDrawable0, and a collector registers all twelve images under their plain names. Each
 * resource holds one ResourceItem that points at a single PNG under the module's composeResources
 * directory. Whether callers go through Res.drawable.<name> or through the name map, they reach
 * the same lazily created instance.
 */
@file:OptIn(InternalResourceApi::class)

package lorlenor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Writes twelve entries keyed by the bare file name, not by the "drawable:" id. put replaces any
 * value already under a key, so calling this twice on one map still leaves twelve entries. Reading
 * each property here also creates every drawable that did not exist yet.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("app_logo", CommonMainDrawable0.app_logo)
  map.put("boy", CommonMainDrawable0.boy)
  map.put("child", CommonMainDrawable0.child)
  map.put("girl", CommonMainDrawable0.girl)
  map.put("splash_brand", CommonMainDrawable0.splash_brand)
  map.put("stockinette_knit_base", CommonMainDrawable0.stockinette_knit_base)
  map.put("stockinette_knit_fiber", CommonMainDrawable0.stockinette_knit_fiber)
  map.put("stockinette_knit_tile", CommonMainDrawable0.stockinette_knit_tile)
  map.put("stockinette_stitch_fiber", CommonMainDrawable0.stockinette_stitch_fiber)
  map.put("stockinette_stitch_v_mask", CommonMainDrawable0.stockinette_stitch_v_mask)
  map.put("stockinette_stitch_valley", CommonMainDrawable0.stockinette_stitch_valley)
  map.put("stockinette_valley_shadow", CommonMainDrawable0.stockinette_valley_shadow)
}

/**
 * The getter reads the shared lazy property instead of calling init_app_logo, so repeated reads do
 * not build new resources.
 */
internal val Res.drawable.app_logo: DrawableResource
  get() = CommonMainDrawable0.app_logo

/**
 * Reached through the lazy delegate in CommonMainDrawable0, this runs only on first access; a
 * direct call would build a separate new instance each time.
 */
internal fun init_app_logo(): DrawableResource {
  // The empty qualifier set gives this item no locale, theme or density condition, so it is the
  // only candidate for every configuration.
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/app_logo.png",
    -1,
    -1,
  ))
  // The part of the id after the colon is the same string the collector uses as this image's map
  // key.
  return DrawableResource("drawable:app_logo", resourceItems)
}

internal val Res.drawable.boy: DrawableResource
  get() = CommonMainDrawable0.boy

internal fun init_boy(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/boy.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:boy", resourceItems)
}

internal val Res.drawable.child: DrawableResource
  get() = CommonMainDrawable0.child

internal fun init_child(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/child.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:child", resourceItems)
}

internal val Res.drawable.girl: DrawableResource
  get() = CommonMainDrawable0.girl

internal fun init_girl(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/girl.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:girl", resourceItems)
}

internal val Res.drawable.splash_brand: DrawableResource
  get() = CommonMainDrawable0.splash_brand

internal fun init_splash_brand(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/splash_brand.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:splash_brand", resourceItems)
}

internal val Res.drawable.stockinette_knit_base: DrawableResource
  get() = CommonMainDrawable0.stockinette_knit_base

/**
 * The stockinette images repeat the same shape; for each one the file name, the id suffix and the
 * collector key are the same string, and nothing in the code checks that they match.
 */
internal fun init_stockinette_knit_base(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_knit_base.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:stockinette_knit_base", resourceItems)
}

internal val Res.drawable.stockinette_knit_fiber: DrawableResource
  get() = CommonMainDrawable0.stockinette_knit_fiber

internal fun init_stockinette_knit_fiber(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_knit_fiber.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:stockinette_knit_fiber", resourceItems)
}

internal val Res.drawable.stockinette_knit_tile: DrawableResource
  get() = CommonMainDrawable0.stockinette_knit_tile

internal fun init_stockinette_knit_tile(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_knit_tile.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:stockinette_knit_tile", resourceItems)
}

internal val Res.drawable.stockinette_stitch_fiber: DrawableResource
  get() = CommonMainDrawable0.stockinette_stitch_fiber

internal fun init_stockinette_stitch_fiber(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_stitch_fiber.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:stockinette_stitch_fiber", resourceItems)
}

internal val Res.drawable.stockinette_stitch_v_mask: DrawableResource
  get() = CommonMainDrawable0.stockinette_stitch_v_mask

internal fun init_stockinette_stitch_v_mask(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_stitch_v_mask.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:stockinette_stitch_v_mask", resourceItems)
}

internal val Res.drawable.stockinette_stitch_valley: DrawableResource
  get() = CommonMainDrawable0.stockinette_stitch_valley

internal fun init_stockinette_stitch_valley(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_stitch_valley.png",
    -1,
    -1,
  ))
  return DrawableResource("drawable:stockinette_stitch_valley", resourceItems)
}

internal val Res.drawable.stockinette_valley_shadow: DrawableResource
  get() = CommonMainDrawable0.stockinette_valley_shadow

/**
 * This is the last of the twelve images. Adding an image takes a getter, an init function, a lazy
 * property in CommonMainDrawable0 and a put in the collector; without the put, the name map will
 * not contain it.
 */
internal fun init_stockinette_valley_shadow(): DrawableResource {
  val resourceItems = setOf(ResourceItem(
    setOf(),
    "composeResources/lorlenor.composeapp.generated.resources/drawable/stockinette_valley_shadow.png",
    -1,
    -1,
  ))
  // The lazy property caches this returned instance, and both access paths share it.
  return DrawableResource("drawable:stockinette_valley_shadow", resourceItems)
}
