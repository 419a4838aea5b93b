package com.welvavex.unity.script;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FormDetail;
import com.welvavex.unity.data.PhotoAttachmentInfo;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.forms.CustomFieldPage;
import com.welvavex.unity.forms.FormManager;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.config.Script;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.script.json.OnAttributeChangedScriptResult;
import com.welvavex.unity.script.json.ScriptAttributeDefinition;
import com.welvavex.unity.script.json.ScriptData;
import com.welvavex.unity.script.json.ScriptResult;
import com.welvavex.unity.script.json.scriptchain.Result;
import com.welvavex.unity.util.Pair;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.Transform;

import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class FormScripting
{
	private final ScriptUtils scriptUtils;

	private static FormScripting instance;

	/**
	* @return the instance
	*/
	public static FormScripting getInstance()
	{
		// runScript(String, FeatureDetail, ...) is static and goes through this. setInstance must
		// have been called first.
		return instance;
	}

	/**
	* @param instance the instance to set
	*/
	public static void setInstance(final FormScripting instance)
	{
		FormScripting.instance = instance;
	}

	public FormScripting(final ScriptUtils scriptUtils)
	{
		this.scriptUtils = scriptUtils;
	}

	/**
	 * The script is dropped in as the right-hand side of "rawResult = ...;", so it must be a
	 * single expression, not a statement list. %1$s must be a complete statement that defines
	 * "data". Both are format arguments, so a '%' inside the script or the data is copied as is. A
	 * literal '%' added to this template itself would have to be written as '%%'.
	 */
	private static final String JAVASCRIPT_WRAPPER = ""
		+ "%1$s"
		+ "var rawResult;"
		+ "var log = function(msg) { UnityClient.log(msg); };"
		+ "try {"
		+ "  rawResult = %2$s;"
		+ " } catch (e) { "
		+ " rawResult = {"
		+ "    result: \"error\","
		+ "    data: e.message"
		+ "   };"
		+ "}"
		+ " var jsonResult = (typeof rawResult == \"string\")? rawResult : JSON.stringify(rawResult);"
		+ "if (typeof UnityClient.callback !== 'undefined') {"
		+ "   try {"
		+ "     UnityClient.callback(jsonResult);"
		+ "  } finally {"
		+ "     if (typeof UnityClientInternal !== 'undefined' && typeof UnityClientInternal.scriptComplete !== 'undefined') {"
		+ "       UnityClientInternal.scriptComplete()"
		+ "     }"
		+ "  }"
		+ "}else { (function() { return jsonResult; })(); }";

	public void runScript(final String script, final ScriptUiCallback scriptUiCallback,
		final FormDetail form, final DomainItem workOrder, final AddressData workOrderAddress,
		final DomainItem parentWorkOrder, final AddressData parentWorkOrderAddress, final List<AssetDetail> assets)
	{
		final ScriptCallback callback = new ScriptCallback()
		{
			@Override
			public void callback(final String result)
			{
				final ScriptResult scriptResult = ScriptResult.parseJson(result);
				// TODO find a better way than using the static FormManager caches
				FormManager.scriptAssetCache.clear();
				FormManager.scriptAssetWithAttributesCache.clear();
				scriptUiCallback.onScriptResult(scriptResult);
			}
		};
		try
		{
			runScript(form, workOrder, workOrderAddress,
				parentWorkOrder, parentWorkOrderAddress, assets, script, callback);
		}
		catch (final ParseException e)
		{
			// When the data cannot be built the script never runs. scriptUiCallback then receives
			// an error result, and the asset caches are cleared.
			LogUtils.e("Unexpected ParseException running script: " + e.getMessage(), e);
			callback.callback("{\"result\":\"error\",\"data\":\"Script data could not be built\"}");
		}
	}

	/**
	 * Convert the given form data to javascript object representation and run the script.
	 *
	 * Note, the script is run on the UI thread.
	 *
	 * @param script The script to run.
	 * @param listener The listener to use for the result.
	 * @param form The form detail.
	 * @param changedAttribute The changed attribute.
	 */
   public void runOnAttributeChangeScript(final String script, final OnAttributeChangedScriptListener listener, final FeatureDetail form,
      final String changedAttribute)
   {
      ScriptData scriptData = createScriptData(form, changedAttribute);

      runOnAttributeChangeScript(script, listener, scriptData);
   }

   public void runOnAttributeChangeScript(final String script, final OnAttributeChangedScriptListener listener, final ScriptData scriptData)
   {
		final ScriptCallback callback = new ScriptCallback()
		{
			@Override
			public void callback(final String resultJson)
			{
				try
				{
   				if (LogUtils.isLoggable(Log.VERBOSE))
   				{
   					LogUtils.v(resultJson);
   				}

					final JsonFactory jsonFactory = new JsonFactory();
					final JsonParser jsonParser = jsonFactory.createJsonParser(resultJson);
					final OnAttributeChangedScriptResult result = JsonUtils.getSharedObjectMapper().reader().readValue(jsonParser, OnAttributeChangedScriptResult.class);
					listener.onScriptResult(result);
				}
				catch (final IOException ioe)
				{
					LogUtils.e(ioe.getMessage(), ioe);

					// Avoids logging the raw JSON twice when it was already logged at verbose
					// level above.
					if (!LogUtils.isLoggable(Log.VERBOSE))
					{
						LogUtils.e(resultJson);
					}

					Platform.getInstance().showToast(R.string.script_chain_script_error, Toast.LENGTH_SHORT);
				}
			}
		};

      runScript(scriptData, script, callback);
   }

	/**
	 * Convert the given data to javascript object representation and run the script.
	 *
	 * Note, the script is run on the UI thread.
	 *
	 * @param scriptData The data to include in the script.
	 * @param script The script to run.
	 * @param callback The callback to use for the result.
	 */
	public void runScript(final ScriptData scriptData, final String script, final ScriptCallback callback)
	{
		try
		{
			final String scriptDataJson = JsonUtils.getSharedObjectMapper().writer().writeValueAsString(scriptData);

			final String wrappedScript =
				String.format(JAVASCRIPT_WRAPPER,
					"var data = " + scriptDataJson + ";",
					script);

			if (LogUtils.isLoggable(Log.VERBOSE))
			{
				LogUtils.v(wrappedScript);
			}

			// The JSON and the wrapper are built on the calling thread, and only the execution is
			// posted to the UI thread. The callback fires whenever the engine returns.
			Platform.getInstance().runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					scriptUtils.runJavascript(wrappedScript, callback);
				}
			});
		}
		catch (final IOException e)
		{
			LogUtils.e("Unexpected IOException running script: " + e.getMessage(), e);
		}
	}

	/**
	 * Run the scripts associated with the given script chain object, only executing
	 * scripts which are set to execute before or after the device updates the server
	 * with the results of the form. The extras will be passed in the sticky event so
	 * context-specific operations can be performed to continue the processing flow.
	 *
	 * @param scriptChain The script chain object to run.
	 * @param featureDetail The feature to pass to the script chain (same as on form completion)
	 * @param executeBefore If true execute only the scripts flagged as execute before the form is updated. If false only execute only the scripts flagged as execute after the form is updated.
	 * @param extras Extra information to pass along with the sticky event.
	 * @param trigger The action which activated the script chain or {@code null} when triggered by natural update of form or object.
	 */
	public void runScriptChain(ScriptChain scriptChain, final FeatureDetail featureDetail, final boolean executeBefore,
		final Bundle extras, final ActionData trigger)
	{
		// A shallow chain is reloaded by id so that getScripts() yields the scripts with their
		// content.
		if (scriptChain.isShallow())
		{
			scriptChain = ScriptChain.deepLoad(scriptChain.getId());
		}

		for (final Script script : scriptChain.getScripts())
		{
			// Each matching script gets its own ScriptData, so setting trigger fields never leaks
			// between scripts. Each script posts its own sticky Result.
			final boolean executeScript = script.isExecuteBefore() == executeBefore;
			if (executeScript)
			{
				final ScriptData scriptData = createScriptData(featureDetail, null);
				if (trigger != null) {
					scriptData.setTriggerActionDescription(trigger.getDescription());
					scriptData.setTriggerActionId(trigger.getId());
				}

				final ScriptCallback callback = new ScriptCallback()
				{
					@Override
					public void callback(final String resultJson)
					{
						LogUtils.i("Script chain execution complete.");
						if (LogUtils.isLoggable(Log.VERBOSE))
						{
							LogUtils.v(resultJson);
						}

						final JsonFactory jsonFactory = new JsonFactory();
						try (JsonParser jsonParser = jsonFactory.createJsonParser(resultJson))
						{
							// USE_LONG_FOR_INTS makes every JSON integer a Long rather than an
							// Integer. Ids above the int range therefore keep their value, and all
							// integers compare as the same type.
							final Result result = JsonUtils.createTmpObjectMapper()
								.configure(DeserializationFeature.USE_LONG_FOR_INTS, true)
								.reader().readValue(jsonParser, Result.class);

							// Extras and the feature are not part of the script's JSON. They are
							// attached after parsing so that sticky subscribers can continue the
							// flow.
							result.setExtras(extras);

							result.setFeatureDetail(featureDetail);

							// We use sticky events so that any listener which is available now, or becomes available
							// later can process the result.
							EventBus.getDefault().postSticky(result);
						}
						catch (final Exception ioe)
						{
							LogUtils.e(ioe.getMessage(), ioe);

							if (!LogUtils.isLoggable(Log.VERBOSE))
							{
								LogUtils.e(resultJson);
							}

							Platform.getInstance().showToast(R.string.script_chain_script_error, Toast.LENGTH_SHORT);
						}
					}
				};
				runScript(scriptData, script.getContent(), callback);
			}
		}
	}

	private static final Transform<PhotoAttachmentInfo, AttachmentData> attachmentDataTransform =
		new Transform<PhotoAttachmentInfo, AttachmentData>()
		{
			@Override
			public AttachmentData transform(final PhotoAttachmentInfo arg)
			{
				return arg.getAttachmentData();
			}
		};

	/**
	 * Create a ScriptData object from the given custom forms data.
	 *
	 * @param form The form detail.
	 * @param changedAttribute The changed attribute, or {@code null} if not called due to changing an attribute.
	 * @return The ScriptData object.
	 */
	public static ScriptData createScriptData(final FeatureDetail form, final String changedAttribute)
	{
		final List<AttachmentData> attachments = attachmentDataTransform.map(form.getAttachments(), new ArrayList<AttachmentData>());
		final List<AttachmentData> signatures = attachmentDataTransform.map(form.getSignatures(), new ArrayList<AttachmentData>());

		final Long id;
		final Long parentId;
		final Long linkedDomainItemId;
		final List<CustomFieldPage> pages;
		final Map<String, CustomFieldData> attributes;
		Map<String, Object> assetValues = null;

		if (form instanceof AssetDetail)
		{
			// we have single AssetDetail object
			final AssetDetail assetDetail = (AssetDetail) form;
			// The asset must exist in the work data. Its work order type supplies the form
			// definition for pages and attributes.
			final DomainItem assetData = WorkData.queryAsset(assetDetail.getId());
			assetData.getWorkOrderTypeId();
			final WorkOrderTypeData wotd = ConfigData.getWorkOrderType(assetData.getWorkOrderTypeId());
			final FormDefinitionData fooFormDefinition = ConfigData.getFormDefinition(wotd.getFormDefinitionId());

			pages = BaseFormHelper.makePages(fooFormDefinition, wotd.getId());
			attributes = BaseFormHelper.getAttributesMapFromAssetData(fooFormDefinition, assetData);

			if (pages.size() > 0)
			{
				assetValues = new HashMap<String, Object>();
				for (CustomFieldPage customFieldPage : form.getPages())
				{
					for (String fieldName : customFieldPage.getFieldNames())
					{
						CustomFieldData customFieldData = form.getAttributes().get(fieldName);
						assetValues.put(fieldName, customFieldData.getAttributeDefinition().getBaseAbstractType().toUnescapedValue(customFieldData));
					}
				}
			}
			else
			{
				LogUtils.w("Asset had no pages, expected exactly one. Child work order: " + assetData.getId());
			}
		}
		else
		{
			pages = form.getPages();
			attributes = form.getAttributes();
		}

		// Only assets and domain items expose an id to scripts. For other features the "id" key is
		// omitted.
		if (form instanceof AssetDetail || form instanceof DomainItemDetail)
		{
			id = form.getId();
		}
		else
		{
			id = null;
		}

		// The parent id comes from the relationship table and is set only for assets.
		if (form instanceof AssetDetail)
		{
			parentId = DomainItemRelationship.getParentId(form.getId());
		}
		else
		{
			parentId = null;
		}

		// get only for FormDetail object
		if (form instanceof FormDetail)
		{
			linkedDomainItemId = ((FormDetail) form).getLinkedWorkOrderId();
		}
		else
		{
			linkedDomainItemId = null;
		}

		String mapLayerUrl = null;
		// mapLayerUrl stays null when the feature has no feature info.
		if(form.getFeatureInfo() != null)
		{
			mapLayerUrl = form.getFeatureInfo().getMapLayer().getLayerUrl();
		}
		return createScriptData(pages, attributes, attachments,
			signatures, id, parentId, linkedDomainItemId, mapLayerUrl, changedAttribute);
	}

	public static ScriptData createScriptData(final Map<String, CustomFieldData> attributes)
	{
		return createScriptData(attributes, false);
	}

	public static ScriptData createScriptData(final Map<String, CustomFieldData> attributes, final boolean parentOnly)
	{
		// A single synthetic page. There are no attachments or ids, and mapLayerUrl is null.
		final List<CustomFieldPage> pages = BaseFormHelper.makeSinglePage(attributes.values(), parentOnly);
		return createScriptData(pages, attributes, null, null, null, null, null, null, null);
	}

	/**
	 * Create a ScriptData object from the given custom forms data.
	 *
	 * @param pages The form pages to use.
	 * @param attributes The values of the form.
	 * @param attachments The attachments for the form.
	 * @param signatures The signatures for the form.
	 * @param id The feature ID.
	 * @param parentId The parent ID, or {@code null} if there is none.
	 * @param linkedWorkOrderId The work order ID, or {@code null} if not a form.
	 * @param mapLayerUrl The URL of the map layer used in the form.
	 * @param changedAttribute The changed attribute, or {@code null} if not called due to changing an attribute.
	 * @return The ScriptData object.
	 */
	public static ScriptData createScriptData(final List<CustomFieldPage> pages, final Map<String, CustomFieldData> attributes,
		final List<AttachmentData> attachments, final List<AttachmentData> signatures,
		final Long id, final Long parentId, final Long linkedWorkOrderId, final String mapLayerUrl, final String changedAttribute)
	{
		final ScriptData scriptData = new ScriptData();
		scriptData.setChangedAttribute(changedAttribute);

		// TODO clean this boilerplate up
		scriptData.setCurrentUserId(State.getInstance().getCurrentUserId());
		scriptData.setCurrentAppId(State.getInstance().getCurrentModuleId());

		final List<Map<String, ScriptAttributeDefinition>> formDefinition = new ArrayList<Map<String, ScriptAttributeDefinition>>();
		// Insertion order is kept. Fields appear in page order, followed by id, parent and
		// mapLayerUrl.
		final Map<String, Object> customFormValues = new LinkedHashMap<String, Object>();
		final Map<String, Map<Serializable, DomainValue>> domains = new HashMap<String, Map<Serializable, DomainValue>>();
		final Map<CategoryValue, CategoryValue> categoryValues = new HashMap<CategoryValue, CategoryValue>();
		final Map<Long, String> categories = new HashMap<Long, String>();

		scriptData.setDomains(domains);
		scriptData.setCategoryValues(categoryValues);
		scriptData.setCategories(categories);
		scriptData.setFormDefinition(formDefinition);
		scriptData.setCustomForm(customFormValues);
		scriptData.setAttachments(attachments);
		scriptData.setSignatures(signatures);
		scriptData.setLinkedDomainItemInternalId(linkedWorkOrderId);

		// Populate the data for the scripts.
		for(final CustomFieldPage page : pages)
		{
			final Map<String, ScriptAttributeDefinition> pageData = new HashMap<String, ScriptAttributeDefinition>();
			formDefinition.add(pageData);

			for (final String fieldName : page.getFieldNames())
			{
				// Install the field definition
				final CustomFieldData field = attributes.get(fieldName);
				// A field listed on a page but absent from attributes is left out of both
				// customForm and formDefinition.
				if (field == null)
				{
					// Skip fields without data
					continue;
				}

				// Asset fields: load the referenced assets into the script asset caches.
				if(field.getAttributeDefinition().getFieldType().equals(FieldType.FieldTypeAssets))
				{
					// For asset fields the value must be a Map of AssetSummary, or this cast
					// fails. A null map simply loads nothing.
					final Map<String, AssetSummary> tempAssetSummaryMap = (Map<String, AssetSummary>)field.getValue();
					if(tempAssetSummaryMap != null)
					{
						for (final AssetSummary assetSummary : tempAssetSummaryMap.values())
						{
							// Assets with a UID field are cached by URL together with the UID field name and value.
							if (assetSummary.getAttributes() != null)
							{
								final Pair<String, String> assetUidFieldNameAndValuePair = CommonUtil.getAssetUidFieldNameAndValueMap(assetSummary.getUrl(),
									assetSummary.getAttributes());
								if (assetUidFieldNameAndValuePair == null)
								{
									// The returned value is ignored. The call is made so that the
									// entry is in the cache when the script runs. The caches are
									// cleared again when the result of runScript(String,
									// ScriptUiCallback, ...) arrives.
									FormManager.scriptAssetCache.get(assetSummary.getUrl());
								}
								else
								{
									FormManager.scriptAssetWithAttributesCache.get(new Tuple(assetSummary.getUrl(),
										assetUidFieldNameAndValuePair.a, assetUidFieldNameAndValuePair.b));
								}
							}
							else
							{
								FormManager.scriptAssetCache.get(assetSummary.getUrl());
							}
						}
					}
				}


				final Object value = field.getAttributeDefinition().getBaseAbstractType().toUnescapedValue(field);
				customFormValues.put(fieldName, value);
				final String domainName = field.getAttributeDefinition().getReferenceDataTable();
				if (domainName != null)
				{
					// Domain names are collected first with null values. Duplicate names collapse
					// to one key, and the values are filled in by the loop below.
					domains.put(domainName, null);
				}
				// -1 means that the attribute has no map service.
				final long mapServiceId = field.getAttributeDefinition().getMapService() != null ? field.getAttributeDefinition().getMapService().getId() : -1;
				pageData.put(fieldName, new ScriptAttributeDefinition(field.getAttributeDefinition().getFieldType().toString(), domainName, field.getAttributeDefinition().getWeighting(), mapServiceId, field.getAttributeDefinition().getParent() == null ? null : field.getAttributeDefinition().getParent().getColumnName()));
			}
		}

		// "id", "parent" and "mapLayerUrl" are written after the page fields. They therefore
		// replace any form field with the same name. "mapLayerUrl" is always present, and is null
		// when there is no map layer.
		if (id != null)
		{
			// The feature ID.
			customFormValues.put("id", id);
		}

		if (parentId != null)
		{
			// The parent object ID.
			customFormValues.put("parent", parentId);
		}

		customFormValues.put("mapLayerUrl", mapLayerUrl);

		// Get the domains lists and populate the categories mappings
		final Set<Long> categoryValueIds = new HashSet<Long>();
		for (final Map.Entry<String, Map<Serializable, DomainValue>> entry : domains.entrySet())
		{
			// Every domain referenced by a field must be present in ConfigData.domainValues,
			// because the result is dereferenced without a check.
			final Map<Serializable, DomainValue> domainValueMap = ConfigData.domainValues.get(entry.getKey());

			for (final DomainValue domainValue : domainValueMap.values())
			{
				if(domainValue.getCategoryValue() != null)
				{
					categoryValueIds.add(domainValue.getCategoryValue().getId());
				}
			}

			// Replacing an entry's value during entrySet iteration does not structurally modify a
			// HashMap, so no ConcurrentModificationException is thrown.
			entry.setValue(domainValueMap);
		}
		for (final Long categoryValueId : categoryValueIds)
		{
			final CategoryValue value = ConfigData.categoryValues.get(categoryValueId);
			// Each category description is stored once per category id, however many values belong
			// to it.
			if(!categories.containsKey(value.getCategory().getId()))
			{
				categories.put(value.getCategory().getId(), ConfigData.categories.get(value.getCategory().getId()).getDescription());
			}
			categoryValues.put(value, value);
		}

		return scriptData;
	}

	/**
	 * Convert the given work order data to javascript object representation and
	 * invoke the given script.
	 *
	 * @param form may be {@code null}.
	 * @param script The script to run.
	 * @param callback The callback to use for the result.
	 */
	protected void runScript(final FormDetail form,
		final DomainItem workOrder, final AddressData workOrderAddress,
		final DomainItem parentWorkOrder, final AddressData parentWorkOrderAddress,
		final List<AssetDetail> assets, String script, final ScriptCallback callback) throws ParseException
	{
		// Accepts scripts given in "javascript:" URL form.
		final String prefix = "javascript:";
		if (script.startsWith(prefix))
		{
			script = script.substring(prefix.length(), script.length());
		}
		// One enclosing pair of parentheses is removed, so "(expr)" becomes "expr".
		if (script.startsWith("(") && script.endsWith(")") && isEnclosedByOuterParentheses(script))
		{
			script = script.substring(1, script.length() - 1);
		}

		final String jsData = toJavascriptObject(form, workOrder, workOrderAddress,
			parentWorkOrder, parentWorkOrderAddress, assets);

		final String wrappedScript =
			String.format(JAVASCRIPT_WRAPPER,
				jsData,
				script);
		// Unlike the ScriptData overload, this runs directly on the calling thread.
		scriptUtils.runJavascript(wrappedScript, callback);
	}

	/**
	 *
	 * Run the script specified in the custom field definitions.
	 *
	 * @param script The script to run.
	 * @param featureDetail The form or domain item to run the script for.
	 * @param callback The callback to use for the result.
	 * @param isCreate Whether the domain item is being created.
	 */
	public static void runScript(final String script, final FeatureDetail featureDetail, final ScriptUiCallback callback, final boolean isCreate)
	{
		final DomainItem domainItem;
		final AddressData domainItemAddress;
		final DomainItem parentDomainItem;
		final AddressData parentDomainItemAddress;

		// Populate the asset caches from the asset fields.
		if (featureDetail instanceof FormDetail || featureDetail instanceof DomainItemDetail)
		{
			for (final CustomFieldData customFieldData : featureDetail.getAttributes().values())
			{
				if (customFieldData.getAttributeDefinition().getFieldType().equals(FieldType.FieldTypeAssets))
				{
					final Map<String, AssetSummary> tempAssetSummaryMap = (Map<String, AssetSummary>)customFieldData.getValue();
					if (tempAssetSummaryMap != null)
					{
						for (final AssetSummary assetSummary : tempAssetSummaryMap.values())
						{
							// Assets with a UID field are cached by URL together with the UID field name and value.
							if (assetSummary.getAttributes() != null)
							{
								final Pair<String, String> assetUidFieldNameAndValuePair = CommonUtil.getAssetUidFieldNameAndValueMap(assetSummary.getUrl(),
									assetSummary.getAttributes());
								if (assetUidFieldNameAndValuePair == null)
								{
									FormManager.scriptAssetCache.get(assetSummary.getUrl());
								}
								else
								{
									FormManager.scriptAssetWithAttributesCache.get(new Tuple(assetSummary.getUrl(),
										assetUidFieldNameAndValuePair.a, assetUidFieldNameAndValuePair.b));
								}
							}
							else
							{
								FormManager.scriptAssetCache.get(assetSummary.getUrl());
							}
						}
					}
				}
			}
		}

		if (featureDetail instanceof FormDetail)
		{
			final FormDetail formDetail = (FormDetail) featureDetail;
			final long workorderId = formDetail.getLinkedWorkOrderId();
			final DomainItem queryWorkOrder = WorkData.queryWorkOrder(workorderId);

			final List<DomainItem> parents = DomainItem.findParents(workorderId);
			List<DomainItem> children;
			// With no parent, the linked work order is the domain item itself, with its own
			// address, and no assets are listed.
			if (parents.isEmpty())
			{
				domainItem = queryWorkOrder;
				if (domainItem != null)
				{
					parentDomainItem = null;
					parentDomainItemAddress = null;
					final long addressId = domainItem.getAddressId();
					domainItemAddress = WorkData.queryAddress(addressId, domainItem.getStatus());
				}
				else
				{
					parentDomainItem = null;
					parentDomainItemAddress = null;
					domainItemAddress = null;
				}
				children = new ArrayList<DomainItem>();
			}
			else
			{
				// With a parent, only the first parent is used. The linked work order is treated
				// as its child, and its assets are listed. The generated item shares the parent's
				// address.
				children = new ArrayList<DomainItem>();
				children.add(queryWorkOrder);
				parentDomainItem = parents.get(0);
				final long addressId = parentDomainItem.getAddressId();
				parentDomainItemAddress = WorkData.queryAddress(addressId, parentDomainItem.getStatus());
				domainItem = DomainItem.generateChildDomainItem(queryWorkOrder, parentDomainItem);
				domainItemAddress = parentDomainItemAddress;
			}

			// When no domain item can be built, the error is logged and the callback is never
			// called.
			if (domainItem == null)
			{
				LogUtils.e("Domain Item for " + featureDetail + " could not be created for scripting");
			}
			else
			{
				final List<AssetListItem> assetListItems = BaseFormHelper.getAssetListItems(children, State.getInstance().getCurrentModuleId());
				final List<AssetDetail> assetFeatures = BaseFormHelper.getInstance().getAssetDetails(assetListItems, State.getInstance().getCurrentModuleId());
				getInstance().runScript(script, callback, formDetail, domainItem, domainItemAddress, parentDomainItem, parentDomainItemAddress, assetFeatures);
			}
		}
		else if (featureDetail instanceof DomainItemDetail)
		{
			final long domainItemId = featureDetail.getId();
			final DomainItemDetail modifiedDomainItem = (DomainItemDetail)featureDetail;
			final List<DomainItem> children = DomainItem.findChildren(domainItemId);

			// Also include the children stored under the reserved placeholder parent ID.
			children.addAll(DomainItem.findChildren(-9223372036854775688L));

			final DomainItem tmpDomainItem;
			final AddressData tmpDomainItemAddress;
			// A new item is built from the detail alone. An existing item needs its stored record,
			// and yields null without it.
			if (isCreate)
			{
				tmpDomainItem = new DomainItem(modifiedDomainItem, State.getInstance().getCurrentUserId());
				tmpDomainItemAddress = BaseFormHelper.createWorkOrderAddressData(modifiedDomainItem);
			}
			else
			{
				// Use a point in time version with the updated field values.
				tmpDomainItem = getUpdatedDomainItemData(modifiedDomainItem, State.getInstance().getCurrentUserId());
				tmpDomainItemAddress = getUpdatedDomainItemAddressData(modifiedDomainItem);
			}

			if (tmpDomainItem == null)
			{
				LogUtils.e("Domain Item for " + featureDetail + " could not be created for scripting");
			}
			else
			{
				final List<AssetListItem> assetListItems =
					BaseFormHelper.getAssetListItems(children, State.getInstance().getCurrentModuleId());
				final List<AssetDetail> assetFeatures =
					BaseFormHelper.getInstance().getAssetDetails(assetListItems, State.getInstance().getCurrentModuleId());

				// Domain items have no form, so customForm is empty and no attachments or
				// signatures are set.
				getInstance().runScript(script, callback, null, tmpDomainItem, tmpDomainItemAddress, null, null, assetFeatures);
			}
		}
		else
		{
			throw new RuntimeException("Can't edit feature which is not a work order or form");
		}
	}

	private static DomainItem getUpdatedDomainItemData(final DomainItemDetail modifiedDomainItem, final long userId)
	{
		final long domainItemId = modifiedDomainItem.getId();
		final DomainItem oldDomainItemData = WorkData.queryWorkOrder(domainItemId);
		if (oldDomainItemData == null)
		{
			return null;
		}
		else
		{
			// The stored version is kept and lastUpdated is set to now, so the script sees the
			// edited values as a current record.
			final DomainItem newDomainItemData = new DomainItem(modifiedDomainItem, userId);
			newDomainItemData.setVersion(oldDomainItemData.getVersion());
			final Date lastUpdated = new Date();
			newDomainItemData.setLastUpdated(lastUpdated);
			return newDomainItemData;
		}
	}

	private static AddressData getUpdatedDomainItemAddressData(final DomainItemDetail modifiedDomainItem)
	{
		final long addressId = modifiedDomainItem.getAddressId();
		final AddressData oldAddressData = WorkData.queryAddress(addressId, modifiedDomainItem.getStatus());
		// Null when the item has no stored address. The script still runs, with a null address.
		if (oldAddressData == null)
		{
			return null;
		}
		else
		{
			return FormManager.updateAddressDataFromWorkOrderDetail(modifiedDomainItem, oldAddressData);
		}
	}

	/**
	 * Converts the work order information retrieved from the database into a javascript
	 * data object to be passed to the script.
	 * @param form may be {@code null}.
	 * @param workOrder
	 * @param workOrderAddress
	 * @param parentWorkOrder
	 * @param parentWorkOrderAddress
	 * @param assets
	 * @return the javascript code defining the data object
	 */
	protected String toJavascriptObject(final FormDetail form,
		final DomainItem workOrder, final AddressData workOrderAddress,
		final DomainItem parentWorkOrder, final AddressData parentWorkOrderAddress,
		final List<AssetDetail> assets) throws ParseException
	{
		// A null form yields an empty data.customForm.
		Collection<CustomFieldData> formAttributes = new ArrayList<CustomFieldData>();
		if (form != null)
		{
			formAttributes = form.getAttributes().values();
		}

		List<CustomFieldData> workOrderAttributes = new ArrayList<CustomFieldData>();
		Collection<AttributeDefinition> workOrderCustomFieldTypes = new ArrayList<AttributeDefinition>();
		if (workOrder != null)
		{
			FormDefinitionData workOrderFormDefinition;

			WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(workOrder.getWorkOrderTypeId());

			// With no work order type, the item's default form definition is used instead. With
			// neither, no attribute definitions are passed on.
			if(workOrderType == null)
			{
				LogUtils.i("Didn't find work order type id for scripting (probably creating a work order and type not yet selected): workOrder.getId(): " + workOrder.getId() + " typeId: " + workOrder.getWorkOrderTypeId());

				final Long formDefinitionId = workOrder.getDefaultFormDefinitionId();
				if(formDefinitionId != null)
				{
					workOrderFormDefinition = ConfigData.getFormDefinition(formDefinitionId);
				}
				else
				{
					workOrderFormDefinition = null;
					LogUtils.w("  Failed to find a work order form definition: " + workOrder.getId() + " typeId: " + workOrder.getWorkOrderTypeId() + " default: " + workOrder.getDefaultFormDefinitionId());
				}
			}
			else
			{
				workOrderFormDefinition = ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());
			}

			if (workOrderFormDefinition == null)
			{
				LogUtils.e("Work order form definition was not found");
			}
			else
			{
				workOrderCustomFieldTypes = BaseFormHelper.getAttributeDefinitionsForForm(workOrderFormDefinition);
			}

			workOrderAttributes = BaseFormHelper.getWorkOrderFormAttributes(workOrder,
				workOrderAddress, workOrderCustomFieldTypes);
		}


		final StringBuilder js = new StringBuilder();

		// Based on the work order values, build a javascript representation of these
		// values.
		js.append("var data = {};");
		js.append("data.customForm = {};");
		js.append("data.currentUserId = ").append(State.getInstance().getCurrentUserId()).append(";");
		js.append("data.currentAppId = ").append(State.getInstance().getCurrentModuleId()).append(";");

		js.append(toJavascriptObject("customForm", formAttributes));

		if (form != null)
		{
			if (form.getAttachments() != null)
			{
				js.append("data.attachments = ");
				try
				{
					js.append(JsonUtils.getSharedObjectMapper().writeValueAsString(
						attachmentDataTransform.map(form.getAttachments(), new ArrayList<AttachmentData>())));
				}
				catch (final JsonProcessingException e)
				{
					LogUtils.e("Failed to write attachment info", e);
					// On a serialisation failure an empty array is written, so the statement
					// remains valid JavaScript.
					js.append("[]");
				}
				js.append(";");
			}

			if (form.getSignatures() != null)
			{
				js.append("data.signatures = ");
				try
				{
					js.append(JsonUtils.getSharedObjectMapper().writeValueAsString(
						attachmentDataTransform.map(form.getSignatures(), new ArrayList<AttachmentData>())));
				}
				catch (final JsonProcessingException e)
				{
					LogUtils.e("Failed to write attachment info", e);
					js.append("[]");
				}
				js.append(";");
			}
		}

		// data.workOrder always exists, even with no work order, so scripts can read its
		// properties without checking.
		js.append("data.workOrder = {};");

		if(workOrder != null)
		{
			js.append("data.workOrder._internalId = ").append(workOrder.getId()).append(";");
		}

		js.append(toJavascriptObject("workOrder", workOrderAttributes));

		if (parentWorkOrder != null)
		{
			FormDefinitionData parentWorkOrderFormDefinitionData = null;
			final WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(parentWorkOrder.getWorkOrderTypeId());
			if (workOrderTypeData != null && workOrderTypeData.getFormDefinitionId() != null)
			{
				parentWorkOrderFormDefinitionData = ConfigData.getFormDefinition(workOrderTypeData.getFormDefinitionId());
			}

			// When the parent has no type or form definition, data.parentWorkOrder stays
			// undefined.
			if (parentWorkOrderFormDefinitionData == null)
			{
				LogUtils.e("Work order form definition was not found for work order: " + workOrder);
			}
			else
			{
				final Collection<AttributeDefinition> parentWorkOrderCustomFieldTypes =
					BaseFormHelper.getAttributeDefinitionsForForm(parentWorkOrderFormDefinitionData);

				final List<CustomFieldData> parentWorkOrderAttributes =
					BaseFormHelper.getWorkOrderFormAttributes(parentWorkOrder,
					parentWorkOrderAddress, parentWorkOrderCustomFieldTypes);

				js.append("data.parentWorkOrder = {};");
				js.append("data.parentWorkOrder._internalId = ").append(parentWorkOrder.getId()).append(";");
				js.append(toJavascriptObject("parentWorkOrder", parentWorkOrderAttributes));
			}
		}

		// Locale.ENGLISH keeps %d in ASCII digits. A locale with other native digits would
		// otherwise produce invalid JavaScript.
		js.append(String.format(Locale.ENGLISH, "data.listOfWorkOrderAssets = new Array(%d);", assets.size()));
		for (int i = 0; i < assets.size(); i++)
		{
			final AssetDetail asset = assets.get(i);

			js.append(String.format(Locale.ENGLISH,
				"data.listOfWorkOrderAssets[%d] = {};", i));

			final String objectName = String.format(Locale.ENGLISH, "listOfWorkOrderAssets[%d]", i);
			final Collection<CustomFieldData> assetAttributes = asset.getAttributes().values();

			final String displayType = asset.getDisplayType();
			// Display type and URL go inside double-quoted JavaScript string literals, so they are
			// escaped.
			js.append("data.").append(objectName).append(".__type = \"").append(ScriptUtils.escape(displayType)).append("\";");

			// Rewrite the asset URL to its UID form when the asset has a UID field.
			String assetUrl = asset.getRelatedItemId1();
			final Pair<String, String> assetUidFieldNameAndValuePair = CommonUtil.getAssetUidFieldNameAndValueMapCFD(asset.getRelatedItemId1(),
				asset.getAttributes());
			if (assetUidFieldNameAndValuePair != null)
			{
				assetUrl = toUidUrl(asset.getRelatedItemId1(), assetUidFieldNameAndValuePair.a, assetUidFieldNameAndValuePair.b);
			}

			js.append("data.").append(objectName).append(".__url = \"").append(ScriptUtils.escape(assetUrl)).append("\";");
			js.append(toJavascriptObject(objectName, assetAttributes));
		}

		return js.toString();
	}

	/**
	 * Adds the attribute name and the value to the resulting uid url.
	 * @param originalUrl original attribute link
	 * @param uidFieldName uid attribute name
	 * @param uidValue value of uid
	 * @return url in following syntax: ORIGINAL_LINK?UID_FIELD_NAME=UID_VALUE , ex. http://server.example/asset/100 => http://server.example/asset/100?id=1234
	 */
	private static String toUidUrl(final String originalUrl, final String uidFieldName, final String uidValue)
	{
		return originalUrl + "?" + uidFieldName + "=" + uidValue;
	}

	private static boolean isEnclosedByOuterParentheses(final String script)
	{
		int depth = 0;
		for (int i = 0; i < script.length() - 1; i++)
		{
			final char c = script.charAt(i);
			if (c == '(')
			{
				depth++;
			}
			else if (c == ')')
			{
				depth--;
			}
			if (depth == 0)
			{
				return false;
			}
		}
		return true;
	}

	private String toJavascriptObject(final String objectName, final Collection<CustomFieldData> attributes) throws ParseException
	{
		final StringBuilder js = new StringBuilder();

		// This is a checklist.
		final Set<String> addedPropertyNames = new HashSet<String>();

		for (final CustomFieldData customFieldData : attributes)
		{
			final String fieldName = customFieldData.getAttributeDefinition().getColumnName();

			// If we have a property name like 'asset.Condition', we need to initialize the object for the
			// script to not barf. The approach is to walk the fields by starting at the beginning, the
			// start of the string, pulling out everything up to the next period and appending that to
			// a 'field accumulator'. Each time we do that, we check if it's on a checklist (which starts empty).
			// If not on the list, we add it to the list, and and output the appropriate assignment into the script.
			// Otherwise nothing happens. We continue to do this until we run out of periods.
			int dotIndex = 0;
			// Searching starts at index 1, so a dot at index 0 never counts as a separator. For
			// "asset.Sub.Condition" this emits "data.X.asset = {};" and then "data.X.asset.Sub =
			// {};", and only after that assigns the value. Without these lines the final
			// assignment would throw a TypeError on an undefined parent.
			while ((dotIndex = fieldName.indexOf('.', dotIndex + 1)) != -1)
			{
				final String propertyName = fieldName.substring(0, dotIndex);
				if (addedPropertyNames.add(propertyName))
				{
					js.append(String.format("data.%1$s.%2$s = {};", objectName, propertyName));
				}
			}

			// No more periods in the field name, and everything's been chopped off and dealt with, except
			// for the 'field accumulator', that we send to output to the script as a property name itself along
			// with the property value.
			final String jsValue = customFieldData.getAttributeDefinition().getBaseAbstractType().
				toJavascriptLiteral(customFieldData);
			// The column name is written unquoted as a property path. Each dot-separated segment
			// must be a valid JavaScript identifier, or the whole wrapped script fails to parse.
			js.append(String.format("data.%1$s.%2$s = %3$s;", objectName, fieldName, jsValue));
		}

		return js.toString();
	}

	/**
	 * Give a javascript static data, return the same data in a form that the
	 * form solution can use.
	 *
	 * @param attributeDefinition The attribute definition in use.
	 * @param jsonValue The JSON representation of the attribute value.
	 * @return The custom field data object.
	 */
	public CustomFieldData toCustomFieldData(final AttributeDefinition attributeDefinition, final JsonNode jsonValue)
	{
		// Returns null when the JSON cannot be parsed, so callers must handle null.
		try
		{
			final Serializable value =
				attributeDefinition.getBaseAbstractType().toCustomFieldValue(attributeDefinition, jsonValue, false);

			return new CustomFieldData(attributeDefinition, value);
		}
		catch (final ParseException e)
		{
			LogUtils.e("ParseException parsing JSON result: " + e.getMessage(), e);
			return null;
		}
	}

	public static Serializable toSerializableValue(final AttributeDefinition attributeDefinition, final JsonNode jsonValue)
	{
		try
		{
			// Same conversion with the last argument true. It returns the raw value, or null on a
			// parse failure.
			return attributeDefinition.getBaseAbstractType().toCustomFieldValue(attributeDefinition, jsonValue, true);
		}
		catch (final ParseException e)
		{
			LogUtils.e("ParseException parsing JSON result: " + e.getMessage(), e);
			return null;
		}
	}
}
