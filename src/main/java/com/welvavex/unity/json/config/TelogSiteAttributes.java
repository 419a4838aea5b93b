/*
 * Holds a list of site attribute definitions that Jackson fills from a JSON stream using the
 * shared object mapper.
 */
package com.welvavex.unity.json.config;

import com.welvavex.common.util.LogUtils;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class TelogSiteAttributes {

	private List<TelogSiteAttributeDefinition> telogSiteAttributeDefinitionList;

	/**
	 * @return the telogSiteAttributeDefinitionList
	 */
	public List<TelogSiteAttributeDefinition> getTelogSiteAttributeDefinitionList() {
		return telogSiteAttributeDefinitionList;
	}

	/**
	 * @param telogSiteAttrDefList
	 *            the telogSiteAttributeDefinitionList to set
	 */
	public void setTelogSiteAttributeDefinitionList(final List<TelogSiteAttributeDefinition> telogSiteAttrDefList) {
		this.telogSiteAttributeDefinitionList = telogSiteAttrDefList;
	}

	/**
	 * On an IOException the error is logged and an empty holder is returned, so callers get a null
	 * list rather than an exception.
	 */
	public static TelogSiteAttributes fromStream(final InputStream inputStream) {
		try {
			return JsonUtils.getSharedObjectMapper().readValue(inputStream, TelogSiteAttributes.class);
		} catch (IOException e) {
			LogUtils.e("Error parsing embedded attachment config file.", e);
			return new TelogSiteAttributes();
		}
	}
}
