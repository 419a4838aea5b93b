/*
 * Declares suspending work order template lookups: template names by entity type, with or without
 * a category, templates by problem sid, and templates by template id. The two
 * templateNamesByEntityTypes overloads differ only in the category argument.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.workorder.templates.ByIds
import com.welvavex.cityworks.api.models.workorder.templates.ProblemWOTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateBase
import com.welvavex.cityworks.api.models.workorder.templates.WOTemplateName

interface IWorkOrderTemplate {
    suspend fun templateNamesByEntityTypes(
        entityTypes: List<String>,
        category: String
    ): Answer<List<WOTemplateName>>

    /**
     * This overload takes no category argument.
     */
    suspend fun templateNamesByEntityTypes(
        entityTypes: List<String>
    ): Answer<List<WOTemplateName>>

    suspend fun byProblemSids(problemSids: List<Int>): Answer<List<ProblemWOTemplateBase>>
    /**
     * Template ids arrive wrapped in a ByIds request object rather than as a raw list.
     */
    suspend fun byWoTemplateIds(byTemplateIds: ByIds): Answer<List<WOTemplateBase>>
}
