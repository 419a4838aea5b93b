/*
 * Declares a suspending lookup of category custom fields by category ids, wrapped in an Answer.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.CategoryCustField

interface ICategoryCustomField {

    suspend fun byCustomFieldCategoryIds(categoryIds: List<Int>): Answer<List<CategoryCustField>>
}
