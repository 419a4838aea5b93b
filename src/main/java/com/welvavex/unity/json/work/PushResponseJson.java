package com.welvavex.unity.json.work;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A push response object deserialized from JSON.
 * 
 */
@SuppressWarnings("checkstyle:MissingStateAttributeJavadocs")
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType", "addressIdMap", "formIdMap" })
public class PushResponseJson extends JsonObject {

    private static final long serialVersionUID = -1L;

    /*
     * The following fields are used to deserialize the JSON representation of a
     * push response object.
     */
    private Long oldId = null;
    private Long id = null;
    private Integer status = null;
    private String externalId = null;
    // The ID maps are excluded by the class-level ignore list. They reach JSON only as "addresses"
    // and "forms", through the JsonNode accessors below.
    private Map<Long, Long> addressIdMap = new HashMap<>();
    private Map<Long, Long> formIdMap = new HashMap<>();
    private Map<Long, Long> audits = new HashMap<>();

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.PUSH_RESPONSE;
    }

    @Override
    public void validate() throws DataValidationException {
        List<String> missingFields = new ArrayList<>();
        // Missing fields from the superclass are collected rather than rethrown, so a single
        // exception lists every missing field at once.
        try {
            super.validate();
        }
        catch (DataValidationException e) {
            missingFields.addAll(e.getMissingFields());
        }

        // An oldId alone is enough. Without one, id must be present and non-negative, so id = -3
        // with no oldId reports "id" as missing.
        if (oldId == null && (id == null || id < 0)) {
            missingFields.add("id");
        }
        if (status == null) {
            missingFields.add("status");
        }

        if (missingFields.isEmpty() == false) {
            throw new DataValidationException(this, missingFields);
        }
    }

    @Override
    public String toString() {
        // With an oldId, the old, current and external IDs are all logged. Without any ID, -1 is
        // logged in place of the id.
        if (oldId != null) {
            return LogUtils.toString(oldId, id, externalId);
        }
        else if (id != null) {
            return LogUtils.toStringWithValidId(id, externalId);
        }
        else {
            return LogUtils.toStringWithValidId(-1L, externalId);
        }
    }

    /*
     * Basic getter and setters for the fields.
     */
    public Long getOldId() {
        return oldId;
    }

    // The parameter is a primitive, so this setter cannot clear oldId back to null; only the
    // initial value is null.
    public void setOldId(long oldId) {
        this.oldId = oldId;
    }

    public Long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getExternalId() {
        return externalId;
    }

    public void setExternalId(String externalId) {
        this.externalId = externalId;
    }

    public Map<Long, Long> getAudits() {
        return audits;
    }

    // keyAs makes Jackson convert the string keys of the JSON object into Long keys.
    @JsonDeserialize(keyAs = Long.class, contentAs = Long.class)
    public void setAudits(Map<Long, Long> audits) {
        this.audits = audits;
    }

    /*
     * Map of old address IDs to new address IDs; not serialized directly.
     */
    public Map<Long, Long> getAddressIdMap() {
        return addressIdMap;
    }

    public JsonNode getAddresses() {
        /*
         * Build a map with string keys so the generated JSON object has string
         * keys rather than numbers.
         */
        Map<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<Long, Long> entry : addressIdMap.entrySet()) {
            // JSON object keys are strings, so the Long key -5 is written as "-5". setAddresses
            // parses it back with Long.parseLong.
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        try {
            return JsonUtils.generateJsonNode(values);
        }
        catch (IOException e) {
            LogUtils.e("Unexpected IOException writing JSON for push response addresses", e);
            // Callers get null rather than an exception if the JSON cannot be generated.
            return null;
        }
    }

    /*
     * Simple setter for JSON deserialization, build up addressIdMap from the
     * JsonNode representation of the address IDs, the JsonNode has string keys.
     */
    public void setAddresses(JsonNode addressesJsonNode) {
        // The map is replaced before any parsing, so each call discards earlier mappings. Null or
        // JSON null input leaves an empty map, never null.
        addressIdMap = new HashMap<Long, Long>();
        /*
         * Nothing to parse, no error
         */
        if (addressesJsonNode == null || addressesJsonNode.isNull()) {
            return;
        }
        Iterator<String> it = addressesJsonNode.fieldNames();
        long oldAddressId;
        while (it.hasNext()) {
            String entryKey = it.next();
            if (TextUtils.isEmpty(entryKey)) {
                LogUtils.e("Ignoring empty address ID field in PushResponseJson.addresses");
                continue;
            }
            try {
                // Accepts signed integers such as "-12". Keys like "1.5", " 3" or out-of-range
                // values throw and are skipped.
                oldAddressId = Long.parseLong(entryKey);
            }
            catch (NumberFormatException e) {
                LogUtils.e("Ignoring non-numeric address ID field '" + entryKey
                        + "' in PushResponseJson.addresses");
                continue;
            }
            /*
             * Only negative old address IDs are mapped; others are skipped
             * silently.
             */
            if (oldAddressId >= 0) {
                continue;
            }
            /*
             * Don't overwrite an existing mapping; keep the first one and
             * continue with the remaining entries.
             */
            if (addressIdMap.containsKey(oldAddressId)) {
                LogUtils.e("Ignoring duplicate old address ID " + oldAddressId
                        + " in PushResponseJson.addresses (already mapped to "
                        + addressIdMap.get(oldAddressId) + ")");
                continue;
            }

            /*
             * The new address ID must be a non-negative number, otherwise there
             * is nothing to store.
             */
            JsonNode valueNode = addressesJsonNode.get(entryKey);
            // A fractional number also passes isNumber, and longValue then keeps only its integral
            // part, so 12.9 is stored as 12.
            if (valueNode == null || valueNode.isNull() || valueNode.isNumber() == false) {
                LogUtils.e("Ignoring non-numeric new address ID '" + valueNode + "' for old address ID "
                        + oldAddressId + " in PushResponseJson.addresses");
                continue;
            }
            long newAddressId = valueNode.longValue();
            if (newAddressId < 0) {
                LogUtils.e("Ignoring negative new address ID " + newAddressId + " for old address ID "
                        + oldAddressId + " in PushResponseJson.addresses");
                continue;
            }
            /*
             * Similar to checking for a duplicate old address ID, also check
             * for a duplicate new address ID.
             */
            Long previousOldAddressId = null;
            // Linear scan of the values, so each entry costs O(n) and the whole parse O(n²). The
            // first entry in field order keeps a new ID; later claimants are dropped.
            for (Map.Entry<Long, Long> entry : addressIdMap.entrySet()) {
                long tempNewAddressId = entry.getValue();
                if (newAddressId == tempNewAddressId) {
                    previousOldAddressId = entry.getKey();
                    break;
                }
            }
            /*
             * Ignore a new address ID that is already mapped from a different
             * old address ID.
             */
            if (previousOldAddressId != null) {
                LogUtils.e("Ignoring duplicate new address ID " + newAddressId + " for old address ID "
                        + oldAddressId + " in PushResponseJson.addresses (already mapped to "
                        + previousOldAddressId + ")");
                continue;
            }
            /*
             * Now having done all the checks, if the mapping is the identity
             * (old ID equals new ID), ignore this mapping, it has no effect.
             */
            if (oldAddressId == newAddressId) {
                LogUtils.e("Ignoring old address ID = new address ID " + newAddressId
                        + " in PushResponseJson.addresses");
                continue;
            }

            addressIdMap.put(oldAddressId, newAddressId);
        }
    }

    /*
     * Map of old form IDs to new form IDs; not serialized directly.
     */
    public Map<Long, Long> getFormIdMap() {
        return formIdMap;
    }

    public JsonNode getForms() {
        /*
         * Build a map with string keys so the generated JSON object has string
         * keys rather than numbers.
         */
        Map<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<Long, Long> entry : formIdMap.entrySet()) {
            // Keys are written as strings, as in getAddresses, so setForms can read them back.
            values.put(String.valueOf(entry.getKey()), entry.getValue());
        }

        try {
            return JsonUtils.generateJsonNode(values);
        }
        catch (IOException e) {
            LogUtils.e("Unexpected IOException writing JSON for push response forms", e);
            // Returns null on a generation failure, the same as getAddresses.
            return null;
        }
    }

    /*
     * Simple setter for JSON deserialization, build up formIdMap from the
     * JsonNode representation of the form IDs, the JsonNode has string keys.
     */
    public void setForms(JsonNode formsJsonNode) {
        // Same rules as setAddresses: reset first, then keep only negative old IDs that map to a
        // unique non-negative new ID, first entry winning.
        formIdMap = new HashMap<Long, Long>();
        /*
         * Nothing to parse, no error
         */
        if (formsJsonNode == null || formsJsonNode.isNull()) {
            return;
        }
        Iterator<String> it = formsJsonNode.fieldNames();
        long oldFormId;
        while (it.hasNext()) {
            String entryKey = it.next();
            if (TextUtils.isEmpty(entryKey)) {
                LogUtils.e("Ignoring empty form ID field in PushResponseJson.forms");
                continue;
            }
            try {
                oldFormId = Long.parseLong(entryKey);
            }
            catch (NumberFormatException e) {
                LogUtils.e("Ignoring non-numeric form ID field '" + entryKey
                        + "' in PushResponseJson.forms");
                continue;
            }
            /*
             * Only negative old form IDs are mapped; others are skipped
             * silently.
             */
            if (oldFormId >= 0) {
                continue;
            }
            /*
             * Don't overwrite an existing mapping; keep the first one and
             * continue with the remaining entries.
             */
            if (formIdMap.containsKey(oldFormId)) {
                LogUtils.e("Ignoring duplicate old form ID " + oldFormId
                        + " in PushResponseJson.forms (already mapped to "
                        + formIdMap.get(oldFormId) + ")");
                continue;
            }

            /*
             * The new form ID must be a non-negative number, otherwise there is
             * nothing to store.
             */
            JsonNode valueNode = formsJsonNode.get(entryKey);
            // A fractional number passes this check too, and longValue truncates it, so 7.5
            // becomes 7.
            if (valueNode == null || valueNode.isNull() || valueNode.isNumber() == false) {
                LogUtils.e("Ignoring non-numeric new form ID '" + valueNode + "' for old form ID "
                        + oldFormId + " in PushResponseJson.forms");
                continue;
            }
            long newFormId = valueNode.longValue();
            if (newFormId < 0) {
                LogUtils.e("Ignoring negative new form ID " + newFormId + " for old form ID "
                        + oldFormId + " in PushResponseJson.forms");
                continue;
            }
            /*
             * Similar to checking for a duplicate old form ID, also check for a
             * duplicate new form ID.
             */
            Long previousOldFormId = null;
            // First-seen wins for new IDs as well, at O(n) per entry.
            for (Map.Entry<Long, Long> entry : formIdMap.entrySet()) {
                long tempNewFormId = entry.getValue();
                if (newFormId == tempNewFormId) {
                    previousOldFormId = entry.getKey();
                    break;
                }
            }
            /*
             * Ignore a new form ID that is already mapped from a different old
             * form ID.
             */
            if (previousOldFormId != null) {
                LogUtils.e("Ignoring duplicate new form ID " + newFormId + " for old form ID "
                        + oldFormId + " in PushResponseJson.forms (already mapped to "
                        + previousOldFormId + ")");
                continue;
            }
            /*
             * Now having done all the checks, if the mapping is the identity
             * (old ID equals new ID), ignore this mapping, it has no effect.
             */
            if (oldFormId == newFormId) {
                LogUtils.e("Ignoring old form ID = new form ID " + newFormId + " in PushResponseJson.forms");
                continue;
            }

            formIdMap.put(oldFormId, newFormId);
        }
    }

}
