/*
 * Runs the Android file store under Robolectric: importing copies a file into the app's files
 * folder under a chosen name and reports the source name, and the PDF check tells a PDF from an
 * image.
 */
package com.lorlenor.shared.platform

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AndroidAppFileStoreTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = AndroidAppFileStore(app)

    @Test fun importsAFileIntoItsFolderAndChecksPdfHeaders() {
        // A minimal file that starts with a %PDF- header.
        val pdf = File(app.cacheDir, "chart.pdf").apply { writeText("%PDF-1.7\n%%EOF") }
        val imported = store.importFile(pdf.absolutePath, "patterns", "p1.pdf")
        assertEquals(File(app.filesDir, "patterns/p1.pdf").absolutePath, imported.absolutePath)
        // displayName is the source file's name, not the name the copy was stored under.
        assertEquals("chart.pdf", imported.displayName)
        assertTrue(store.looksLikePdf(imported.absolutePath))

        // The upper-case .PNG extension comes back as .png in the imported name.
        val photo = File(app.cacheDir, "photo.PNG").apply { writeBytes(byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D)) }
        val image = store.importImage(photo.absolutePath, "y1")
        // Images go to the yarns folder with a name starting yarn_ and the given id.
        assertTrue(image.startsWith(store.yarnsDir() + "/yarn_y1_") && image.endsWith(".png"))
        assertFalse(store.looksLikePdf(image))

        store.deleteIfExists(imported.absolutePath)
        assertFalse(store.fileExists(imported.absolutePath))
    }
}
