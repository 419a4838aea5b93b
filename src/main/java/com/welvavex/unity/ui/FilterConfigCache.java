/*
 * Holds process-wide static caches of filter configurations and of the status and type choices
 * offered as sub-filters for domain item lists. Filter configs are looked up by FilterKey and
 * built from a form definition found either through a classification or directly by form
 * definition id. Each built config is also recorded against the child domain item type ids it
 * covers. Four more caches build sorted SubFilterItem sets from module/classification pairs or
 * from parent type/attribute definition pairs. A per-classification selected Filter map sits
 * beside them, and setSelectedFilter, applyDefaults and clearAllFilterConfigs keep it and the
 * cached configs in step.
 */
package com.welvavex.unity.ui;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.data.Cache;
import com.welvavex.unity.data.SubFilterItem;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.WorkOrderStatusData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.config.sql.FormDefinitionTable;
import com.welvavex.unity.db.config.sql.WorkOrderTypeTable;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.config.Filter;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.util.Tuple;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FilterConfigCache
{
	/**
	 * Zero placeholders passed by getParentFilterConfig; for DOMAIN_ITEM keys these fields take no
	 * part in FilterKey equality or hashing.
	 */
	private static final long DUMMY_PARENT_DOMAIN_ITEM_TYPE_ID = 0;
	private static final long DUMMY_ATTRIBUTE_DEFINITION_ID = 0;

	/**
	 * Forwards the same flag to all six Cache instances held here so they pause or resume
	 * together; the selected-filter map is a plain map and is not affected.
	 */
	public static void setPauseClearCache(boolean pause)
	{
		relatedTypeConfigCache.setPauseClearCache(pause);
		filterConfigCache.setPauseClearCache(pause);

		domainItemStatusSubFilterItems.setPauseClearCache(pause);
		domainItemTypeSubFilterItems.setPauseClearCache(pause);

		childDomainItem_Status_SubFilterItem_Cache_By_ParentDomainItemTypeId_And_AttributeDefinitionId
				.setPauseClearCache(pause);
		childDomainItem_Type_SubFilterItem_Cache_By_ParentDomainItemTypeId_AttributeDefinitionId.setPauseClearCache(pause);
	}

	/**
	 * Selected Filter per classification id; as a HashMap it also accepts a null classification id
	 * as a key.
	 */
	private static final Map<Long, Filter> selectedFilterIdByClassification = new HashMap<>();

	public static Filter getSelectedFilter(Long classificationId)
	{
		return selectedFilterIdByClassification.get(classificationId);
	}

	public static void setSelectedFilter(Long classificationId, Filter filter)
	{
		selectedFilterIdByClassification.put(classificationId, filter);
		// Recording the filter alone changes no config, so it is also applied to the
		// classification's parent config, fetched through getParentFilterConfig.
		getParentFilterConfig(classificationId).applyFilter(filter);
	}

	/**
	 * Its load always returns null, so entries exist only through explicit put calls made by the
	 * filter config loader.
	 */
	private static class PutCache<K, V> extends Cache<K, V>
	{
		public void put(K key, V value)
		{
			cache.put(key, value);
		}

		@Override
		protected V load(K key)
		{
			return null;
		}
	}

	/**
	 * Maps a child domain item type id to the FilterConfig most recently built for a key covering
	 * that type; a later build for the same type id overwrites the entry.
	 */
	private static final PutCache<Long, FilterConfig> relatedTypeConfigCache = new PutCache<>();

	/**
	 * Builds the FilterConfig for a FilterKey; because DOMAIN_ITEM keys compare by classification
	 * id alone, one config is shared per classification.
	 */
	private static final Cache<FilterKey, FilterConfig> filterConfigCache = new Cache<FilterKey, FilterConfig>()
	{
		@Override
		protected FilterConfig load(FilterKey key)
		{
			LogUtils.d("Getting filter options for key: " + key);

			FormDefinitionData formDefinition = null;

			// A classification id takes precedence: the classification's form definition is used
			// and the key's form definition id is ignored, while an unknown classification leaves
			// formDefinition null.
			if (key.getClassificationId() != null)
			{
				DomainItemClassification classification = DomainItemClassification.get(key.getClassificationId());
				if (classification != null)
				{
					formDefinition = FormDefinitionTable.TABLE
							.queryById(false, classification.getFormDefinition());
				}
			}
			else
			{
				formDefinition =
						FormDefinitionTable.TABLE
								.queryById(false, key.getFormDefinitionId());
			}

			// Without a form definition the result is an empty config carrying only the key's form
			// definition id, and no related type ids are registered.
			if (formDefinition == null)
			{
				return FilterConfig
						.makeEmptyFilterConfig().setFormDefinitionId(key.getFormDefinitionId());
			}
			FilterConfig filterConfig = formDefinition.createParsedFilterConfig();

			//Set the key into the FilterConfig created above
			filterConfig.setType(key.getType());
			filterConfig.setClassificationId(key.getClassificationId());
			filterConfig.setParentWorkOrderTypeId(key.getParentWorkOrderTypeId());
			filterConfig.setAttributeDefinitionId(key.getAttributeDefinitionId());

			// Every child type id under the key's parent work order type and attribute definition
			// is pointed at this config; for parent keys both of those ids are zero.
			final Collection<Long> relatedTypeIds =
					DomainItem.getChildDomainItemTypeIds(key.parentWorkOrderTypeId, key.attributeDefinitionId);

			for (Long id : relatedTypeIds)
			{
				relatedTypeConfigCache.put(id, filterConfig);
			}

			return filterConfig;
		}
	};

	//------------------------------------------------------------------------------------------------------------------

	/**
	 * This cache is keyed on module id and classification id
	 */
	@JsonIgnore
	public static transient Cache<Tuple<Long /*moduleId*/,
			Long /*classificationId*/, Void>, TreeSet<SubFilterItem>> domainItemStatusSubFilterItems =
			new Cache<Tuple<Long, Long, Void>, TreeSet<SubFilterItem>>()
			{
				@Override
				protected TreeSet<SubFilterItem> load(Tuple<Long, Long, Void> moduleClassification)
				{
					LogUtils.i("Getting Domain Item Status options for module/classification: " + moduleClassification);

					// The module id is unboxed and so must not be null, while the classification
					// id stays a Long and may be passed on as null.
					final long moduleId = moduleClassification.a;
					final Long classificationId = moduleClassification.b;

					final List<Long> domainItemTypes = DomainItem.getWorkOrderTypeIdsForModule(moduleId, classificationId);
					LogUtils.i("- Found domain item types count: " + domainItemTypes.size());
					for (Long id : domainItemTypes)
					{
						LogUtils.d("-- Found domain item type id: " + id);
					}

					// Status ids are collected into a set, so a status shared by several types
					// yields one item.
					final HashSet<Long> statusIds = (HashSet<Long>) WorkOrderTypeTable.queryAvailableStatusIds(domainItemTypes);

					// The TreeSet orders items by SubFilterItem's natural ordering and keeps one
					// of any items that compare equal.
					final TreeSet<SubFilterItem> subFilterItemSet = new TreeSet<>();

					for (Long statusId : statusIds)
					{
						final SubFilterItem subFilterItem = new SubFilterItem<>(WorkOrderStatusData
								.getWorkOrderStatusDescription(statusId), statusId, true);

						LogUtils.d("-- Found status: " + subFilterItem);
						subFilterItemSet.add(subFilterItem);
					}

					return subFilterItemSet;
				}
			};

	/**
	 * This cache is keyed on module id and classification id
	 */
	@JsonIgnore
	public static transient Cache<Tuple<Long /*moduleId*/, Long /*classificationId*/, Void>, TreeSet<SubFilterItem>> domainItemTypeSubFilterItems =
			new Cache<Tuple<Long /*moduleId*/, Long /*classificationId*/, Void>, TreeSet<SubFilterItem>>()
			{
				@Override
				protected TreeSet<SubFilterItem> load(Tuple<Long, Long, Void> moduleClassification)
				{
					LogUtils.i("Getting Domain Item Type options for module/classification: " + moduleClassification);

					final long moduleId = moduleClassification.a;
					final Long classificationId = moduleClassification.b;

					final List<Long> domainItemTypes = DomainItem.getWorkOrderTypeIdsForModule(moduleId, classificationId);

					final TreeSet<SubFilterItem> subFilterItemSet = new TreeSet<>();

					for (Long domainItemTypeId : domainItemTypes)
					{
						final WorkOrderTypeData workOrderTypeData = WorkOrderTypeTable.TABLE.queryById(false, domainItemTypeId);
						// Each type id is read back from the type table for its description; the
						// item holds that description, the id and true.
						final SubFilterItem subFilterItem = new SubFilterItem<>(workOrderTypeData.getDescription(), domainItemTypeId, true);
						LogUtils.i("-- Found type: " + subFilterItem);
						subFilterItemSet.add(subFilterItem);
					}

					return subFilterItemSet;
				}
			};

	/**
	 * This cache keyed on 2 integers: parent domain item type id, and attribute definition id
	 */
	@JsonIgnore
	public static transient Cache<Tuple<Long /*parentDomainItemTypeId*/, Long /*attributeDefinitionId*/, Void>,
			TreeSet<SubFilterItem>> childDomainItem_Status_SubFilterItem_Cache_By_ParentDomainItemTypeId_And_AttributeDefinitionId =
			new Cache<Tuple<Long, Long, Void>, TreeSet<SubFilterItem>>()
			{
				@Override
				protected TreeSet<SubFilterItem> load(Tuple<Long, Long, Void> id)
				{
					// Both tuple parts are unboxed here, so neither may be null.
					final long parentDomainItemTypeId = id.a;
					final long attributeDefinitionId = id.b;
					final Collection<Long> domainItemTypes =
							DomainItem.getChildDomainItemTypeIds(parentDomainItemTypeId, attributeDefinitionId);

					final Set<Long> statusIds = (WorkOrderTypeTable.queryAvailableStatusIds(domainItemTypes));
					final TreeSet<SubFilterItem> subFilterItemSet = new TreeSet<>();

					for (Long statusId : statusIds)
					{
						final SubFilterItem subFilterItem = new SubFilterItem<>(WorkOrderStatusData
								.getWorkOrderStatusDescription(statusId), statusId, true);

						subFilterItemSet.add(subFilterItem);
					}

					return subFilterItemSet;
				}
			};

	/**
	 * This cache keyed on 2 integers: parent domain item type id, and attribute definition id
	 */
	@JsonIgnore
	public static transient Cache<Tuple<Long /*parentDomainItemTypeId*/,
			Long /*attributeDefinitionId*/, Void>, TreeSet<SubFilterItem>> childDomainItem_Type_SubFilterItem_Cache_By_ParentDomainItemTypeId_AttributeDefinitionId =
			new Cache<Tuple<Long, Long, Void>, TreeSet<SubFilterItem>>()
			{
				@Override
				protected TreeSet<SubFilterItem> load(Tuple<Long, Long, Void> id)
				{
					final long parentDomainItemTypeId = id.a;
					final long attributeDefinitionId = id.b;

					final Collection<Long> domainItemTypes =
							DomainItem.getChildDomainItemTypeIds(parentDomainItemTypeId, attributeDefinitionId);

					// the sorted set also drops duplicate entries
					final TreeSet<SubFilterItem> subFilterItemSet = new TreeSet<>();

					// One item per child type id, labelled with that type's description.
					for (Long domainItemTypeId : domainItemTypes)
					{
						final WorkOrderTypeData workOrderTypeData =
								WorkOrderTypeTable.TABLE.queryById(false, domainItemTypeId);

						subFilterItemSet.add(new SubFilterItem<>(workOrderTypeData
								.getDescription(), domainItemTypeId, true));
					}

					return subFilterItemSet;
				}
			};

	//------------------------------------------------------------------------------------------------------------------

	/**
	 * Returns the filter config for the given classification, creating it if it is not cached yet
	 *
	 * @param classificationId desired classification ID
	 * @return parent FilterConfig
	 */
	public static FilterConfig getParentFilterConfig(Long classificationId)
	{
		// Parent configs use DOMAIN_ITEM, so only the classification id decides which cached
		// config comes back; the zero ids merely fill the remaining key fields.
		return getFilterConfig(DomainItemListType.DOMAIN_ITEM, classificationId,
				DUMMY_PARENT_DOMAIN_ITEM_TYPE_ID, DUMMY_ATTRIBUTE_DEFINITION_ID, DUMMY_ATTRIBUTE_DEFINITION_ID);
	}

	/**
	 * Child configs use CHILD_DOMAIN_ITEM with a null classification, so the loader reads the form
	 * definition by id and key equality uses the three ids.
	 */
	public static FilterConfig getChildFilterConfig(long formDefinitionId,
													long parentWorkOrderTypeId,
													long attributeDefinitionId)
	{
		return getFilterConfig(DomainItemListType.CHILD_DOMAIN_ITEM, null, formDefinitionId,
				parentWorkOrderTypeId, attributeDefinitionId);
	}

	private static FilterConfig getFilterConfig(DomainItemListType type,
												Long classificationId,
												long formDefinitionId,
												long parentWorkOrderTypeId,
												long attributeDefinitionId)
	{
		return filterConfigCache.get(new FilterKey().setType(type).setClassificationId(classificationId)
				.setFormDefinitionId(formDefinitionId).setParentWorkOrderTypeId(parentWorkOrderTypeId)
				.setAttributeDefinitionId(attributeDefinitionId));
	}

	/**
	 * Lookup for callers that already hold a FilterKey; the same type-dependent equality decides
	 * which cached config is returned.
	 */
	public static FilterConfig getFilterConfig(FilterKey key)
	{
		return filterConfigCache.get(key);
	}

	/**
	 * Drops related-type entries and selected filters first, then walks every cached config: a
	 * DOMAIN_ITEM config with a default filter becomes the selected filter for its classification,
	 * any other config with a default just applies it, and a config with no default is reset.
	 */
	public static void applyDefaults()
	{
		relatedTypeConfigCache.clear();
		selectedFilterIdByClassification.clear();

		for (FilterKey filterKey : filterConfigCache.keySet())
		{
			FilterConfig filterConfig = filterConfigCache.get(filterKey);
			Filter filter = filterConfig.getDefaultFilter();
			// Routing DOMAIN_ITEM defaults through setSelectedFilter rebuilds the selection map
			// entry as well as updating the parent config.
			if (filter != null && filterKey.getType() == DomainItemListType.DOMAIN_ITEM)
			{
				setSelectedFilter(filterKey.getClassificationId(), filter);
			}
			else if (filter != null)
			{
				filterConfig.applyFilter(filter);
			}
			else
			{
				filterConfig.reset();
			}
		}
	}

	/**
	 * Resets every cached config without applying defaults, then empties the related-type cache
	 * and the selection map; the configs themselves remain cached.
	 */
	public static void clearAllFilterConfigs()
	{
		for (FilterKey filterKey : filterConfigCache.keySet())
		{
			filterConfigCache.get(filterKey).reset();
		}
		relatedTypeConfigCache.clear();
		selectedFilterIdByClassification.clear();
	}

	/**
	 * Composite cache key whose identity depends on type: DOMAIN_ITEM keys compare by
	 * classification id alone, all others by form definition, parent work order type and attribute
	 * definition ids. Setters return this so a key can be built in one chained expression.
	 */
	public static class FilterKey implements Serializable
	{
		private static final long serialVersionUID = 927916854761013368L;

		private DomainItemListType type;
		private Long classificationId;
		private long formDefinitionId;
		private long parentWorkOrderTypeId;
		private long attributeDefinitionId;

		public DomainItemListType getType()
		{
			return type;
		}

		public FilterKey setType(DomainItemListType type)
		{
			this.type = type;
			return this;
		}

		public long getFormDefinitionId()
		{
			return formDefinitionId;
		}

		public FilterKey setFormDefinitionId(long formDefinitionId)
		{
			this.formDefinitionId = formDefinitionId;
			return this;
		}

		public long getParentWorkOrderTypeId()
		{
			return parentWorkOrderTypeId;
		}

		public FilterKey setParentWorkOrderTypeId(long parentWorkOrderTypeId)
		{
			this.parentWorkOrderTypeId = parentWorkOrderTypeId;
			return this;
		}

		public long getAttributeDefinitionId()
		{
			return attributeDefinitionId;
		}

		public FilterKey setAttributeDefinitionId(long attributeDefinitionId)
		{
			this.attributeDefinitionId = attributeDefinitionId;
			return this;
		}

		public Long getClassificationId()
		{
			return classificationId;
		}

		public FilterKey setClassificationId(Long classificationId)
		{
			this.classificationId = classificationId;
			return this;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}
			if (o == null || getClass() != o.getClass())
			{
				return false;
			}

			FilterKey filterKey = (FilterKey) o;

			if (type != filterKey.type)
			{
				return false;
			}
			// Example: two DOMAIN_ITEM keys with classification 5 and form definition ids 3 and 8
			// are equal, because only the classification id is compared on this branch.
			if (type == DomainItemListType.DOMAIN_ITEM)
			{
				return classificationId != null ? classificationId
						.equals(filterKey.classificationId) : filterKey.classificationId == null;
			}

			if (formDefinitionId != filterKey.formDefinitionId)
			{
				return false;
			}
			if (parentWorkOrderTypeId != filterKey.parentWorkOrderTypeId)
			{
				return false;
			}
			return attributeDefinitionId == filterKey.attributeDefinitionId;

		}

		@Override
		public int hashCode()
		{
			int result = type != null ? type.hashCode() : 0;
			// Hashes exactly the fields equals compares for each type, so equal keys hash alike; a
			// null type contributes 0.
			if (type == DomainItemListType.DOMAIN_ITEM)
			{
				result = 31 * result + (classificationId != null ? classificationId.hashCode() : 0);
			}
			else
			{
				// Each long is folded into an int by xoring its high and low halves, e.g. 2^32 + 1
				// gives (int) ((2^32 + 1) ^ 1) = 0.
				result = 31 * result + (int) (formDefinitionId ^ (formDefinitionId >>> 32));
				result = 31 * result + (int) (parentWorkOrderTypeId ^ (parentWorkOrderTypeId >>> 32));
				result = 31 * result + (int) (attributeDefinitionId ^ (attributeDefinitionId >>> 32));
			}
			return result;
		}
	}
}
