/*
 * Immutable value holding a name and a tag, with data-class equality and copy.
 */
package face.runtime

data class AnalysisResult(
    val name: String,
    val tag: String
)
