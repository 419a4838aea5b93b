/*
 * Values come only from deserialisation, as there are no setters; unknown properties are ignored,
 * and so are "valid" and "jsonDataType".
 */
package com.welvavex.unity.json.arcgis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.unity.json.JsonObject;

/**
 * The "documentInfo" of a map service definition: its title and author, both optional.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = { "valid", "jsonDataType" })
public class DocumentInfoJson extends JsonObject
{
    private static final long serialVersionUID = 1L;

    // The JSON names are capitalised, so each field is bound to its exact key here.
    @JsonProperty("Title")
    private String _title;
    @JsonProperty("Author")
    private String _author;

    // Constant tag, kept out of the JSON by the class annotation.
    @Override
    public IJsonObject.JsonDataType getJsonDataType()
    {
        return IJsonObject.JsonDataType.ARCGIS_DOCUMENT_INFO;
    }

    public String getTitle()
    {
        return _title;
    }

    public String getAuthor()
    {
        return _author;
    }
}
