package com.belvirel.schools

import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: the stand-in school service on 127.0.0.1, MainActivity launched against it under
 * Robolectric, its first screen saved as target/start.png and the page shown printed. Not part of the test suite
 * (surefire runs *Test classes); run it with -Dtest=Launch.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch : AppTest() {
    @Test fun start() {
        println("Servicio escolar de prueba en ${service.base}")
        rule.waitForIdle()
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        rule.runOnUiThread { view.draw(Canvas(bitmap)) }
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Página mostrada: ${c.page} (captura en target/start.png)")
    }
}
