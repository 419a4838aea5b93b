/*
 * Starts activity creation for the held child domain items when a pick-list selection arrives. It
 * first turns the children into feature list items for the current module. It then hands
 * CommonUtil two callbacks. The first reloads the shared template picker dialog with filtered
 * templates and shows it. The second submits the chosen features under a work order type and, when
 * that succeeds, opens the asset detail screen.
 */
package com.welvavex.unity.ui.domainitems

import com.welvavex.unity.State
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.ui.AssetTemplatePage
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.DomainItemUtil
import com.welvavex.unity.ui.utils.TemplatePickerDialog
import com.welvavex.unity.util.PickListItem

internal class CreateRelatedActivityAction(
    private val childDomainItems: MutableList<DomainItem>,
    private val classificationId: Long?,
    private val screen: RelatedDomainItemListScreen
) : (PickListItem<Any>?) -> Unit {
    override fun invoke(pickListItem: PickListItem<Any>?) {
        val featureListItems =
            CommonUtil.createFeatureListItemsFromChildDomainItems(childDomainItems, State.getInstance().currentModuleId)

        CommonUtil.createActivityByAssetWorkorderType(
            null,
            classificationId,
            featureListItems,
            {
                val templatePickerDialog = TemplatePickerDialog.instance
                templatePickerDialog.reloadData(
                    it as MutableList<PickListItem<Long>>,
                    AssetTemplatePage.FILTERED_TEMPLATE
                )
                templatePickerDialog.show()
            },
            {
                // The second callback gets a pair: the work order type id first, the selected
                // features second. Both go into the submission, which is tied to the domain item
                // id of the screen's manager.
                val workOrderTypeId = it.first
                val selectedFeatures = it.second

                val formExtras =
                    DomainItemUtil.submitRelatedActivityChildDomainItems(
                        selectedFeatures,
                        workOrderTypeId,
                        screen.manager.domainItemId
                    )

                // A null result leads to no navigation. Otherwise navigation uses the
                // classification that is current in State at this moment, not the classificationId
                // passed to the constructor.
                if (formExtras != null) {
                    val currentClassificationId = State.getInstance().currentClassificationId
                    screen.navigateToAssetDetailScreen(workOrderTypeId, currentClassificationId)
                }
            })
    }
}
