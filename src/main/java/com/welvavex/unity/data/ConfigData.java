/*
 * Keeps the app's configuration data in SQLite tables and serves it from static in-memory caches.
 * It reads that data through small query helpers and writes configuration downloaded as JSON trees
 * (modules, work order types, actions, forms, feature layers, user groups, domain values) back
 * into the tables. Most methods take a tempDb flag that picks the temp database or the live one,
 * though several insert steps write to the temp database directly. Bulk inserts first walk a JSON
 * tree into one of the private Bulk*InsertData accumulators, dropping items already seen by id or
 * equals. Each table is then written with bulkInsert calls chained by &&, so the first failure
 * stops the tables after it. Reads go either through Cache/LoadableCache fields or through
 * hand-built static maps filled lazily; clearCache resets both kinds, and clearUserLevelConfig
 * also deletes the table rows.
 */
package com.welvavex.unity.data;

import android.content.ContentValues;

import android.util.Log;
import com.google.common.collect.Multimap;
import com.welvavex.common.db.CommonConfigTable;
import com.welvavex.common.db.CommonDatabaseHelper;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.KeyGen;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.model.global.OrganisationSsoConfig;
import com.welvavex.common.model.location.ConnectionType;
import com.welvavex.common.model.location.CorrectionType;
import com.welvavex.common.model.location.Device;
import com.welvavex.common.model.location.NtripServer;
import com.welvavex.common.model.location.NtripSource;
import com.welvavex.common.model.location.PositioningConfig;
import com.welvavex.common.model.location.PositioningConfigDevice;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.sql.config.CWCustomField;
import com.welvavex.unity.cityworks.sql.config.CWEntity;
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplate;
import com.welvavex.unity.cityworks.sql.config.CWInspectionTemplateEntityType;
import com.welvavex.unity.cityworks.sql.config.CWModule;
import com.welvavex.unity.cityworks.sql.config.CWServiceRequestTemplate;
import com.welvavex.unity.cityworks.sql.config.CWWOTemplateBase;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.ActionFormDefinitionData;
import com.welvavex.unity.db.config.ActionGroupData;
import com.welvavex.unity.db.config.AttributeDisplayGroupData;
import com.welvavex.unity.db.config.BasemapDefinitionData;
import com.welvavex.unity.db.config.CodedDomainValueData;
import com.welvavex.unity.db.config.FeatureLayerDefinitionData;
import com.welvavex.unity.db.config.FieldDefinitionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.ModuleIconData;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;
import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.UserModuleData;
import com.welvavex.unity.db.config.UserPreferenceData;
import com.welvavex.unity.db.config.WorkOrderStatusData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData.Name;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.WorkOrderTypeStatusActionData;
import com.welvavex.unity.db.config.sql.ActionFormDefinitionTable;
import com.welvavex.unity.db.config.sql.ActionGroupTable;
import com.welvavex.unity.db.config.sql.ActionRequiredChildStatusTable;
import com.welvavex.unity.db.config.sql.ActionTable;
import com.welvavex.unity.db.config.sql.ActionTable.ActionColumn;
import com.welvavex.unity.db.config.sql.AssetType;
import com.welvavex.unity.db.config.sql.AttributeDisplayGroupTable;
import com.welvavex.unity.db.config.sql.CodedDomainValueTable;
import com.welvavex.unity.db.config.sql.DomainValueTable;
import com.welvavex.unity.db.config.sql.FeatureLayerDefinitionTable;
import com.welvavex.unity.db.config.sql.FieldDefinitionTable;
import com.welvavex.unity.db.config.sql.FormDefinitionTable;
import com.welvavex.unity.db.config.sql.FormDefinitionTable.FormDefinitionColumn;
import com.welvavex.unity.db.config.sql.GlobalParameterTable;
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable;
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable.MapLayerSelectionColumn;
import com.welvavex.unity.db.config.sql.MapLayerTable;
import com.welvavex.unity.db.config.sql.MapLayerTable.MapLayerColumn;
import com.welvavex.unity.db.config.sql.MapServiceTable;
import com.welvavex.unity.db.config.sql.ModuleIconTable;
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable;
import com.welvavex.unity.db.config.sql.ModuleWorkOrderTypeTable.ModuleWorkOrderTypeColumn;
import com.welvavex.unity.db.config.sql.OnlineBasemapDefinitionTable;
import com.welvavex.unity.db.config.sql.OnlineBasemapDefinitionTable.OnlineBasemapDefinitionColumn;
import com.welvavex.unity.db.config.sql.RelationshipTable;
import com.welvavex.unity.db.config.sql.RelationshipTable.RelationshipColumn;
import com.welvavex.unity.db.config.sql.UserModuleTable;
import com.welvavex.unity.db.config.sql.UserModuleTable.UserModuleColumn;
import com.welvavex.unity.db.config.sql.UserPreferenceTable;
import com.welvavex.unity.db.config.sql.UserPreferenceTable.UserPreferenceColumn;
import com.welvavex.unity.db.config.sql.UserTable;
import com.welvavex.unity.db.config.sql.UserTable.UserColumn;
import com.welvavex.unity.db.config.sql.WorkOrderStatusGroupTable;
import com.welvavex.unity.db.config.sql.WorkOrderStatusTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeStatusActionTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable.WorkOrderTypeColumn;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.arcgis.CodedValue;
import com.welvavex.unity.json.arcgis.DocumentInfoJson;
import com.welvavex.unity.json.arcgis.Domain;
import com.welvavex.unity.json.arcgis.ExtentJson;
import com.welvavex.unity.json.arcgis.FeatureLayerDefinitionJson;
import com.welvavex.unity.json.arcgis.FeatureSubtypeJson;
import com.welvavex.unity.json.arcgis.Field;
import com.welvavex.unity.json.arcgis.TiledMapDefinitionJson;
import com.welvavex.unity.json.config.ActionJson;
import com.welvavex.unity.json.config.AttributeDisplayGroupJson;
import com.welvavex.unity.json.config.DomainJson;
import com.welvavex.unity.json.config.FormDefinitionJson;
import com.welvavex.unity.json.config.GlobalParameterJson;
import com.welvavex.unity.json.config.ModuleIconJson;
import com.welvavex.unity.json.config.OrganisationalUnit;
import com.welvavex.unity.json.config.RelationshipJson;
import com.welvavex.unity.json.config.UserGroup;
import com.welvavex.unity.json.config.WorkOrderStatusJson;
import com.welvavex.unity.json.config.WorkOrderTypeJson;
import com.welvavex.unity.model.common.ActionRole;
import com.welvavex.unity.model.common.Action_UserGroup;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.DomainItemClassificationAction;
import com.welvavex.unity.model.common.DomainItemClassificationRole;
import com.welvavex.unity.model.common.IdentityProvider;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.MapService;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.common.ModuleWebMapConfig;
import com.welvavex.unity.model.common.Module_DomainItemClassification;
import com.welvavex.unity.model.common.UnitySubscriptions;
import com.welvavex.unity.model.common.UserAccount_IdentityProvider;
import com.welvavex.unity.model.common.UserAccount_LicensedFeature;
import com.welvavex.unity.model.common.UserAccount_OrganisationalUnit;
import com.welvavex.unity.model.common.UserAccount_UserGroup;
import com.welvavex.unity.model.common.WorkordertypeDefaultAction;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.config.Script;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.model.config.UnityConfigSync;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.Category;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.model.userrole.Role;
import com.welvavex.unity.model.userrole.UserRole;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.FileErrorCode;
import com.welvavex.util.android.data.VersionNumber;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.util.StringUtils;
import org.sqlite.database.SQLException;

/**
 * Has no instance state: every field, method and nested class is static, so the caches and maps
 * below are shared by all callers in the process.
 */
public class ConfigData {

	/**
	 * Lock used only by getMobileStatusGroups to build groupStatusMap once under double-checked
	 * locking.
	 */
	private static final Object syncObject = new Object();

	/**
	 * clearCache calls clear() on every entry of this list, so a Cache is only reset by clearCache
	 * if it is in here.
	 */
	protected static final List<Cache> caches = new ArrayList<>();

	/**
	 * The tables clearUserLevelConfig empties in both temp and live mode; live mode adds further
	 * user and sync tables on top. A new config table listed here is wiped on every config reset
	 * of either database.
	 */
	public static final CommonConfigTable CONFIG_TABLES[] = new CommonConfigTable[] {
		ActionTable.TABLE,
		ActionFormDefinitionTable.TABLE,
		ActionGroupTable.TABLE,
		ActionRequiredChildStatusTable.TABLE,
		AttributeDefinition.TABLE,
		AttributeDisplayGroupTable.TABLE,
		Category.TABLE,
		CategoryValue.TABLE,
		CodedDomainValueTable.TABLE,
		DomainValueTable.TABLE,
		FeatureLayerDefinitionTable.TABLE,
		FieldDefinitionTable.TABLE,
		FormDefinitionTable.TABLE,
		GlobalParameterTable.TABLE,
		MapLayerTable.TABLE,
		MapServiceTable.TABLE,
		Module.TABLE,
		ModuleIconTable.TABLE,
		MapLayerSelectionTable.TABLE,
		OnlineBasemapDefinitionTable.TABLE,
		ConnectionType.TABLE,
		PositioningConfig.TABLE,
		NtripServer.TABLE,
		NtripSource.TABLE,
		CorrectionType.TABLE,
		ScriptChain.TABLE,
		Script.TABLE,

		UserModuleTable.TABLE,
		ModuleWorkOrderTypeTable.TABLE,
		RelationshipTable.TABLE,
		WorkOrderStatusTable.TABLE,
		WorkOrderStatusGroupTable.TABLE,
		WorkOrderTypeTable.TABLE,
		WorkOrderTypeStatusActionTable.TABLE,

		OrganisationalUnit.TABLE,
		DomainItemClassification.TABLE,
		Module_DomainItemClassification.TABLE,

		UserGroup.TABLE,
		UserAccount_UserGroup.TABLE,
		Action_UserGroup.TABLE,
		DomainItemTypeMapLayer.TABLE ,
		DomainItemClassificationAction.TABLE,
	    UserRole.TABLE,
		ActionRole.TABLE, DomainItemClassificationRole.getTABLE(), WorkordertypeDefaultAction.getTABLE(),
		ModuleWebMapConfig.getTABLE()
		
	};

	/**
	 * Only the positioning tables; each of them also appears in CONFIG_TABLES.
	 */
	public static final CommonConfigTable POSITIONING_CONFIG_TABLES[] = { ConnectionType.TABLE, PositioningConfig.TABLE, NtripServer.TABLE,
			NtripSource.TABLE, CorrectionType.TABLE };

	/**
	 * The tables that hold web map layer data; each of them also appears in CONFIG_TABLES.
	 */
	public static final CommonConfigTable[] WEBMAP_SYNC_TABLES = { FeatureLayerDefinitionTable.TABLE,
			FieldDefinitionTable.TABLE,
			MapLayerTable.TABLE,
			MapServiceTable.TABLE,
			MapLayerSelectionTable.TABLE,
			OnlineBasemapDefinitionTable.TABLE };

	/**
	 * Nested as user id, then module id (-1 for no module), then preference name. A null value is
	 * the placeholder loadUserPreferences stores when a prefix matched nothing. Built on demand by
	 * getOrInitPreferenceMap and insertOrUpdateUserPreference, and set back to null by clearCache.
	 */
	private static Map<Long, Map<Long, Map<String, UserPreferenceData>>> sUserPreferenceMap = null;

	/**
	 * Maps work order status id to its mobile group name. It is volatile so that
	 * getMobileStatusGroups' unlocked first read sees either null or a fully built map.
	 */
	private static volatile Map<Long,Name> groupStatusMap = null;

	/**
	 * Nested as feature layer URL, then field name, giving coded domain values without duplicates;
	 * filled lazily by getCodedDomainValues.
	 */
	private static Map<String, Map<String, List<CodedDomainValueData>>> sCodedDomainValueMap = null;

	/**
	 * Same keys as sCodedDomainValueMap, but the values come from a layer's subtypes JSON and are
	 * filled by getCodedDomainSubtypes.
	 */
	private static Map<String, Map<String, List<CodedDomainValueData>>> sCodedDomainValueSubTypeMap = null;

	/**
	 * Nested as form definition id, then work order type id, giving the filtered display groups
	 * built by getAttributeDisplayGroupsByFormDefinitionId.
	 */
	private static Map<Long, Map<Long, List<AttributeDisplayGroupData>>> sAttributeDisplayGroupMap = null;

	/**
	 * Nested as work order type id, then from-status id, giving the actions available in that
	 * state; filled by getActionsByWorkOrderTypeIdAndWorkOrderStatusId.
	 */
	private static Map<Long, Map<Long, List<ActionData>>> sActionMap = null;

	/**
	 * For an action id k, the form definitions linked to it. The form ids are collected into a
	 * HashSet first, so a form linked twice is loaded once and the list order is not the database
	 * order.
	 */
	public static final Cache<Long, ArrayList<FormDefinitionData>> actionFormDefinitions =
			new LoadableCache<Long, ArrayList<FormDefinitionData>>(k -> {
		
				List<ActionFormDefinitionData> actionFormDefinitions = queryActionFormDefinitionsByActionId(false, k);
				Set<Long> formDefinitionIds = new HashSet<>();
				for (ActionFormDefinitionData actionFormDefinition : actionFormDefinitions) {
					long formDefinitionId = actionFormDefinition.getFormDefinitionId();
					formDefinitionIds.add(formDefinitionId);
				}

				ArrayList<FormDefinitionData> result = new ArrayList<>();
				for (long formDefinitionId : formDefinitionIds) {
					// Goes through the formDefinitions cache, so this list holds the same
					// FormDefinitionData objects other callers get.
					FormDefinitionData formDefinition = getFormDefinition(formDefinitionId);
					result.add(formDefinition);
				}
				return result;
			});

	/**
	 * For a form definition id k, its attribute definitions keyed by column name, deep-loaded, in
	 * the iteration order of the id map that AttributeDefinition returns.
	 */
	public static final Cache<Long, Map<String, AttributeDefinition>> formDefinitionAttributeDefinitions = new LoadableCache<Long, Map<String, AttributeDefinition>>(
			k -> {
		
				Map<String, AttributeDefinition> result = new LinkedHashMap<>();

				Map<Long, AttributeDefinition> attributeDefinitions = AttributeDefinition.findMapByFormDefinitionId(false, k);
				AttributeDefinition.deepLoad(attributeDefinitions);

				for (Map.Entry<Long, AttributeDefinition> entry : attributeDefinitions.entrySet()) {
					AttributeDefinition attributeDefinition = entry.getValue();
					String columnName = attributeDefinition.getColumnName();

					// When two attributes of one form share a column name, the later one replaces
					// the earlier and only one is kept.
					result.put(columnName, entry.getValue());
				}

				return result;
			}, 5);

	/**
	 * The key is a tuple of form definition id and a map from attribute definition id to a related
	 * item count. The value is one (definition, count) tuple per map entry, in the map's entry
	 * order. It is an anonymous Cache subclass that overrides load rather than a LoadableCache.
	 */
	public static final Cache<Tuple<Long, Map<Long, Integer>, Void>, List<Tuple<AttributeDefinition, Integer, Void>>> attributeDefinitionsFindByIdCache = new Cache<Tuple<Long, Map<Long, Integer>, Void>, List<Tuple<AttributeDefinition, Integer, Void>>>() {
 
		@Override
		protected List<Tuple<AttributeDefinition, Integer, Void>> load(Tuple<Long, Map<Long, Integer>, Void> relatedItemsTuple) {
			List<Tuple<AttributeDefinition, Integer, Void>> attributeDefinitionTupleList = new ArrayList<>();
			long formDefinitionId = relatedItemsTuple.a;
			Map<Long, Integer> relatedItemCountsMap = relatedItemsTuple.b;
			for (Map.Entry<Long, Integer> entry : relatedItemCountsMap.entrySet()) {
				Tuple<AttributeDefinition, Integer, Void> tuple = new Tuple<AttributeDefinition, Integer, Void>();
				long attributeDefinitionId = entry.getKey();
				int relatedItemCount = entry.getValue();
				tuple.a = AttributeDefinition.findById(false, formDefinitionId, attributeDefinitionId);
				tuple.b = relatedItemCount;
				attributeDefinitionTupleList.add(tuple);
			}
			return attributeDefinitionTupleList;
		}
	};
	/**
	 * Reads straight from the live database with no cache and no deepLoad, unlike
	 * formDefinitionAttributeDefinitions.
	 */
	public static final Collection<AttributeDefinition> queryAttributeDefinitionsForFormDefinition(long formDefinitionId) {
		Map<Long, AttributeDefinition> attributeDefinitions = AttributeDefinition.findMapByFormDefinitionId(false, formDefinitionId);
		return attributeDefinitions.values();
	}

	/**
	 * Sorts a work order type into a DomainItemSource by testing the flags in a fixed order: Telog
	 * site, Telog RTU, Leak Alert, then any of the three Cityworks kinds. The first match wins,
	 * and a missing type or one with no flag gives UNITY. For example, a type flagged both as
	 * Telog site and as Cityworks inspection comes back as TELOG_SITE.
	 */
	private final static Cache<Long, BaseDomainItem.DomainItemSource> workOrderTypeSource = new LoadableCache<>(k -> {
		WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(k);
		BaseDomainItem.DomainItemSource domainItemSource = BaseDomainItem.DomainItemSource.UNITY;
			if (workOrderTypeData != null) {
				if(workOrderTypeData.isTelogSiteWorkorderType()) {
					domainItemSource = BaseDomainItem.DomainItemSource.TELOG_SITE;
				} else if(workOrderTypeData.isTelogRTUWorkOrderType()) {
					domainItemSource = BaseDomainItem.DomainItemSource.TELOG_RTU;
				} else if(workOrderTypeData.isLeakAlertWorkorderType()) {
					domainItemSource = BaseDomainItem.DomainItemSource.LEAK_ALERT;
				} else if (workOrderTypeData.isCityworksInspectionDomainItemType() ||
						workOrderTypeData.isCityworksWorkorderDomainItemType() ||
						workOrderTypeData.isCityworksServiceRequestDomainItemType()){
					domainItemSource = BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY;
				}
		}
		return domainItemSource;
	});
	
	/**
	 * Action id to its group rows from the live database.
	 */
	public static final Cache<Long, List<ActionGroupData>> actionGroups = new LoadableCache<>(k -> {
		
			return queryActionGroupsByActionId(false, k);
		});

	/**
	 * Action id to its required child status group rows from the live database.
	 */
	public static final Cache<Long, List<ActionGroupData>> actionRequiredChildStatusGroups = new LoadableCache<>(k -> {
		
			return queryActionRequiredChildStatusGroupsByActionId(false, k);
		});
	
	/**
	 * Category by id from the live database.
	 */
	public static final Cache<Long, Category> categories = new LoadableCache<Long, Category>(k -> {
	
				return Category.TABLE.findById(false, k);
			});

	/**
	 * Category value by id from the live database; queryDomainValues uses it to replace each
	 * domain value's category value.
	 */
	public static final Cache<Long, CategoryValue> categoryValues = new LoadableCache<Long, CategoryValue>(k -> {

				return CategoryValue.TABLE.findById(false, k);
			});

	/**
	 * Domain name to its values keyed by value id, built by queryDomainValues against the live
	 * database.
	 */
	public static final Cache<String, Map<Serializable, DomainValue>> domainValues = new LoadableCache<String, Map<Serializable, DomainValue>>(k -> {
				return queryDomainValues(false, k);
			});

	/**
	 * Form definition id to its row in the live database; getFormDefinition and the form-related
	 * caches read through it.
	 */
	public static final Cache<Long, FormDefinitionData> formDefinitions = new LoadableCache<>(k -> {
	
				return queryFormDefinition(false, k);
			});

	/**
	 * Feature layer URL to its field definitions with duplicates removed. Each field is checked
	 * with result.contains, which uses equals, so the first copy keeps its position and later
	 * copies are only logged.
	 */
	public static final Cache<String, List<FieldDefinitionData>> urlFieldDefinitions = new LoadableCache<>(k -> {
					
				List<FieldDefinitionData> result = new ArrayList<>();
				List<FieldDefinitionData> fieldDefinitions = queryFieldDefinitionsByFeatureLayerUrl(false, k);
				for (FieldDefinitionData fieldDefinition : fieldDefinitions) {
					if (result.contains(fieldDefinition)) {
						LogUtils.d("Ignoring duplicate FieldDefinitionData " + fieldDefinition + " in DB");
						continue;
					}
					result.add(fieldDefinition);
				}
				return result;
	
			});

	/**
	 * Keyed by user id. The list is empty unless shouldShowTelogModules finds an RM role for that
	 * user when the value is first loaded.
	 */
	private final static Cache<Long, List<WorkOrderTypeData>> sTelogWorkOrderTypes = new LoadableCache<>(userId -> {
			return queryAllTelogWorkOrderTypes(false, userId);
	});

	public static List<WorkOrderTypeData> getTelogWorkOrderTypes(Long userId){
		return sTelogWorkOrderTypes.get(userId);
	}

	/**
	 * Form definition id to the map layer its form points at, with the map service filled in. A
	 * form with a negative map layer id, or no form at all, gives null. For example, mapLayerId -1
	 * gives null, while 0 is queried.
	 */
	public static final Cache<Long, MapLayer> formDefinitionMapLayers = new LoadableCache<>(k -> {
		FormDefinitionData formDefinition = ConfigData.formDefinitions.get(k);
		if (formDefinition != null) {

			long mapLayerId = formDefinition.getMapLayerId();
			if (mapLayerId >= 0) {

				return queryMapLayer(false, mapLayerId);
			}
		}

		return null;
	});

	/**
	 * Module id to the module's active map layer selections, deep-loaded through
	 * MapLayerSelection.
	 */
	public static final Cache<Long, Set<MapLayerSelection>> moduleMapLayerSelections = new LoadableCache<>(k -> {

		    List<MapLayerSelection> moduleMapLayers = queryModuleMapLayerSelections(false, k);
			return MapLayerSelection.deepLoadMapLayerSelections(false, moduleMapLayers);
	 
	});

	/**
	 * User id, or null for application-wide use, to that user's global parameters by name.
	 * queryGlobalParameters reads the current module id from State when it loads, but the module
	 * is not part of this key, so values stay the ones loaded for the module that was current at
	 * first load until the cache is cleared.
	 */
	private final static Cache<Long, Map<String,GlobalParameterData>> userGlobalParameters = new LoadableCache<>(k -> {

		return queryGlobalParameters(false, k);
		
	});

	/**
	 * User id to that user's modules keyed by module id, read from the live database.
	 */
	public static final Cache<Long, Map<Long, Module>> userModules = new LoadableCache<>(k -> {

			return Module.findModulesForUser(false, k);
		
	});

	/**
	 * Module id to its icon row, loaded by queryModuleIcon from the live database.
	 */
	public static final Cache<Long, ModuleIconData> moduleIcons = new LoadableCache<Long, ModuleIconData>(ConfigData::queryModuleIcon);

	/**
	 * Map service id to its row in the live database.
	 */
	public static final Cache<Long, MapService> mapServices = new LoadableCache<Long, MapService>(k -> {

				return queryMapService(false, k);
			});

	/**
	 * Module id to the current user's parent work order type links. The user id comes from State
	 * at load time and is not part of the key.
	 */
	public static final Cache<Long, List<ModuleWorkOrderTypeData>> moduleParentWorkOrderTypes = new LoadableCache<Long, List<ModuleWorkOrderTypeData>>(
			k -> {

				return queryModuleWorkOrderTypes(false, k, true);
			});

	/**
	 * Basemap URL to its stored definition; the URL match ignores case (COLLATE NOCASE).
	 */
	public static final Cache<String, BasemapDefinitionData> urlOnlineBasemapDefinition = new LoadableCache<String, BasemapDefinitionData>(
			k -> {
		 
				return queryOnlineBasemapDefinition(false, k);
			});

	/**
	 * The key is (parent attribute definition id, column name, field type); queryRelationships
	 * builds the value and does not read the field type. The extra constructor argument is 20.
	 */
	public static final Cache<Tuple<Long, String, String>, List<RelationshipData>> parentAttributeRelationships = new LoadableCache<Tuple<Long, String, String>, List<RelationshipData>>(
			ConfigData::queryRelationships, 20);

	/**
	 * User by id, by user name, and roles by user name. clearUserCache resets these three
	 * together.
	 */
	public static final Cache<Long, UserData> users = new LoadableCache<Long, UserData>(UserData::findById);
	public static final Cache<String, UserData> nameUsers = new LoadableCache<String, UserData>(UserData::findByName);
	public static final Cache<String, List<UserRole>> userRoles = new LoadableCache<>(UserRole::findUserRole);
	/**
	 * Work order status by id, loaded by queryWorkOrderStatus from the live database.
	 */
	public static final Cache<Long, WorkOrderStatusData> workOrderStatuses = new LoadableCache<Long, WorkOrderStatusData>(ConfigData::queryWorkOrderStatus);

	/**
	 * Private; read through getWorkOrderType, and used by workOrderTypeSource to pick a type's
	 * source.
	 */
	private static final Cache<Long, WorkOrderTypeData> workOrderTypes = new LoadableCache<>(
			k -> WorkOrderTypeTable.TABLE.queryById(false, k));

	/**
	 * Work order status id to its status groups keyed by group name; isFieldRelevant reads it.
	 */
	public static final Cache<Long, Map<Name, WorkOrderStatusGroupData>> workOrderStatusGroups = new LoadableCache<Long, Map<Name, WorkOrderStatusGroupData>>(
			ConfigData::queryWorkOrderStatusGroups);

	/**
	 *
	 * Below are user specific things w.r.t. their role and what actions they can perform.
	 *
	 */
	public static final Cache<Long,List<DomainItemClassificationAction>> classificationDefaultActionsForUserRole = new LoadableCache<>(ConfigData::queryClassificationDefaultActionsForUser);

	/**
	 * Work order type id to the default actions the current user's roles allow. The user is read
	 * from State inside the loader and is not part of the key, as is also the case for
	 * classificationDefaultActionsForUserRole just above.
	 */
	public static final Cache<Long,List<ActionData>> woTypeDefaultActionsForUserRole = new LoadableCache<>(ConfigData::queryWoTypeDefaultActionsForUser);

	/**
	 * Keyed by an integer group id; the value is every WorkOrderStatusGroupData row with that
	 * GROUP_ID, gathered into a HashSet.
	 */
	public static final Cache<Integer,Set<WorkOrderStatusGroupData>> groupWorkOrderTypes = new LoadableCache<>(k ->
	{
		String where = WorkOrderStatusGroupTable.WorkOrderStatusGroupColumn.GROUP_ID + " = ?";
		String[] selectionArgs = { String.valueOf(k) };
		return WorkOrderStatusGroupTable.TABLE.query(new HashSet<WorkOrderStatusGroupData>(), false, where, selectionArgs);
	});

	/**
	 * Synchronized on the class, which getAttributeDefinitionMap and getWorkOrderTypeSource also
	 * lock. The lazily built maps are set to null so the next access rebuilds them from the
	 * database, and every entry in caches is cleared.
	 */
	public static synchronized void clearCache() {
		LogUtils.i("ConfigData.clearCache() start");

		sActionMap = null;
		sAttributeDisplayGroupMap = null;
		sCodedDomainValueMap = null;
		sCodedDomainValueSubTypeMap = null;
		sUserPreferenceMap = null;
		groupStatusMap = null;

		for (Cache cache : caches) {
			cache.clear();
		}

		LogUtils.i("ConfigData.clearCache() end");
	}

	/**
	 * Clears only the three user caches. Caches whose loaders read the current user, such as
	 * woTypeDefaultActionsForUserRole, keep their values.
	 */
	public static void clearUserCache() {
		users.clear();
		nameUsers.clear();
		userRoles.clear();
	}

	/**
	 * Deletes every row of the config tables in the chosen database. For the live database it
	 * first clears the in-memory caches and the update sync timestamp, adds the user, account,
	 * device and Cityworks tables, and afterwards deletes the offline feature collection
	 * directory. Returns false if any delete throws SQLException or if the directory delete does
	 * not report SUCCESS.
	 */
	public static boolean clearUserLevelConfig(boolean tempDb) {
		boolean result = true;

		String msg = "Clearing ";
		if (tempDb) {
			msg += "Temp";
		} else {
			msg += "LIVE";
		}
		msg += " config database";
		LogUtils.i(msg);

		if (!tempDb) {
			if (LogUtils.isLoggable(Log.DEBUG)) {
				LogUtils.d("Clearing cached config data from memory");
			}
			// The caches are emptied before the rows go, so no caller keeps reading objects built
			// from rows that are about to be deleted.
			clearCache();

			State.getInstance().clearUpdateSyncTimestamp();
		}

		// A HashSet, because UserGroup, UserAccount_UserGroup and Action_UserGroup are both in
		// CONFIG_TABLES and added again below; each table is deleted once. The delete order
		// follows the set's iteration order, not the array order.
		Set<CommonConfigTable> allTables = new HashSet<>(Arrays.asList(CONFIG_TABLES));
		if (!tempDb) {
			allTables.add(UnityConfigSync.TABLE);
			allTables.add(UserTable.TABLE);
			allTables.add(Artifact.TABLE);
			allTables.add(IdentityProvider.TABLE);
			allTables.add(UserAccount_IdentityProvider.TABLE);
			allTables.add(UserAccount_LicensedFeature.TABLE);
			allTables.add(UserAccount_OrganisationalUnit.TABLE);
			allTables.add(UserPreferenceTable.TABLE);
			allTables.add(Device.TABLE);
			allTables.add(PositioningConfigDevice.TABLE);
			allTables.add(UserGroup.TABLE);
			allTables.add(UserAccount_UserGroup.TABLE);
			allTables.add(Action_UserGroup.TABLE);
			allTables.add(UnitySubscriptions.getTABLE());
			allTables.add(AssetType.getTABLE());
			allTables.add(CWModule.getTABLE());
			allTables.add(CWEntity.getTABLE());
			allTables.add(CWInspectionTemplateEntityType.getTABLE());
			allTables.add(CWCustomField.getTABLE());
			allTables.add(CWWOTemplateBase.getTABLE());
			allTables.add(CWInspectionTemplate.getTABLE());
			allTables.add(CWServiceRequestTemplate.getTABLE());
		}

		try {
			for (CommonConfigTable table : allTables) {
                // A null where clause with null arguments deletes every row of the table.
                int rows = table.delete(tempDb, (String) null, null);
				if (rows > 0 && LogUtils.isLoggable(Log.VERBOSE)) {
					LogUtils.v("Deleted " + rows + " row(s) from " + table.getTableName() + " table");
				}
			}
			if (!tempDb) {
				File dir = State.getInstance().getOfflineFeatureCollectionDir();
				LogUtils.d("Deleting feature collection directory '" + dir.getPath() + "'...");
				FileErrorCode fileErrorCode = FileUtils.getInstance().delete(dir);
				// In live mode the result only reflects the directory delete. A SQLException from
				// any table skips the remaining tables and the directory.
				result = fileErrorCode == FileErrorCode.SUCCESS;
			}
		} catch (SQLException e) {
			LogUtils.e(e.getMessage(), e);
			result = false;
		}

		return result;
	}

	/**
	 * Walks each top-level group's tree into one accumulator, then writes groups and memberships
	 * in bulk. A top-level group whose id was already collected, for example as a child of an
	 * earlier group, is not walked again. Example: [A with child B, B] walks A and B once, with
	 * B's parent set to A, and returns {A, B}. Any failed insert returns an empty set.
	 */
	public static Set<Long> insertUserGroups(final boolean tempDb, final List<UserGroup> userGroups) {

		BulkUserGroupInsertData bulkUserGroupInsertData = new BulkUserGroupInsertData();
		Set<Long> userGroupIds = new HashSet<>();
		for (UserGroup userGroup : userGroups) {
			if (!userGroupIds.contains(userGroup.getId())) {
				insertUserGroupTree(userGroup, -1L, bulkUserGroupInsertData, userGroupIds);
			}
		}
		if (!insertBulkUserGroupData(tempDb, bulkUserGroupInsertData)) {
			return new HashSet<>();
		}

		return userGroupIds;
	}

	/**
	 * Sets the parent id on the passed group (-1 for top-level groups), adds one membership row
	 * per member id, then recurses into child groups with this group's id as their parent.
	 * Children are not checked against userGroupIds, so a group nested under two parents is
	 * collected twice.
	 */
	private static void insertUserGroupTree(final UserGroup userGroup, final long parentUserGroupId,
			final BulkUserGroupInsertData bulkUserGroupInsertData, final Set<Long> userGroupIds) {

		userGroup.setParentUserGroupId(parentUserGroupId);
		bulkUserGroupInsertData.allUserGroups.add(userGroup);

		userGroupIds.add(userGroup.getId());

		for (long memberId : userGroup.getMembers()) {
			UserAccount_UserGroup entry = new UserAccount_UserGroup(memberId, userGroup.getId());
			bulkUserGroupInsertData.allUserAccount_UserGroups.add(entry);
		}

		for (UserGroup childUserGroup : userGroup.getGroups()) {
			insertUserGroupTree(childUserGroup, userGroup.getId(), bulkUserGroupInsertData, userGroupIds);
		}

	}

	private static boolean insertBulkUserGroupData(final boolean tempDb, final BulkUserGroupInsertData bulkUserGroupInsertData) {
		// The && means membership rows are written only if the group rows went in.
		return UserGroup.TABLE.bulkInsert(tempDb, bulkUserGroupInsertData.allUserGroups)
				&& UserAccount_UserGroup.TABLE.bulkInsert(tempDb, bulkUserGroupInsertData.allUserAccount_UserGroups);
	}

	/**
	 * Deletes all rows of the three user group tables in the chosen database using an empty where
	 * clause, and returns 0 whatever was deleted.
	 */
	public static int deleteUserGroupTables(boolean tempDb) {

		UserGroup.TABLE.delete(tempDb, "", new String[] {});
		UserAccount_UserGroup.TABLE.delete(tempDb, "", new String[] {});
		Action_UserGroup.TABLE.delete(tempDb, "", new String[] {});
		return 0;
	}
	
	/**
	 * Loader for classificationDefaultActionsForUserRole. It takes the current user from State;
	 * with no such user it returns an empty list. It first matches the user's roles to each
	 * action's roles by internal name, and only if that finds nothing does it match by role id.
	 * Each resulting row then gets the action type of its ActionTable row, when that is non-null.
	 */
	protected static List<DomainItemClassificationAction> queryClassificationDefaultActionsForUser(Long classificationId) {
		UserData user = ConfigData.users.get(State.getInstance().getCurrentUserId());
		List<DomainItemClassificationAction> userActions = new ArrayList<>();
		if (user != null) {
			String userActionQueryWithRoleName = "SELECT * FROM domainitemclassification_action da " +
					"WHERE classification_id = ? " +
						"AND EXISTS ( SELECT 1 FROM action_role ar " +
										"WHERE ar.action_id = da.action_id " +
											"AND EXISTS ( SELECT 1 FROM user_role ur " +
															"WHERE ar.role_internal_name = ur.role_internal_name " +
																"AND ur.user_name = ?))";
			String userActionQueryWithRoleId = "SELECT * FROM domainitemclassification_action da " +
					"WHERE classification_id = ? " +
					"AND EXISTS ( SELECT 1 FROM action_role ar " +
					"WHERE ar.action_id = da.action_id " +
					"AND EXISTS ( SELECT 1 FROM user_role ur " +
					"WHERE ar.role_id = ur.role_id " +
					"AND ur.user_name = ?))";

			// Both queries bind the same two values: the classification id, then the user name.
			String[] whereArgs=new String[] { String.valueOf(classificationId), user.getUsername() };
			DomainItemClassificationAction.TABLE.rawQuery(userActions, false,
					userActionQueryWithRoleName,
					whereArgs);
			// The role-id query runs only when the name match returned nothing, so the two results
			// are never merged.
			if(userActions.isEmpty()) {
				DomainItemClassificationAction.TABLE.rawQuery(userActions, false,
						userActionQueryWithRoleId,
						whereArgs);
			}
			ListIterator<DomainItemClassificationAction> actionIterator = userActions.listIterator();
			while(actionIterator.hasNext()) {
				DomainItemClassificationAction action = actionIterator.next();
				ActionData actionData = ActionTable.TABLE.queryById(false, action.getActionId());
				if (actionData.getActionType() != null) {
					action.setActionType(actionData.getActionType());
				}
				actionIterator.set(action);
			}
		}
		return userActions;
	}

	/**
	 * Loader for woTypeDefaultActionsForUserRole. Unlike the classification version, it unions the
	 * name match and the id match in one query (the id is IN the first subquery OR IN the second),
	 * so actions allowed either way are returned. Returns null when there is no current user.
	 */
	protected static List<ActionData> queryWoTypeDefaultActionsForUser(Long workordertypeId) {
		UserData user = ConfigData.users.get(State.getInstance().getCurrentUserId());
		if (user != null) {
			String userActionQueryWithRoleName = "SELECT action_id FROM workordertype_defaultaction wda " +
					"WHERE workordertype_id = ? " +
					"AND EXISTS ( SELECT 1 FROM action_role ar " +
					"WHERE ar.action_id = wda.action_id " +
					"AND EXISTS ( SELECT 1 FROM user_role ur " +
					"WHERE ar.role_internal_name = ur.role_internal_name " +
					"AND ur.user_name = ?))";

			String userActionQueryWithRoleId = "SELECT action_id FROM workordertype_defaultaction wda " +
					"WHERE workordertype_id = ? " +
					"AND EXISTS ( SELECT 1 FROM action_role ar " +
					"WHERE ar.action_id = wda.action_id " +
					"AND EXISTS ( SELECT 1 FROM user_role ur " +
					"WHERE ar.role_id = ur.role_id " +
					"AND ur.user_name = ?))";

			// The four arguments follow the placeholder order: type id and user name for the name
			// subquery, then the same pair for the id subquery.
			return ActionTable.TABLE.query(false,
					ActionTable.ActionColumn._ID + " IN ("+userActionQueryWithRoleName+")" +
							" OR "+ActionTable.ActionColumn._ID+" IN ("+userActionQueryWithRoleId+")",
							new String[] { String.valueOf(workordertypeId), user.getUsername(),
							String.valueOf(workordertypeId), user.getUsername()});
		}
		return null;
	}
	
	/**
	 * True when the classification with the TMO short code exists in the chosen database and its
	 * form definition equals formdefinition; a null formdefinition is false.
	 */
	public static boolean isCreateSiteForm(final boolean tempDb, final Long formdefinition) {
		if (formdefinition != null) {
				DomainItemClassification classification = DomainItemClassification.findByShortCode(tempDb,
						DomainItemClassification.ShortCodes.TMO.getShortCode());
				if (classification != null && classification.getFormDefinition()==formdefinition) {
					return true;
				}
		}
		return false;
	}

	/**
	 * Same test as isCreateSiteForm, for the classification with the RTU short code.
	 */
	public static boolean isRTUForm(final boolean tempDb, final Long formdefinition){
		if (formdefinition != null){
			DomainItemClassification classification = DomainItemClassification.findByShortCode(tempDb,
					DomainItemClassification.ShortCodes.RTU.getShortCode());
			if (classification != null && classification.getFormDefinition()==formdefinition){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Builds sActionMap lazily, level by level. On a miss it reads the type/from-status link rows,
	 * keeps each action id once in first-seen order, and loads the actions through
	 * queryActionsByIds. The result is stored even when empty, so later calls for the same pair do
	 * not query again until clearCache.
	 */
	public static List<ActionData> getActionsByWorkOrderTypeIdAndWorkOrderStatusId(long workOrderTypeIdMatch, long workOrderStatusIdMatch) {

		if (sActionMap == null) {
			sActionMap = new HashMap<>();
		}

		Map<Long, List<ActionData>> statusActionMap = sActionMap.get(workOrderTypeIdMatch);
		if (statusActionMap == null) {
			statusActionMap = new HashMap<>();
			sActionMap.put(workOrderTypeIdMatch, statusActionMap);
		}

		List<ActionData> result = statusActionMap.get(workOrderStatusIdMatch);
		if (result == null) {

			List<WorkOrderTypeStatusActionData> workOrderTypeStatusActions = queryWorkOrderTypeStatusActionsByWorkOrderTypeIdAndWorkOrderStatusId(
					false, workOrderTypeIdMatch, workOrderStatusIdMatch);

			List<Long> actionIds = new ArrayList<>();
			for (WorkOrderTypeStatusActionData workOrderTypeStatusAction : workOrderTypeStatusActions) {
				long actionId = workOrderTypeStatusAction.getActionId();
				// List.contains keeps the first-seen order while dropping repeats; a link table
				// row can name the same action more than once.
				if (!actionIds.contains(actionId)) {
					actionIds.add(actionId);
				}
			}

			result = queryActionsByIds(false, actionIds);
			statusActionMap.put(workOrderStatusIdMatch, result);
		}

		return result;
	}

	/**
	 * Loads the actions by id from the chosen database. They are sorted by sortOrder only when the
	 * application-wide parameter ENABLE_ACTION_ORDERING parses as true. Example: "TRUE" or "true"
	 * sorts the list, while "yes" or a missing parameter leaves the query order.
	 */
	private static List<ActionData> queryActionsByIds(final boolean tempDb, List<Long> actionIdMatches) {
		
		List<ActionData> actionDataList = ActionTable.TABLE.query(tempDb, ActionColumn._ID, actionIdMatches);
		// The parameter is read from the live cache with a null user, so it is the
		// application-wide value whatever tempDb is.
		GlobalParameterData  globalParameterData = getGlobalParameter(false, null, "ENABLE_ACTION_ORDERING");
		if(globalParameterData != null && globalParameterData.getVal() != null){
			boolean isOrderingEnabled =  Boolean.parseBoolean(globalParameterData.getVal().toLowerCase());
			if(isOrderingEnabled){
				// Collections.sort is stable, so actions with equal sortOrder keep their query
				// order.
				Collections.sort(actionDataList, (o1, o2) -> {
					Integer lhsId = o1.getSortOrder();
					Integer rhsId = o2.getSortOrder();
					return lhsId.compareTo(rhsId);
				});	
			}
		}

		return actionDataList;
	}

	/**
	 * Ids of every action row, with no filter.
	 */
	public static List<Long> queryAllActionIds(final boolean tempDb) {
		return ActionTable.TABLE.queryIds(tempDb,null,null);
	}

	/**
	 * Link rows between one action and its form definitions.
	 */
	private static List<ActionFormDefinitionData> queryActionFormDefinitionsByActionId(
			boolean tempDb, long actionIdMatch) {
		String where = ActionFormDefinitionTable.ActionFormDefinitionColumn.ACTION_ID + " = ?";
		String[] selectionArgs = { String.valueOf(actionIdMatch) };
		return ActionFormDefinitionTable.TABLE.query(tempDb, where, selectionArgs);
	}
	
	/**
	 * Group rows for one action.
	 */
	private static List<ActionGroupData> queryActionGroupsByActionId(final boolean tempDb, final long actionIdMatch){
		String where = ActionGroupTable.ActionGroupColumn.ACTION_ID +" = ?";
		String[] selectionArgs ={String.valueOf(actionIdMatch)};
		return ActionGroupTable.TABLE.query(tempDb, where, selectionArgs);
		
	}
	
	/**
	 * Uses ActionGroupTable's ACTION_ID column name against ActionRequiredChildStatusTable, so
	 * both tables must name that column the same.
	 */
	private static List<ActionGroupData> queryActionRequiredChildStatusGroupsByActionId(final boolean tempDb, final long actionIdMatch){
		String where = ActionGroupTable.ActionGroupColumn.ACTION_ID +" = ?";
		String[] selectionArgs ={String.valueOf(actionIdMatch)};
		return ActionRequiredChildStatusTable.TABLE.query(tempDb, where, selectionArgs);
		
	}

	/**
	 * Goes through formDefinitionAttributeDefinitions under the class lock that clearCache also
	 * holds, so a read cannot overlap a cache reset.
	 */
	public static synchronized Map<String, AttributeDefinition> getAttributeDefinitionMap(long formDefinitionIdMatch) {
		Map<String, AttributeDefinition> attributeDefinitionMap =
				formDefinitionAttributeDefinitions.get(formDefinitionIdMatch);
		return attributeDefinitionMap;
	}
	/**
	 * Under the same class lock as clearCache; the source is worked out once per type id by
	 * workOrderTypeSource.
	 */
	public static synchronized BaseDomainItem.DomainItemSource getWorkOrderTypeSource(long workOrderTypeId) {
		return workOrderTypeSource.get(workOrderTypeId);
	}
	/**
	 * Values in the column-name map's order, which follows the order the attribute map was loaded
	 * in.
	 */
	public static Collection<AttributeDefinition> getAttributeDefinitions(long formDefinitionIdMatch) {
		Map<String, AttributeDefinition> attributeDefinitionMap =
				getAttributeDefinitionMap(formDefinitionIdMatch);
		return attributeDefinitionMap.values();
	}
	/**
	 * Re-keys the cached column-name map by attribute id into a new HashMap on every call; the
	 * cached map is left unchanged.
	 */
	public static Map<Long, AttributeDefinition> getAttributeDefinitionMapById(long formDefinitionIdMatch) {
		Map<String, AttributeDefinition> attributeDefinitionMap =
				getAttributeDefinitionMap(formDefinitionIdMatch);
		Collection<AttributeDefinition> attributeDefinitions = attributeDefinitionMap.values();
		Map<Long, AttributeDefinition> result = new HashMap<>();
		for (AttributeDefinition attributeDefinition : attributeDefinitions) {
			long id = attributeDefinition.getId();
			result.put(id, attributeDefinition);
		}
		return result;
	}
	/**
	 * Returns a form's display groups for one work order type, caching them per (form, type) until
	 * clearCache. On a miss, each top-level attribute adds its column name to its group. A
	 * domain-items "list" attribute on the new relationship model, outside Cityworks types, drops
	 * its whole group when the type has no map layer rows for it. Groups holding a call schedule
	 * column are removed at the end. Example: groups 10 and 11; "callSchedule" in 10 and an
	 * unmapped list attribute in 11 leave an empty result. The passed attribute map is only read
	 * on a miss, and the cache key ignores it.
	 */
	public static List<AttributeDisplayGroupData> getAttributeDisplayGroupsByFormDefinitionId(long formDefinitionIdMatch, 
			Map<String, AttributeDefinition> attributeDefinitionMap, long workOrderTypeId) {
		if (sAttributeDisplayGroupMap == null) {
			sAttributeDisplayGroupMap = new HashMap<>();
		}
		
		Map<Long, List<AttributeDisplayGroupData>> sAttributeWotypeMap = sAttributeDisplayGroupMap.get(formDefinitionIdMatch);
		if (sAttributeWotypeMap == null) {
			sAttributeWotypeMap = new HashMap<>();
			sAttributeDisplayGroupMap.put(formDefinitionIdMatch, sAttributeWotypeMap);
		}

		List<AttributeDisplayGroupData> result = sAttributeWotypeMap.get(workOrderTypeId);
		Set<AttributeDisplayGroupData> displayGroupDataToBeRemoved = new HashSet<>();
		if (result== null) {
			// A fresh LinkedHashMap on each miss, so the field names added below go onto new group
			// objects in database order.
			Map<Long,AttributeDisplayGroupData> tempResult = queryAttributeDisplayGroupsByFormDefinition(false, formDefinitionIdMatch);

			for (AttributeDefinition attributeDefinition : attributeDefinitionMap.values()) {
				// Child attributes are skipped; insertAttributeDefinitionTree stores them with no
				// display group.
				if(attributeDefinition.getParent()==null) {
					if (attributeDefinition.getFieldType().equals(FieldType.FieldTypeDomainItems) &&
							(attributeDefinition.getParseValueRegex() != null && attributeDefinition.getParseValueRegex().equals("list"))
							&& !attributeDefinition.isOldChildRelationshipModel()
							&& getWorkOrderTypeSource(workOrderTypeId) !=
							BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY
					) {
						Multimap<Long, DomainItemTypeMapLayer> domainItemTypeMapLayerMultimap =
								DomainItemTypeMapLayer.findByTypeAttribute(workOrderTypeId, attributeDefinition.getId());
						if (domainItemTypeMapLayerMultimap.values().isEmpty()) {
							// Removing the group by id also throws away field names already added
							// to it. Later attributes of the same group then find no group and
							// only log.
							tempResult.remove(attributeDefinition.getAttributeDisplayGroup());
							continue;
						}
					}
					AttributeDisplayGroupData attributeDisplayGroupData = tempResult.get(attributeDefinition.getAttributeDisplayGroup());
					if (attributeDisplayGroupData != null) {
						// The call schedule group is marked here but its field name is still
						// added; the group itself goes at the removal step after the loop.
						if(attributeDefinition.getColumnName().equals("callSchedule") ||
								attributeDefinition.getColumnName().equals("callScheduleByHours") ||
								attributeDefinition.getColumnName().equals("callScheduleByTimeOfDay")){
							displayGroupDataToBeRemoved.add(attributeDisplayGroupData);
						}
						attributeDisplayGroupData.getFieldNames().add(attributeDefinition.getColumnName());
					} else {
						String message = String.format(
								"Failed to find attribute display group for attribute. form: %d, attribute %s, displayGroup %d",
								formDefinitionIdMatch, attributeDefinition.getColumnName(), attributeDefinition.getAttributeDisplayGroup());
						LogUtils.i(message);
					}
				}

			}
			// removeAll on the values view removes every map entry whose group equals one of the
			// marked groups.
			tempResult.values().removeAll(displayGroupDataToBeRemoved);
			result = new ArrayList<>(tempResult.values());
			sAttributeWotypeMap.put(workOrderTypeId,result);
			sAttributeDisplayGroupMap.put(formDefinitionIdMatch, sAttributeWotypeMap);
		}

		return result;
	}

	/**
	 * Keyed by display group id in a LinkedHashMap, so groups stay in the order the query returns
	 * them.
	 */
	public static Map<Long,AttributeDisplayGroupData> queryAttributeDisplayGroupsByFormDefinition(final boolean tempDb, final long formDefinitionId) {
		String where = AttributeDisplayGroupTable.AttributeDisplayGroupColumn.FORMDEFINITION + " = ?";
		String[] selectionArgs = { String.valueOf(formDefinitionId) };
		return AttributeDisplayGroupTable.TABLE.query(new LinkedHashMap(),
				tempDb, where, selectionArgs,
				new KeyGen<Long, AttributeDisplayGroupData>() {

					@Override
					public Long getKey(final AttributeDisplayGroupData item) {
						return item.getId();
					}
				});
	}

	/**
	 * Returns null if either argument is null. Otherwise it takes the SSO configs stored in
	 * DeviceGlobalData under the organisation's description and returns the first one whose
	 * provider name equals providerName, or null if none does.
	 */
	public static OrganisationSsoConfig getSelectedOrganisationSsoConfig(String providerName, Organisation organisationData) {
		if (providerName == null || organisationData == null){
			return null;
		}
		List<OrganisationSsoConfig> organisationSsoConfigs = (List)
				DeviceGlobalData.INSTANCE.getOrganisationSsoConfigs().get(organisationData.getDescription());
		for(OrganisationSsoConfig organisationSsoConfig : organisationSsoConfigs){
			if(providerName.equals(organisationSsoConfig.getProviderName())){
				return organisationSsoConfig;
			}
		}
		return null;
	}

	/**
	 * Fills sCodedDomainValueMap lazily for one (layer URL, field) pair. Values that equal one
	 * already kept are logged as errors and dropped, first copy wins. The list is stored even when
	 * empty, so a field with no coded values is queried once.
	 */
	public static List<CodedDomainValueData> getCodedDomainValues(String featureLayerUrlMatch, String fieldNameMatch) {
		if (sCodedDomainValueMap == null) {
			sCodedDomainValueMap = new HashMap<>();
		}

		Map<String, List<CodedDomainValueData>> codedDomainValueMap = sCodedDomainValueMap.get(featureLayerUrlMatch);
		if (codedDomainValueMap == null) {
			codedDomainValueMap = new HashMap<>();
			sCodedDomainValueMap.put(featureLayerUrlMatch, codedDomainValueMap);
		}

		List<CodedDomainValueData> result = codedDomainValueMap.get(fieldNameMatch);

		if (result == null) {
			result = new ArrayList<>();

			List<CodedDomainValueData> codedDomainValues = queryCodedDomainValues(false, featureLayerUrlMatch, fieldNameMatch);
			for (CodedDomainValueData codedDomainValue : codedDomainValues) {
				if (result.contains(codedDomainValue)) {
					LogUtils.e("Ignoring duplicate CodedDomainValueData " + codedDomainValue + " in DB");
					continue;
				}
				result.add(codedDomainValue);
			}

			codedDomainValueMap.put(fieldNameMatch, result);
		}
		return result;
	}
	/**
	 * Builds coded values for one field from the layer's subtypes JSON, cached per field URL and
	 * name. The passed layer definition is not part of the key, so the first caller's layer
	 * decides the values. Numeric field types try Long.parseLong and keep the text on failure;
	 * other types keep the text. Example: code 3 becomes 3L, while "2.5" on a double field stays
	 * "2.5".
	 */
	public static List<CodedDomainValueData> getCodedDomainSubtypes(
			FeatureLayerDefinitionData featureLayerDefinitionData,
			FieldDefinitionData fieldDefinition){
		if (sCodedDomainValueSubTypeMap == null) {
			sCodedDomainValueSubTypeMap = new HashMap<>();
		}
		String layerUrl = fieldDefinition.getFeatureLayerUrl();
		String fieldName = fieldDefinition.getName();
		Map<String, List<CodedDomainValueData>> codedDomainValueSubtypeMap = sCodedDomainValueSubTypeMap.get(layerUrl);
		if (codedDomainValueSubtypeMap==null) {
			codedDomainValueSubtypeMap = new HashMap<>();
			sCodedDomainValueSubTypeMap.put(layerUrl, codedDomainValueSubtypeMap);
		}
		List<CodedDomainValueData> result = codedDomainValueSubtypeMap.get(fieldName);
		if (result == null) {
			result = new ArrayList<>();
			ObjectMapper mapper = new ObjectMapper();

			FeatureSubtypeJson[] subtypes;
			try {
				if(featureLayerDefinitionData.getSubtypes()!=null){
					// Jackson maps the JSON array onto FeatureSubtypeJson[]. A null subtypes
					// string leaves the result empty.
					subtypes = mapper.readValue(featureLayerDefinitionData.getSubtypes(), FeatureSubtypeJson[].class);
					for(FeatureSubtypeJson subtypeJson : subtypes ){
						// A null code throws here, and the catch below ends the loop; subtypes
						// added before it are kept and cached.
						String code = subtypeJson.getCode().toString();
						Serializable key = null;
						switch (fieldDefinition.getFieldTypeStr()){
							case "esriFieldTypeInteger":
							case "esriFieldTypeDouble":
							case "esriFieldTypeSmallInteger":
								try {
									key = Long.parseLong(code);
								}catch (NumberFormatException nfe){
									key = code;
								}
								break;
							default:
								key = code;
						}
						CodedDomainValueData codedDomainValueData = new CodedDomainValueData(layerUrl, fieldDefinition.getName(), key, subtypeJson.getName());
						result.add(codedDomainValueData);
					}
				}
			} catch (Exception e) {
				// Any exception, from parsing or from a null code, is only logged. The partial
				// result is stored on the next step, so it is not retried until clearCache.
				LogUtils.e("BException While converting subtypes jsonString to List", e);
			}
			codedDomainValueSubtypeMap.put(fieldName, result);
		}
		return result;
	}

	/**
	 * Exact match on both layer URL and field name.
	 */
	private static List<CodedDomainValueData> queryCodedDomainValues(final boolean tempDb, final String featureLayerUrlMatch,
			final String fieldNameMatch) {
		String where = CodedDomainValueTable.CodedDomainValueColumn.FEATURELAYERURL + " = ? AND "
				+ CodedDomainValueTable.CodedDomainValueColumn.FIELDNAME + " = ?";
		String[] selectionArgs = { featureLayerUrlMatch, fieldNameMatch };
		return CodedDomainValueTable.TABLE.query(tempDb, where, selectionArgs); 
	}

	/**
	 * Domain values keyed by id in a LinkedHashMap in query order; if two rows share an id, the
	 * later one replaces the earlier. Each value's category value is replaced by the full row from
	 * the categoryValues cache, which reads the live database even when tempDb is true.
	 */
	public static Map<Serializable, DomainValue> queryDomainValues(final boolean tempDb, final String nameMatch) {
		String where = DomainValueTable.DomainValueColumn.DOMAINNAME + " = ?";
		String[] selectionArgs = { nameMatch };
		
		List<DomainValue> domainValues = DomainValueTable.TABLE.query(tempDb, where, selectionArgs);
		
		Map<Serializable,DomainValue> domainKeyValueMap = new LinkedHashMap<>();
		for (DomainValue domainValue : domainValues) {
			if(domainValue.getCategoryValue()!=null) {
				domainValue.setCategoryValue(categoryValues.get(domainValue.getCategoryValue().getId()));
			}
			domainKeyValueMap.put(domainValue.getId(), domainValue);
		}
			
		return domainKeyValueMap;
	}

	/**
	 * Rewrites feature layer URLs in the live database. LIKE picks rows whose URL starts with
	 * oldUrlPrefix, and SQL replace() then swaps every occurrence of it in those URLs. Example:
	 * prefix "host1/gis/" to "host2/gis/" turns "host1/gis/Water/3" into "host2/gis/Water/3". A %
	 * or _ in the prefix also acts as a LIKE wildcard. Only the featurelayerdefinition table is
	 * changed.
	 */
	public static void updateFeatureLayerDefinitionUrls(String oldUrlPrefix, String newUrlPrefix) {
			FeatureLayerDefinitionTable.TABLE.getWriteableDatabase(false).execSQL(" UPDATE featurelayerdefinition"
							+ " SET "
							+ FeatureLayerDefinitionTable.FeatureLayerDefinitionColumn.FEATURELAYERURL
							+ " = "
							+ "replace("
							+ FeatureLayerDefinitionTable.FeatureLayerDefinitionColumn.FEATURELAYERURL
							+ ", ?, ?) "
							+ " WHERE "
							+ FeatureLayerDefinitionTable.FeatureLayerDefinitionColumn.FEATURELAYERURL
							+ " LIKE ?", new String[] { oldUrlPrefix, newUrlPrefix, oldUrlPrefix + "%" });
	}

	/**
	 * Every field definition row in the chosen database.
	 */
	public static List<FieldDefinitionData> queryAllFieldDefinitions(final boolean tempDb){
		return FieldDefinitionTable.TABLE.query(tempDb, (String)null, null);
	}

	/**
	 * The id of the first map layer whose web map layer id matches, or null when none does.
	 */
	public static Long queryMapLayerIdForWebMapLayerId(final boolean tempDb, String webMapLayerId) {
		 List<MapLayer> mapLayers = MapLayerTable.TABLE.query(tempDb, "webmaplayerid = ?", new String[]{webMapLayerId});
		 if (!mapLayers.isEmpty()) {
			 return mapLayers.get(0).getId();
		 }
		 return null;
	}
	
	
	
	/**
	 * Splits a feature layer URL at its last slash into the map service URL and a layer index. It
	 * returns that service's layers with that index, or null if there are none. Example:
	 * "X/MapServer/3" gives service "X/MapServer" and index "3". With a trailing slash,
	 * "X/MapServer/3/" splits at the final slash, so the service looked up is "X/MapServer/3",
	 * even though the regex still yields "3".
	 */
	public static List<MapLayer> queryMapLayerIdForURL(final boolean tempDb, String  featureLayerUrl) {
		if (featureLayerUrl != null) {
			int separator = featureLayerUrl.lastIndexOf("/");
			if (separator != -1) {
				String  mapServiceUrl = featureLayerUrl.substring(0, separator);

				MapService mapService = MapService.findByUrl(mapServiceUrl, tempDb);
				// If the URL does not end in digits, replaceAll leaves it unchanged and the whole
				// URL is used as the layer index.
				String layerIndex = featureLayerUrl.replaceAll(".*/([0-9]+)/?$", "$1");
		
				if (mapService!=null) {
					 List<MapLayer> mapLayers = MapLayerTable.TABLE.query(tempDb, "mapservice = ? and layerindex = ?", new String[]{String.valueOf(mapService.getId()), layerIndex});
						if (!mapLayers.isEmpty()) {
							return mapLayers;
						} 
				}
			}
		}
		return null;
	}
	
	/**
	 * Every layer of the map service whose URL matches baseMapUrl; null, never an empty list, when
	 * there is no URL, no service or no layer.
	 */
	public static List<MapLayer> queryBaseMapLayerIdForURL(final boolean tempDb, String  baseMapUrl) {
		if (baseMapUrl != null) { 
			MapService mapService = MapService.findByUrl(baseMapUrl, tempDb);
			LogUtils.i("existing base map service "+mapService);
			if (mapService!=null) {
				 List<MapLayer> mapLayers = MapLayerTable.TABLE.query(tempDb, "mapservice = ? ", new String[]{String.valueOf(mapService.getId())});
					if (!mapLayers.isEmpty()) {
						return mapLayers;
					} 
			}
		}
		return null;
	}

	/**
	 * True when the live database holds a form definition whose form_type is "VehicleCrew".
	 */
	public static boolean isVehicleCrewFormAvailable(){
		FormDefinitionData formDefinitionData = FormDefinitionTable.TABLE.querySingleItem(false, 
				"form_type = ?", 
				new String[] { "VehicleCrew" });
		if(formDefinitionData!=null) {
			return true;
		}
		return false;
		
	}

	/**
	 * The same lookup as isVehicleCrewFormAvailable, returning the row itself or null.
	 */
	public static FormDefinitionData queryVehicleCrewFormDefinition(){
		FormDefinitionData formDefinitionData = FormDefinitionTable.TABLE.querySingleItem(false,
				"form_type = ?",
				new String[] { "VehicleCrew" });
		if(formDefinitionData!=null) {
			return formDefinitionData;
		}
		return null;

	}
	

	public static List<FieldDefinitionData> queryFieldDefinitionsByFeatureLayerUrl(boolean tempDb, String featuerLayerUrlMatch) {
		String where = FieldDefinitionTable.FieldDefinitionColumn.FEATURELAYERURL + " = ?";
		// String.valueOf on a null String returns "null", so a null URL queries for the literal
		// text "null".
		String[] selectionArgs = { String.valueOf(featuerLayerUrlMatch) };
		return FieldDefinitionTable.TABLE.query(tempDb, where, selectionArgs);
	}

	/**
	 * Cached read through formDefinitions; queryFormDefinition skips the cache.
	 */
	public static FormDefinitionData getFormDefinition(long formDefinitionIdMatch) {
		return formDefinitions.get(formDefinitionIdMatch);
	}

	/**
	 * All form definition rows, including the shallow ones inserted by
	 * insertShallowFormDefinition.
	 */
	public static List<FormDefinitionData> queryAllFormDefinitions(boolean tempDb) {
		return FormDefinitionTable.TABLE.query(tempDb, (String) null, null);
	}
	
	public static List<Long> queryAllFormDefinitionIds(boolean tempDb) {
		return FormDefinitionTable.TABLE.queryIds(tempDb, (String)null,null );
	}
	
	public static List<DomainItemClassification> queryAllDomainItemClassifications(final boolean tempDb){
		return DomainItemClassification.TABLE.query(tempDb, (String) null, null);
				
	}
	
	/**
	 * Direct read by id with no cache, usable against the temp database.
	 */
	public static FormDefinitionData queryFormDefinition(boolean tempDb, long formDefinitionId) {
		return FormDefinitionTable.TABLE.queryById(tempDb, formDefinitionId);
	}

	/**
	 * Get global parameter data. If not found, nulls are returned
	 * 
	 * @param userIdMatch : Null will be searched for an application wide parameter
	 */
	public static GlobalParameterData getGlobalParameter(boolean tempDb, Long userIdMatch, String nameMatch) {
		// Returns null until the user database helper is ready. For the live database the value
		// comes from the cached per-user map (see userGlobalParameters); for the temp database it
		// is queried fresh each time.
		if(!CommonDatabaseHelper.isUserHelperInitialized() ) {
			return null;
		}

		if (!tempDb) {
			Map<String, GlobalParameterData> parameters = ConfigData.userGlobalParameters.get(userIdMatch); 
			if (parameters != null) {
				return parameters.get(nameMatch);
			}
			return null;
		}

		return queryGlobalParameter(true, userIdMatch, nameMatch);
	}

	/**
	 * Retrieve parameter if found, otherwise null.
	 */
	public static GlobalParameterData getGlobalParameter(Long userIdMatch, String nameMatch) {
		// Always reads the live database and always skips userGlobalParameters.
		return queryGlobalParameter(false, userIdMatch, nameMatch);
	}

	/**
	 * Retrieve global parameters
	 * 
	 * @param userIdMatch : Null will be searched for an application wide parameter
	 * @return Map<String, GlobalParameterData>
	 */
	public static Map<String, GlobalParameterData> queryGlobalParameters(final boolean tempDb, final Long userIdMatch) {

		// Keys each row by parameter name for the map that rawQuery fills.
		KeyGen<String,GlobalParameterData> keyGen = new KeyGen<String,GlobalParameterData>(){
			@Override
			public String getKey(GlobalParameterData globalParameterData){
				return globalParameterData.getName();
			}
		};
		// The module id is read from State at call time, so the result depends on which module is
		// current.
		String applicationId = String.valueOf(State.getInstance().getCurrentModuleId());


		// Matches rows for this user or for no user, and for this module or for no module. SQLite
		// sorts NULL first in ascending order, so for each name the application-wide and user-wide
		// rows come before module-specific and user-specific ones. A null userIdMatch is bound as
		// the text "null".
		Map<String, GlobalParameterData> parameters = (Map<String, GlobalParameterData>) GlobalParameterTable.TABLE.rawQuery(new HashMap<String, GlobalParameterData>(),
				tempDb, "SELECT * " +
						"FROM globalParameter " +
						"WHERE (userAccount = ? OR userAccount IS NULL) AND (application = ? OR application IS NULL) " +
						"ORDER BY name, application ASC, userAccount ASC", new String[] { String.valueOf(userIdMatch), applicationId }, keyGen);
		return parameters;
	}
		

	/**
	 * Get global parameter data. If not found, nulls are returned
	 * 
	 * @param userIdMatch : Null will be searched for an application wide parameter
	 */
	public static GlobalParameterData queryGlobalParameter(final boolean tempDb, Long userIdMatch, String name) {

		// Same filter as queryGlobalParameters, narrowed to one name. Returns null before the user
		// database helper is ready or when no row matches.
		if(!CommonDatabaseHelper.isUserHelperInitialized() ) {
			return null;
		}


		// Rows are keyed by name, and the query fixes the name, so the map can hold only one entry
		// even when app-wide and user-specific rows both match.
		KeyGen<String,GlobalParameterData> keyGen = new KeyGen<String,GlobalParameterData>(){
			@Override
			public String getKey(GlobalParameterData globalParameterData){
				return globalParameterData.getName();
			}
		};

		String applicationId = String.valueOf(State.getInstance().getCurrentModuleId());
		Map<String, GlobalParameterData> parameters = (Map<String, GlobalParameterData>) GlobalParameterTable.TABLE.rawQuery(new HashMap<String, GlobalParameterData>(),
				tempDb, "SELECT * " +
						"FROM globalParameter " +
						"WHERE name = ? AND (userAccount = ? OR userAccount IS NULL) AND (application = ? OR application IS NULL) " +
						"ORDER BY application ASC, userAccount ASC", new String[] { name, String.valueOf(userIdMatch), applicationId }, keyGen);
		if (parameters.isEmpty()) {
			return null;
		}
		if (parameters.size() > 1) {
			LogUtils.w("More than one parameter with name (shouldn't be possible as we queried filtered by name!): " + name
					+ " count: " + parameters.size());
		}
		// With at most one entry, the single value in the map is returned.
		return parameters.values().iterator().next();
	}

	/**
	 * True when any subscription row's internal name equals "CW_CONNECTOR"; false for no rows.
	 */
	public static boolean isCityworksWebSubscriptionEnabledForOrg() {
		List<UnitySubscriptions> unitySubscriptionsList = UnitySubscriptions.getTABLE().query(false,"",new String[]{});
		if (unitySubscriptionsList == null || unitySubscriptionsList.isEmpty()) {
			return false;
		}
		for (UnitySubscriptions unitySubscriptions:unitySubscriptionsList) {
			boolean isCW_CONNECTOR = unitySubscriptions.getInternalName()!=null && unitySubscriptions.getInternalName().equals("CW_CONNECTOR");
			if (unitySubscriptions.getInternalName() != null && isCW_CONNECTOR) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True when any subscription row's internal name equals "CW_MOBILE_CONNECTOR"; false for no
	 * rows.
	 */
	public static boolean isCityworksMobileSubscriptionEnabledForOrg() {
		List<UnitySubscriptions> unitySubscriptionsList = UnitySubscriptions.getTABLE().query(false,"",new String[]{});
		if (unitySubscriptionsList == null || unitySubscriptionsList.isEmpty()) {
			return false;
		}
		for (UnitySubscriptions unitySubscriptions:unitySubscriptionsList) {
			boolean isCW_MOBILE_CONNECTOR = unitySubscriptions.getInternalName()!=null && unitySubscriptions.getInternalName().equals("CW_MOBILE_CONNECTOR");
			if (unitySubscriptions.getInternalName() != null && isCW_MOBILE_CONNECTOR) {
				return true;
			}
		}
		return false;
	}

	public static Collection<MapLayerSelection> queryAllMapLayerSelections(final boolean tempDb) {
		// Only selections whose ACTIVE column equals "1", across all modules, then deep-loaded.
		List<MapLayerSelection> mapLayerSelections = MapLayerSelectionTable.TABLE.query(tempDb, MapLayerSelectionColumn.ACTIVE+ " = ?", new String[] {"1"} );
		return MapLayerSelection.deepLoadMapLayerSelections(tempDb, mapLayerSelections);
	}

	public static Set<MapLayerSelection> getMapLayersByModuleId(long moduleIdMatch) {
		
		// Cached read through moduleMapLayerSelections.
		return moduleMapLayerSelections.get(moduleIdMatch); 
	}

	/**
	 * Replaces the layer's map service with the full row read by its id. The layer is expected to
	 * carry a non-null map service reference.
	 */
	public static MapLayer queryMapLayer(final boolean tempDb, final long mapLayerIdMatch) {
		
		MapLayer mapLayer = MapLayerTable.TABLE.queryById(tempDb, mapLayerIdMatch);
		if (mapLayer != null) {
			mapLayer.setMapService(queryMapService(tempDb, mapLayer.getMapService().getId()));
		}
		return mapLayer;
	}

	public static List<MapLayer> queryAllMapLayers(final boolean tempDb) {
		List<MapLayer> mapLayers = MapLayerTable.TABLE.query(tempDb, (String) null, null);
		// Every map layer, deep-loaded through MapLayer.deepLoadMapLayers.
		return MapLayer.deepLoadMapLayers(tempDb, mapLayers);
	}
	
	public static List<Long> queryAllMapLayerIdsForMapService(final boolean tempDb, final Long mapServiceId) {
		// mapServiceId must be non-null, since it is turned into text with toString().
		return MapLayerTable.TABLE.queryIds(tempDb, "mapservice = ?", new String[] {mapServiceId.toString()} );
	}

	/**
	 * Each layer is both key and value in a LinkedHashMap, in query order. The layers are
	 * deep-loaded in place through the values view.
	 */
	public static Map<MapLayer,MapLayer> queryMapLayers(final boolean tempDb, final Collection<Long> mapLayerIdMatches) {
		LinkedHashMap<MapLayer, MapLayer> mapLayers = MapLayerTable.TABLE
				.queryByIds(new LinkedHashMap(), tempDb, MapLayerColumn._ID, mapLayerIdMatches);
		MapLayer.deepLoadMapLayers(tempDb, mapLayers.values());
		return mapLayers;
	}

	public static MapService queryMapService(final boolean tempDb, final long mapServiceId) {
		
		return MapServiceTable.TABLE.queryById(tempDb, mapServiceId); 
	}
	
	public static List<MapService> queryMapServiceByRestURL(final boolean tempDb, final String restURL) {
			// Exact, case-sensitive match on resturl.
			return  MapServiceTable.TABLE.query(tempDb, "resturl = ?", new String[] {restURL}); 
	}

	public static List<ModuleWorkOrderTypeData> queryWorkOrderTypeModules(final boolean tempDb, final long workOrderTypeId) {
		// Module link rows for one work order type, for all users and with both parent flag
		// values.
		String where = ModuleWorkOrderTypeTable.ModuleWorkOrderTypeColumn.WORKORDERTYPE_ID + " = ?";
		String[] selectionArgs = { String.valueOf(workOrderTypeId) };
		return ModuleWorkOrderTypeTable.TABLE.query(tempDb, where, selectionArgs);
	}

	/**
	 * Loader for moduleIcons; the icon row's id is the module id.
	 */
	protected static ModuleIconData queryModuleIcon(final long moduleIdMatch) {
		return ModuleIconTable.TABLE.queryById(false, moduleIdMatch);
	}

	/**
	 * With no module ids it returns every active selection. Otherwise "1" is bound first for
	 * ACTIVE and then one placeholder per module id. Example: ids [5, 9] bind ["1", "5", "9"].
	 */
	public static List<MapLayerSelection> queryModuleMapLayersByModuleIds(boolean tempDb, Collection<Long> moduleIdMatches) {
		String where;
		String[] selectionArgs;
		if (moduleIdMatches == null || moduleIdMatches.isEmpty()) {
			where = MapLayerSelectionColumn.ACTIVE + " = ?";
			selectionArgs = new String[] { "1" };
		} else {
			where = MapLayerSelectionColumn.ACTIVE + " = ? AND " + MapLayerSelectionColumn.APPLICATION_ID + " IN ("
					+ DbUtils.getWhereTokens(moduleIdMatches.size()) + ")";
			String[] idArgs = DbUtils.getSelectionArgs(moduleIdMatches);
			selectionArgs = new String[idArgs.length + 1];
			selectionArgs[0] = "1";
			System.arraycopy(idArgs, 0, selectionArgs, 1, idArgs.length);
		}
		return MapLayerSelectionTable.TABLE.query(tempDb, where, selectionArgs);
	}

	public static List<MapLayerSelection> queryModuleMapLayerSelections(boolean tempDb, long moduleIdMatch) {
		
		// Active selections for one module; the arguments follow the placeholder order, module id
		// then "1".
		String where = MapLayerSelectionColumn.APPLICATION_ID + " = ? AND " +  MapLayerSelectionColumn.ACTIVE + " = ?";
		String[] selectionArgs = { String.valueOf(moduleIdMatch), "1" };
		
		return MapLayerSelectionTable.TABLE.query(tempDb, where, selectionArgs);
	}
	
	public static List<Module_DomainItemClassification> queryModuleDomainItemClassifications(boolean tempDb, long classificationId) {
		// Module links for one domain item classification.
		String where =  "domainitemclassification_id = ? ";
		String[] selectionArgs = { String.valueOf(classificationId) };
		return Module_DomainItemClassification.TABLE.query(tempDb, where, selectionArgs);
	}

	/**
	 * True when any domain item classification linked to the module has the CWI short code; the
	 * classification is looked up once per link row.
	 */
	public static Boolean isCityworksApplication(boolean tempDb, long moduleId) {
		String where =  "application_id = ? ";
		String[] selectionArgs = { String.valueOf(moduleId) };
		List<Module_DomainItemClassification> module_domainItemClassifications = Module_DomainItemClassification.TABLE.query(tempDb,
				where, selectionArgs);
		for (Module_DomainItemClassification module_domainItemClassification: module_domainItemClassifications){
				String shortCode = DomainItemClassification.findById(tempDb,
						module_domainItemClassification.getDomainItemClassificationId()).getShortCode();
				if (shortCode.equals(DomainItemClassification.ShortCodes.CWI.getShortCode()))
					return true;
		}
		return false;
	}
	
	/**
	 * Link rows for one module, for the current user from State, with the parent flag bound as "1"
	 * or "0".
	 */
	private static List<ModuleWorkOrderTypeData> queryModuleWorkOrderTypes(boolean tempDb, long moduleIdMatch, boolean parent){
		long userId = State.getInstance().getCurrentUserId();
		String where = ModuleWorkOrderTypeColumn.APPLICATION_ID + " = ? AND " + ModuleWorkOrderTypeColumn.PARENT + " = ? AND " + ModuleWorkOrderTypeColumn.USER_ID +" = ?";
		String[] selectionArgs = { String.valueOf(moduleIdMatch), parent ? "1" : "0", String.valueOf(userId) };
		return ModuleWorkOrderTypeTable.TABLE.query(tempDb, where, selectionArgs);
	}
	
	/**
	 * A null list applies no filter and returns every module/work order type link. The
	 * LinkedHashSet drops rows that are equal and keeps the query order.
	 */
	public static Set<ModuleWorkOrderTypeData> queryModuleParentAndChildWorkOrderTypes(boolean tempDb, List<Long> moduleIdMatches){
		String where = null;
		String[] selectionArgs = null;
		if(moduleIdMatches != null)
		{
			where = ModuleWorkOrderTypeColumn.APPLICATION_ID + " IN (" + DbUtils.getWhereTokens(moduleIdMatches.size()) + ")";
			selectionArgs = DbUtils.getSelectionArgs(moduleIdMatches);
		}
		return (Set<ModuleWorkOrderTypeData>)ModuleWorkOrderTypeTable.TABLE.query(new LinkedHashSet<>(), tempDb, where, selectionArgs);
	}
	
	public static BasemapDefinitionData queryOnlineBasemapDefinition(final boolean tempDb, final String basemapUrlMatch) {
		// COLLATE NOCASE in SQLite folds only ASCII letters, so other characters must match
		// exactly.
		String where = OnlineBasemapDefinitionColumn.BASEMAPURL + " = ? COLLATE NOCASE";
		String[] selectionArgs = { basemapUrlMatch };
		return OnlineBasemapDefinitionTable.TABLE.querySingleItem(tempDb, where, selectionArgs);
	}

	public static List<BasemapDefinitionData> queryAllOnlineBasemapDefinitions(final boolean tempDb) {
		// Returns an empty list instead of querying while the user database helper is not ready.
		if(CommonDatabaseHelper.isUserHelperInitialized()) {
			return OnlineBasemapDefinitionTable.TABLE.query(tempDb, (String) null, null);
		}
		return new ArrayList<>();
	}

	/**
	 * Loader for parentAttributeRelationships; it always reads the live database. For the
	 * organisational unit column, only children that are user accounts flagged as RTU manager or
	 * technician and assigned to the current module are kept. The current module is read when the
	 * value is loaded and is not part of the key. Other columns get every relationship of the
	 * parent attribute.
	 */
	private static List<RelationshipData> queryRelationships(Tuple<Long, String, String> parentAttributeDefinition) {
		Long attributeDefinitionId = parentAttributeDefinition.a;
		String columnName =  parentAttributeDefinition.b;
		String fieldType = parentAttributeDefinition.c;

		if(columnName.equals(DomainItem.Property.organisationalUnit.name)) {
			List<RelationshipData> relationshipData = new ArrayList<>();

				String rawQuery ="SELECT * FROM  relationship  where parent_attributedefinition_id = ? "
						+ "AND childvalue IN(SELECT _id FROM useraccount  where (is_rtu_manager == 1 OR is_technician == 1) "
						+ "AND _id IN (SELECT useraccount_id from useraccount_application where application_id = ?) )";
				RelationshipTable.TABLE.rawQuery(relationshipData, false, rawQuery, new String[] { String.valueOf(attributeDefinitionId),
						String.valueOf(State.getInstance().getCurrentModuleId()) });

			return relationshipData;
	} else {
			String where = RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID + " = ?";
			String[] selectionArgs = { String.valueOf(parentAttributeDefinition.a) };

			return RelationshipTable.TABLE.query(false, where, selectionArgs);
	}
	}
	
	private static List<RelationshipData> queryNewLocallyCreatedRelationShips(boolean tempDb) {
		// Relationship rows with negative ids.
		return RelationshipTable.TABLE.query(tempDb, RelationshipColumn._ID + " < 0", new String[] {});
	}

	/**
	 * User-to-module link rows for one user.
	 */
	public static List<UserModuleData> queryUserModulesByUserId(final boolean tempDb, final long userIdMatch) {
		String where = UserModuleColumn.USERACCOUNT_ID + " = ?";
		String[] selectionArgs = { String.valueOf(userIdMatch) };
		return UserModuleTable.TABLE.query(tempDb, where, selectionArgs);
	}

	/**
	 * The module ids of the user's link rows, in query order; repeats are kept.
	 */
	public static List<Long> queryModuleIdsForUser(final boolean tempDb, final long userIdMatch) {
		List<UserModuleData> userModuleDataList = queryUserModulesByUserId(tempDb, userIdMatch);
		ArrayList<Long> moduleIds = new ArrayList<>();
		for(UserModuleData userModuleData : userModuleDataList){
			moduleIds.add(userModuleData.getModuleId());
		}
		return moduleIds;
	}

	public static String getUserPreference(long userIdMatch, String preferenceNameMatch) {
		// Module id -1 stands for preferences not tied to a module.
		return getUserPreference(userIdMatch, -1, preferenceNameMatch);
	}

	/**
	 * Loads all module user preferences with the specified name to memory from the Database. If preferences with the requested name prefix have
	 * already been loaded then this function does nothing (the preferences already exist in memory). If the database contains no preferences with
	 * the requested name prefix a null placeholder preference is added to the in memory map of user preferences. This ensures that future usage of
	 * {@link ConfigData#getUserPreference} does not attempt to query the database.
	 *
	 * @param userIdMatch User preference to fetch for user.
	 * @param moduleIdMatch User preference to fetch for module.
	 * @param preferenceNamePrefix User preference name prefix, used to select user preferences to pull back, that share the name prefix.
	 * @return True, if the data was loaded from the database, false if this request was cached and no load to database was performed
	 */
	public static boolean loadUserPreferences(long userIdMatch, long moduleIdMatch, String preferenceNamePrefix) {
		// If any key equal to the prefix is already in the map, including one cached by
		// getUserPreference, no load is done. For example, after getUserPreference("map."),
		// loading "map." returns false without reading "map.zoom". The null placeholder saves only
		// later loadUserPreferences calls: getUserPreference treats a null entry as missing and
		// queries again.
		Map<String, UserPreferenceData> preferenceMap = getOrInitPreferenceMap(userIdMatch, moduleIdMatch);
		if (preferenceMap.containsKey(preferenceNamePrefix)) {
			// This key is already known to be null OR is already in memory so we don't need to do anything
			return false;
		}
		List<UserPreferenceData> preferenceDatas = queryUserPreferences(userIdMatch, moduleIdMatch, preferenceNamePrefix);
		for (UserPreferenceData preferenceData : preferenceDatas) {
			preferenceMap.put(preferenceData.getPreferenceName(), preferenceData);
		}
		// The placeholder is added only when no loaded row's name equals the prefix exactly.
		// Example: rows "map.zoom" and "map.center" for prefix "map." store both rows plus "map."
		// mapped to null.
		if (!preferenceMap.containsKey(preferenceNamePrefix)) {
			// Use a null place holder to indicate we have loaded the DB and found nothing with this name preference
			preferenceMap.put(preferenceNamePrefix, null);
		}
		return true; //True indicates that a load from the DB has actually occurred
	}

	private static List<UserPreferenceData> queryUserPreferences(long userIdMatch, long moduleIdMatch, String preferenceNameMatch) {
		// SQLite LIKE ignores ASCII case by default, and a % or _ in the prefix acts as a
		// wildcard.
		String where = UserPreferenceColumn.USER_ID + " = ? AND " + UserPreferenceColumn.MODULE_ID + " = ?" +
					   " AND " + UserPreferenceColumn.PREFERENCE_NAME + " like ?";
		String[] selectionArgs = { String.valueOf(userIdMatch), String.valueOf(moduleIdMatch), preferenceNameMatch + "%" };
		return UserPreferenceTable.TABLE.query(false, where, selectionArgs);
	}

	/**
	 * A cached non-null preference is returned without a query. A missing or null entry is queried
	 * again and the result is stored even if null, so a missing preference is queried on each
	 * call.
	 */
	public static String getUserPreference(long userIdMatch, long moduleIdMatch, String preferenceNameMatch) {
		Map<String, UserPreferenceData> preferenceMap = getOrInitPreferenceMap(userIdMatch, moduleIdMatch);
		UserPreferenceData userPreference = preferenceMap.get(preferenceNameMatch);
		if (userPreference == null) {
			userPreference = queryUserPreference(userIdMatch, moduleIdMatch, preferenceNameMatch);
			preferenceMap.put(preferenceNameMatch, userPreference);
		}
		if (userPreference == null) {
			return null;
		}
		return userPreference.getPreferenceValue();
	}


	/**
	 * Creates the outer map and both nested levels on demand and returns the innermost map, which
	 * callers may change in place.
	 */
	private static Map<String, UserPreferenceData> getOrInitPreferenceMap(long userIdMatch, long moduleIdMatch) {
		if (ConfigData.sUserPreferenceMap == null) {
			ConfigData.sUserPreferenceMap = new HashMap<>();
		}

		Map<Long, Map<String, UserPreferenceData>> modulePreferenceMap = ConfigData.sUserPreferenceMap.get(userIdMatch);
		if (modulePreferenceMap == null) {
			modulePreferenceMap = new HashMap<>();
			ConfigData.sUserPreferenceMap.put(userIdMatch, modulePreferenceMap);
		}

		Map<String, UserPreferenceData> preferenceMap = modulePreferenceMap.get(moduleIdMatch);
		if (preferenceMap == null) {
			preferenceMap = new HashMap<>();
			modulePreferenceMap.put(moduleIdMatch, preferenceMap);
		}
		return preferenceMap;
	}


	/**
	 * Exact match on user, module and name.
	 */
	private static UserPreferenceData queryUserPreference(long userIdMatch, long moduleIdMatch, String preferenceNameMatch) {
		String where = UserPreferenceColumn.USER_ID + " = ? AND " + UserPreferenceColumn.MODULE_ID + " = ?" +
				" AND " + UserPreferenceColumn.PREFERENCE_NAME + " = ?";
		String[] selectionArgs = { String.valueOf(userIdMatch), String.valueOf(moduleIdMatch), preferenceNameMatch };
		return UserPreferenceTable.TABLE.querySingleItem(false, where, selectionArgs);
	}

	/**
	 * Loader for workOrderStatuses.
	 */
	protected static WorkOrderStatusData queryWorkOrderStatus(final long workOrderStatusIdMatch) {
		return WorkOrderStatusTable.TABLE.queryById(false, workOrderStatusIdMatch);
	}
	
	/**
	 * Every work order status id, with no filter.
	 */
	public static List<Long> queryAllWorkOrderStatusIds(final boolean tempDb) {
		return WorkOrderStatusTable.TABLE.queryIds(tempDb, (String)null, null);
	}

	/**
	 * True when the status belongs to the FIELD_RELEVANT group.
	 */
	public static boolean isFieldRelevant(final long workOrderStatusId) {
		Map<Name, WorkOrderStatusGroupData> workOrderGroups = ConfigData.workOrderStatusGroups.get(workOrderStatusId);
		return workOrderGroups.containsKey(Name.FIELD_RELEVANT);
	}

	/**
	 * Double-checked locking: the volatile field is read once without the lock, then read again
	 * inside it. The map is filled completely before it is published, so other threads never see a
	 * half-built one. Only the four MOBILE_* group names are kept. A status in more than one of
	 * them ends up with whichever comes last in the HashSet's iteration order.
	 */
	public static Map<Long,Name> getMobileStatusGroups() {
		Map<Long,Name> groupStatus = groupStatusMap;
		if(groupStatus == null) {
			synchronized (syncObject) {
				groupStatus = groupStatusMap;
				if(groupStatus == null) {
					groupStatus = new HashMap<>();
					Set<WorkOrderStatusGroupData> groupStatuses = (Set) WorkOrderStatusGroupTable.TABLE.query(new HashSet(), false,  null, null);
					for(WorkOrderStatusGroupData wosg:groupStatuses) {
						Name name = wosg.getGroupName();
						switch(name) {
							case MOBILE_COMPLETED:
							case MOBILE_FAILED:
							case MOBILE_NOT_STARTED:
							case MOBILE_STARTED:
								groupStatus.put(wosg.getWorkOrderStatusId(), name);
								break;
							default:
						}
					}
					groupStatusMap = groupStatus;
				}
				return groupStatusMap;
			}
		}
		// Reached only when the first unlocked read already saw a built map.
		return groupStatusMap;
	}

	/**
	 * Loader for workOrderStatusGroups. If a status has two rows with the same group name, only
	 * one of them is kept.
	 */
	protected static Map<Name, WorkOrderStatusGroupData> queryWorkOrderStatusGroups(final long workOrderStatusIdMatch) {
		String where = WorkOrderStatusGroupTable.WorkOrderStatusGroupColumn.WORKORDERSTATUS_ID + " = ?";
		String[] selectionArgs = { String.valueOf(workOrderStatusIdMatch) };
		Set<WorkOrderStatusGroupData> groups = (Set) WorkOrderStatusGroupTable.TABLE.query(new HashSet(), false, where, selectionArgs);
		Map<Name, WorkOrderStatusGroupData> groupsMap = new HashMap<Name, WorkOrderStatusGroupData>();
		for (WorkOrderStatusGroupData group : groups) {
			groupsMap.put(group.getGroupName(), group);
		}
		return groupsMap;
	}

	/**
	 * Cached read through the private workOrderTypes cache.
	 */
	public static WorkOrderTypeData getWorkOrderType(final long workOrderTypeIdMatch) {
		return workOrderTypes.get(workOrderTypeIdMatch);
	}

	/**
	 * Every work order type row, with no filter.
	 */
	public static List<WorkOrderTypeData> queryAllWorkOrderTypes(final boolean tempDb) {
		return WorkOrderTypeTable.TABLE.query(tempDb, (String) null, null);
	}

	/**
	 * Runs one classification lookup per work order type and keeps types whose classification is a
	 * Telog site or Telog RTU one.
	 */
	public static List<WorkOrderTypeData> queryAllTelogWorkOrderTypes(final boolean tempDb){
		List<WorkOrderTypeData> workOrderTypeDataList =  queryAllWorkOrderTypes(tempDb);
		List<WorkOrderTypeData> telogWorkOrderTypes = new ArrayList<>();
		for(WorkOrderTypeData workOrderTypeData : workOrderTypeDataList){
			DomainItemClassification domainItemClassification = DomainItemClassification.findById(tempDb,
					workOrderTypeData.getDomainItemClassificationId());
			if (domainItemClassification != null &&
					(domainItemClassification.isTelogSiteClassification()
							|| domainItemClassification.isTelogRTUClassification())) {
				telogWorkOrderTypes.add(workOrderTypeData);
			}
		}
		return telogWorkOrderTypes;
	}

	/**
	 * The single work order type row tied to the classification, read from the live database.
	 */
	public static WorkOrderTypeData findWorkOrderTypeForClassification(long classificationId){
		return WorkOrderTypeTable.TABLE.querySingleItem(false,WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID + " = ?", new String[] { String.valueOf(classificationId) });
	}

	/**
	 * Every work order type tied to the classification, read from the live database.
	 */
	public static List<WorkOrderTypeData> findWorkOrderTypesForClassification(long classificationId) {
		return WorkOrderTypeTable.TABLE.query(false,
				WorkOrderTypeTable.WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID + " = ?",
				new String[]{String.valueOf(classificationId)});
	}

	/**
	 * Ids of the work order types linked to the user through user_workordertype.
	 */
	public static List<Long> findUserAllowedWorkOrderTypeIds(long userId) {
		String
				query =
				"SELECT wt._id FROM workordertype wt INNER JOIN user_workordertype uwt ON wt._id = uwt.workordertype_id WHERE uwt.user_id = ?";
		List<Long> listOfWorkOrderTypes = WorkOrderTypeTable.TABLE.rawQueryIds(false, query,
				new String[] { String.valueOf(userId) });

		return listOfWorkOrderTypes;
	}

	/**
	 * An empty list unless the user holds an RM role.
	 */
	public static List<WorkOrderTypeData> queryAllTelogWorkOrderTypes(final boolean tempDb, Long userId){
		List<WorkOrderTypeData> workOrderTypes = new ArrayList<>();
		if (ConfigData.shouldShowTelogModules(userId)) {
			workOrderTypes = queryAllTelogWorkOrderTypes(tempDb);
		}
		return workOrderTypes;

	}
	/**
	 * An empty list unless the user holds an RM role; otherwise the ids of RTU work order types.
	 */
	public static List<Long> queryAllRTUWorkOrderTypes(final boolean tempDb, Long userId){
		List<Long> workOrderTypeIds = new ArrayList<>();
		if (ConfigData.shouldShowTelogModules(userId)) {
			workOrderTypeIds = queryAllRTUWorkOrderTypeIds(tempDb);
		}
		return workOrderTypeIds;
	}


	/**
	 * Reads roles straight from the live database rather than through the userRoles cache. Returns
	 * true at the first role listed in UserRole.RM_ROLES, and false for an unknown user or one
	 * with no such role.
	 */
	public static boolean shouldShowTelogModules(long userId){
		boolean anyRMRole = false;
		UserData user = users.get(userId);
		if(user!=null){
			List<UserRole> userRoles = UserRole.findUserRole(false,user.getUsername());
			for(UserRole role : userRoles){
				if(UserRole.RM_ROLES.contains(role.getRoleInternalName())){
					return true;
				}
			}
		}
		return anyRMRole;
	}

	/**
	 * Shows the tab unless the user's ROLE_RM roles are exactly view-only, or exactly view-only
	 * plus admin. Example: ROLE_RM_VIEW_ONLY with ROLE_RM_ADMIN gives a count of 2 and false;
	 * adding ROLE_RM_MANAGE_RTU makes it 3 and true. An unknown user gets true.
	 */
	public static boolean shouldShowRtusTab(long userId){
		boolean shouldShowRtus = true;
		UserData user = users.get(userId);
		if(user!=null){
			List<UserRole> roles = userRoles.get(user.getUsername());
			int rmRoleCount = 0;
			boolean hasRmViewOnlyRole = false;
			boolean hasRmAdminRole = false;
			for(UserRole role : roles){
				if(role.getRoleInternalName().startsWith("ROLE_RM")){
					rmRoleCount++;
				}
				if(role.getRoleInternalName().equals("ROLE_RM_VIEW_ONLY")){
					hasRmViewOnlyRole = true;
				} else if(role.getRoleInternalName().equals("ROLE_RM_ADMIN")){
					hasRmAdminRole = true;
				}
			}
			if(rmRoleCount==1 && hasRmViewOnlyRole){
				shouldShowRtus = false;
			} else if(rmRoleCount==2 && hasRmViewOnlyRole && hasRmAdminRole){
				shouldShowRtus = false;
			}
			return shouldShowRtus;
		}
		return shouldShowRtus;
	}

	/**
	 * True when any of the user's cached roles is ROLE_RM_MANAGE_RTU; false for an unknown user.
	 */
	public static Boolean checkTelogSiteManagerRole(long userId){
		boolean isTelogSiteManager = false;
		UserData user = users.get(userId);
		if(user!=null){
			List<UserRole> roles = userRoles.get(user.getUsername());
			for(UserRole role : roles){
				if("ROLE_RM_MANAGE_RTU".equals(role.getRoleInternalName())){
					isTelogSiteManager = true;
					break;
				}
			}
		}
		return isTelogSiteManager;
	}

	/**
	 * Work order types whose classification is a Leak Alert one, checked with one lookup per type.
	 */
	public static List<WorkOrderTypeData> queryAllLeakAlertWorkOrderTypes(final boolean tempDb){
		List<WorkOrderTypeData> workOrderTypeDataList =  queryAllWorkOrderTypes(tempDb);
		List<WorkOrderTypeData> leakAlertWOTypes = new ArrayList<>();
		for(WorkOrderTypeData workOrderTypeData : workOrderTypeDataList){
			DomainItemClassification domainItemClassification = DomainItemClassification.findById(tempDb,
					workOrderTypeData.getDomainItemClassificationId());
			if (domainItemClassification != null && domainItemClassification.isLeakAlertClassification()){
				leakAlertWOTypes.add(workOrderTypeData);
			}
		}
		return leakAlertWOTypes;
	}

	/**
	 * Ids of work order types whose classification is a Telog RTU one.
	 */
	public static List<Long> queryAllRTUWorkOrderTypeIds(final boolean tempDb){
		List<WorkOrderTypeData> workOrderTypeDataList =  queryAllWorkOrderTypes(tempDb);
		List<Long> rtuWOTypes = new ArrayList<>();
		for(WorkOrderTypeData workOrderTypeData : workOrderTypeDataList){
			DomainItemClassification domainItemClassification = DomainItemClassification.findById(tempDb,
					workOrderTypeData.getDomainItemClassificationId());
			if (domainItemClassification != null && domainItemClassification.isTelogRTUClassification()){
				rtuWOTypes.add(workOrderTypeData.getId());
			}
		}
		return rtuWOTypes;
	}

	/**
	 * Ids of types flagged as Cityworks inspection types; no classification lookup is needed.
	 */
	public static List<Long> queryAllInspectionDomainItemTypeIds(final boolean tempDb){
		List<WorkOrderTypeData> workOrderTypeDataList =  queryAllWorkOrderTypes(tempDb);
		List<Long> inspectionTypeIds = new ArrayList<>();
		for(WorkOrderTypeData workOrderTypeData : workOrderTypeDataList){
			if (workOrderTypeData.isCityworksInspectionDomainItemType()){
				inspectionTypeIds.add(workOrderTypeData.getId());
			}
		}
		return inspectionTypeIds;
	}

	/**
	 * Ids of types flagged as Cityworks work order types.
	 */
	public static List<Long> queryAllWorkorderDomainItemTypeIds(final boolean tempDb){
		List<WorkOrderTypeData> workOrderTypeDataList =  queryAllWorkOrderTypes(tempDb);
		List<Long> workorderTypeIds = new ArrayList<>();
		for(WorkOrderTypeData workOrderTypeData : workOrderTypeDataList){
			if (workOrderTypeData.isCityworksWorkorderDomainItemType()){
				workorderTypeIds.add(workOrderTypeData.getId());
			}
		}
		return workorderTypeIds;
	}

	/**
	 * The id of the first live type whose description matches, ignoring case; null when none
	 * matches.
	 */
	public static Long queryWorkOrderTypeIdForDescription(String description) {
		List<WorkOrderTypeData> workOrderTypes = queryAllWorkOrderTypes(false);
		for (WorkOrderTypeData workOrderTypeData : workOrderTypes) {
			if (workOrderTypeData.getDescription().equalsIgnoreCase(description)) {
				return workOrderTypeData.getId();
			}
		}
		return null;
	}

	public static List<WorkOrderTypeData> queryOldWorkOrderTypes(final boolean tempDb){
		// Types whose classification id is -1.
		return WorkOrderTypeTable.TABLE.query(tempDb, WorkOrderTypeColumn.DOMAIN_ITEM_CLASSIFICATION_ID.name() + " = ?", new String[] { String.valueOf(-1L) });
	}

	public static List<Long> queryShallowFormDefinitionIds(final boolean tempDb){
		// Ids of form definitions whose description equals the fixed value also used by
		// formDefinitionExists, formDefinitionExistsInTempDB and
		// deleteShallowFormDefinitionEntries.
		return FormDefinitionTable.TABLE.queryIds(tempDb, FormDefinitionColumn.DESCRIPTION+" = ?", new String[]{"342c3226-c192-4c58-8c28-15ec516b5617"});
	}

	/**
	 * Link rows for one work order type and one from-status.
	 */
	private static List<WorkOrderTypeStatusActionData> queryWorkOrderTypeStatusActionsByWorkOrderTypeIdAndWorkOrderStatusId(final boolean tempDb,
			long workOrderTypeIdMatch, long fromStatusIdMatch) {
		String where = WorkOrderTypeStatusActionTable.WorkOrderTypeStatusActionColumn.WORKORDERTYPE_ID + " = ? AND "
				+ WorkOrderTypeStatusActionTable.WorkOrderTypeStatusActionColumn.FROMSTATUS_ID + " = ?";
		String[] selectionArgs = { String.valueOf(workOrderTypeIdMatch), String.valueOf(fromStatusIdMatch) };
		return WorkOrderTypeStatusActionTable.TABLE.query(tempDb, where, selectionArgs);
	}

	/**
	 * Adds the (type, from status, action) link for every call. The action's own data (script
	 * chain, form links, groups, user groups) is collected only the first time its id is seen in
	 * this accumulator. Form definitions missing from the temp database get a shallow row written
	 * there at once, outside the bulk insert.
	 */
	private static void insertActionTree(final ActionJson actionJson, final long fromStatusId, final long workOrderTypeId,
			final BulkModuleInsertData bulkModuleInsertData, final BulkFormInsertData bulkFormInsertData) {

		long actionId = actionJson.getId();

		WorkOrderTypeStatusActionData workOrderTypeStatusAction = new WorkOrderTypeStatusActionData(workOrderTypeId, fromStatusId,
				actionId);
		// Added before the early return, so an action shared by several types or states still gets
		// one link per transition.
		bulkModuleInsertData.allWorkOrderTypeStatusActions.add(workOrderTypeStatusAction);

		if (bulkModuleInsertData.allActions.containsKey(actionId)) {
			return;
		}

		ScriptChain scriptChain = null;

		if (actionJson.getScriptChains() != null) {
			// Only the script chain stored under key 3 is kept for the action.
			scriptChain = actionJson.getScriptChains().get(3L);
			if(scriptChain!=null) {
				bulkModuleInsertData.allScriptChains.put(scriptChain.getId(),scriptChain);
			}
		}

		ActionData action = new ActionData(actionJson.getId(), actionJson.getDescription(), actionJson.getToStatusId(),
				actionJson.isSingleFormOnly(), scriptChain, actionJson.getActionType(),actionJson.getSortOrder());

		bulkModuleInsertData.allActions.put(actionId, action);

		List<Long> formDefinitionIds = actionJson.getFormDefinitions();
		for (Long formDefinitionId : formDefinitionIds) {
			if (formDefinitionId == null) {
				continue;
			}
			// Insert a shallow form definition if none exists in the temp DB.
			if (!ConfigData.formDefinitionExistsInTempDB(formDefinitionId)) {
				ConfigData.insertShallowFormDefinition(true, formDefinitionId);
			}
			
			ActionFormDefinitionData actionFormDefinition = new ActionFormDefinitionData(actionId, formDefinitionId);
			bulkModuleInsertData.allActionFormDefinitions.add(actionFormDefinition);
		}

		final VersionNumber SERVER_VERSION_INACTIVE_DOMAIN_VALUES_SUPPORT = VersionNumber.parse("4.7.1");
		// The stored server version defaults to "-1". A version string that fails to parse leaves
		// serverVersion null, and the inactive form step is skipped.
		String serverVersionStr = PrefUtils.getInstance().getStringPref(State.Prefs.pk_server_version.name(), "-1");

		VersionNumber serverVersion = null;
		try {
			serverVersion = VersionNumber.parse(serverVersionStr);
		} catch (IllegalArgumentException e) {
			LogUtils.e("Cannot parse version string: " + e.getMessage(), e);
		}

		// Runs only when the server version is at least 4.7.1. Example: "4.7.1" or "4.8" runs it,
		// "4.7.0" does not.
		if (serverVersion != null && serverVersion.compareTo(SERVER_VERSION_INACTIVE_DOMAIN_VALUES_SUPPORT) >= 0) {
			List<FormDefinitionJson> inactiveFormDefinitionJsons = actionJson.getInactiveFormDefinitions();
			for (FormDefinitionJson inactiveFormDefinitionJson : inactiveFormDefinitionJsons) {
				// Entries whose isActive() is false are logged and skipped; the rest get a shallow
				// temp row when they have no real one.
				if (!inactiveFormDefinitionJson.isActive()) {
					LogUtils.w("Ignoring inactive form definition " + inactiveFormDefinitionJson);
					continue;
				}

				if (!ConfigData.formDefinitionExistsInTempDB(inactiveFormDefinitionJson.getId())) {
					ConfigData.insertShallowFormDefinition(true, inactiveFormDefinitionJson.getId());
				}
			}
		}

		List<Long> groupIds = actionJson.getGroupIds();
		for (Long groupIdObj : groupIds) {
			long groupId = groupIdObj;
			ActionGroupData actionGroup = new ActionGroupData(actionId, groupId);
			bulkModuleInsertData.allActionGroups.add(actionGroup);
		}
		
		List<Long> requiredChildWorkOrderStatusGroupIds = actionJson.getRequiredChildWorkOrderStatusGroupIds();
		for (Long groupIdObj : requiredChildWorkOrderStatusGroupIds) {
			long groupId = groupIdObj;
			ActionGroupData actionGroup = new ActionGroupData(actionId, groupId);
			bulkModuleInsertData.allActionRequiredChildStatusGroups.add(actionGroup);
		}
		
		Set<Long> userGroupIds = actionJson.getAssignmentGroups();
		// Assignment groups may be null, unlike the group id lists above.
		if (userGroupIds!=null) {
			for (Long userGroupId : userGroupIds) {
				Action_UserGroup actionUserGroup = new Action_UserGroup(actionId, userGroupId);
				bulkModuleInsertData.allAction_UserGroups.add(actionUserGroup);
			}
		}
	}

	/**
	 * Sets the display group and form id on the JSON-mapped attribute itself, then skips it if an
	 * equal attribute was already collected. Its map service chain is walked through related
	 * services and collected. Relationships are kept by id, first wins. Children get this
	 * attribute as parent and a null display group, so only top-level attributes carry one.
	 */
	private static void insertAttributeDefinitionTree(final AttributeDefinition attributeDefinition, final long formDefinitionId,
			final Long attributeDisplayGroupId, final BulkFormInsertData bulkFormInsertData) {
		attributeDefinition.setAttributeDisplayGroup(attributeDisplayGroupId);
		attributeDefinition.setFormDefinitionId(formDefinitionId);

		if (bulkFormInsertData.allAttributeDefinitions.contains(attributeDefinition)) {
			LogUtils.e(
					"Duplicate attribute definition (check if same id is used as parent / child in a form, we don't currently support this): "
							+ attributeDefinition);
			return;
		}

		bulkFormInsertData.allAttributeDefinitions.add(attributeDefinition);

		MapService mapService = attributeDefinition.getMapService();
		// Stops at a service already collected, which also ends chains that loop back on
		// themselves.
		while (mapService != null && !bulkFormInsertData.attributeMapServices.contains(mapService)) {
			bulkFormInsertData.attributeMapServices.add(mapService);
			mapService = mapService.getRelatedService();
			// A shallow related service is logged and not added, and the walk stops there.
			if (mapService != null && mapService.isShallow()) {
				LogUtils.e("Related map service is shallow, this will cause problems if this related service isn't part of application/mapLayers: "
						+ mapService.getId());
				break;
			}
		}

		List<RelationshipJson> relationshipJsons = attributeDefinition.getRelationships();
		for (RelationshipJson relationshipJson : relationshipJsons) {
			long relationshipId = relationshipJson.getId();
			// A relationship id seen earlier in the same form batch keeps its first data.
			if (!bulkFormInsertData.allRelationships.containsKey(relationshipId)) {
				RelationshipData relationship = new RelationshipData(relationshipId,
						relationshipJson.getParentAttributeDefinitionId(),
						relationshipJson.getParentValue(),
						relationshipJson.getChildAttributeDefinitionId(),
						relationshipJson.getChildValue(),
						relationshipJson.isDefaultValue());

				bulkFormInsertData.allRelationships.put(relationshipId, relationship);
			}
		}

		if (attributeDefinition.getChildren() != null) {
			for (AttributeDefinition child : attributeDefinition.getChildren()) {
				child.setParent(attributeDefinition);
				insertAttributeDefinitionTree(child, formDefinitionId, null, bulkFormInsertData);
			}
		}
	}

	/**
	 * Records one display group row, skipping groups equal to one already collected. It also notes
	 * which group each listed attribute id belongs to; if an attribute id is listed in two groups,
	 * the later group wins. It does not recurse.
	 */
	private static void insertAttributeDisplayGroupTree(AttributeDisplayGroupJson attributeDisplayGroupJson, long formDefinitionId,
			Map<Long, Long> attributeDefinitionGroupIds, BulkFormInsertData bulkFormInsertData) {

		long attributeDisplayGroupId = attributeDisplayGroupJson.getId();

		AttributeDisplayGroupData attributeDisplayGroup = new AttributeDisplayGroupData(attributeDisplayGroupId,
				attributeDisplayGroupJson.getDescription(), attributeDisplayGroupJson.getSortOrder(), formDefinitionId);

		if (bulkFormInsertData.allAttributeDisplayGroups.contains(attributeDisplayGroup)) {
			LogUtils.e("Duplicate attribute display group: " + attributeDisplayGroup);
			return;
		}

		bulkFormInsertData.allAttributeDisplayGroups.add(attributeDisplayGroup);

		List<Long> attributeDefinitionIds = attributeDisplayGroupJson.getAttributeDefinitionIds();
		for (Long attributeDefinitionIdObj : attributeDefinitionIds) {
			long attributeDefinitionId = attributeDefinitionIdObj;
			attributeDefinitionGroupIds.put(attributeDefinitionId, attributeDisplayGroupId);
		}
	}
	
	/**
	 * Inserts each domain value one by one and returns false at the first failure, leaving the
	 * earlier rows in place. The distinct category values and their categories are then inserted
	 * without checking the results.
	 */
	public static boolean insertDomainValueTrees(boolean tempDb, DomainJson domainJson) {
		Set<CategoryValue> categoryValues = new HashSet<>();
		
		for(DomainValue domainValue : domainJson.getDomainValues()) {
			if(!insertDomainValue(tempDb, domainValue)) {
				return false;
			}else if(domainValue.getCategoryValue()!=null) {
				categoryValues.add(domainValue.getCategoryValue());
			}
		}
		Set<Category> categories = new HashSet<>();
		for(CategoryValue categoryValue : categoryValues) {
			categories.add((categoryValue.getCategory()));
			CategoryValue.TABLE.insert(tempDb, categoryValue);
		}
		
		for(Category category : categories) {
			Category.TABLE.insert(tempDb, category);
			
		}
		return true;
	}

	/**
	 * An insert id of -1 is treated as failure.
	 */
	public static boolean insertDomainValue(final boolean tempDb, final DomainValue domainValue) {
		 long id = DomainValueTable.TABLE.insert(tempDb, domainValue);
		return (id != -1);
	}

	/**
	 * Collects every layer, field and coded value first, then writes them in one bulk pass.
	 */
	public static boolean insertFeatureLayerDefinitionTrees(final boolean tempDb, final Collection<FeatureLayerDefinitionJson> featureLayerDefinitionJsons) {
		BulkFeatureLayerInsertData bulkFeatureLayerInsertData = new BulkFeatureLayerInsertData();
		for(FeatureLayerDefinitionJson featureLayerDefinitionJson : featureLayerDefinitionJsons) {
			insertFeatureLayerDefinitionTree(featureLayerDefinitionJson, bulkFeatureLayerInsertData);
		}
		return insertBulkFeatureLayerData(tempDb, bulkFeatureLayerInsertData);
	}

	/**
	 * Turns one feature layer JSON into a layer row, one field row per field (using its array
	 * index as position) and one coded value row per code. Domains that are not coded-value
	 * domains are logged and ignored. A field with a null type is logged but still stored.
	 */
	private static void insertFeatureLayerDefinitionTree(final FeatureLayerDefinitionJson featureLayerDefinitionJson,
										  final BulkFeatureLayerInsertData bulkFeatureLayerInsertData) {

		String featureLayerUrl = featureLayerDefinitionJson.getFeatureLayerUrl();

		FeatureLayerDefinitionData featureLayerDefinition = new FeatureLayerDefinitionData(
				featureLayerUrl,
				featureLayerDefinitionJson.getName(),
				featureLayerDefinitionJson.getGeometryType(),
				featureLayerDefinitionJson.getDrawingInfo(),
				featureLayerDefinitionJson.getDisplayField(),
				featureLayerDefinitionJson.getMinScale(),
				featureLayerDefinitionJson.getMaxScale(),
				featureLayerDefinitionJson.isHasAttachments(),
				featureLayerDefinitionJson.getDefaultSubtypeCode(),
				featureLayerDefinitionJson.getSubtypeField(),
				featureLayerDefinitionJson.getSubtypes(),
				featureLayerDefinitionJson.getWebMapLayerId());

		bulkFeatureLayerInsertData.allFeatureLayerDefinitions.add(featureLayerDefinition);

		Field[] fields = featureLayerDefinitionJson.getField();
		for(int i = 0; i < fields.length; i++) {
			Field field = fields[i];
			String fieldTypeStr = field.getType();
			if(fieldTypeStr==null){
				LogUtils.e("Feature layer includes invalid field type: " + featureLayerUrl + " layer index:  field " + field.toString());
			}

			String fieldName = field.getName();

			FieldDefinitionData fieldDefinition = new FieldDefinitionData(
					featureLayerUrl,
					fieldName,
					field.getAlias(),
					fieldTypeStr,
					field.getLength(),
					field.isNullable(),
					field.isEditable(),
					i);

			bulkFeatureLayerInsertData.allFieldDefinitions.add(fieldDefinition);

			Domain domain = field.getDomain();
			if (domain != null) {

				if (domain.isCodedValue()) {
					CodedValue[] domainValues = domain.getCodedValues();
					for (CodedValue codedValue : domainValues) {

						Serializable key = null;
						switch(field.getType()){
							// Double fields: whole numbers become Long and fractions keep the code
							// text. Example: "2.0" becomes 2L, "2.5" stays "2.5", and "abc" is
							// logged and stays "abc".
							case "esriFieldTypeDouble":
								try {
									key = Double.parseDouble(codedValue.getCode());

									if (((Double) key).longValue() == ((Double) key).doubleValue()) {
										key = ((Double) key).longValue();
									} else {
										// Non-integral values keep the original code string.
										key = codedValue.getCode();
									}

								} catch(NumberFormatException nfe) {
									LogUtils.w("Failed to parse number from domain key. Field:  " + field.getName() + " domain: " + domain.getName() + " domain key: "
											+ codedValue.getCode());
									key = codedValue.getCode();
								}
								break;
							// Integer fields take Long.parseLong; "7" becomes 7L, while "7.0"
							// fails to parse and is kept as text.
							case "esriFieldTypeInteger":
							case "esriFieldTypeSmallInteger":
								try {
									key = Long.parseLong(codedValue.getCode());
								} catch(NumberFormatException nfe) {
									LogUtils.w("Failed to parse number from domain key. Field:  " + field.getName() + " domain: " + domain.getName() + " domain key: "
											+ codedValue.getCode());
									key = codedValue.getCode();
								}
								break;
							default:
								key = codedValue.getCode();
								break;
						}

						CodedDomainValueData codedDomainValue = new CodedDomainValueData(
								featureLayerUrl,
								fieldName,
								key,
								codedValue.getName());

						bulkFeatureLayerInsertData.allCodedDomainValues.add(codedDomainValue);
					}
				} else {
					LogUtils.i("Ignoring domain '" + domain.getName() + "' of unexpected type " + domain.getType() + " for field "
							+ fieldDefinition);
				}
			}
		}
	}

	/**
	 * Writes coded values, then layer definitions, then field definitions; the first failure stops
	 * the rest.
	 */
	private static boolean insertBulkFeatureLayerData(final boolean tempDb, final BulkFeatureLayerInsertData bulkFeatureLayerInsertData) {
		return CodedDomainValueTable.TABLE.bulkInsert(tempDb, bulkFeatureLayerInsertData.allCodedDomainValues) &&
				FeatureLayerDefinitionTable.TABLE.bulkInsert(tempDb, bulkFeatureLayerInsertData.allFeatureLayerDefinitions) &&
				FieldDefinitionTable.TABLE.bulkInsert(tempDb, bulkFeatureLayerInsertData.allFieldDefinitions);

	}

	/**
	 * Writes a form definition row built from the id alone, as a placeholder the link rows can
	 * point at.
	 */
	public static void insertShallowFormDefinition(boolean tempDb, final Long formDefinitionId) {
		LogUtils.i("insert shallow form definition"+formDefinitionId);
		// Insert FormDefinition properties for shallow link.
		FormDefinitionData formDefinitionData = new FormDefinitionData(formDefinitionId);
		FormDefinitionTable.TABLE.insert(tempDb, formDefinitionData);
	}

	/**
	 * Collects the whole form tree and writes it in bulk; returns the form id, or -1 if any table
	 * insert failed.
	 */
	public static long insertFormDefinitionTree(boolean tempDb, FormDefinitionJson formDefinitionJson){
		BulkFormInsertData bulkFormInsertData = new BulkFormInsertData();

		ConfigData.insertFormDefinitionTree(formDefinitionJson, bulkFormInsertData);

		if (!ConfigData.insertBulkFormData(tempDb, bulkFormInsertData))
			return -1;

		return formDefinitionJson.getId();
	}

	/**
	 * Writes attributes, display groups, forms, relationships and map services in that order; the
	 * first failure stops the rest.
	 */
	private static boolean insertBulkFormData(final boolean tempDb, final BulkFormInsertData bulkFormInsertData) {

		return AttributeDefinition.TABLE.bulkInsert(tempDb, bulkFormInsertData.allAttributeDefinitions) &&
				AttributeDisplayGroupTable.TABLE.bulkInsert(tempDb, bulkFormInsertData.allAttributeDisplayGroups) &&
				FormDefinitionTable.TABLE.bulkInsert(tempDb, bulkFormInsertData.allFormDefinitions.values()) &&
				RelationshipTable.TABLE.bulkInsert(tempDb, bulkFormInsertData.allRelationships.values()) &&
				MapServiceTable.TABLE.bulkInsert(tempDb, bulkFormInsertData.attributeMapServices);
	}

	/**
	 * Does nothing if the form id is already collected. Display groups are walked before
	 * attributes, because each attribute's group is looked up in the id map those groups fill. An
	 * attribute listed in no group gets a null group.
	 */
	private static void insertFormDefinitionTree(final FormDefinitionJson formDefinitionJson, final BulkFormInsertData bulkFormInsertData) {
		final long formDefinitionId = formDefinitionJson.getId();

		if (bulkFormInsertData.allFormDefinitions.containsKey(formDefinitionId)) {
			return;
		}
		
		// Called before the FormDefinitionData is built, so isScoringEnabled below reads the
		// processed value.
		formDefinitionJson.postProcessScoringEnabled();

		FormDefinitionData formDefinition = new FormDefinitionData(
				formDefinitionId,
				formDefinitionJson.getDescription(),
				formDefinitionJson.getMapLayerId(),
				formDefinitionJson.getPostLoad(),
				formDefinitionJson.getPreSave(),
				formDefinitionJson.isCloneable(),
				formDefinitionJson.getOnAttributeChanged(),
				formDefinitionJson.getName(),
				formDefinitionJson.isDataDeletable(),
				formDefinitionJson.getExternalId(),
				formDefinitionJson.getFormType(),
				formDefinitionJson.getCardConfig(),
				formDefinitionJson.getSortConfig(), 
				formDefinitionJson.getFilterConfig(),
				formDefinitionJson.getAttachmentConfiguration(),
				formDefinitionJson.isScoringEnabled(),
				formDefinitionJson.isBulkData(),
				formDefinitionJson.getTiltTolerance(),
				formDefinitionJson.getAccuracyTolerance(),
				formDefinitionJson.getDisableDigitization(),
				formDefinitionJson.getDisplayAttribute(),
				formDefinitionJson.getVersion());

		bulkFormInsertData.allFormDefinitions.put(formDefinitionId, formDefinition);

		List<AttributeDisplayGroupJson> attributeDisplayGroupJsons = formDefinitionJson.getAttributeDisplayGroups();

		Map<Long, Long> attributeDefinitionGroupIds = new HashMap<>();
		for (AttributeDisplayGroupJson attributeDisplayGroupJson : attributeDisplayGroupJsons) {
			insertAttributeDisplayGroupTree(attributeDisplayGroupJson, formDefinitionId, attributeDefinitionGroupIds, bulkFormInsertData);
		}

		List<AttributeDefinition> attributeDefinitions = formDefinitionJson.getAttributeDefinitions();
		for (AttributeDefinition attributeDefinition : attributeDefinitions) {
			insertAttributeDefinitionTree(attributeDefinition, formDefinitionId, attributeDefinitionGroupIds.get(attributeDefinition.getId()),
					bulkFormInsertData);
		}
	}

	/**
	 * Inserts one parameter row; returns its insert id, or -1 on failure.
	 */
	public static long insertGlobalParameter(boolean tempDb, final GlobalParameterJson globalParameterJson) {

		long globalParameterId = globalParameterJson.getId();

		GlobalParameterData globalParameter = new GlobalParameterData(
				globalParameterId,
				globalParameterJson.getDescription(),
				globalParameterJson.getName(),
				globalParameterJson.getVal(),
				globalParameterJson.getUserAccount(),
				globalParameterJson.getApplication());

		long id = GlobalParameterTable.TABLE.insert(tempDb, globalParameter);
		if (id == -1) {
			return -1;
		}

		return id;
	}

	/**
	 * Only selections whose map service is active are kept; for inactive ones nothing is
	 * collected. The selection's application id is set to the module. Its service chain is
	 * collected up to the first service already seen, and each layer is kept once by id.
	 */
	private static void insertMapLayerTree(MapLayerSelection mapLayerSelection , long moduleId, final BulkModuleInsertData bulkModuleInsertData) {

		long mapLayerId = mapLayerSelection.getMapLayer().getId();
		mapLayerSelection.setApplicationId(moduleId);

		MapService mapService = mapLayerSelection.getMapLayer().getMapService();
				

		if(mapService.isActive()) {
			bulkModuleInsertData.allModuleMapLayers.add(mapLayerSelection );
			while (mapService != null && !bulkModuleInsertData.allMapServices.contains(mapService)) {
				bulkModuleInsertData.allMapServices.add(mapService);
				mapService = mapService.getRelatedService();
			}

			if (bulkModuleInsertData.allMapLayers.containsKey(mapLayerId)) {
				return;
			}

			bulkModuleInsertData.allMapLayers.put(mapLayerId, mapLayerSelection.getMapLayer());
		}
	}

	/**
	 * Collects every module tree, writes form data first and module data second, and returns the
	 * collected module ids. If either write fails it returns an empty set, and rows written before
	 * the failure stay.
	 */
	public static Set<Long> insertModuleTrees(boolean tempDb, List<Module> modules, long userId) {
		BulkModuleInsertData bulkModuleInsertData = new BulkModuleInsertData();
		BulkFormInsertData bulkFormInsertData = new BulkFormInsertData();
		for(Module module : modules) {
			insertModuleTree( module, userId, bulkModuleInsertData, bulkFormInsertData);
		}
		if (!insertBulkFormData(tempDb, bulkFormInsertData)) {
			return new HashSet<>();
		}

		if (!insertBulkModuleData(tempDb, bulkModuleInsertData)) {
			return new HashSet<>();
		}
		// The key set is a live view of the accumulator's module map.
		return bulkModuleInsertData.allModules.keySet();
	}

	/**
	 * False when a user with this name (ignoring case) exists and has logged in, since
	 * updateLoggedInFlagInUserAccountTable sets that flag. Otherwise true when any module web map
	 * config row exists.
	 */
	public static boolean isWebGISUserDataAlreadyExistsInDb(String username) {
		List<UserData> userDataList = UserTable.TABLE.query(false,"username = ? COLLATE NOCASE", new String[]{username});
		if(!userDataList.isEmpty()) {
			UserData userData = userDataList.get(0);
			if (userData.haveLoggedIn()) {
				return false;
			}
		}

		List<ModuleWebMapConfig> moduleWebMapConfigs = ModuleWebMapConfig.getTABLE().query(false,null,new String[]{});
		if(!moduleWebMapConfigs.isEmpty()){
			return true;
		}
		return false;
	}

	/**
	 * Writes every module table in this fixed order; the && chain stops at the first failed
	 * insert, so the tables after it are not written.
	 */
	private static boolean insertBulkModuleData(final boolean tempDb, final BulkModuleInsertData bulkModuleInsertData) {
		return ActionTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allActions.values()) &&
				ActionFormDefinitionTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allActionFormDefinitions) &&
				ActionGroupTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allActionGroups) &&
				ActionRequiredChildStatusTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allActionRequiredChildStatusGroups) &&
				MapServiceTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allMapServices) &&
				MapLayerTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allMapLayers.values()) &&
				Module.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allModules.values())&&
				MapLayerSelectionTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allModuleMapLayers) &&
				ModuleWorkOrderTypeTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allModuleWorkOrderTypes) &&
				UserModuleTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allUserModules) &&
				WorkOrderTypeTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allWorkOrderTypes.values()) &&
				WorkOrderTypeStatusActionTable.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allWorkOrderTypeStatusActions) &&
				ScriptChain.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allScriptChains.values())  &&
				Action_UserGroup.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allAction_UserGroups)&&
				DomainItemTypeMapLayer.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allDomainItemTypeMapLayers)&&
				Module_DomainItemClassification.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allModule_DomainItemClassifications)&&
				DomainItemClassification.TABLE.bulkInsert(tempDb, bulkModuleInsertData.allDomainItemClassifications);
	}

	/**
	 * Always records the user-module link. The rest runs only on the first visit to a module id:
	 * its work order types (parent true, with their child type as non-parent unless it is also
	 * listed at top level) and its map layers. Its web map config is written straight to the temp
	 * database. Its visible classifications get sort orders 0, 1, 2 and so on in list order.
	 */
	protected static void insertModuleTree(final Module module, final long userId, final BulkModuleInsertData bulkModuleInsertData, final BulkFormInsertData bulkFormInsertData) {

		final long moduleId = module.getId();

		UserModuleData userModule = new UserModuleData(userId, moduleId);
		bulkModuleInsertData.allUserModules.add(userModule);


		if (bulkModuleInsertData.allModules.containsKey(moduleId)) {
			return;
		}

		bulkModuleInsertData.allModules.put(moduleId, module);
		List<WorkOrderTypeJson> workOrderTypeJsons = module.getWorkOrderTypes();


		Collection<Long> modules = Collections.singleton(module.getId());
		for (WorkOrderTypeJson workOrderTypeJson : workOrderTypeJsons) {

			ConfigData.insertWorkOrderTypeTree(workOrderTypeJson, modules, bulkModuleInsertData, bulkFormInsertData, true);

			WorkOrderTypeJson childWorkOrderTypeJson = workOrderTypeJson.getChild();
			// The child is skipped here when it also appears in the top-level list, where it will
			// be inserted as a parent type.
			if (childWorkOrderTypeJson != null && !workOrderTypeJsons.contains(childWorkOrderTypeJson)) {
				ConfigData.insertWorkOrderTypeTree(childWorkOrderTypeJson, modules, bulkModuleInsertData, bulkFormInsertData, false);

			}
		}

		for (MapLayerSelection mapLayerSelection : module.getMapLayers()) {
			insertMapLayerTree(mapLayerSelection , moduleId, bulkModuleInsertData);
		}

		if (null != module.getWebMapConfig() && null != module.getWebMapConfig().get("webMapId")) {
			ModuleWebMapConfig module_webMapConfig = new ModuleWebMapConfig();
			module_webMapConfig.setApplicationId(moduleId);
			module_webMapConfig.setWebMapId((String) module.getWebMapConfig().get("webMapId"));
			// Written straight to the temp database, outside the bulk insert.
			ModuleWebMapConfig.getTABLE().insert(true, module_webMapConfig);
		}
		
		int sortOrder = 0;
		for(DomainItemClassification domainItemClassification:module.getVisibleDIClassifications()) {
			bulkModuleInsertData.allModule_DomainItemClassifications.add(new Module_DomainItemClassification(moduleId, domainItemClassification.getId(), sortOrder++));
			bulkModuleInsertData.allDomainItemClassifications.add(domainItemClassification);
		}
		
	}

	/**
	 * Builds the icon row from the normal and selected images and inserts it for the module.
	 */
	public static long insertModuleIcon(final boolean tempDb, final ModuleIconJson moduleIconJson, final long moduleId) {

		ModuleIconData moduleIcon = ModuleIconData.create(moduleId, moduleIconJson.getNormal(), moduleIconJson.getSelected());

		return insertModuleIcon(tempDb, moduleIcon);

	}

	private static long insertModuleIcon(final boolean tempDb, final ModuleIconData moduleIcon) {

		return ModuleIconTable.TABLE.insert(tempDb, moduleIcon);
		
	}

	/**
	 * True when any classification of the module is a Telog site classification.
	 */
	public static boolean isTelogApp(boolean tempDb, Long moduleId) {
		
		List<DomainItemClassification> domainItemClassificationList =
				DomainItemClassification.findByModuleId(true, moduleId);

	for (DomainItemClassification domainItemClassification : domainItemClassificationList) {
		if (domainItemClassification.isTelogSiteClassification()) {
			return true;
			}
		}
		return false;
	}

	/**
	 * Builds a basemap row from tiled map service JSON. Document info is optional and leaves title
	 * and author null when missing, while full extent and spatial reference must be present. The
	 * first constructor argument is false.
	 */
	public static boolean insertOnlineBasemapDefinition(final boolean tempDb, final TiledMapDefinitionJson tiledMapDefinitionJson) {

		String title = null;
		String author = null;

		DocumentInfoJson documentInfoJson = tiledMapDefinitionJson.getDocumentInfo();
		if (documentInfoJson != null) {
			title = documentInfoJson.getTitle();
			author = documentInfoJson.getAuthor();
		}

		ExtentJson fullExtentJson = tiledMapDefinitionJson.getFullExtent();

		BasemapDefinitionData onlineBasemapDefinition = new BasemapDefinitionData(
				false,
				tiledMapDefinitionJson.getBasemapUrl(),
				tiledMapDefinitionJson.getSpatialReference().getWkid(),
				tiledMapDefinitionJson.getUnits(),
				tiledMapDefinitionJson.getMinScale(),
				tiledMapDefinitionJson.getMaxScale(),
				fullExtentJson.getXmin(),
				fullExtentJson.getYmin(),
				fullExtentJson.getXmax(),
				fullExtentJson.getYmax(),
				title,
				author,
				tiledMapDefinitionJson.getCopyrightText(),
				tiledMapDefinitionJson.isSingleFusedMapCache(),
				tiledMapDefinitionJson.getSpatialReference().getWkt());

		return insertOnlineBasemapDefinition(tempDb, onlineBasemapDefinition);
	}

	/**
	 * True unless the insert returned -1.
	 */
	public static boolean insertOnlineBasemapDefinition(final boolean tempDb, final BasemapDefinitionData onlineBasemapDefinition) {

		long id = OnlineBasemapDefinitionTable.TABLE.insert(tempDb, onlineBasemapDefinition);

		return id != -1L;
	}

	/**
	 * Always writes the live database.
	 */
	private static boolean insertUserPreference(final UserPreferenceData userPreference) {
		long id = UserPreferenceTable.TABLE.insert(false, userPreference);
		return id != -1L;
	}

	/**
	 * Inserts the status row, then one group link per group id. Any failed insert returns -1, and
	 * rows already written stay.
	 */
	public static long insertWorkOrderStatus(final boolean tempDb, final WorkOrderStatusJson workOrderStatusJson) {

		WorkOrderStatusData workOrderStatus = new WorkOrderStatusData(workOrderStatusJson.getId(), workOrderStatusJson.getDescription());

		long id = WorkOrderStatusTable.TABLE.insert(tempDb, workOrderStatus);
		if (id == -1) {
			return -1;
		}

		List<Long> groupIds = workOrderStatusJson.getGroupIds();
		for (Long groupIdObj : groupIds) {
			long groupId = groupIdObj;
			WorkOrderStatusGroupData workOrderStatusGroup = new WorkOrderStatusGroupData(id, groupId);
			if (!ConfigData.insertWorkOrderStatusGroup(tempDb, workOrderStatusGroup)) {
				return -1;
			}
		}

		return id;
	}
	
	private static boolean insertWorkOrderStatusGroup(final boolean tempDb, final WorkOrderStatusGroupData workOrderStatusGroup) {

		long id = WorkOrderStatusGroupTable.TABLE.insert(tempDb, workOrderStatusGroup);

		return id != -1;
	}

	/**
	 * Rebuilds the given work order types, reusing the modules each type is already linked to by
	 * existing rows, whether parent or child. The new links are written with parent false.
	 * Example: type 12 linked to modules 3 and 4 gets new links (3, 12) and (4, 12) for the
	 * logged-in user, while a type with no existing link gets no link rows. Inactive types are
	 * deleted instead. Returns the collected type ids, or an empty set if a bulk write fails.
	 */
	public static Set<Long> insertWorkOrderTypeTree(boolean tempDb, List<WorkOrderTypeJson> workOrderTypes){
		BulkModuleInsertData bulkModuleInsertData = new BulkModuleInsertData();
		BulkFormInsertData bulkFormInsertData = new BulkFormInsertData();

		Collection<ModuleWorkOrderTypeData> moduleWorkOrderTypes = queryModuleParentAndChildWorkOrderTypes(tempDb, null);

		Map<Long, Set<Long>> workOrderTypeModules = new HashMap<>();
		for (ModuleWorkOrderTypeData mwot: moduleWorkOrderTypes) {
			Set<Long> modules = workOrderTypeModules.get(mwot.getWorkOrderTypeId());
			if (modules == null) {
				modules = new HashSet<Long>();
				workOrderTypeModules.put(mwot.getWorkOrderTypeId(), modules);
			}
			modules.add(mwot.getModuleId());
		}

		Set<Long> deleteWorkOrderTypeIds = new HashSet<>();
		for (WorkOrderTypeJson workOrderTypeJson : workOrderTypes) {
			if (workOrderTypeJson.isActive()) {
				Collection<Long> parentModuleIds = workOrderTypeModules.get(workOrderTypeJson.getId());
				ConfigData.insertWorkOrderTypeTree(workOrderTypeJson, parentModuleIds, bulkModuleInsertData, bulkFormInsertData, false);
				WorkOrderTypeJson childWorkOrderTypeJson = workOrderTypeJson.getChild();
				if (childWorkOrderTypeJson != null && !workOrderTypes.contains(childWorkOrderTypeJson)) {
					ConfigData.insertWorkOrderTypeTree(childWorkOrderTypeJson, parentModuleIds, bulkModuleInsertData, bulkFormInsertData, false);
				}
			} else {
				deleteWorkOrderTypeIds.add(workOrderTypeJson.getId());
			}
		}

		if (!deleteWorkOrderTypeIds.isEmpty()) {
			// Deletion happens before the inserts and is not undone if they fail.
			ConfigData.deleteWorkOrderTypes(tempDb, deleteWorkOrderTypeIds);
		}

		if (!ConfigData.insertBulkFormData(tempDb, bulkFormInsertData)) {
			return new HashSet<>();
		}

		if (!ConfigData.insertBulkModuleData(tempDb, bulkModuleInsertData)) {
			return new HashSet<>();
		}
		return bulkModuleInsertData.allWorkOrderTypes.keySet();
	}


	/**
	 * One link row per module for the user found by the stored login name through nameUsers. A
	 * null module collection adds nothing.
	 */
	private static void insertModuleWorkOrderType(BulkModuleInsertData bulkModuleInsertData, Collection<Long> modules, long workOrderTypeId, boolean parent)
	{

		if(modules != null)
		{
			String userName = PrefUtils.getInstance().getStringPref(State.Prefs.pk_login_username.name(), "");
			UserData userData = ConfigData.nameUsers.get(userName);

			for(Long moduleId : modules) {
				ModuleWorkOrderTypeData moduleWorkOrderType = new ModuleWorkOrderTypeData(moduleId, workOrderTypeId, userData.getId(), parent);
				bulkModuleInsertData.allModuleWorkOrderTypes.add(moduleWorkOrderType);
			}
		}
	}

	/**
	 * With a version, looks for a non-shallow row with the same id and version, first in the temp
	 * database and then in the live one. Without a version, only the temp database is checked, by
	 * id. The fixed description value excludes shallow placeholder rows.
	 */
	public static boolean formDefinitionExists(Long formDefinitionId, Integer version){
		String where = "";
		if(version!=null){
			where = FormDefinitionColumn._ID + " = ? AND " + FormDefinitionColumn.DESCRIPTION + " != ?" + "AND " + FormDefinitionColumn.VERSION + " == ?";
			String[] selectionArgs = { formDefinitionId.toString(),"342c3226-c192-4c58-8c28-15ec516b5617", version.toString() };
			if (FormDefinitionTable.TABLE.exists(true, where, selectionArgs)) {
				LogUtils.d("formDefinition already exists in temp " + formDefinitionId+"version"+version);
				return true;
			}

			if (FormDefinitionTable.TABLE.exists(false, where, selectionArgs)) {
				LogUtils.d("formDefinition already exists " + formDefinitionId+"version"+version);
				return true;
			}
		}else {
			where = FormDefinitionColumn._ID + " = ? AND " + FormDefinitionColumn.DESCRIPTION + " != ?";
			String[] selectionArgs = { formDefinitionId.toString(),"342c3226-c192-4c58-8c28-15ec516b5617" };
			if (FormDefinitionTable.TABLE.exists(true, where, selectionArgs)) {
				LogUtils.d("formDefinition without version already exists in temp " + formDefinitionId);
				return true;
			}
		}
		LogUtils.i("formDefinition does not exists " + formDefinitionId+" version"+version);
		return false;
	}

	/**
	 * True only for a non-shallow row with this id in the temp database. A shallow placeholder
	 * alone counts as absent.
	 */
	public static boolean formDefinitionExistsInTempDB(Long formDefinitionId){
		String where = "";
		where = FormDefinitionColumn._ID + " = ? AND " + FormDefinitionColumn.DESCRIPTION + " != ?";
		String[] selectionArgs = { formDefinitionId.toString(),"342c3226-c192-4c58-8c28-15ec516b5617" };
		if (FormDefinitionTable.TABLE.exists(true, where, selectionArgs)) {
			LogUtils.d("formDefinition already exists in tempdb " + formDefinitionId);
			return true;
		}
		LogUtils.d("formDefinition does not exists in tempdb"+ formDefinitionId);
		return false;
	}

	/**
	 * Records the module links for every call; the rest runs once per type id. A missing form id
	 * falls back to 4 and gets a shallow temp row when it has none. The classification id starts
	 * as -1 if a classification with id -1 exists in the temp database. An existing temp row's
	 * value replaces that, and a CWI classification in the JSON replaces both. Actions are
	 * collected per from-status, while default actions and their roles are written straight to the
	 * temp database.
	 */
	private static void insertWorkOrderTypeTree(final WorkOrderTypeJson workOrderTypeJson, Collection<Long> moduleIds,
			final BulkModuleInsertData bulkModuleInsertData, final BulkFormInsertData bulkFormInsertData, boolean parent) {

		long workOrderTypeId = workOrderTypeJson.getId();

		insertModuleWorkOrderType(bulkModuleInsertData, moduleIds, workOrderTypeId, parent);

		if (bulkModuleInsertData.allWorkOrderTypes.containsKey(workOrderTypeId)) {
			return;
		}

		Long childWorkOrderTypeId = null;
		if (workOrderTypeJson.getChild() != null) {
			childWorkOrderTypeId = workOrderTypeJson.getChild().getId();
		}
		
		
		Long formDefinitionId = workOrderTypeJson.getFormDefinition();
		if (formDefinitionId == null) {
			// A type with no form definition is given form id 4.
			formDefinitionId = 4L;
		}
		// Insert a shallow form definition if none exists in the temp DB.
		if (!ConfigData.formDefinitionExistsInTempDB(formDefinitionId)) {
			ConfigData.insertShallowFormDefinition(true, formDefinitionId);
		}

		Long domainItemClassificationId = null;
		DomainItemClassification classification = DomainItemClassification.findById(true, -1L);
		if(classification!=null) {
			domainItemClassificationId = -1L;
		}
		
		// An existing temp row keeps its classification, so a re-download does not reset it to -1.
		WorkOrderTypeData existingWorkOrderType = WorkOrderTypeTable.TABLE.queryById(true, workOrderTypeId);
		if (existingWorkOrderType != null) {
			domainItemClassificationId = existingWorkOrderType.getDomainItemClassificationId();
		}
		
		if(workOrderTypeJson.getClassification()!=null && workOrderTypeJson.getClassification().getShortCode().equals(DomainItemClassification.ShortCodes.CWI.getShortCode()))
			domainItemClassificationId=workOrderTypeJson.getClassification().getId();
			
		WorkOrderTypeData workOrderType = new WorkOrderTypeData(workOrderTypeId, workOrderTypeJson.getDescription(),
				workOrderTypeJson.getInitialStatusId(), workOrderTypeJson.getApplicationId(), childWorkOrderTypeId, formDefinitionId, 
				domainItemClassificationId, workOrderTypeJson.getInternalName());

		bulkModuleInsertData.allWorkOrderTypes.put(workOrderTypeId, workOrderType);


		Map<Long, List<ActionJson>> actionsMap = workOrderTypeJson.getActionsMap();
		for (Map.Entry<Long, List<ActionJson>> actionEntry : actionsMap.entrySet()) {

			long fromStatusId = actionEntry.getKey();
			List<ActionJson> actionJsons = actionEntry.getValue();
			for (ActionJson actionJson : actionJsons) {

				insertActionTree(actionJson, fromStatusId, workOrderTypeId, bulkModuleInsertData, bulkFormInsertData);
			}
		}

		List<ActionJson> defaultActions = workOrderTypeJson.getDefaultActions();
		if (defaultActions != null && !defaultActions.isEmpty()) {
			for (ActionJson actionJson : defaultActions) {
				ActionData action = new ActionData(actionJson.getId(), actionJson.getDescription(), actionJson.getToStatusId(),
						actionJson.isSingleFormOnly(), null, actionJson.getActionType(),actionJson.getSortOrder());
				// Default actions, their links and roles skip the bulk path and stay in the temp
				// database even if the bulk insert fails.
				ActionTable.TABLE.insert(true, action);
				WorkordertypeDefaultAction workordertypeDefaultAction = new WorkordertypeDefaultAction(workOrderTypeId, actionJson.getId());
				WorkordertypeDefaultAction.getTABLE().insert(true, workordertypeDefaultAction);
				for (Role role : actionJson.getActionRoles()) {
					ActionRole actionRole = new ActionRole(actionJson.getId(), UserRole.getActualRoleFromRoleText(role.getInternalName()), Long.valueOf(role.getId()));
					ActionRole.TABLE.insert(true, actionRole);
				}
			}
		}

		// Each attribute's compatible map layer mappings are stamped with this attribute and type.
		// If the compatible layer exists in the temp database, every other layer found for the
		// same feature layer URL (same service, same index) gets an extra mapping entry.
		if(workOrderTypeJson.getAttributeDomainItemTypes() != null) {
			List<DomainItemTypeMapLayer> multipleMapLayerEntries = new ArrayList<>();
			for (Map.Entry<Long, DomainItemTypeMapLayer[]> entry : workOrderTypeJson.getAttributeDomainItemTypes().entrySet()) {
				long attributeDefinitionId = entry.getKey();
				DomainItemTypeMapLayer[] domainItemTypeMapLayers = entry.getValue();
				for (DomainItemTypeMapLayer domainItemTypeMapLayer : domainItemTypeMapLayers) {

					domainItemTypeMapLayer.setAttributeDefinition(attributeDefinitionId);
					domainItemTypeMapLayer.setDomainItemTypeId(workOrderTypeId);

					MapLayer mapLayer = MapLayerTable.TABLE.queryById(true, domainItemTypeMapLayer.getCompatibleMapLayerId());
					if(mapLayer!=null){
						 MapLayer.deepLoadMapLayers(true, Arrays.asList(mapLayer));
						 List<MapLayer> mapLayers = queryMapLayerIdForURL(true,mapLayer.getFeatureLayerUrl());
						 if(mapLayers!=null && mapLayers.size()>1){
							 for (MapLayer duplicateMapLayer:mapLayers){
								 if(!duplicateMapLayer.getId().equals(mapLayer.getId())){
									 DomainItemTypeMapLayer additionaldomainItemTypeMapLayer = new DomainItemTypeMapLayer();
									 additionaldomainItemTypeMapLayer.setAttributeDefinition(attributeDefinitionId);
									 additionaldomainItemTypeMapLayer.setDomainItemTypeId(workOrderTypeId);
									 additionaldomainItemTypeMapLayer.setCompatibleDomainItemTypeId(domainItemTypeMapLayer.getCompatibleDomainItemTypeId());
									 additionaldomainItemTypeMapLayer.setCompatibleMapLayerId(duplicateMapLayer.getId());
									 multipleMapLayerEntries.add(additionaldomainItemTypeMapLayer);
								 }
							 }
						 }
					}
					bulkModuleInsertData.allDomainItemTypeMapLayers.add(domainItemTypeMapLayer);

					long compatibleDomainItemTypeId = domainItemTypeMapLayer.getCompatibleDomainItemTypeId();
					// A compatible type that is neither in this batch nor in the temp database is
					// added as an id-only stub with non-parent module links.
					if(!bulkModuleInsertData.allWorkOrderTypes.containsKey(compatibleDomainItemTypeId) && WorkOrderTypeTable.TABLE.queryIds(true, "_id = ?", new String[]{ String.valueOf(compatibleDomainItemTypeId) }).isEmpty()) {
						LogUtils.i("Adding work order type for download: " + compatibleDomainItemTypeId );
						WorkOrderTypeData workOrderTypeData = new WorkOrderTypeData(compatibleDomainItemTypeId);
						bulkModuleInsertData.allWorkOrderTypes.put( workOrderTypeData.getId(), workOrderTypeData);
						insertModuleWorkOrderType(bulkModuleInsertData, moduleIds, compatibleDomainItemTypeId, false);
					}
				}
			}
			if(multipleMapLayerEntries.size()>0) {
				bulkModuleInsertData.allDomainItemTypeMapLayers.addAll(multipleMapLayerEntries);
			}
		}
	}

	public static boolean insertOrUpdateUserPreference(long userIdMatch, String preferenceNameMatch,
													   String preferenceValue) {
		// Module id -1 stands for a preference not tied to a module.
		return insertOrUpdateUserPreference(userIdMatch, -1, preferenceNameMatch, preferenceValue);
	}
	/**
	 * Updates the row when one exists for the user, module and name, and inserts it otherwise.
	 * Only after the database write succeeds is the new object put into sUserPreferenceMap,
	 * creating any missing levels. A failed write returns false and leaves the memory map
	 * unchanged.
	 */
	public static boolean insertOrUpdateUserPreference(long userIdMatch, long moduleIdMatch, String preferenceNameMatch, String preferenceValue) {
		UserPreferenceData userPreference = new UserPreferenceData(userIdMatch, moduleIdMatch, preferenceNameMatch, preferenceValue);

		UserPreferenceData oldUserPreference = queryUserPreference(userIdMatch, moduleIdMatch, preferenceNameMatch);
		if (oldUserPreference == null) {
			if(!insertUserPreference(userPreference)) {
				return false;
			}
		} else {
			if(!updateUserPreference(userIdMatch, moduleIdMatch, preferenceNameMatch, preferenceValue)) {
				return false;
			}
		}

		if (ConfigData.sUserPreferenceMap == null) {
			ConfigData.sUserPreferenceMap = new HashMap<>();
		}

		Map<Long, Map<String, UserPreferenceData>> modulePreferenceMap = ConfigData.sUserPreferenceMap.get(userIdMatch);
		if (modulePreferenceMap == null) {
			modulePreferenceMap = new HashMap<>();
			ConfigData.sUserPreferenceMap.put(userIdMatch, modulePreferenceMap);
		}

		Map<String, UserPreferenceData> preferenceMap = modulePreferenceMap.get(moduleIdMatch);
		if (preferenceMap == null) {
			preferenceMap = new HashMap<>();
			modulePreferenceMap.put(moduleIdMatch, preferenceMap);
		}

		preferenceMap.put(preferenceNameMatch, userPreference);
		return true;
	}

	/**
	 * Changes only PREFERENCE_VALUE on the single matching row.
	 */
	private static boolean updateUserPreference(long userIdMatch, long moduleIdMatch, String preferenceNameMatch, String preferenceValue) {
		String where = UserPreferenceColumn.USER_ID + " = ? AND " + UserPreferenceColumn.MODULE_ID + " = ?" +
				" AND " + UserPreferenceColumn.PREFERENCE_NAME + " = ?";
		String[] selectionArgs = { String.valueOf(userIdMatch), String.valueOf(moduleIdMatch), preferenceNameMatch };
		ContentValues values = new ContentValues();
		DbUtils.put(values, UserPreferenceColumn.PREFERENCE_VALUE, preferenceValue);
		return UserPreferenceTable.TABLE.updateSingleItem(false, where, selectionArgs, values);
	}

	/**
	 * Sets HAVE_LOGGED_IN to 1; isWebGISUserDataAlreadyExistsInDb reads that flag.
	 */
	public static boolean updateLoggedInFlagInUserAccountTable(Long userId) {
		String where = UserColumn._ID.toString() + " = ?";
		String[] selectionArgs = { String.valueOf(userId) };
		ContentValues values = new ContentValues();
		DbUtils.put(values, UserColumn.HAVE_LOGGED_IN, 1);
		return UserTable.TABLE.updateSingleItem(false, where, selectionArgs, values);
	}
	
	public static int deleteActionFormDefinitionsForActions(final boolean tempDb, final Collection<Long> actionIdMatches) {
		// Deletes link rows whose ACTION_ID is one of the given ids.
		return ActionFormDefinitionTable.TABLE.delete(tempDb, ActionFormDefinitionTable.ActionFormDefinitionColumn.ACTION_ID, actionIdMatches);
	}

	public static int deleteActionGroupsForActions(final boolean tempDb, final Collection<Long> actionIdMatches) {
		// Deletes group rows for the given action ids.
		return ActionGroupTable.TABLE.delete(tempDb, ActionGroupTable.ActionGroupColumn.ACTION_ID, actionIdMatches);
	}

	public static int deleteActionChildGroupsForActions(final boolean tempDb, final Collection<Long> actionIdMatches) {
		// Uses ActionGroupTable's ACTION_ID column name against ActionRequiredChildStatusTable.
		return ActionRequiredChildStatusTable.TABLE.delete(tempDb, ActionGroupTable.ActionGroupColumn.ACTION_ID, actionIdMatches);
	}

	public static int deleteAttributeDefinitionsForForms(final boolean tempDb, final Collection<Long> formIdMatches) {
		// For each attribute of the given forms, relationships with positive ids are deleted and
		// rows with negative ids are kept. Domain values named by the attribute's reference data
		// table are deleted too, even if another form uses the same table. The attributes
		// themselves are deleted last.
		List<AttributeDefinition> attributeDefinitions = AttributeDefinition.TABLE.query(tempDb, AttributeDefinition.TABLE.getColumn("formdefinition") + " IN (" + DbUtils.getWhereTokens(formIdMatches.size()) + ")", DbUtils.getSelectionArgs(formIdMatches));
		for(AttributeDefinition attributeDefinition : attributeDefinitions) {
			RelationshipTable.TABLE.delete(tempDb,RelationshipTable.RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID+"= ? AND "+RelationshipTable.RelationshipColumn._ID+" > 0",new String[]{String.valueOf(attributeDefinition.getId())});
			if (!StringUtils.isEmpty(attributeDefinition.getReferenceDataTable())) {
				DomainValueTable.TABLE.delete(tempDb, DomainValueTable.DomainValueColumn.DOMAINNAME + " = ?", new String[] { attributeDefinition.getReferenceDataTable() });
			}
		}
	
		return AttributeDefinition.TABLE.delete(tempDb, AttributeDefinition.TABLE.getColumn("formdefinition"), formIdMatches);
	}

	public static int deleteAttributeDefinitionsForCityworksForms(final boolean tempDb, final Collection<Long> formIdMatches) {
		// Same as deleteAttributeDefinitionsForForms except that domain values are kept.
		List<AttributeDefinition> attributeDefinitions = AttributeDefinition.TABLE.query(tempDb, AttributeDefinition.TABLE.getColumn("formdefinition") + " IN (" + DbUtils.getWhereTokens(formIdMatches.size()) + ")", DbUtils.getSelectionArgs(formIdMatches));
		for(AttributeDefinition attributeDefinition : attributeDefinitions) {
			RelationshipTable.TABLE.delete(tempDb,RelationshipTable.RelationshipColumn.PARENT_ATTRIBUTEDEFINITION_ID+"= ? AND "+RelationshipTable.RelationshipColumn._ID+" > 0",new String[]{String.valueOf(attributeDefinition.getId())});
		}

		return AttributeDefinition.TABLE.delete(tempDb, AttributeDefinition.TABLE.getColumn("formdefinition"), formIdMatches);
	}
	// Deletes the attribute definitions with the given ids in the given form definition, plus their relationships
	public static int deleteAttributeDefinitionByIds(final boolean tempDb, final Collection<Long> attributeIds,final long formDefinitionIdMatch) {
		// The relationship delete has no _id > 0 filter, so negative-id rows of these attributes
		// go as well. The attribute delete binds the attribute ids first and the form id last.
		String where = "parent_attributedefinition_id IN (" + DbUtils.getWhereTokens(attributeIds.size()) + ")";
		String[] selectionArgsList = DbUtils.getSelectionArgs(attributeIds);
		RelationshipTable.TABLE.delete(tempDb,where,selectionArgsList);
		LogUtils.d("Deleting Attributes by ids and FormDefinitionId - "+formDefinitionIdMatch+" Id - "+attributeIds);
		where = "id IN (" + DbUtils.getWhereTokens(attributeIds.size()) + ") AND formdefinition = ?";
		selectionArgsList = DbUtils.getSelectionArgs(attributeIds,Collections.singleton(formDefinitionIdMatch));
		return AttributeDefinition.TABLE.delete(tempDb, where, selectionArgsList);
	}
	
	/**
	 * Deletes role rows for the given actions and always returns 0.
	 */
	public static int deleteActionRole(final boolean tempDb, final Collection<Long> actionIdMatches) {
		ActionRole.TABLE.delete(tempDb, ActionRole.TABLE.getColumn("action_id"), actionIdMatches);
		
		return 0;
	}

	/**
	 * Deletes coded values by feature layer URL.
	 */
	public static int deleteCodedDomainValuesForFeatureLayerDefinition(final boolean tempDb, final Collection<String> featureLayerUrlMatches) {
		return CodedDomainValueTable.TABLE.delete(tempDb, CodedDomainValueTable.CodedDomainValueColumn.FEATURELAYERURL, featureLayerUrlMatches);
	}

	/**
	 * Deletes field definitions by feature layer URL.
	 */
	public static int deleteFieldDefinitionsForFeatureLayerDefinition(final boolean tempDb, final Collection<String> featureLayerUrlMatches) {
		return FieldDefinitionTable.TABLE.delete(tempDb, FieldDefinitionTable.FieldDefinitionColumn.FEATURELAYERURL, featureLayerUrlMatches);
	}

	/**
	 * Removes only this user's parameters; application-wide rows with no user stay.
	 */
	public static int deleteUserGlobalParametersForUser(final boolean tempDb, final long userIdMatch) {

		String where = GlobalParameterTable.GlobalParameterColumn.USERACCOUNT + " = ?";
		String[] selectionArgs = { String.valueOf(userIdMatch) };

		return GlobalParameterTable.TABLE.delete(tempDb, where, selectionArgs);
	}

	public static int deleteModuleMapLayersForModules(final boolean tempDb, final Collection<Long> moduleIdMatches) {
		
		// Deletes every selection of the given modules, active or not.
		return MapLayerSelectionTable.TABLE.delete(tempDb, MapLayerSelectionColumn.APPLICATION_ID, moduleIdMatches);
	}

	public static int deleteAssetAndBaseMapLayersForModule(boolean tempDb, Long moduleId) {
		// Deletes only selections with negative ids for the module.
		String where =  MapLayerSelectionColumn.APPLICATION_ID + " = ? AND " + MapLayerSelectionColumn.ID + " <  0";
		String[] selectionArgs = { String.valueOf(moduleId)};

		return MapLayerSelectionTable.TABLE.delete(tempDb, where, selectionArgs);
	}

	/**
	 * Deletes the module's selections whose map layer type is not "Overlay", ignoring case.
	 * Selections are deep-loaded first so each layer's type can be read.
	 */
	public static int deleteAssetAndBaseMapLayersForCityworks(boolean tempDb, Long moduleId) {
		String where =  MapLayerSelectionColumn.APPLICATION_ID + " = ?";
		String[] selectionArgs = { String.valueOf(moduleId)};
		List<MapLayerSelection> mapLayerSelections = (List<MapLayerSelection>) MapLayerSelectionTable.TABLE.query(new ArrayList<MapLayerSelection>(), tempDb, where, selectionArgs);
		Set<Long> maplayerSet = new HashSet<>();
		Set<Long> mapServiceSet = new HashSet<>();
		Set<Long> mapLayerSelectionSet = new HashSet<>();
		MapLayerSelection.deepLoadMapLayerSelections(tempDb, mapLayerSelections);

		for (MapLayerSelection mapLayerSelection : mapLayerSelections) {
			if(!mapLayerSelection.getMapLayer().getLayerType().equalsIgnoreCase("Overlay")) {
				maplayerSet.add(mapLayerSelection.getMapLayer().getId());
				mapServiceSet.add(mapLayerSelection.getMapLayer().getMapService().getId());
				mapLayerSelectionSet.add(mapLayerSelection.getId());
			}
		}

		where = MapLayerSelectionColumn.ID + " IN (" + DbUtils.getWhereTokens(mapLayerSelectionSet.size()) + ")";
		selectionArgs = DbUtils.getSelectionArgs(mapLayerSelectionSet);
		return MapLayerSelectionTable.TABLE.delete(tempDb, where, selectionArgs);
	}
	
	public static int deleteModuleWorkOrderTypesForModules(final boolean tempDb, final Collection<Long> moduleIdMatches, String userId) {
		
		// The user id is bound to the extra AND clause added after the module id list.
		return ModuleWorkOrderTypeTable.TABLE.delete(tempDb, ModuleWorkOrderTypeColumn.APPLICATION_ID.toString(), moduleIdMatches, " AND " + ModuleWorkOrderTypeColumn.USER_ID.name() + " = ?", Collections.singletonList(userId));
	}

	/**
	 * Deletes every module link of one user.
	 */
	public static int deleteUserModulesForUser(final boolean tempDb, final long userIdMatch) {

		String where = UserModuleColumn.USERACCOUNT_ID + " = ?";
		String[] selectionArgs = { String.valueOf(userIdMatch) };

		return UserModuleTable.TABLE.delete(tempDb, where, selectionArgs);
	}

	/**
	 * Module id -1 stands for a preference not tied to a module.
	 */
	public static int deleteUserPreference(long userIdMatch, String preferenceNameMatch) {
		return deleteUserPreference(userIdMatch, -1, preferenceNameMatch);
	}

	/**
	 * Removes the cached entry first and then the database row; returns the number of rows
	 * deleted.
	 */
	public static int deleteUserPreference(long userIdMatch, long moduleIdMatch, String preferenceNameMatch) {

		if (ConfigData.sUserPreferenceMap != null) {
			Map<Long, Map<String, UserPreferenceData>> modulePreferenceMap = ConfigData.sUserPreferenceMap.get(userIdMatch);
			if (modulePreferenceMap != null) {

				Map<String, UserPreferenceData> preferenceMap = modulePreferenceMap.get(moduleIdMatch);
				if (preferenceMap != null) {

					preferenceMap.remove(preferenceNameMatch);
				}
			}
		}

		String where = UserPreferenceColumn.USER_ID + " = ? AND " + UserPreferenceColumn.MODULE_ID + " = ?" + " AND "
				+ UserPreferenceColumn.PREFERENCE_NAME + " = ?";
		String[] selectionArgs = { String.valueOf(userIdMatch), String.valueOf(moduleIdMatch), preferenceNameMatch };

		return UserPreferenceTable.TABLE.delete(false, where, selectionArgs);
	}

	/**
	 * A null moduleId clears the prefix for every module of the user, in memory and in the
	 * database. The memory pass uses startsWith, which is case-sensitive. The database pass uses
	 * LIKE, which ignores ASCII case and treats % and _ as wildcards, so it can delete rows the
	 * memory pass leaves cached.
	 */
	public static int deleteUserPreferenceLike(long userIdMatch, Long moduleId, String preferenceNamePrefix){
		if (ConfigData.sUserPreferenceMap != null) {
			Map<Long, Map<String, UserPreferenceData>> modulePreferenceMap = ConfigData.sUserPreferenceMap.get(userIdMatch);
			if (modulePreferenceMap != null) {
				if(moduleId != null) {
					Map<String, UserPreferenceData> preferenceMap = modulePreferenceMap.get(moduleId);
					removeUserPreferencesWithPrefix(preferenceMap, preferenceNamePrefix);
				}else{
					for(Map<String, UserPreferenceData> item: modulePreferenceMap.values()){
						removeUserPreferencesWithPrefix(item, preferenceNamePrefix);
					}
				}

			}
		}

		String where;
		String selectionArgs[];
		if(moduleId != null) {
			where = UserPreferenceColumn.USER_ID + " = ? AND " + UserPreferenceColumn.MODULE_ID + " = ? AND " + UserPreferenceColumn.PREFERENCE_NAME + " LIKE ?";
			selectionArgs = new String[]{String.valueOf(userIdMatch), String.valueOf(moduleId), preferenceNamePrefix + "%"};
		} else {
			where = UserPreferenceColumn.USER_ID + " = ? AND " + UserPreferenceColumn.PREFERENCE_NAME + " LIKE ?";
			selectionArgs = new String[]{String.valueOf(userIdMatch), preferenceNamePrefix + "%"};
		}
		return UserPreferenceTable.TABLE.delete(false, where, selectionArgs);
	}

	public static void removeUserPreferencesWithPrefix(Map<String, UserPreferenceData> preferenceDataMap, String preferenceNamePrefix){
		// Removes through the iterator, which avoids a ConcurrentModificationException while
		// walking the entry set.
		for(Iterator<Map.Entry<String, UserPreferenceData>> it = preferenceDataMap.entrySet().iterator(); it.hasNext(); ) {
			Map.Entry<String, UserPreferenceData> item = it.next();
			if(item.getKey().startsWith(preferenceNamePrefix)) {
				it.remove();
			}
		}
	}

	/**
	 * Deletes group links for the given status ids.
	 */
	public static int deleteWorkOrderStatusGroupsForWorkOrderStatuses(final boolean tempDb,
			final Collection<Long> workOrderStatusIdMatches) {
		return WorkOrderStatusGroupTable.TABLE.delete(tempDb, WorkOrderStatusGroupTable.WorkOrderStatusGroupColumn.WORKORDERSTATUS_ID,
				workOrderStatusIdMatches);
	}

	/**
	 * Reads relationships with negative ids from the temp database and keeps one per (parent
	 * attribute, parent value, child attribute) combination. For each combination it runs a DELETE
	 * of matching negative-id rows through rawQuery on the live database. The attribute ids are
	 * written into the SQL as numbers and the parent value is bound.
	 */
	public static void deleteRelationshipDataCreatedInClient() {
		List<RelationshipData> newRelationshipData = queryNewLocallyCreatedRelationShips(true);
		List<RelationshipData> deletableRelationships = new ArrayList<>();
		if (newRelationshipData !=null) {
			for (RelationshipData newRelationship : newRelationshipData) {
				if (deletableRelationships.isEmpty()) {
					deletableRelationships.add(newRelationship);
				} else {
					boolean isExistInDeletable = false;
					for (RelationshipData deletableRelationship : deletableRelationships) {
						if (deletableRelationship.getParentAttributeDefinitionId() == newRelationship
								.getParentAttributeDefinitionId()
								&& deletableRelationship.getParentValue().equals(newRelationship.getParentValue())
								&& deletableRelationship.getChildAttributeDefinitionId() == newRelationship
										.getChildAttributeDefinitionId()) {
							isExistInDeletable = true;
							break;
						}
					}
					if (!isExistInDeletable) {
						deletableRelationships.add(newRelationship);
					}
				}
			}

			for (RelationshipData data : deletableRelationships) {
				String deleteQuery = "DELETE FROM relationship WHERE _id < 0 AND parent_attributedefinition_id = "
						+ data.getParentAttributeDefinitionId() + " AND parentvalue = ? AND child_attributedefinition_id = "
						+ data.getChildAttributeDefinitionId();

				RelationshipTable.TABLE.rawQuery(null, false, deleteQuery, new String[] { String.valueOf(data.getParentValue()) });
			}
		}
	}

	/**
	 * Deletes transition links for the given types.
	 */
	public static int deleteWorkOrderTypeStatusActionsForWorkOrderTypes(final boolean tempDb, 
			final Collection<Long> workOrderTypeIdMatches) {
		return WorkOrderTypeStatusActionTable.TABLE.delete(tempDb, WorkOrderTypeStatusActionTable.WorkOrderTypeStatusActionColumn.WORKORDERTYPE_ID,
				workOrderTypeIdMatches);
	}

	/**
	 * Removes the types' module links before the type rows themselves.
	 */
	public static int deleteWorkOrderTypes(final boolean tempDb, final Collection<Long> workOrderTypeIdMatches) {
		ModuleWorkOrderTypeTable.TABLE.delete(tempDb, ModuleWorkOrderTypeTable.ModuleWorkOrderTypeColumn.WORKORDERTYPE_ID, workOrderTypeIdMatches);
		return WorkOrderTypeTable.TABLE.delete(tempDb, WorkOrderTypeTable.WorkOrderTypeColumn._ID, workOrderTypeIdMatches);
	}

	/**
	 * Work order types with this internal name, read from the live database.
	 */
	public static List<WorkOrderTypeData> findWorkOrderTypeWithInternalName(String internalName) {
		return WorkOrderTypeTable.TABLE
				.query(false, WorkOrderTypeTable.WorkOrderTypeColumn.INTERNAL_NAME + " = ?", new String[] { internalName });
	}



	/**
	 * The first sync row, or null if there are none or the helper is not ready.
	 */
	public static UnityConfigSync queryLastConfigSync() {
		if (!CommonDatabaseHelper.isUserHelperInitialized()) {
			return null;
		}

		List<UnityConfigSync> configSyncs = UnityConfigSync.TABLE.query(false, (String)null, null);
		if (configSyncs.isEmpty()) {
			return null;
		}
		return configSyncs.get(0);
	}

	/**
	 * The sync row for one user, or null if the helper is not ready.
	 */
	public static UnityConfigSync queryLastConfigSync(long userId) {
		if (!CommonDatabaseHelper.isUserHelperInitialized()) {
			return null;
		}
		String where = "user_id = ?";
		String[] selectionArgs = new String[] { String.valueOf(userId) };
		return UnityConfigSync.TABLE.querySingleItem(false, where, selectionArgs);
	}

	/**
	 * Stores a sync row in the live database and returns its insert id.
	 */
	public static long insertSync(UnityConfigSync configSync) {
		return UnityConfigSync.TABLE.insert(false, configSync);
	}

	/**
	 * All Cityworks modules, read through CWModule.
	 */
	public static List<CWModule> queryCityworksAssetGroups() {
		return CWModule.findAllCWModules();
	}

	/**
	 * Cached per module through inspectionEntities.
	 */
	public static List<CWEntity> findAssetGroupEntityTypes(String module) {
		return inspectionEntities.get(module);
	}

	/**
	 * Cached per entity type code through inspectionDomainItemTypes.
	 */
	public static List<WorkOrderTypeData> findEntityTypeInspectionTemplates(String entityTypeCode) {
		return inspectionDomainItemTypes.get(entityTypeCode);
	}

	/**
	 * Cached per entity type code through workorderDomainItemTypes.
	 */
	public static List<WorkOrderTypeData> findEntityTypeWorkOrderTemplates(String entityTypeCode) {
		return workorderDomainItemTypes.get(entityTypeCode);
	}

	/**
	 * Module name to the Cityworks entities found by CWEntity.findByModule.
	 */
	private static final Cache<String, List<CWEntity>> inspectionEntities = new LoadableCache<>(CWEntity::findByModule);

	private static final Cache<String, List<WorkOrderTypeData>> inspectionDomainItemTypes = new LoadableCache<String, List<WorkOrderTypeData>>( k->{
		// Goes from entity type to inspection templates, and from those templates to their work
		// order type ids.
		String queryString = "SELECT * FROM workordertype WHERE " + WorkOrderTypeTable.WorkOrderTypeColumn._ID +" IN "
				+ "(SELECT workOrderTypeId FROM CWInspectionTemplate WHERE inspTemplateId IN "
				+ "( SELECT inspTemplateId FROM CWInspectionTemplateEntityType WHERE entityType = ?))";

		return (List<WorkOrderTypeData>) WorkOrderTypeTable.TABLE.rawQuery(new ArrayList<WorkOrderTypeData>(),
				false, queryString, new String[] { k });
	});

	/**
	 * Matches the code against the work order type's internal name.
	 */
	private static final Cache<String, List<WorkOrderTypeData>> workorderDomainItemTypes = new LoadableCache<>(k -> {
			String where = WorkOrderTypeTable.WorkOrderTypeColumn.INTERNAL_NAME + " = ?";
			String[] selectionArgsList = {k};
			return WorkOrderTypeTable.TABLE.query(false, where, selectionArgsList);

	});

	/**
	 * Removes shallow placeholder rows from the temp database only.
	 */
	public static void deleteShallowFormDefinitionEntries() {
		FormDefinitionTable.TABLE.delete(true, FormDefinitionColumn.DESCRIPTION+" = ? ", new String[]{"342c3226-c192-4c58-8c28-15ec516b5617"});
	}

	/**
	 * Collects one module batch before insertBulkModuleData writes it. Id-keyed maps are checked
	 * with containsKey so each module, type, action and layer is built once, first wins. The sets
	 * drop rows by equals/hashCode.
	 */
	private static class BulkModuleInsertData {

		final Map<Long, ActionData> allActions = new HashMap<>();

		final Set<ActionFormDefinitionData> allActionFormDefinitions = new HashSet<>();
		
		final Set<ActionGroupData> allActionGroups = new HashSet<>();
		
		final Set<ActionGroupData> allActionRequiredChildStatusGroups = new HashSet<>();

		final Map<Long, MapLayer> allMapLayers = new HashMap<>();

		final Set<MapService> allMapServices = new HashSet<>();

		final Map<Long, Module> allModules = new HashMap<>();

		final Set<MapLayerSelection> allModuleMapLayers = new HashSet<>();

		final Set<ModuleWorkOrderTypeData> allModuleWorkOrderTypes = new HashSet<>();

		final Set<UserModuleData> allUserModules = new HashSet<>();

		final Map<Long, WorkOrderTypeData> allWorkOrderTypes = new HashMap<>();
		
		final Set<WorkOrderTypeStatusActionData> allWorkOrderTypeStatusActions = new HashSet<>();

		final Map<Long,ScriptChain> allScriptChains = new HashMap<>();

		final Set<Action_UserGroup> allAction_UserGroups = new HashSet<>();
		
		final Set<DomainItemTypeMapLayer> allDomainItemTypeMapLayers = new HashSet<>();
		
		final Set<Module_DomainItemClassification> allModule_DomainItemClassifications = new HashSet<>();
		
		final Set<DomainItemClassification> allDomainItemClassifications = new HashSet<>();
	}

	/**
	 * Collects one form batch before insertBulkFormData writes it. The linked sets keep walk
	 * order, so parent attributes come before their children and display groups stay in form
	 * order.
	 */
	private static class BulkFormInsertData {

		final Set<AttributeDefinition> allAttributeDefinitions = new LinkedHashSet<>();

		final Set<AttributeDisplayGroupData> allAttributeDisplayGroups = new LinkedHashSet<>();

		final Map<Long, FormDefinitionData> allFormDefinitions = new HashMap<>();

		final Map<Long, RelationshipData> allRelationships = new HashMap<>();

		final Set<MapService> attributeMapServices = new HashSet<>();

	}

	/**
	 * Layer definitions are a plain list with no dropping of repeats; fields and coded values are
	 * sets that drop equal rows.
	 */
	private static class BulkFeatureLayerInsertData {

		final Set<CodedDomainValueData> allCodedDomainValues = new HashSet<>();

		final List<FeatureLayerDefinitionData> allFeatureLayerDefinitions = new ArrayList<>();

		final Set<FieldDefinitionData> allFieldDefinitions = new HashSet<>();

	}

	/**
	 * Groups and membership rows collected by insertUserGroupTree for insertBulkUserGroupData.
	 */
	private static class BulkUserGroupInsertData {

		final Set<UserGroup> allUserGroups = new HashSet<>();

		final Set<UserAccount_UserGroup> allUserAccount_UserGroups = new HashSet<>();

	}
	
}
