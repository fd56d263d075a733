package mb.android.kits.sccrm.session

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/** The signed-in user, as the JSON of a [mb.android.kits.sccrm.directory.net.response.GetPersonResponse]. */
@Entity
data class UserWrapper(
    @Id var id: Long = 0,
    var stringValue: String = ""
)
