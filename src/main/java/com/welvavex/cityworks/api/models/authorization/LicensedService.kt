/*
 * Names licensable services, each holding a slash-separated path made of an area and a service
 * name, such as Ams/WorkOrder.
 */
package com.welvavex.cityworks.api.models.authorization

enum class LicensedService(val value: String) {
    ActivityLink("General/ActivityLink"),
    Designer("Ams/Designer"),
    Entity("Ams/Entity"),
    Code("Ams/Code"),
    Inspection("Ams/Inspection"),
    InspectionTemplate("Ams/InspectionTemplate"),
    Attachments("Ams/Attachments"),
    Crew("Ams/Crew"),
    Employee("Ams/Employee"),
    Equipment("Ams/Equipment"),
    LaborCost("Ams/LaborCost"),
    EquipmentCost("Ams/EquipmentCost"),
    Material("Ams/Material"),
    MaterialCost("Ams/MaterialCost"),
    UniversalCustomField("Ams/UniversalCustomField"),
    WorkOrder("Ams/WorkOrder"),
    WorkOrderEntity("Ams/WorkOrderEntity"),
    WorkOrderTemplate("Ams/WorkOrderTemplate"),
    Tasks("Ams/Tasks"),
    MapService("Gis/MapService");

    /**
     * Returning value rather than the constant name means string templates yield the path:
     * "$WorkOrder" gives Ams/WorkOrder, not WorkOrder.
     */
    override fun toString(): String {
        return value
    }
}
