/*
 * Switches the current module held in State and keeps the full module list along with the visible
 * subset filtered by Telog rules. When the target module needs a sync first, the switch is refused
 * and either a sync dialog is shown or a full sync is queued, with pendingAppId remembering the
 * module. After EventBus registration in setInstance, onSyncCompleteEvent relaunches that pending
 * module on the foreground thread once a sync succeeds. Confirming the dialog tagged
 * TAG_TRIGGER_SYNC starts a manual sync through onConfirmGenericDialog.
 */
package com.welvavex.unity.ui;

import com.welvavex.common.Platform;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.SyncCompleteEvent;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.db.config.ModuleWorkOrderTypeData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.model.config.UnityConfigSync;
import com.welvavex.unity.ws.SyncInProgressException;
import com.welvavex.unity.ws.SyncManager;
import com.welvavex.unity.ws.SyncService;
import com.welvavex.unity.ws.SyncServiceKt;
import com.welvavex.unity.ws.SyncTaskCheck;
import com.welvavex.unity.ws.TelogSyncTaskCheck;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class AppChooserManager {
	public static final String TAG_CONFIRM_EXIT = "TAG_CONFIRM_EXIT";
	public static final String TAG_LOCKED_APP = "TAG_LOCKED_APP";
	public static final String TAG_DIC_DENIED_APP = "TAG_DIC_DENIED";
	private static final String TAG_TRIGGER_SYNC = "TAG_TRIGGER_SYNC";
	/**
	 * Null until setInstance is called; getInstance returns whatever instance was set last.
	 */
	private static AppChooserManager instance;
    private List<Module> modules;
    private List<Module> visibleModules;
    /**
     * Id of a module waiting for a sync before it can open, or null when none is waiting.
     */
    private Long pendingAppId;
	
	public static AppChooserManager getInstance() {
		return instance;
	}
	
	public static void setInstance(AppChooserManager instance) {
		AppChooserManager.instance = instance;
        
		if (!EventBus.getDefault().isRegistered(instance)) {
            EventBus.getDefault().register(instance);
        }
	}
 
    /**
     * Clearing pendingAppId first means a later sync completion does not relaunch this module
     * again, unless appSelected sets it once more because another sync is still required.
     */
    public boolean launchApp(final long appId, final Long classificationId, final Long userId) {
        pendingAppId = null;
        return appSelected(appId, classificationId);
    }
    
	public boolean appSelected(final Module module) {
		// Cache clearing is paused while the switch runs and resumed afterwards, whether the
		// switch succeeds, is refused or is deferred.
		FilterConfigCache.setPauseClearCache(true);
		boolean result;
		
		if (module != null) {
			long appId = module.getId();
			result = appSelected(appId);
			if (result)
				FilterConfigCache.applyDefaults();
		} else {
			// A null module selects id -1 (no module); on success all filter configs are cleared
			// instead of defaults being applied.
			result = appSelected(-1l);
			if (result)
				FilterConfigCache.clearAllFilterConfigs();
		}
		
		FilterConfigCache.setPauseClearCache(false);
		return result;
	}

	public boolean appSelected(long appId) {
        return appSelected(appId, null);
	}
	
    /**
     * An explicit classificationId wins, then the app's default classification, and otherwise the
     * current classification becomes null.
     */
    private void updateClassificationId(final Long classificationId, long appId) {
        if (classificationId != null) {
            State.getInstance().setCurrentClassificationId(classificationId);
        } else {
            final DomainItemClassification ic = DomainItemClassification.getDefaultForApp(appId);
            if (ic != null) {
                State.getInstance().setCurrentClassificationId(ic.getId());
            } else {
                State.getInstance().setCurrentClassificationId(null);
            }
        }
	}
    
    /**
     * Handles the case where a classification, a module or both are clicked in compact app chooser 
     * @param appId
     * @param classificationId
     * @return true if module is selected. false otherwise
     */
    public boolean appSelected(long appId, Long classificationId) {
		// When appId equals the current module, no sync checks run and only the classification may
		// change.
		long currentAppId = State.getInstance().getCurrentModuleId();
		boolean result = true;

		if (appId != currentAppId) {
			 final long userId = State.getInstance().getCurrentUserId(); 

			 SyncTaskCheck.SyncTaskCheckResult syncTaskCheckRes = TelogSyncTaskCheck.INSTANCE.canSync(userId, appId);
			 
			// This branch always returns false: no network, unsynced data (a dialog is shown), or
			// a sync is queued and the switch is deferred.
			if (syncTaskCheckRes.getSyncRequired()) {
				//Check if the network is available
				if (!BaseNetworkUtils.getInstance().isNetworkOk(false, true))
	              return false;
				//Check to make sure there is no pending data.
				boolean hasUnsyncedData = TelogSyncTaskCheck.INSTANCE.hasDataPendingSync();
				
				if (hasUnsyncedData) {
					// Confirming this dialog reaches onConfirmGenericDialog through its tag.
					BaseUiUtils.getInstance().show(new DialogArgs<String>(R.string.sync_required_title, R.string.sync_required_body).setTag(TAG_TRIGGER_SYNC).setCancelable(true)
		                  .setOkButtonText(R.string.trigger_sync));
					return false;
				}
				
				//This application requires a sync before we can switch to it.
				//clear the last subtenant during sync, this will force a queue of all sync tasks, then trigger a full subtenant sync
				pendingAppId = appId;
				//Clear the module ID so that submenus dont get loaded.
				State.getInstance().setCurrentModuleId(-1L);
				//Clear the last synced sub-tenant.
				UnityConfigSync.updateLastSyncSubTenant(null);
				// Stores -1 when the check result has no subtenant.
				PrefUtils.getInstance().setLongPref(State.Prefs.pk_login_subtenant.name(), syncTaskCheckRes.getSubTenant() == null ? -1 : syncTaskCheckRes.getSubTenant());	
	            try {
	              // If a sync is already running, only a warning is logged; pendingAppId and the
	              // cleared module id are left as they are.
	              SyncManager.getInstance().syncSafeOperation(true, () -> {
	        	    SyncServiceKt.instance.queueSyncTasks(userId, false, SyncService.SyncTaskSet.TELOG_FULL, appId);
	            	return null;
	            });
	          } catch (@SuppressWarnings("unused") SyncInProgressException e) {
				LogUtils.w("Sync in progress, not allowing sub-tenant related sync.");
	          }
			    return false;
			}

			// Immediate switch: the pending id is dropped and cached config and filtered counts
			// are reset before the new module id is set.
			pendingAppId = null;
			ConfigData.clearCache();//Free up some of the memory and/or reset the config data so that only current data gets loaded.
			State.getInstance().clearFilteredCount();
			State.getInstance().setCurrentModuleId(appId);
			updateClassificationId(classificationId, appId);
			LinkedHashMap<Long, DomainItemClassification> classifications = DomainItemClassification.getByModuleId(appId);
			//load the filter configs of each classification of the application
			if (classifications != null) {
				for (DomainItemClassification classification : classifications.values()) {
					FilterConfigCache.getParentFilterConfig(classification.getId());
				}
			}
		} else {
			// The helper returns false when either id is null, so a null classificationId always
			// reruns updateClassificationId, which then picks the app default.
			if (!longNotNullAndEqual(classificationId, State.getInstance().getCurrentClassificationId())) {
				updateClassificationId(classificationId, appId);
			}
		}
		
		return result;
    }
    
    @Subscribe
    public void onConfirmGenericDialog(DialogConfirmEvent event) {
    	// Only a Confirm on the sync dialog acts; without network it does nothing, and an already
    	// running sync is ignored.
    	if ( TAG_TRIGGER_SYNC.equals(event.getTag()) && event.getType() == DialogEvent.Type.Confirm) {
    		if (BaseNetworkUtils.getInstance().isNetworkOk(false, true)) {
    			try {
    				SyncManager.getInstance().manualSync();
    			} catch (@SuppressWarnings("unused") SyncInProgressException e) {
    				//Ignore, a sync is already running
    			} 
    		}
    	}
    	
    }
    
    @Subscribe
    public void onSyncCompleteEvent(SyncCompleteEvent syncCompleteEvent) {
    	// After a failed sync pendingAppId stays set, so the next successful sync launches it.
    	if (!syncCompleteEvent.getSyncResult().isError()) {
    		Long appId = getInstance().getPendingAppId();  
        	if (appId != null ){
                final long userId = State.getInstance().getCurrentUserId(); 
	          // The launch runs on the foreground thread; a user id of -1 is passed as null.
	          Platform.getInstance().foreground(() -> {
	            //Launch the pending application on the UI thread.
         		getInstance().launchApp(appId, null, userId== -1 ? null : userId);
	          });
        	}    		
    	}
    }
    
    /**
     * Example: (5, 5) gives true; (null, null) and (5, null) give false.
     */
    private static boolean longNotNullAndEqual(Long l1, Long l2) {
    	return ((l1 != null) && (l2 != null) && (l1.longValue() == l2.longValue()));
    }

	public static void confirmExitNotification() {
        BaseUiUtils.getInstance().show(new DialogArgs<String>(R.string.exit_dialog_title, R.string.exit_dialog_message).setTag(TAG_CONFIRM_EXIT).setCancelable(true)
            .setCancelButtonText(Platform.getInstance().getString(R.string.exit_dialog_no))
            .setOkButtonText(Platform.getInstance().getString(R.string.exit_dialog_yes)));		
	}
	
	/**
	 * visibleModules is rebuilt on every call; a null list leaves it empty while getModules
	 * returns null.
	 */
	public void setModules(List<Module> modules) {
		this.modules = modules;
		this.visibleModules = new ArrayList<>();
		if (modules != null) {
			for (Module module : modules) {
				if (module.isVisible() && shouldShowModule(module)) {
					this.visibleModules.add(module);
				}
			}
		}
	}

    /**
     * A module is hidden if any of its classifications is a Telog site classification and Telog
     * modules are not to be shown to the current user; a module with no classifications is shown.
     */
    public static boolean shouldShowModule(Module module) {
        final LinkedHashMap<Long, DomainItemClassification> classifications = DomainItemClassification.getByModuleId(module.getId());
        for (DomainItemClassification classification : classifications.values()) {
        	if (classification.isTelogSiteClassification()
        			&& !ConfigData.shouldShowTelogModules(State.getInstance().getCurrentUserId())) {
        		return false;
        	}
        }
        return true;
    }
	
	public List<Module> getModules() {
		return this.modules;
	}

	/**
	 * True when any classification of the module has the short code named CWI.
	 */
	public static boolean hasCityworksClassification(long currentModuleId) {
		final LinkedHashMap<Long, DomainItemClassification> classifications = DomainItemClassification.getByModuleId(currentModuleId);
		for (DomainItemClassification classification : classifications.values()) {
			if (classification.getShortCode().equals(DomainItemClassification.ShortCodes.CWI.name()))
				return true;
		}
		
		return false;
	}
	
	public List<Module> getVisibleModules() {
		return visibleModules;
	}
	
	/**
	 * Returns the module id only when the work order type's classification belongs to that module,
	 * and null otherwise.
	 */
	public static Long getApplication(WorkOrderTypeData wotype) {
		long moduleId = wotype.getApplicationId();
		// Without a direct application id, look it up from the work order type's modules
		if (moduleId <= 0) {
			final List<ModuleWorkOrderTypeData> modules = ConfigData.queryWorkOrderTypeModules(false, wotype.getId());
			if (modules == null || modules.isEmpty()) {
				LogUtils.e("Unable to find application for work order type: "+wotype.getId()+": "+wotype.getDescription());
			} else {
				// Only the first linked module is used.
				moduleId = modules.get(0).getModuleId();
			}
		}
			
		// If no module was found, moduleId keeps its value of zero or below, and the lookup
		// continues with that id.
		Map<Long, DomainItemClassification> classifications = DomainItemClassification.getByModuleId(moduleId);
		if (classifications != null) {
			for (DomainItemClassification classification : classifications.values()) {
				if (wotype.getDomainItemClassificationId().equals(classification.getId())) {
					return moduleId;
				}
			}				
		}
		
		return null;
	}

	public Long getPendingAppId() {
		return pendingAppId;
	}
}
