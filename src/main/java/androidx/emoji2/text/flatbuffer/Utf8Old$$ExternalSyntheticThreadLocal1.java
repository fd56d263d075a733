/*
 * A ThreadLocal whose starting value for each thread comes from the stored Supplier, so every
 * thread reading it without first setting it gets a value of its own.
 */
package androidx.emoji2.text.flatbuffer;

import com.android.tools.r8.annotations.SynthesizedClassV2;

import java.util.function.Supplier;

@SynthesizedClassV2(kind = 23, versionHash = "ca0727df5424d7dbe8130b84c893bab740d5b93f87ea9a63d1ef9e98ed0890e3", apiLevel = -2)
public final class Utf8Old$$ExternalSyntheticThreadLocal1 extends ThreadLocal<Object> {
    public final Supplier initialValueSupplier;

    public Utf8Old$$ExternalSyntheticThreadLocal1(Supplier supplier) {
        super();
        this.initialValueSupplier = supplier;
    }

    @Override
    protected Object initialValue() {
        // Called on a thread's first get() without a prior set(), or after remove(); the supplier
        // runs once per such call.
        return this.initialValueSupplier.get();
    }
}
