package com.welvavex.unity.forms;

import com.welvavex.common.Platform;
import com.welvavex.unity.data.FeatureDetail;
import com.welvavex.unity.forms.events.FieldValueChangedEvent;
import com.welvavex.unity.json.formsummary.Summary;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.FieldType;
import com.welvavex.unity.script.FormScripting;
import com.welvavex.unity.script.ScriptTriggerEvent;
import com.welvavex.unity.script.json.OnAttributeChangedScriptResult;
import com.welvavex.unity.script.json.ScriptData;
import com.welvavex.unity.ui.DialogCancelEvent;
import com.welvavex.unity.ui.DialogConfirmEvent;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

/**
 * This manager is used for handling form updates on other than the main form.
 * It will be for handling the non form data entry screen.
 */
public abstract class ChildAttributesManager<T> extends BaseAttributesManager<T>
{

	private final Map<String, CustomFieldData> childAttributes;
	private final AttributeDefinition parent;
	private final FeatureDetail featureDetail;

	public ChildAttributesManager(T screen, Map<String, CustomFieldData> childAttributes, AttributeDefinition parent, FeatureDetail featureDetail)
	{
		super(screen);
		this.childAttributes = childAttributes;
		this.parent = parent;
		this.featureDetail = featureDetail;
	}

	@Override
	public Map<String, CustomFieldData> getAttributes()
	{
		return childAttributes;
	}

	@Override
	protected void setAttribute(CustomFieldData customFieldData)
	{
		childAttributes.put(customFieldData.getAttributeDefinition().getColumnName(), customFieldData);
	}

	@Override
	protected void setFormSummary(Summary summary)
	{
		// Not required for the child attributes
	}

	@Override
	protected Summary getFormSummary()
	{
		// Not required for the child attributes
		return null;
	}

	@Override
	protected void updateFeatureFromUi()
	{
		// Not needed
	}

	@Override
	protected boolean shouldExecuteScript(ScriptTriggerEvent event)
	{
		return bulkUpdateInProgress == 0 && ((event.source instanceof AttributeDefinition && ((AttributeDefinition)event.source).getType().equals(FieldType.FieldTypeJavaScript.toString())) || event.source == this.parent);
	}

	@Override
	protected ScriptData createScriptData(ScriptTriggerEvent event)
	{
		ScriptData scriptData = FormScripting.createScriptData(childAttributes);
		ScriptData parent = FormScripting.createScriptData(featureDetail.getAttributes(), true);
		scriptData.setParentForm(parent.getCustomForm());
		return scriptData;
	}

	@Override
	protected void raiseFormModifiedEvent(boolean runScripts)
	{
		// The ChildAttributesManager does not need to rebuild the form

	}

	/**
	 * Handle OnAttributeChanged script outcome by updating UI with information from order
	 *
	 * @param result
	 * JS engine results after onAttributeChanged
	 */
	@Override
	@Subscribe(priority = 10)
	public void onAttributeChangedScriptResult(final OnAttributeChangedScriptResult result)
	{
		super.onAttributeChangedScriptResult(result);
		// Continue after a successful preSave script
		if (result.getTrigger() == ScriptData.Trigger.PreSave && !result.isFail())
		{
			Platform.getInstance().foreground(this::afterPreSaveScript);
		}
	}

	/**
	 * This prevents the rebuilding of the form and removes sticky events.
	 *
	 * @param event
	 * FieldValueChangedEvent
	 */
	@Subscribe(priority = 10, sticky = true)
	public void onFieldValueChangedEvent(FieldValueChangedEvent event)
	{
		// we don't want to do anything, we only need to remove this sticky event
		EventBus.getDefault().removeStickyEvent(event);
		try
		{
			EventBus.getDefault().cancelEventDelivery(event);
		}
		catch (EventBusException e)
		{
			// Thrown if the event is not currently being delivered, ignore.
		}
	}

	/**
	 * Handle dialog confirmation
	 *
	 * @param event
	 * DialogConfirmEvent
	 */
	@Subscribe
	@Override
	public void onDialogConfirmEvent(DialogConfirmEvent event)
	{
		super.onDialogConfirmEvent(event);
	}

	/**
	 * Handle dialog cancellation
	 *
	 * @param event
	 * DialogCancelEvent
	 */
	@Subscribe
	@Override
	public void onDialogCancelEvent(DialogCancelEvent event)
	{
		super.onDialogCancelEvent(event);
	}

	/**
	 * Called after a successful pre-save script
	 */
	public abstract void afterPreSaveScript();

	@Override
	protected void hideScriptProgress(OnAttributeChangedScriptResult result)
	{
		// Hide it for callback results or results without an attribute
		if (result.getResult().equals("callback") || result.getAttribute() == null)
		{
			super.hideScriptProgress(result);
		}
		scriptRunningAttribute = null;

		String attributeName = result.getAttribute() != null ? result.getAttribute().getColumnName() : null;
		if (attributeName != null && this.getAttributes() != null && this.getAttributes().get(attributeName) != null)
		{
			final CustomFieldData customFieldData = this.getAttributes().get(attributeName);
			customFieldData.setScriptRunning(false);
		}
	}
}
