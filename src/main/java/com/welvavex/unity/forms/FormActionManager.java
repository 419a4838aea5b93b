/*
 * Drives workflow actions for a work order or child asset screen. It builds the list of actions
 * offered for an item's type and status. When the user picks one, it checks child status groups
 * and existing drafts, runs any before-scripts through BaseFormHelper, and handles the script
 * results and dialog replies that arrive over EventBus. It then resolves an assignee and either
 * opens a form or writes the new status. State for the chain in progress lives in
 * postRunScriptChainParams and pendingAction; postSelectUser, onSaved and onCancelled clear it.
 * Dialog replies are matched by tag and by the FeatureDetail stored in their extras, so a subclass
 * can ignore events for other items through shouldProcessEventForId.
 */
package com.welvavex.unity.forms;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.ChildWorkOrdersUpdatedEvent;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.WorkOrdersUpdatedEvent;
import com.welvavex.unity.cityworks.common.ActivitySyncStatus;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.workorders.WorkOrdersDomainItemUtil;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureDetailItem;
import com.welvavex.unity.data.FormDefinitionListItem;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.ActionGroupData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.GlobalParameterData;
import com.welvavex.unity.db.config.UserData;
import com.welvavex.unity.db.config.WorkOrderStatusGroupData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.forms.events.UserSelectedEvent;
import com.welvavex.unity.json.config.UserGroup;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.config.Script;
import com.welvavex.unity.model.config.ScriptChain;
import com.welvavex.unity.script.json.OnAttributeChangedScriptResult;
import com.welvavex.unity.script.json.scriptchain.Action;
import com.welvavex.unity.script.json.scriptchain.Prompt;
import com.welvavex.unity.script.json.scriptchain.Result;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.DialogCancelEvent;
import com.welvavex.unity.ui.DialogConfirmEvent;
import com.welvavex.unity.ui.DialogEvent;
import com.welvavex.unity.ui.DialogNeutralEvent;
import com.welvavex.unity.ui.RTUActionManager;
import com.welvavex.unity.util.UserIdHelper;
import com.welvavex.unity.ws.SyncInProgressException;
import com.welvavex.unity.ws.SyncManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class FormActionManager<T> extends BaseAttributesManager<T> implements FormActionManagerDelegate
{
	/**
	 * Tag for dialogs built from a script prompt; the confirm, cancel and neutral handlers route
	 * on it.
	 */
	private static final String TAG_SCRIPT = "TAG_SCRIPT";
	/**
	 * Tag for the dialog shown when the work order already has a draft; confirm edits the draft
	 * and neutral discards it and continues.
	 */
	private static final String TAG_WORKFLOW_ACTION_DRAFT_EXISTS = "WORKFLOW_ACTION_DRAFT_EXISTS";
	/**
	 * Bundle key under which the FeatureDetail is stored in dialog extras; shouldProcessEvent
	 * reads it back to decide whether this instance owns the reply.
	 */
	private static final String EVENT_FEATURE_DETAIL = "EVENT_FEATURE_DETAIL";
	/**
	 * Users reachable through the chosen action's user groups, built in postRunScriptChain and
	 * read again in onUserSelected.
	 */
	private Set<UserData> assignableUsers;
	/**
	 * Assignee of the item when postRunScriptChain ran; null when the item has no assignee or the
	 * user id is not found.
	 */
	private UserData currentAssignedUser;
	/**
	 * Arguments of the action chain in progress, null when none is running; set before scripts run
	 * so later callbacks can resume the chain.
	 */
	protected PostRunScriptChainParams postRunScriptChainParams;
	/**
	 * Action the user picked; onSaved falls back to its toStatusId when a save reports no status.
	 */
	protected ActionData pendingAction;
	/**
	 * Set to the value passed to updateAssetStatus and reset to false by each
	 * loadWorkflowMenuItems call; that method's close check reads its own parameter of the same
	 * name, not this field.
	 */
	public boolean closeIfNoActions;
	
	
	public FormActionManager()
	{
		this(null);
	}
	
	public FormActionManager(T screen)
	{
		super(screen);
	}
	
	public abstract void finish();
	public abstract void reloadFeature();

	/**
	 * Sort order used for status 75 by makeWorkFlowActionsComparator, matched against each
	 * action's action type.
	 */
	private final ArrayList<String> RTUInstalledActions = new ArrayList<String>(
			Arrays.asList(
			"TAMPER A CALL",
			"UNINSTALL",
			"ENABLE DORMANT MODE",
			"UPDATE BATTERY REPLACEMENT DATE",
			"LIVE RTU READINGS"
			));
	
	/**
	 * Sort order used for status 76, matched the same way as RTUInstalledActions.
	 */
	private final ArrayList<String> RTUAvailableActions = new ArrayList<String>(
			Arrays.asList(
			"INSTALL",
			"TAMPER A CALL",
			"ENABLE DORMANT MODE",
			"UPDATE BATTERY REPLACEMENT DATE",
			"LIVE RTU READINGS"
			));
	
	/**
	 * Returns the workflow actions for a work order or asset id, or an empty list when readOnly is
	 * false, the item is not found or the type is neither. When the resulting list is empty and
	 * the closeIfNoActions argument is true, finish() is called before returning.
	 */
	public List<BaseOverFlowTextItem> loadWorkflowMenuItems(long featureId, FeatureDetailItem.FeatureDetailType featureType, boolean closeIfNoActions, boolean readOnly)
	{
		LogUtils.d("loadWorkflowMenuItems");
		
		List<BaseOverFlowTextItem> overflowListItems = new ArrayList<BaseOverFlowTextItem>();	
		if (readOnly)
		{ 
			long workOrderTypeId;
			long workOrderStatusId;
			if (featureType == FeatureDetailItem.FeatureDetailType.WORK_ORDER)
			{
				long workOrderId = featureId;
				// A missing work order returns the empty list before any action lookup.
				DomainItem workOrder = WorkData.queryWorkOrder(workOrderId);
				if (workOrder == null)
				{
					return overflowListItems;
				}
					
				workOrderTypeId = workOrder.getWorkOrderTypeId();
				workOrderStatusId = workOrder.getWorkOrderStatusId();
			}
			else if (featureType == FeatureDetailItem.FeatureDetailType.ASSET)
			{
				long assetId = featureId;
				DomainItem asset = WorkData.queryAsset(assetId);
				if (asset == null)
				{
					return overflowListItems;
				}
				
				workOrderTypeId = asset.getWorkOrderTypeId();
				workOrderStatusId = asset.getWorkOrderStatusId();
			}
			else
			{
				String msg = "Unknown feature type";
				if (LogUtils.isLoggable(Log.DEBUG)) { LogUtils.d(msg); }
				return overflowListItems;
			}
			
			// Uses the private overload so the feature id reaches customizeRTUWorkflowActions,
			// which needs it to hide the dormant action.
			overflowListItems = getActions(workOrderTypeId, workOrderStatusId, featureId);
		}
		else
		{
			return overflowListItems;
		}
	
		LogUtils.d("Checking if we should close child work order screen: actions.isEmpty() "
				+ overflowListItems.isEmpty() + " closeIfNoActions: " + closeIfNoActions);
		if(overflowListItems.isEmpty() && closeIfNoActions) {
			LogUtils.i("Closing work order screen as there are no more actions and 'closeIfNoActions' flag is set");
			finish();
		}
		// Reset on every load that gets this far, so a flag raised by updateAssetStatus does not
		// carry over to later loads.
		this.closeIfNoActions = false;
		return overflowListItems;
	}

	/**
	 * Overload without a feature id, so RTU dormant-mode filtering is skipped. workOrderStatusId
	 * is unboxed on the call, so it must not be null or a NullPointerException is thrown.
	 */
	public List<BaseOverFlowTextItem> getActions(long workOrderTypeId, Long workOrderStatusId)
	{
		return getActions(workOrderTypeId, workOrderStatusId, null);
	}
	
	/**
	 * Filters the configured actions for the type and status and wraps each kept action in an
	 * overflow item. Actions without a description, without a target status (outside RTU and
	 * Cityworks inspection cases) or outside group id 2 are dropped, and RTU types are then
	 * customized.
	 */
	private List<BaseOverFlowTextItem> getActions(long workOrderTypeId, long workOrderStatusId, Long featureId) {
		// RTU-sourced types are offered only to RTU managers; when the current user is not in
		// ConfigData.users the check is skipped and actions are still listed.
		boolean isRTU = ConfigData.getWorkOrderTypeSource(workOrderTypeId).equals(BaseDomainItem.DomainItemSource.TELOG_RTU);
		if(isRTU){
			UserData user = ConfigData.users.get(State.getInstance().getCurrentUserId());
			if(user != null && !user.isRTUManager()){
				return new ArrayList<BaseOverFlowTextItem>();
			}
		}
		// LinkedList suits the removal by index and the sort that customizeRTUWorkflowActions may
		// apply.
		List<BaseOverFlowTextItem> overflowListItems = new LinkedList<BaseOverFlowTextItem>();
		List<ActionData> actions = ConfigData.getActionsByWorkOrderTypeIdAndWorkOrderStatusId(workOrderTypeId,
					workOrderStatusId);
		
		if (LogUtils.isLoggable(Log.DEBUG))
		{
			LogUtils.d("Loading " + actions.size() + " workflow action(s) for status " + workOrderStatusId);
		}
		for (ActionData action : actions)
		{
			long actionId = action.getId();
			String description = action.getDescription();
			if (TextUtils.isEmpty(description))
			{
				LogUtils.e("Ignoring action " + action + " with no description");
				continue;
			}
			long toStatusId = action.getToStatusId();
			DomainItemClassification currentClassification = DomainItemClassification.domainItemClassificationCache
					.get(State.getInstance()
							.getCurrentClassificationId());
			boolean isCityworksInspection = currentClassification != null
					&& currentClassification.isCityworksInspectionClassification();
			boolean isTelogRtuOrCityworks = ConfigData.getWorkOrderTypeSource(workOrderTypeId).equals(
					BaseDomainItem.DomainItemSource.TELOG_RTU)
					|| isCityworksInspection;
			// A toStatusId of -1 marks an action with no target status. It is kept only when the
			// type is RTU-sourced or the current classification is a Cityworks inspection;
			// otherwise it is skipped.
			if (toStatusId == -1L && (!isTelogRtuOrCityworks))
			{
				LogUtils.e("Ignoring action " + action + " with no toStatus");
				continue;
			}

			List<ActionGroupData> actionGroups = ConfigData.actionGroups.get(actionId);
			Set<Long> groupIds = new HashSet<Long>();
			for (ActionGroupData actionGroup : actionGroups)
			{
				long groupId = actionGroup.getGroupId();
				groupIds.add(groupId);
			}
			// Only actions whose groups include id 2 are kept. For example, groups {1, 3} skip the
			// action, while {2, 5} keep it.
			if (!groupIds.contains(2L))
			{
				if (LogUtils.isLoggable(Log.DEBUG))
				{
					LogUtils.d("Ignoring action " + action + " which is not field relevant");
				}
				continue;
			}
			BaseOverFlowTextItem overFlowTextItem = new BaseOverFlowTextItem();
			overFlowTextItem.action = action;
			overFlowTextItem.setText(description);
			overflowListItems.add(overFlowTextItem);
		}

		// RTU types get the dormant filter and fixed ordering applied to the list built above.
		if (ConfigData.getWorkOrderTypeSource(workOrderTypeId) == BaseDomainItem.DomainItemSource.TELOG_RTU)
		{
			customizeRTUWorkflowActions(overflowListItems, workOrderStatusId, featureId);
		}
		
		return overflowListItems;
	}
	
	/**
	 * Mutates the list in place. It removes the first enable-dormant action when the item is
	 * already dormant or has dormant mode enabled, then applies a fixed order for statuses 75 and
	 * 76 unless action ordering is switched on by a global parameter.
	 */
	private void customizeRTUWorkflowActions(List<BaseOverFlowTextItem> overFlowTextItems, Long workOrderStatusId, Long featureId)
	{
		if(featureId != null){
			DomainItem workOrderItem = DomainItem.findById(featureId);
			if (workOrderItem != null)
			{
				// Missing values count as false, and a present value must be a Boolean or the cast
				// throws.
				boolean isDormant = workOrderItem.getValues().get("isDormant") != null ? (boolean)workOrderItem.getValues().get("isDormant") : false;
				boolean enableDormantMode = workOrderItem.getValues().get("enableDormantMode") != null ? (boolean)workOrderItem.getValues().get("enableDormantMode") : false;
				
				boolean isHideDormantAction = (isDormant || enableDormantMode);
				int indexOfDormantAction = -1;

				if (isHideDormantAction)
				{
					for (BaseOverFlowTextItem item : overFlowTextItems)
					{
						if (item.action.getActionType().equals(
								RTUActionManager.getACTION_ENABLE_DORMANT()))
						{
							indexOfDormantAction = overFlowTextItems.indexOf(item);
							break;
						}
					}
					if(indexOfDormantAction != -1){
						overFlowTextItems.remove(indexOfDormantAction);
					}
				}
			}
		}
		
		GlobalParameterData globalParameterData = ConfigData.getGlobalParameter(false, null,
				"ENABLE_ACTION_ORDERING");
		// The sort runs when the parameter is absent, has no value, or is anything but "true" in
		// any letter case. For example, "TRUE" lowercases to "true" and keeps the configured
		// order.
		if (globalParameterData == null
				|| globalParameterData.getVal() == null
				|| !Boolean.parseBoolean(globalParameterData.getVal().toLowerCase()))
		{
			if (workOrderStatusId == 75L)
			{
				Collections.sort(overFlowTextItems, makeWorkFlowActionsComparator(RTUInstalledActions));
			}
			else if (workOrderStatusId == 76L)
			{
				Collections.sort(overFlowTextItems, makeWorkFlowActionsComparator(RTUAvailableActions));
			}
		}
	}
	
	/**
	 * Orders items by the index of their action type in orderedActions. For example, with
	 * RTUInstalledActions, "UNINSTALL" (1) against "TAMPER A CALL" (0) gives 1 so tamper comes
	 * first. Types missing from the list get index -1 and sort ahead of listed ones, and
	 * Collections.sort keeps ties in their original order.
	 */
	private static Comparator<BaseOverFlowTextItem> makeWorkFlowActionsComparator(final ArrayList<String> orderedActions)
	{
		return (action1, action2) -> orderedActions.indexOf(action1.action.getActionType())
					- orderedActions.indexOf(action2.action.getActionType());
	}
	
	/**
	 * Entry point when the user taps an action. For a DomainItemDetail it first blocks the action
	 * if a child is outside the required status groups, then diverts to a dialog if a draft
	 * exists. Otherwise it records the action as pending and continues the workflow.
	 */
	public void onActionClick(ActionData action, FeatureDetail featureDetail)
	{
		if (featureDetail instanceof DomainItemDetail)
		{
			List<ActionGroupData> requiredChildStatusGroups = ConfigData.actionRequiredChildStatusGroups.get(action
					.getId());
			if (requiredChildStatusGroups != null && !requiredChildStatusGroups.isEmpty())
			{
				// With no children the required-group rule is not enforced.
				List<DomainItem> assets = DomainItem.findChildren(featureDetail.getId());
				if (!assets.isEmpty())
				{
					boolean assetGroupsOk = true;

					Set<Long> checkedWorkOrderStatusIds = new HashSet<Long>();
					for (DomainItem asset : assets)
					{
						long workOrderStatusId = asset.getWorkOrderStatusId();
						// Each distinct child status is checked once, and classification children
						// that WorkData rejects as invalid are skipped.
						if (checkedWorkOrderStatusIds.contains(workOrderStatusId)
								|| (asset.getRelatedItemType().contains("Classification") && !WorkData
										.isValidChildDomainItem(asset)))
						{
							continue;
						}
						Map<WorkOrderStatusGroupData.Name, WorkOrderStatusGroupData> childWorkOrderStatusGroups = ConfigData.workOrderStatusGroups
								.get(workOrderStatusId);

						boolean foundMatchingGroup = false;
						for (ActionGroupData requiredStatusGroup : requiredChildStatusGroups)
						{
							WorkOrderStatusGroupData.Name requiredGroup = WorkOrderStatusGroupData.Name
									.fromId((int) requiredStatusGroup.getGroupId());
							// A child passes when its status belongs to at least one required
							// group. The lookup assumes every child status has an entry in
							// workOrderStatusGroups.
							if (childWorkOrderStatusGroups.containsKey(requiredGroup))
							{
								foundMatchingGroup = true;
								break;
							}
						}

						if (!foundMatchingGroup)
						{
							assetGroupsOk = false;
							break;
						}
						checkedWorkOrderStatusIds.add(workOrderStatusId);
					}

					// Shows an error and stops without touching pendingAction, so no action is
					// left waiting.
					if (!assetGroupsOk)
					{
						LogUtils.w("At least one of "
								+ assets.size()
								+ " asset(s) is not in the required status group "
								+ " for work order action "
								+ action);
						String title = Platform.getInstance().getString(R.string.er_asset_group_workflow_title);
						String message = Platform.getInstance().getString(R.string.er_asset_group_workflow);
						BaseUiUtils.getInstance().show(new DialogArgs<Void>(title, message).setError(true));
						return;
					}
					else
					{
						LogUtils.i("Verified "
								+ assets.size()
								+ " asset(s) are in the required status groups "
								+ " for work order action "
								+ action);
					}
				}
				else
				{
					LogUtils.i("Work order has no assets, ignoring required status groups for work order action "
							+ action);
				}
			}
			else
			{
				if (LogUtils.isLoggable(Log.DEBUG))
				{
					LogUtils.d("No asset verification required for work order action " + action);
				}
			}

			DomainItem draft = WorkData
					.queryWorkOrder(featureDetail.getId(), null, BaseDomainItem.Status.DRAFT);
			// The action is stashed in pendingAction and the feature in the extras so the neutral
			// handler can delete the draft and resume with the same action.
			if (draft != null)
			{
				DomainItemDetail domainItemDetail = ((DomainItemDetail) featureDetail);
				WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(domainItemDetail
						.getWorkOrderTypeId());
				
				DialogArgs<Void> dialogArgs = new DialogArgs<Void>()
					.setTitle(R.string.edit_draft_title)
					.setMessage(Platform.getInstance().getString(R.string.workflow_action_draft_exists,
								workOrderTypeData.getDescription(),
								action.getDescription()))
					.setOkButtonText(R.string.edit_draft_button)
					.setMiddleButtonText(R.string.cancel_discard_save_discard_button)
					.setCancelable(true)
					.setTag(TAG_WORKFLOW_ACTION_DRAFT_EXISTS)
					.setExtras(new Bundle());
				
				dialogArgs.getExtras().putSerializable(EVENT_FEATURE_DETAIL, featureDetail);
				pendingAction = action;
				BaseUiUtils.getInstance().show(dialogArgs);
				return;
			}
		}

		// Non work-order features, such as AssetDetail, skip both the child check and the draft
		// check.
		pendingAction = action;
		workflowActionPostCheckForDraft(action, featureDetail);
	}
	
	/**
	 * Resolves the parent work order id, using the relationship parent for an asset, and loads the
	 * action's script chain. If any script runs before, the chain goes through BaseFormHelper and
	 * resumes later through the callbacks. Otherwise postRunScriptChain is called directly.
	 * assetId stays 0 for a work order.
	 */
	private void workflowActionPostCheckForDraft(ActionData action, FeatureDetail featureDetail)
	{
		ArrayList<FormDefinitionData> formDefinitions = null;
		long workOrderId;
		long assetId = 0;

		if (featureDetail instanceof DomainItemDetail)
		{
			workOrderId = featureDetail.getId();
			DomainItem workOrder = WorkData.queryWorkOrder(workOrderId);
			if (workOrder == null)
			{
				return;
			}
		}
		else if (featureDetail instanceof AssetDetail)
		{
			assetId = featureDetail.getId();

			Long parentId = DomainItemRelationship.getParentId(assetId);
			if (parentId == null)
			{
				LogUtils.e("Failed to find parent domain item for child: " + assetId);
				return;
			}
			workOrderId = parentId.longValue();
		}
		else
		{
			String msg = "Feature type " + featureDetail + " does not have a workflow";
			if (LogUtils.isLoggable(Log.DEBUG))
			{
				LogUtils.d(msg);
			}
			return;
		}
		// Cleared here; launchAction or postSelectUser set it again once the chain actually opens
		// a form.
		setPendingAction(null);

		ScriptChain scriptChain = action.getScriptChain();

		if (scriptChain != null && scriptChain.isShallow())
		{
			// A shallow chain lacks its scripts, so it is reloaded in full before counting.
			scriptChain = ScriptChain.deepLoad(scriptChain.getId());
		}

		int executeScriptCount = 0;

		if (scriptChain != null)
		{
			for (Script script : scriptChain.getScripts())
			{
				if (script.isExecuteBefore())
				{
					executeScriptCount++;
				}
			}
		}

		if (formDefinitions == null || formDefinitions.isEmpty())
		{
			// Form definitions come from the forms configured for the action id.
			formDefinitions = ConfigData.actionFormDefinitions.get(action.getId());
		}

		if (executeScriptCount > 0)
		{
			LogUtils.i("Found scripts to execute: " + "action:  " + action.getDescription() + " script count: "
					+ executeScriptCount);
			// Stored before the chain runs so launchAction and postRunScriptChain(FormExtras) can
			// resume with these arguments once scripts finish.
			postRunScriptChainParams = new PostRunScriptChainParams(action, formDefinitions, workOrderId,
					action.getToStatusId(), assetId, featureDetail, null);
			BaseFormHelper.getInstance().runScriptChain(workOrderId, assetId, formDefinitions, action, scriptChain,
					featureDetail, this);
		}
		else
		{
			postRunScriptChainParams = null;
			try
			{
				// A sync in progress aborts the chain here; the log message states the user was
				// already told.
				postRunScriptChain(action, formDefinitions, workOrderId, action.getToStatusId(), assetId, featureDetail, null);
			}
			catch(SyncInProgressException e)
			{
				LogUtils.v("Ignoring SyncInProgressException, nothing to do, user already notified.", e);
			}
		}
	}
	
	/**
	 * Sticky subscription, so a result posted while this manager was not registered is still
	 * delivered. Attribute-change results are left to other handlers, and results for ids this
	 * instance does not own are passed on untouched.
	 */
	@Subscribe(sticky = true)
	public void onScriptResult(Result result)
	{
		if (!(result instanceof OnAttributeChangedScriptResult))
		{
			if (!shouldProcessEventForId(result.getFeatureDetail().getId()))
			{
				return;
			}

			// Removing the sticky copy and cancelling delivery stop another subscriber or a later
			// registration from handling the same result again.
			EventBus.getDefault().removeStickyEvent(result);
			EventBus.getDefault().cancelEventDelivery(result);
			Bundle extras = result.getExtras();
			// Missing longs read as Long.MIN_VALUE; postSelectUser treats that toStatusId as no
			// status change.
			long workOrderId = extras.getLong(FormManager.ScriptKeys.WORK_ORDER_ID.toString(), Long.MIN_VALUE);
			long toStatusId = extras.getLong(FormManager.ScriptKeys.TO_STATUS_ID.toString(), Long.MIN_VALUE);
			long assetId = extras.getLong(FormManager.ScriptKeys.ASSET_ID.toString(), Long.MIN_VALUE);
			List<FormDefinitionData> formDefinitions = (List<FormDefinitionData>) extras
					.getSerializable(FormManager.ScriptKeys.FORM_DEFINITIONS.toString());
			ActionData action = (ActionData) extras.getSerializable(FormManager.ScriptKeys.ACTION.toString());

			if (result.isSuccess())
			{
				LogUtils.i("Action script was successful.");
				// A prompt takes precedence over an action, and an action over finishing the
				// chain. The prompt dialog carries the script extras plus the feature detail so
				// the dialog handlers can resume.
				if (result.getPrompt() != null)
				{
					LogUtils.i("  Action script result has a prompt, showing...");
					// The prompt is localised before it is handed to the dialog.
					result.getPrompt().localise();
					DialogArgs<Prompt> dialogArgs = DialogArgs.create(result.getPrompt());
					dialogArgs.setTag(TAG_SCRIPT);
					dialogArgs.setExtras(result.getExtras()); // Accessed on dismissal
					dialogArgs.getExtras().putSerializable(EVENT_FEATURE_DETAIL, result.getFeatureDetail());
					BaseUiUtils.getInstance().show(dialogArgs);
				}
				else if (result.getAction() != null)
				{
					LogUtils.i("  Action script result has an action, launching...");

					// This action converts bulk data forms, finishes the chain, and then still
					// launches the action like any other.
					if ("CONVERT_BULK_DATA_TO_CSV_ATTACHMENT".equals(result.getAction().getName()))
					{
						BaseFormHelper.getInstance().convertBulkDataFormsToCsv(workOrderId, 20683195L);
						try
						{
							postRunScriptChain(action, formDefinitions, workOrderId, toStatusId, assetId, result.getFeatureDetail(), null);
						}
						catch(SyncInProgressException e)
						{
							LogUtils.v("Ignoring SyncInProgressException, nothing to do, user already notified.", e);
						}
					}
					launchAction(result.getAction(), extras);
				}
				else
				{
					try
					{
						postRunScriptChain(action, formDefinitions, workOrderId, toStatusId, assetId, result.getFeatureDetail(), null);
					}
					catch(SyncInProgressException e)
					{
						LogUtils.v("Ignoring SyncInProgressException, nothing to do, user already notified.", e);
					}
				}
			}
			else
			{
				// A failed script ends the chain with a toast; postRunScriptChainParams is left as
				// it was.
				LogUtils.w("Action script was not successful: " + result.getResult());
				Platform.getInstance().showToast(R.string.err_failed_to_execute_script, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * True only when the dialog carries a FeatureDetail under EVENT_FEATURE_DETAIL and the
	 * subclass accepts its id; dialogs from other screens fail the first test.
	 */
	private boolean shouldProcessEvent(DialogEvent event)
	{
		boolean result = false;
		if (event.getExtras() != null)
		{
			FeatureDetail featureDetail = (FeatureDetail) event.getExtras().get(EVENT_FEATURE_DETAIL);
			result = featureDetail != null && shouldProcessEventForId(featureDetail.getId());
		}
		LogUtils.i("FormActionManager.shouldProcessEvent: " + result + " event: " + event + " this: " + this);
		return result;
	}

	/**
	 * Subclasses should override this implementation to control whether they will process an event for the specified ID
	 */
	protected boolean shouldProcessEventForId(long id)
	{
		return true;
	}

	/**
	 * Restores the pending action from the stored chain so that onSaved can fall back to its
	 * toStatusId when the launched form saves without a status.
	 */
	protected void launchAction(Action action, Bundle extras)
	{
		if (postRunScriptChainParams != null)
		{
			setPendingAction(postRunScriptChainParams.getAction());
		}
		BaseFormHelper.getInstance().launchAction(action, extras, screen, this);
	}
	
	@Subscribe
	public void onConfirmGenericDialog(DialogConfirmEvent event)
	{
		// Confirm replies are dispatched by dialog tag; unknown tags go to the base handler.
		switch (event.getTag())
		{
			case TAG_WORKFLOW_ACTION_DRAFT_EXISTS:
			{
				if(shouldProcessEvent(event))
				{
					FeatureDetail featureDetail = (FeatureDetail)event.getExtras().get(EVENT_FEATURE_DETAIL);
					// Opens the existing draft for editing instead of starting the action;
					// pendingAction stays set.
					_launchEditDomainItem(featureDetail.getId(), this, BaseDomainItem.Status.DRAFT);
				}
				break;
			}
			case TAG_SCRIPT:
			{
				if (!shouldProcessEvent(event) || (!(event.getArg() instanceof Prompt)))
					break;
				
				Prompt prompt = (Prompt) event.getArg();
				Bundle extras = event.getExtras();
				// The positive button's action wins. Without one, the chain completes using the
				// ids and forms that the script put in the extras.
				Action action = prompt.getPositive().getAction();

				if (action != null)
				{
					LogUtils.i("User confirmed prompt from script. Invoking associating action...");
					launchAction(action, extras);
				}
				else
				{
					LogUtils.i("User confirmed prompt from script. No associated action, completing work order progress...");
					long workOrderId = extras.getLong(FormManager.ScriptKeys.WORK_ORDER_ID.toString(), Long.MIN_VALUE);
					long toStatusId = extras.getLong(FormManager.ScriptKeys.TO_STATUS_ID.toString(), Long.MIN_VALUE);
					long assetId = extras.getLong(FormManager.ScriptKeys.ASSET_ID.toString(), Long.MIN_VALUE);
					List<FormDefinitionData> formDefinitions = (List<FormDefinitionData>) extras
							.getSerializable(FormManager.ScriptKeys.FORM_DEFINITIONS.toString());
					ActionData actionData = (ActionData) extras.getSerializable(FormManager.ScriptKeys.ACTION.toString());

					try
					{
						postRunScriptChain(actionData, formDefinitions, workOrderId, toStatusId, assetId, (FeatureDetail) extras.getSerializable(EVENT_FEATURE_DETAIL), null);
					}
					catch(SyncInProgressException e)
					{
						LogUtils.v("Ignoring SyncInProgressException, nothing to do, user already notified.", e);
					}
				}
				break;
			}
			default:
			{
				super.onDialogConfirmEvent(event);
				break;
			}
		}
	}
	
	@Subscribe
	public void onCancelGenericDialog(DialogCancelEvent event)
	{
		// A cancelled prompt launches the negative button's action if there is one; otherwise the
		// chain just stops and the stored params remain until another call clears them.
		switch (event.getTag())
		{
			case TAG_SCRIPT:
			{
				if (!shouldProcessEvent(event) || (!(event.getArg() instanceof Prompt)))
					break;
					
				Prompt prompt = (Prompt) event.getArg();
				Action action = prompt.getNegative().getAction();
				LogUtils.i("User Cancelled prompt from script. Associated action: "
							+ (action == null ? null : true));
				if (action != null)
				{
					launchAction(action, event.getExtras());
				}
				break;
			}
			default:
			{
				super.onDialogCancelEvent(event);
				break;
			}
		}
	} 
	
	@Subscribe
	public void onNeutralGenericDialog(DialogNeutralEvent event)
	{
		switch (event.getTag())
		{
			case TAG_WORKFLOW_ACTION_DRAFT_EXISTS:
			{
				if(shouldProcessEvent(event))
				{
					FeatureDetail featureDetail = (FeatureDetail)event.getExtras().get(EVENT_FEATURE_DETAIL);
					//Discard the draft then continue with the workflow
					DomainItem.delete(featureDetail.getId(), BaseDomainItem.Status.DRAFT);
					// Resumes with the action stored when the draft dialog was shown.
					workflowActionPostCheckForDraft(pendingAction, featureDetail);
				}
				break;
			}
			case TAG_SCRIPT:
			{
				if (!shouldProcessEvent(event))
					break;
					
				// Unlike confirm and cancel, a non-Prompt argument is logged here rather than
				// silently ignored.
				if (event.getArg() instanceof Prompt)
				{
					Prompt prompt = (Prompt) event.getArg();
					Action action = prompt.getNeutral().getAction();
					LogUtils.i("User selected Neutral option in prompt from script. Associated action: "
							+ (action == null ? null : true));
					if (action != null)
					{
						launchAction(action, event.getExtras());
					}
				}
				else
				{
					LogUtils.w("Unexpected argument type for event, expected Prompt, got: "
								+ event.getArg());
				}
				break;
			}
			default:
			{
				break;
			}
		}
	}

	/**
	 * Resumes the stored chain with new form extras; does nothing when no chain is stored.
	 */
	public void postRunScriptChain(FormExtras extras) throws SyncInProgressException
	{
		if (postRunScriptChainParams != null)
		{
			postRunScriptChain(postRunScriptChainParams.getAction(), postRunScriptChainParams.getFormDefinitions(),
					postRunScriptChainParams.getWorkOrderId(), postRunScriptChainParams.getToStatusId(),
					postRunScriptChainParams.getChildWorkOrderId(), postRunScriptChainParams.getFeatureDetail(), 
					extras);
		}
	}
	
	/**
	 * Rebuilds the params, which resets the assignee to null, then chooses an assignee for work
	 * order features from the action's user groups. No users keeps the current assignee. One user
	 * replaces the current assignee only when that assignee exists and is not the user. Two or
	 * more go through showAssignUserForm. For example, users {A} and assignee B set A; users {A}
	 * with no assignee changes nothing.
	 */
	public void postRunScriptChain(ActionData action, List<FormDefinitionData> formDefinitions, long workOrderId,
			long toStatusId, long childWorkOrderId, FeatureDetail featureDetail, FormExtras extras) throws SyncInProgressException
	{
		postRunScriptChainParams = new PostRunScriptChainParams(action, formDefinitions, workOrderId, toStatusId,
				childWorkOrderId, featureDetail, extras);
		UserData currentAppUser = UserData.findById(State.getInstance().getCurrentUserId());
		if (featureDetail instanceof DomainItemDetail)
		{
			assignableUsers = makesUserSetFromAction(action.getId());
			Long assignedUserId = UserIdHelper.getAssignedToUserId(featureDetail);
			currentAssignedUser = (assignedUserId != null ? UserData.findById(assignedUserId) : null);
			if (assignableUsers.size() != 0)
			{
				if (assignableUsers.size() == 1)
				{
					if (currentAssignedUser != null && !assignableUsers.contains(currentAssignedUser))
					{
						UserData user = assignableUsers.iterator().next();
						postRunScriptChainParams.setAssignedToUserId(user.getId());
					}
				}
				else if (assignableUsers.size() >= 2)
				{
					showAssignUserForm(assignableUsers, currentAssignedUser, currentAppUser);
					return;
				}
			}

		}

		// Reads everything back from the params so any assignee set just above is included.
		postSelectUser(
				postRunScriptChainParams.getAction(),
				postRunScriptChainParams.getFormDefinitions(),
				postRunScriptChainParams.getWorkOrderId(),
				postRunScriptChainParams.getToStatusId(),
				postRunScriptChainParams.getChildWorkOrderId(),
				postRunScriptChainParams.getFeatureDetail(),
				postRunScriptChainParams.getAssignedToUserId(),
				postRunScriptChainParams.getExtras());
	}
	
	/**
	 * Passes the stored params straight to postSelectUser; the set and user arguments are not read
	 * here.
	 */
	public void showAssignUserForm(Set<UserData> assignableUsers, UserData currentAssignedUser, UserData currentAppUser) throws SyncInProgressException
	{
		postSelectUser(
				postRunScriptChainParams.getAction(),
				postRunScriptChainParams.getFormDefinitions(),
				postRunScriptChainParams.getWorkOrderId(),
				postRunScriptChainParams.getToStatusId(),
				postRunScriptChainParams.getChildWorkOrderId(),
				postRunScriptChainParams.getFeatureDetail(),
				postRunScriptChainParams.getAssignedToUserId(),
				postRunScriptChainParams.getExtras());
	}
	
	/**
	 * Runs on a background thread. A selected user different from the current assignee becomes the
	 * new assignee, while the same user or no selection leaves the params' assignee unchanged
	 * before the chain continues.
	 */
	@Subscribe
	public void onUserSelected(UserSelectedEvent event) throws SyncInProgressException
	{
		if (postRunScriptChainParams != null)
		{
			Platform.getInstance().background(() -> {
				
				UserData selectedUser = event.getSelectedUser();

				if (selectedUser != null && !selectedUser.equals(currentAssignedUser))
				{
					postRunScriptChainParams.assignedToUserId = selectedUser.getId();
				}
				else if(selectedUser == null)
				{
					if(currentAssignedUser != null && !assignableUsers.contains(currentAssignedUser))
					{
					}
				}
				
				postSelectUser(
						postRunScriptChainParams.getAction(),
						postRunScriptChainParams.getFormDefinitions(),
						postRunScriptChainParams.getWorkOrderId(),
						postRunScriptChainParams.getToStatusId(),
						postRunScriptChainParams.getChildWorkOrderId(),
						postRunScriptChainParams.getFeatureDetail(),
						postRunScriptChainParams.getAssignedToUserId(),
						postRunScriptChainParams.getExtras());
				});
		}
		
	}
	
	/**
	 * Collects the members of every user group tied to the action, including nested child groups.
	 * The set removes users reached through more than one group.
	 */
	private Set<UserData> makesUserSetFromAction(long actionId)
	{
		Set<UserGroup> userGroups = UserGroup.findUserGroupsForAction(actionId);
		Set<UserData> members = new HashSet<>();

		for (UserGroup userGroup : userGroups)
		{
			makeMembersList(userGroup.getId(), members);
		}

		return members;
	}

	/**
	 * Recurses through child groups; the group hierarchy must have no cycles or this never ends.
	 */
	private void makeMembersList(long userGroupId, Set<UserData> members)
	{
		Set<UserData> newMembers = UserData.findUserAccountsForUserGroup(userGroupId);
		members.addAll(newMembers);
		Set<UserGroup> childUserGroups = UserGroup.findChildUserGroups(userGroupId);
		for (UserGroup userGroup : childUserGroups)
		{
			makeMembersList(userGroup.getId(), members);
		}
	}

	/**
	 * Runs on the foreground thread. With forms, it sets the pending action and either opens the
	 * single form or shows a sorted picker, keeping the params until the save or cancel callback.
	 * Without forms, it writes the new status directly and clears the params.
	 */
	public void postSelectUser(ActionData action, List<FormDefinitionData> formDefinitions, long workOrderId,
			long toStatusId, long childWorkOrderId, FeatureDetail featureDetail, Long assignedUserId, FormExtras extras)
	{
		Platform.getInstance().foreground(() -> {

			if (formDefinitions != null && !formDefinitions.isEmpty())
			{
				SyncManager.getInstance().syncSafeOperationNoException(true, () -> {
					setPendingAction(action);

					final boolean singleFormOnly = action.isSingleFormOnly();

					if (formDefinitions.size() == 1)
					{
						Platform.getInstance().foreground(
								() -> createOrEditForm(formDefinitions.get(0), singleFormOnly, featureDetail.getId(), extras));
					}
					else
					{
						final String title = Platform.getInstance().getString(R.string.form_selection_title);

						List<FormDefinitionListItem> listItems = new ArrayList<FormDefinitionListItem>();
						for (FormDefinitionData formDefinition : formDefinitions)
						{
							listItems.add(new FormDefinitionListItem(formDefinition, singleFormOnly));
						}

						Collections.sort(listItems);

						final FormDefinitionListItem[] sortedListItems = listItems.toArray(new FormDefinitionListItem[listItems.size()]);

						Platform.getInstance().foreground(
								() -> BaseFormHelper.getInstance().showFormListItems(title, sortedListItems, featureDetail.getId()));
					}
					return null;
				});
			}
			else
			{
				// Long.MIN_VALUE is the unset default from the script extras, so no status is
				// written in that case.
				if (toStatusId != Long.MIN_VALUE)
				{
					try
					{
						if (featureDetail instanceof AssetDetail)
						{
							LogUtils.i("Now updating child work order state.");
							updateAssetStatus(childWorkOrderId, workOrderId, toStatusId, false);
						}
						else
						{
							LogUtils.i("Now updating work order state.");
							updateWorkOrderStatus(workOrderId, toStatusId, assignedUserId);
						}
					}
					catch(SyncInProgressException e)
					{
						// Handled here so the params below are always cleaned up.
						LogUtils.e("FormActionManager.postRunScriptChain(): SyncInProgressException thrown", e);
					}
				}
				// Cleared even when the update failed, so a later save does not resume this chain.
				postRunScriptChainParams = null;
			}
		});
	}

	/**
	 * VehicleCrew forms open from any screen; other forms need a work order or child work order
	 * screen, and anything else throws.
	 */
	public void createOrEditForm(final FormDefinitionData formDefinition, final boolean singleFormOnly,
			long featureId, FormExtras extras)
	{

		if ("VehicleCrew".equals(formDefinition.getFormType()))
		{
			_launchEditFormScreen(featureId, formDefinition, singleFormOnly, true, extras, this);
		}
		else if (isChildWorkOrder() || isWorkOrder())
		{
			_launchEditFormScreen(featureId, formDefinition, singleFormOnly, true, extras, this);
		}
		else
		{
			throw new RuntimeException("Unexpected feature type for feature with id " + featureId
					+ " cannot create form");
		}
	}
	
	protected void _launchEditFormScreen(long featureId, FormDefinitionData formDefinition, boolean singleFormOnly,
			boolean isCreate, FormExtras extras, FormActionManagerDelegate delegate)
	{
		BaseFormHelper.getInstance().launchEditFormScreen(featureId, formDefinition,
				singleFormOnly, isCreate, extras, this);
	}

	protected void _launchEditDomainItem(long featureId, FormActionManagerDelegate delegate, BaseDomainItem.Status status)
	{
		BaseFormHelper.getInstance().launchEditDomainItem(featureId, delegate, status);
	}

	/**
	 * Takes the assignee from the chain in progress, or none if no chain is stored.
	 */
	public void updateWorkOrderStatus(final long workOrderId, final long toStatusId) throws SyncInProgressException
	{
		updateWorkOrderStatus(workOrderId, toStatusId,
				postRunScriptChainParams != null ? postRunScriptChainParams.assignedToUserId : null);
	}

	/**
	 * Runs inside a sync-safe operation. Work orders whose type is sourced from Cityworks
	 * activities are only marked unsynced and recorded as modified, with no status written here.
	 * All other work orders get the status with the current time and user, then the assignee. A
	 * failed write throws inside the operation, and WorkOrdersUpdatedEvent is posted sticky on
	 * success.
	 */
	private void updateWorkOrderStatus(final long workOrderId, final long toStatusId, Long assignedToUserId) throws SyncInProgressException
	{
		LogUtils.i("Updating work order " + workOrderId + " status to " + toStatusId);

		SyncManager.getInstance().syncSafeOperation(true, () -> {

			DomainItem domainItem = DomainItem.findById(workOrderId);
			if (domainItem != null
					&& ConfigData.getWorkOrderTypeSource(domainItem.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY)
			{
				domainItem.set("SYNC_STATUS", ActivitySyncStatus.UNSYNCED.name());
				WorkData.updateWorkOrder(domainItem);
				State.getInstance().addToCityworksModifiedIds(domainItem.getId());
			}
			else
			{
				boolean updateOk = WorkData.updateWorkOrderStatus(workOrderId, toStatusId,
						new Date(), State.getInstance().getCurrentUserId());
				if (assignedToUserId != null)
				{
					// Short-circuits, so the assignee is not written when the status update
					// already failed.
					updateOk = updateOk && WorkData.updateWorkOrderAssignedToUser(workOrderId, assignedToUserId);
					if (!updateOk)
					{
						LogUtils.e("Error updating parent work order after successful asset status update");
					}
				}

				if (!updateOk)
				{
					throw new Exception("Error updating work order status");
				}
				State.getInstance().addModifiedWorkOrderId(workOrderId);
			}

			EventBus.getDefault().postSticky(new WorkOrdersUpdatedEvent(workOrderId));
			return null;
		});
	}
	
	/**
	 * Writes the asset's status, throwing inside the sync operation if that fails. It then stamps
	 * the parent and the asset with the current time and user, where failures are only logged. It
	 * records the change for Cityworks or as modified ids, keeps closeIfNoActions for the next
	 * menu load and posts ChildWorkOrdersUpdatedEvent sticky.
	 */
	public void updateAssetStatus(final long assetId, final long workOrderId, final long toStatusId, final boolean closeIfNoActions) throws SyncInProgressException
	{
		LogUtils.i("Updating asset " + assetId + " status to " + toStatusId);

		SyncManager.getInstance().syncSafeOperationNoException(true, () -> {
			
			boolean updateOk = WorkData.updateAssetStatus(assetId, toStatusId);
			if (!updateOk)
			{
				throw new Exception("Error updating asset status");
			}
			

			boolean updateWorkOrderOk = WorkData.updateWorkOrderLastUpdatedDate(workOrderId,
					new Date(),
					State.getInstance().getCurrentUserId());
			if (!updateWorkOrderOk)
			{
				LogUtils.e("Error updating parent work order after successful asset status update");
			}

			boolean updateAssetOk = WorkData.updateWorkOrderLastUpdatedDate(assetId, new Date(),
					State.getInstance().getCurrentUserId());
			if (!updateAssetOk)
			{
				LogUtils.e("Error updating asset after successful status update");
			}

			if (CommonUtil.isCityworksWorkActivity())
			{
				WorkOrdersDomainItemUtil.updateAssetAndParentStatus(assetId, toStatusId, workOrderId);
			}
			else
			{
				State.getInstance().addModifiedRelatedWorkOrderId(assetId);
				State.getInstance().addModifiedWorkOrderId(workOrderId);
			}

			// Stored so the next menu load can close the screen once no actions remain.
			this.closeIfNoActions = closeIfNoActions;

			EventBus.getDefault().postSticky(new ChildWorkOrdersUpdatedEvent(workOrderId, assetId));
			return null;
		});
	}
	
	public void setPendingAction(ActionData pendingAction) {
		this.pendingAction = pendingAction;
	}
	
	public ActionData getPendingAction() {
		return pendingAction;
	}
	
	//Whether this manager belongs to a form screen
	protected abstract boolean isFormDetail();

	/**
	 * Acts only on successful saves with COMPLETE status. It picks the target status and updates
	 * the work order, the child work order, or for a form screen whichever the domain item's
	 * parent relationship implies. Both chain fields are then cleared.
	 */
	@Override
	public void onSaved(boolean result, long scriptNewWorkOrderStatusId, BaseDomainItem.Status status) {
		if(result && status == BaseDomainItem.Status.COMPLETE) {
			long toStatusId = scriptNewWorkOrderStatusId;
			
			LogUtils.i("onSaved, scriptNewWorkOrderStatusId: " + scriptNewWorkOrderStatusId);
			//-1 means no status was given, so fall back to the pending action's status
			if(toStatusId == -1L && getPendingAction() != null) {
				toStatusId = getPendingAction().getToStatusId();
				
				LogUtils.i("onSaved, pending action: " + getPendingAction());
			}
			
			if(toStatusId != -1L) {
				try
				{
					if (isWorkOrder())
					{
						LogUtils.i("Now updating work order state.");
						long workOrderId = getDomainItemId();
						updateWorkOrderStatus(workOrderId, toStatusId,
								postRunScriptChainParams != null ? postRunScriptChainParams.getAssignedToUserId() : null);
					}
					else if (isChildWorkOrder())
					{
						LogUtils.i("Now updating child work order state.");
						long childWorkOrderId = getChildWorkOrderId();
						long workOrderId = getDomainItemId();
						updateAssetStatus(childWorkOrderId, workOrderId, toStatusId, true);
					}
					else if (isFormDetail())
					{						
						// A form whose item has a parent is treated as an asset of that parent;
						// otherwise the item itself is updated as a work order.
						Long parentDomainItemId = DomainItemRelationship.getParentId(getDomainItemId());
						if(parentDomainItemId != null) {
							updateAssetStatus(getDomainItemId(), parentDomainItemId, toStatusId, false);
							
						} else {
							updateWorkOrderStatus(getDomainItemId(), toStatusId,
									postRunScriptChainParams != null ? postRunScriptChainParams.getAssignedToUserId() : null);
						}
					}
				}
				catch(SyncInProgressException e)
				{
					// A sync in progress blocks the status write; the user gets an error dialog
					// and the chain fields are still cleared below.
					LogUtils.e("Failed to update status as sync is in progress." + e.getMessage(), e);
					BaseUiUtils.getInstance().show(new DialogArgs<Void>(R.string.er_status_update_failed_title,
							R.string.er_status_update_failed));					
				}
			}
			
			postRunScriptChainParams = null;
			setPendingAction(null);
		}
	}

	@Override
	public void onCancelled()
	{
		// Only the params are dropped; pendingAction is kept.
		postRunScriptChainParams = null;
	}

	protected abstract boolean isWorkOrder();
	protected abstract boolean isChildWorkOrder();
	protected abstract long getChildWorkOrderId();
	protected abstract long getDomainItemId();

	public void setPostRunScriptChainParams(PostRunScriptChainParams o)
	{
		postRunScriptChainParams = o;
	}

	/**
	 * Snapshot of the arguments needed to resume an action chain after scripts, dialogs or user
	 * selection. The assignee always starts null and is filled in by postRunScriptChain or
	 * onUserSelected.
	 */
	public static class PostRunScriptChainParams implements Serializable
	{
		private ActionData action;
		private List<FormDefinitionData> formDefinitions;
		private long workOrderId;
		private long toStatusId;
		private long childWorkOrderId;
		private FeatureDetail featureDetail;
		private Long assignedToUserId;
		private FormExtras extras;

		public PostRunScriptChainParams(ActionData action, List<FormDefinitionData> formDefinitions,
				long workOrderId, long toStatusId, long childWorkOrderId, FeatureDetail featureDetail,
				FormExtras extras)
		{
			this.action = action;
			this.formDefinitions = formDefinitions;
			this.workOrderId = workOrderId;
			this.toStatusId = toStatusId;
			this.childWorkOrderId = childWorkOrderId;
			this.featureDetail = featureDetail;
			this.assignedToUserId = null;
			this.extras = extras;
		}

		public ActionData getAction()
		{
			return action;
		}

		public List<FormDefinitionData> getFormDefinitions()
		{
			return formDefinitions;
		}

		public long getWorkOrderId()
		{
			return workOrderId;
		}

		public long getToStatusId()
		{
			return toStatusId;
		}

		public long getChildWorkOrderId()
		{
			return childWorkOrderId;
		}

		public FeatureDetail getFeatureDetail()
		{
			return featureDetail;
		}

		public Long getAssignedToUserId()
		{
			return assignedToUserId;
		}

		public void setAssignedToUserId(Long assignedToUserId)
		{
			this.assignedToUserId = assignedToUserId;
		}

		public FormExtras getExtras()
		{
			return extras;
		}

		public void setExtras(FormExtras extras)
		{
			this.extras = extras;
		}
	}
	
	/**
	 * Logs the serialized size of each piece of state this manager keeps, including the inherited
	 * scriptRunningAttribute.
	 */
	public void debugLogSize() {
		LogUtils.logSerializedSize("scriptRunningAttribute", scriptRunningAttribute);
		LogUtils.logSerializedSize("assignableUsers", assignableUsers);
		LogUtils.logSerializedSize("pendingAction", pendingAction);
		LogUtils.logSerializedSize("currentAssignedUser", currentAssignedUser);
		LogUtils.logSerializedSize("postRunScriptChainParams", postRunScriptChainParams);
	}
}
