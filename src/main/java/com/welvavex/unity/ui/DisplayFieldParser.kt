/*
 * Builds a display string from a small expression language. The input is split on '+' signs
 * outside double quotes. Each piece is either a $feature.<name> reference resolved against a
 * record or a quoted literal, and the results are joined with no separator. parse resolves
 * references against a DomainItem and uses attribute definitions to choose formatting, while
 * parseFormListItem reads a FormListItem's fields or a name-to-value map. Unresolvable or
 * malformed pieces are logged and become empty strings.
 */
package com.welvavex.unity.ui

import com.welvavex.common.util.BaseDateUtils
import com.welvavex.common.util.LogUtils
import com.welvavex.unity.data.FormListItem
import com.welvavex.unity.db.work.DomainItem
import com.welvavex.unity.forms.BaseFormHelper
import com.welvavex.unity.model.forms.AttributeDefinition
import com.welvavex.unity.model.forms.FieldType
import java.util.Date

object DisplayFieldParser {

    /**
     * Lowercases and strips all whitespace before matching, so "$Feature . Name" still counts;
     * ${'$'} puts a literal dollar into the raw-string pattern, and .+ needs at least two
     * characters after "$feature" plus one separator character.
     */
    @JvmStatic
    fun hasArcadeExpression(token: String): Boolean {
        val lowerCaseToke = token.lowercase().filterNot { it.isWhitespace() }
        val regex = Regex("""\${'$'}feature.(\w.+)""")
        return regex.find(lowerCaseToke) != null
    }

    // Matches a '+' that is not inside double quotes
    val matchPlusNotInQuotes = Regex("""\+(?=([^"]*"[^"]*")*[^"]*$)""")

    /**
     * This function will replace all the $feature.field values from arcade expression. It
     * could contains statements like: '$feature.priority' + '-' + '$feature.description'
     */
    @JvmStatic
    fun parse(
        _displayAttribute: String,
        domainItem: DomainItem,
        _attributeDefinitionMap: Map<String, AttributeDefinition>
    ): String {
        // Newlines become spaces and single quotes become double quotes, so the splitter only has
        // to track one quote kind.
        val splitStringNoNewLineAndSingleQuotes = _displayAttribute
            .replace("\n", " ")
            .replace("'", "\"")
            .trim()

        // matchPlusNotInQuotes only accepts a '+' followed by an even number of double quotes up
        // to the end, so "'a+b' + $feature.x" splits into two pieces, not three.
        val splits = splitStringNoNewLineAndSingleQuotes
            .split(
                regex = matchPlusNotInQuotes
            )
            .map {
                it.trim()
            }

        // Keys are lowercased because column names taken from the expression at 51 are lowercased,
        // which makes lookup case-insensitive; keys differing only in case collapse to one entry.
        val attrDefMap = _attributeDefinitionMap.mapKeys { it.key.lowercase() }

        return splits.map {
            val lowerCaseToke = it.lowercase().filterNot { ws -> ws.isWhitespace() }
            // Unlike hasArcadeExpression, .* accepts a one-character name; group 1 is everything
            // after the separator, so "$feature.priority" yields "priority".
            val regex = Regex("""\${'$'}feature.(\w.*)""")
            val matcher = regex.find(lowerCaseToke)
            // Try to match $feature(ColumnName)
            if (matcher != null) {
                val columnName = matcher.groupValues[1]

                // Try to get the attribute aka definition of the attribute. This way we know
                // how to get the attribute value
                val matchingAttributeDefinition = attrDefMap[columnName]
                val fieldType = matchingAttributeDefinition?.fieldType

                // A missing definition yields "" even for the two work-order columns below,
                // because this check comes first.
                if (matchingAttributeDefinition == null) {
                    LogUtils.e("Unable to find attribute definition for columnName: $columnName")
                    ""
                } else if (columnName == "workOrderPriority".lowercase()) {
                    // These two columns skip the definition-based lookup and show the property's
                    // description.
                    domainItem.getProperty("workOrderPriority").description
                } else if (columnName == "workOrderStatus".lowercase()) {
                    domainItem.getProperty("workOrderStatus").description
                } else if (matchingAttributeDefinition.fieldType == FieldType.FieldTypeDate) {
                    val fieldValue = BaseFormHelper.getDomainItemFormValue(
                        domainItem,
                        domainItem.address,
                        matchingAttributeDefinition
                    )

                    // A date field holding anything but a Date, null included, renders as empty.
                    if (fieldValue !is Date) {
                        ""
                    } else {
                        BaseDateUtils.getInstance().formatDateAndTime(fieldValue)
                    }
                } else if (matchingAttributeDefinition.fieldType == FieldType.CODED_VALUE) {
                    val fieldValue = BaseFormHelper.getDomainItemFormValue(
                        domainItem,
                        domainItem.address,
                        matchingAttributeDefinition
                    )

                    // The raw code is looked up in the definition's value table; an unknown code
                    // gives "".
                    matchingAttributeDefinition
                        .getCustomFieldValueInfos()[fieldValue]
                        ?.domainValue
                        ?.description
                        ?: ""
                } else {
                    val fieldValue = BaseFormHelper.getDomainItemFormValue(
                        domainItem,
                        domainItem.address,
                        matchingAttributeDefinition
                    )

                    // Typed Any? because the value passes through unformatted; null becomes "" at
                    // 122 and joinToString stringifies the rest.
                    var returnValue: Any? = fieldValue

                    // Special case for date fields
                    if (fieldValue is Date) {
                        returnValue = BaseDateUtils.getInstance().formatDateAndTime(fieldValue)
                    }

                    returnValue
                }
            } else {
                // Try to match 'description', "description", 'Hello World', "Hello World"
                if (it.startsWith("\"") && it.endsWith("\"") && it.length > 1) {
                    // Literals keep their case and inner spaces, since only the matcher used the
                    // lowercased, whitespace-free copy; "$feature.priority + ' - ' +
                    // $feature.description" gives value, " - ", value.
                    it.substring(1, it.length - 1)
                } else if (it.startsWith("'") && it.endsWith("'") && it.length > 1) {
                    it.substring(1, it.length - 1)
                } else {
                    // An unquoted piece without a $feature reference, such as a bare word,
                    // contributes nothing.
                    LogUtils.e("Incorrect syntax in _displayAttribute")
                    ""
                }
            }
        }.map {
            it ?: ""
        }.joinToString(
            separator = ""
        )
    }

    /**
     * Uses the same splitting and literal rules as parse, but needs no attribute definitions: four
     * fixed names come straight from the form, and any other name is looked up in the value map,
     * whose string is inserted as is.
     */
    @JvmStatic
    fun parseFormListItem(
        _displayAttribute: String,
        form: FormListItem,
        _formAttributeValuesMap: Map<String, String>
    ): String {
        val splitStringNoNewLineAndSingleQuotes = _displayAttribute
            .replace("\n", " ")
            .replace("'", "\"")
            .trim()

        val splits = splitStringNoNewLineAndSingleQuotes
            .split(
                regex = matchPlusNotInQuotes
            )
            .map {
                it.trim()
            }

        // Lowercased to match the lowercased names taken from the expression.
        val formAttrKeyMap = _formAttributeValuesMap.mapKeys { it.key.lowercase() }

        return splits.map {
            val lowerCaseToke = it
                .lowercase()
                .filterNot { ws -> ws.isWhitespace() }

            // With .+ a one-character name after the separator fails to match and falls to the
            // literal branch, where it is logged and dropped.
            val regex = Regex("""\${'$'}feature.(\w.+)""")
            val matcher = regex.find(lowerCaseToke)
            if (matcher != null) {
                val attributeName = matcher.groupValues[1]
                // The literals are lowercased because attributeName is, so "$feature.ServerId"
                // matches serverId.
                if (attributeName == "displayText".lowercase()) {
                    form.displayText
                } else if (attributeName == "description".lowercase()) {
                    form.description
                } else if (attributeName == "id".lowercase()) {
                    form.id.toString()
                } else if (attributeName == "serverId".lowercase()) {
                    form.serverId?.toString() ?: ""
                } else {
                    val matchingAttributeDefinition = formAttrKeyMap[attributeName]

                    if (matchingAttributeDefinition == null) {
                        LogUtils.e("Unable to find attribute definition for attributeName: $attributeName")
                    }

                    // An unknown name is logged and renders as "".
                    matchingAttributeDefinition ?: ""
                }
            } else {
                // Try to match 'description', "description", 'Hello World', "Hello World"
                if (it.startsWith("\"") && it.endsWith("\"") && it.length > 1) {
                    it.substring(1, it.length - 1)
                } else if (it.startsWith("'") && it.endsWith("'") && it.length > 1) {
                    it.substring(1, it.length - 1)
                } else {
                    LogUtils.e("Incorrect syntax in _displayAttribute")
                    ""
                }
            }
        }.map {
            // Any null piece becomes "" before the pieces are concatenated.
            it ?: ""
        }.joinToString(
            separator = ""
        )
    }
}
