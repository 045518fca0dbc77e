package ovh.ggboard.montre

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import androidx.work.testing.WorkManagerTestInitHelper

@RunWith(RobolectricTestRunner::class)
class SmokeTest {
    @Test fun opens() {
        WorkManagerTestInitHelper.initializeTestWorkManager(org.robolectric.RuntimeEnvironment.getApplication())
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("TITLE " + a.window.decorView.rootView)
    }
}
