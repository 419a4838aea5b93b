package com.welvavex.unity.forms;

import android.util.Log;
import com.fasterxml.jackson.databind.JsonNode;
import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.json.formsummary.AttributeValue;
import com.welvavex.unity.json.formsummary.CategorySummary;
import com.welvavex.unity.json.formsummary.Summary;
import com.welvavex.unity.model.forms.AttributeDefinition;
import com.welvavex.unity.model.forms.CategoryValue;
import com.welvavex.unity.script.FormScripting;
import com.welvavex.unity.script.OnAttributeChangedScriptListener;
import com.welvavex.unity.script.ScriptTriggerEvent;
import com.welvavex.unity.script.json.OnAttributeChangedScriptResult;
import com.welvavex.unity.script.json.ScriptData;
import com.welvavex.unity.script.json.ScriptResult;
import com.welvavex.unity.script.json.scriptchain.Action;
import com.welvavex.unity.script.json.scriptchain.Prompt;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.DialogCancelEvent;
import com.welvavex.unity.ui.DialogConfirmEvent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

/**
 * Base class managing a collection of form attributes and events.
 */
public abstract class BaseAttributesManager<T>
{
	protected String       scriptRunningAttribute;              // The name of the attribute for which script is currently executing
	protected transient T  screen;
	protected volatile int bulkUpdateInProgress      = 0;        // Set to non-zero when the system is changing attributes as part of a bulk update (e.g. setting attributes from attributes map) to prevent cascading updates/script runs
	protected boolean      readOnly;                            // True if attribute column should represent view-only mode
	protected boolean      isCreate                  = false;    // Has this work order just been created?
	protected long         preSaveScriptResult       = -1;      // -1              for script which was not executed


	/**
	 * Creates the {@link BaseAttributesManager}
	 * 
	 * @param screen
	 *            the formScreen to harvest data from
	 */
	protected BaseAttributesManager(final T screen)
	{
		super();

		this.screen = screen;
	}

	public void onCreate(final T screen)
	{
		this.screen = screen;
	}
	
	public void onPause()
	{
		screen = null;
	}

	public void onResume(final T screen)
	{
		this.screen = screen;
	}


	abstract protected void updateFeatureFromUi();

	/**
	 * Sets the screen.
	 * 
	 * @param screen
	 *            the screen to set
	 */
	public void setScreen(final T screen)
	{
		this.screen = screen;
	}

	/**
	 * Gets the screen.
	 * 
	 * @return the screen
	 */
	public T getScreen()
	{
		return screen;
	}

	public void setReadOnly(boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	/**
	 * @return the readOnly
	 */
	public boolean isReadOnly()
	{
		return readOnly;
	}

	/**
	 * @param isCreate the isCreate to set
	 */
	public void setCreate(final boolean isCreate)
	{
		this.isCreate = isCreate;
	}

	/**
	 * @return the isCreate
	 */
	public boolean isCreate()
	{
		return isCreate;
	}

	/**
	 * Wrapper for
	 * {@link OnAttributeChangedScriptResult}
	 */
	private static class MyOnAttributeChangedScriptListener implements OnAttributeChangedScriptListener
	{
		/** the attribute associated with this script result. */
		private final AttributeDefinition attribute;
		/** the script trigger that spawned this script. */
		private final ScriptData.Trigger  trigger;

		/**
		 * constructs the MyOnAttributeChangedScriptListener and passes in the
		 * trigger and the attribute.
		 * 
		 * @param attribute
		 *            the AttributeDefinition to add to the
		 *            {@link OnAttributeChangedScriptResult}
		 * @param trigger
		 *            the trigger to add to the
		 *            {@link OnAttributeChangedScriptResult}
		 */
		public MyOnAttributeChangedScriptListener(final AttributeDefinition attribute,
				final ScriptData.Trigger trigger)
		{
			this.attribute = attribute;
			this.trigger = trigger;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onScriptResult(OnAttributeChangedScriptResult result)
		{
			result.setAttribute(attribute);
			result.setTrigger(trigger);
			EventBus.getDefault().postSticky(result);
		}
	}

	/**
	 * Handle
	 * {@link ScriptTriggerEvent}
	 * events
	 * 
	 * @param event
	 *            ScriptTriggerEvent
	 */
	@Subscribe
	public void onScriptTriggerEvent(ScriptTriggerEvent event)
	{
		runScript(event);
	}

	/**
	 * Called to run one of the custom data related scripts (e.g. onAttributeChange)
	 * 
	 * @param event
	 *            The originating trigger
	 */
	public void runScript(ScriptTriggerEvent event)
	{
		// Can we possibly run a script?
		final String script = event.script;
		if (TextUtils.isEmpty(script) || !shouldExecuteScript(event))
		{
			return;
		}

		// If we get here, we have a script to run
		LogUtils.i("Running script: " + event);

		// First up, let's try to ensure that the feature instance we're holding
		// in memory reflects what's on the screen.  The user may have changed values
		// on the page without notifying us, so without this step subsequent reads
		// from attrs would return stale values until eventBus fields are raised.
		updateFeatureFromUi();

		// Need to run on a background thread, otherwise the waiting dialog doesn't
		// appear
		Platform.getInstance().background(() ->
		{
			// Ensure we have a non-empty script to run
			if (!TextUtils.isEmpty(script))
			{
				scriptRunningAttribute = event.attributeDefinition == null ? null
						: event.attributeDefinition.getColumnName();

				// If we got script data, then we can run the script against it.
				ScriptData scriptData = _createScriptData(event);
				if (scriptData != null)
				{
					FormScripting.getInstance().runOnAttributeChangeScript(script,
							new MyOnAttributeChangedScriptListener(event.attributeDefinition, event.trigger),
							scriptData);
				}
			}
		});
	}

	/**
	 * Indicates that a large number of attribute changes are about to be applied on the UI as a result of applying the result
	 * of an onAttributeChanged API call to the screen. While in effect, no onAttributeChanged calls will be made in response to
	 * field changes.
	 *
	 * @param caller
	 * 			     Caller identification, for debugging.
	 */
	public void incrementBulkUpdate(final String caller)
	{
		bulkUpdateInProgress++;
		LogUtils.d("BaseAttributesManager.incrementBulkUpdate: " + caller + " new count: " + bulkUpdateInProgress);
	}

	/**
	 * Undoes a previous increment operation.
	 *
	 * @param caller
	 * 			     Caller identification, for debugging.
	 */
	public void decrementBulkUpdate(final String caller)
	{
		bulkUpdateInProgress--;
		LogUtils.d("BaseAttributesManager.decrementBulkUpdate: " + caller + " new count: " + bulkUpdateInProgress);
	}

	protected boolean shouldExecuteScript(ScriptTriggerEvent event)
	{
		return true;
	}

	private ScriptData _createScriptData(ScriptTriggerEvent event)
	{
		ScriptData scriptData = createScriptData(event);
		scriptData.setCreate(event.create);
		scriptData.setTrigger(event.trigger);
		return scriptData;

	}

	protected abstract ScriptData createScriptData(ScriptTriggerEvent event);

	/**
	 * Handle OnAttributeChange response from JS.
	 * 
	 * @param scriptResult
	 * 		Information about the results from running the script
	 * @param scriptCompleteCallback
	 * 		Run when script result handling is complete. Whatever the start method that kicked JS off needs to wait for
	 * 		JS to finish it can provide a way to be called back.
	 */
	public void scriptResultCallback(ScriptResult scriptResult, ScriptCompleteCallback scriptCompleteCallback)
	{
		// If a null script result is passed back, it means no script was run or it was run
		// as attributeChanged callback, nothing to do so return.
		if (scriptResult == null)
		{
			scriptCompleteCallback.onComplete(true);
			return;
		}

		final Map<String, CustomFieldData> attributes = getAttributes();
		if (attributes == null)
		{
			// This method is called asynchronously and makes use of methods which
			// rely on this instance. In practice, it can happen that the activity
			// is onPause'd while the callback async operation is running.
			// To avoid problems, we simply check for and disregard the
			// result if this happens.
			LogUtils.i("Script returned but modifiedFeature null, activity probably destroyed while script running, ignoring.");
			scriptCompleteCallback.onComplete(false);
			return;
		}
		LogUtils.d("Applying script result to UI");

		// If user has to confirm that they want to proceed, hold the result until the dialog is answered
		if (scriptResult.isAlertUserWithWarning())
		{
			alertScriptResult = scriptResult;
			alertScriptAttributes = attributes;
			alertScriptCompleteCallback = scriptCompleteCallback;
			BaseUiUtils.getInstance().show(
					new DialogArgs<String>(scriptResult.getAlertTitle(), scriptResult.getAlertMessage())
							.setShowOkButton(true)
							.setOkButtonText(scriptResult.getAlertConfirmButtonLabel())
							.setCancelable(false)
							.setTag("alert_user_with_warning")
							.setError(false));
			return;
		}
		if (scriptResult.isAlertUserWithPrompt())
		{
			alertScriptResult = scriptResult;
			alertScriptAttributes = attributes;
			alertScriptCompleteCallback = scriptCompleteCallback;
			BaseUiUtils.getInstance().show(
					new DialogArgs<String>(scriptResult.getAlertTitle(), scriptResult.getAlertMessage())
							.setShowOkButton(true)
							.setOkButtonText(scriptResult.getAlertConfirmButtonLabel())
							.setCancelable(true)
							.setCancelButtonText(scriptResult.getAlertCancelButtonLabel())
							.setTag("alert_user_with_prompt")
							.setError(false));
			return;
		}
		if (scriptResult.isFail())
		{
			// If the script returned a fail result, abort and display a message.
			final String msg = scriptResult.getErrorMessage();
			LogUtils.w("Script failed with message: " + msg);
			String title = Platform.getInstance().getString(R.string.er_form_validation_title);
			String message;
			if (msg == null)
			{
				message = Platform.getInstance().getString(R.string.er_form_validation_general);
			}
			else
			{
				message = Platform.getInstance().getString(R.string.er_form_validation, msg);
			}
			BaseUiUtils.getInstance().show(new DialogArgs<String>(title, message).setError(true));
			scriptCompleteCallback.onComplete(false);
			return;
		}
		if (scriptResult.isSuccess() == false)
		{
			final String msg = scriptResult.getErrorMessage();
			final String msg1 = "Script failed with error" + (TextUtils.isEmpty(msg) ? "" : " (message: " + msg + ")");
			LogUtils.e(msg1);
			BaseUiUtils.getInstance().show(new DialogArgs<String>(
					Platform.getInstance().getString(R.string.er_form_script_error_title),
					Platform.getInstance().getString(R.string.er_form_script_error))
							.setError(true));
			scriptCompleteCallback.onComplete(false);
			return;
		}

		// If we get here, script was successful and needs to be processed
		processScriptResult(scriptResult, attributes);
		scriptCompleteCallback.onComplete(true);
	}

	private void processScriptResult(final ScriptResult scriptResult, Map<String, CustomFieldData> attributes)
	{
		// The script may have changed various values on screen --- get the data and update
		// the feature and GUI elements
		Map<String, JsonNode> dataNodes = scriptResult.getData();
		Map<String, CustomFieldData> modifiedAttributes = new HashMap<>();
		// Only modify the feature if data has been returned
		if (!dataNodes.isEmpty())
		{
			try
			{
				incrementBulkUpdate("scriptResultCallback");

				for (Map.Entry<String, JsonNode> entry : dataNodes.entrySet())
				{
					final String fieldName = entry.getKey();
					final JsonNode jsonValue = entry.getValue();
					CustomFieldData attribute = attributes.get(fieldName);
					if (attribute == null)
					{
						LogUtils.d("No matching field for script data '" + fieldName + "'");
						continue;
					}

					final AttributeDefinition attributeDefinition = attribute.getAttributeDefinition();

					if (LogUtils.isLoggable(Log.VERBOSE))
					{
						LogUtils.v("Script result setting '" + fieldName + "' = " + jsonValue);
					}

					// Update value on UI
					attribute.setValue(FormScripting.toSerializableValue(attributeDefinition, jsonValue));
					modifiedAttributes.put(fieldName, attribute);

				}
			}
			finally
			{
				decrementBulkUpdate("scriptResultCallback");
			}

			raiseFormModifiedEvent(true);
		}

		// Pick up any work order status override from the script
		Long workOrderStatusId = scriptResult.getWorkOrderStatusId();
		if (workOrderStatusId != null)
		{
			LogUtils.i("Script overriding target work order status, new status: " + workOrderStatusId);
			preSaveScriptResult = workOrderStatusId;
		}
		else
		{
			preSaveScriptResult = -1;
		}

		if (!modifiedAttributes.isEmpty())
		{
			if (LogUtils.isLoggable(Log.INFO))
			{
				LogUtils.i("Updating " + modifiedAttributes.size() + " field(s) from script result");
			}
			Iterator<CustomFieldData> it = modifiedAttributes.values().iterator();
			while (it.hasNext())
			{
				CustomFieldData field = it.next();
				setAttribute(field);
			}

		} // End if we got any modified values in the script result
	}

	private Map<String, CustomFieldData>            alertScriptAttributes = null;
	private ScriptResult                            alertScriptResult     = null;
	private ScriptCompleteCallback alertScriptCompleteCallback = null;

	public void onDialogConfirmEvent(DialogConfirmEvent event)
	{
		// Is the event related to the script executing after an alert was displayed?
		if (event.getTag().equals("alert_user_with_warning") ||
				event.getTag().equals("alert_user_with_prompt"))
		{
			if (alertScriptResult != null && alertScriptAttributes != null)
			{
				processScriptResult(alertScriptResult, alertScriptAttributes);
			}
			if (alertScriptCompleteCallback != null)
			{
				alertScriptCompleteCallback.onComplete(true);
			}
			alertScriptResult = null;
			alertScriptAttributes = null;
			alertScriptCompleteCallback = null;
		}
	}

	public void onDialogCancelEvent(DialogCancelEvent event)
	{
		if (event.getTag().equals("alert_user_with_warning") ||
				event.getTag().equals("alert_user_with_prompt"))
		{
			if (alertScriptCompleteCallback != null)
			{
				alertScriptCompleteCallback.onComplete(false);
			}
			alertScriptCompleteCallback = null;
		}
	}

	/**
	 * Raises a field modified event to be handled by the adapter. See sub class implementations for handling.
	 *
	 * @param runScripts
	 * 			Whether the trigger that led to the creation of this event request onAttributeChange script processing to
	 * 			occur once the UI has been amended.
	 */
	protected abstract void raiseFormModifiedEvent(boolean runScripts);

	/**
	 * Handle OnAttributeChanged script outcome by updating UI with information from order
	 * 
	 * @param result
	 *            JS engine results after onAttributeChanged
	 */
	@Subscribe(sticky = true)
	public void onAttributeChangedScriptResult(final OnAttributeChangedScriptResult result)
	{
		// Consume and remove the sticky script result from the EventBus
		EventBus.getDefault().removeStickyEvent(result);

		try
		{
			EventBus.getDefault().cancelEventDelivery(result);   // Make sure that if there are other screens still waiting for this event, they don't process
		}
		catch (EventBusException e)
		{
			// Thrown if the event is not currently being delivered, ignore.
		}

		// If we got a script error, show it to the user
		if (result.isError())
		{
			LogUtils.e("Script returned an error: " + result);
			Platform.getInstance().foreground(() -> {
				setSaveTickEnabled(true);

				hideScriptProgress(result);
				BaseUiUtils.getInstance().show(new DialogArgs<String>("Script Error", "Error running script: " +
						result.getData())
						.setError(true));
			});
			return;
		}

		// If the script wanted to prompt the user, display it.
		if (result.getPrompt() != null)
		{
			LogUtils.i("  Action script result has a prompt, showing...");
			// Deliver localise values
			result.getPrompt().localise();

			Platform.getInstance().foreground(() -> {
				DialogArgs<Prompt> dialogArgs = DialogArgs.create(result.getPrompt());
				dialogArgs.setOkButtonText(Platform.getInstance().getString(R.string.dialog_ok));
				BaseUiUtils.getInstance().show(dialogArgs);
			});
		}

		// Handles Form Summary from the JavaScript results
		final Summary summary = result.getSummary();
		if (summary != null)
		{
			summary.flattenPages();
		}

		final Summary oldSummary = getFormSummary();
		if (oldSummary != null)
		{
			oldSummary.flattenPages();
		}

		// Ensure summary is updated
		setFormSummary(summary);
		Platform.getInstance().foreground(() -> setSaveTickEnabled(true));

		// Updating the values is not required if there is no summary
		if (summary != null)
		{
			// Ensure the updates are visible.
			Platform.getInstance().foreground(() -> {
				
				boolean valueChanged = false;
				boolean ragChanged = false;
				int index = 0;
				// Update individual pages if present
				final UpdateAttributesResult updateAttributesResult = new UpdateAttributesResult();
				if (summary.getPages() != null)
				{
					for (final Summary pageSummary : summary.getPages())
					{
						final String pageQuestionsCompleted = Platform.getInstance().getString(R.string.form_summary_questions_completed, pageSummary.getCompletedCount(),
								pageSummary.getTotalCount());
						final String pageItemScore = Platform.getInstance().getString(R.string.form_summary_item_score, pageSummary.getScore());
						final List<CategorySummary> categorySummaries = pageSummary.getCategories().get("rag");
						final CategorySummary rag = getRag(categorySummaries);
						updatePageSummary(index, summary.isShowProgress(), pageQuestionsCompleted, summary.isShowScore(), pageItemScore, rag);
						Map<String, AttributeValue> oldPageAttributes = null;
						if (oldSummary != null && oldSummary.getPages() != null && oldSummary.getPages().size() > index)
						{
							final Summary oldPage = oldSummary.getPages().get(index);
							oldPageAttributes = oldPage.getAttributes();
						}
						updateAttributes(pageSummary.getAttributes(), oldPageAttributes, updateAttributesResult);
						valueChanged |= updateAttributesResult.valueChange;
						ragChanged |= updateAttributesResult.ragChanged;
						index++;
					}
				}
				else
				{
					Map<String, AttributeValue> oldPageAttributes = null;
					if (oldSummary != null && oldSummary.getAttributes() != null)
					{
						oldPageAttributes = oldSummary.getAttributes();
					}
					updateAttributes(summary.getAttributes(), oldPageAttributes, updateAttributesResult); 
					valueChanged = updateAttributesResult.valueChange;
					ragChanged = updateAttributesResult.ragChanged;
				}

				// Re-render if any of the values that have been updated are displayed values (e.g. score/rag)
				if (valueChanged || ragChanged)
				{
					raiseFormModifiedEvent(valueChanged);
				}

				showFormProgressAndScore(summary);

				hideScriptProgress(result);
			});
		}
		else
		{
			// Launch an external process if the script's action requests it
			Action action = result.getAction();
			if (action != null && "LAUNCH_EXTERNAL_PROCESS".equals(action.getName()))
			{
				Platform.getInstance().foreground(() -> {
					raiseFormModifiedEvent(false);
					hideScriptProgress(result);

					// The command is chosen by the first word of the operating system name
					LinkedHashMap<String, String> commandMap = (LinkedHashMap<String, String>)action.getData().get("command");
					String command = commandMap.get(System.getProperty("os.name").split(" ")[0].toLowerCase());
					BaseFormHelper.getInstance().launchExternalProcess(command, action.getData().get("type").toString());
				});
			}
		}
	}

	private static class UpdateAttributesResult
	{
		boolean valueChange;
		boolean ragChanged;
	}

	private void updateAttributes(Map<String, AttributeValue> attributes, Map<String, AttributeValue> oldAttributes, UpdateAttributesResult result)
	{

		boolean valueChange = false;
		boolean ragChanged = false;

		if (getAttributes() == null)
		{
			LogUtils.i("updateAttributes: getAttributes() detected as being null");
			return;
		}

		// Has the form summary any attribute values that need updating?
		if (null != attributes)
		{
			try
			{
				incrementBulkUpdate("updateAttributes");

				for (Map.Entry<String, AttributeValue> attributeEntry : attributes.entrySet())
				{
					AttributeValue attributeValue = attributeEntry.getValue();

					final String key = attributeEntry.getKey();
					final AttributeValue value = attributeEntry.getValue();

					if (value == null)
					{
						LogUtils.i("updateAttributes: AttributeEntry detected with a null value");
						continue;
					}

					if (key == null)
					{
						LogUtils.i("updateAttributes: AttributeEntry detected with a null key");
						continue;
					}

					// Look up the field matching the attribute entry key
					CustomFieldData customFieldData = getAttributes().get(key);

					if (customFieldData != null)
					{
						AttributeDefinition attributeDefinition = customFieldData.getAttributeDefinition();

						// If this is just a colour update then it won't have the value field populated
						final boolean hasValue = attributeValue.hasValue();
						if (hasValue)
						{
							// Save new value on the view model
							valueChange |= customFieldData.setValue(attributeValue.getSerializableValue(attributeDefinition));
						}
						if (!ragChanged && oldAttributes != null)
						{
							// check if already true, then we don't need to check
							final AttributeValue oldAttributeValue = oldAttributes.get(customFieldData.getAttributeDefinition().getColumnName());
							ragChanged |= ragChanged(oldAttributeValue, attributeValue);
						}

						// Update category value with JS results
						updateAttributeCategoryValueUI(attributeValue, customFieldData);
					}
					else
					{
						LogUtils.w("updateAttributes: Could not find attribute named: " + key);
					}
				}
			}
			finally
			{
				decrementBulkUpdate("updateAttributes");
			}
		}

		result.valueChange = valueChange;
		result.ragChanged = ragChanged;
	}

	private boolean ragChanged(AttributeValue oldValue, AttributeValue newValue)
	{
		boolean changed;

		if (oldValue == null || newValue == null)
		{
			changed = oldValue != newValue;
		}
		else if (oldValue.getCategories() == null || newValue.getCategories() == null)
		{
			changed = oldValue.getCategories() != newValue.getCategories();
		}
		else
		{
			final String TRAFFIC_LIGHT_KEY = "categoryValue";
			CategoryValue oldCategoryValue = oldValue.getCategories().get(TRAFFIC_LIGHT_KEY);
			CategoryValue newCategoryValue = newValue.getCategories().get(TRAFFIC_LIGHT_KEY);
			if (oldCategoryValue == null || newCategoryValue == null)
			{
				changed = oldCategoryValue != newCategoryValue;
			}
			else
			{
				changed = !oldCategoryValue.equals(newCategoryValue);
			}
		}
		
		return changed;
	}

	/**
	 * Helper function Loops through all results returns first rag value with a count > 0.
	 * 
	 * @param categorySummaries
	 *            the list of categories returned in the result.
	 * @return the first rag value with a count > 0.
	 */
	public static CategorySummary getRag(List<CategorySummary> categorySummaries)
	{
		if (categorySummaries != null)
		{
			for (int j = 0; j < categorySummaries.size(); j++)
			{
				CategorySummary tmpCategorySummary = categorySummaries.get(j);
				if (tmpCategorySummary != null && tmpCategorySummary.getCount() > 0)
				{
					return tmpCategorySummary;
				}
			}
		}
		return null;
	}

	public String getScriptRunningAttribute()
	{
		return scriptRunningAttribute;
	}

	/**
	 * Optionally updates the UI which may be associated with the category value.
	 *
	 * @param attributeValueNew
	 *            The new attributevalue
	 * @param customFieldData
	 *            The original DataView
	 */
	protected void updateAttributeCategoryValueUI(final AttributeValue attributeValueNew, final CustomFieldData customFieldData)
	{
	}

	/**
	 * Optionally updates the UI which may be associated with the form progress and score.
	 *
	 * @param show
	 *            the Summary containing the info to display
	 */
	protected void showFormProgressAndScore(final Summary show)
	{
	}

	/**
	 * Optionally updates the UI /data associated with the page the form progress and score.
	 *
	 * @param index
	 *            the index of the page to update
	 * @param showProgress
	 *            whether to show the progress
	 * @param pageQuestionsCompleted
	 *            the summary text
	 * @param showScore
	 *            whether to show the score
	 * @param pageItemScore
	 *            the score summary text
	 * @param rag
	 *            the rag to use
	 */
	protected void updatePageSummary(final int index, final boolean showProgress,
			final String pageQuestionsCompleted,
			final boolean showScore,
			final String pageItemScore,
			final CategorySummary rag)
	{
	}

	/**
	 * Optionally hides the 'Processing...' message after running a script.
	 * @param result  the result of the script run 
	 */
	protected void hideScriptProgress(OnAttributeChangedScriptResult result)
	{
	}

	/**
	 * Set save tick enabled or not 
	 * @param enabled  if "enabled"
	 */
	protected void setSaveTickEnabled(boolean enabled)
	{
	}

	abstract protected void setAttribute(CustomFieldData attributeValue);
	abstract public Map<String, CustomFieldData> getAttributes();
	abstract protected void setFormSummary(Summary summary);
	abstract protected Summary getFormSummary();
}
