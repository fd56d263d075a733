/*
 * Checks that match finds the query's letters in the text in order, ignoring case and spaces; an
 * empty query matches anything, while reversed or extra letters do not.
 */
package mb.utils

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class FuzzyStringMatcherTest {
    @Test
    fun matchesTheQuerysLettersInOrderIgnoringCaseAndSpaces() {
        assertTrue(FuzzyStringMatcher.match("grp yth", "Group Youth"))
        assertTrue(FuzzyStringMatcher.match("YOUTH", "Group youth"))
        assertTrue(FuzzyStringMatcher.match("", "Anything"))
        assertFalse(FuzzyStringMatcher.match("htuoy", "Youth"))
        assertFalse(FuzzyStringMatcher.match("youths", "Youth"))
    }
}
