/*
 * Draws map content and runs map queries for an ArcGIS Runtime map view that a
 * BaseMapViewController holds. It puts work orders, child work orders, forms, form assets and
 * isolation-trace results into that controller's graphics overlays, identifies features at a
 * geometry, and moves the viewpoint. Most methods read and write the controller's fields directly,
 * such as overlays, graphic-index maps and selectedFeatures. They also use inherited lists such as
 * domainItemListItems, formListItems, childWorkOrders and filteredWorkOrderIds.
 * addWorkOrderGraphics fills filteredWorkOrderIds, and addFormGraphics and identifyLocalFeatures
 * then filter forms by it. An isolation trace starts in isolateNetwork, and its finished task
 * arrives as an EventBus event in onIsolateNetworkTask, which draws, lists and zooms to the
 * results.
 */
package com.welvavex.unity.ui.mapmanager;

import android.util.Log;
import android.widget.Toast;
import com.esri.arcgisruntime.concurrent.ListenableFuture;
import com.esri.arcgisruntime.data.FeatureTable;
import com.esri.arcgisruntime.data.GeodatabaseFeatureTable;
import com.esri.arcgisruntime.geometry.Geometry;
import com.esri.arcgisruntime.geometry.GeometryEngine;
import com.esri.arcgisruntime.geometry.GeometryType;
import com.esri.arcgisruntime.geometry.ImmutablePart;
import com.esri.arcgisruntime.geometry.Point;
import com.esri.arcgisruntime.geometry.Polygon;
import com.esri.arcgisruntime.layers.FeatureLayer;
import com.esri.arcgisruntime.mapping.Viewpoint;
import com.esri.arcgisruntime.mapping.view.AnimationCurve;
import com.esri.arcgisruntime.mapping.view.Graphic;
import com.esri.arcgisruntime.mapping.view.GraphicsOverlay;
import com.esri.arcgisruntime.symbology.ColorUtil;
import com.esri.arcgisruntime.symbology.SimpleFillSymbol;
import com.esri.arcgisruntime.symbology.SimpleLineSymbol;
import com.esri.arcgisruntime.symbology.SimpleMarkerSymbol;
import com.esri.arcgisruntime.symbology.Symbol;
import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.LinkedListMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.FxMapGeometry;
import com.welvavex.common.Platform;
import com.welvavex.common.util.Color;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.cityworks.inspections.InspectionConfigurations;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemListFilter;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.FormListItem;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.forms.BaseFormHelper;
import com.welvavex.unity.forms.CustomFieldData;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.map.ChildWorkOrdersSelectedEvent;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.common.MapLayer;
import com.welvavex.unity.model.common.MapLayerSelection;
import com.welvavex.unity.model.common.MapService;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.work.IsolationTraceExtras;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.DialogConfirmEvent;
import com.welvavex.unity.ui.FilterConfigCache;
import com.welvavex.unity.ui.ILocateable;
import com.welvavex.unity.ui.MapManager;
import com.welvavex.unity.ui.Navigator;
import com.welvavex.unity.ui.WorkOrderTypeSelectedEvent;
import com.welvavex.unity.ui.appscreen.ShowMapScreen;
import com.welvavex.unity.ui.forms.AssetDetailScreen;
import com.welvavex.unity.ui.forms.FxFormManager;
import com.welvavex.unity.ui.map.LocateMapFeatureEvent;
import com.welvavex.unity.ui.mapmanager.porting.BaseMapViewController;
import com.welvavex.unity.ui.mapresults.CellItem;
import com.welvavex.unity.ui.mapresults.DataItem;
import com.welvavex.unity.ws.FxIsolateNetworkTask;
import com.welvavex.unity.ws.IsolateNetworkTask;
import com.welvavex.util.android.task.IsolateNetworkTaskResult;
import com.welvavex.util.android.task.TaskCreateException;
import com.welvavex.util.android.ws.WebServiceException;
import com.welvavex.util.arcgis.FxGeodatabaseTableWrapper;
import com.welvavex.util.arcgis.FxMapQueryAsyncTask;
import com.welvavex.util.arcgis.FxMapUtils;
import com.welvavex.util.arcgis.FxWktUtils;
import com.welvavex.util.arcgis.GeodatabaseTableWrapper;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Subclasses supply the view lifecycle hooks, the basemap full extent, the maximum zoom scale and
 * job cancellation. This class turns the base manager's work-order, form and asset data into
 * graphics and viewpoint changes.
 */
public abstract class FxMapManager extends MapManager {

  /**
   * The constructor's controller is replaced by the sender in onCreate. Most methods dereference
   * this field without a null check, so it must be set before they run.
   */
  private BaseMapViewController baseMapViewController;
  public Runnable completion;

  public FxMapManager(BaseMapViewController baseMapViewController) {
    this.baseMapViewController = baseMapViewController;
  }

  public abstract void mapViewDidLoad();

  public abstract void mapViewWillAppear();

  public abstract void mapViewWillDisappear();

  public abstract MapGeometry getFullExtent();

  public abstract Double getMaxScale();


  public HashMap<String, Set<MapLayerSelection>> assetMapLayers = null;
  public HashMap<MapLayerSelection, FeatureLayer> onlineAssetLayers = null;
  /**
   * Links each layer selection to its feature layers. getGeodatabaseFeatureTableMap reads it
   * without a null check, so it must be filled before startMapQueryTask runs.
   */
  protected Multimap<MapLayerSelection, FeatureLayer> assetLayers = null;


  @Override
  public void onCreate(Object sender, boolean firstLoad) {
    // The sender must be a BaseMapViewController, or this cast throws. The field is assigned
    // before super.onCreate, so the base call already runs with the new controller in place.
    baseMapViewController = (BaseMapViewController) sender;
    super.onCreate(sender, firstLoad);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onResume(Object sender) {
    super.onResume(sender);
  }

  @Override
  public void clearMap() {
    super.clearMap();
    // The base state is cleared first, then the controller's own overlays.
    baseMapViewController.clearMap();
  }

  @Override
  public void clearSelectedGraphic() {
    super.clearSelectedGraphic();
    // Mirrors clearMap: the base selection state first, then the controller's selection graphics.
    baseMapViewController.clearSelectedGraphic();
  }


  public abstract void cancelJobs();

  /**
   * Starts an isolation trace from the tapped point. A trace needs an isolate-network map service
   * id that exists in ConfigData.mapServices. Without one, no task starts and an error dialog is
   * shown instead.
   */
  public void isolateNetwork(MapGeometry mapGeometry) {
    // Removes any previous trace's graphics from the drawing overlay before the new trace starts.
    baseMapViewController.drawingLayer.getGraphics().clear();
    IsolationTraceExtras isolationTraceExtras = getMapState().getIsolationTraceExtras();
    isolationTraceExtras.setIsolationPoint(mapGeometry);
    Long id = getMapState().getIsolateNetworkMapService();
    if (id != null) {
      MapService mapService = ConfigData.mapServices.get(id);
      if (mapService != null) {
        // The task carries the map's current spatial reference and the valves already marked as
        // skipped, so those valves are left out of the new trace.
        FxIsolateNetworkTask task = new FxIsolateNetworkTask(getMapSpatialReference(), mapGeometry,
            mapService, isolationTraceExtras.getSkippedValves());
        task.start();
        return;
      }
    }
    //no service configured!
    BaseUiUtils.getInstance().show(
        new DialogArgs(R.string.isolate_network_fail_title, R.string.isolate_network_fail_no_service_configured)
            .setError(true));

  }

  @SuppressWarnings("unchecked")
  @Subscribe
  public void onIsolateNetworkTask(IsolateNetworkTask<?> task) {

    if (task.getResult() != null) {

      LogUtils.i("IsolateNetwork complete: " + task.getResult());

      IsolateNetworkTaskResult result = task.getResult();

      if (task.getResult().getStatus().equals(WebServiceException.ErrorStatus.SUCCESS)) {

        // Starts as an empty envelope. Each addGraphics call below merges the bounds of every
        // drawn geometry into it.
        Envelope extent = new Envelope();
        int valveCount = 0;
        int skippedCount = 0;

        result.getAreaAffected();

        if (result.getAreaAffected() != null) {
          SimpleFillSymbol issymbol = new SimpleFillSymbol(SimpleFillSymbol.Style.SOLID, ColorUtil.argbToColor(AFFECTED_AREA_COLOUR),
              new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ColorUtil.argbToColor(AFFECTED_AREA_COLOUR_OUTLINE), 1));
          // The raw cast routes the affected-area geometries to the overload that takes a
          // Collection of MapGeometry rather than a map of feature lists.
          addGraphics((Collection) result.getAreaAffected(), baseMapViewController.drawingLayer, issymbol, extent);
        } else {
          LogUtils.w("No Area Affected returned from Isolation Trace.");
        }

        List<FeatureListItem> allFeatures = new ArrayList<>();
        int hydrantCount = 0;
        ArrayList<FeatureListItem> isolatedHydrants = new ArrayList<>();
        if (result.getIsolatedHydrants() != null) {
          hydrantCount =
              addGraphics(result.getIsolatedHydrants(), baseMapViewController.drawingLayer, getHydrantSymbol(), extent);
          for (List<FeatureListItem> features : result.getIsolatedHydrants().values()) {
            isolatedHydrants.addAll(features);
            allFeatures.addAll(features);
          }
        } else {
          LogUtils.w("No Isolated Hydrants returned from Isolation Trace.");
        }

        ArrayList<FeatureListItem> isolatedCustomers = new ArrayList<>();
        if (result.getIsolatedCustomers() != null) {
          addGraphics(result.getIsolatedCustomers(), baseMapViewController.drawingLayer, getCustomersSymbol(), extent);
          for (List<FeatureListItem> features : result.getIsolatedCustomers().values()) {
            isolatedCustomers.addAll(features);
            allFeatures.addAll(features);
          }
        } else {
          LogUtils.w("No Isolated Customers returned from Isolation Trace.");
        }

        ArrayList<FeatureListItem> isolatingValves = new ArrayList<>();
        if (result.getIsolatingValves() != null) {
          addGraphics(result.getIsolatingValves(), baseMapViewController.drawingLayer, getValvesSymbol(), extent);
          for (List<FeatureListItem> featureSet : result.getIsolatingValves().values()) {
            allFeatures.addAll(featureSet);
            isolatingValves.addAll(featureSet);
            valveCount += featureSet.size();
          }
        } else {
          LogUtils.w("No Isolating Valves returned from Isolation Trace.");
        }

        //pass all identified results to loadIdentifyResults so they can be displayed in list.
        loadIdentifyResults(allFeatures, false, false, true, true);

        IsolationTraceExtras isolationTraceExtras = getMapState().getIsolationTraceExtras();
        if (isolationTraceExtras == null) isolationTraceExtras = new IsolationTraceExtras();

        // The first trace stores the result's geometry map as it is. Later traces add their
        // entries to it, so a key that is already there gets the newer geometry.
        if (isolationTraceExtras.getGpServiceGeometries() == null) {
          isolationTraceExtras.setGpServiceGeometries(result.getGpServiceGeometries());
        } else {
          isolationTraceExtras.getGpServiceGeometries().putAll(result.getGpServiceGeometries());
        }

        // if the extent of results is not all completely visible within the current map view, then
        // zoom out to it.
        if (!GeometryEngine.contains(((FxMapGeometry) getVisibleArea()).getNativeGeometry(),
            new FxMapGeometry(extent, (baseMapViewController.getCurrentSpatialReference())).getNativeGeometry())) {
          zoomToGeometry(new FxMapGeometry(extent, baseMapViewController.getCurrentSpatialReference())
              ,false, true, false);
        }

        // A service error message is toasted even on a SUCCESS status, before the summary toast.
        if (result.getErrorMessage() != null) {
          Platform.getInstance().showToast(result.getErrorMessage(), Toast.LENGTH_LONG);
        }

        // normal toast message when no errors occur.
        String message;
        // With any feature found, the toast reports the valve count, or 0 when no valve map came
        // back. With nothing found, it reads as the no-results title and message joined as "Title.
        // Message".
        if (!allFeatures.isEmpty()) {
          message = Platform.getInstance().getString(R.string.isolate_network_success, (result.getIsolatingValves() == null ? 0 : valveCount), skippedCount);
        } else {
          String title = Platform.getInstance().getString(R.string.er_map_query_no_results_title);
          String msg = Platform.getInstance().getString(R.string.er_map_query_no_results);
          message = String.format("%s. %s", title, msg);
        }
        Platform.getInstance().showToast(message, Toast.LENGTH_LONG);
      }
    }
  }

  /**
   * Adds a graphic for every feature in each feature set.
   *
   * @return the number of features added
   */
  protected int addGraphics(Map<String, ArrayList<FeatureListItem>> features, GraphicsOverlay layer, Symbol symbol, Envelope extent) {
    // Returns the total across all sets. For example, sets of 2 and 3 features return 5.
    int count = 0;
    for (List<FeatureListItem> featureSet : features.values()) {
      count += addGraphics(featureSet, layer, symbol, extent);
    }
    return count;
  }

  /**
   * Adds a graphic per feature and merges each feature's envelope into the extent.
   *
   * @return the number of features added
   */
  protected int addGraphics(List<FeatureListItem> features, GraphicsOverlay layer, Symbol symbol, Envelope extent) {
    // The controller's spatial reference is used first. When it is null, one is built from the map
    // view's WKID, so features are always projected into the map's system before drawing.
    SpatialReference targetSpatialReference = baseMapViewController.getCurrentSpatialReference();
    if (targetSpatialReference == null) {
      targetSpatialReference = SpatialReference.create(baseMapViewController.mapView.getSpatialReference().getWkid());
    }
    for (FeatureListItem feat : features) {
      FxMapGeometry geometry = (FxMapGeometry) feat.getGeometry();
      if (targetSpatialReference != null) {
        geometry = (FxMapGeometry) BaseMapUtils.getInstance().project(feat.getGeometry(), targetSpatialReference);
      }
      // Re-create graphic with the appropriate SR
      Geometry geo = geometry.getNativeGeometry();
      Envelope queryEnvelope = new Envelope();
      //get polygon bounds for mapView zoomTo logic
      geometry.getGeometry().queryEnvelope(queryEnvelope);
      if (extent != null) {
        extent.merge(queryEnvelope);
      }
      Graphic g = new Graphic(geo, symbol);
      layer.getGraphics().add(g);
    }
    // Each feature in the list adds exactly one graphic, so the list size is the count of graphics
    // added.
    return features.size();
  }

  /**
   * Adds a graphic per geometry and merges each geometry's envelope into the extent.
   */
  protected void addGraphics(Collection<MapGeometry> features, GraphicsOverlay layer, Symbol symbol, Envelope extent) {
    SpatialReference targetSpatialReference = null;
    // Unlike the list overload, this one always projects to the map view's own spatial reference
    // and ignores the controller's.
    targetSpatialReference = SpatialReference.create(baseMapViewController.mapView.getSpatialReference().getWkid());

    FxMapGeometry geometry;

    for (MapGeometry mapGeometry : features) {
      geometry = (FxMapGeometry) mapGeometry;
      if (targetSpatialReference != null) {
        geometry = (FxMapGeometry) BaseMapUtils.getInstance().project(mapGeometry, targetSpatialReference);
      }

      Envelope queryEnvelope = new Envelope();
      //get polygon bounds for mapView zoomTo logic
      geometry.getGeometry().queryEnvelope(queryEnvelope);
      if (extent != null) {
        extent.merge(queryEnvelope);
      }

      Geometry geo = geometry.getNativeGeometry();

      Graphic g = new Graphic(geo, symbol);
      layer.getGraphics().add(g);
    }
  }

  /**
   * Each call returns a new symbol: a circle of size 10 with a transparent fill and a 2.5-wide
   * blue outline at alpha 200. The customer and valve symbols below differ only in outline colour,
   * green and red.
   */
  protected Symbol getHydrantSymbol() {
    SimpleMarkerSymbol highlightHydrantSymbol;
    highlightHydrantSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ColorUtil.argbToColor(0), 10.0f);
    highlightHydrantSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ColorUtil.argbToColor(Color.argb(200, 0, 0, 255)), 2.5f));
    return highlightHydrantSymbol;
  }

  protected Symbol getCustomersSymbol() {
    SimpleMarkerSymbol highlightCustomersSymbol;
    highlightCustomersSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ColorUtil.argbToColor(0), 10.0f);
    highlightCustomersSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ColorUtil.argbToColor(Color.argb(200, 0, 255, 0)), 2.5f));
    return highlightCustomersSymbol;
  }

  protected Symbol getValvesSymbol() {
    SimpleMarkerSymbol highlightValveSymbol;
    highlightValveSymbol = new SimpleMarkerSymbol(SimpleMarkerSymbol.Style.CIRCLE, ColorUtil.argbToColor(0), 10.0f);
    highlightValveSymbol.setOutline(new SimpleLineSymbol(SimpleLineSymbol.Style.SOLID, ColorUtil.argbToColor(Color.argb(200, 255, 0, 0)), 2.5f));
    return highlightValveSymbol;
  }

  public void highlightForms(List<FormListItem> forms, boolean setExtent) {
    // Passes the map state's highlight feature, so highlighted forms are drawn with that feature
    // in context.
    showWorkOrderForms(forms, setExtent, mapState.getHighlightFeature());
  }

  /**
   * Redraws every filtered work order into the overlay of its map layer. It also fills
   * filteredWorkOrderIds, which addFormGraphics later uses to decide which forms to draw.
   * workorderGraphicIdMap maps a work order id to the graphic's index inside its own overlay, so a
   * lookup must use that same overlay.
   */
  public void addWorkOrderGraphics() {

    // The index map is reset even when there are no work order overlays, so stale indexes never
    // survive a redraw.
    workorderGraphicIdMap = new HashMap<>();

    //clear all before adding
    if (baseMapViewController.workOrderLayers != null) {
      for (GraphicsOverlay gl : baseMapViewController.workOrderLayers.values()) {
        // Each overlay is cleared first, so the indexes taken by indexOf below start from 0 in
        // every overlay.
        gl.getGraphics().clear();
      }

      com.esri.arcgisruntime.geometry.SpatialReference spatialReference = null;
      spatialReference = com.esri.arcgisruntime.geometry.SpatialReference.create(
          baseMapViewController.getCurrentSpatialReference().getID());
      MapGeometry mapBoundary = getFullExtent();

      long moduleId = State.getInstance().getCurrentModuleId();

      if (domainItemListItems != null) {
        for (DomainItemListItem dili : domainItemListItems) {
          FilterConfig filterConfig = FilterConfigCache.getParentFilterConfig(ConfigData.getWorkOrderType(dili.getWorkOrderTypeId())
              .getDomainItemClassificationId());
          // An item is drawn only if it matches the parent filter config for the classification of
          // its work order type. Items with no layer selection for their form definition and
          // module, or with no overlay for that layer, are skipped.
          if (DomainItemListFilter.matches(dili, filterConfig)) {
            MapLayerSelection mls = MapLayerSelection.getWorkOrderMapLayerSelection(dili.getFormDefinition().getId(), moduleId);
            if (mls == null) {
              continue;
            }
            MapLayer ml = mls.getMapLayer();
            GraphicsOverlay gl = baseMapViewController.workOrderLayers.get(ml);
            if (gl == null) {
              LogUtils.e("Cannot add domain item to map, failed to find graphics overlay " + mls);
              continue;
            }
            // Only items in this first source branch are added to filteredWorkOrderIds. Items in
            // the second branch are drawn but never allow their forms through addFormGraphics.
            if (ConfigData.getWorkOrderTypeSource(dili.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.UNITY
                || ConfigData.getWorkOrderTypeSource(dili.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
              filteredWorkOrderIds.add(dili.getId());

              MapGeometry geometry = dili.getGeometry();

              FxMapGeometry projectedGeometry =
                  (FxMapGeometry) FxMapUtils.getInstance().project(geometry, FxWktUtils.convert(spatialReference));
              if (projectedGeometry == null) {
                LogUtils.e("Cannot project " + geometry + " to spatial reference " + spatialReference.toString());
              } else if (mapBoundary == null
                  || GeometryEngine.contains(((FxMapGeometry) mapBoundary).getNativeGeometry(), projectedGeometry.getNativeGeometry())) {
                Map<String, Object> attributes = dili.getDisplayAttributes();

                Graphic graphic = new Graphic(projectedGeometry.getNativeGeometry(), attributes);
                if (gl.getGraphics() != null){
                  gl.getGraphics().add(graphic);
                  workorderGraphicIdMap.put(dili.getId(), gl.getGraphics().indexOf(graphic));
                }

                // The graphic is marked selected when it belongs to the currently selected work
                // order, so a redraw keeps the selection visible.
                if (getSelectedWorkOrderId() != null && getSelectedWorkOrderId().equals(dili.getId())) {
                  graphic.setSelected(true);
                }
              }
            } else if (ConfigData.getWorkOrderTypeSource(dili.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.TELOG_SITE) {
              MapGeometry geometry = dili.getGeometry();

              FxMapGeometry projectedGeometry =
                  (FxMapGeometry) FxMapUtils.getInstance().project(geometry, FxWktUtils.convert(spatialReference));
              if (projectedGeometry == null) {
                LogUtils.e("Cannot project " + geometry + " to spatial reference " + spatialReference.toString());
              } else if (mapBoundary == null
                  || GeometryEngine.contains(((FxMapGeometry) mapBoundary).getNativeGeometry(), projectedGeometry.getNativeGeometry())) {
                // This branch builds the graphic's attributes from the form's attribute
                // definitions, keyed by column name. Values are passed through getAttributeValue,
                // so unsupported types are stored as null.
                Collection<AttributeDefinition> attributeDefinitions =
                    BaseFormHelper.getAttributeDefinitionsForForm(dili.getFormDefinition());
                List<CustomFieldData> attributes =
                    BaseFormHelper.getWorkOrderFormAttributes(dili.getDomainItem(), null, attributeDefinitions);
                Map<String, Object> attributeValues = new HashMap<>();
                for (CustomFieldData att : attributes) {
                  attributeValues.put(att.getAttributeDefinition().getColumnName(), getAttributeValue(att));
                }
                Graphic graphic = new Graphic(projectedGeometry.getNativeGeometry(), attributeValues);
                if (gl.getGraphics() != null){
                  gl.getGraphics().add(graphic);
                  workorderGraphicIdMap.put(dili.getId(), gl.getGraphics().indexOf(graphic));
                }
                if (getSelectedWorkOrderId() != null && getSelectedWorkOrderId().equals(dili.getId())) {
                  graphic.setSelected(true);
                }
              }
            }
          }
        }
      }
    }
  }

  // Graphic attributes only accept simple types: enums are stored by name, any other value (or null) becomes null.
  private Serializable getAttributeValue(CustomFieldData custField) {
    Serializable value = custField.getValue();

    if (value instanceof Long || value instanceof Integer || value instanceof Double ||
        value instanceof Float || value instanceof String || value instanceof Boolean) {
      return value;
    } else if (value instanceof Enum) {
      return ((Enum) value).name();
    }
    return null;
  }

  /**
   * Adds graphics for the child work orders on the selected domain item.
   *
   * @param workOrder
   * @param assets
   * @return the extent of the added graphics, or null if none were added
   */
  public MapGeometry addChildWorkOrderGraphics(DomainItem workOrder, Map<String, FeatureListItem> assets) {

    // Returns null without drawing when the controller or its child overlay is missing. The same
    // happens when there are no child work orders, and in that case both index maps are left null.
    // assets must not be null when there are child work orders.
    if (baseMapViewController != null && baseMapViewController.childWorkOrderLayer != null
        && baseMapViewController.childWorkOrderLayer.getGraphics() != null) {
      baseMapViewController.childWorkOrderLayer.getGraphics().clear();
      childWorkOrderGraphicIdMap = null;
      childWorkOrderExtraGraphicIdMap = null;

      if (childWorkOrders != null && !childWorkOrders.isEmpty()) {

        LogUtils.d("addChildWorkOrderGraphics: " + childWorkOrders.size() + " assets: " + assets.size());

        childWorkOrderGraphicIdMap = new HashMap<>();
        childWorkOrderExtraGraphicIdMap = Collections.synchronizedMap(new HashMap<Long, Integer>());
        SpatialReference spatialReference = baseMapViewController.getCurrentSpatialReference();

        Map<Long, WorkOrderStatusGroupData.Name> groupStatus = ConfigData.getMobileStatusGroups();

        Envelope env = new Envelope();
        Envelope tmp = new Envelope();

        LogUtils.d("  Iterating over child work orders: " + childWorkOrders.size());
        // For inspection-type parent work orders, every child whose related item type is not
        // "GeoServices" is placed on one shared asset geometry. That geometry belongs to the asset
        // under the first key of childWorkOrders.
        boolean isCityworksInspection = CityworksConfig.getWorkOrderTypeSource(workOrder.getWorkOrderTypeId())
            == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION;


        MapGeometry assetGeometry = null;
        if (isCityworksInspection && !assets.isEmpty() && !childWorkOrders.isEmpty()) {
          String assetURL = "";
          for (String url : childWorkOrders.keys()) {
            assetURL = url;
            break;
          }

          assetGeometry = assets.get(assetURL).getGeometry();
        }
        // unity work orders on assets
        Map<String, Long> assetChildWorkOrderMap = new HashMap<>();
        List<AssetListItem> assetListItems =
            BaseFormHelper.getAssetListItems(childWorkOrders.values(), State.getInstance().getCurrentModuleId());

        for (AssetListItem ali : assetListItems) {
          if (DomainItemListFilter.matches(ali, filterChildConfig)) {

            MapGeometry geometry = ali.getGeometry();

            if (isCityworksInspection && assetGeometry != null && !ali.getDomainItem().getRelatedItemType().equals("GeoServices")) {
              geometry = assetGeometry;
            }

            FxMapGeometry projectedGeometry =
                (FxMapGeometry) FxMapUtils.getInstance().project(geometry, spatialReference);
            if (projectedGeometry == null) {
              LogUtils.e("Cannot project " + geometry + " to spatial reference " + spatialReference.toString());
            } else {

              // tmp is overwritten by each queryEnvelope, and env keeps growing to the union of
              // every drawn child and asset geometry.
              projectedGeometry.getGeometry().queryEnvelope(tmp);
              env.merge(tmp);

              Map<String, Object> attributes = new HashMap<>();


              // The status group comes from the mobile status groups by status id. For a parent
              // inspection it comes from the inspection status instead. MOBILE_NOT_STARTED is used
              // when neither gives a group.
              WorkOrderStatusGroupData.Name statusGroup = groupStatus.get(ali.getWorkOrderStatusId());
              DomainItem assetDomainItem = DomainItem.findById(ali.getId());

              //if there is a parent inspection
              if (CommonUtil.isParentCityworksInspection(assetDomainItem)) {
                //get the inspection status
                String inspectionStatus = InspectionsDomainItemUtil.getParentInspectionStatus(assetDomainItem);
                //get the status group
                statusGroup = InspectionsDomainItemUtil.getCityworksInspectionStatusGroup(inspectionStatus);
              }

              if (statusGroup == null) {
                statusGroup = WorkOrderStatusGroupData.Name.MOBILE_NOT_STARTED;
              }

              attributes.put("workOrderStatusGroup", statusGroup.getName());

              Graphic graphic = new Graphic(projectedGeometry.getNativeGeometry(), attributes);
              // Z-index 10 keeps child graphics above the asset outlines, which use 5 for lines
              // and 0 for polygons within this overlay.
              graphic.setZIndex(10);
              baseMapViewController.childWorkOrderLayer.getGraphics().add(graphic);

              childWorkOrderGraphicIdMap.put(ali.getId(), baseMapViewController.childWorkOrderLayer.getGraphics().indexOf(graphic));
              assetChildWorkOrderMap.put(ali.getAssetUrl(), ali.getId());
            }
          }
        }

        LogUtils.d("  Iterating over assets: " + assets.size());
        Set set = assets.entrySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
          Map.Entry<String, FeatureListItem> me = (Map.Entry<String, FeatureListItem>) iterator.next();
          String assetKey = me.getKey();
          FeatureListItem item = me.getValue();
          if (assetChildWorkOrderMap.containsKey(assetKey)) {
            MapGeometry geometry = item.getGeometry();

            FxMapGeometry projectedGeometry =
                (FxMapGeometry) FxMapUtils.getInstance().project(geometry, spatialReference);
            if (projectedGeometry == null) {
              LogUtils.e("Cannot project " + geometry + " to spatial reference " + spatialReference.toString());
            } else {

              // The envelope grows before the geometry type is checked, so point assets widen the
              // returned extent even though they get no outline graphic.
              projectedGeometry.getGeometry().queryEnvelope(tmp);
              env.merge(tmp);

              Symbol symbol = null;
              int zIndex = -1;
              switch (projectedGeometry.getGeometry().getType()) {
                case Line:
                case Polyline:
                  symbol = BaseMapViewController.CHILD_WORK_ORDER_LINE_SYMBOL;
                  zIndex = 5;
                  break;
                case Envelope:
                case Polygon:
                  symbol = BaseMapViewController.CHILD_WORK_ORDER_POLYGON_SYMBOL;
                  zIndex = 0;
                  break;
                default:
                  break;
              }

              // line and polygon assets get an outline graphic, recorded against the child work order id
              if (symbol != null) {

                Graphic graphic = new Graphic(projectedGeometry.getNativeGeometry(), symbol);
                graphic.setZIndex(zIndex);

                long childId = -1;
                // The outline's lookup uses the item's feature URL rather than the map key. If
                // that URL is not in the map, the outline is still added, but its index is
                // recorded under -1.
                if (assetChildWorkOrderMap.containsKey(item.getFeatureUrl())) {
                  childId = assetChildWorkOrderMap.get(item.getFeatureUrl());
                } else {
                  LogUtils.e("Failed to find child work order for asset: " + item.getFeatureUrl());
                }
                //add the graphic on the overlay
                baseMapViewController.childWorkOrderLayer.getGraphics().add(graphic);
                int graphicInd = baseMapViewController.childWorkOrderLayer.getGraphics().indexOf(graphic);
                childWorkOrderExtraGraphicIdMap.put(childId, graphicInd);


              }
            }
          }
        }
        LogUtils.d("  Iterating over graphics complete.");
        // The extent is returned in the controller's current spatial reference. It stays an empty
        // envelope when every projection failed.
        return MapGeometry.create(env, spatialReference);
      } else {
        LogUtils.d("addChildWorkOrderGraphics complete.");
      }
    } else {
      LogUtils.w("addChildWorkOrderGraphics not executing because it does not look like map is fully initialized (probably processing sticky event on load before map fully initialized).");
    }
    return null;
  }

  /**
   * Must run after addWorkOrderGraphics, because only forms whose work order id is in
   * filteredWorkOrderIds are drawn. The form overlays are looked up by map layer id, not by
   * MapLayer.
   */
  public void addFormGraphics() {
    com.esri.arcgisruntime.geometry.SpatialReference spatialReference = null;
    if (baseMapViewController.getCurrentSpatialReference() != null) {
      spatialReference = com.esri.arcgisruntime.geometry.SpatialReference.create(
          baseMapViewController.getCurrentSpatialReference().getID());
    }
    MapGeometry mapBoundary = getFullExtent();

    if (baseMapViewController.formLayers != null) {

      for (GraphicsOverlay fl : baseMapViewController.formLayers.values()) {
        fl.getGraphics().clear();
      }

      // Adds the child ids of the already-filtered work orders, so forms attached to child work
      // orders pass the filter too.
      filteredWorkOrderIds.addAll(DomainItem.findChildIds(new ArrayList<Long>(filteredWorkOrderIds)));

      Collection<FormListItem> forms = formListItems == null ? new ArrayList<FormListItem>() : formListItems;

      for (FormListItem feli : forms) {
        if (filteredWorkOrderIds.contains(feli.getWorkOrderId())) {

          MapLayer ml = feli.getFeatureInfo().getMapLayer();
          long mapLayerId = ml.getId();
          GraphicsOverlay fl = baseMapViewController.formLayers.get(mapLayerId);

          if (fl == null) {
            LogUtils.e("No form layer on map for map layer "
                + ml,
                ml.getId().longValue() != InspectionConfigurations.getInspectionMapLayerId() ? new Exception().fillInStackTrace() : null);
            continue;
          }
          MapGeometry geometry = feli.getGeometry();

          FxMapGeometry projectedGeometry =
              (FxMapGeometry) FxMapUtils.getInstance().project(geometry, FxWktUtils.convert(spatialReference));
          if (projectedGeometry == null) {
            LogUtils.e("Cannot project " + geometry + " to spatial reference " + spatialReference);
          } else if (mapBoundary == null
              || GeometryEngine.contains(((FxMapGeometry) mapBoundary).getNativeGeometry(), projectedGeometry.getNativeGeometry())) {
            Map<String, Object> attributes = feli.getDisplayAttributes();

            Graphic graphic = new Graphic(projectedGeometry.getNativeGeometry(), attributes);
            // Unlike work order graphics, no graphic-index map is kept for forms.
            fl.getGraphics().add(graphic);

          }
        }
      }
    }
  }

  public void loadFormAssets(Map<String, AssetSummary> formAssetData) {
    // The assets are stored on the controller even when null. The index map is recreated only when
    // there is something to load.
    baseMapViewController.formAssets = formAssetData;
    LogUtils.i("Found assets to show: " + (baseMapViewController.formAssets == null ? null
        : baseMapViewController.formAssets.size()));
    if (baseMapViewController.formAssets != null) {
      baseMapViewController.formAssetsGraphicIdMap = new HashMap<String, Integer>();
      loadItems(baseMapViewController.formAssetsGraphicIdMap, baseMapViewController.formAssets.values(), true, false, null);
    }
  }

  /**
   * The highlight overlay and its index map are reset on every call, so passing null just clears
   * the current highlights.
   */
  public void showWorkOrderForms(List<FormListItem> highlightForms, boolean setExtent, FeatureListItem item) {
    baseMapViewController.workOrderFormsGraphicIdMap = new HashMap<String, Integer>();

    baseMapViewController.workOrderFormsLayer.getGraphics().clear();

    if (highlightForms != null) {
      loadItems(baseMapViewController.workOrderFormsGraphicIdMap, highlightForms, setExtent, true, item);
    }

  }

  /**
   * The geometry is not projected here, so it must already be in the map's spatial reference.
   * Lines and polygons get the selection symbols. Any other type gets a graphic with no symbol.
   * The graphic's index in the chosen overlay is recorded under foundFeature's key.
   */
  public void addToGraphicsLayer(MapGeometry geometry, boolean formGraphicsLayer, Map<String, Integer> graphicIdMap,
                                 ILocateable foundFeature) {
    GraphicsOverlay graphicsLayer = null;

    Graphic graphic;
    FxMapGeometry projectedGeometry = (FxMapGeometry) geometry;

    //add geometry to corresponding layerGraphics
    switch (geometry.getGeometry().getType()) {
      case Line:
      case Polyline:
        graphic = new Graphic(projectedGeometry.getNativeGeometry(), BaseMapViewController.LINE_SELECTION_SYMBOL);
        break;
      case Envelope:
      case Polygon:
        graphic = new Graphic(projectedGeometry.getNativeGeometry(), BaseMapViewController.POLYGON_SELECTION_SYMBOL);
        break;
      default:
        graphic = new Graphic(projectedGeometry.getNativeGeometry());
        break;
    }

    if (formGraphicsLayer) {
      graphicsLayer = baseMapViewController.workOrderFormsLayer;
    } else {
      graphicsLayer = baseMapViewController.formAssetsLayer;
    }

    graphicsLayer.getGraphics().add(graphic);
    graphicIdMap.put(foundFeature.getKey(), graphicsLayer.getGraphics().indexOf(graphic));

  }

  /**
   * As a side effect, when layers are not yet loaded, it sets reApplyMapState on the controller.
   */
  public boolean isMapLayersLoaded() {
    if (!baseMapViewController.isMapLayersLoaded()) {
      baseMapViewController.reApplyMapState = true;
    }
    return baseMapViewController.isMapLayersLoaded();
  }

  /**
   * Adds a selection graphic without clearing earlier ones, then pans to the location. The
   * unprojected location is passed to zoomToGeometry, which projects it again.
   */
  public void highlightAddressLocation(MapGeometry displayLocation) {
    if (displayLocation != null) {
      FxMapGeometry geometry = (FxMapGeometry) displayLocation;

      FxMapGeometry projectedGeometry =
          (FxMapGeometry) FxMapUtils.getInstance().project(geometry, baseMapViewController.getCurrentSpatialReference());

      Graphic graphic = new Graphic(projectedGeometry.getNativeGeometry(), BaseMapViewController.FEATURE_SELECTION_SYMBOL);
      baseMapViewController.selectionLayer.getGraphics().add(graphic);
      //zoom to clicked item
      zoomToGeometry(displayLocation, false, true, true);
    }
  }

  /**
   * Rebuilds the set from the work order and form layer selections. A layer id present in both
   * appears once.
   */
  public void configureSelectedMapLayerIds() {
    baseMapViewController.selectedMapLayerIds = new HashSet<Long>();

    if (baseMapViewController.workOrderLayers != null) {
      for (MapLayerSelection workOrderLayer : baseMapViewController.workOrderMapLayers) {
        baseMapViewController.selectedMapLayerIds.add(workOrderLayer.getMapLayer().getId());
      }
    }

    if (baseMapViewController.formMapLayers != null) {
      for (MapLayerSelection formLayer : baseMapViewController.formMapLayers) {
        baseMapViewController.selectedMapLayerIds.add(formLayer.getMapLayer().getId());
      }
    }
  }

  protected SpatialReference getMapSpatialReference() {
    return baseMapViewController.getCurrentSpatialReference();
  }

  /**
   * Returns null when the map view or its visible area is not available yet.
   */
  protected MapGeometry getVisibleArea() {
    if (baseMapViewController.mapView != null) {
      Geometry geo = baseMapViewController.mapView.getVisibleArea();
      if (geo != null)
        return new FxMapGeometry(geo);
    }
    return null;
  }

  /**
   * In a domain-item context with the compass visible, returns at once and leaves the current
   * selection as it was. Otherwise the selection is cleared first. The dialog is shown only for
   * empty results when notification is asked for. Every other case, including empty results
   * without notification, replaces the selection and shows the results view.
   */
  public void loadIdentifyResults(List<FeatureListItem> results, boolean skipList, boolean notifyUserAboutNoResults,
                                   boolean defaultSelected, boolean showEmptyResultHierarchyView) {

    // if current map state is domain item context and compass is visible
    // do not load identify results
    if (getMapState().isDomainItemContext()
        && getMapState().isCompassVisible()) {
      return;
    }

    if (baseMapViewController.selectedFeatures != null) {
      baseMapViewController.selectedFeatures.clear();
    }

    if (results.isEmpty() && notifyUserAboutNoResults) {
      String title = Platform.getInstance().getString(R.string.er_map_query_no_results_title);
      String msg = Platform.getInstance().getString(R.string.er_map_query_no_results);

      BaseUiUtils.getInstance().show(new DialogArgs(title, msg).setError(true));

    } else {
      //if results only contain one item, go straight to detailview only when it comes from the map.
      if (results.size() == 1 && baseMapViewController.skipListForSingleResult && skipList) {
        //reset geometry so we don't reselect it
        baseMapViewController.lastIdentifyGeometry = null;

        if (getMapState().isDomainItemContext()
            && results.get(0) instanceof DomainItemListItem) {
          skipList = false;
        }
      }

      State.getInstance().setSearchType(null);
      if (baseMapViewController.selectedFeatures == null) {
        baseMapViewController.selectedFeatures = new ArrayList<FeatureListItem>();
      }

      baseMapViewController.selectedFeatures.addAll(results);
      boolean isDomainItemContext = getMapState().isDomainItemContext();

      baseMapViewController.showSearchResultsView(skipList, showEmptyResultHierarchyView,
          isDomainItemContext);
    }
  }

  public Collection<DomainItem> getChildWorkordersForAsset(String assetRestUrl) {
    // Guava's Multimap.get returns an empty collection for an unknown URL. So callers get an empty
    // collection rather than null, whether or not child work orders are loaded.
    return childWorkOrders == null ? new ArrayList<DomainItem>() : childWorkOrders.get(assetRestUrl);
  }

  public void startMapQueryTask(MapGeometry selectionGeometry, double currentScale, SpatialReference sr, ArrayList<FeatureListItem> allResults, boolean skipList, long moduleId, Map onlineLayersForSearch, boolean notifyUserAboutResults) {
    // Only layers the controller can currently identify are searched.
    Multimap<MapLayer, GeodatabaseTableWrapper> familyToGeodatabaseMap = getGeodatabaseFeatureTableMap(true);
    com.esri.arcgisruntime.geometry.SpatialReference spatialReference =
        com.esri.arcgisruntime.geometry.SpatialReference.create(sr.getID());
    try {
      FxMapQueryAsyncTask mapQueryTask = new FxMapQueryAsyncTask(
          selectionGeometry,
          familyToGeodatabaseMap,
          currentScale,
          spatialReference,
          allResults,
          skipList,
          State.getInstance().getCurrentModuleId(),
          onlineLayersForSearch,
          notifyUserAboutResults,
          true);

      mapQueryTask.start();
    } catch (TaskCreateException e) {
      // If the task cannot be created, the failure is only logged and no query results are
      // delivered.
      LogUtils.e("Error starting task: " + e.getMessage(), e);
    }
  }

  /**
   * LinkedListMultimap keeps insertion order and allows several tables under one MapLayer. Only
   * GeodatabaseFeatureTable instances are wrapped; any other table type is logged and left out.
   */
  private Multimap<MapLayer, GeodatabaseTableWrapper> getGeodatabaseFeatureTableMap(boolean onlyUseLayersVisibleOnMap) {
    Multimap<MapLayer, GeodatabaseTableWrapper> featureTables = LinkedListMultimap.create();
    Set<MapLayerSelection> selectedAssetMapLayerSelection = getTablesForSearch(assetLayers.keySet());

    for (MapLayerSelection fml : selectedAssetMapLayerSelection) {
      Collection<FeatureLayer> layers = assetLayers.get(fml);
      for (FeatureLayer analyticTable : layers) {
        if (!onlyUseLayersVisibleOnMap || baseMapViewController.canIdentifyFeature(analyticTable)) {
          FeatureTable ft = analyticTable.getFeatureTable();
          if (ft instanceof GeodatabaseFeatureTable) {
            GeodatabaseFeatureTable gft = (GeodatabaseFeatureTable) ft;
            featureTables.put(fml.getMapLayer(), new FxGeodatabaseTableWrapper(gft));
          } else {
            LogUtils.e("Cannot query feature table of unexpected type " + ft.getClass().getName());
          }
        }
      }
    }

    return featureTables;
  }

  /**
   * Matches in-memory items against the given geometry, projecting each item into that geometry's
   * spatial reference first. Work orders, child work orders and forms are appended in that order.
   */
  public ArrayList<FeatureListItem> identifyLocalFeatures(MapGeometry geometry) {
    ArrayList<FeatureListItem> localResults = new ArrayList<FeatureListItem>();
    SpatialReference sr = geometry.getSpatialReference();

    GraphicsOverlay layer = null;
    if (!baseMapViewController.workOrderLayers.isEmpty()) {
      layer = baseMapViewController.workOrderLayers.values().iterator().next();
    } else {
      LogUtils.e("workOrderLayers should never be empty.");
    }

    for (DomainItemListItem item : domainItemListItems) {
      FilterConfig filterConfig = FilterConfigCache.getParentFilterConfig(ConfigData.getWorkOrderType(item.getWorkOrderTypeId()).getDomainItemClassificationId());
      // The first work order overlay decides, through canIdentifyFeature, whether any work order
      // can be identified. Each item must also pass its classification's filter.
      if (baseMapViewController.canIdentifyFeature(layer) && DomainItemListFilter.matches(item, filterConfig)) {
        MapGeometry itemGeometry = item.getGeometry();
        MapGeometry mapGeometry = BaseMapUtils.getInstance().project(itemGeometry, sr);
        if (mapGeometry != null
            && BaseMapUtils.getInstance().anyInteraction(geometry, mapGeometry)) {
          localResults.add(item);
        }
      }
    }
    //identify child workorder graphics on asset click
    if (baseMapViewController.childWorkOrderLayer.isVisible()
        && childWorkOrders != null) {
      List<DomainItem> validAssets = new ArrayList<>();
      for (DomainItem assetList : childWorkOrders.values()) {
        if (FxMapUtils.getInstance().anyInteraction(geometry, assetList.getGeometry())) {
          validAssets.add(assetList);
        }
      }

      localResults.addAll(BaseFormHelper.getAssetListItems(validAssets, State.getInstance().getCurrentModuleId()));
    }

    if (LogUtils.isLoggable(Log.DEBUG)) {
      LogUtils.d("Local query identified " + localResults.size() + "/" + domainItemListItems.size() + " work order(s)");
    }

    // Forms count only when identifiable and when their work order passed the last
    // addWorkOrderGraphics filter.
    for (FormListItem item : formListItems) {
      if (baseMapViewController.canIdentifyFeature(item) && filteredWorkOrderIds.contains(item.getWorkOrderId())) {
        MapGeometry itemGeometry = item.getGeometry();
        MapGeometry projectedGeometry = BaseMapUtils.getInstance().project(itemGeometry, sr);
        if (projectedGeometry != null
            && BaseMapUtils.getInstance().anyInteraction(geometry, projectedGeometry)) {
          localResults.add(item);
        }
      }
    }
    if (LogUtils.isLoggable(Log.DEBUG)) {
      // The count here still includes the work orders and children matched above.
      LogUtils.d("Local query identified " + localResults.size() + "/" + formListItems.size() + " form(s)");
    }
    return localResults;
  }

  /**
   * Returns only child work orders that touch the geometry and match filterChildConfig. Their
   * geometries go to anyInteraction without projection. If the child overlay is hidden or there
   * are no children, the result is empty.
   */
  public List<FeatureListItem> identifyChildDomainItems(MapGeometry geometry) {
    List<FeatureListItem> localResults = new ArrayList<>();
    SpatialReference sr = geometry.getSpatialReference();

    boolean workOrderLayers = false;
    GraphicsOverlay layer = null;
    if (!baseMapViewController.workOrderLayers.isEmpty()) {
      layer = baseMapViewController.workOrderLayers.values().iterator().next();

      workOrderLayers = layer.isVisible();
    } else {
      LogUtils.e("workOrderLayers should never be empty.");
    }

    //identify child workorder graphics on asset click
    if (baseMapViewController.childWorkOrderLayer.isVisible()
        && childWorkOrders != null) {
      List<AssetListItem> validAssets = new ArrayList<AssetListItem>();
      List<AssetListItem> assetListItems =
          BaseFormHelper.getAssetListItems(childWorkOrders.values(), State.getInstance().getCurrentModuleId());
      for (AssetListItem assetList : assetListItems) {
        if (FxMapUtils.getInstance().anyInteraction(geometry, assetList.getGeometry())
            && DomainItemListFilter.matches(assetList, filterChildConfig)) {

          validAssets.add(assetList);

        }
      }

      localResults.addAll(validAssets);
    }

    if (LogUtils.isLoggable(Log.DEBUG)) {
      LogUtils.d("Local query identified " + localResults.size() + "/" + domainItemListItems.size() + " work order(s)");
    }

    return localResults;
  }

  public void highlightOnMap(FeatureListItem currentLocateFeature, boolean zoomToFeature) {
    baseMapViewController.highlightFeatureOnMap(currentLocateFeature, zoomToFeature);
  }

  public void zoomToGeometry(MapGeometry geometry, boolean zoomToFeatureOnly, boolean centreOnMapIfOutside,
                              boolean panOnly){
    // Calls geometry.toString(), so geometry must not be null.
    LogUtils.i("zoomToGeometry: " + geometry.toString());
    if (baseMapViewController == null || baseMapViewController.mapView == null || baseMapViewController.mapView.getVisibleArea() == null) {
      LogUtils.w("Cannot zoom to point with no MapView");
      // Without a map view or visible area, the request is kept in pendingZoomToGeometry. A call
      // that reaches the map clears it.
      pendingZoomToGeometry = new MapManager.ZoomToGeometry(geometry, zoomToFeatureOnly, centreOnMapIfOutside, panOnly);

    } else {
      pendingZoomToGeometry = null;

      com.esri.arcgisruntime.geometry.SpatialReference spatialReference =
          com.esri.arcgisruntime.geometry.SpatialReference.create(baseMapViewController.getCurrentSpatialReference().getID());
      MapGeometry basemapExtent = getFullExtent();

      FxMapGeometry projectedGeometry =
          (FxMapGeometry) FxMapUtils.getInstance().project(geometry, FxWktUtils.convert(spatialReference));
      // Pan-only reduces the geometry to its centre point, so it takes the point path below and
      // keeps the current scale where possible.
      if (panOnly && projectedGeometry != null) {
        projectedGeometry = new FxMapGeometry(projectedGeometry.getNativeCentre());
      }

      double maxScale = BaseMapUtils.getSafeMaxScale(getMaxScale() != null ? getMaxScale() : 0.0);
      //centre on work order feature
      if (projectedGeometry == null || projectedGeometry.getNativeGeometry().getGeometryType() == GeometryType.POINT) {

        // A point outside the basemap extent is still shown if it lies inside the controller's max
        // extent. If it is outside both, or projection failed, the method returns without moving
        // the map.
        if (projectedGeometry == null
            || basemapExtent != null
            && !GeometryEngine.contains(
            ((FxMapGeometry) basemapExtent).getNativeGeometry(),
            projectedGeometry.getNativeGeometry())) {

          LogUtils.e("Geometry " + geometry + "(projected to "
              + projectedGeometry + ") lies outside basemap boundary");
          MapGeometry mapBoundry = baseMapViewController.getMaxExtent();

          if (projectedGeometry == null
              || mapBoundry != null
              && !GeometryEngine.contains(
              ((FxMapGeometry) mapBoundry).getNativeGeometry(),
              projectedGeometry.getNativeGeometry())) {
            return;
          }
        }

        Point gePoint = (Point) projectedGeometry.getNativeGeometry();
        Polygon visibleArea = baseMapViewController.mapView.getVisibleArea();
        // check for null visible area as this can trigger a null pointer in FxWktUtils.convert.
        boolean isCurrentlyVisible = isValid(visibleArea) &&
            isCurrentlyVisible(FxWktUtils.convert(visibleArea), projectedGeometry);

        // Map scale is a denominator, so a larger value means further out. For example, with
        // maxScale 1000 and map scale 5000, 1000 < 5000, so the map animates in to 1:1000 over one
        // second. A visible point at 1:800 is only recentred.
        if (!isCurrentlyVisible || maxScale < baseMapViewController.mapView.getMapScale()) {
          baseMapViewController.mapView.setViewpointAsync(new Viewpoint(gePoint, maxScale), 1f,
              AnimationCurve.EASE_IN_OUT_SINE);
        } else {
          baseMapViewController.mapView.setViewpointCenterAsync(gePoint);
        }
      } else {
        Polygon visibleArea = baseMapViewController.mapView.getVisibleArea();
        boolean isCurrentlyVisible = isValid(visibleArea) &&
            isCurrentlyVisible(FxWktUtils.convert(visibleArea), projectedGeometry, true);

        Geometry esriGeometry = projectedGeometry.getNativeGeometry();
        if (!isCurrentlyVisible || maxScale < baseMapViewController.mapView.getMapScale()) {
          // The temporary max scale stops the fit-to-geometry zoom, which pads the geometry by 30,
          // from going closer than maxScale for small features.
          baseMapViewController.mapView.getMap().setMaxScale(maxScale);
          ListenableFuture<Boolean> future =
              baseMapViewController.mapView.setViewpointGeometryAsync(esriGeometry, 30d);
          future.addDoneListener(new Runnable() {
            public void run() {
              //Remove max scale restriction after zoom to animation is done
              baseMapViewController.mapView.getMap().setMaxScale(1);
            }
          });
        } else {
          baseMapViewController.mapView.setViewpointCenterAsync(esriGeometry.getExtent().getCenter());
        }
      }
    }
  }

  /**
   * Checks that the polygon is non-null and non-empty, has at least one part, and that its first
   * part and first point are not empty. Only the first part is examined. Any exception during the
   * checks is logged and treated as invalid.
   */
  public boolean isValid(com.esri.arcgisruntime.geometry.Polygon polygon) {
    try {
      boolean valid = polygon != null && !polygon.isEmpty();

      if (valid) {
        valid = polygon.getParts().isEmpty() == false;
        if (valid) {
          ImmutablePart part = polygon.getParts().get(0);
          valid = part.isEmpty() == false;
          if (valid) {
            valid = part.getPoint(0).isEmpty() == false;
          }
        }
      }

      return valid;
    } catch (Exception e) {
      LogUtils.w("Failed to check if geometry was valid: " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * Only logs; this class shows no progress UI.
   */
  public void showProgress(String msg) {
    LogUtils.i("FxMapManager.showProgress()");
  }

  public void hideProgress() {
    LogUtils.i("FxMapManager.hideProgress()");
  }

  /**
   * Priority 10 runs this before lower-priority subscribers. Cancelling delivery stops the event
   * from reaching them.
   */
  @Subscribe(priority = 10)
  public void onWorkOrderTypeSelected(WorkOrderTypeSelectedEvent event) {

    // cancel any future posting of this event.
    EventBus.getDefault().cancelEventDelivery(event);

    // set the current classification id according to the selected work order type being selected.
    WorkOrderTypeData wot = ConfigData.getWorkOrderType(event.getWorkOrderTypeId());

    // The classification is changed only when it differs from the current one.
    if (!wot.getDomainItemClassificationId().equals(State.getInstance().getCurrentClassificationId())) {
      State.getInstance().setCurrentClassificationId(wot.getDomainItemClassificationId());
    }

    // Stays null when the map state has no data items, which is different from an empty list when
    // none are selected.
    List<FeatureListItem> items = null;

    if (mapState.getDataItems() != null) {

      items = new ArrayList<>();
      for (DataItem item : mapState.getDataItems()) {
        if (item instanceof CellItem && item.isItemSelected()) {
          items.add(((CellItem) item).getFeatureListItem());
        }
      }
    }

    workOrderTypeSelected(event.getWorkOrderTypeId(), items);
  }

  @Override
  @Subscribe(priority = 5)
  public void onConfirm(DialogConfirmEvent confirmEvent) {
    // Only the vehicle-not-set-up dialog is handled here. Every other tag goes to the base
    // handler.
    switch (confirmEvent.getTag()) {

      case "DIALOG_TAG_VEHICLE_NOT_SETUP":
        BaseUiUtils.getInstance().showVehicleCrewForm();
        break;
      default:
        super.onConfirm(confirmEvent);
        break;
    }
  }

  /**
   * A sticky subscription also receives the last posted event when it registers. Only create-new
   * events are removed and acted on; others stay sticky.
   */
  @Subscribe(sticky = true)
  public void onChildWorkOrdersSelectedEvent(ChildWorkOrdersSelectedEvent event) {

    if (event.isCreateNewWorkOrder()) {
      // remove the sticky event so it is not delivered again.
      EventBus.getDefault().removeStickyEvent(event);

      long woTypeId = event.getWorkOrderTypeId();

      showNewWorkOrderScreen(woTypeId);
    }
  }

  @Override
  public void onLocateMapFeatureEvent(LocateMapFeatureEvent event) {
    super.onLocateMapFeatureEvent(event);

    LogUtils.i("FxMapManager.onLocateMapFeatureEvent: " + event);

    // pop compass view
    if (event.getMapState().isCompassVisible()) {
      if (Navigator.visibleScreen() instanceof ShowMapScreen) {
        ShowMapScreen mapScreen = (ShowMapScreen) Navigator.visibleScreen();
        mapScreen.toggleCompassView(event.getMapState().isCompassVisible());
      }
    }
  }

  /**
   * Opens the detail screen with a form manager in create mode for the given work order type.
   */
  private void showNewWorkOrderScreen(long woTypeId) {
    FxFormManager formManager = new FxFormManager();
    formManager.setDomainItemTypeId(woTypeId);
    formManager.setCreate(true);

    AssetDetailScreen assetDetailScreen = new AssetDetailScreen(formManager);
    Navigator.push(assetDetailScreen);
  }

  @Override
  public void hideCompass() {
    // The base state is cleared first, then the compass view is closed if the map screen is on
    // top.
    super.hideCompass();
    // pop the compass view
    if (Navigator.visibleScreen() instanceof ShowMapScreen) {
      ShowMapScreen mapScreen = (ShowMapScreen) Navigator.visibleScreen();
      mapScreen.toggleCompassView(false);
    }
  }
}
