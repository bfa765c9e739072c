/*
 * Lets the user send a greeting to one of two channels, main or EDM, after checking through
 * RetrofitClient whether each channel currently accepts greetings. Status is fetched when the view
 * is created and on every resume. The two flags it sets drive the radio-button labels, their
 * enabled state and the send button. Sending validates both text fields, then calls a different
 * endpoint per channel; the main channel first looks up the public IP. Both requests run in
 * main-dispatcher coroutines that switch to IO for network calls, and their jobs are kept so that
 * onDestroyView can cancel them.
 */
package pl.welnezo.teyrox

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Needs the layout to contain all seven views looked up in onViewCreated; the lateinit fields can
 * only be used after that.
 */
class GreetingsFragment : Fragment() {

    private lateinit var etContent: TextInputEditText
    private lateinit var etSignature: TextInputEditText
    private lateinit var rgChannel: RadioGroup
    private lateinit var rbMain: RadioButton
    private lateinit var rbEdm: RadioButton
    private lateinit var btnSend: MaterialButton
    private lateinit var tvResult: TextView

    /**
     * Flags from the last status load. Both stay false until a load completes and are reset to
     * false when it fails, so nothing can be sent until the status is known.
     */
    private var mainGreetingsEnabled = false
    private var edmGreetingsEnabled = false

    /**
     * Kept so a new status load replaces one still running, and so onDestroyView can cancel both
     * jobs.
     */
    private var statusJob: Job? = null
    private var sendJob: Job? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_greetings, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        etContent = view.findViewById(R.id.etContent)
        etSignature = view.findViewById(R.id.etSignature)
        rgChannel = view.findViewById(R.id.rgChannel)
        rbMain = view.findViewById(R.id.rbMain)
        rbEdm = view.findViewById(R.id.rbEdm)
        btnSend = view.findViewById(R.id.btnSendGreeting)
        tvResult = view.findViewById(R.id.tvResult)

        btnSend.setOnClickListener {
            sendGreeting()
        }

        // Changing the channel re-checks whether the chosen channel allows sending.
        rgChannel.setOnCheckedChangeListener { _, _ ->
            updateSendButtonState()
        }

        // onResume calls this again right after first creation; the next call cancels the earlier
        // job.
        loadGreetingsStatus()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes on every return to the fragment, so a channel switched on or off on the server
        // is picked up.
        loadGreetingsStatus()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Requests still running end with the view, so none writes to discarded views.
        statusJob?.cancel()
        sendJob?.cancel()
    }

    private fun loadGreetingsStatus() {
        // Cancels any earlier request so only the newest result writes the flags.
        statusJob?.cancel()
        statusJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val info = withContext(Dispatchers.IO) {
                    RetrofitClient.instance.getRadioInfo()
                }

                // pozdro moze byc String "1" lub liczba 1
                mainGreetingsEnabled = isPozdroEnabled(info.club.pozdro)
                edmGreetingsEnabled = isPozdroEnabled(info.edm.pozdro)

                updateChannelLabels()
                updateSendButtonState()

            } catch (e: CancellationException) {
                // Rethrown so cancellation ends the coroutine instead of being shown as an error.
                throw e
            } catch (e: Exception) {
                // Any network or parsing failure disables both channels. tvResult is then
                // overwritten with the error, replacing the warning that updateSendButtonState
                // just set.
                mainGreetingsEnabled = false
                edmGreetingsEnabled = false
                updateChannelLabels()
                updateSendButtonState()
                tvResult.text = "❌ Błąd: ${e.message}"
                tvResult.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
            }
        }
    }

    // Pomocnicza funkcja - obsluguje pozdro bycie String lub Number
    private fun isPozdroEnabled(pozdro: Any?): Boolean {
        // Only the exact string "1", or a number that truncates to 1, counts as enabled; e.g. 1.0
        // or 1.7 give true, while "01" or null give false.
        return when (pozdro) {
            is String -> pozdro == "1"
            is Number -> pozdro.toInt() == 1
            else -> false
        }
    }

    private fun updateChannelLabels() {
        val mainLabel = if (mainGreetingsEnabled) "🎵 Główny" else "🎵 Główny (wyłączone)"
        val edmLabel = if (edmGreetingsEnabled) "💿 EDM" else "💿 EDM (wyłączone)"

        rbMain.text = mainLabel
        rbEdm.text = edmLabel

        rbMain.isEnabled = mainGreetingsEnabled
        rbEdm.isEnabled = edmGreetingsEnabled

        // Moves the selection to the other channel when the checked one is disabled and the other
        // is open. For example, with main off, EDM on and main checked, EDM becomes checked; the
        // checked-change listener then updates the button.
        if (!mainGreetingsEnabled && rbMain.isChecked && edmGreetingsEnabled) {
            rbEdm.isChecked = true
        } else if (!edmGreetingsEnabled && rbEdm.isChecked && mainGreetingsEnabled) {
            rbMain.isChecked = true
        }
    }

    private fun updateSendButtonState() {
        // With no selection the id is -1, which falls to else, so the button stays disabled until
        // a channel is picked.
        val canSend = when (rgChannel.checkedRadioButtonId) {
            R.id.rbMain -> mainGreetingsEnabled
            R.id.rbEdm -> edmGreetingsEnabled
            else -> false
        }

        btnSend.isEnabled = canSend

        if (!canSend) {
            // The wording tells apart both channels being off from only the selected one being
            // off.
            tvResult.text = if (!mainGreetingsEnabled && !edmGreetingsEnabled) {
                "⚠️ Pozdrowienia są obecnie wyłączone na obu kanałach"
            } else {
                "⚠️ Pozdrowienia są wyłączone dla wybranego kanału"
            }
            tvResult.setTextColor(0xFFFFB74D.toInt())
            tvResult.visibility = View.VISIBLE
        } else {
            tvResult.visibility = View.GONE
        }
    }

    private fun sendGreeting() {
        // Null text becomes an empty string, and trimming means whitespace-only input is rejected
        // below.
        val content = etContent.text?.toString()?.trim() ?: ""
        val signature = etSignature.text?.toString()?.trim() ?: ""

        if (content.isEmpty()) {
            tvResult.text = "Wpisz treść pozdrowienia"
            tvResult.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
            tvResult.visibility = View.VISIBLE
            return
        }

        if (signature.isEmpty()) {
            tvResult.text = "Wpisz podpis"
            tvResult.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
            tvResult.visibility = View.VISIBLE
            return
        }

        // Anything other than the main button counts as EDM; the send button is only enabled with
        // a channel selected.
        val isMainChannel = rgChannel.checkedRadioButtonId == R.id.rbMain

        // DEBUG LOGI - tylko Log.d
        android.util.Log.d("Pozdro", "========== WYSYLANIE POZDROWIEN ==========")
        android.util.Log.d("Pozdro", "Tresc: $content")
        android.util.Log.d("Pozdro", "Podpis: $signature")
        android.util.Log.d("Pozdro", "Kanal: ${if (isMainChannel) "GLOWNY" else "EDM"}")

        // Disabled for the whole request so a second tap cannot start another send while sendJob
        // runs.
        btnSend.isEnabled = false
        btnSend.text = "Wysyłanie..."

        sendJob = CoroutineScope(Dispatchers.Main).launch {
            try {
                val result = if (isMainChannel) {
                    // A failed IP lookup does not stop the send; a fixed fallback address string
                    // is passed instead.
                    val ip = withContext(Dispatchers.IO) {
                        try {
                            RetrofitClient.instance.getPublicIp()
                        } catch (e: Exception) {
                            android.util.Log.e("Pozdro", "Blad pobierania IP: ${e.message}")
                            "0.0.0.0"
                        }
                    }

                    android.util.Log.d("Pozdro", "IP: $ip")
                    android.util.Log.d("Pozdro", "Wysylam request do: https://panel.station.example/redpanel.php")
                    android.util.Log.d("Pozdro", "Parametry: f=pozdro_send, tresc=$content, podpis=$signature, ip=$ip, kanal=2")

                    withContext(Dispatchers.IO) {
                        RetrofitClient.panelInstance.sendGreetingMain(
                            content = content,
                            signature = signature,
                            ip = ip
                        )
                    }
                } else {
                    // countdown is 250 minus the trimmed length, e.g. 40 characters give 210;
                    // content longer than 250 gives a negative value.
                    val charLeft = 250 - content.length
                    android.util.Log.d("Pozdro", "Wysylam request do: https://partner.example/panel/skrypty/pozdro-ajax.php")
                    android.util.Log.d("Pozdro", "Parametry: od=$signature, tresc=$content, countdown=$charLeft")

                    withContext(Dispatchers.IO) {
                        RetrofitClient.instance.sendGreetingEdm(
                            signature = signature,
                            content = content,
                            countdown = charLeft
                        )
                    }
                }

                android.util.Log.d("Pozdro", "Odpowiedz serwera: $result")
                android.util.Log.d("Pozdro", "===========================================")

                // Success is judged only by the response text containing one of these words,
                // ignoring case; both fields are then cleared. Any other response is shown as it
                // is.
                if (result.contains("wysłane", ignoreCase = true) || result.contains("dodane", ignoreCase = true)) {
                    tvResult.text = "✅ Pozdrowienia wysłane!"
                    tvResult.setTextColor(0xFFCB0000.toInt())
                    etContent.setText("")
                    etSignature.setText("")
                } else {
                    tvResult.text = result
                    tvResult.setTextColor(0xFF94A3B8.toInt())
                }

            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                android.util.Log.e("Pozdro", "BLAD: ${e.message}", e)
                tvResult.text = "❌ Błąd: ${e.message}"
                tvResult.setTextColor(resources.getColor(android.R.color.holo_red_light, null))
            } finally {
                // Runs after every outcome, so the button always gets back its label and enabled
                // state. It is enabled here without looking at the channel flags, until the next
                // channel change or status load checks them again.
                tvResult.visibility = View.VISIBLE
                btnSend.isEnabled = true
                btnSend.text = "Wyślij pozdrowienia"
            }
        }
    }
}
