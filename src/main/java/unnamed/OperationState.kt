/*
 * Mutable result holder: status starts as SUCCESS and resultCode as 0.
 */
package unnamed

class OperationState {
    var status: ResultStatus = ResultStatus.SUCCESS
    var resultCode : Int = 0
}
