/*
 * Runs the edit session for one feature held in featureDetail, which may be a work order
 * (DomainItemDetail), a child asset, a form, a replica or a network feature. onCreate picks how to
 * start from the inputs set on it: it creates a feature, opens one, or first asks about drafts or
 * template values. The answers come back on the EventBus as DialogConfirmEvent, DialogNeutralEvent
 * or DialogCancelEvent and carry the flow on, and the paths that build a feature end in the
 * subclass hook postCreateFeatureDetail. While editing, bus events for field changes, captured or
 * drawn geometry, selected assets and saves made elsewhere update featureDetail, its GPS fields
 * and its filters, and may run attribute-changed scripts unless a bulk update is in progress. save
 * hands off to saveWorkOrder or saveForm, and the modified, saved and draftSaved flags, shared by
 * the save, pause and dialog paths, decide whether unsaved work remains; events arrive only
 * between onCreate or onResume and the next onPause.
 */
package com.welvavex.unity.forms;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Geometry;
import com.esri.core.geometry.Point;
import com.esri.core.geometry.SpatialReference;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.location.PositionMetaDataFactory;
import com.welvavex.common.model.location.BasePositionMetaData;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.AssetsSelectedEvent;
import com.welvavex.unity.ChildWorkOrdersUpdatedEvent;
import com.welvavex.unity.R;
import com.welvavex.unity.SelectDomainItemEvent;
import com.welvavex.unity.State;
import com.welvavex.unity.Store;
import com.welvavex.unity.WorkOrdersUpdatedEvent;
import com.welvavex.unity.cityworks.common.CityworksConfig;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.cityworks.common.InspectionAllAttributes;
import com.welvavex.unity.cityworks.common.ServiceRequestAllAttributes;
import com.welvavex.unity.cityworks.common.WorkorderAllAttributes;
import com.welvavex.unity.cityworks.inspections.InspectionsDomainItemUtil;
import com.welvavex.unity.data.AssetDetail;
import com.welvavex.unity.data.AssetListItem;
import com.welvavex.unity.data.Cache;
import com.welvavex.unity.data.ConfigData;
import com.welvavex.unity.data.DomainItemDetail;
import com.welvavex.unity.data.DomainItemListItem;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.data.FeatureDetailItem;
import com.welvavex.unity.data.FeatureInfo;
import com.welvavex.unity.data.FeatureListItem;
import com.welvavex.unity.data.FormDefinitionListItem;
import com.welvavex.unity.data.FormDetail;
import com.welvavex.unity.data.FormListItem;
import com.welvavex.unity.data.LoadableCache;
import com.welvavex.unity.data.MapGeometry;
import com.welvavex.unity.data.PhotoAttachmentInfo;
import com.welvavex.unity.data.ReplicaDetail;
import com.welvavex.unity.data.ReplicaListItem;
import com.welvavex.unity.data.WorkData;
import com.welvavex.unity.db.config.ActionData;
import com.welvavex.unity.db.config.FormDefinitionData;
import com.welvavex.unity.db.config.RelationshipData;
import com.welvavex.unity.db.config.WorkOrderTypeData;
import com.welvavex.unity.db.work.AddressData;
import com.welvavex.unity.db.work.AttachmentData;
import com.welvavex.unity.db.work.BaseDomainItem;
import com.welvavex.unity.db.work.DomainItem;
import com.welvavex.unity.db.work.DomainItemRelationship;
import com.welvavex.unity.db.work.FormData;
import com.welvavex.unity.forms.attributetype.CapturePointEvent;
import com.welvavex.unity.forms.attributetype.ClearPointEvent;
import com.welvavex.unity.forms.attributetype.CreateGeometryEvent;
import com.welvavex.unity.forms.events.FieldLabelChangedEvent;
import com.welvavex.unity.forms.events.FieldValueChangedEvent;
import com.welvavex.unity.forms.events.FormModifiedEvent;
import com.welvavex.unity.forms.events.FormSavedEvent;
import com.welvavex.unity.json.config.formdefinition.AccuracyTolerance;
import com.welvavex.unity.json.config.formdefinition.TiltTolerance;
import com.welvavex.unity.json.formsummary.Summary;
import com.welvavex.unity.json.work.telog.TelogSiteType;
import com.welvavex.unity.location.BaseGlobalLocationListener;
import com.welvavex.unity.location.BaseLocationUtils;
import com.welvavex.unity.locator.LocatorFormHandler;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.unity.map.ChildWorkOrdersSelectedEvent;
import com.welvavex.unity.model.common.AssetSummary;
import com.welvavex.unity.model.common.DomainItemClassification;
import com.welvavex.unity.model.config.DomainItemTypeMapLayer;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.script.FormScripting;
import com.welvavex.unity.script.ScriptRunner;
import com.welvavex.unity.script.ScriptTriggerEvent;
import com.welvavex.unity.script.ScriptUiCallback;
import com.welvavex.unity.script.json.ScriptData;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.CreateOrEditFormEvent;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.DialogCancelEvent;
import com.welvavex.unity.ui.DialogConfirmEvent;
import com.welvavex.unity.ui.DialogNeutralEvent;
import com.welvavex.unity.ui.DisplayFieldParser;
import com.welvavex.unity.ui.ShowDetailFeatureEvent;
import com.welvavex.unity.util.STuple;
import com.welvavex.unity.util.Tuple;
import com.welvavex.unity.ws.HistoricFormAttachmentTask;
import com.welvavex.unity.ws.HistoricFormsTask;
import com.welvavex.util.arcgis.BaseGeodatabaseUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * This class is serializable - only serializable fields can be stored
 */
public abstract class FormManager<T> extends FormActionManager<T> implements Serializable, ScriptRunner {
	/**
	 * Fixed serialization id; changing it makes managers serialized with the old id unreadable,
	 * because Java rejects a stream whose id differs from the class.
	 */
	private static final long serialVersionUID = 6152241129511354385L;

	/**
	 * Tracks EventBus registration so onCreate and onResume register at most once between
	 * unregisters; greenrobot EventBus throws if the same subscriber is registered twice.
	 */
	private boolean subscribed = false;

	public List<BaseOverFlowTextItem> workFlowItems;

	/**
	 * Tag of the tolerance dialog raised by verifyTolerances; onCancelGenericDialog matches it and
	 * clears the geometry attribute carried as the dialog's arg.
	 */
	public static final String DIALOG_TAG_FORCE_COLLECT_POSITION = "DIALOG_TAG_FORCE_COLLECT_POSITION";
	/**
	 * Set only when the user chooses discard in the unsaved-changes dialog; it stops onPause from
	 * writing a draft of the records that handler has just deleted.
	 */
	private boolean discardChanges = false;
	/**
	 * Whether the current form has been saved.
	 */
	private boolean saved = false;
	/**
	 * Whether the current form has been draft-saved.
	 */
	private boolean draftSaved = false;
	/**
	 * Whether the current form has been modified.
	 */
	private boolean modified = false;

	/**
	 * The feature being edited. Many methods dereference it without a null check, so they rely on
	 * onCreate, a dialog handler or setFeatureDetail having set it first.
	 */
	protected FeatureDetail featureDetail;
	/**
	 * Whether GPS streaming is active; both the save-draft and discard branches of the
	 * unsaved-changes dialog reset it before leaving the form.
	 */
	private boolean streaming;
	/**
	 * Index of initial form page
	 */
	private int initialFormPage;
	// Current form page, also carried by FormSavedEvent.
	private int currentFormPage;

	private boolean pageConfigured;
	/**
	 * Tri-state flag where null and FALSE behave alike and only TRUE counts; when TRUE,
	 * loadWorkflowMenuItems skips loading workflow actions and passes null to addActionsToUI.
	 */
	private Boolean parentEditable;

	public  static final String DIALOG_FEATURE_GONE_CONFIRM_ALERT = "DIALOG_FEATURE_GONE_ALERT";

	/**
	 * Launch inputs set through the fluent setters before onCreate, which tests them in a fixed
	 * order: an existing featureDetail first, then formDefinitionId together with domainItemId,
	 * then domainItemTypeId.
	 */
	private boolean singleFormOnly;
	private boolean showUpdateAsCreate;
	private Long formDefinitionId;
	protected Long domainItemId;

	/**
	 * Work order type to create. It is read again after onCreate by the discard branch and by
	 * createFormAfterCopyDialog, so it must stay set for the whole session.
	 */
	private Long domainItemTypeId;
	/**
	 * When non-null, onCreate skips the edit-mode chooser on first load and opens the feature
	 * directly.
	 */
	private BaseDomainItem.Status requestedStatus;
	/**
	 * For Cityworks activities onCreate hands this to the relationship helper once and then nulls
	 * it, so any later pass through that branch hands the helper null.
	 */
	protected FormExtras extras;
	/**
	 * Optional listener: saveForm reports each form save to it, and onPause reports a cancel when
	 * back was pressed and the saved flag is still false.
	 */
	private FormActionManagerDelegate delegate;
	private boolean backPressed;

	public static final int MAX_ACTIONS_PORTRAIT = 2;
	public static final int MAX_ACTIONS_LANDSCAPE = 3;

	protected boolean firstLoad;

	/**
	 * Monotonic System.nanoTime stamp of the last reload, starting at construction and renewed by
	 * reloadFeature's completion; save and update handlers act only on events whose
	 * isModifiedSince reports them newer than it.
	 */
	protected long lastRefreshNanos = System.nanoTime();

	/**
	 * Java does not run this initializer on deserialization, so readObject creates it again.
	 */
	public transient LocatorFormHandler locatorFormHandler = new LocatorFormHandler();

	/**
	 * Private deserialization hook that Java finds by its exact signature; defaultReadObject
	 * restores the serializable fields, and only then is the transient handler rebuilt, so it is
	 * never null after a restore.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		locatorFormHandler = new LocatorFormHandler();
	}

	/**
	 * Static cache shared by all managers. Its loader builds an AssetSummary from the key alone,
	 * in the same slot that the attribute-keyed cache below fills with its feature URL, and looks
	 * the detail up in the module current when the loader runs.
	 */
	public static Cache<String, FeatureDetail> scriptAssetCache = new LoadableCache<>(k -> {
		AssetSummary assetSummary = new AssetSummary(null, null, k, null, null);
		return BaseMapUtils.getInstance().getFeatureDetail(assetSummary, State.getInstance().getCurrentModuleId());
	});

	/**
	 * Key is (feature URL, uid field name, uid field value); the loader puts the name and value
	 * pair in as the only attribute of the summary, so the lookup is narrowed to the feature
	 * carrying that field value.
	 */
	public static Cache<Tuple<String, String, String>, FeatureDetail> scriptAssetWithAttributesCache = new LoadableCache<>(k -> {
		String featureUrl = k.a;
		String uidFieldName = k.b;
		String uidFieldValue = k.c;
		Map<String, Object> attributes = new HashMap<>();
		attributes.put(uidFieldName, uidFieldValue);
		AssetSummary assetSummary = new AssetSummary(null, null, featureUrl, null, attributes);
		return BaseMapUtils.getInstance().getFeatureDetail(assetSummary, State.getInstance().getCurrentModuleId());
	});

	/**
	 * Returns true when the form is set up, or when a prompt dialog is showing and its handler
	 * will continue the flow; it returns false only after finishing because none of the launch
	 * inputs is set. A read-only manager just registers and records firstLoad.
	 */
	public boolean onCreate(T sender, boolean firstLoad) {
		super.onCreate(sender);

		// Same guard as onResume, so a call to onCreate followed by onResume registers only once.
		if (!subscribed) {
			EventBus.getDefault().register(this);
			subscribed = true;
		}

		this.firstLoad = firstLoad;

		if (!readOnly) {
			if (featureDetail != null) {
				// The edit-mode chooser is offered only on first load and only when no status was
				// requested; if it shows a dialog, setup stops here and postCreateFeatureDetail is
				// not called.
				if (firstLoad && requestedStatus == null) {
					boolean isDialogPresented = BaseFormHelper.chooseFeatureEditMode(featureDetail);
					if (isDialogPresented) {
						return true;
					}
				}

				postCreateFeatureDetail(featureDetail, showUpdateAsCreate);
			} else if (formDefinitionId != null && domainItemId != null) {

				// Existing work order with a known form definition: createOrEditForm chooses
				// between the site-form path, the draft and complete prompts, and a plain create.
				FormDefinitionData formDefinition = ConfigData.getFormDefinition(formDefinitionId);
				createOrEditForm(formDefinition, domainItemId, singleFormOnly);
			} else if (domainItemTypeId != null) {
				WorkOrderTypeData workOrderType = ConfigData.getWorkOrderType(domainItemTypeId);
				// In this branch the form definition comes from the work order type, not from the
				// formDefinitionId field.
				FormDefinitionData formDefinition = ConfigData.getFormDefinition(workOrderType.getFormDefinitionId());

				// Cloneable definitions may offer to copy values from the user's template. The
				// user preference holds the list of definition ids for which the user chose never
				// to be asked, parsed from its stored string.
				if (formDefinition.isCloneable()) {
					String hideCopyDataPromptFormDefinitionIdsStr = ConfigData.getUserPreference(State.getInstance().getCurrentUserId(),
							"PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS");
					List<Long> hideCopyDataPromptFormDefinitionIds = StringUtils.parseLongList(hideCopyDataPromptFormDefinitionIdsStr);
					if (!hideCopyDataPromptFormDefinitionIds.contains(formDefinition.getId())) {
						Map<String, String> templateValuesMap = WorkData.queryTemplateFormAttributeValuesForFormDefinition(State.getInstance().getCurrentUserId(), formDefinition.getId());
						// Prompt only when the template holds values. The arg (null, definition
						// id, null) carries no work order and no draft, which
						// createFormAfterCopyDialog reads as a request to build a new work order
						// of domainItemTypeId.
						if (!templateValuesMap.isEmpty()) {
							DialogArgs dialogArgs = new DialogArgs<STuple>(Platform.getInstance().getString(R.string.form_copy_values_title),
									Platform.getInstance().getString(R.string.form_copy_values));
							dialogArgs.setTag("DIALOG_TAG_COPY_FORM_DATA");
							dialogArgs.setArg(new STuple(null, formDefinition.getId(), null));
							dialogArgs.setCancelable(true);
							dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.btn_yes));
							dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.btn_not_now));
							dialogArgs.setMiddleButtonText(Platform.getInstance().getString(R.string.btn_never));
							BaseUiUtils.getInstance().show(dialogArgs);

							return true;
						}
					}
				}

				// No template prompt was needed: build the empty work order with quick fill off.
				final DomainItemDetail featureDetail = BaseFormHelper.createEmptyWorkOrderForWorkOrderType(State.getInstance().getCurrentModuleId(), domainItemTypeId, false);

				// Cityworks activities create their related item relationships up front.
				boolean isCityworksRelatedItemCreated = false;
				// Cityworks activity types create their related-item relationships from extras;
				// the return value records whether any were created.
				if ((ConfigData.getWorkOrderTypeSource(domainItemTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY)) {
					isCityworksRelatedItemCreated = InspectionsDomainItemUtil.checkAndCreateDomainItemRelationship(featureDetail, extras);
					extras = null;
				}

				postCreateFeatureDetail(featureDetail, false);
				// Called after postCreateFeatureDetail so the new work order with its created
				// relationships counts as modified and both saved flags are cleared.
				if (isCityworksRelatedItemCreated) {
					setModified("Cityworks RelatedItems Created", true);
				}
			} else {
				// None of the three inputs is set: log, show a toast, close the screen and return
				// false.
				LogUtils.e("No work order id or form definition id, cannot create form");
				Platform.getInstance().showToast(R.string.edit_form_work_order_and_form_def_required, Toast.LENGTH_LONG);
				finish();
				return false;
			}
		}

		return true;
	}

	@Override
	public void onPause() {
		// Unregisters first, so no bus events reach a paused manager; onResume registers again.
		EventBus.getDefault().unregister(this);
		subscribed = false;

		// Draft-on-pause applies only to an editable, not discarded, modified form with neither
		// saved flag set. Work orders (DomainItemDetail) and site-creation forms are excluded.
		// updateFeatureFromUi must run before save so the draft holds the values still on screen.
		if (! isReadOnly() && ! discardChanges) {
			if (isModified() && ! isSaved() && ! isDraftSaved() && featureDetail != null && ! (featureDetail instanceof DomainItemDetail)) {
				if (! ConfigData.isCreateSiteForm(false, getFormDefinitionId())) {
					LogUtils.i("Saving draft form: " + featureDetail.toString());

					updateFeatureFromUi();
					save(BaseDomainItem.Status.DRAFT);
				}
			}
		}

		// Leaving by back sends onCancelled to the delegate when the saved flag is false; only
		// saved is checked here, not draftSaved.
		if (! isReadOnly() && isBackPressed()) {
			if (! isSaved() && delegate != null) {
				delegate.onCancelled();
			}
		}
	}

	@Override
	public void onResume(T sender) {
		// Registering delivers pending sticky events to the sticky subscribers, so selections or
		// saves posted while paused arrive now.
		if (!subscribed) {
			EventBus.getDefault().register(this);
			subscribed = true;
		}
		super.onResume(sender);
	}

	public void onDestroy() {
		// Guarded because onPause may already have unregistered this subscriber.
		if (subscribed) {
			EventBus.getDefault().unregister(this);
		}
	}

	public void setSaved(boolean saved) {
		LogUtils.d("FormManager.setSaved(): " + saved);
		this.saved = saved;
	}

	public boolean isSaved() {
		return saved;
	}

	public void setDraftSaved(boolean draftSaved) {
		this.draftSaved = draftSaved;
	}

	public boolean isDraftSaved() {
		return draftSaved;
	}

	public boolean isSingleFormOnly() {
		return singleFormOnly;
	}

	public FormManager setSingleFormOnly(boolean singleFormOnly) {
		this.singleFormOnly = singleFormOnly;
		return this;
	}

	public boolean isShowUpdateAsCreate() {
		return showUpdateAsCreate;
	}

	public FormManager setShowUpdateAsCreate(boolean showUpdateAsCreate) {
		this.showUpdateAsCreate = showUpdateAsCreate;
		return this;
	}

	public Long getFormDefinitionId() {
		return formDefinitionId;
	}

	public FormManager setFormDefinitionId(Long formDefinitionId) {
		this.formDefinitionId = formDefinitionId;
		return this;
	}

	/**
	 * Derives the owning work order id from featureDetail, not from the domainItemId field: a work
	 * order is its own id, a child asset maps to its parent through the relationship table, and a
	 * form gives its linked work order. Long.MIN_VALUE, also save's failure value, means none was
	 * found.
	 */
	@Override
	public long getDomainItemId() {
		if (isWorkOrder()) {
			return featureDetail.getId();
		} else if (isChildWorkOrder()) {
			Long parentId = DomainItemRelationship.getParentId(featureDetail.getId());
			if (parentId != null) {
				return parentId;
			} else {
				LogUtils.e("Failed to find parent id for child domain item: " + featureDetail);
				return Long.MIN_VALUE;
			}
		} else if (isFormDetail()) {
			return ((FormDetail) featureDetail).getLinkedWorkOrderId();
		} else {
			LogUtils.e("Attempt to get work order id from non work order / child work order feature: " + featureDetail);
			return Long.MIN_VALUE;
		}
	}

	public FormManager setDomainItemId(Long domainItemId) {
		this.domainItemId = domainItemId;
		return this;
	}

	/**
	 * Also replaces formDefinitionId with the type's form definition, overwriting an earlier
	 * setFormDefinitionId; an unknown type leaves it unchanged. Calling setFormDefinitionId after
	 * this one therefore wins.
	 */
	public FormManager setDomainItemTypeId(Long domainItemTypeId) {
		this.domainItemTypeId = domainItemTypeId;
		WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(domainItemTypeId);
		if (workOrderTypeData != null) {
			formDefinitionId = workOrderTypeData.getFormDefinitionId();
		}
		return this;
	}

	/**
	 * fieldName is only a label and is not stored. Setting modified clears both saved flags so
	 * pause and back see unsaved work; clearing it leaves them untouched, which is why
	 * saveWorkOrder sets them itself after a COMPLETE save.
	 */
	public void setModified(String fieldName, boolean isModified) {
		modified = isModified;
		if (isModified) {
			draftSaved = false;
			saved = false;
		}
	}

	public boolean isModified() {
		return modified;
	}

	/**
	 * Maps the feature class to a detail type for the base loader: work orders and assets are
	 * recognised, and anything else, forms included, stays UNKNOWN. With parentEditable TRUE the
	 * base loader is skipped and addActionsToUI still runs with null items.
	 */
	public void loadWorkflowMenuItems() {
		if (featureDetail != null) {
			FeatureDetailItem.FeatureDetailType featureDetailType = FeatureDetailItem.FeatureDetailType.UNKNOWN;
			if (featureDetail instanceof DomainItemDetail) {
				featureDetailType = FeatureDetailItem.FeatureDetailType.WORK_ORDER;
			} else if (featureDetail instanceof AssetDetail) {
				featureDetailType = FeatureDetailItem.FeatureDetailType.ASSET;
			}

			List<BaseOverFlowTextItem> overFlowTextItems = null;

			if (! Boolean.TRUE.equals(parentEditable)) {
				overFlowTextItems = super.loadWorkflowMenuItems(featureDetail.getId(), featureDetailType, closeIfNoActions, isReadOnly());
			}
			addActionsToUI(overFlowTextItems, featureDetail.getId());
		}
	}

	/**
	 * closeIfNoActions is set only after the base class handles the action, so later menu loads
	 * pass true for it.
	 */
	public void onActionClick(ActionData action) {
		super.onActionClick(action, featureDetail);
		closeIfNoActions = true;
	}

	/**
	 * Submits the selected child features under the temporary parent id before the real parent
	 * exists, after clearing the stored work order extras. A sticky selection event carrying the
	 * parent type id is posted only when the submit returns OK.
	 */
	public void postFilterChildDomainItemTypes(long parentWorkOrderTypeId, Multimap<DomainItemTypeMapLayer, FeatureListItem> domainItemTypeFeatures) {
		// Temporary parent id for the child domain items.
		long tmpAlternateWorkOrderId = -9223372036854775688L;

		Store.getInstance().put(Store.Key.WORK_ORDER_EXTRAS, null);

		ChildDomainItemListManager.SubmitChildDomainItemsResult submitChildDomainItemsResult = ChildDomainItemListManager.submitChildWorkOrders(tmpAlternateWorkOrderId, null, domainItemTypeFeatures, false, null, tmpAlternateWorkOrderId);
		if (submitChildDomainItemsResult == ChildDomainItemListManager.SubmitChildDomainItemsResult.OK) {
			EventBus.getDefault().postSticky(new ChildWorkOrdersSelectedEvent(true, parentWorkOrderTypeId, null));
		}
	}

	/**
	 * Builds an empty form for the work order as the current user and module. With existingDraftId
	 * set, the draft's three attachment groups, all looked up in DRAFT status, are each handed to
	 * initializeRemovedAttachments on the new form.
	 */
	public void createForm(FormDefinitionData formDefinition, long workOrderId, boolean quickFill, Long existingDraftId) {
		LogUtils.i("Creating a new form of type " + formDefinition + " for work order " + workOrderId);

		FormDetail formDetail = BaseFormHelper.getInstance().createEmptyForm(formDefinition, workOrderId, State.getInstance().getCurrentUserId(), State.getInstance().getCurrentModuleId(), quickFill, existingDraftId);
		if (formDetail != null) {
			LogUtils.i("Creating form id: " + formDetail.getId() + " existing draft id: " + existingDraftId);

			if (existingDraftId != null) {
				formDetail.initializeRemovedAttachments(BaseFormHelper.transform(AttachmentData.findAttachmentsNotSignaturesByFormIdAndStatus(existingDraftId, BaseDomainItem.Status.DRAFT)));
				formDetail.initializeRemovedAttachments(BaseFormHelper.transform(AttachmentData.findSignaturesByFormIdAndStatus(existingDraftId, BaseDomainItem.Status.DRAFT)));
				formDetail.initializeRemovedAttachments(BaseFormHelper.transform(AttachmentData.findByFormIdAndStatusAndInactive(existingDraftId, BaseDomainItem.Status.DRAFT)));
			}
			LogUtils.i("Empty form created.");

			// Site-creation forms hide lastCallStatus when the field exists. The check uses the
			// formDefinitionId field, not the id of the definition passed in.
			if (ConfigData.isCreateSiteForm(false, formDefinitionId)) {
				if (formDetail.getAttributes().containsKey("lastCallStatus")) {
					formDetail.getAttributes().get("lastCallStatus").setVisible(false);
				}
			}

			postCreateFeatureDetail(formDetail, false);
		} else {
			Platform.getInstance().showToast(R.string.form_map_layer_not_found_in_app, Toast.LENGTH_LONG);
			finish();
			return;
		}
	}

	/**
	 * Subclass hook that receives every feature this class builds or opens; isUpdateAsCreate
	 * carries the showUpdateAsCreate choice of the calling path.
	 */
	public abstract void postCreateFeatureDetail(FeatureDetail featureDetail, boolean isUpdateAsCreate);

	/**
	 * Lets an edit of an existing form clear the base create flag;
	 * editExistingFormAfterConfirmation skips the call when the edit is shown as a create.
	 */
	protected void updateIsCreateFlagForSingleFormOnlyAction(boolean isCreate) {
		this.isCreate = isCreate;
	}

	@Override
	public void reloadFeature() {
		// Stamps lastRefreshNanos on the worker thread, then on the UI thread closes the screen if
		// the reload produced no feature, or redraws it through loadFeature.
		Runnable completion = () -> {
			lastRefreshNanos = System.nanoTime();

			Platform.getInstance().foreground(() -> {
				if (featureDetail == null) {
					LogUtils.e("Feature detail for feature could not be loaded");
					finish();
					return;
				}
                loadFeature();
			});
		};

		reloadFeature(completion);
	}

	public void reloadFeature(Runnable completion) {
		// Editable site-creation forms are never reloaded and the completion does not run. Called
		// on the main thread, this re-enters itself on a background thread, so the database load
		// runs off the main thread; featureDetail must be non-null on entry.
		if (!readOnly && featureDetail instanceof FormDetail && ConfigData.isCreateSiteForm(false, ((FormDetail) featureDetail).getFormDefinitionId())) {
			LogUtils.i("Must be a Install on new site form. Not reloading it.");
		} else if (Platform.getInstance().isMainThread()) {
			Platform.getInstance().background(() -> reloadFeature(completion));
		} else {
			LogUtils.i("Reload feature");

			// The static loader may return null, which the completion has to handle before using
			// the result.
			setFeatureDetail(loadFeatureDetail(featureDetail.createFeatureListItem()));

			completion.run();
		}
	}

    /**
     * Sticky request to open a form on a feature. Only the manager whose feature id matches acts:
     * it removes the sticky copy and cancels further delivery, then calls the base class overload
     * rather than the private createOrEditForm below.
     */
    @Subscribe(sticky = true)
    public void onCreateOrEditFormEvent(CreateOrEditFormEvent event) {
        if (event.getTargetId() == getFeatureDetail().getId()) {
            EventBus.getDefault().removeStickyEvent(event);
            EventBus.getDefault().cancelEventDelivery(event);
            FormDefinitionListItem formDefinitionListItem = event.getFormDefinitionListItem();
            super.createOrEditForm(formDefinitionListItem.getFormDefinition(), formDefinitionListItem.isSingleFormOnly(), featureDetail.getId(), null);
        }
    }

    /**
     * Site forms are always created fresh. Single-form definitions: draft and complete both
     * present gives a choice dialog, draft only the edit-draft dialog, complete only a direct
     * edit, neither a create. Multiple forms: a draft without a complete gives the edit-draft
     * dialog, otherwise a create.
     */
    private void createOrEditForm(FormDefinitionData formDefinitionData, long workOrderId, boolean singleFormOnly) {
        long formDefinitionId = formDefinitionData.getId();
        if (ConfigData.isCreateSiteForm(false, formDefinitionId)) {
            createForm(formDefinitionData, workOrderId, false, null);
        } else { /* Not site form */
            FormData existingFormToEdit = null;
            if (singleFormOnly) {
                FormData existingCompleteForm = FormData.findByFormDefinitionIdAndWorkOrderIdAndStatus(formDefinitionId, workOrderId, BaseDomainItem.Status.COMPLETE);
                FormData existingDraftForm = FormData.findByFormDefinitionIdAndWorkOrderIdAndStatus(formDefinitionId, workOrderId, BaseDomainItem.Status.DRAFT);

                LogUtils.i("createOrEditForm wo: [" + workOrderId + "] def: [" + formDefinitionId + "] complete: [" + (existingCompleteForm == null ? "null" : existingCompleteForm.getId())
                        + "] draft : [" + (existingDraftForm == null ? "null" : existingDraftForm.getId()) + "]");

                if (existingDraftForm != null) {
                    if (existingCompleteForm != null) {
                        /* Draft and complete exist, ask the user if they want to edit the draft or the complete */
                        DialogArgs dialogArgs = new DialogArgs<STuple>(Platform.getInstance().getString(R.string.edit_existing_or_draft_title),
                                Platform.getInstance().getString(R.string.edit_existing_or_draft));
                        dialogArgs.setTag("DIALOG_TAG_EDIT_COMPLETE_OR_DRAFT");
                        // Arg order (draft, complete, definition) matters: confirm opens a, the
                        // draft, and cancel opens b, the complete form.
                        dialogArgs.setArg(new STuple(existingDraftForm, existingCompleteForm, formDefinitionData));
                        dialogArgs.setCancelable(true);
                        dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.prompt_discard_ok));
                        dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.prompt_discard_cancel));
                        dialogArgs.setMiddleButtonText(null);

                        BaseUiUtils.getInstance().show(dialogArgs);
                        return;
                    }

                    DialogArgs dialogArgs = new DialogArgs<STuple>(Platform.getInstance().getString(R.string.edit_draft_title),
                            Platform.getInstance().getString(R.string.edit_draft));
                    dialogArgs.setTag("DIALOG_TAG_EDIT_DRAFT");
                    // Arg (draft, work order id, definition): confirm edits the draft and shows it
                    // as a create, cancel creates a new form that takes over the draft's
                    // attachments as removed.
                    dialogArgs.setArg(new STuple(existingDraftForm, workOrderId, formDefinitionData));
                    dialogArgs.setCancelable(true);
                    dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.prompt_discard_ok));
                    dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.prompt_discard_cancel));
                    dialogArgs.setMiddleButtonText(null);

                    BaseUiUtils.getInstance().show(dialogArgs);
                    return;
                } else if (existingCompleteForm != null) {
                    existingFormToEdit = existingCompleteForm;
                }
            } else { /* Multiple forms allowed */
                FormData existingDraftForm = FormData.findDraftWithNoCompleteByFormDefinitionIdAndWorkOrderId(formDefinitionId, workOrderId);

                if (existingDraftForm != null) {
                    DialogArgs dialogArgs = new DialogArgs<STuple>(Platform.getInstance().getString(R.string.edit_draft_title),
                            Platform.getInstance().getString(R.string.edit_draft));
                    dialogArgs.setTag("DIALOG_TAG_EDIT_DRAFT");
                    dialogArgs.setArg(new STuple(existingDraftForm, workOrderId, formDefinitionData));
                    dialogArgs.setCancelable(true);
                    dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.prompt_discard_ok));
                    dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.prompt_discard_cancel));
                    dialogArgs.setMiddleButtonText(null);
                    BaseUiUtils.getInstance().show(dialogArgs);
                    return;
                }
            }

            if (existingFormToEdit != null) {
                // Editing a complete form directly passes showUpdateAsCreate false, which clears
                // the create flag.
                editExistingFormAfterConfirmation(existingFormToEdit.getId(), formDefinitionData.getId(), existingFormToEdit.getStatus(), false);
            } else {
                createFormAfterConfirmation(formDefinitionData, workOrderId, null);
            }
        }
    }

    /**
     * Same template gate as in onCreate, but the arg carries the work order id and the draft id,
     * so every copy-dialog answer leads to createForm rather than to a new work order.
     */
    private void createFormAfterConfirmation(FormDefinitionData formDefinition, long workOrderId, Long existingDraftId) {
        if (formDefinition.isCloneable()) {
            String hideCopyDataPromptFormDefinitionIdsStr = ConfigData.getUserPreference(State.getInstance().getCurrentUserId(),
                    "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS");
            List<Long> hideCopyDataPromptFormDefinitionIds = StringUtils.parseLongList(hideCopyDataPromptFormDefinitionIdsStr);
            if (!hideCopyDataPromptFormDefinitionIds.contains(formDefinition.getId())) {
                Map<String, String> templateValuesMap = WorkData.queryTemplateFormAttributeValuesForFormDefinition(State.getInstance().getCurrentUserId(), formDefinition.getId());
                if (!templateValuesMap.isEmpty()) {
                    DialogArgs dialogArgs = new DialogArgs<STuple>(Platform.getInstance().getString(R.string.form_copy_values_title),
                            Platform.getInstance().getString(R.string.form_copy_values));
                    dialogArgs.setTag("DIALOG_TAG_COPY_FORM_DATA");
                    dialogArgs.setArg(new STuple(workOrderId, formDefinition.getId(), existingDraftId));
                    dialogArgs.setCancelable(true);
                    dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.btn_yes));
                    dialogArgs.setCancelButtonText(Platform.getInstance().getString(R.string.btn_not_now));
                    dialogArgs.setMiddleButtonText(Platform.getInstance().getString(R.string.btn_never));
                    BaseUiUtils.getInstance().show(dialogArgs);
                    return;
                }
            }
        }

        createForm(formDefinition, workOrderId, false, existingDraftId);
    }

    /**
     * With showUpdateAsCreate true, as on the edit-draft confirm, the create flag is kept, so a
     * draft of a new form is still presented as a create. Missing feature info or an unbuildable
     * form returns with nothing shown.
     */
    private void editExistingFormAfterConfirmation(long formId, long formDefinitionId, BaseDomainItem.Status status, boolean showUpdateAsCreate) {
        if (!showUpdateAsCreate) {
            updateIsCreateFlagForSingleFormOnlyAction(false);
        }

        FormDefinitionData formDefinition = ConfigData.getFormDefinition(formDefinitionId);

        LogUtils.i("Editing existing form " + formId + " of type for work order");

        FeatureInfo featureInfo = BaseFormHelper.getFeatureInfo(formDefinition, State.getInstance().getCurrentModuleId());
        if (featureInfo == null) return;

        final FormDetail formDetail = BaseFormHelper.createEditableForm(featureInfo, formId, status);
        if (formDetail == null) {
            return;
        }

        postCreateFeatureDetail(formDetail, showUpdateAsCreate);
    }


    @Override
	@Subscribe
	public void onConfirmGenericDialog(DialogConfirmEvent event) {
		// Dispatches the positive button by dialog tag; unmatched tags go to the base class.
		switch (event.getTag()) {
            case "DIALOG_TAG_EDIT_DRAFT": {
                @SuppressWarnings("unchecked")
                STuple<FormData, Long, FormDefinitionData> args = (STuple) event.getArg();
                editExistingFormAfterConfirmation(args.a.getId(), args.c.getId(), args.a.getStatus(), true);
                break;
            }

            // Opens args.a. A form is reopened by id and definition; any other record is treated
            // as a work order and converted to a detail in its own status.
            case "DIALOG_TAG_EDIT_COMPLETE_OR_DRAFT": {
                @SuppressWarnings("unchecked")
                STuple<BaseDomainItem, BaseDomainItem, Serializable> args = (STuple) event.getArg();
                if (args.a instanceof FormData) {
                    FormData formData = (FormData) args.a;
                    editExistingFormAfterConfirmation(formData.getId(), formData.getFormDefinitionId(), args.a.getStatus(), false);
                } else {
                    BaseDomainItem baseDomainItem = args.a;
                    DomainItemDetail domainItemDetail = BaseFormHelper.workOrderToFeature(baseDomainItem.getId(), State.getInstance().getCurrentModuleId(), baseDomainItem.getStatus());
                    postCreateFeatureDetail(domainItemDetail, false);
                }

                break;
            }

            case "DIALOG_TAG_CANCEL_DISCARD_SAVE_DRAFT":
                // Save-draft answer: on-screen values are pulled into featureDetail and GPS
                // streaming stops before anything is written.
                updateFeatureFromUi();

                if (streaming) { streaming = false; }
                BaseGlobalLocationListener.getInstance(false).stopCaptureGPSStream();

                boolean isCityworksClassification = DomainItemClassification.get(State.getInstance().getCurrentClassificationId()).isCityworksClassification();
                if (! isCityworksClassification && featureDetail instanceof DomainItemDetail) {
                    // Remove children still held under the temporary parent id.
                    DomainItem.deleteByParent(-9223372036854775688L);
                }

                // Long.MIN_VALUE means the save failed: the form stays open and backPressed is
                // reset so onPause does not report a cancel. On success a Cityworks classification
                // adds a launch key to the extras, then openTargetOrFinish or finish runs.
                long workOrderId = save(BaseDomainItem.Status.DRAFT);
                if (workOrderId != Long.MIN_VALUE) {
					if(isCityworksClassification && null != event.getExtras()) {
                        event.getExtras().putString("KEY_LAUNCH_VIEW_CONTROLLER", "MainWithDraft");
                    }
                }
                if (workOrderId != Long.MIN_VALUE) {
                    if (event.getExtras() != null) {
                        openTargetOrFinish(event.getExtras());
                    } else {
                        finish();
                    }
                } else {
                    setBackPressed(false);
                }
                break;
            // Yes on the copy prompt: create with quick fill from the template values.
            case "DIALOG_TAG_COPY_FORM_DATA": {
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("User chose to copy form data from template");
                }
                @SuppressWarnings("unchecked")
                STuple<Long, Long, Long> args = (STuple) event.getArg();
                createFormAfterCopyDialog(true, args.a, args.b, args.c);
                break;
            }
            case "DIALOG_TAG_VEHICLE_NOT_SETUP":
                // The event is consumed here so no other subscriber reacts before the vehicle and
                // crew form opens.
                EventBus.getDefault().removeStickyEvent(event);
                EventBus.getDefault().cancelEventDelivery(event);

                BaseUiUtils.getInstance().showVehicleCrewForm();
                break;

			default:
				super.onConfirmGenericDialog(event);
		}
	}

    protected abstract void openTargetOrFinish(Bundle extras);

	@Override
	protected abstract void updateFeatureFromUi();

	@Override
	@Subscribe
	public void onNeutralGenericDialog(DialogNeutralEvent event) {
		// Dispatches the middle button by tag; unmatched tags go to the base class.
		switch (event.getTag()) {
            case "DIALOG_TAG_CANCEL_DISCARD_SAVE_DRAFT":
                LogUtils.i("User chose to discard unsaved changes, closing form.");

                // Discard answer. discardChanges is set first so onPause writes no draft. Non-form
                // features drop children under the temporary parent id, and a newly created
                // Cityworks activity also drops its related-activity relationships.
                discardChanges = true;
                if (streaming) {
                    LogUtils.i("Stopping stream after discarding form.");
                    streaming = false;
                }

                if (! isFormDetail()) {
                    DomainItem.deleteByParent(-9223372036854775688L);
                }

                if (isCreate && domainItemTypeId != null && ConfigData.getWorkOrderTypeSource(domainItemTypeId) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                    InspectionsDomainItemUtil.removeRelatedActivityRelationShips(featureDetail.getId());
                }

                // A work order deletes its own DRAFT row, and its children first only when it is
                // itself a draft; any other feature deletes its DRAFT form row. The sticky update
                // event then lets lists refresh.
                if (featureDetail instanceof DomainItemDetail) {
                    if (featureDetail.getStatus() == BaseDomainItem.Status.DRAFT) {
                        DomainItem.deleteByParent(featureDetail.getId());
                    }

                    DomainItem.delete(featureDetail.getId(), BaseDomainItem.Status.DRAFT);
                } else {
                    FormData.delete(featureDetail.getId(), BaseDomainItem.Status.DRAFT);
                }

                EventBus.getDefault().postSticky(new WorkOrdersUpdatedEvent());

                BaseGlobalLocationListener.getInstance(false).stopCaptureGPSStream();
                if (event.getExtras() != null) {
                    openTargetOrFinish(event.getExtras());
                } else {
                    finish();
                }
                break;
            case "DIALOG_TAG_COPY_FORM_DATA": {
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("User chose never to copy form data from template");
                }
                @SuppressWarnings("unchecked")
                STuple<Long, Long, Long> args = (STuple) event.getArg();
                // Never on the copy prompt: the definition id is appended to the user's hide list
                // only if absent, and the form is created without quick fill. Example: a stored
                // list of 12 and 40 becomes 12, 40 and 55 when never is chosen on 55; choosing
                // never on 40 changes nothing.
                long formDefinitionIdForCreate = args.b;
                if (formDefinitionIdForCreate != -1) {
                    String hideCopyDataPromptFormDefinitionIdsStr = ConfigData.getUserPreference(State.getInstance().getCurrentUserId(),
                            "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS");
                    List<Long> hideCopyDataPromptFormDefinitionIds = StringUtils.parseLongList(hideCopyDataPromptFormDefinitionIdsStr);
                    if (!hideCopyDataPromptFormDefinitionIds.contains(formDefinitionIdForCreate)) {
                        hideCopyDataPromptFormDefinitionIds.add(formDefinitionIdForCreate);
                        String newValue = StringUtils.longListToString(hideCopyDataPromptFormDefinitionIds);
                        ConfigData.insertOrUpdateUserPreference(State.getInstance().getCurrentUserId(),
                                "PREF_HIDE_COPY_DATA_PROMPT_FORM_DEFINITION_IDS", newValue);
                    }
                }
                createFormAfterCopyDialog(false, args.a, args.b, args.c);
                break;
            }
			default:
				super.onNeutralGenericDialog(event);
		}
	}

	/**
	 * Shared by all three copy-dialog answers: yes passes quickFill true, never and dismiss pass
	 * false. No work order and no draft means the prompt came from onCreate's work order type
	 * path, so a new work order of domainItemTypeId is built; otherwise a form is created. Missing
	 * ids log and return without closing.
	 */
	private void createFormAfterCopyDialog(boolean quickFill, Long workOrderId, Long formDefinitionId, Long existingDraftId) {
		if (formDefinitionId == -1) {
			LogUtils.e("Unexpected missing formDefinitionId after copy form dialog");
			return;
		}

		FormDefinitionData formDefinition = ConfigData.getFormDefinition(formDefinitionId);
		if (formDefinition == null) {
			LogUtils.e("Unexpected missing FormDefinition for id " + formDefinitionId);
			return;
		}

		if (workOrderId == null && existingDraftId == null) {
			final DomainItemDetail domainItemDetail = BaseFormHelper.createEmptyWorkOrderForWorkOrderType(State.getInstance().getCurrentModuleId(), domainItemTypeId, quickFill);
			postCreateFeatureDetail(domainItemDetail, false);
		} else {
			createForm(formDefinition, workOrderId, quickFill, existingDraftId);
		}
	}

	@Override
	@Subscribe
	public void onCancelGenericDialog(DialogCancelEvent event) {
		// Dispatches the cancel button by tag; unmatched tags go to the base class.
		switch (event.getTag()) {
            case "DIALOG_TAG_EDIT_COMPLETE_OR_DRAFT": {
                @SuppressWarnings("unchecked")
                STuple<BaseDomainItem, BaseDomainItem, Serializable> args = (STuple) event.getArg();
                // Cancel opens args.b, the complete version; when args.a is a form, args.b is cast
                // to FormData as well.
                if (args.a instanceof FormData) {
                    FormData formData = (FormData) args.b;
                    editExistingFormAfterConfirmation(formData.getId(), formData.getFormDefinitionId(), formData.getStatus(), false);
                } else {
                    BaseDomainItem workOrderData = args.b;
                    DomainItemDetail domainItemDetail = BaseFormHelper.workOrderToFeature(workOrderData.getId(), State.getInstance().getCurrentModuleId(), workOrderData.getStatus());
                    postCreateFeatureDetail(domainItemDetail, false);
                }

                break;
            }

            case "DIALOG_TAG_EDIT_DRAFT": {
                @SuppressWarnings("unchecked")
                STuple<FormData, Long, FormDefinitionData> args = (STuple) event.getArg();
                // Cancel on edit-draft creates a new form and passes the draft's id, so the
                // draft's attachments are marked removed on the new one.
                createFormAfterConfirmation(args.c, args.b, args.a.getId());
                break;
            }

            case "DIALOG_TAG_CANCEL_DISCARD_SAVE_DRAFT":
                // Cancel keeps the form open and resets the back flag, so onPause reports no
                // cancellation to the delegate.
                setBackPressed(false);
                break;
            case "DIALOG_TAG_COPY_FORM_DATA": {
                if (LogUtils.isLoggable(Log.DEBUG)) {
                    LogUtils.d("User dismissed copy form data from template");
                }
                @SuppressWarnings("unchecked")
                STuple<Long, Long, Long> args = (STuple) event.getArg();
                // Dismissal creates the form like never does, but leaves the hide-list preference
                // unchanged.
                createFormAfterCopyDialog(false, args.a, args.b, args.c);
                break;
            }
            case DIALOG_TAG_FORCE_COLLECT_POSITION:
                // Declining force-collection calls setGeometryAttribute with no position and no
                // geometry, which nulls the field, updates the GPS fields from the null geometry
                // and marks the form modified.
                AttributeDefinition attributeDefinition = (AttributeDefinition) event.getArg();
                setGeometryAttribute(attributeDefinition, null, null);
                break;

            default:
                super.onCancelGenericDialog(event);
        }
    }

	@Override
	protected boolean shouldProcessEventForId(long id) {
		// Base class events are handled only when their id matches the feature being edited.
		return getFeatureDetail().getId() == id;
	}

	/**
	 * Dispatches on the feature's class; both paths return the saved id, or Long.MIN_VALUE on
	 * failure.
	 */
	public long save(BaseDomainItem.Status status) {
		if (featureDetail instanceof DomainItemDetail) {
			return saveWorkOrder(isCreate(), status);
		} else {
			return saveForm(status);
		}
	}

	private long saveForm(BaseDomainItem.Status status) {
		// The delegate gets success as result != Long.MIN_VALUE together with the base class's
		// pre-save script result; work order saves do not notify it.
		long result = BaseFormHelper.saveForm(this, featureDetail, status);
		if (delegate != null) {
			delegate.onSaved(result != Long.MIN_VALUE, preSaveScriptResult, status);
		}
		return result;
	}

	public long saveWorkOrder(boolean isCreate, BaseDomainItem.Status status) {
		// Casts featureDetail, so it is meant for work orders only.
		DomainItemDetail domainItemDetail = (DomainItemDetail) featureDetail;
		return saveWorkOrder(isCreate, status, domainItemDetail);
	}


	/**
	 * Builds a DomainItem row from the detail: Cityworks activities through their create-or-update
	 * helper, others from the detail and current user. It sets the status, attaches address data
	 * for non-Cityworks items with an address id, and gives a new item a random object_guid when
	 * it has none.
	 */
	public long saveWorkOrder(boolean isCreate, BaseDomainItem.Status status, DomainItemDetail domainItemDetail) {
		DomainItem domainItem = null;
		boolean isCityworksActivity = ConfigData.getWorkOrderTypeSource(domainItemDetail.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY;
		if( isCityworksActivity ) {
			domainItem = CommonUtil.createOrUpdateCityworksDomainItem(domainItemDetail,status,isCreate);
		} else {
			domainItem = new DomainItem(domainItemDetail, State.getInstance().getCurrentUserId());
		}
		domainItem.setStatus(status);
		if (domainItemDetail.getAddressId() != null && !isCityworksActivity ) {
			AddressData addressData = BaseFormHelper.createWorkOrderAddressData(domainItemDetail);
			addressData.setStatus(status);
			domainItem.setAddressData(addressData);
		}
		if (isCreate && domainItem.get("object_guid") == null) {
			domainItem.set("object_guid", UUID.randomUUID().toString());
		}

		CommonUtil.setSelectedEntityType("");

		// The id is read from the detail before the save, and both the return value and the posted
		// events use it, not any id the row receives while saving.
		long workOrderId = domainItemDetail.getId();

		String msg = (isCreate ? "Creating" : "Updating") + " domain item " + domainItemDetail;
		LogUtils.i(msg);

		try {
			domainItem.save(true);

			// DRAFT sets only draftSaved; COMPLETE clears modified and sets both flags, and for
			// Cityworks activities also records the id as modified and updates related
			// relationship status. Other statuses leave the flags as they were.
			if (status == BaseDomainItem.Status.DRAFT) {
				setDraftSaved(true);
			} else if (status == BaseDomainItem.Status.COMPLETE) {
				if(isCityworksActivity) {
					State.getInstance().addToCityworksModifiedIds(domainItem.getId());
					InspectionsDomainItemUtil.updateRelatedDomainItemRelationshipStatus(domainItem);
				}
				setModified("*save",false);
				setDraftSaved(true);
				setSaved(true);
			}
		} catch (DataStoreException dse) {
			String title = Platform.getInstance().getString(R.string.er_db_save_title);
			String message = Platform.getInstance().getString(R.string.er_db_save, domainItemDetail.getFeatureInfo().getDescription());
			BaseUiUtils.getInstance().show(new DialogArgs<Long>().setTitle(title).setMessage(message).setError(true));
			return Long.MIN_VALUE;
		}

		if (workOrderId != Long.MIN_VALUE) {
			// Sticky events reach screens that register later too; the page index lets
			// onFormSavedEvent restore the same page for work orders. Example: a COMPLETE save of
			// work order 42 returns 42 and posts a WorkOrdersUpdatedEvent for 42.
			FormSavedEvent formSavedEvent = new FormSavedEvent(domainItemDetail, status);
			formSavedEvent.setIndex(getCurrentFormPage());
			EventBus.getDefault().postSticky(formSavedEvent);
			EventBus.getDefault().postSticky(new WorkOrdersUpdatedEvent(workOrderId));

			// On COMPLETE, when the definition may be shared as a template, each attribute is
			// serialized and stored as a template value; the loop stops at the first failed write,
			// leaving later attributes unstored.
			if (status == BaseDomainItem.Status.COMPLETE) {
				boolean saveAsTemplate = BaseFormHelper.canShareAsTemplate(domainItemDetail.getFormDefinitionId());
				if (saveAsTemplate) {
					Map<String, CustomFieldData> attributes = domainItemDetail.getAttributes();
					for (Map.Entry<String, CustomFieldData> entry : attributes.entrySet()) {
						String key = entry.getKey();
						CustomFieldData data = entry.getValue();

						String newStrVal = BaseFormHelper.toStringJsonField(data);

						if (LogUtils.isLoggable(Log.VERBOSE)) {
							LogUtils.v("Saving " + key + " = '" + newStrVal + "'");
						}

						if (!BaseFormHelper.insertOrUpdateTemplate(saveAsTemplate, data, domainItemDetail.getFormDefinitionId(), newStrVal)) {
							break;
						}
					}
				}
			}

			return workOrderId;
		} else {
			return Long.MIN_VALUE;
		}
	}

	/**
	 * Provide interface for extending classes to load menu items into action menu
	 *
     * @param overFlowTextList The overflow item list.
	 */
	public abstract void addActionsToUI(List<BaseOverFlowTextItem> overFlowTextList, long featureId);

	/**
	 * Subclass hook that redraws the screen from featureDetail; the reload and save-event paths
	 * call it on the UI thread.
	 */
	public abstract void loadFeature();

	/**
	 * Static, so one value is shared across all managers; makePageTitle shows it as the count for
	 * Telog alarm fields.
	 */
	public static int telogAlarmsTotalCount = 0;

	/**
	 * Attribute key whose allowed values applyAllFilters narrows to the current module's work
	 * order types.
	 */
	private static final String WORK_ORDER_TYPE_PROPERTY_NAME = "workOrderType";

	/**
	 * Main-thread sticky handler for top-level fields only; events for fields with a parent are
	 * left alone, sticky copy included. Removing the sticky event before the work keeps it from
	 * being replayed on the next registration. The posted FormModifiedEvent is what leads
	 * onFormModifiedEvent to run scripts.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
	public void onFieldValueChangedEvent(FieldValueChangedEvent event) {
		if (event.getValue().getAttributeDefinition().getParent() == null) {
			if (LogUtils.isLoggable(Log.VERBOSE)) {
				LogUtils.v("onFieldValueChangeEvent: " + event.getValue().getAttributeDefinition().getAliasName());
			}
			EventBus.getDefault().removeStickyEvent(event);

			if (featureDetail != null) {
				String columnName = event.getValue().getAttributeDefinition().getColumnName();
				setModified(columnName, true);

				// Re-applies the filters this field drives on other fields, using its new value.
				BaseFormHelper.getInstance().applyFilter(featureDetail.getAttributes(), event.getValue().getAttributeDefinition().getFilteredFieldValues(), event.getValue().getValue(), featureDetail instanceof FormDetail, event.getValue().getAttributeDefinition().getColumnName(), true);

				if(event.getValue().getAttributeDefinition().getColumnName().equals("typeName")) {
					updateTelogCustomFieldLabels(event.getValue());
				}

				EventBus.getDefault().postSticky(new FormModifiedEvent(featureDetail, event.getValue().getAttributeDefinition()));

				if (LogUtils.isLoggable(Log.VERBOSE)) {
					LogUtils.v("onFieldValueChangeEvent complete: " + event.getValue().getAttributeDefinition().getAliasName());
				}
			}
		}
	}

	/**
	 * Priority 10 runs this before default-priority subscribers in the same thread mode.
	 * FormSavedEvent is a subtype of this event and EventBus delivers it here too, so skipping it
	 * keeps a save from setting modified again.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN, sticky = true, priority = 10)
	public void onFormModifiedEvent(FormModifiedEvent event) {
		if (event instanceof FormSavedEvent) {
			return;
		}

		if (event.isSameId(featureDetail)) {
            // A change of child items on a feature without geometry tries to derive the geometry
            // from those children.
            if(featureDetail.getGeometry() == null && event.isChildDomainItemsChanged()) {
                setGeometryForIncludedAssets();
            }
			setModified(featureDetail.getDisplayText(), true);

			// Scripts run only when the event asks for them, the form is editable and an
			// onAttributeChanged script exists; the trigger tells the script whether children or
			// an attribute changed.
			if (event.isRunScripts() && !isReadOnly() && !TextUtils.isEmpty(featureDetail.getOnAttributeChanged())) {
				ScriptData.Trigger trigger = event.isChildDomainItemsChanged() ? ScriptData.Trigger.ChildDomainItemsChanged : ScriptData.Trigger.AttributeChanged;
				runScript(new ScriptTriggerEvent(featureDetail, featureDetail.getOnAttributeChanged(), event.getTriggeringAttribute(), trigger, isCreate()));
			}
		}
	}

	/**
	 * For each of userField1 to userField5 present, the selected Telog site type's label is used
	 * when non-empty, otherwise the alias stored in the form definition is restored, so changing
	 * to a type without labels undoes earlier relabels. Only the first site type found for the
	 * name is used. Example: a type with only label 2 set relabels field 2 and reverts fields 1,
	 * 3, 4 and 5.
	 */
	private void updateTelogCustomFieldLabels(CustomFieldData customFieldData) {
        List<CustomFieldData> userFields = new ArrayList<>();
		Object telogSiteTypeName = customFieldData.getValue();
		TelogSiteType telogSiteType = telogSiteTypeName != null ? TelogSiteType.findByName(telogSiteTypeName.toString()).get(0) : null;

		CustomFieldData userField1 = featureDetail.getAttributes().get("userField1");
		if(userField1 != null) {
			AttributeDefinition ad = userField1.getAttributeDefinition();
			if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField1Label())) {
				ad.setAliasName(telogSiteType.getUserField1Label());
			} else {
				AttributeDefinition orig = AttributeDefinition.findById(false, formDefinitionId, ad.getId());
				ad.setAliasName(orig.getAliasName());
			}
            userFields.add(userField1);
		}

		CustomFieldData userField2 = featureDetail.getAttributes().get("userField2");
		if(userField2 != null) {
			AttributeDefinition ad = userField2.getAttributeDefinition();
			if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField2Label())) {
				ad.setAliasName(telogSiteType.getUserField2Label());
			} else {
				AttributeDefinition orig = AttributeDefinition.findById(false, formDefinitionId, ad.getId());
				ad.setAliasName(orig.getAliasName());
			}
            userFields.add(userField2);
		}

		CustomFieldData userField3 = featureDetail.getAttributes().get("userField3");
		if(userField3 != null) {
			AttributeDefinition ad = userField3.getAttributeDefinition();
			if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField3Label())) {
				ad.setAliasName(telogSiteType.getUserField3Label());
			} else {
				AttributeDefinition orig = AttributeDefinition.findById(false, formDefinitionId, ad.getId());
				ad.setAliasName(orig.getAliasName());
			}
            userFields.add(userField3);
		}

		CustomFieldData userField4 = featureDetail.getAttributes().get("userField4");
		if(userField4 != null) {
			AttributeDefinition ad = userField4.getAttributeDefinition();
			if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField4Label())) {
				ad.setAliasName(telogSiteType.getUserField4Label());
			} else {
				AttributeDefinition orig = AttributeDefinition.findById(false, formDefinitionId, ad.getId());
				ad.setAliasName(orig.getAliasName());
			}
            userFields.add(userField4);
		}

		CustomFieldData userField5 = featureDetail.getAttributes().get("userField5");
		if(userField5 != null) {
			AttributeDefinition ad = userField5.getAttributeDefinition();
			if(telogSiteType != null && !TextUtils.isEmpty(telogSiteType.getUserField5Label())) {
				ad.setAliasName(telogSiteType.getUserField5Label());
			} else {
				AttributeDefinition orig = AttributeDefinition.findById(false, formDefinitionId, ad.getId());
				ad.setAliasName(orig.getAliasName());
			}
            userFields.add(userField5);
		}

        // One event lists every relabelled field, so the UI refreshes the labels in one pass.
        if (!userFields.isEmpty()) {
            EventBus.getDefault().postSticky(new FieldLabelChangedEvent(userFields));
        }
	}

    /**
     * Only for work orders without geometry. Children are gathered under the real id and under the
     * temporary parent id so unsaved selections count; Cityworks activities count only children of
     * the assetToInspect attribute. When the first child is not a Cityworks activity type and has
     * geometry, the centre of all child geometries becomes the feature geometry. Example: children
     * at (0,0) and (10,4) give the centre (5,2).
     */
    private void setGeometryForIncludedAssets() {
        if(featureDetail instanceof DomainItemDetail && featureDetail.getGeometry() == null) {
            ArrayList<DomainItem> assetDatas = new ArrayList<>();
            DomainItemDetail domainItemDetail = (DomainItemDetail) featureDetail;
            if (ConfigData.getWorkOrderTypeSource(domainItemDetail.getWorkOrderTypeId()) == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                Long assetToInspectAttributeId = AttributeDefinition.findByColumnNameAndFormDefinitionId(false,
                        InspectionAllAttributes.assetToInspect.name(), domainItemDetail.getFormDefinitionId()).getId();
                assetDatas.addAll(DomainItem.findChildren(featureDetail.getId(), assetToInspectAttributeId));
                assetDatas.addAll(DomainItem.findChildren(-9223372036854775688L, assetToInspectAttributeId));
            }else {
                assetDatas.addAll(DomainItem.findChildren(featureDetail.getId()));
                assetDatas.addAll(DomainItem.findChildren(-9223372036854775688L));
            }


            if (!assetDatas.isEmpty()) {
                long workOrderTypeId = assetDatas.get(0).getWorkOrderTypeId();
                if (ConfigData.getWorkOrderTypeSource(workOrderTypeId) != BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                    Envelope extent = new Envelope();
                    if (assetDatas.get(0).getGeometry() != null) {
                        SpatialReference reference = assetDatas.get(0).getGeometry().getSpatialReference();
						for(DomainItem assetData : assetDatas) {
                            BaseMapUtils.merge(extent, assetData.getGeometry());
                        }

                        MapGeometry assetCentre = MapGeometry.create(extent.getCenter(), reference);
                        updateGeometryIfNull(assetCentre, null);
                    }
                }
            } else {
                // With no children at all, the record stored under the fixed id
                // -9223372036854775583 lends its geometry when it exists, and its COMPLETE row is
                // deleted whether or not it was found.
                DomainItem domainItem = DomainItem.findById(-9223372036854775583L);
                if (domainItem != null) {
                    updateGeometryIfNull(domainItem.getGeometry(), null);
                }
                DomainItem.delete(-9223372036854775583L, BaseDomainItem.Status.COMPLETE);
            }
        }
    }
    /**
     * Handles a form save event by reloading this form when the saved feature is this one or related to it.
     */
    @Subscribe(sticky = true)
    public void onFormSavedEvent(FormSavedEvent event) {
        // Work runs on a background thread because a reload queries the database. The identical
        // instance is skipped; the same id takes the event's copy; another work order while
        // editing a work order, another asset while editing an asset, or a form linked to this
        // feature causes a full reload.
        if (event.isModifiedSince(lastRefreshNanos)) {
            Platform.getInstance().background(() -> {

                // The local shadows the field, so every comparison below uses the feature as it
                // was when the task started.
                FeatureDetail featureDetail = getFeatureDetail();
                FeatureDetail latestFeatureDetail = null;

                if (!event.isSameInstance(featureDetail)) {
                    if (event.isSameId(featureDetail)) {
                        LogUtils.i("FormContainerViewController.onFormSavedEvent: Our form was updated, updating from form in event");
                        latestFeatureDetail = event.getFeatureDetail();
                    } else if ((event.getFeatureDetail() instanceof DomainItemDetail && featureDetail instanceof DomainItemDetail)
                            || (event.getFeatureDetail() instanceof AssetDetail && featureDetail instanceof AssetDetail)
                            || (event.getFeatureDetail() instanceof FormDetail && ((FormDetail) event.getFeatureDetail()).getLinkedWorkOrderId() == featureDetail.getId())) {
                        LogUtils.i("FormContainerViewController.onFormSavedEvent: We are a work order form, reloading from database.");
                        latestFeatureDetail = loadFeatureDetail(featureDetail.createFeatureListItem());
                    }

                    if (latestFeatureDetail != null) {
                        setFeatureDetail(latestFeatureDetail);

                        LogUtils.i("FormContainerViewController: onFormSavedEvent reloading page.");
                        // Work order saves restore the page index carried by the event; form saves
                        // keep the current page.
                        if (event.getFeatureDetail() instanceof DomainItemDetail) {
                            setCurrentFormPage(event.getIndex());
                        } else if (event.getFeatureDetail() instanceof FormDetail) {
                            setCurrentFormPage(getCurrentFormPage());
                        }
						Platform.getInstance().foreground(this::loadFeature);
                    }
                }
            });
        }
    }

    /**
     * Removed first, so the sticky geometry is handled once. Non-forms and forms without locator
     * fields store it at once. Otherwise the locator handler gets the form, a callback that stores
     * the geometry and one that refreshes the UI, and storing waits until the handler calls the
     * first callback.
     */
    @Subscribe(sticky = true, priority = 10)
    public void onCreateGeometryEvent(CreateGeometryEvent createGeometryEvent) {
        EventBus.getDefault().removeStickyEvent(createGeometryEvent);

        if (!(featureDetail instanceof FormDetail)) {
            _onCreateGeometryEvent(createGeometryEvent);

            return;
        }

        FormDetail formDetail = (FormDetail) featureDetail;

        boolean hasVLocFields = LocatorFormHandler.hasFields(formDetail);
        if (!hasVLocFields) {
            _onCreateGeometryEvent(createGeometryEvent);

            return;
        }

        locatorFormHandler.setupFields(formDetail);

        locatorFormHandler.setSaveGeometryCallback(() -> {
            _onCreateGeometryEvent(createGeometryEvent);

            return null;
        });

        locatorFormHandler.setRefreshUICallback(() -> {
            EventBus.getDefault().postSticky(new FormModifiedEvent(featureDetail));

            return null;
        });

        presentLocatorMessageCaptureViewController();
    }

	/**
	 * Same deferral as onCreateGeometryEvent, but only for point captures; lines and polygons are
	 * stored at once. This event is not sticky, so there is nothing to remove.
	 */
	@Subscribe
	public void onCapturePointEvent(CapturePointEvent capturePointEvent) {
		Geometry.Type geometryType = capturePointEvent.getGeometryType();
		if (geometryType != Geometry.Type.Point) {
			_onCapturePointEvent(capturePointEvent);

			return;
		}

		if (!(featureDetail instanceof FormDetail)) {
			_onCapturePointEvent(capturePointEvent);

			return;
		}

		FormDetail formDetail = (FormDetail) featureDetail;

		boolean hasVLocFields = LocatorFormHandler.hasFields(formDetail);
		if (!hasVLocFields) {
			_onCapturePointEvent(capturePointEvent);

			return;
		}

		locatorFormHandler.setupFields(formDetail);

		locatorFormHandler.setSaveGeometryCallback(() -> {
			_onCapturePointEvent(capturePointEvent);

			return null;
		});

		locatorFormHandler.setRefreshUICallback(() -> {
			EventBus.getDefault().postSticky(new FormModifiedEvent(featureDetail));

			return null;
		});

		presentLocatorMessageCaptureViewController();
	}

	/**
	 * Only logs in this class; a subclass can override it to show the locator capture screen.
	 */
	public void presentLocatorMessageCaptureViewController() {
		LogUtils.i("presentLocatorMessageCaptureViewController()");
	}

	/**
	 * Stores a geometry built elsewhere and passes its position points, so the GPS fields follow
	 * the last point.
	 */
	public void _onCreateGeometryEvent(CreateGeometryEvent createGeometryEvent) {
		MapGeometry mapGeometry = createGeometryEvent.getMapGeometry();
		LogUtils.i("Attribute " + createGeometryEvent.getFieldData().getAttributeDefinition() + " set to geometry " + mapGeometry + " positionMetaData " + createGeometryEvent.getPoints());
		setGeometryValue(createGeometryEvent.getFieldData(), mapGeometry, (List)createGeometryEvent.getPoints());
	}

	/**
	 * Without a current fix an error dialog is shown and nothing is stored. Otherwise
	 * verifyTolerances may raise a dialog but does not stop the capture: the fix joins the
	 * listener's captured points, the geometry is rebuilt from all of them in the internal spatial
	 * reference, stored, and a toast confirms it.
	 */
	public void _onCapturePointEvent(CapturePointEvent capturePointEvent) {
		BasePositionMetaData positionMetaData = BaseGlobalLocationListener.getInstance(true).getLatestPositionMetaData();
		if (positionMetaData == null) {
			LogUtils.w("Unable to determine current location for attribute " + capturePointEvent.getFieldData().getAttributeDefinition());
			String title = Platform.getInstance().getString(R.string.er_no_location_title);
			String message = Platform.getInstance().getString(R.string.er_no_location);
			BaseUiUtils.getInstance().show(new DialogArgs<Long>(title, message).setError(true));
			return;
		}

		LogUtils.i("Updating geometry of type: " + capturePointEvent.getGeometryType() + " customFieldData: " + capturePointEvent.getFieldData() + " location " + positionMetaData);

		verifyTolerances(capturePointEvent.getFieldData().getAttributeDefinition(), positionMetaData);

		BaseGlobalLocationListener.getInstance(true).addPoint(capturePointEvent.getGeometryType(), positionMetaData);

		List<BasePositionMetaData> points = BaseGlobalLocationListener.getInstance(true).getCapturedPoints();

		MapGeometry mapGeometry = BaseMapUtils.getInstance().createGeometry(capturePointEvent.getGeometryType(), points, true, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE);
		setGeometryValue(capturePointEvent.getFieldData(), mapGeometry, points);

		notifyGeometrySelected(mapGeometry, false);
	}

	/**
	 * Only a point picked on the map shows its coordinates, as x, y; every other case shows the
	 * generic drawing message, and a null geometry shows nothing.
	 */
	public void notifyGeometrySelected(MapGeometry mapGeometry, boolean fromMap) {
		if (mapGeometry != null) {
			Geometry geometry = mapGeometry.getGeometry();
			String message;
			if (fromMap) {
				if (geometry instanceof Point) {
					String geometryStr = ((Point) geometry).getX() + ", " + ((Point) geometry).getY();
					message = Platform.getInstance().getString(R.string.map_selected_point, geometryStr);
				} else {
					message = Platform.getInstance().getString(R.string.map_selected_drawing);
				}
			} else {
				message = Platform.getInstance().getString(R.string.map_selected_drawing);
			}
			LogUtils.i(message);
			Platform.getInstance().showToast(message, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Stamps the form definition's tilt and accuracy tolerances onto the position, flags each
	 * value that fails, and shows one dialog summarising every failure. It never rejects the fix;
	 * the dialog's tag lets onCancelGenericDialog clear the field afterwards.
	 */
	public void verifyTolerances(AttributeDefinition attributeDefinition, BasePositionMetaData positionMetaData) {
		if (attributeDefinition == null) {
			return;
		}

		boolean tiltOutOfTolerance = false;
		String horizontalAccuracyInfo = null;
		String verticalAccuracyInfo = null;
		String tiltToleranceInfo = null;

		FormDefinitionData formDefinition = ConfigData.getFormDefinition(attributeDefinition.getFormDefinitionId());

		// A missing tilt reading fails whenever a tilt tolerance exists. Only the degree unit is
		// compared, and other units only log. Example: tolerance 5 degrees fails a tilt of 7.2 and
		// passes 5.0, since the test is strictly greater than.
		TiltTolerance tiltTolerance = formDefinition.getParsedTiltTolerance();
		if (positionMetaData.getTilt() == null && tiltTolerance != null) {
			positionMetaData.setTiltTolerance(tiltTolerance.getValue());
			positionMetaData.setTiltToleranceUnit(tiltTolerance.getUnit());
			positionMetaData.setTiltOutOfToleranceConfirmed(true);
			tiltOutOfTolerance = true;
			tiltToleranceInfo = Platform.getInstance().getString(R.string.tilt_value_invalid);
		} else if (positionMetaData.getTilt() != null && tiltTolerance != null) {
			positionMetaData.setTiltTolerance(tiltTolerance.getValue());
			positionMetaData.setTiltToleranceUnit(tiltTolerance.getUnit());
			if ("degree".equals(tiltTolerance.getUnit())) {
				if (positionMetaData.getTilt() > tiltTolerance.getValue()) {
					positionMetaData.setTiltOutOfToleranceConfirmed(true);
					tiltOutOfTolerance = true;
					tiltToleranceInfo = Platform.getInstance().getString(R.string.tilt_tolerance, String.valueOf(tiltTolerance.getValue()), TiltTolerance.getUnitDisplayName(tiltTolerance.getUnit()));
				}
			} else {
				LogUtils.w("Attribute " + attributeDefinition.toString() + "Unrecognised tilt tolerance unit: " + tiltTolerance.getUnit());
			}
		}

		boolean showHorizontalAccuracyToleranceAlert = false;
		boolean showVerticalAccuracyToleranceAlert = false;
		// Tolerances are stamped for any unit, but accuracy is compared only for meter or foot;
		// other units log and skip both comparisons.
		AccuracyTolerance accuracyTolerance = formDefinition.getParsedAccuracyTolerance();
		if (accuracyTolerance != null) {
			positionMetaData.setHorizontalAccuracyTolerance(accuracyTolerance.getHorizontal());
			positionMetaData.setVerticalAccuracyTolerance(accuracyTolerance.getVertical());
			positionMetaData.setAccuracyToleranceUnit(accuracyTolerance.getUnit());

			if (!"meter".equals(accuracyTolerance.getUnit())
					&& !"foot".equals(accuracyTolerance.getUnit())) {
				LogUtils.w("Attribute " + attributeDefinition.toString() + "Unrecognised accuracy tolerance unit: " + accuracyTolerance.getUnit());
			} else {
				// Four cases per axis: no reading and no tolerance passes; no reading (null or
				// NaN) with a tolerance fails; a reading without a tolerance passes; a reading and
				// a tolerance are compared in metres.
				if ((positionMetaData.getHorizontalAccuracy() == null || Double.isNaN(positionMetaData.getHorizontalAccuracy())) && (accuracyTolerance.getHorizontal() == null)) {
					// Do nothing
				} else if ((positionMetaData.getHorizontalAccuracy() == null || Double.isNaN(positionMetaData.getHorizontalAccuracy())) && (accuracyTolerance.getHorizontal() != null)) {
					positionMetaData.setHorizontalAccuracyOutOfToleranceConfirmed(true);
					showHorizontalAccuracyToleranceAlert = true;
					horizontalAccuracyInfo = Platform.getInstance().getString(R.string.horizontal_accuracy_invalid);
				} else if ((positionMetaData.getHorizontalAccuracy() != null) && (accuracyTolerance.getHorizontal() == null)) {
					// Do nothing
				} else if ((positionMetaData.getHorizontalAccuracy() != null) && (accuracyTolerance.getHorizontal() != null)) {
					double horizontalToleranceInMetres;
					// A foot tolerance is divided by 3.2808333333333333 to get metres before
					// comparing. Example: 10 feet becomes about 3.048 metres, so a horizontal
					// accuracy of 3.1 fails and 3.0 passes, while the message still quotes 10 in
					// feet.
					if ("foot".equals(accuracyTolerance.getUnit())) {
						horizontalToleranceInMetres = (accuracyTolerance.getHorizontal() / 3.2808333333333333);
					} else {
						horizontalToleranceInMetres = accuracyTolerance.getHorizontal();
					}
					if (positionMetaData.getHorizontalAccuracy() > horizontalToleranceInMetres) {
						positionMetaData.setHorizontalAccuracyOutOfToleranceConfirmed(true);
						showHorizontalAccuracyToleranceAlert = true;
						horizontalAccuracyInfo = Platform.getInstance().getString(R.string.horizontal_tolerance, accuracyTolerance.getHorizontal().toString(), AccuracyTolerance.getUnitDisplayName(accuracyTolerance.getUnit()));
					}
				}

				// Vertical accuracy follows the same four cases and the same foot conversion as
				// horizontal.
				if ((positionMetaData.getVerticalAccuracy() == null || Double.isNaN(positionMetaData.getVerticalAccuracy())) && (accuracyTolerance.getVertical() == null)) {
					// Do nothing
				} else if ((positionMetaData.getVerticalAccuracy() == null || Double.isNaN(positionMetaData.getVerticalAccuracy())) && (accuracyTolerance.getVertical() != null)) {
					positionMetaData.setVerticalAccuracyOutOfToleranceConfirmed(true);
					showVerticalAccuracyToleranceAlert = true;
					verticalAccuracyInfo = Platform.getInstance().getString(R.string.vertical_accuracy_invalid);
				} else if ((positionMetaData.getVerticalAccuracy() != null) && (accuracyTolerance.getVertical() == null)) {
					// Do nothing
				} else if ((positionMetaData.getVerticalAccuracy() != null) && (accuracyTolerance.getVertical() != null)) {
					double verticalToleranceInMetres;
					if ("foot".equals(accuracyTolerance.getUnit())) {
						verticalToleranceInMetres = (accuracyTolerance.getVertical() / 3.2808333333333333);
					} else {
						verticalToleranceInMetres = accuracyTolerance.getVertical();
					}
					if (positionMetaData.getVerticalAccuracy() > verticalToleranceInMetres) {
						positionMetaData.setVerticalAccuracyOutOfToleranceConfirmed(true);
						showVerticalAccuracyToleranceAlert = true;
						verticalAccuracyInfo = Platform.getInstance().getString(R.string.vertical_tolerance, accuracyTolerance.getVertical().toString(), AccuracyTolerance.getUnitDisplayName(accuracyTolerance.getUnit()));
					}
				}
			}
		}

		boolean accuracyOutOfTolerance = (showHorizontalAccuracyToleranceAlert || showVerticalAccuracyToleranceAlert);

		if (tiltOutOfTolerance || accuracyOutOfTolerance) {
            String title;
            boolean allowForceCollection;
			String toleranceValues;

            // When tilt and accuracy both fail, force collection is allowed only if both
            // tolerances allow it, and the message joins horizontal, vertical and tilt parts with
            // semicolons. Example: horizontal and tilt failing gives the horizontal text, a
            // semicolon, then the tilt text.
            if (tiltOutOfTolerance && accuracyOutOfTolerance) {
                allowForceCollection = tiltTolerance.getAllowForceCollection() && accuracyTolerance.getAllowForceCollection();
				String horizontalMessageInfo = (horizontalAccuracyInfo != null ? horizontalAccuracyInfo + "; " : "");
				String verticalMessageInfo = (verticalAccuracyInfo != null ? verticalAccuracyInfo + "; " : "");

				toleranceValues = horizontalMessageInfo + verticalMessageInfo + tiltToleranceInfo;
            } else if (tiltOutOfTolerance) {
                allowForceCollection = tiltTolerance.getAllowForceCollection();
				toleranceValues = tiltToleranceInfo;
            } else {
                allowForceCollection = accuracyTolerance.getAllowForceCollection();
				toleranceValues = ((horizontalAccuracyInfo != null) && (verticalAccuracyInfo != null)) ? horizontalAccuracyInfo + "; " + verticalAccuracyInfo : ((horizontalAccuracyInfo != null) ? horizontalAccuracyInfo : verticalAccuracyInfo);
			}

            // Without force collection the dialog has no OK button, so the user can only dismiss
            // it, which clears the field through the cancel handler.
            title = Platform.getInstance().getString(allowForceCollection ? R.string.force_collect_dialog_title : R.string.unable_to_collect_dialog_title);

            int bodyResourceId = allowForceCollection ? R.string.force_collect_dialog_message : R.string.unable_to_collect_dialog_message;
            String body = Platform.getInstance().getString(bodyResourceId, toleranceValues);

            DialogArgs<AttributeDefinition> dialogArgs = new DialogArgs<AttributeDefinition>(title, body)
                    .setTag(DIALOG_TAG_FORCE_COLLECT_POSITION)
                    .setShowOkButton(allowForceCollection)
                    .setOkButtonText(allowForceCollection ? Platform.getInstance().getString(R.string.force_collect) : null)
                    .setCancelButtonText(R.string.dismiss)
                    .setCancelable(true)
                    .setArg(attributeDefinition)
                    .setDelay(true);

            BaseUiUtils.getInstance().show(dialogArgs);
		}
	}

	@Subscribe
	public void onClearPointEvent(ClearPointEvent clearPointEvent) {
		// Empties the listener's captured points before clearing the field, so the next capture
		// starts a new geometry.
		BaseGlobalLocationListener.getInstance(true).clearCapturedPoints();
		setGeometryValue(clearPointEvent.getFieldData(), null, null);
	}

	/**
	 * Geometry fields store the geometry's JSON, and it also becomes the feature geometry; GPS
	 * fields then follow the last point, or the geometry when there are no points. Other fields
	 * store the last point's metadata, or null. Unlike setGeometryAttribute, this does not mark
	 * the form modified.
	 */
	public void setGeometryValue(CustomFieldData fieldData, MapGeometry mapGeometry, List<BasePositionMetaData> points) {
		if (fieldData.getAttributeDefinition().getFieldType() == FieldType.FieldTypeGeometry) {
			String geometryStr = (mapGeometry == null) ? null : mapGeometry.formatJsonGeometry();
			fieldData.setValue(geometryStr);
			featureDetail.setGeometry(mapGeometry);

			if(points != null && !points.isEmpty()) {
				setGpsFields(points.get(points.size() - 1)); //Must use setGpsFields to populate the gps mapping fields.
			} else {
				setGpsFields(mapGeometry); //Must use setGpsFields to populate the gps mapping fields.
			}
		} else {
			if(points != null && !points.isEmpty()) {
				BasePositionMetaData positionMetaData = points.get(points.size() - 1);
				fieldData.setValue(positionMetaData);
				// In Cityworks classifications the feature geometry is projected to the spatial
				// reference id stored in preferences, 102100 when none is stored.
				boolean isCityworksInspection = DomainItemClassification.get(State.getInstance().getCurrentClassificationId()).isCityworksClassification();
				if(isCityworksInspection) {
					int wkId = (int) PrefUtils.getInstance().getLongPref(State.Prefs.pk_cityworks_spatial_reference_id.name(), 102100L);
					MapGeometry projectedCwMapGeometry = BaseMapUtils.getInstance().project(mapGeometry, SpatialReference.create(wkId));
					featureDetail.setGeometry(projectedCwMapGeometry);
				}
			} else {
				fieldData.setValue(null);
			}
		}
	}

	/**
	 * Clears altitude and both accuracy fields, and for position-metadata fields whose default
	 * value is 1 rebuilds the metadata from the geometry, or sets null when there is no geometry.
	 * Other field types are left untouched.
	 */
	protected void setGpsFields(MapGeometry mapGeometry) {
		Map<String, CustomFieldData> attributes = featureDetail.getAttributes();
		for (CustomFieldData customFieldData : attributes.values()) {
			AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();

			FieldType fieldType = attributeDefinition.getFieldType();

			switch (fieldType) {
				case FieldTypeAltitude:
				case FieldTypeHorizontalAccuracy:
				case FieldTypeVerticalAccuracy:
					customFieldData.setValue(null);
					break;
				case FieldTypePositionMetaData:
					if ("1".equals(attributeDefinition.getDefaultValue())) {
						BasePositionMetaData positionMetaData = null;
						if (mapGeometry != null) {
							positionMetaData = PositionMetaDataFactory.getInstance().createPositionMetaData().init(mapGeometry);
						}
						customFieldData.setValue(positionMetaData);
					}
					break;
			}
		}
	}

	/**
	 * Copies getHamsl into altitude fields, the horizontal and vertical accuracies into their
	 * fields, and the whole metadata into position-metadata fields whose default value is 1. A
	 * null position clears them, except position fields without that default.
	 */
	public void setGpsFields(BasePositionMetaData positionMetaData) {
		Map<String, CustomFieldData> attributes = featureDetail.getAttributes();
		for (CustomFieldData customFieldData : attributes.values()) {
			AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();

			FieldType fieldType = attributeDefinition.getFieldType();

			if (FieldType.FieldTypeAltitude == fieldType) {
				customFieldData.setValue(positionMetaData == null ? null : positionMetaData.getHamsl());
			}

			if (FieldType.FieldTypeHorizontalAccuracy == fieldType) {
				customFieldData.setValue(positionMetaData == null ? null : positionMetaData.getHorizontalAccuracy());
			}

			if (FieldType.FieldTypeVerticalAccuracy == fieldType) {
				customFieldData.setValue(positionMetaData == null ? null : positionMetaData.getVerticalAccuracy());
			}

			if (FieldType.FieldTypePositionMetaData == fieldType) {
				if ("1".equals(customFieldData.getAttributeDefinition().getDefaultValue())) {
					customFieldData.setValue(positionMetaData);
				}
			}
		}
	}

	/**
	 * Side effects run only when the reference changes and is non-null, so setting the same
	 * instance again does nothing more. A new work order has its isNew flag cleared in storage on
	 * first open, then geometry is derived from its children.
	 */
	public FormManager setFeatureDetail(FeatureDetail featureDetail) {
		boolean changed = this.featureDetail != featureDetail;

		this.featureDetail = featureDetail;

		if (changed && featureDetail != null) {
			if (featureDetail instanceof DomainItemDetail) {
				DomainItemDetail domainItemDetail = (DomainItemDetail) featureDetail;
				if (domainItemDetail.isNew()) {
					DomainItem.updateIsNew(domainItemDetail.getId(), false);
				}
				// Inside a bulk update shouldExecuteScript returns false; finally keeps the
				// counter balanced even if the derivation throws, so scripts are not left blocked.
				try {
					incrementBulkUpdate("setFeatureDetail / setGeometryForIncludedAssets");
					setGeometryForIncludedAssets();
				} finally {
					decrementBulkUpdate("setFeatureDetail / setGeometryForIncludedAssets");
				}
			}

			applyAllFilters();
		}

		return this;
	}

	/**
	 * Inside one bulk update, narrows the workOrderType field to the module's types for the
	 * selected type's classification, falling back to the current one, then re-applies the filters
	 * each top-level field drives. Example: a selected type in classification 3 allows the
	 * module's types of classification 3.
	 */
	private void applyAllFilters() {
		try {
			incrementBulkUpdate("FormManager.applyAllFilters");

			if (featureDetail instanceof DomainItemDetail) {
				CustomFieldData workOrderType = featureDetail.getAttributes().get(WORK_ORDER_TYPE_PROPERTY_NAME);
				if (workOrderType != null) {
					Long classificationId = State.getInstance().getCurrentClassificationId();
					if (workOrderType.getValue() instanceof Long) {
						long workOrderTypeId = (Long) workOrderType.getValue();
						WorkOrderTypeData workOrderTypeData = ConfigData.getWorkOrderType(workOrderTypeId);
						if (workOrderTypeData != null) {
							classificationId = workOrderTypeData.getDomainItemClassificationId();
						}
					}

					List<Long> moduleWorkOrderTypeIds = DomainItem.getWorkOrderTypeIdsForModule(State.getInstance().getCurrentModuleId(), classificationId);

					Set<RelationshipData> allowedTypes = new HashSet<RelationshipData>();
					for (Long w : moduleWorkOrderTypeIds) {
						allowedTypes.add(new RelationshipData(String.valueOf(w)));
					}

					workOrderType.setFilteredValues(allowedTypes, false, false);
					workOrderType.setValue(((DomainItemDetail) featureDetail).getWorkOrderTypeId(), false);
				}
			}

			Map<String, CustomFieldData> attributes = featureDetail.getAttributes();
			for (Iterator<CustomFieldData> fieldsIter = attributes.values().iterator(); fieldsIter.hasNext();) {
				CustomFieldData customFieldData = fieldsIter.next();
				AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();
				// Fields with a parent are not filtered here.
				if (attributeDefinition.getParent() == null) {
					Map<String, Map<Serializable, Set<RelationshipData>>> filterFieldValues = attributeDefinition.getFilteredFieldValues();

					if (LogUtils.isLoggable(Log.VERBOSE)) {
						LogUtils.v("applyAllFilters: " + attributeDefinition.getColumnName());
					}

					customFieldData.setIfMandatory(false);

                        /* Apply filters. */
					BaseFormHelper.getInstance().applyFilter(attributes, filterFieldValues, customFieldData.getValue(), featureDetail instanceof FormDetail, attributeDefinition.getColumnName(), isCreate);
				}
			}

		} finally {
			decrementBulkUpdate("FormManager.applyAllFilters");
		}

		// Runs after finally has lowered the bulk counter, so shouldExecuteScript can allow this
		// one attribute-changed run covering every change above; if an outer bulk update is still
		// open, the script is blocked.
		if (!isReadOnly() && !TextUtils.isEmpty(featureDetail.getOnAttributeChanged())) {
			runScript(new ScriptTriggerEvent(featureDetail, featureDetail.getOnAttributeChanged(), null, ScriptData.Trigger.AttributeChanged, isCreate()));
		}
	}

	/**
	 * A copy is a fresh load from storage through the list item, so edits held only in memory are
	 * not included.
	 */
	public FeatureDetail copyFeatureDetail() {
		return copyFeatureDetail(featureDetail);
	}

	public FeatureDetail copyFeatureDetail(FeatureDetail featureDetailToCopy) {
		return loadFeatureDetail(featureDetailToCopy.createFeatureListItem());
	}

	/**
	 * Loader keyed by detail type with an explicit module. Forms open in COMPLETE status. Assets
	 * are re-queried for their latest row, historic forms are requested when the asset has a
	 * feature layer URL, and a Cityworks child without feature info throws. A missing asset or an
	 * UNKNOWN type returns null.
	 */
	public FeatureDetail loadFeatureDetail(FeatureDetailItem featureDetailItem, long moduleId) {
		FeatureDetailItem.FeatureDetailType featureDetailType = featureDetailItem.getFeatureDetailType();

		FeatureDetail featureDetail = null;
		if (featureDetailType == FeatureDetailItem.FeatureDetailType.WORK_ORDER) {
			long workOrderId = featureDetailItem.getWorkOrderId();
			featureDetail = BaseFormHelper.workOrderToFeature(workOrderId, moduleId);
		} else if (featureDetailType == FeatureDetailItem.FeatureDetailType.FORM) {
			long formId = featureDetailItem.getFormId();
			FeatureInfo featureInfo = featureDetailItem.getFormFeatureInfo();
			featureDetail = BaseFormHelper.createEditableForm(featureInfo, formId, BaseDomainItem.Status.COMPLETE);
		} else if (featureDetailType == FeatureDetailItem.FeatureDetailType.ASSET) {
			// Query for the latest copy of the asset.
            AssetListItem originalAssetListItem = featureDetailItem.getAssetListItem();
			long assetId = originalAssetListItem.getId();
			DomainItem assetData = WorkData.queryAsset(assetId);
			if (assetData == null) {
				LogUtils.e("Asset " + assetId + " could not be loaded");
			} else {
                boolean isCityworksInspection = InspectionsDomainItemUtil.isParentCityworksActivity(assetData);
                if(isCityworksInspection && originalAssetListItem.getFeatureInfo()==null) {
                    throw new IllegalArgumentException("MapLayer Not Found for the module");
                }
                AssetListItem assetListItem = BaseFormHelper.getAssetListItem(assetData, moduleId);
				if (assetListItem.getFeatureLayerUrl() != null) {
					downloadHistoricForm(assetListItem);
				}
				featureDetail = BaseFormHelper.getInstance().getAssetDetail(assetListItem, moduleId);
			}
		} else if (featureDetailType == FeatureDetailItem.FeatureDetailType.NETWORK_FEATURE) {
			featureDetail = featureDetailItem.getNetworkFeature();
		}

		return featureDetail;
	}

	/**
	 * Dispatches on the list item's class. Returns null for a missing asset, a GeoServices
	 * Cityworks asset without feature info, a classification-linked asset whose type matches the
	 * linked type (it posts an event to open the linked item instead), and null input. Other item
	 * types request historic forms and use the geodatabase loader.
	 */
	public static FeatureDetail loadFeatureDetail(FeatureListItem featureListItem) {
		FeatureDetail featureDetail;

		if (featureListItem instanceof DomainItemListItem) {
			featureDetail = BaseFormHelper.workOrderToFeature(featureListItem.getId(), State.getInstance().getCurrentModuleId());
		} else if (featureListItem instanceof FormListItem) {
			// Historic forms have their attachments fetched from the server.
			if (((FormListItem) featureListItem).getWorkOrderId() == -9223372036854775698L) {
				// The attachment download runs as a separate task and only with network; the form
				// loads either way.
				if (BaseNetworkUtils.getInstance().isNetworkOk()) {
					HistoricFormAttachmentTask formAttachmentTask = new HistoricFormAttachmentTask(featureListItem.getServerId());
					formAttachmentTask.start();
				} else {
					LogUtils.i("Could not trigger historic form attachment task without network");
				}
			}

			FormDefinitionData formDefinitionData = ((FormListItem) featureListItem).getFormDefinition();

            // Feature info from the current module wins; the list item's own info is the fallback.
            FeatureInfo featureInfo = BaseFormHelper.getFeatureInfo(formDefinitionData, State.getInstance().getCurrentModuleId());
			if (featureInfo == null) {
				featureInfo = featureListItem.getFeatureInfo();
			}

			featureDetail = BaseFormHelper.createEditableForm(featureInfo, featureListItem.getId(), BaseDomainItem.Status.COMPLETE);
		} else if (featureListItem instanceof AssetListItem) {
            AssetListItem originalAssetListItem = (AssetListItem) featureListItem;
            long assetId = originalAssetListItem.getId();
			DomainItem assetData = WorkData.queryAsset(assetId);
			if (assetData == null) {
				LogUtils.e("Asset " + assetId + " could not be loaded");
				return null;
			} else {
				boolean isCityworksInspectionAssociatedAsset = InspectionsDomainItemUtil.isParentCityworksActivity(assetData) &&
						assetData.getRelatedItemType().contains("GeoServices");
				if(isCityworksInspectionAssociatedAsset && originalAssetListItem.getFeatureInfo()==null ) {
					return null;
				}
				AssetListItem assetListItem = BaseFormHelper.getAssetListItem(assetData, State.getInstance().getCurrentModuleId());
				String relatedType = assetListItem.getDomainItem().getRelatedItemType();
				// The related-item type is split on colons and its second part is read as the
				// classification short code; for example, Classification:WO gives WO. A Cityworks
				// classification opens the item full screen, any other posts a selection with
				// classification, type and related id.
				if(relatedType.contains("Classification")) {

						if(assetListItem.getWorkOrderTypeId() == AssetListItem.linkedWorkorderTypeCache.get(assetListItem)) {
							String[] relatedItemComponents = assetListItem.getDomainItem().getRelatedItemType().split(":");
							DomainItemClassification classification = DomainItemClassification.findByShortCode(false, relatedItemComponents[1]);
							if (classification != null) {
								DomainItem domainItem = DomainItem.findById(assetListItem.getId());
								if(classification.isCityworksClassification()) {
									DomainItemDetail detail = BaseFormHelper.workOrderToFeature(domainItem, State.getInstance().getCurrentModuleId());
									EventBus.getDefault().postSticky(new ShowDetailFeatureEvent(null, true, ShowDetailFeatureEvent.PresentationType.FullScreen, false, false, detail));
								} else {
									EventBus.getDefault().postSticky(new SelectDomainItemEvent(classification.getId(), assetListItem.getWorkOrderTypeId(), domainItem.getRelatedItemId1()));
								}
							}
							return null;
						}
				}

				if (assetListItem.getFeatureLayerUrl() != null) {
					downloadHistoricForm(assetListItem);
				}

				featureDetail = BaseFormHelper.getInstance().getAssetDetail(assetListItem, State.getInstance().getCurrentModuleId());
			}
		} else if (featureListItem instanceof ReplicaListItem) {
			ReplicaListItem replicaListItem = ((ReplicaListItem) featureListItem);
			featureDetail = new ReplicaDetail(replicaListItem.getReplicaItem(), replicaListItem.getGeometry());
		} else if (featureListItem != null) {
			downloadHistoricForm(featureListItem);
			featureDetail = BaseGeodatabaseUtils.getInstance().loadFeatureDetail(featureListItem, State.getInstance().getCurrentModuleId());
		} else {
			featureDetail = null;
		}

		return featureDetail;
	}

	/**
	 * Skipped offline and for Cityworks classifications; a null classification counts as
	 * Cityworks. Earlier historic forms are deleted before the new download task starts.
	 */
	public static void downloadHistoricForm(FeatureListItem featureListItem) {
		DomainItemClassification classification = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
		boolean isCityWorksClassification = classification == null || classification.isCityworksClassification();
		if (BaseNetworkUtils.getInstance().isNetworkOk() && !isCityWorksClassification) {
			FormData.deleteExistingHistoricForms();
			HistoricFormsTask historicFormsTask = new HistoricFormsTask(featureListItem);
			historicFormsTask.start();
		}
	}

    /**
     * Title rules are tried in order: assets and replicas use their display text, read-only work
     * orders an id, editable site-creation forms a fixed title, read-only historic forms their
     * display text, and everything else the feature description in read-only, create or update
     * wording.
     */
    public String getTitle() {
        if (featureDetail instanceof AssetDetail) { return featureDetail.getDisplayText(); }

        // Telog sites use name, and Cityworks inspections, work orders and service requests their
        // own id field. Other sources try an Arcade display expression first. The generic
        // externalId attribute is the fallback, and null is returned when none exists.
        if (featureDetail instanceof DomainItemDetail && readOnly) {
            DomainItemDetail domainItemDetail = (DomainItemDetail) featureDetail;
            CustomFieldData externalId = null;
            String title = null;
            BaseDomainItem.DomainItemSource source = ConfigData.getWorkOrderTypeSource(domainItemDetail.getWorkOrderTypeId());
            if(source == BaseDomainItem.DomainItemSource.TELOG_SITE) {
                externalId = domainItemDetail.getAttributes().get("name");
            }else if(source == BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY) {
                BaseDomainItem.CityworksDomainItemSource cwWorkOrderTypeSource = CityworksConfig.getWorkOrderTypeSource(domainItemDetail.getWorkOrderTypeId());
                if(cwWorkOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_INSPECTION) {
                    externalId = domainItemDetail.getAttributes().get(InspectionAllAttributes.inspectionId.name());
                }else if(cwWorkOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_WORKORDER) {
                    externalId = domainItemDetail.getAttributes().get(WorkorderAllAttributes.workOrderId.name());
                }else if(cwWorkOrderTypeSource == BaseDomainItem.CityworksDomainItemSource.CITYWORKS_SERVICEREQUEST) {
                    externalId = domainItemDetail.getAttributes().get(ServiceRequestAllAttributes.requestId.name());
                }

            }else {
                String displayAttributeString = domainItemDetail.getFeatureInfo().getDisplayName();
                DomainItem domainItem = DomainItem.findById(domainItemDetail.getId());
                Long formDefinitionId = domainItem != null ? domainItem.getFormDefinitionIdForDomainItem() : null;
                Map<String, AttributeDefinition> attributeDefinitionMap = null;
                if (formDefinitionId != null) {
                    attributeDefinitionMap = ConfigData.getAttributeDefinitionMap(formDefinitionId);
                }
                if (displayAttributeString != null && domainItem != null && attributeDefinitionMap != null && DisplayFieldParser.hasArcadeExpression(displayAttributeString)) {
                    title = DisplayFieldParser.parse(displayAttributeString, domainItem, attributeDefinitionMap);
                }
            }
            if (title == null) {
                if(externalId == null) {
                    externalId = domainItemDetail.getAttributes().get(DomainItem.Property.externalId.toString());
                }
                if (externalId != null) {
                    title = String.valueOf(externalId.getValue());
                } else {
                    LogUtils.e("External id not found for domain item " + domainItemDetail.getId());
                }
            }
            return title;
        }

        if (featureDetail instanceof ReplicaDetail) { return featureDetail.getDisplayText(); }

        if (isCreate && featureDetail instanceof FormDetail && ConfigData.isCreateSiteForm(false, formDefinitionId)) {
            return Platform.getInstance().getString(R.string.install_on_new_site);
        } else if (isReadOnly() && featureDetail instanceof FormDetail && ((FormDetail) featureDetail).getLinkedWorkOrderId() == -9223372036854775698L){
            return featureDetail.getDisplayText();
        }

        // Without a feature, the description falls back to the form definition's name or
        // description; when neither exists it stays empty.
        String featureDescription = "";
        String featureDisplayText = "";
        if (featureDetail != null) {
            FeatureInfo featureInfo = featureDetail.getFeatureInfo();
            featureDescription = featureInfo.getDescription();
            featureDisplayText = featureDetail.getDisplayText();
            if(featureDetail instanceof FormDetail && CommonUtil.isCityworksWorkActivity()) {
                featureDisplayText = featureDescription; //display forms description for cityworks write workflow
            }
        } else if (formDefinitionId != null) {
            FormDefinitionData formDefinitionData = ConfigData.getFormDefinition(formDefinitionId);
            if (formDefinitionData != null) {
                featureDescription = formDefinitionData.getNameOrDescription();
            } else {
                LogUtils.e("Unable to find form definition with id to set feature title: " + formDefinitionId);
            }
        }

        String title;
        // Example: editing an existing work order described as Pump gives the update string
        // formatted with Pump; creating one uses the create string, or its Cityworks variant
        // during Cityworks work activity.
        if (readOnly) {
            title = featureDisplayText;
        } else if (isCreate || showUpdateAsCreate) {
            int titleResourceId = (CommonUtil.isCityworksWorkActivity()) ? R.string.feature_title_create_1 : R.string.feature_title_create;
            title = Platform.getInstance().getString(titleResourceId, featureDescription);
        } else {
            title = Platform.getInstance().getString(R.string.feature_title_update, featureDescription);
        }

        return title;
    }

	public FeatureDetail getFeatureDetail() {
		return featureDetail;
	}

	@Override
	public ActionData getPendingAction() {
		return pendingAction;
	}

	/**
	 * Feature-kind tests used by the base class; a child work order is an AssetDetail.
	 */
	@Override
	protected boolean isWorkOrder() {
		return featureDetail instanceof DomainItemDetail;
	}

	@Override
	protected boolean isChildWorkOrder() {
		return featureDetail instanceof AssetDetail;
	}

	@Override
	protected boolean isFormDetail() {
		return featureDetail instanceof FormDetail;
	}

	@Override
	protected long getChildWorkOrderId() {
		// Long.MIN_VALUE, logged, when the feature is not an asset.
		if (!isChildWorkOrder()) {
			LogUtils.e("Attempt to get child work order id from a non-child work order feature!!!" + featureDetail);
			return Long.MIN_VALUE;
		}

		return featureDetail.getId();
	}

	@Override
	public void setPendingAction(ActionData pendingAction) {
		LogUtils.i("setPendingAction: " + pendingAction);

		this.pendingAction = pendingAction;
	}

	public boolean isStreaming() {
		return streaming;
	}

	public FormManager setStreaming(boolean streaming) {
		this.streaming = streaming;
		return this;
	}

	public void setParentEditable(Boolean parentEditable) {
		this.parentEditable = parentEditable;
	}

	public boolean isParentEditable() {
		return Boolean.TRUE.equals(parentEditable);
	}

	/**
	 * Syncs the UI first, runs the script in the background, and hands its result to
	 * scriptResultCallback on the UI thread with a no-op completion.
	 */
	@Override
	public void runScript(String script) {
		runScript(script, true, scriptResult -> Platform.getInstance().foreground(() -> scriptResultCallback(scriptResult, isSuccess -> {})));
	}

	/**
	 * Runs FormScripting against featureDetail on a background thread; with forceSyncFromUi false
	 * the caller must already have copied the on-screen values in. The callback is invoked from
	 * that thread unless it switches threads itself, as the one-argument overload does.
	 */
	public void runScript(String script, boolean forceSyncFromUi, ScriptUiCallback callback) {
		if (forceSyncFromUi) {
			updateFeatureFromUi();
		}
		Platform.getInstance().background(() -> FormScripting.runScript(script, featureDetail, callback, isCreate));
	}

	/**
	 * Null when no feature is loaded yet.
	 */
	@Override
	public Map<String, CustomFieldData> getAttributes() {
		if (featureDetail != null) {
			return featureDetail.getAttributes();
		} else {
			return null;
		}
	}

	@Override
	protected void setAttribute(CustomFieldData customFieldData) {
		featureDetail.setAttribute(customFieldData);
	}

	@Override
	protected void setFormSummary(Summary summary) {
		if (featureDetail instanceof FormDetail) {
			((FormDetail) featureDetail).setSummary(summary);
		}
	}

	@Override
	protected Summary getFormSummary() {
		if (featureDetail instanceof FormDetail) {
			return ((FormDetail) featureDetail).getSummary();
		}
		return null;
	}

	@Override
	protected ScriptData createScriptData(ScriptTriggerEvent event) {
		// The triggering column name is passed only when the event names an attribute.
		return FormScripting.createScriptData(featureDetail, event.attributeDefinition != null ? event.attributeDefinition.getColumnName() : null);
	}

	@Override
	protected void raiseFormModifiedEvent(boolean runScripts) {
		// Posted non-sticky, unlike the field handlers' posts, so only subscribers registered at
		// this moment receive it.
		EventBus.getDefault().post(new FormModifiedEvent(featureDetail, null, false, runScripts));
	}

	@Override
	public boolean shouldExecuteScript(ScriptTriggerEvent event) {
		// Scripts are blocked while any bulk update is open and for fields that have a parent; a
		// null event, or one without an attribute, is allowed.
		return bulkUpdateInProgress == 0 && (event == null || event.attributeDefinition == null || event.attributeDefinition.getParent() == null);
	}

	/**
	 * Copies every address attribute into the given AddressData as text, skipping the address id,
	 * then sets the server id from the stored address with the same id and status, or null when
	 * none is stored.
	 */
	public static AddressData updateAddressDataFromWorkOrderDetail(DomainItemDetail domainItemDetail, AddressData addressData) {
		Collection<CustomFieldData> attributes = domainItemDetail.getAttributes().values();

		if (LogUtils.isLoggable(Log.DEBUG)) { LogUtils.d("Setting " + attributes.size() + " attribute(s) for work order address"); }

		for (CustomFieldData customFieldData : attributes) {
			AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();

			String fieldName = attributeDefinition.getColumnName();
			DomainItem.Property property = DomainItem.Property.fromString(fieldName);
			if (property.isAddress()) {
				switch (property) {
					case address_id:
						// The address id is not copied from the form.
						break;
                    case address_address1:
						addressData.setAddress1(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_address2:
						addressData.setAddress2(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_address3:
						addressData.setAddress3(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_address4:
						addressData.setAddress4(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_address5:
						addressData.setAddress5(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_address6:
						addressData.setAddress6(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_city:
						addressData.setCity(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_county:
						addressData.setCounty(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_state:
						addressData.setState(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
                    case address_postCode:
						addressData.setPostCode(BaseFormHelper.toStringUpdateField(customFieldData));
						break;
					default:
						LogUtils.w("Unknown work order address field: " + fieldName);
				}
			}
		}

		long addressId = domainItemDetail.getAddressId();
		AddressData oldAddressData = WorkData.queryAddress(addressId, domainItemDetail.getStatus());

		addressData.setServerId(oldAddressData != null ? oldAddressData.getServerId() : null);

		return addressData;
	}

	public long getPreSaveScriptResult() {
		return preSaveScriptResult;
	}

    // Sets the feature's geometry from the given geometry if it has none yet.
    public void updateGeometryIfNull(MapGeometry mapGeometry, BasePositionMetaData positionMetaData) {
        if (featureDetail.getGeometry() == null) {
            // The targets are the last geometry field and the last position-metadata field found
            // in the attribute map.
            AttributeDefinition geometryField = null;
            AttributeDefinition metadataField = null;
            for (Map.Entry<String, CustomFieldData> e : featureDetail.getAttributes().entrySet()) {
                if (e.getValue().getAttributeDefinition().getFieldType() == FieldType.FieldTypeGeometry) {
                    geometryField = e.getValue().getAttributeDefinition();
                }

                if (e.getValue().getAttributeDefinition().getFieldType() == FieldType.FieldTypePositionMetaData) {
                    metadataField = e.getValue().getAttributeDefinition();
                }

            }
            if (geometryField == null) {
                LogUtils.w("No geometry field found, not setting geometry");
            }
            MapGeometry newGeometryValue;
            // A geometry of another type is reduced to its centre only when the layer is a point
            // layer; otherwise nothing changes. Example: a polygon on a point layer becomes
            // getCenter of it, while a point on a polygon layer is ignored.
            if (mapGeometry.getGeometry().getType() == featureDetail.getFeatureInfo().getGeometryType()) {
                newGeometryValue = mapGeometry;
            } else {
                if (featureDetail.getFeatureInfo().getGeometryType() == Geometry.Type.Point) {
                    newGeometryValue = getCenter(mapGeometry);
                } else {
                    LogUtils.w("Not setting geometry because geometry type doesn't match.");
                    return;
                }
            }

            String geometryStr = newGeometryValue.formatJsonGeometry();
            // Cityworks activities also get position metadata built from the point, with raw and
            // plain coordinates equal and the source set to the platform name followed by
            // _Cityworks, such as Android_Cityworks. The geometry must be a point here because of
            // the casts.
            if (metadataField !=null && featureDetail instanceof DomainItemDetail){
                if(ConfigData.getWorkOrderTypeSource(((DomainItemDetail)featureDetail).getWorkOrderTypeId()).equals(BaseDomainItem.DomainItemSource.CITYWORKS_ACTIVITY)){
                    String platformName = "";
                    if(com.welvavex.common.Platform.isMacOS()){
                        platformName = "Mac OS";
                    }
                    else if(com.welvavex.common.Platform.isWindows()){
                        platformName = "Windows";
                    }
                    else{
                        platformName = "Android";
                    }
                    BasePositionMetaData metadata = PositionMetaDataFactory.getInstance().createPositionMetaData();
                    metadata.setX(((Point) newGeometryValue.getGeometry()).getX());
                    metadata.setY(((Point) newGeometryValue.getGeometry()).getY());
                    metadata.setRawX(((Point) newGeometryValue.getGeometry()).getX());
                    metadata.setRawY(((Point) newGeometryValue.getGeometry()).getY());
                    metadata.setSource(""+platformName+"_Cityworks");
                    metadata.setSpatialReference(newGeometryValue.getSpatialReference().getID());
                    CustomFieldData metadataAttribute = new CustomFieldData(metadataField, metadata);
                    featureDetail.setAttribute(metadataAttribute);
                }
            }
            // The geometry attribute is written only when a geometry field exists.
            if (geometryField != null) {
                CustomFieldData attribute = new CustomFieldData(geometryField, geometryStr);
                featureDetail.setAttribute(attribute);
            }
            AttributeDefinition finalGeometryField = geometryField;
            // The UI update runs on the UI thread, and any exception from it is logged and
            // ignored.
            Platform.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        setGeometryAttribute(finalGeometryField, positionMetaData, newGeometryValue);
                    } catch (Exception ex) {
                        LogUtils.i("Ignoring exception updating UI, activity has probably been destroyed: " + ex.getMessage(), ex);
                    }
                }
            });

        }
    }

	/**
	 * Sticky asset selection from the map. It is accepted when the map's highlight feature id
	 * matches this feature, or, with no highlight, when this form, asset or work order has an
	 * attribute of the same column name. Accepted events are removed from the sticky store so they
	 * are not replayed.
	 */
	@Subscribe(sticky = true)
	public void onAddAssets(AssetsSelectedEvent assetsSelectedEvent) {
		String attributeName = assetsSelectedEvent.getMapState().getAttributeDefinition().getColumnName();
        boolean processEvent = false;
        if(assetsSelectedEvent.getMapState().getHighlightFeature() != null) {
            if(assetsSelectedEvent.getMapState().getHighlightFeature().getId() == getFeatureDetail().getId()) {
                processEvent = true;
            }
        } else {
            // Without a highlight feature, fall back to matching the attribute name.
            LogUtils.w("Failed to find source id for add assets event, attempting to process event anyway! " + featureDetail);
            if ((featureDetail instanceof FormDetail || featureDetail instanceof AssetDetail || featureDetail instanceof DomainItemDetail) && featureDetail.getAttributes().containsKey(attributeName)) {
                LogUtils.w("We are a form / child work order / work order, and we have attribute with this name, continuing to process: " + attributeName);
                processEvent = true;
            }
        }

		if (!processEvent) {
			LogUtils.i("Not processing add assets event, probably wasn't intended for us." + featureDetail);
			return;
		}

		LogUtils.i("Processing add assets event: " + (assetsSelectedEvent.getAssetSummaries() != null ? assetsSelectedEvent.getAssetSummaries().size() : 0) + " target: " + featureDetail);

		EventBus.getDefault().removeStickyEvent(assetsSelectedEvent);

		CustomFieldData customFieldData = featureDetail.getAttributes().get(attributeName);

		LinkedHashMap<String, AssetSummary> newAssets = assetsSelectedEvent.getAssetSummaries();

		if (customFieldData != null && newAssets != null) {
			//Append the new asset summaries, to the currently selected ones.
			@SuppressWarnings("unchecked") LinkedHashMap<String, AssetSummary> oldAssets = (LinkedHashMap<String, AssetSummary>) customFieldData.getValue();
			LinkedHashMap<String, AssetSummary> newMergedAssets;
			// New assets are merged into the existing map in place, keyed by URL: a known URL
			// keeps its position with the new summary, new URLs are appended. Example: old a, b
			// plus new b, c gives a, then b with the new summary, then c.
			if (oldAssets != null && !oldAssets.isEmpty()) {
				newMergedAssets = oldAssets;
				for (AssetSummary as : newAssets.values()) {
					newMergedAssets.put(as.getUrl(), as);
				}
			} else {
				newMergedAssets = newAssets;
			}

			customFieldData.setValue(newMergedAssets);

			// Set the feature's geometry from the drawn points if it has none.
			String defaultGeometry = customFieldData.getAttributeDefinition().getDefaultValue();
			// Only fields whose default value asks for a point or polygon default geometry may
			// seed the feature geometry from drawing points, and only while it has none. One point
			// becomes a point; more must reach the layer type's minimum. Example: with a minimum
			// of 3, two points set nothing.
			if ("DEFAULT_GEOMETRY_POINT".equals(defaultGeometry)
					|| "DEFAULT_GEOMETRY_POLYGON".equals(defaultGeometry)) {
				ArrayList<BasePositionMetaData> drawingPoints = (ArrayList<BasePositionMetaData>) assetsSelectedEvent.getDrawingPoints();
				if (drawingPoints != null && drawingPoints.size() > 0) {
					if (featureDetail.getGeometry() == null) {
						MapGeometry searchGeometry = null;
						if (drawingPoints.size() == 1) {
							searchGeometry = drawingPoints.get(0).toMapGeometry();
						} else {
							int minPoints = BaseMapUtils.getMeaningfulMinPoints(featureDetail.getFeatureInfo().getGeometryType());
							if (drawingPoints.size() >= minPoints) { //The minimum number of drawing points for a meaningful geometry.
								MapGeometry searchNativeGeometry = BaseMapUtils.getInstance().createGeometry(featureDetail.getFeatureInfo().getGeometryType(), drawingPoints, true, BaseLocationUtils.INTERNAL_SPATIAL_REFERENCE);
                                searchGeometry = searchNativeGeometry;
							}
						}

						if (searchGeometry != null) {
							updateGeometryIfNull(searchGeometry, drawingPoints.get(0));
						}
					}
				}
			}
			// Posted with the map's attribute definition, so onFormModifiedEvent passes it to the
			// script as the triggering attribute.
			EventBus.getDefault().postSticky(new FormModifiedEvent(featureDetail, assetsSelectedEvent.getMapState().getAttributeDefinition()));
		} else {
			LogUtils.e("Assets selected but couldn't find attribute for name: " + attributeName);
		}
	}

	/**
	 * Subclass reduces any geometry to a single point; updateGeometryIfNull uses it when a point
	 * layer receives another geometry type.
	 */
	public abstract MapGeometry getCenter(MapGeometry mapGeometry);

	/**
	 * Writes a captured value into the named field, stores it back on the feature and marks the
	 * form modified; the attribute must already exist in the map. Geometry fields get the JSON,
	 * and GPS fields follow the position when given, else the geometry. Other fields get position
	 * metadata, built from the geometry when only that is given.
	 */
	public CustomFieldData setGeometryAttribute(AttributeDefinition attributeDefinition, BasePositionMetaData positionMetaData, MapGeometry mapGeometry) {
		CustomFieldData attribute = featureDetail.getAttributes().get(attributeDefinition.getColumnName());
		if (attributeDefinition.getFieldType() == FieldType.FieldTypeGeometry) {
			String geometryStr = (mapGeometry == null) ? null : mapGeometry.formatJsonGeometry();
			if (positionMetaData != null && mapGeometry == null) {
				// A position without a geometry stores an empty geometry value.
				geometryStr = "";
			}
			attribute.setValue(geometryStr);

			if (positionMetaData != null) {
				setGpsFields(positionMetaData);
			} else {
				setGpsFields(mapGeometry); //Must use setGpsFields to populate the gps mapping fields.
			}
		} else {
			if (positionMetaData == null && mapGeometry != null) {
				BasePositionMetaData _positionMetaData = PositionMetaDataFactory.getInstance().createPositionMetaData();
				_positionMetaData.init(mapGeometry);
				positionMetaData = _positionMetaData;
			}

			attribute.setValue(positionMetaData);
			boolean isCityworksInspection = DomainItemClassification.get(State.getInstance().getCurrentClassificationId()).isCityworksClassification();
			// Cityworks classifications also project the geometry onto the feature, using the
			// stored spatial reference id or 102100 by default.
			if(isCityworksInspection && mapGeometry !=  null) {
				int wkId = (int) PrefUtils.getInstance().getLongPref(State.Prefs.pk_cityworks_spatial_reference_id.name(), 102100L);
				MapGeometry projectedCwMapGeometry = BaseMapUtils.getInstance().project(mapGeometry, SpatialReference.create(wkId));
				featureDetail.setGeometry(projectedCwMapGeometry);
			}
		}

		featureDetail.setAttribute(attribute);

		setModified(attributeDefinition.getColumnName(), true);

		return attribute;
	}

	public void setDelegate(FormActionManagerDelegate delegate) {
		this.delegate = delegate;
	}

	public boolean isBackPressed() {
		return backPressed;
	}

	/**
	 * Set on back; when true and the saved flag is false, onPause tells the delegate the edit was
	 * cancelled.
	 */
	public void setBackPressed(boolean backPressed) {
		this.backPressed = backPressed;
	}

	public boolean isDiscardChanges() {
		return discardChanges;
	}

	@Subscribe(sticky = true)
	public void onWorkOrdersUpdatedEvent(WorkOrdersUpdatedEvent event) {
        DomainItemClassification classification = DomainItemClassification.get(State.getInstance().getCurrentClassificationId());
		// Reloads in three cases: a read-only view of this work order when the event is newer than
		// the last refresh; any update while in a Telog RTU classification, edit mode included; or
		// a read-only Cityworks view whose feature is not gone, whatever the event's id.
		if (featureDetail != null &&
                ((isReadOnly() && event.isModifiedSince(lastRefreshNanos) && event.getWorkOrderId() == featureDetail.getId())
                        || (classification !=null && classification.isTelogRTUClassification())
                        || (isReadOnly() && !BaseFormHelper.isGone(featureDetail) && classification != null && classification.isCityworksClassification()))
        ) {
			LogUtils.i("FormManager.onWorkOrdersUpdatedEvent() -> refreshing the list");
			Platform.getInstance().background(this::reloadFeature);
		}
	}

	@Subscribe(sticky = true)
	public void onChildWorkOrdersUpdatedEvent(ChildWorkOrdersUpdatedEvent event) {
		// Only updates newer than the last refresh and for this exact child id cause a reload.
		if (featureDetail != null && event.isModifiedSince(lastRefreshNanos) && event.getChildWorkOrderId() == featureDetail.getId()) {
			LogUtils.i("FormManager.onChildWorkOrdersUpdatedEvent() -> refreshing the list");
			Platform.getInstance().background(new Runnable() {
				@Override public void run() {
					reloadFeature();
				}
			});
		}
	}

	/**
	 * Read once by onCreate to decide whether the first-load edit-mode chooser is skipped.
	 */
	public void setRequestedStatus(BaseDomainItem.Status requestedStatus) {
		this.requestedStatus = requestedStatus;
	}

    public enum ScriptKeys { ACTION, WORK_ORDER_ID, TO_STATUS_ID, ASSET_ID, FORM_DEFINITIONS }

	@Override
	public void debugLogSize() {
		// Adds this class's serializable fields to the base class's size log, then lets the
		// feature log its own parts.
		super.debugLogSize();

		LogUtils.logSerializedSize("workFlowItems", workFlowItems);
		LogUtils.logSerializedSize("featureDetail", featureDetail);
		LogUtils.logSerializedSize("delegate", delegate);

		if (featureDetail != null) {
			featureDetail.debugLogSize();
		}
	}

	/**
	 * Walks the page's fields and stops at the first counted field; a positive count is added to
	 * the label. Telog alarms only set the count from the static total and keep looking.
	 * Domain-item fields count only in list mode, and form lists add historic forms for assets
	 * when not on Android.
	 */
	public static String makePageTitle(CustomFieldPage page, FeatureDetail featureDetail, boolean includeTmp) {
		String label = page.getDescription();

		int count = 0;
		for (String fieldName : page.getFieldNames()) {
			CustomFieldData field = featureDetail.getAttributes().get(fieldName);
			if (field == null) {
				continue;
			}

			FieldType type = field.getAttributeDefinition().getFieldType();

			if (type == FieldType.FieldTypeTelogAlarms) { //if its telog task list slide out we show the number of child task
				count = FormManager.telogAlarmsTotalCount;
			}

			if (type == FieldType.FieldTypeDomainItems) {
				CustomFieldData customFieldData = featureDetail.get(fieldName);
				if (customFieldData == null) continue;

				//Only a domain items list slide out shows the number of child items
				if (!"list".equals(customFieldData.getAttributeDefinition().getParseValueRegex())) continue;

				count = getDomainItemChildCount(featureDetail, field, includeTmp);
			} else if (type == FieldType.FieldTypeFormList) {
				count = DomainItemRelationship.getFormCount(featureDetail.getId());

				if (featureDetail instanceof AssetDetail && !Platform.isAndroid()) {
					count += DomainItemRelationship.getHistoricFormCountForFeature(featureDetail.getId());
				}
			} else if (type == FieldType.FieldTypeHistoricFormList) {
				count = FormData.countByWorkOrderId(-9223372036854775698L, BaseDomainItem.Status.COMPLETE);
			} else if (type == FieldType.FieldTypePhotos) {
				// On Android, photos count only attachments whose names do not contain the
				// pattern; find searches anywhere. Example: IMG_12_a.jpg and my_IMG_3_a.jpg are
				// skipped, scan.jpg counts. Other platforms count form-wide attachments.
				if (Platform.getInstance().getPlatformName() == Platform.PlatformName.Android) {
					count = 0;

					// Count only attachments whose names don't match the IMG_/VID_/DOC_ pattern.
					Pattern p = Pattern.compile("(IMG_|VID_|DOC_)([0-9]+)_.*");

					for (PhotoAttachmentInfo attachment : featureDetail.getAttachments()) {
						String name = attachment.getFile().getName();

						Matcher m = p.matcher(name);

						if (!m.find()) {
							count++;
						}
					}
				} else {
					count = featureDetail.getFormWideAttachments().size();
				}
			} else {
				continue;
			}

            break;
		}

		if (count > 0) {
			return Platform.getInstance().getString(R.string.child_domain_item_and_count, label, count);
		}

		return label;
	}

	/**
	 * The old relationship model counts all children with no attribute filter. Otherwise an asset
	 * linked to a domain item counts that item's children; fields that can select external items
	 * use the valid external count, and others count by attribute id with includeTmp passed
	 * through.
	 */
	private static int getDomainItemChildCount(FeatureDetail featureDetail, CustomFieldData field, boolean includeTmp) {
        int count;
        if (field.getAttributeDefinition().isOldChildRelationshipModel()) {
            count = DomainItemRelationship.getChildCount(featureDetail.getId(), null, includeTmp);
        } else {
            long featureId = featureDetail.getId();
            if (featureDetail instanceof AssetDetail) {
                AssetDetail assetDetail = (AssetDetail) featureDetail;
                // Count the children of the domain item this asset is related to.
                if (assetDetail.getLinkedWorkOrderTypeId() != null && assetDetail.getRelatedId() != null) {
                    featureId = DomainItem.findByRelatedIdAndType(assetDetail.getRelatedId(), assetDetail.getLinkedWorkOrderTypeId()).getId();
                }
            }

            if (field.getAttributeDefinition().getConfigObject() != null && field.getAttributeDefinition().getConfigObject().isCanSelectDomainItems()) {
                count = DomainItemRelationship.getValidChildCountForExternalDomainItem(featureId);
            } else {
                count = DomainItemRelationship.getChildCount(featureId, field.getAttributeDefinition().getId(), includeTmp);
            }
        }

		return count;
	}

    public boolean isFirstLoad() { return firstLoad; }

	public void setCurrentFormPage(int currentFormPage) { this.currentFormPage = currentFormPage; }

	public Integer getCurrentFormPage() { return currentFormPage; }

	public void setInitialFormPage(int initialFormPage) { this.initialFormPage = initialFormPage; }

	public int getInitialFormPage() { return initialFormPage; }

    public void setPageConfigured(boolean pageConfigured) { this.pageConfigured = pageConfigured; }

    public boolean isPageConfigured() { return pageConfigured; }

	public FormExtras getExtras() {
		return extras;
	}

	public void setExtras(FormExtras extras) {
		this.extras = extras;
	}
}
