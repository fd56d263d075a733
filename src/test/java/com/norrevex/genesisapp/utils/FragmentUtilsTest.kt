/*
 * Checks addToBackstackNoDupe and backstackTopHasTag on an activity's fragment manager. Pushing a
 * tag that is already on top adds no second entry, while a different tag is pushed as usual.
 * executePendingTransactions follows each commit so the back stack is current when the next push
 * or check reads it.
 */
package com.norrevex.genesisapp.utils

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FragmentUtilsTest {

    @Test
    fun theSameTagOnTopIsNotPushedTwice() {
        val manager = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get().supportFragmentManager
        // An empty back stack has no top, so no tag matches.
        assertFalse(manager.backstackTopHasTag("player"))

        repeat(2) {
            manager.beginTransaction().run {
                addToBackstackNoDupe(manager, android.R.id.content, Fragment(), "player")
            }.commit()
            manager.executePendingTransactions()
        }
        // Two pushes of "player" leave a single entry.
        assertEquals(1, manager.backStackEntryCount)
        assertTrue(manager.backstackTopHasTag("player"))

        manager.beginTransaction().run {
            addToBackstackNoDupe(manager, android.R.id.content, Fragment(), "details")
        }.commit()
        manager.executePendingTransactions()
        // A different tag goes on top, so "player" is no longer the top tag.
        assertEquals(2, manager.backStackEntryCount)
        assertFalse(manager.backstackTopHasTag("player"))
    }
}
