package mb.android.kits.sccrm.directory.net.response

/** A person of the church directory, as the CRM server answers it. */
data class GetPersonResponse(val data: Data?) {
    data class Data(
        val uid: Long?,
        val fname: String?,
        val lname: String?,
        val preferredName: String?
    )
}
