package pl.welnezo.teyrox

import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GreetingsTest {
    @get:Rule
    val host = Host()
    private lateinit var activity: MainActivity

    private fun openGreetings() {
        activity = host.start(R.id.nav_greetings)
        assertTrue(host.runUntil { activity.findViewById<View>(R.id.btnSendGreeting)?.isEnabled == true })
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun send(content: String, signature: String) {
        activity.findViewById<TextView>(R.id.etContent).text = content
        activity.findViewById<TextView>(R.id.etSignature).text = signature
        activity.findViewById<View>(R.id.btnSendGreeting).performClick()
    }

    @Test
    fun mainChannelGreetingReachesThePanel() {
        Station.start()
        openGreetings()
        send("Pozdrawiam całe studio", "Ala")
        // The label changes on the click itself, before the looper has run.
        assertEquals("Wysyłanie...", text(R.id.btnSendGreeting))
        assertTrue(host.runUntil { text(R.id.tvResult) == "✅ Pozdrowienia wysłane!" })
        assertEquals(listOf("club\tpodpis=Ala\ttresc=Pozdrawiam całe studio\tip=127.0.0.1\tkanal=2"), Station.greetings())
        assertEquals("", text(R.id.etContent))
        assertEquals("Wyślij pozdrowienia", text(R.id.btnSendGreeting))
    }

    @Test
    fun edmGreetingReachesTheDataHost() {
        Station.start()
        openGreetings()
        activity.findViewById<RadioButton>(R.id.rbEdm).isChecked = true
        send("Więcej basu!", "Olek")
        assertTrue(host.runUntil { text(R.id.tvResult) == "✅ Pozdrowienia wysłane!" })
        // An EDM greeting logs under other field names, such as od for the signature.
        assertEquals(listOf("edm\tod=Olek\ttresc=Więcej basu!\tcountdown=238"), Station.greetings())
    }

    @Test
    fun emptyFieldsSendNothing() {
        Station.start()
        openGreetings()
        // Content made only of spaces counts as empty. Content is checked before the signature.
        send("   ", "Ala")
        assertEquals("Wpisz treść pozdrowienia", text(R.id.tvResult))
        send("Hej", "")
        assertEquals("Wpisz podpis", text(R.id.tvResult))
        host.run(500)
        assertEquals(emptyList<String>(), Station.greetings())
    }

    @Test
    fun greetingsOffOnMainMoveTheChoiceToEdm() {
        Station.start()
        // The file is changed before start, so the app's first fetch of radio.json already has
        // greetings off.
        Station.change("panel/dane/radio.json") { it.replace("\"pozdro\": \"1\"", "\"pozdro\": \"0\"") }
        openGreetings()
        val main = activity.findViewById<RadioButton>(R.id.rbMain)
        assertEquals("🎵 Główny (wyłączone)", main.text.toString())
        assertFalse(main.isEnabled)
        assertTrue(activity.findViewById<RadioButton>(R.id.rbEdm).isChecked)
    }

    @Test
    fun leavingWhileAGreetingFailsDoesNotCrash() {
        Station.start()
        openGreetings()
        Station.stop()
        send("Hej", "Ala")
        host.leave()
        host.run(3000)
    }
}
