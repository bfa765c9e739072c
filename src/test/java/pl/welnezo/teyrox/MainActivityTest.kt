package pl.welnezo.teyrox

import android.content.ComponentName
import android.os.Looper
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsWithRadioServiceBound() {
        val app = RuntimeEnvironment.getApplication()
        val service = Robolectric.setupService(RadioService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, RadioService::class.java), service.onBind(null)
        )
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertSame(service, activity.radioService)
    }
}
