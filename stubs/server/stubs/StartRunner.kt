// Stand-in for the Android host at a start (README "Start"): brings the service's stub servers up,
// launches the phone (HomeActivity) or TV (TvActivity) start under Robolectric, lets it settle,
// prints the texts on screen and saves a screenshot to target/start-<start>.png.
// mvn -B test -Dtest=StartRunner -Dstart=tv|phone -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Activity
import android.app.Service
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowTunBuilder::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartRunner {
    @Test
    fun start() {
        val start = System.getProperty("start", "tv")
        val server = StubServer()
        SubscriptionStub().install(server)
        PairingStub().install(server)
        // The feed offers the installed version, so nothing is to update.
        val update = UpdateStub(ByteArray(1), 10023, Build.SUPPORTED_ABIS.first())
        val report = ReportStub()
        val inbox = InboxStub()
        server.route(UpdateStub.HOST) { update.handle(it) }.route("service.example") { report.handle(it) }
            .route("inbox-primary.example", "inbox-backup.example", handler = inbox::handle)
        server.start().use {
            if (start == "tv") RuntimeEnvironment.setQualifiers("+w960dp-h540dp-land-television")
            val name = if (start == "tv") "TvActivity" else "HomeActivity"
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName("com.belvetec.ang.ui.$name") as Class<out Activity>
            val activity = Robolectric.buildActivity(type).setup().get()
            settle()
            val root = activity.window.decorView
            println("== $name: texts on screen")
            texts(root).forEach { println("  $it") }
            val file = File("target/start-$start.png")
            try {
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
                println("== screenshot ${file.absolutePath}")
            } catch (e: Throwable) {
                println("== no screenshot: $e")
            }
        }
    }

    /** Host time and the stub's real time both pass; the services the app started run. */
    private fun settle() {
        val app = RuntimeEnvironment.getApplication()
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<out Service>
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view.text.toString().replace("\n", " / "))
        else -> emptyList()
    }
}
