package mb.android.kits.sccrm.network.moshi

import com.squareup.moshi.JsonQualifier

/** Marks the permissions object that [CoercePermissionsAdapter] reads and writes. */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.VALUE_PARAMETER)
annotation class CoercePermissionsType
