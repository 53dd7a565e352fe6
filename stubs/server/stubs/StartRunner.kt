// Stand-in for the Android host at a start (README "Start"): brings the service's stub servers up,
// launches the phone (HomeActivity) or TV (TvActivity) start under Robolectric, lets it settle,
// prints the texts on screen and saves a screenshot to target/start-<start>.png.
// mvn -B test -Dtest=StartRunner -Dstart=tv|phone -Dsurefire.failIfNoSpecifiedTests=false
// As a user would, -Dsubscription=<file of links> has the stub serve that subscription and, on a TV,
// approves the shown pairing code with it in the stub's cabinet; -Dpress=<label>[,<label>…] then
// presses those buttons in order (a screen a press opens comes up), printing the texts after each.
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
import com.belvetec.ang.subscription.ServiceSubscription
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
        val subscriptions = SubscriptionStub().also { it.install(server) }
        val pairing = PairingStub().also { it.install(server) }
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
            var activity = Robolectric.buildActivity(type).setup().get()
            settle()
            fun print(what: String) {
                println("== $what: texts on screen")
                texts(activity.window.decorView).forEach { println("  $it") }
            }
            print(name)
            System.getProperty("subscription")?.let { file ->
                val link = "https://${ServiceSubscription.HOST}/startrunner"
                subscriptions.serve("startrunner", File(file).readText())
                if (start == "tv") {
                    println("== cabinet approves ${pairing.codes.firstOrNull()}: ${pairing.approve(pairing.codes.first(), link)}")
                    settle()
                    print("$name after pairing")
                } else println("== subscription link: $link")
            }
            System.getProperty("press")?.split(',')?.filter { it.isNotBlank() }?.forEach { label ->
                textViews(activity.window.decorView).first { it.text.startsWith(label) }.performClick()
                settle()
                // Robolectric only records a started activity's intent, so the activity is built
                // and resumed here; the previous one stays resumed rather than paused or stopped
                // as on Android, and with no intent the same activity is kept.
                shadowOf(activity).nextStartedActivity?.let { intent ->
                    @Suppress("UNCHECKED_CAST")
                    activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<out Activity>, intent).setup().get()
                    settle()
                }
                print("${activity.javaClass.simpleName} after pressing \"$label\"")
            }
            val root = activity.window.decorView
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
        // Each of the 60 rounds moves the main looper's clock 100 ms but sleeps 50 ms of real
        // time, so the app sees 6 s pass while the stub servers see at least 3 s; on a device both
        // clocks move together.
        repeat(60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            generateSequence { shadowOf(app).nextStartedService }.forEach { intent ->
                @Suppress("UNCHECKED_CAST")
                val type = Class.forName(intent.component!!.className) as Class<out Service>
                // Every recorded start builds a fresh service and calls onCreate, then
                // onStartCommand with start id 1; Android would give a second start of a running
                // service to the same instance with a higher id.
                Robolectric.buildService(type, intent).create().startCommand(0, 1)
            }
            Thread.sleep(50)
        }
    }

    private fun texts(view: View): List<String> = textViews(view).map { it.text.toString().replace("\n", " / ") }

    private fun textViews(view: View): List<TextView> = when {
        !view.isShown -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { textViews(view.getChildAt(it)) }
        view is TextView && view.text.isNotBlank() -> listOf(view)
        else -> emptyList()
    }
}
