/*
 * Checks the project config in three ways. A stored custom config replaces the shipped one for
 * Config and the menu until it is cleared and reloaded. menuItemWithoutTabLayout depends on the
 * content type of the current menu id. The FMS auth token joins the environment's token with the
 * config's user id.
 */
package com.norrevex.genesisapp.models

import com.norrevex.fmskit.services.Environment
import com.norrevex.genesisapp.navigation.MenuHelper
import mb.android.kits.kmm.shared.config.ProjectConfig
import mb.android.kits.kmm.shared.config.model.BaseColorTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    /**
     * A small config with user id 42, the Dark theme, a calendar page "cal" and a service-planning
     * page "sp" whose welcome message is "Hi".
     */
    private val custom = ProjectConfig.parse(
        """{"settings":{"app":{"fmsUserId":"42"}},"theme":{"style":"Dark","toolbarColor":"#000000","accentColor":"#FF0000"},
           "menu":[{"pageId":"cal","title":"Calendar","contentType":"calendar"},
                   {"pageId":"sp","title":"Serve","contentType":"servicePlanning","volunteerWelcomeMessage":"Hi"}]}"""
    )

    /**
     * Environment is global; resetting it keeps the token set in the last test from leaking into
     * others.
     */
    @After
    fun tearDown() = Environment.setCurrent(null)

    @Test
    fun storedConfigReplacesTheShippedOneUntilCleared() {
        // the application started with the shipped config
        assertFalse(hasSavedProjectConfig())
        val shippedWelcome = MenuHelper.servicePlanningModule()?.volunteerWelcomeMessage
        assertTrue(shippedWelcome.orEmpty().isNotEmpty())

        custom.store()

        assertTrue(hasSavedProjectConfig())
        assertEquals(custom.raw, Config.projectConfig.raw)
        assertEquals(BaseColorTheme.Dark, Config.themeColors.themeStyle)
        assertEquals("Hi", MenuHelper.servicePlanningModule()?.volunteerWelcomeMessage)

        clearSharedPrefsProjectConfig()
        assertFalse(hasSavedProjectConfig())
        // After clearing, loadProjectConfig brings back the shipped welcome message.
        Config.loadProjectConfig()
        assertEquals(shippedWelcome, MenuHelper.servicePlanningModule()?.volunteerWelcomeMessage)
    }

    @Test
    fun onlyTheListedContentTypesOfTheCurrentPageHaveNoTabLayout() {
        assertEquals("", getCurrentMenuId())
        assertFalse(custom.menuItemWithoutTabLayout())

        setCurrentMenuId("cal")
        assertEquals("cal", getCurrentMenuId())
        // The calendar page is one of the content types shown without a tab layout; the
        // servicePlanning page and an id with no matching page are not.
        assertTrue(custom.menuItemWithoutTabLayout())

        setCurrentMenuIdAsync("sp")
        assertEquals("sp", getCurrentMenuId())
        assertFalse(custom.menuItemWithoutTabLayout())

        setCurrentMenuId("unknown")
        assertFalse(custom.menuItemWithoutTabLayout())
    }

    @Test
    fun fmsAuthTokenJoinsTheTokenAndTheConfigsUserId() {
        Environment.setCurrent(Environment.current().copy(fmsToken = "abc"))
        custom.store()

        // Formed as "mb2 " + token + ":" + user id, here "abc" and 42.
        assertEquals("mb2 abc:42", getAuthTokenForFMS())
    }
}
