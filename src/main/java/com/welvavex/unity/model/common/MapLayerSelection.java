/*
 * Models one module's use of a map layer: its display flags, an optional opacity override, an
 * extent and a feature layer definition that is parsed only when first asked for, plus static
 * queries over the maplayerselection table. Queries read rows through
 * MapLayerSelectionTable.TABLE.rawQuery, and deepLoadMapLayerSelections then swaps each
 * selection's MapLayer for the fully loaded one and returns them sorted by layer sort order, then
 * id. Two static caches remember the work-order selection per form definition and module, with a
 * module-only fallback. findBasemapsForDownload turns active base-layer selections into
 * BasemapService artifacts inside one transaction. Instances come from create(), which needs a
 * Factory installed through setFactory first.
 */
package com.welvavex.unity.model.common;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Cache;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.sql.MapLayerSelectionTable;
import com.welvavex.unity.db.config.sql.MapLayerTable;
import com.welvavex.unity.json.arcgis.ExtentJson;
import com.welvavex.unity.json.arcgis.FeatureLayerDefinitionJson;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;
import com.welvavex.unity.model.work.Sequence;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.JsonUtils;

import java.io.IOException;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Callable;

import org.sqlite.database.sqlite.SQLiteDatabase;

@JsonIgnoreProperties(ignoreUnknown=true)
public class MapLayerSelection extends AbstractModel implements IJsonObject, Serializable
{

	private static final long serialVersionUID = 3017206379053183065L;

	public static final String RECORDER_TYPE_REAL = "Real";
    public static final String RECORDER_TYPE_VIRTUAL = "Virtual";
    public static final String RECORDER_TYPE_DEFAULT = "Default";
    
	/**
	 * Runtime-retained marker placed on getRecorderType; it declares no elements, so the string it
	 * marks can hold any value.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	public @interface RecorderType {}
    
	/**
	 * Memoizes, per module id, the first work-order-detail selection for the module, with its
	 * MapLayer deep-loaded; a null result is logged when the set is empty or its first entry is
	 * null.
	 */
	private static final Cache<Long, MapLayerSelection> legacyModuleWorkOrderMapLayerSelection = new Cache<Long, MapLayerSelection>()
	{
		@Override
		protected MapLayerSelection load(final Long moduleId)
		{
			MapLayerSelection mapLayerSelection = null;
			final Set<MapLayerSelection> workOrderMapLayerSelections = State.getInstance().getMapLayerSelections(moduleId, MapLayer.MapLayerType.WorkOrderDetail, true);

			if (!workOrderMapLayerSelections.isEmpty())
			{
				// The set may hold several selections; only the first in its iteration order is
				// used.
				mapLayerSelection = workOrderMapLayerSelections.iterator().next();
				if (mapLayerSelection != null)
				{
					// deepLoadMapLayerSelections mutates the selection passed in, so the returned
					// set can be dropped while the cached object still gets its full MapLayer.
					deepLoadMapLayerSelections(false, Collections.singleton(mapLayerSelection));
				}
				else
				{
					LogUtils.e("MapLayerSelection is null for legacy Work Order and module id: " + moduleId);
				}
			}
			else
			{
				LogUtils.et("Failed to find work order map layer");
			}
			
			return mapLayerSelection;
		}
	};

	/**
	 * Keyed by a tuple whose a is the form definition id and b the module id; the third slot is
	 * unused. It yields null when the form definition has no entry in
	 * ConfigData.formDefinitionMapLayers or the module has no selection for that layer.
	 */
	private static final Cache<Tuple<Long, Long, Void>, MapLayerSelection> formDefinitionMapLayerSelection = new Cache<Tuple<Long,Long, Void>, MapLayerSelection>()
	{
		@Override
		protected MapLayerSelection load(final Tuple<Long, Long, Void> listItemsKey)
		{
			final MapLayer mapLayer = ConfigData.formDefinitionMapLayers.get(listItemsKey.a);
			if (mapLayer != null)
			{
				final MapLayerSelection mapLayerSelection = findByMapLayerIdAndModuleId(mapLayer.getId(), listItemsKey.b);
				if (mapLayerSelection != null)
				{
					deepLoadMapLayerSelections(false, Collections.singleton(mapLayerSelection));
				}
				else
				{
					LogUtils.e("MapLayerSelection is null for form definition: " + listItemsKey.a + " and module id: " + listItemsKey.b);
				}
				
				return mapLayerSelection;
			}
			
			return null;
		}
	};

    /**
     * The queries below match the application_id column against a module id, so this value is what
     * those module lookups compare.
     */
    private long applicationId;
	
	public long getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(long applicationId) {
		this.applicationId = applicationId;
	}

	/**
	 * May hold a stub carrying only an id (see setMapLayerId) until deepLoadMapLayerSelections
	 * replaces it with the loaded layer.
	 */
	protected MapLayer mapLayer;

	private boolean selected;

    private boolean searchable;

    private boolean searchSelected;

	private String recorderType;

	private long downloadInterval;

	private String layerDefinitionJson;

    private String extentJson;

    /**
     * Selected layer opacity. Note that this field is an optional override of the map layer opacity.
     * If the field is null , then the map layer opacity value should be used. To get the value meant
     * to be applied for display, Please use <code>getOpacityApplied()</code>
     */
    private Float opacity;

    private boolean childAsset;

	/**
	 * Parsed form of layerDefinitionJson; it is rebuilt on demand and reset whenever the JSON is
	 * replaced.
	 */
	private FeatureLayerDefinitionJson layerDefinition = null;
	
    public MapLayerSelection() {}

	@JsonIgnore
	public FeatureLayerDefinitionJson getLayerDefinition()
	{
		// Parses at most once per JSON value; with no JSON it returns the current field, which is
		// null after setLayerDefinitionJson.
		if(layerDefinitionJson != null && layerDefinition == null)
		{
			layerDefinition = BaseMapUtils.getFeatureLayerDefinitionJson(layerDefinitionJson);
		}
		return layerDefinition;
	}

	public String getLayerDefinitionJson() { return layerDefinitionJson; }
	public void setLayerDefinitionJson(String layerDefinitionJson) {
		this.layerDefinitionJson = layerDefinitionJson;
		// Dropping the parsed copy makes the next getLayerDefinition parse the new JSON instead of
		// returning the stale object.
		this.layerDefinition = null;
	}

	public MapLayer getMapLayer() {
		return mapLayer;
	}

	public void setMapLayer(MapLayer mapLayer) {
		this.mapLayer = mapLayer;
	}
	public long getDownloadInterval() {
		return downloadInterval;
	}

	public void setDownloadInterval(long downloadInterval) {
		this.downloadInterval = downloadInterval;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public boolean isSearchable() {
		return searchable;
	}

	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}

	public boolean isSearchSelected() {
		return searchSelected;
	}

	public void setSearchSelected(boolean searchSelected) {
		this.searchSelected = searchSelected;
	}

	@RecorderType
	public String getRecorderType() {
		return recorderType;
	}

	public void setRecorderType(String recorderType) {
		this.recorderType = recorderType;
	}

	/**
	 * Not Java-serialized; extentJson is the serialized form and this object is rebuilt from it on
	 * demand.
	 */
	private transient ExtentJson extent;

	public String getExtentJson()
	{
		return extentJson;
	}
	public void setExtentJson(final String extentJson)
	{
		this.extentJson = extentJson;
		this.extent = null; 
	}

	@JsonIgnore
	public ExtentJson getExtent()
	{
		if (extent == null)
		{
			if (extentJson != null)
			{
				extent = ExtentJson.fromJson(extentJson);
			}
		}
	    return extent;
    }

	/**
	 * Keeps both forms in step by writing the extent back to extentJson. With null, only the
	 * parsed object is cleared; extentJson keeps its old value, so getExtent parses it again.
	 */
	public void setExtent(final ExtentJson extent)
    {
		this.extent = extent;
		if (extent != null)
		{
			try
			{
				extentJson = JsonUtils.getSharedObjectMapper().writeValueAsString(extent);
			}
			catch (final IOException ioe)
			{
				LogUtils.e("Error serializing extent json: " + ioe.getMessage(), ioe);
				// Logged and rethrown unchecked, so callers see a RuntimeException rather than an
				// IOException.
				throw new RuntimeException(ioe.getMessage(), ioe); 
			}
			
		}
    }


    protected String popupInfoJson;

    public void setPopupInfoJson(String popupInfoJson) {
        this.popupInfoJson = popupInfoJson;
    }

    public String getPopupInfoJson() {
        return popupInfoJson;
    }

    /**
     * Returns the opacity override of this selected map layer, or null if the
     * map layer opacity applies.
     */
    public Float getOpacity() {
        return opacity;
    }

    /**
     * Convenience function to get the opacity value to be applied to this
     * Selected layer from the mapservice side. if a custom value is not set
     * for this selection (or mapLayer), <code>1</code> is returned
     */
    public float getOpacityApplied() {
        return getOpacityApplied(1);
    }

    /**
     * Convenience function to get the opacity value to be applied to this
     * Selected layer from the mapservice side. if a custom value is not set
     * for this selection (or mapLayer), the given <code>defaultOpacity</code> is
     * returned
     */
    public float getOpacityApplied(float defaultOpacity) {
        // Override first, then the layer's value, then the default: opacity null and layer opacity
        // 0.5 gives 0.5; both null gives defaultOpacity.
        float appliedOpacity = defaultOpacity;

        if (opacity != null) {
            appliedOpacity = opacity;
        } else if (mapLayer != null && mapLayer.getOpacity() != null) {
            appliedOpacity = mapLayer.getOpacity();
        }

        return appliedOpacity;
    }

    public void setOpacity(Float opacity) { this.opacity = opacity; }

	/**
	 * The stored flag counts only when the layer is unknown or is a work-order asset;
	 * isChildAssetInternal returns the raw flag.
	 */
	public boolean isChildAsset() { return childAsset && (mapLayer == null || mapLayer.isWorkOrderAsset()); }

	public boolean isChildAssetInternal() { return childAsset; }

	public void setChildAsset(final boolean childAsset) { this.childAsset = childAsset; }

	/**
	 * Replaces any loaded layer with a fresh stub holding only the id, which
	 * deepLoadMapLayerSelections later resolves.
	 */
	public void setMapLayerId(final Long mapLayerId) { this.mapLayer = MapLayer.create(); this.mapLayer.setId(mapLayerId); }

	/**
	 * Sets active to 0 on every selection row of that map layer in the chosen database instead of
	 * deleting them; findByType only returns active rows.
	 */
	public static void inactivateByMapLayerId(final boolean tempDb, long id)
	{
		final SQLiteDatabase database = MapLayerSelectionTable.TABLE.getWriteableDatabase(tempDb);
		final ContentValues cv = new ContentValues();
		cv.put(MapLayerSelectionTable.MapLayerSelectionColumn.ACTIVE.toString(), 0);
		final int result = database.update("maplayerselection", cv, MapLayerSelectionTable.MapLayerSelectionColumn.MAPLAYER_ID + " = ?", new String[]{ String.valueOf(id) });
		LogUtils.d("Deactivated map layer selections for map layer id: " + id + " records updated: " + result);
	}

	/**
	 * Each base selection is keyed as layer URL + "|" + extent JSON, with just "U|" when there is
	 * no extent: URL U with extent E gives "U|E". A missing BasemapService artifact of that name
	 * is inserted as Available, and only artifacts whose status is Available are returned.
	 * Repeated keys are handled once per call.
	 */
	public static Set<Artifact> findBasemapsForDownload() throws DataStoreException
	{
		try
		{
			return Artifact.TABLE.callInTransaction(false,
				new Callable<Set<Artifact>>()
				{
					@Override
					public Set<Artifact> call() throws Exception
					{
						final Set<Artifact> basemapsForDownload = new HashSet<Artifact>();
						final Map<String, Artifact> processedArtifacts = new HashMap<String, Artifact>();

						final Collection<MapLayerSelection> basemapLayers = MapLayerSelection.findByType(MapLayer.MapLayerType.Base);
						if (basemapLayers != null && basemapLayers.size() > 0)
						{
							LogUtils.i("Found basemap mapLayerSelections: " + basemapLayers.size());
							for (final MapLayerSelection mapLayerSelection : basemapLayers)
							{
								String name = mapLayerSelection.getMapLayer().getLayerUrl() + "|";
								if (mapLayerSelection.getExtentJson() != null)
								{
									name += mapLayerSelection.getExtentJson();
								}

								LogUtils.i("__Checking name: " + name);
								if (!processedArtifacts.containsKey(name))
								{
									LogUtils.i("__Name not processed, looking for artifact...");
									//Not sure here if we need to worry about multiple basemap mapservices, 
									//we are filtering by extent.
									Artifact artifactData = Artifact.findByTypeAndName(ArtifactType.Type.BasemapService, name);

									LogUtils.i("__Found artifact: " + (artifactData != null));
									if (artifactData == null)
									{
										LogUtils.i("__Creating artifact...");
										artifactData = new Artifact(Sequence.getNextVal(),
												name,
												mapLayerSelection.getMapLayer().getLabel(),
												"1.0",
												ArtifactType.Type.BasemapService,
												Artifact.Status.Available,
												false,
												Artifact.DownloadType.unknown,
												Artifact.DownloadType.unknown);
										artifactData.insert(false);
									}

									// The map key is the artifact's name, which equals the
									// computed key because the artifact was found or created under
									// it.
									processedArtifacts.put(artifactData.getName(), artifactData);

									if (artifactData.getStatus() == Artifact.Status.Available)
									{
										LogUtils.i("__Selecting artifact for download.");
										basemapsForDownload.add(artifactData);
									}
								}
							}
						}

					return basemapsForDownload;				
					}
				}
			);
		}
		catch (final DataStoreException ex)
		{
			// Store errors pass through unchanged; any other exception from the transaction is
			// wrapped in DataStoreException.
			throw ex;
		}
		catch (final Exception ex)
		{
			throw new DataStoreException(ex);
		}
	}	
	
	/**
	 * Only Base is handled, returning active selections whose map layer has layer type Base,
	 * deep-loaded and sorted; every other type returns null.
	 */
	public static Set<MapLayerSelection> findByType(final MapLayer.MapLayerType mapLayerType)
	{
		switch (mapLayerType)
		{
			case Base:
				final Set<MapLayerSelection> mapLayerSelections = MapLayerSelectionTable.TABLE.rawQuery(new LinkedHashSet<MapLayerSelection>(), false,
						"SELECT mls.* FROM maplayerselection mls  WHERE active = ? AND EXISTS (SELECT 1 FROM mapLayer ml WHERE ml."
								+ MapLayerTable.MapLayerColumn.LAYERTYPE
								+ " = ? AND ml."
								+ MapLayerTable.MapLayerColumn._ID
								+ " = mls." + MapLayerSelectionTable.MapLayerSelectionColumn.MAPLAYER_ID + ")",
							new String[]{"1", MapLayer.MapLayerType.Base.toString()}
					);

				return deepLoadMapLayerSelections(false, mapLayerSelections);
			default:
				return null;
		}
	}
	
	/**
	 * Unlike findByMapLayerIdAndModuleId, this reads from the chosen database, does not deep-load
	 * and does not check for null ids, so a null id throws from toString. With several matches it
	 * returns the first row read.
	 */
	public static MapLayerSelection queryByMapLayerIdAndModuleId(final Long mapLayerId, final Long moduleId, final boolean tempDb)
	{
		final Set<MapLayerSelection> mapLayerSelections = MapLayerSelectionTable.TABLE.rawQuery(new LinkedHashSet<MapLayerSelection>(), tempDb, 
				"SELECT mls.* FROM maplayerselection mls  WHERE application_id = ? AND maplayer_id = ?",
					new String[]{moduleId.toString(), mapLayerId.toString()}
			);

		if (mapLayerSelections.isEmpty())
		{
			return null;
		}

		return mapLayerSelections.iterator().next();
	}

	/**
	 * Same lookup as queryByMapLayerIdAndModuleId, but always on the main database, and it returns
	 * null when either id is null.
	 */
	public static MapLayerSelection findByMapLayerIdAndModuleId(final Long mapLayerId, final Long moduleId)
	{
		if (mapLayerId != null && moduleId != null) {
			final Set<MapLayerSelection> mapLayerSelections = MapLayerSelectionTable.TABLE.rawQuery(new LinkedHashSet<MapLayerSelection>(), false,
					"SELECT mls.* FROM maplayerselection mls  WHERE application_id = ? AND maplayer_id = ?",
					new String[]{moduleId.toString(), mapLayerId.toString()}
			);

			if (mapLayerSelections.isEmpty()) {
				return null;
			}

			return mapLayerSelections.iterator().next();
		}

		return null;
	}

	/**
	 * Finds the asset layer selections of the given module whose feature layers
	 * define a field with the given name.
	 */
	public static Set<MapLayerSelection> findAssetMapLayerSelectionsWithFieldForModule(final String fieldName, final long moduleId)
	{
		// Matches fields by name to feature layer definitions, ties each one to a map service
		// whose REST URL prefixes it and to a map layer whose index ends it, then keeps the
		// module's selections; MapLayer.addAssetWhereClause appends the asset condition and
		// returns its parameters.
		final StringBuilder sql = new StringBuilder();
		sql.append(
			"select distinct mls.* FROM featureLayerDefinition fld\n" +
			" inner join fieldDefinition fd\n" +
			"  on fd.featureLayerUrl = fld.featureLayerUrl\n" +
			" inner join mapservice ms\n" +
			"  on fld.featurelayerurl like ms.resturl || '%'\n" +
			" inner join mapLayer ml\n" +
			"  on ml.mapService = ms._id AND fld.featurelayerurl LIKE ('%/' || ml.layerIndex)\n" +
			" inner join mapLayerSelection mls\n" +
			"  on mls.maplayer_id = ml._id\n" +
			" where fd.name = ? and mls.application_id = ? AND "
		);

		final String[] assetParams = MapLayer.addAssetWhereClause(sql);
		// Parameters must follow the placeholder order: field name, module id, then the asset
		// parameters in the order they were appended.
		final String[] allParams = new String[assetParams.length + 2];
		allParams[0] = fieldName;
		allParams[1] = String.valueOf(moduleId);
		System.arraycopy(assetParams, 0, allParams, 2, assetParams.length);

		LogUtils.i("LayersWithField: " + sql.toString());
		final List<MapLayerSelection> mapLayerSelections = MapLayerSelectionTable.TABLE.rawQuery(new ArrayList<MapLayerSelection>(), false, sql.toString(), allParams);

		return deepLoadMapLayerSelections(false, mapLayerSelections);
	}

	/**
	 * Among all the module's selections, returns the first base-layer one in sort order, or null
	 * when there is none.
	 */
	public static MapLayerSelection findByModuleId(final Long moduleId)
	{
		final Set<MapLayerSelection> mapLayerSelections = MapLayerSelectionTable.TABLE.rawQuery(new LinkedHashSet<MapLayerSelection>(), false, 
				"SELECT mls.* FROM maplayerselection mls  WHERE application_id = ?",
					new String[]{moduleId.toString()}
			);

		if (mapLayerSelections.isEmpty())
		{
			return null;
		}

		for (final MapLayerSelection mapLayerSelection : deepLoadMapLayerSelections(false, mapLayerSelections))
		{
			// Relies on deep loading having set a full MapLayer so that its type is known.
			if (mapLayerSelection.getMapLayer().getMapLayerType() == MapLayer.MapLayerType.Base)
			{
				return mapLayerSelection;
			}
		}

		return null;
	}
	
	/**
	 * Loads every referenced MapLayer with a single query, swaps each selection's layer in place,
	 * and returns a set sorted by layer sort order, then selection id. Two selections with equal
	 * sort order and id collapse into one entry. Every layer must be found, since the comparator
	 * dereferences getMapLayer().
	 */
	public static Set<MapLayerSelection> deepLoadMapLayerSelections(final boolean tempDb, final Collection<MapLayerSelection> mapLayerSelections)
	{
		//make a map of mapLayerId to mapLayer
		final Set<Long> mapLayerIds = new HashSet<Long>();
		for (final MapLayerSelection moduleMapLayer : mapLayerSelections)
		{
			final long mapLayerId = moduleMapLayer.getMapLayer().getId();
			mapLayerIds.add(mapLayerId);
		}
		final Map<MapLayer, MapLayer> mapLayers = ConfigData.queryMapLayers(tempDb, mapLayerIds);

		final Set<MapLayerSelection> result = new TreeSet<MapLayerSelection>(new Comparator<MapLayerSelection>()
		{
			@Override
            public int compare(final MapLayerSelection lhs, final MapLayerSelection rhs)
            {
				if (rhs == null)
				{
					return 1;
				}
				
				if (lhs == null)
				{
					return -1;
				}
				
				// Sort orders 2 and 5 give -1, and 5 and 2 give 1; equal sort orders fall through
				// to the id comparison.
				int result = lhs.getMapLayer().getSortOrder() < rhs.getMapLayer().getSortOrder() ? -1 : lhs.getMapLayer().getSortOrder() == rhs.getMapLayer().getSortOrder() ? 0 : 1;
				
				if (result == 0)
				{
					result = lhs.getId().compareTo(rhs.getId());
				}
				
				return result;
            }

		});
		for (final MapLayerSelection mapLayerSelection : mapLayerSelections)
		{
			// Looks up the loaded layer by the stub the selection currently holds.
			mapLayerSelection.setMapLayer(mapLayers.get(mapLayerSelection.getMapLayer()));
			result.add(mapLayerSelection);
		}
		
		return result;
	}

	/**
	 * Must be set through setFactory before create() is called, otherwise create() throws a
	 * NullPointerException.
	 */
	private static Factory FACTORY;

	public static void setFactory(final Factory factory) { FACTORY = factory; }

	public static MapLayerSelection create() { return FACTORY.create(); }

	public interface Factory
	{
		MapLayerSelection create();
	}

	public static MapLayerSelection getByFormDefinitionAndModuleId(final long formDefinitionId, final long moduleId)
	{
		return formDefinitionMapLayerSelection.get(new Tuple<Long, Long, Void>(formDefinitionId, moduleId));
	}

	public static MapLayerSelection getWorkOrderMapLayerSelection(final long formDefinitionId, final long moduleId)
	{
		// The form-definition mapping wins; the module-only cache is consulted only when it yields
		// null.
		MapLayerSelection mapLayerSelection = MapLayerSelection.getByFormDefinitionAndModuleId(formDefinitionId, moduleId);
		if (mapLayerSelection == null)
		{
			//Legacy fallback: look up the work order map layer selection by module only.
			mapLayerSelection = MapLayerSelection.legacyModuleWorkOrderMapLayerSelection.get(moduleId);
		}
		
		return mapLayerSelection;
	}

	@Override
	public IJsonObject.JsonDataType getJsonDataType()
	{
		return IJsonObject.JsonDataType.MAP_LAYER_SELECTOR;
	}

	/**
	 * The nested layer is validated first, so its exception surfaces before this one. A negative
	 * id and a missing mapLayer are both gathered into a single exception.
	 */
	@Override
	public void validate() throws DataValidationException
	{
		if (this.mapLayer != null)
		{
			this.mapLayer.validate();
		}

		final List<String> missingFields = new ArrayList<String>();

		if (this.getId() < 0)
		{
			missingFields.add("id");
		}
		
		if (this.mapLayer == null)
		{
			missingFields.add("mapLayer");
		}

		if (!missingFields.isEmpty())
		{
			throw new DataValidationException(this, missingFields);
		}
	}
}
