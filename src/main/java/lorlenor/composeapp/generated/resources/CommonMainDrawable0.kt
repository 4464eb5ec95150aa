/*
 * Holds one lazily created DrawableResource per image, each built on first read by its matching
 * init function and then cached for every later read.
 */
package lorlenor.composeapp.generated.resources

import org.jetbrains.compose.resources.DrawableResource

/**
 * The Res.drawable getters and the collector both read these properties, so both hand out the same
 * instance per image; Kotlin's default lazy mode also synchronizes that first creation across
 * threads.
 */
internal object CommonMainDrawable0 {
  val app_logo: DrawableResource by 
      lazy { init_app_logo() }
  val boy: DrawableResource by 
      lazy { init_boy() }
  val child: DrawableResource by 
      lazy { init_child() }
  val girl: DrawableResource by 
      lazy { init_girl() }
  val splash_brand: DrawableResource by 
      lazy { init_splash_brand() }
  val stockinette_knit_base: DrawableResource by 
      lazy { init_stockinette_knit_base() }
  val stockinette_knit_fiber: DrawableResource by 
      lazy { init_stockinette_knit_fiber() }
  val stockinette_knit_tile: DrawableResource by 
      lazy { init_stockinette_knit_tile() }
  val stockinette_stitch_fiber: DrawableResource by 
      lazy { init_stockinette_stitch_fiber() }
  val stockinette_stitch_v_mask: DrawableResource by 
      lazy { init_stockinette_stitch_v_mask() }
  val stockinette_stitch_valley: DrawableResource by 
      lazy { init_stockinette_stitch_valley() }
  val stockinette_valley_shadow: DrawableResource by 
      lazy { init_stockinette_valley_shadow() }
}
