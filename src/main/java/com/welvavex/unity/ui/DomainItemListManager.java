/*
 * Loads, counts and styles domain items for the classification currently held in State, and keeps
 * a selected query id per classification plus a set of checked item ids. A load starts in
 * loadWorkOrders, which runs on a background thread, holds a per-instance lock, calls the static
 * loadDomainItems and hands the result to the subclass through postLoadWorkOrders.
 * downloadWorkActivitiesForQuery syncs whichever Cityworks type the current classification is and
 * then posts a completion event on the default EventBus. getClassificationCounts builds one count
 * per classification of the current module, and the static helpers turn priorities and avatars
 * into display text and colour.
 */
package com.welvavex.unity.ui;

import com.welvavex.common.Platform;
import com.welvavex.common.util.Color;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.AppCounts;
import com.welvavex.unity.DomainItemClassificationCounts;
import com.welvavex.unity.DomainItemCounts;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.inspections.InspectionSync;
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestSync;
import com.welvavex.unity.cityworks.workorders.WorkOrderSync;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemListFilter;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.json.config.formdefinition.CardAvatar;
import com.welvavex.unity.json.config.formdefinition.FilterConfig;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.forms.DomainValue;
import com.welvavex.unity.ui.ios.QueryDownloadCompleteEvent;
import com.welvavex.unity.util.Tuple;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public abstract class DomainItemListManager {
	
    public static final String ARG_NAV_REMAINING_STOP_IDS = "ARG_NAV_REMAINING_STOP_IDS";
    
	/**
	 * Ids of checked items, kept in insertion order; loadDomainItems edits this set in place,
	 * either pruning it or replacing its contents.
	 */
	protected LinkedHashSet<Long> checkedItemIds = new LinkedHashSet<Long>();
	/**
	 * Held for a whole load so that two background loads on the same instance cannot change
	 * checkedItemIds at the same time; it does not span instances.
	 */
	private final Object FILTER_PARAMETERS_LOCK = new Object();
	/**
	 * Set in the constructor only when the current classification id resolves; otherwise it stays
	 * null. Loads read the id from State, not from this field.
	 */
	private Long classificationId;

	
	/**
	 * Returns null when no query has been chosen for the current classification.
	 */
	public static Integer getSelectedQueryId() {
		return queryIdMap.get(State.getInstance().getCurrentClassificationId());
	}

	public static void setSelectedQueryId(Integer queryId) {
		queryIdMap.put(State.getInstance().getCurrentClassificationId(), queryId);
	}
	
	/**
	 * Drops the selection for every classification, not just the current one.
	 */
	public static void resetSelectedQuery() {
		queryIdMap.clear();
	}

    public DomainItemListManager() {

    	DomainItemClassification dic = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
    
    	if (dic != null) {
			classificationId = dic.getId();
		}
	}

	/**
	 * Returns -1 when the current classification id resolves to no classification.
	 */
	public long getFormDefinitionId() {
		DomainItemClassification dic = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
    	if (dic != null) {
    		return dic.getFormDefinition();
		}
    	return -1;
	}
	
	public Long getClassificationId() {
		return classificationId;
	}

	public void setClassificationId(Long classificationId) {
		this.classificationId = classificationId;
	}
	
	//Selected query id per classification
	private static final Map<Long, Integer> queryIdMap = new HashMap<Long, Integer>();

	/**
	 * A null remainingStopIds keeps only the checked ids that are still among the loaded items; a
	 * non-null list replaces the checked ids outright.
	 */
	public void loadWorkOrders(final ArrayList<Long> remainingStopIds) {

		Platform.getInstance().background(() -> {

            synchronized (FILTER_PARAMETERS_LOCK) {

                List<DomainItemListItem> domainItems = loadDomainItems(State.getInstance().getCurrentClassificationId(), remainingStopIds, checkedItemIds, queryIdMap.get(State.getInstance().getCurrentClassificationId()));
                // With no selected query the subclass receives -1, while loadDomainItems above
                // receives null.
                Integer qId = queryIdMap.get(State.getInstance().getCurrentClassificationId()) == null ? -1 : queryIdMap.get(State.getInstance().getCurrentClassificationId());
				LogUtils.d("Showing Other Apps Work Order Indicator: " + State.getInstance().showOtherAppsWorkOrderIndicator());
                postLoadWorkOrders(domainItems, qId);
            }
        });
	}

	/**
	 * The classification checks run in order and the first match picks the sync; a classification
	 * matching none downloads nothing.
	 */
	public void downloadWorkActivitiesForQuery(final Integer downloadQueryId) {
		Platform.getInstance().background(() -> {
			int entriesDownloadedCount = 0;

			DomainItemClassification dic = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());

			if (dic != null && dic.isCityworksInspectionClassification()) {
				LogUtils.i("Syncing Inspections for queryId " + downloadQueryId);
				entriesDownloadedCount = InspectionSync.INSTANCE.syncInspectionForQueryIdAsync(downloadQueryId);
				LogUtils.i("Syncing Inspections for queryId " + downloadQueryId + " complete");
			} else if (dic != null && dic.isCityworksWorkOrderClassification()) {
				LogUtils.i("Syncing workorders for queryId " + downloadQueryId);
				entriesDownloadedCount = WorkOrderSync.INSTANCE.syncWorkorderForQueryIdAsync(downloadQueryId);
				LogUtils.i("Syncing workorders for queryId " + downloadQueryId + " complete");
			} else if (dic != null && dic.isCityworksServiceRequestClassification()) {
				LogUtils.i("Syncing ServiceRequest for queryId " + downloadQueryId);
				entriesDownloadedCount = ServiceRequestSync.INSTANCE.syncSRForQueryIdAsync(downloadQueryId);
				LogUtils.i("Syncing ServiceRequest for queryId " + downloadQueryId + " complete");
			}

			// Posted even when there is no classification or it matches no Cityworks type, in
			// which case the count is 0.
			EventBus.getDefault().post(new QueryDownloadCompleteEvent(downloadQueryId, entriesDownloadedCount));
		});
	}
	
	/**
	 * Passes a fresh empty list as remainingStopIds, so only that throwaway list is cleared and no
	 * caller's checked set changes. The query id is the one selected for the current
	 * classification, not for the classificationId argument.
	 */
	public static List<DomainItemListItem> loadDomainItems(Long classificationId) {
		return loadDomainItems(classificationId, new ArrayList<Long>(), new ArrayList<Long>(), queryIdMap.get(State.getInstance().getCurrentClassificationId()));
	}
	
	/**
	 * Returns an empty list when the current user is not in ConfigData. A supervisor passes an
	 * empty user id list and any other user passes only their own id.
	 */
	public static List<DomainItemListItem> loadDomainItems(Long classificationId, Collection<Long> remainingStopIds, Collection<Long> checkedItemIds, Integer cityworksQueryId){
        UserData user = ConfigData.users.get(State.getInstance().getCurrentUserId());

        if (user == null) {
			return new ArrayList<>();
		}

        List<Long> userIds = new ArrayList<Long>();
        if (user.isSupervisor()) {
            userIds = new ArrayList<Long>();
        } else {
            userIds.add(user.getId());
        }
        List<DomainItemListItem> result = DomainItem.getWorkOrders(userIds, State.getInstance().getCurrentModuleId(), classificationId, cityworksQueryId);
        
        ArrayList<Long> workOrderIds = new ArrayList<Long>();
        for (DomainItemListItem workOrder : result) {
			workOrderIds.add(workOrder.getId());
		}
        
        // Example: checked {5, 7} and loaded ids [5, 9] with remainingStopIds null leaves {5}.
        // With remainingStopIds [3] the set becomes {3}, whatever was loaded.
        if (remainingStopIds == null) {
			for (Iterator<Long> it = checkedItemIds.iterator(); it.hasNext();) {
				Long id = it.next();
				if (!workOrderIds.contains(id)) {
					it.remove();
				}
			}
		} else {
			checkedItemIds.clear();
			checkedItemIds.addAll(remainingStopIds);
		}
        return result;
	}
	
	
	/**
	 * A null priority gives "-" with a null colour. A colour string that fails to parse is logged
	 * and leaves the colour null, and the third tuple slot is always null.
	 */
	public static Tuple<String, Integer, Void> getPriorityTextAndColor(DomainValue priority) {
		String priorityText;
		Integer priorityColor = null;

		if (priority != null) {
			priorityText = priority.getDescription();
			if (priority.getCategoryValue() != null) {
				try {
					priorityColor = Color.parseColor(priority.getCategoryValue().getColour());
				} catch(Exception ex) {
					LogUtils.e("Unable to parse colour form categoryValue: " + priority.getCategoryValue().getId() + " colour string: [" + priority.getCategoryValue().getColour() + "] " + ex.getMessage(), ex);
				}
			}
		} else {
			priorityText = "-";
		}

		return new Tuple<String, Integer, Void>(priorityText, priorityColor, null);
	}

	/**
	 * A category colour wins over colorMap. Both maps are keyed by the property id as a string. A
	 * missing text or a missing or unparsable colour falls back to "-" and gray.
	 */
	public static Tuple<String, Integer, Void> getAvatarTextAndColor(DomainItem domainItem, CardAvatar avatar) {
		String text = null;
		Integer color = null;

		DomainValue property = domainItem.getProperty(avatar.getColumnName());
		if (property != null) {
			text = avatar.getValueMap().get(String.valueOf(property.getId()));
			Map<String, String> colorMap = avatar.getColorMap();
			// A category value with an unparsable colour goes straight to the catch, so colorMap
			// is not tried as a second source.
			try {
				if (property.getCategoryValue() != null) {
					color = Color.parseColor(property.getCategoryValue().getColour());
				} else if (colorMap != null) {
					String colorString = colorMap.get(String.valueOf(property.getId()));
					if (colorString != null) {
						color = Color.parseColor(colorString);
					}
				}
			} catch (Exception e) {
				LogUtils.e("Unable to parse avatar colour for property: " + property.getId() + " " + e.getMessage());
			}
		}

		// Text is also null when the property is missing or valueMap has no entry for its id.
		if (text == null) {
			text = "-";
		}
		if (color == null) {
			color = Color.parseColor("#B3B3B3"); //default gray
		}

		return new Tuple<>(text, color, null);
	}

	/**
	 * Called on the background thread while FILTER_PARAMETERS_LOCK is held, with qId set to -1
	 * when no query is selected.
	 */
	protected abstract void postLoadWorkOrders(List<DomainItemListItem> workOrders, Integer qId);
	
	/**
	 * Returns an empty map when State has no app counts. Otherwise each classification gets, in
	 * order of preference, the filtered count cached in State, a count computed by
	 * calculateFilteredCount, or the app count for its type.
	 */
	public static Map<Long, Integer> getClassificationCounts() {
		LinkedHashMap<Long, Integer> classificationFilteredCounts = new LinkedHashMap<>();
		Map<Long, DomainItemClassification> classificationTuple = DomainItemClassification.getByModuleId(State.getInstance().getCurrentModuleId());
		List<DomainItemClassification> classifications = new ArrayList<>(classificationTuple.values());
		AppCounts appCounts = State.getInstance().getAppCounts();
		if (appCounts != null) {

		    DomainItemClassificationCounts classificationCounts = appCounts.getCountsByClassification(State.getInstance().getCurrentModuleId());

		    for (int i = 0; i < classifications.size(); i++) {
                DomainItemClassification dic = classifications.get(i);
                int filterCount;
                Integer classificationCount = State.getInstance().getFilteredCount(dic.getId());
                if (classificationCount != null) {
                    filterCount = classificationCount;
                } else {
                    // Computing this loads every item of the classification, so it is the costly
                    // path, taken only when State has no cached count.
                    int calculatedCount = DomainItemListManager.calculateFilteredCount(dic.getId());
                    if (calculatedCount != -1) {
                        filterCount = calculatedCount;
                    } else {
                        // The type checks run in order and the first match picks the count; a
                        // classification of no listed type uses the total.
                        DomainItemCounts className = classificationCounts.getClassificationCount(dic.getId());
                        if (dic.isTelogSiteClassification())
                            filterCount = className.getTelogSiteCount();
                        else if (dic.isLeakAlertClassification())
                            filterCount = className.getLeakAlertCount();
                        else if (dic.isTelogRTUClassification())
                            filterCount = className.getTelogRTUCount();
                        else if (dic.isCityworksInspectionClassification())
                            filterCount = className.getCityworksInspectionCount();
                        else if (dic.isCityworksWorkOrderClassification()) {
                            filterCount = className.getCityworksWorkOrderCount();
                        }
                        else if (dic.isCityworksServiceRequestClassification())
                            filterCount = className.getCityworksServiceRequestCount();
                        else
                            filterCount = className.getTotalCount();
                    }
                }
                classificationFilteredCounts.put(dic.getId(), filterCount);
            }
        }
        return classificationFilteredCounts;
    }

	/**
	 * Returns -1 when the parent filter config is reset, which makes getClassificationCounts fall
	 * back to app counts. Otherwise it returns how many loaded items match the filter, for example
	 * 3 of 10.
	 */
	public static int calculateFilteredCount(long classificationId) {
		Collection<DomainItemListItem> domainItemListItems = loadDomainItems(classificationId);
		FilterConfig filterConfig = FilterConfigCache.getParentFilterConfig(classificationId);
		// The items are loaded before this check, so a reset filter still costs one full load.
		if (filterConfig.isReset()) {
			return -1; // Avoid iterating through all items if filters are reset.
		}
		int count = 0;
		for (DomainItemListItem item : domainItemListItems) {
			if (DomainItemListFilter.matches(item, filterConfig)) {
				count++;
			}
		}

		return count;
	}
}
