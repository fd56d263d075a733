package mb.android.kits.sccrm.session.entities

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/** The session's metadata, as the JSON of a [mb.android.kits.sccrm.checkin.net.response.Metadata]. */
@Entity
data class MetadataWrapper(
    @Id var id: Long = 0,
    var stringValue: String = ""
)
