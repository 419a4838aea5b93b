/*
 * Holds one named configuration parameter with a string value, an optional user account and an
 * application id. validate() first collects whatever fields the superclass reports as missing,
 * then adds "name" when the name is empty or when its value fails the format rule for that name.
 * It throws a single DataValidationException listing every problem. Only three parameter names
 * have a format rule, and every other name passes with any value.
 */
package com.welvavex.unity.json.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.json.SimpleJsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Unknown input properties are skipped, and "valid" and "jsonDataType" are neither read nor
 * written, so the value of getJsonDataType never appears in the JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true, value = {"valid", "jsonDataType"})
public class GlobalParameterJson extends SimpleJsonObject {

	private static final long serialVersionUID = -1L;

	private String name = null;
	private String val = null;
	private AbstractModel userAccount;
	private Long application = null;

	@Override
	public IJsonObject.JsonDataType getJsonDataType() {
		return IJsonObject.JsonDataType.GLOBAL_PARAMETER;
	}

	/**
	 * @throws DataValidationException if mandatory fields are null
	 */
	@Override
	public void validate() throws DataValidationException {

		final List<String> missingFields = new ArrayList<String>();
		try {
			// A superclass failure is caught and merged rather than rethrown, so one exception
			// reports the inherited problems and this class's problems together.
			super.validate();
		} catch (DataValidationException e) {
			missingFields.addAll(e.getMissingFields());
		}

		if (TextUtils.isEmpty(name)) {
			missingFields.add("name");
		}
		// A value that fails its format rule is reported under "name", not "val". An empty name
		// adds "name" only once, because this check is skipped for it.
		if (!TextUtils.isEmpty(name) && !isValidFormat(name, val)) {
			missingFields.add("name");
		}
		if (!missingFields.isEmpty()) {
			throw new DataValidationException(this, missingFields);
		}
	}

	/**
	 * Validate known global parameter values.
	 *
	 * @param name typically GlobalParameter.name
	 * @param val typically GlobalParameter.val
	 * @return true if valid or not a known parameter
	 */
	private static boolean isValidFormat(final String name, final String val) {
		// Names without a rule fall through unchanged, so "Foo" with a null value returns true.
		boolean valid = true;
		if ("GPS_EnableGPSTracking".equals(name)) {
			// Lower-casing with a fixed locale accepts "TRUE" or "False" as well as "true". A null
			// value stays null and is rejected.
			final String lcVal = val == null ? null : val.toLowerCase(Locale.ENGLISH);
			if (!"true".equals(lcVal) && !"false".equals(lcVal)) {
				LogUtils.e("GlobalParameter.val = '" + val + "' is not a valid Boolean for '" + name + "'");
				valid = false;
			}
		} else if ("GPS_TrackingInterval".equals(name)) {
			try {
				// Integer.parseInt throws NumberFormatException for null as well as for text, so
				// null, "" and "1.5" fail while "15" passes.
				Integer.parseInt(val);
			} catch (NumberFormatException e) {
				LogUtils.e("GlobalParameter.val = '" + val + "' is not a valid int for '" + name + "'", e);
				valid = false;
			}
		} else if ("Map.Initial Extent".equals(name)) {
			// This branch returns directly and leaves the logging to isValidInitialExtent.
			return isValidInitialExtent(val);
		}
		return valid;
	}

	public static boolean isValidInitialExtent(final String val) {
		// The pattern needs four signed decimals. The first two are joined by a comma with
		// optional spaces, the second and third by exactly one whitespace character, and the last
		// two by a comma with no space after it. For example, "1.5, -2 3,4" matches and "1,2,3,4"
		// does not.
		String regexMapExtent = "([+-]?\\d+(\\.\\d+)?)\\s*,\\s*([+-]?\\d+(\\.\\d+)?)\\s([+-]?\\d+(\\.\\d+)?)\\s*,[+-]?\\d+(\\.\\d+)?";
		// Null is rejected before matching because Pattern.matches cannot take null. The match
		// must cover the whole string.
		if (val == null || !Pattern.matches(regexMapExtent, val)) {
			LogUtils.w("Unexpected value for initial extent global parameter: [" + val + "] didn't match regex: " + regexMapExtent);
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return LogUtils.toStringWithValidId(getId(), name);
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(final String name) {
		this.name = name;
	}

	/**
	 * @return the val
	 */
	public String getVal() {
		return val;
	}

	/**
	 * @param val the val to set
	 */
	public void setVal(final String val) {
		this.val = val;
	}

	/**
	 * Not Required
	 * @return the userAccount
	 */
	public AbstractModel getUserAccount() {
		return userAccount;
	}

	/**
	 * Not Required
	 * @param userAccount the userAccount to set
	 */
	public void setUserAccount(final AbstractModel userAccount) {
		this.userAccount = userAccount;
	}

	/**
	 * @return the application
	 */
	public Long getApplication() {
		return application;
	}

	/**
	 * @param application the application to set
	 */
	public void setApplication(final Long application) {
		this.application = application;
	}

}
