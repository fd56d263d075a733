/*
 * Converts a JSON object of permission keys to and from Metadata.Permissions.Perms through Moshi's
 * @FromJson and @ToJson hooks, both marked with CoercePermissionsType. Reading loads the whole
 * object as a map and decodes each value with one shared CoerceLongArrayAdapter. Keys that end in
 * a numeric type suffix are grouped by that integer. Writing emits the same key names, skips null
 * arrays, and writes an array flagged all as the string "ALL" instead of its values.
 */
package mb.android.kits.sccrm.network.moshi

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.ToJson

import mb.android.kits.sccrm.checkin.net.response.Metadata

class CoercePermissionsAdapter {
    val coercedLongArrayAdapter = CoerceLongArrayAdapter()

    @FromJson
    @CoercePermissionsType
    fun fromJson(reader: JsonReader): Metadata.Permissions.Perms {
        // The cast throws if the JSON value is not an object, so any other shape fails the whole
        // parse.
        val map = reader.readJsonValue() as Map<String, Any?>

        // A missing key gives null. These three fall back to an empty CoercedLongArray below,
        // while the four "all types" values are passed on as null.
        val addEditAttendance = map["add/edit attendance"]?.let {coercedLongArrayAdapter.fromJsonValue(it)}
        val viewMembers = map["view members"]?.let {coercedLongArrayAdapter.fromJsonValue(it)}
        val addEditMembers = map["add/edit members"]?.let {coercedLongArrayAdapter.fromJsonValue(it)}

        val editInteractionsAllTypes = map["edit interactions - all types"]?.let { coercedLongArrayAdapter.fromJsonValue(it) }
        val viewInteractionsAllTypes = map["view interactions - all types"]?.let { coercedLongArrayAdapter.fromJsonValue(it) }
        val assignInteractionsAllTypes = map["assign interactions - all types"]?.let { coercedLongArrayAdapter.fromJsonValue(it) }
        val logInteractionsAllTypes = map["log interactions - all types"]?.let { coercedLongArrayAdapter.fromJsonValue(it) }

        // The endsWith check keeps the "all types" key, already read above, out of the per-type
        // map. For example, "edit interactions - 3" becomes entry 3, and a non-numeric suffix
        // makes toInt throw.
        val editInteractionsPerType = map.filterKeys{ it.startsWith("edit interactions - ") && !it.endsWith("all types")}.map {
            getInteractionTypeArray(it.key, "edit interactions - ", it.value)
        }.toMap()
        val viewInteractionsPerType = map.filterKeys{ it.startsWith("view interactions - ") && !it.endsWith("all types")}.map {
            getInteractionTypeArray(it.key, "view interactions - ", it.value)
        }.toMap()
        val assignInteractionsPerType = map.filterKeys{ it.startsWith("assign interactions - ") && !it.endsWith("all types")}.map {
            getInteractionTypeArray(it.key, "assign interactions - ", it.value)
        }.toMap()
        val logInteractionsPerType = map.filterKeys{ it.startsWith("log interactions - ") && !it.endsWith("all types")}.map {
            getInteractionTypeArray(it.key, "log interactions - ", it.value)
        }.toMap()

        // The arguments are positional, so their order must match the Perms constructor and not
        // the order the values were read in.
        return Metadata.Permissions.Perms(
            viewMembers ?: CoercedLongArray(),
            addEditMembers ?: CoercedLongArray(),
            addEditAttendance ?: CoercedLongArray(),

            // the weird names in the permission keys are converted to these ones
            viewInteractionsAllTypes,
            viewInteractionsPerType,
            editInteractionsAllTypes,
            editInteractionsPerType,
            assignInteractionsAllTypes,
            assignInteractionsPerType,
            logInteractionsAllTypes,
            logInteractionsPerType
        )
    }

    /**
     * Removing "view interactions - " from "view interactions - 12" gives 12. A value the adapter
     * returns as null becomes an empty array.
     */
    fun getInteractionTypeArray(key: String, keyPrefix: String, value: Any?): Pair<Int, CoercedLongArray> =
        key.removePrefix(keyPrefix).toInt() to (coercedLongArrayAdapter.fromJsonValue(value) ?: CoercedLongArray())

    @ToJson
    fun toJson(writer: JsonWriter, @CoercePermissionsType value: Metadata.Permissions.Perms?) {
        writer.beginObject()
        writeCoercedLongArrayJson(writer, "add/edit attendance", value?.addEditAttendance)
        writeCoercedLongArrayJson(writer, "view members", value?.viewMembers)
        writeCoercedLongArrayJson(writer, "add/edit members", value?.addEditMembers)

        writeCoercedLongArrayJson(writer, "edit interactions - all types", value?.editInteractionsAllTypes)
        writeCoercedLongArrayJson(writer, "view interactions - all types", value?.viewInteractionsAllTypes)
        writeCoercedLongArrayJson(writer, "assign interactions - all types", value?.assignInteractionsAllTypes)
        writeCoercedLongArrayJson(writer, "log interactions - all types", value?.logInteractionsAllTypes)

        // Each key is rebuilt as prefix plus type number, which reverses getInteractionTypeArray,
        // so a written object reads back into the same maps.
        value?.editInteractionsPerType?.forEach { (type, permitted) ->
            writeCoercedLongArrayJson(writer, "edit interactions - $type", permitted)
        }

        value?.viewInteractionsPerType?.forEach { (type, permitted) ->
            writeCoercedLongArrayJson(writer, "view interactions - $type", permitted)
        }

        value?.assignInteractionsPerType?.forEach { (type, permitted) ->
            writeCoercedLongArrayJson(writer, "assign interactions - $type", permitted)
        }

        value?.logInteractionsPerType?.forEach { (type, permitted) ->
            writeCoercedLongArrayJson(writer, "log interactions - $type", permitted)
        }
        writer.endObject()
    }

    fun writeCoercedLongArrayJson(writer: JsonWriter, name: String, array: CoercedLongArray?) {
        // if the value is null handle it like the permission was not returned
        if (array == null) { return }

        writer.name(name)

        // The all flag takes priority, and any values the array holds are not written in that
        // case.
        if (array.all)
            writer.value("ALL")
        else {
            writer.beginArray()
            array.values.forEach { writer.value(it) }
            writer.endArray()
        }
    }
}
