package mb.android.kits.sccrm.network.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

/** Reads and writes a [CoercedLongArray]: the string "ALL", or a list of numbers. */
class CoerceLongArrayAdapter {
    /** A JSON value already read: "ALL", a list of numbers, or else null. */
    fun fromJsonValue(value: Any?): CoercedLongArray? = when (value) {
        "ALL" -> CoercedLongArray(all = true)
        is List<*> -> CoercedLongArray(values = value.filterIsInstance<Number>().map { it.toLong() })
        else -> null
    }

    @FromJson
    fun fromJson(reader: JsonReader): CoercedLongArray? = fromJsonValue(reader.readJsonValue())

    @ToJson
    fun toJson(writer: JsonWriter, value: CoercedLongArray?) {
        when {
            value == null -> writer.nullValue()
            value.all -> writer.value("ALL")
            else -> {
                writer.beginArray()
                value.values.forEach { writer.value(it) }
                writer.endArray()
            }
        }
    }
}
