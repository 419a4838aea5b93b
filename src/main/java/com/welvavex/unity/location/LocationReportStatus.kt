/*
 * Location report states; intCode matches the raw codes that onStatusChanged decodes.
 */
package com.welvavex.unity.location

enum class LocationReportStatus(val intCode: Int)
{
    REPORT_NOT_SUPPORTED(0),
    REPORT_ERROR(1),
    REPORT_ACCESS_DENIED(2),
    REPORT_INITIALIZING(3),
    REPORT_RUNNING(4)
}
