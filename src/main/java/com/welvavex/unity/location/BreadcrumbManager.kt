/*
 * Records a breadcrumb trail by turning GPS stream points into saved forms.
 * startBreadcrumbTrailCapture stores the target domain item and form definition in the shared form
 * controller, registers the companion's stream listener and starts capture. The listener passes
 * each incoming vertex to insertBreadcrumbForm on the companion instance and then to the optional
 * external listener. insertBreadcrumbForm builds and fills a form in the background, runs the
 * form's scripts, and saves the form as complete. All companion state is shared by every
 * BreadcrumbManager, and instance must be assigned before the first vertex arrives.
 */
package com.welvavex.unity.location

import com.esri.core.geometry.Geometry
import com.welvavex.common.Platform
import com.welvavex.common.model.location.BasePositionMetaData
import com.welvavex.unity.State
import com.welvavex.unity.data.ConfigData
import com.welvavex.unity.data.MapGeometry
import com.welvavex.unity.db.work.BaseDomainItem
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.forms.BreadcrumbFormManager
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.script.FormScripting

class BreadcrumbManager {
    interface BreadcrumbListener {
        fun onBreadcrumbPointCollected(positionMetaData: BasePositionMetaData)
    }

    companion object {
        const val BREADCRUMB_FORM_DEFINITION_ID = 20683195L
        const val BREADCRUMB_ENABLED_MODULE_ID = 20681010L
        var isStreaming = false
        /**
         * There is one controller for all instances; forms built after a later start use that
         * start's ids.
         */
        private var formController = BreadcrumbFormManager()
        @JvmStatic
        var listener: BreadcrumbListener? = null

        var breadcrumbListener: BaseGlobalLocationListener.GPSStreamListener<BasePositionMetaData> =
            object : BaseGlobalLocationListener.GPSStreamListener<BasePositionMetaData> {
                override fun onVertexAddedListener(
                    vertices: MutableList<BasePositionMetaData>,
                    geometryType: Geometry.Type,
                    columnName: String?,
                    formDefinitionId: Long?
                ) {
                    // Only the first vertex of each callback is recorded; when the form definition
                    // id is null, the points are ignored.
                    if (vertices.isNotEmpty() && formDefinitionId != null) {
                        // instance is lateinit, so this throws
                        // UninitializedPropertyAccessException if no BreadcrumbManager has been
                        // assigned to it yet.
                        instance.insertBreadcrumbForm(vertices[0])
                        listener?.let {
                            it.onBreadcrumbPointCollected(vertices[0])
                        }
                    }
                }

                override fun onVertexFailedListener() {}
            }

        @JvmStatic
        lateinit var instance: BreadcrumbManager
    }

    // Start a GPS stream for a point capture.
    fun startBreadcrumbTrailCapture(domainItemId: Long, formDefinitionId: Long) {
        formController.domainItemId = domainItemId
        formController.formDefinitionId = formDefinitionId

        // Register the listener and start capturing breadcrumbs.
        val baseGlobalLocationListener =
            BaseGlobalLocationListener.getInstance(true)
        baseGlobalLocationListener.addListener(breadcrumbListener)
        // The stream is tagged with the fixed constant, while each form built per point uses the
        // formDefinitionId stored above.
        baseGlobalLocationListener.startBreadcrumbCapture(BREADCRUMB_FORM_DEFINITION_ID)
        isStreaming = true
    }

    fun stopBreadcrumbTrailCapture() {
        val baseGlobalLocationListener =
            BaseGlobalLocationListener.getInstance(true)
        // This removes the same listener object that startBreadcrumbTrailCapture added.
        baseGlobalLocationListener.removeListener(breadcrumbListener)
        baseGlobalLocationListener.stopCaptureGPSStream()
        isStreaming = false
    }

    private fun insertBreadcrumbForm(positionMetaData: BasePositionMetaData) {
        // The work goes through Platform's background call, so the GPS callback returns before the
        // form is built and saved.
        Platform.getInstance().background {
            // Create the new form.
            val vertex = MapGeometry.create(positionMetaData)
            val breadcrumbForm =
                ConfigData.getFormDefinition(formController.formDefinitionId)
            val form =
                BaseFormHelper.getInstance<Any>().createEmptyForm(
                    breadcrumbForm, formController.domainItemId, State.getInstance()
                        .getCurrentUserId(), State.getInstance().currentModuleId, true, null
                )
            form.geometry = vertex
            form.posX = vertex.centre.x
            form.posY = vertex.centre.y

            positionMetaData.hamsl = positionMetaData.hamsl
            positionMetaData.horizontalAccuracy = positionMetaData.horizontalAccuracy
            // Fill the attributes.
            for (a in form.attributes.values) {
                // Store the position metadata in its attribute.
                if (a.attributeDefinition.fieldType == FieldType.FieldTypePositionMetaData) {
                    a.setValue(positionMetaData)

                    // Add the current user.
                } else if (a.attributeDefinition.originalType == FieldType.FieldTypeUser.name) {
                    a.setValue(State.getInstance().currentUserId)
                }
            }
            (form.attributes["ppm"])!!.setValue(0L)
            (form.attributes["percentage_gas"])!!.setValue(0L)

            // Run scripting before saving.
            val postLoadScript = form.postLoadScript
            // When a post-load script exists, saving waits for its callback. That callback
            // switches to the foreground and runs the on-attribute-changed script if one exists,
            // and that script's callback saves the form. Without a post-load script, the form is
            // saved directly.
            if (postLoadScript != null && postLoadScript.length > 0) {
                FormScripting.runScript(postLoadScript, form, scriptingCallback@{ msg ->
                    Platform.getInstance()
                        .foreground { // Run the scripting callback.
                            val onAttributeChangedScript = form.onAttributeChanged
                            if (onAttributeChangedScript != null && onAttributeChangedScript.length > 0) {
                                FormScripting.runScript(
                                    onAttributeChangedScript,
                                    form,
                                    { errorMsg ->
                                        BaseFormHelper.saveForm(formController, form, BaseDomainItem.Status.COMPLETE)
                                    },
                                    true
                                )
                            } else {
                                BaseFormHelper.saveForm(formController, form, BaseDomainItem.Status.COMPLETE)
                            }
                        }
                }, true)
            } else {
                BaseFormHelper.saveForm(formController, form, BaseDomainItem.Status.COMPLETE)
            }
        }
    }

    /**
     * This reads the companion flag, so it reports the state shared by all instances.
     */
    fun isStreaming(): Boolean {
        return isStreaming
    }

    fun getFormDefinitionId(): Long {
        return formController.formDefinitionId
    }
}
