/*
 * Holds a module's normal and selected icon images as bytes, but the setters accept Base64 text,
 * so JSON input is decoded into bytes as it is set. Empty text or text that decodes to nothing
 * leaves the icon null. Validation adds nothing beyond what the superclass reports.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.Base64;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.JsonObject;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true, value = {"valid", "jsonDataType"})
public class ModuleIconJson extends JsonObject {

	private static final long serialVersionUID = -1L;

	private byte[] normal = null;
	private byte[] selected = null;

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.MODULE_ICON;
	}

	/**
	 * @throws DataValidationException if mandatory fields are null
	 */
	@Override
	public void validate() throws DataValidationException {

		// Superclass failures are caught and rethrown as a new exception that names this object.
		final List<String> missingFields = new ArrayList<String>();
		try {
			super.validate();
		} catch (DataValidationException e) {
			missingFields.addAll(e.getMissingFields());
		}

		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	@Override
	public String toString() {
		return "";
	}

	// Null or empty input returns null without logging. A decode that yields null or zero bytes is
	// logged and also returns null, so a field is never set to an empty array.
	private static byte[] toBytes(final String data) {
		if (TextUtils.isEmpty(data)) {
			return null;
		}
		final byte[] bytes = Base64.decode(data);
		if (bytes != null && bytes.length != 0) {
			return bytes;
		} else {
			LogUtils.e("Unable to decode Base64 icon data: " + data);
			return null;
		}
	}

	/**
	 * @return the normal icon
	 */
	public byte[] getNormal() {
		return normal;
	}

	/**
	 * @return the selected icon
	 */
	public byte[] getSelected() {
		return selected;
	}

	/**
	 * @param normal the normal icon to set
	 */
	public void setNormal(final String normal) {
		// The setter's String parameter is what makes the decoding happen during deserialization,
		// even though the getter returns bytes.
		this.normal = toBytes(normal);
	}

	/**
	 * @param selected the selected icon to set
	 */
	public void setSelected(final String selected) {
		this.selected = toBytes(selected);
	}

}
