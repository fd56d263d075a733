/*
 * Checks how RuntimeBehavior picks a flag value from its providers, with a release baseline and
 * the MinistryOne provider registered. The MinistryOne provider answers first for the flags it
 * holds, a flag it lacks falls to the baseline, and with no providers a flag is off.
 */
package com.norrevex.genesisapp.features

import org.robolectric.RuntimeEnvironment
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RuntimeBehaviorTest {
    private lateinit var ministryOne: MinistryOneFeatureFlagProvider

    @Before
    fun setUp() {
        ministryOne = MinistryOneFeatureFlagProvider(RuntimeEnvironment.getApplication())
        // The providers are global, so they are cleared before registering and again in tearDown.
        RuntimeBehavior.clearFeatureFlagProviders()
        RuntimeBehavior.addProvider(ReleaseBaselineFeatureFlagProvider())
        RuntimeBehavior.addProvider(ministryOne)
    }

    @After
    fun tearDown() = RuntimeBehavior.clearFeatureFlagProviders()

    @Test
    fun theFirstProviderByPriorityDecides() {
        // Local flags start on, endpoint flags off until stored, whatever the baseline says.
        assertTrue(RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_PLANNING))
        assertFalse(RuntimeBehavior.isFeatureEnabled(FeatureFlag.CALENDAR))

        // setFeatureEnabled returns true here, and the new values win over the baseline at once.
        assertTrue(ministryOne.setFeatureEnabled(FeatureFlag.SERVICE_PLANNING, false))
        assertTrue(ministryOne.setFeatureEnabled(FeatureFlag.CALENDAR, true))
        assertFalse(RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_PLANNING))
        assertTrue(RuntimeBehavior.isFeatureEnabled(FeatureFlag.CALENDAR))
    }

    @Test
    fun aFeatureTheFirstProviderLacksFallsToTheBaseline() {
        ministryOne.setFeatureEnabled(FeatureFlag.ATTENDANCE, true)
        // Still off: the value set on ATTENDANCE is not used, so the baseline answers.
        assertFalse(RuntimeBehavior.isFeatureEnabled(FeatureFlag.ATTENDANCE))

        RuntimeBehavior.clearFeatureFlagProviders()
        assertFalse(RuntimeBehavior.isFeatureEnabled(FeatureFlag.SERVICE_PLANNING))
    }
}
