package mb.android.kits.sccrm.session

import io.objectbox.annotation.Entity
import io.objectbox.annotation.Id

/** The signed-in user's session id. */
@Entity
data class SessionIdWrapper(
    @Id var id: Long = 0,
    var value: String = ""
)
