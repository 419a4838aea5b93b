/*
 * Lists licensable features, each with a fixed integer code in value. No lookup from a code back
 * to its constant is defined here.
 */
package com.welvavex.cityworks.api.models.authorization

enum class LicensedFeature(val value: Int) {
    /**
     * Codes run from 0 to 30 in declaration order, so each ordinal equals its value. Inserting a
     * constant out of sequence would break that match.
     */
    UnknownFeature(0),
    ViewInspections(1),
    EditInspections(2),
    ViewServiceRequest(3),
    EditServiceRequest(4),
    ViewWorkOrder(5),
    EditWorkOrder(6),
    EquipmentCheckOut(7),
    OfficeField(8),
    Respond(9),
    Eurl(10),
    PaverInterface(11),
    Contracts(12),
    Storeroom(13),
    PLL(14),
    Cw4XL(15),
    TableEditor(16),
    CCTVInterface(17),
    MobileAndroid(18),
    MobileiOS(19),
    PerformanceBudgeting(20),
    Insights(21),
    RespondCase(22),
    RespondInspection(23),
    RespondServiceRequest(24),
    RespondTaskManager(25),
    RespondWorkOrder(26),
    Workload(27),
    OpX(28),
    WelvavexUnityMobile(29),
    WelvavexVegetationManager(30),
}
