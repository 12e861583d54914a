package face.runtime

/**
 * Plain name and tag pair; data class gives value equality.
 */
data class AndroidRunTimeTable(
    val name: String,
    val tag: String
)
