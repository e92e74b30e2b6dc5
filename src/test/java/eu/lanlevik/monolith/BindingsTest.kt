/*
 * Inflates the main window and kiosk layouts through their generated bindings under the app theme,
 * and checks that binding fields are the same views findViewById returns from each root.
 */
package eu.lanlevik.monolith

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import eu.lanlevik.monolith.databinding.ActivityKioskBinding
import eu.lanlevik.monolith.databinding.WindowMainBinding
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BindingsTest {
    /** bind() throws on a missing id or a wrong view type, so inflating is the check. */
    @Test
    fun layoutsInflateThroughTheirBindings() {
        val inflater = LayoutInflater.from(ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Monolith))
        val w = WindowMainBinding.inflate(inflater)
        assertSame(w.btnGear, w.root.findViewById(R.id.btnGear))
        // settings is an included layout's binding, so btnCloud is reached through it but still
        // sits under the main window's root.
        assertSame(w.settings.btnCloud, w.root.findViewById(R.id.btnCloud))
        val k = ActivityKioskBinding.inflate(inflater)
        assertSame(k.message, k.root.findViewById(R.id.message))
    }
}
