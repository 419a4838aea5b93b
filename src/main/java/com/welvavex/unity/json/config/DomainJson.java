/*
 * A named domain with an ordered list of DomainValue entries; the setters keep each value's domain
 * name, and its sort order, in step with the domain. validate checks every value first and then
 * collects the domain's own missing fields into one exception. The order in which name and values
 * are set matters, as described at the setters.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;
import com.welvavex.unity.model.forms.DomainValue;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class DomainJson extends JsonObject {
    private static final long serialVersionUID = -1L;

    private String name = null;
    private List<DomainValue> domainValues = new ArrayList<>();

    @Override
    public IJsonObject.JsonDataType getJsonDataType() {
        return IJsonObject.JsonDataType.DOMAIN;
    }

    @Override
    public void validate() throws DataValidationException {

        // Each value is validated before the domain's own fields, so an exception from any value
        // leaves this method before name or the list are checked.
        if (domainValues != null) {
            for (DomainValue domainValue : domainValues) {
                domainValue.validate();
            }
        }

        List<String> missingFields = new ArrayList<String>();
        try {
            super.validate();
        } catch (DataValidationException e) {
            missingFields.addAll(e.getMissingFields());
        }
        if (TextUtils.isEmpty(this.name)) {
            missingFields.add("name");
        }
        // A null list counts as a missing field, but an empty list is only logged and still
        // passes.
        if (this.domainValues == null) {
            missingFields.add("domainValues");
        } else if (this.domainValues.isEmpty()) {
            LogUtils.e("missing fields - domainvalues" + this.toString());
        }
        if (!missingFields.isEmpty()) {
            throw new DataValidationException(this, missingFields);
        }
    }

    @Override
    public String toString() {
        // Always prints with -1 as the id, so only the name identifies the domain.
        return LogUtils.toStringWithValidId(-1L, this.name);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        // Renames every value already held; a null name leaves the values unchanged but still
        // clears the domain's name.
        if(this.domainValues != null && name != null){
            for (DomainValue dv : this.domainValues) {
                dv.setDomainName(name);
            }
        }
        this.name = name;
    }

    public List<DomainValue> getDomainValues() {
        return domainValues;
    }

    public void setDomainValues(List<DomainValue> domainValues) {
        // Values are stamped only when a name is already set, with sort orders 0, 1, 2 and so on
        // in list order. If the values arrive before the name, setName later updates their names
        // but never their sort orders.
        if(domainValues != null && this.name != null){
            int sortOrder = 0;
            for (DomainValue dv : domainValues) {
                dv.setDomainName(this.name);
                dv.setSortOrder(sortOrder++);
            }
        }
        this.domainValues = domainValues;
    }
}
