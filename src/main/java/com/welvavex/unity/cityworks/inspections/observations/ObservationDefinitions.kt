/*
 * Turns inspection template data into form metadata and writes inspection answers back into stored
 * work-order items. Template panels become attribute display groups, and questions with their
 * answer options become attribute definitions, domain values and question-to-column links;
 * questions with panelId 0 all fall into one extra group keyed by CITYWORKS_DEFAULT_PANEL_ID. The
 * CityworksTemplateQuestion links built from a template are what
 * convertInspectionAnswersToValuesJson later looks up, by template id and negated question id, to
 * find the column an answer belongs in. Question and answer ids are negated in those records, and
 * both sides must apply the same negation for lookups to match. Answers end up in each inspection
 * item's values map, which is then saved as its values_json column.
 */
package com.welvavex.unity.cityworks.inspections.observations

import android.content.ContentValues

import com.welvavex.cityworks.api.models.form.InspectionAnswer
import com.welvavex.cityworks.api.models.form.template.InspQuestAnswer
import com.welvavex.cityworks.api.models.form.template.InspQuestionPanelBase
import com.welvavex.cityworks.api.models.form.template.InspQuestionType
import com.welvavex.cityworks.api.models.form.template.InspTempQuestion
import com.welvavex.cityworks.api.models.form.template.InspTemplateQA
import com.welvavex.cityworks.api.models.form.template.InspectionQuestionDescription
import com.welvavex.cityworks.api.models.form.template.QuestionAnswerFormat
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.R
import com.welvavex.unity.cityworks.common.CommonUtil
import com.welvavex.unity.cityworks.scripts.WachsExerciseScript
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate
import com.welvavex.unity.cityworks.sql.work.CityworksInspectionAnswers
import com.welvavex.unity.cityworks.sql.work.CityworksTemplateQuestion
import com.welvavex.unity.db.config.AttributeDisplayGroupData
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.db.work.sql.WorkOrderTable
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.DomainValue
import com.welvavex.unity.model.forms.FieldType
import com.welvavex.unity.model.work.Sequence
import com.welvavex.unity.util.getText
import com.welvavex.unity.util.Tuple
import com.welvavex.util.android.JsonUtils

import kotlinx.serialization.json.Json

object ObservationDefinitions {

    /**
     * Group id given to the default group and to every attribute whose question has panelId 0, so
     * both the group builder and the attribute builder must use this same constant.
     */
    private const val CITYWORKS_DEFAULT_PANEL_ID: Long = Long.MIN_VALUE

    /**
     * Ids that may appear in a question's JSON description; the exercise button id turns the field
     * into a script field, and the other five map to fixed column names in
     * convertQAToDomainValueMapByAttributeDefinition.
     */
    private const val CITYWORKS_WACHS_EXERCISE_BUTTON = "wachs_exercise_button"
    private const val CITYWORKS_WACHS_DATETIME_START_OF_OPERATION = "wachs_datetime_start_of_operation"
    private const val CITYWORKS_WACHS_DATETIME_END_OF_OPERATION = "wachs_datetime_end_of_operation"
    private const val CITYWORKS_WACHS_MAIN_VALVE_NUMBER_OF_TURNS = "wachs_main_valve_number_of_turns"
    private const val CITYWORKS_WACHS_MAIN_VALVE_MAX_TORQUE = "wachs_main_valve_max_torque"
    private const val CITYWORKS_WACHS_MAIN_VALVE_FINAL_TORQUE = "wachs_main_valve_final_torque"

    /**
     * Converts the panelList (InspQuestionPanelBase) from inspection template into AttributeDisplayGroup(s)
     * @param panelList is the list of InspQuestionPanelBase(s)
     * @return the List<AttributeDisplayGroup>
     */
    fun convertPanelsToAttributeDisplayGroup(
        panelList: List<InspQuestionPanelBase>?,
        inspTemplateQA: InspTemplateQA,
        templateFormDefinitionId: Long
    ): List<AttributeDisplayGroupData> {
        // Each panel becomes one group; a null panel list yields no panel groups, though a default
        // group may still be added below.
        LogUtils.i("Converting panelList into AttributeDisplayGroups Total PanelList size - ${panelList?.size}")
        val attributeDisplayGroups = arrayListOf<AttributeDisplayGroupData>()
        panelList?.forEach { panel ->
            val groupSortOrder = panel.sequence + 10
            // Sort order is the panel sequence plus 10, so a panel with sequence 2 sorts at 12;
            // the id passes the panel id through CommonUtil.invertTheSign, the same call used for
            // attributeDisplayGroup on attributes.
            val displayGroupData = AttributeDisplayGroupData(
                id = CommonUtil.invertTheSign(panel.panelId),
                name = panel.title,
                sortOrder = groupSortOrder,
                formDefinitionId = templateFormDefinitionId
            )
            attributeDisplayGroups.add(displayGroupData)
        }
        // A default group is created only when at least one question has panelId 0; if the
        // template has no questions at all, no default group is added.
        val defaultPanelQuestionList = inspTemplateQA.questions?.filter { it.panelId == 0 }
        if(!defaultPanelQuestionList.isNullOrEmpty()){
            val groupName = getText(R.string.inspection_observations)
            LogUtils.i("Inserting Default DisplayGroup - $$groupName")
            // Sort order is the panel count plus 10, or 11 when the panel list is null; with 3
            // panels it is 13.
            val displayGroupData = AttributeDisplayGroupData(
                id = CITYWORKS_DEFAULT_PANEL_ID,
                name = groupName,
                sortOrder = (panelList?.size ?: 1 ) + 10, // sorted after the template's own panels
                formDefinitionId = templateFormDefinitionId
            )
            attributeDisplayGroups.add(displayGroupData)
        }

        return attributeDisplayGroups
    }

    /**
     * Converts the Question and Answers into AttributeDefinition(s), DomainValues(s) and CityworksTemplateQuestion(s)
     * @param inspTemplateQA is the InspTemplateQA bean of questions and answers
     * @param templateFormDefinitionId the unique id of formDefinitionId
     * @return The Tuple<List<AttributeDefinition>, List<DomainValue>, List<CityworksTemplateQuestion>>
     */
    fun convertQAToDomainValueMapByAttributeDefinition(
        inspTemplateQA: InspTemplateQA,
        templateFormDefinitionId: Long
    ): Tuple<List<AttributeDefinition>, List<DomainValue>, List<CityworksTemplateQuestion>> {
        // Questions with no answers produce no attribute, domain value or question link; for every
        // other question the first answer decides type, editability and length.
        LogUtils.i("Converting Question and Answers to AttributeDefinition and DomainValues Total Questions " +
                "size - ${inspTemplateQA.questions?.size}")
        val attributeDefinitionDomainValueTuple = Tuple<List<AttributeDefinition>, List<DomainValue>, List<CityworksTemplateQuestion>>()

        val questionAnswersMap = mutableMapOf<InspTempQuestion, List<InspQuestAnswer>>()
        val attributeDefinitionList = mutableListOf<AttributeDefinition>()
        val domainValueList = mutableListOf<DomainValue>()
        val questionsList = mutableListOf<CityworksTemplateQuestion>()

        // Answers are matched to their question by questionId; a null answers list gives every
        // question an empty list, which later skips it.
        inspTemplateQA.questions?.forEach { inspTempQuestion ->
            val answers = inspTemplateQA.answers?.filter { questAnswer ->
                questAnswer.questionId == inspTempQuestion.questionId
            } ?: listOf<InspQuestAnswer>()

            questionAnswersMap[inspTempQuestion] = answers
        }

        // mutableMapOf keeps insertion order, so questions are handled in template order and, on a
        // column name clash, the earlier question keeps the plain name.
        questionAnswersMap.forEach { (question, answers) ->
            if(answers.isNotEmpty()) {
                val firstAnswer = answers[0]
                val attributeDefinition = AttributeDefinition()
                attributeDefinition.id = Sequence.getNextVal()
                attributeDefinition.isEditable = isEditableField(question, firstAnswer)
                attributeDefinition.isEditableInEditMode = isEditableField(question, firstAnswer)
                attributeDefinition.type = getFieldType(question, firstAnswer)
                attributeDefinition.description = question.question
                attributeDefinition.isVisibility = true
                attributeDefinition.sortOrder = question.questionSequence
                // The name is checked only against columns of attributes already built in this
                // call.
                attributeDefinition.columnName =
                    getObservationColumnName(question, attributeDefinitionList.map { it.columnName })
                attributeDefinition.aliasName = question.question
                attributeDefinition.isCloneable = false
                attributeDefinition.isAllowMultiSelect = question.questionType == InspQuestionType.Multiple
                attributeDefinition.isMandatory = question.required
                attributeDefinition.isActive = true
                attributeDefinition.referenceDataTable = null
                attributeDefinition.length = getFieldAnswerLength(firstAnswer)
                attributeDefinition.formDefinitionId = templateFormDefinitionId
                // Must match the ids made in convertPanelsToAttributeDisplayGroup: panel 0 goes to
                // the default group, any other panel to CommonUtil.invertTheSign of its id.
                attributeDefinition.attributeDisplayGroup =
                    if(question.panelId == 0) {
                        CITYWORKS_DEFAULT_PANEL_ID
                    } else {
                        CommonUtil.invertTheSign(question.panelId)
                    }

                // process question description
                val inspectionQuestionDescription = processInspectionQuestionDescription(question)
                // A parsed description with a non-empty id overrides the generated column name:
                // the five known ids map to fixed columns and any other id is used verbatim as the
                // column name.
                inspectionQuestionDescription?.let {
                    if (it.id.isNotEmpty()) {
                        if(it.id == CITYWORKS_WACHS_EXERCISE_BUTTON) {
                            // The exercise button becomes a script field; the script text is
                            // carried in parseValueRegex.
                            attributeDefinition.type = FieldType.FieldTypeJavaScript.name
                            attributeDefinition.parseValueRegex = WachsExerciseScript.script
                        }
                        attributeDefinition.columnName = when(it.id) {
                            CITYWORKS_WACHS_DATETIME_START_OF_OPERATION -> "ob_datetime_start_of_operation"
                            CITYWORKS_WACHS_DATETIME_END_OF_OPERATION -> "ob_datetime_end_of_operation"
                            CITYWORKS_WACHS_MAIN_VALVE_NUMBER_OF_TURNS -> "ob_main_valve__number_of_turns"
                            CITYWORKS_WACHS_MAIN_VALVE_MAX_TORQUE -> "ob_main_valve_max_torque_lbft"
                            CITYWORKS_WACHS_MAIN_VALVE_FINAL_TORQUE -> "ob_main_valve_final_torque_lbft"
                            else -> it.id
                        }
                    }
                }

                // Built after the column name is final so attributeColumnName matches what the
                // answer writer looks up; questionId is stored negated, and
                // convertInspectionAnswersToValuesJson searches with -questionId to match it.
                val cityworksTemplateQuestion = CityworksTemplateQuestion()
                cityworksTemplateQuestion.templateId = inspTemplateQA.inspTemplateId
                cityworksTemplateQuestion.questionId = -question.questionId
                cityworksTemplateQuestion.attributeColumnName = attributeDefinition.columnName
                questionsList.add(cityworksTemplateQuestion)

                val domainValues = mutableListOf<DomainValue>()
                // Choice lists are built for several answers, or for one answer whose format
                // isMultiChoiceQuestion accepts; a lone NUMERIC, CHECKED or UNCHECK answer instead
                // sets config or a default value.
                if (answers.size > 1 || (answers.size == 1 && isMultiChoiceQuestion(firstAnswer))) {

                    // Table name joins question id and column name, e.g. question 57 with column
                    // ob_valve_state gives 57_ob_valve_state.
                    val referenceDataTable = "${question.questionId}_${attributeDefinition.columnName}"
                    attributeDefinition.referenceDataTable = referenceDataTable

                    answers.forEach { answer ->
                        if(answer.answerFormat == QuestionAnswerFormat.NUMERIC) {
                            // If several answers are NUMERIC, the config of the last one is kept.
                            attributeDefinition.config = answer.config
                        }
                        // The code passes the answer id through CommonUtil.invertTheSign;
                        // convertInspectionAnswersToValuesJson applies the same call to saved
                        // answers so stored values match these codes.
                        val domainValue = DomainValue(
                            fieldTable = referenceDataTable,
                            code = CommonUtil.invertTheSign(answer.answerId),
                            value = answer.answer
                        )
                        domainValue.sortOrder = answer.sequenceId
                        domainValues.add(domainValue)
                    }
                } else if (answers.size == 1) {
                    when(firstAnswer.answerFormat) {
                        QuestionAnswerFormat.NUMERIC -> attributeDefinition.config = firstAnswer.config
                        // A checkbox question defaults to the checked state of its only answer
                        // option.
                        QuestionAnswerFormat.CHECKED -> attributeDefinition.defaultValue = "true"
                        QuestionAnswerFormat.UNCHECK -> attributeDefinition.defaultValue = "false"
                        else -> {
                        }
                    }
                }
                // Domain values are added only together with their attribute, so every domain
                // value's fieldTable is the referenceDataTable of an attribute in this result.
                attributeDefinitionList.add(attributeDefinition)
                domainValueList.addAll(domainValues)
            }
        }

        attributeDefinitionDomainValueTuple.a = attributeDefinitionList
        attributeDefinitionDomainValueTuple.b = domainValueList
        attributeDefinitionDomainValueTuple.c = questionsList

        return attributeDefinitionDomainValueTuple
    }

    /**
     * Builds ob_ plus CommonUtil.getColumnName of the question text; if that name is taken, the
     * question id is appended, e.g. question 42 clashing on ob_leak becomes ob_leak_42.
     */
    private fun getObservationColumnName(question: InspTempQuestion, attributeDefinitionList : List<String>) : String {
        val columnName = "ob_${CommonUtil.getColumnName(question.question)}"
        return if(attributeDefinitionList.contains(columnName)) { // check for column name uniqueness
            "${columnName}_${question.questionId}"
        } else {
            columnName
        }
    }

    /**
     * These formats mark an answer as one option of a choice list, so even a question with a
     * single such answer gets a reference table.
     */
    private fun isMultiChoiceQuestion(inspQuestAnswer: InspQuestAnswer): Boolean {
        return when (inspQuestAnswer.answerFormat) {
            QuestionAnswerFormat.UNKNOWN -> true
            QuestionAnswerFormat.NO -> true
            QuestionAnswerFormat.YES -> true
            QuestionAnswerFormat.THISTEXT -> true
            else -> false
        }
    }

    /**
     * Asset questions and CALCULATED answers are read-only; the result feeds both edit flags.
     */
    private fun isEditableField(question: InspTempQuestion, inspQuestAnswer: InspQuestAnswer): Boolean {
        return question.questionType != InspQuestionType.Assets &&
                inspQuestAnswer.answerFormat != QuestionAnswerFormat.CALCULATED
    }

    private fun getFieldAnswerLength(inspQuestAnswer: InspQuestAnswer) : Int {
        // Free text allows 250 characters; every other format uses 50.
        return if(inspQuestAnswer.answerFormat == QuestionAnswerFormat.FREETEXT) 250 else 50
    }

    /**
     * Returns null when the description is empty or not valid JSON for
     * InspectionQuestionDescription; parse errors are logged, not thrown, so a bad description
     * just keeps the generated column name.
     */
    private fun processInspectionQuestionDescription(question: InspTempQuestion) : InspectionQuestionDescription? {
        var inspectionObservationDescription: InspectionQuestionDescription? = null
        if(question.description.isNotEmpty()) {
            try {
                inspectionObservationDescription = Json.decodeFromString(InspectionQuestionDescription.serializer(), question.description)
            } catch (ex : Exception) {
                LogUtils.e(ex.toString())
            }
        }
        return inspectionObservationDescription
    }

    /**
     * Writes the inspection answers into the values json of the related inspection domain items and stores them
     * @param inspectionAnswers the InspectionAnswers bean of questions and answers
     * @return the list of all inspection questions in the form of CityworksInspectionAnswers
     */
    fun convertInspectionAnswersToValuesJson(
        inspectionAnswers: List<InspectionAnswer>,
        inspectionDomainItems: List<DomainItem>
    ) : List<CityworksInspectionAnswers> {
        // Maps each template id to its work order type id, which serves as the formDefinitionId
        // when looking up attributes by column name.
        val inspectionTemplateTypeMap = CWInspectionTemplate.findAllTemplates().associate {
            it.inspTemplateId to it.workOrderTypeId
        }

        val questionsList= mutableListOf<CityworksInspectionAnswers>()
        // Caches single-answer attribute lookups by question id across all inspections in this
        // call; only found attributes are cached, so a missing one is looked up again each time.
        val observationsAttr = mutableMapOf<Int, AttributeDefinition>()

        // Answers with answerId 0 are dropped before grouping, so a question whose answers are all
        // 0 writes nothing and yields no record.
        val answersGroupByInspection  = inspectionAnswers.filter { answer ->
            answer.answerId != 0
        }.groupBy { answer ->
            answer.inspectionId
        }

        val inspectionIterator = answersGroupByInspection.iterator()

        while (inspectionIterator.hasNext()) {
            val (inspectionId, inspAnswers) = inspectionIterator.next()

            // An inspection with no domain item whose externalDomainItemId equals its id is
            // skipped entirely: no records and no database update.
            val inspectionDomainItem = inspectionDomainItems.firstOrNull {
                it.externalDomainItemId == inspectionId.toString()
            } ?: continue

            // The item's inspectionTemplate value must parse as an Int; otherwise toInt throws and
            // the whole call fails.
            val inspectionTemplateFormId =
                inspectionDomainItem.get("inspectionTemplate").toString().toInt()

            val answersGroupByQuestions = inspAnswers.groupBy { answer ->
                answer.questionId
            }

            val answersGroupByQuestionsIterator = answersGroupByQuestions.iterator()

            while (answersGroupByQuestionsIterator.hasNext()) {
                val (questionId, answers) = answersGroupByQuestionsIterator.next()

                // A single answer may still belong to a multi-select attribute, which is handled
                // below by wrapping it in brackets.
                if (answers.size == 1) {
                    // add to inspectionDomainItem's json
                    val attributeDefinition = if (observationsAttr[questionId] == null) {

                        // The lookup uses the negated question id, matching how
                        // convertQAToDomainValueMapByAttributeDefinition stored it.
                        val question = CityworksTemplateQuestion.findByTemplateIdAndQuestionId(
                           inspectionTemplateFormId, -questionId
                        ).firstOrNull()

                        question?.let {
                            val attributeName = question.attributeColumnName
                            val templateDomainItemTypeId = inspectionTemplateTypeMap[inspectionTemplateFormId]
                            // -1 is used when the template has no entry in
                            // inspectionTemplateTypeMap.
                            val domAttribute = AttributeDefinition.findByColumnNameAndFormDefinitionId(
                                false, attributeName, templateDomainItemTypeId ?: -1
                            )
                            observationsAttr[questionId] = domAttribute
                            domAttribute
                        }
                    } else {
                        observationsAttr[questionId]
                    }

                    // Starts as the raw answer value; it is replaced below for reference, boolean
                    // and date fields.
                    var answerValue: String? = answers.firstOrNull()?.answerValue

                    // check answerValue is an internalId or referenceItem
                    if(attributeDefinition != null) {
                        if (attributeDefinition.referenceDataTable != null) {
                            // Reference fields store answer codes rather than text, passed through
                            // CommonUtil.invertTheSign as the domain value codes were;
                            // multi-select fields wrap even one code in brackets, e.g. [c], so the
                            // value has the same shape as the several-answer case.
                            answerValue = if (attributeDefinition.isAllowMultiSelect) {
                                answers.joinTo(StringBuilder(), separator = ",", prefix = "[", postfix = "]") {
                                    CommonUtil.invertTheSign(it.answerId).toString() // IMP : remove negative sign
                                }.toString()
                            } else {
                                answers.firstOrNull()?.let {
                                    CommonUtil.invertTheSign(it.answerId).toString() // IMP : remove negative sign
                                }
                            }
                        } else {
                            when(attributeDefinition.type) {
                                FieldType.FieldTypeBoolean.name -> {
                                    // Raw CHECKED and UNCHECK become true and false; any other raw
                                    // value is kept.
                                    when(answers.firstOrNull()?.answerValue) {
                                        "CHECKED" -> answerValue = "true"
                                        "UNCHECK" -> answerValue = "false"
                                    }
                                }
                                FieldType.FieldTypeDate.name -> {
                                    answerValue = JsonUtils.convertCityworksQAFormatToISOFormat(answers.firstOrNull()?.answerValue)
                                }
                            }
                        }
                    }

                    // maintain proper check - (item != null)
                    attributeDefinition?.apply {
                        // The value is written only when an attribute was found; otherwise the
                        // answer is still recorded below but the item's values map is left
                        // unchanged for that column.
                        inspectionDomainItem.values[columnName] = answerValue
                    }

                    // One record per answered question, with ids negated as in the template
                    // question links.
                    val cityworksInspectionAnswer = CityworksInspectionAnswers()
                    cityworksInspectionAnswer.inspectionId = inspectionId
                    cityworksInspectionAnswer.questionId = -questionId
                    cityworksInspectionAnswer.answerId = answers.firstOrNull()?.let {
                        -it.answerId
                    }

                    questionsList.add(cityworksInspectionAnswer)
                } else if(answers.size > 1) { // for multi select answers

                    // Several answers become one bracketed, comma-separated list of codes, e.g.
                    // two answers give [c1,c2] in answer order.
                    val answerValue = answers.joinTo(StringBuilder(), separator = ",", prefix = "[", postfix = "]") { answer ->
                        CommonUtil.invertTheSign(answer.answerId).toString()
                    }.toString()

                    // This path skips the cache and does not check referenceDataTable or field
                    // type; it always writes the bracketed list.
                    val inspectionTemplateQuestion = CityworksTemplateQuestion.findByTemplateIdAndQuestionId(
                        inspectionTemplateFormId, -questionId
                    )

                    val domAttribute = inspectionTemplateQuestion.firstOrNull()?.attributeColumnName?.let { attributeName ->
                        val templateDomainItemTypeId = inspectionTemplateTypeMap[inspectionTemplateFormId]
                        AttributeDefinition.findByColumnNameAndFormDefinitionId(
                            false, attributeName, templateDomainItemTypeId ?: -1
                        )
                    }

                    // maintain proper check - (item != null)
                    domAttribute?.apply {
                        inspectionDomainItem.values[columnName] = answerValue
                    }

                    // Each selected answer gets its own record, so a question with three
                    // selections yields three records.
                    for(answer in answers) {
                        val cityworksInspectionAnswer = CityworksInspectionAnswers()
                        cityworksInspectionAnswer.inspectionId = inspectionId
                        cityworksInspectionAnswer.questionId = -questionId
                        cityworksInspectionAnswer.answerId = -answer.answerId
                        questionsList.add(cityworksInspectionAnswer)
                    }

                }
            }

            // update the json in db
            WorkOrderTable.TABLE.update(
                false,
                "id = ?",
                arrayOf(inspectionDomainItem.id.toString()),
                ContentValues().apply {
                    // Runs once per matched inspection after all its questions, saving the item's
                    // whole values map as values_json in the row whose id equals the item id.
                    put("values_json", inspectionDomainItem.valuesAsJsonString)
                })
        }

        // Holds records for matched inspections only, including questions whose attribute was not
        // found.
        return questionsList
    }

    /**
     * Single-answer questions take their type from the answer format; choice formats map to
     * integer because the stored value is an answer code, multiple-choice questions map to an
     * integer array, and all other question types are stored as strings.
     */
    fun getFieldType(tempQuestion: InspTempQuestion, questAnswer: InspQuestAnswer): String {
        return when (tempQuestion.questionType) {
            InspQuestionType.Single -> when (questAnswer.answerFormat) {
                QuestionAnswerFormat.NUMERIC -> FieldType.FieldTypeDouble.name
                QuestionAnswerFormat.CHECKED -> FieldType.FieldTypeBoolean.name
                QuestionAnswerFormat.UNCHECK -> FieldType.FieldTypeBoolean.name
                QuestionAnswerFormat.UNKNOWN -> FieldType.FieldTypeInteger.name
                QuestionAnswerFormat.NO -> FieldType.FieldTypeInteger.name
                QuestionAnswerFormat.YES -> FieldType.FieldTypeInteger.name
                QuestionAnswerFormat.THISTEXT -> FieldType.FieldTypeInteger.name
                QuestionAnswerFormat.FREETEXT -> FieldType.FieldTypeString.name
                QuestionAnswerFormat.DATE -> FieldType.FieldTypeDate.name

                else -> FieldType.FieldTypeString.name
            }
            InspQuestionType.Multiple -> FieldType.FieldTypeIntegerArray.name
            else -> FieldType.FieldTypeString.name
        }
    }
}
