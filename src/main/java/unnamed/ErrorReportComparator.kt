/*
 * Orders error reports by delegating to ErrorReport.compareWith.
 */
package unnamed

object ErrorReportComparator : Comparator<ErrorReport> {
    override fun compare(o1: ErrorReport, o2: ErrorReport) = o1.compareWith(o2)
}
