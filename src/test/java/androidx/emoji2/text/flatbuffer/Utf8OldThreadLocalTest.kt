/*
 * Checks that the supplier-backed thread-local calls its supplier once per thread, keeps each
 * thread's value apart, and calls it afresh after remove.
 */
package androidx.emoji2.text.flatbuffer

import java.util.concurrent.atomic.AtomicInteger
import java.util.function.Supplier
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test

class Utf8OldThreadLocalTest {
    @Test
    fun eachThreadGetsItsOwnValueFromTheSupplier() {
        val made = AtomicInteger()
        val local = `Utf8Old$$ExternalSyntheticThreadLocal1`(Supplier { made.incrementAndGet() })

        val mine = local.get()
        assertEquals(mine, local.get())
        var other: Any? = null
        Thread { other = local.get() }.apply { start() }.join()
        assertNotEquals(mine, other)
        assertEquals(2, made.get())

        local.remove()
        // The third supplier call: values 1 and 2 went to the two threads.
        assertEquals(3, local.get())
    }
}
