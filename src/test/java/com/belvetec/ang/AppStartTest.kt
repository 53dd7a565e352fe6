/*
 * Checks under Robolectric that the running application is the instance AngApplication exposes,
 * and that AppText resolves string resources, with TextFallbacks giving the same text for the same
 * id.
 */
package com.belvetec.ang

import org.robolectric.RuntimeEnvironment
import com.belvetec.ang.i18n.AppText
import com.belvetec.ang.i18n.TextFallbacks
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun applicationStartsAndReadsItsTexts() {
        val app = RuntimeEnvironment.getApplication()
        assertSame(app, AngApplication.application)
        // A TextFallbacks id comes from strings.xml through AppText, and both agree.
        val id = R.string.pro1_text_94d07a2171
        assertEquals("Отключить", AppText.text(id))
        assertEquals(TextFallbacks.get(id), AppText.text(id))
        // The second argument fills the resource's format placeholder, so 120 yields "120 мс".
        assertEquals("120 мс", AppText.text(R.string.pro1_text_aa7ac92e9b, 120))
    }
}
