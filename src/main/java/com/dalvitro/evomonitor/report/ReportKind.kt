/*
 * Report categories, each carrying the string sent as the kind argument.
 */
package com.dalvitro.evomonitor.report

enum class ReportKind(val wire: String) {
    BUG("bug"),
    IMPROVEMENT("improvement"),
}
