package mb.android.kits.sccrm

import io.objectbox.internal.NativeLibraryLoader

/**
 * Whether ObjectBox's native library loads here: it is served for x86-64 Linux only. A test that opens the store
 * begins with `Assume.assumeTrue(ObjectBoxNative.loads)`.
 */
object ObjectBoxNative {
    val loads: Boolean by lazy {
        try {
            NativeLibraryLoader.ensureLoaded()
            true
        } catch (e: LinkageError) {
            false
        }
    }
}
