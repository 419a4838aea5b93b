/*
 * Declares one suspending call that returns project name and description entries for a list of
 * domain ids.
 */
package com.welvavex.cityworks.api.services.ams

import com.welvavex.cityworks.api.Answer
import com.welvavex.cityworks.api.models.ProjectNameDescription

interface IProjects {
    suspend fun projectsQuickView(domainIds: List<Int>): Answer<List<ProjectNameDescription>>
}
