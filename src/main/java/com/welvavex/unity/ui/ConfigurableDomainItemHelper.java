/*
 * Builds the one-line text shown on a card for a domain item from a list of card properties. Each
 * property names one or more columns, and their values are filled into that property's localised
 * text. applyDomainItemPropertyText walks the properties in order and resolves every column
 * through parseColumnNameWithValue. It joins the property texts with a bullet, hands the combined
 * text to the list item's cached search text, and returns it as a HighlightedString with one
 * highlight range and an optional colour. parseColumnNameWithValue checks the special column names
 * before it falls back to the item's custom field values.
 */
package com.welvavex.unity.ui;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.data.BaseDomainItemListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.formdefinition.CardProperty;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.util.Tuple;

import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Stateless: every member is static and works only on the arguments passed in.
 */
public class ConfigurableDomainItemHelper {

    /**
     * Generates the string to display to the user
     *
     * @param searchable the object
     * @param cardPropertyList list
     * @return string
     */
    public static HighlightedString applyDomainItemPropertyText(final BaseDomainItemListItem searchable, final List<CardProperty> cardPropertyList, boolean showHighlighting) {
        final StringBuilder result = new StringBuilder();

        // Reset after each property to whether another one follows, so the bullet goes between
        // entries and never before the first one; it is added even when the following property's
        // text is null.
        boolean shouldPrependSeparator = false;

        // The range stays 0..0 unless a status column or the first non-null property text sets it.
        // Clearing showHighlighting afterwards keeps later properties from moving it.
        int startHighlight = 0;
        int endHighlight = 0;
        // Stays empty unless a statusWithMode column on a TELOG_RTU item supplies a category
        // colour.
        String textColor = "";
        for (final ListIterator<CardProperty> cardPropertyListIterator = cardPropertyList.listIterator(); cardPropertyListIterator.hasNext(); ) {
            final CardProperty cardProperty = cardPropertyListIterator.next();

            final ListIterator<Object> titlePropertyListIterator = cardProperty.getValues().listIterator();
            // Slots follow the order of the property's values list and become the format arguments
            // for getLocalisedText.
            final Object[] columnValues = new Object[cardProperty.getValues().size()];
            for (int i = 0; titlePropertyListIterator.hasNext(); i++) {

                // Values are cast to String, so a non-String entry throws ClassCastException.
                final String columnName = ((String) titlePropertyListIterator.next());
                // A column joined by a plus that lies outside quotes is treated as an expression,
                // using the pattern from DisplayFieldParser. Quoted parts are literals with all
                // single quotes removed, and other parts are resolved as columns. For example,
                // 'Site:'+siteName gives "Site:" and the site name joined by a space.
                if (columnName.contains("+")
                        && columnName.split(String.valueOf(DisplayFieldParser.INSTANCE.getMatchPlusNotInQuotes())).length  > 1) {
                    String[] parts = columnName.split(String.valueOf(DisplayFieldParser.INSTANCE.getMatchPlusNotInQuotes()));

                    final StringBuilder builder = new StringBuilder();
                    for (String x : parts) {
                        String display;
                        if (x.startsWith("'") && x.endsWith("'")) {
                            display = x.replace("'", "");
                        } else {
                            display = parseColumnNameWithValue(x, searchable, cardProperty, i).toString();
                        }
                        builder.append(display);
                        builder.append(" ");
                    }
                    // Trim drops the trailing space left after the last part.
                    columnValues[i] = builder.toString().trim();
                } else {
                    columnValues[i] = parseColumnNameWithValue(columnName, searchable, cardProperty, i);
                    // On TELOG_RTU items the status column also sets the text colour. If
                    // highlighting is still pending, endHighlight becomes the length of the status
                    // value and startHighlight stays 0.
                    if (columnName.equals("statusWithMode")
                            && ConfigData.getWorkOrderTypeSource(searchable.getDomainItem().getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.TELOG_RTU) {
                        final DomainValue statusAttributeValue = searchable.getDomainItem().getProperty(columnName);
                        if (statusAttributeValue != null) {
                            textColor = statusAttributeValue.getCategoryValue().getColour();
                            if (showHighlighting) {
                                endHighlight = (columnValues[i] != null ? columnValues[i].toString().length() : 0);
                                showHighlighting = false;
                            }
                        }
                    }
                }

            }

            final String result2 = cardProperty.getLocalisedText(columnValues);
            if (shouldPrependSeparator) {
                result.append(" \u2022 ");
            }
            shouldPrependSeparator = cardPropertyListIterator.hasNext();
            if (result2 != null) {
                // The first non-null property text takes the highlight. startHighlight is its
                // offset in result, after any separator, or 0 when result is still empty.
                // endHighlight holds the text's length rather than an offset.
                if (showHighlighting) {
                    if (!result.toString().isEmpty()) {
                        startHighlight = result.length();
                    }
                    endHighlight = result2.length();
                    showHighlighting = false;
                }
            }

            // A null property text contributes nothing, but any separator already added stays.
            result.append(result2 != null ? result2 : "");

        }

        searchable.appendCachedSearchText(result.toString());
        return new HighlightedString(result.toString(), startHighlight, endHighlight, textColor);
    }

    /**
     * Returns "" when a field is missing. The special names are tested before the generic lookup,
     * so a custom field called assetCount, or siteName on TELOG_RTU items, is never reached
     * through the fallback.
     */
    private static Object parseColumnNameWithValue(String columnName, BaseDomainItemListItem searchable, CardProperty cardProperty, int i) {
        Object result = "";
        // The form's display attribute expression is parsed against the item, using the attribute
        // definitions of the item's own form definition.
        if (columnName.equals("_displayAttribute")) {
            String displayAttribute = searchable.getFormDefinition().getDisplayAttribute();
            DomainItem item = searchable.getDomainItem();
            Long formDefinitionIdForDomainItem = item.getFormDefinitionIdForDomainItem();
            Map<String, AttributeDefinition> attributeDefiniiton = ConfigData.getAttributeDefinitionMap(formDefinitionIdForDomainItem);
            result = DisplayFieldParser.parse(displayAttribute, item, attributeDefiniiton);
        } else if (columnName.startsWith("_relatedItems.")) {  //_relatedItems.<attribute.name>
            String columnName2 = columnName.split("\\.")[1];
            final CustomFieldData customFieldData = searchable.get(columnName2);
            if (customFieldData != null) {
                final Integer relatedItemCount = searchable.getDomainItem().getRelatedItemCounts().get(customFieldData.getAttributeDefinition().getId());
                result = String.valueOf((relatedItemCount == null ? 0 : relatedItemCount));
            }
        } else if (columnName.startsWith("_relatedItems")) { // _relatedItems

            StringBuilder relatedItemsStringBuilder = new StringBuilder();
            Map<Long, Integer> m = searchable.getDomainItem().getRelatedItemCounts();
            // The cache is keyed by the form definition id together with the counts map, and
            // yields pairs of an attribute definition and its count.
            final List<Tuple<AttributeDefinition, Integer, Void>> l = ConfigData.attributeDefinitionsFindByIdCache.get(new Tuple<Long, Map<Long, Integer>, Void>(searchable.getFormDefinition().getId(), m));
            if (!l.isEmpty()) {
                // Produces text such as "Pumps 2, Valves 0", with a comma only between entries; an
                // empty list gives "".
                for (int j = 0; j < l.size(); j++) {
                    Tuple<AttributeDefinition, Integer, Void> t = l.get(j);
                    AttributeDefinition ad = t.a;
                    int c = t.b;
                    relatedItemsStringBuilder.append(ad.getAliasName()).append(" ").append(c);
                    if (j != l.size() - 1) {
                        relatedItemsStringBuilder.append(", ");
                    }
                }
            }
            result = relatedItemsStringBuilder.toString();
        } else if (columnName.equals("assetCount")) {
            // A null count becomes the string "0"; otherwise the count object itself is returned.
            result = (searchable.getDomainItem().getAssetCount() == null ? "0" : searchable.getDomainItem().getAssetCount());
        } else if (columnName.equals("siteName")
                && ConfigData.getWorkOrderTypeSource(searchable.getDomainItem().getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.TELOG_RTU) {
            // Defaults to the localised "unassigned" text and uses the external id of the first
            // child when the item has any children.
            String siteName = Platform.getInstance().getString(R.string.unassigned);
            List<DomainItem> children = DomainItem.findChildren(searchable.getDomainItem().getId());
            if (children != null && !children.isEmpty()) {
                siteName = children.get(0).getExternalId();
            }
            result = siteName;
        } else {
            // Only address columns keep two segments: "address.city.x" becomes "address.city",
            // while "priority.name" becomes "priority".
            String[] params = columnName.split("\\.", 3);

            if (params[0].equals("address") && params.length > 1) {
                columnName = params[0] + "." + params[1];
            } else {
                columnName = params[0];
            }

            // get the value for the column and format it
            final CustomFieldData customFieldData = searchable.get(columnName);
            if (customFieldData != null) {
                // Date keys return the raw value, unformatted, for the localised text to place. A
                // null value leaves "".
                if (!TextUtils.isEmpty(cardProperty.getKey()) && (cardProperty.getKey().equals("single_field_date_only")
                        || cardProperty.getKey().equals("single_field_date"))) {
                    if (customFieldData.getValue() != null)//check for not null, as html date field can be not null even when there is no date
                    {
                        result = customFieldData.getValue();
                    }

                } else {
                    // The basic display string is computed first. The installation_time key
                    // replaces it with the full display string.
                    String propertyStringValue = customFieldData.getAttributeDefinition().getBaseAbstractType().getBasicDisplayString(
                            customFieldData.getAttributeDefinition(), customFieldData.getValue());

                    if ("installation_time".equals(cardProperty.getKey())) {
                        propertyStringValue = customFieldData.getAttributeDefinition().getBaseAbstractType().getDisplayString(
                                customFieldData.getAttributeDefinition(), customFieldData.getValue());
                    }
                    // A null display string is logged and replaced by "" so the card never shows
                    // "null".
                    if (propertyStringValue == null) {
                        LogUtils.d("propertyStringValue is null for " + columnName);
                        propertyStringValue = "";
                    }

                    result = propertyStringValue;
                }
            } else {
                LogUtils.w("unable to find column to display on card: " + columnName);
            }
        }

        return result;
    }

    /**
     * Immutable result holding the card text, the highlight bounds computed above, and a colour
     * that may be empty.
     */
    public static class HighlightedString {

        private final String rawString;
        private final int startHighlight;
        private final int endHighlight;
        private final String textColor;

        public HighlightedString(final String rawString, final int startHighlight, final int endHighlight, final String textColor) {
            this.rawString = rawString;
            this.startHighlight = startHighlight;
            this.endHighlight = endHighlight;
            this.textColor = textColor;
        }

        public String getRawString() {
            return rawString;
        }

        public int getStartHighlight() {
            return startHighlight;
        }

        public int getEndHighlight() {
            return endHighlight;
        }

        public String getTextColor() {
            return textColor;
        }
    }

}
