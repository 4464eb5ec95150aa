package com.lorlenor.app.platform

import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.oned.Code128Reader
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import com.lorlenor.app.ui.yarn.startAppKoin
import com.lorlenor.app.ui.yarn.stopAppKoin
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BarcodeImageSaverTest {
    @Before fun setUp() = startAppKoin()

    @After fun tearDown() = stopAppKoin()

    @Test fun code128PngDecodesBackToItsCode() {
        val item = runBlocking { BarcodeImageSaver.exportCode128("YARN-00012", "barcode_YARN-00012.png") }
        assertEquals("YARN-00012", item.content)
        val png = ImageIO.read(File(item.appFilePath))
        val pixels = png.getRGB(0, 0, png.width, png.height, null, 0, png.width)
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(png.width, png.height, pixels)))
        assertEquals("YARN-00012", Code128Reader().decode(image).text)
    }
}
