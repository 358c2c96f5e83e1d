/*
 * Two-valued outcome flag: an operation either succeeded or failed.
 */
package unnamed

/** Outcome of an operation kept in an OperationState. */
enum class ResultStatus {
    SUCCESS,
    FAILURE
}
