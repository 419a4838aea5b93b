/*
 * Holds the settings for one dialog: title, message, button labels and visibility, text-input
 * options, error flags, an optional typed argument and an extras bundle. Every setter returns this
 * so calls can be chained. create builds an instance from a script Prompt. setErrorStatus fills an
 * empty title or message from string resources through getTitleAndMessage, using allowRetry as it
 * stands at that moment. setAllowRetry must therefore be called before setErrorStatus to get the
 * retry message and the cancelable flag.
 */
package com.welvavex.unity.ui;

import android.os.Bundle;

import com.welvavex.common.Platform;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.model.common.Module;
import com.welvavex.unity.script.json.scriptchain.Prompt;
import com.welvavex.unity.util.Tuple;
import com.welvavex.util.android.ws.WebServiceException;

/**
 * Generic arguments for use with DialogFragment / Bundle arguments.
 *
 * @param <T> type of the optional arg
 */
public class DialogArgs<T> {

    /**
     * emun for telling us what the default button action should be should enter be pressed.
     */
    public enum ButtonAction {
        POSITIVE,
        NEUTRAL,
        NEGATIVE,
        /**
         * Initial value of defaultButtonAction when no other action is chosen.
         */
        DEFAULT
    }

    /**
     * Every instance shares this tag unless setTag gives it its own.
     */
    private String tag = "TAG";

    private String title;
    private String message;

    // relates to the ok(positive) button on alert dialog builder
    private String okButtonText = null;

    // relates to the middle (neutral) button on alert dialog builder
    private String middleButtonText = null;

    // relates to the cancel(negative) button on alert dialog builder
    private String cancelButtonText = null;

    /**
     * The OK button is shown unless it is turned off, as create does for prompts that define other
     * buttons.
     */
    private boolean showOkButton = true;
    private T arg;
    private Bundle extras;
    private boolean error = true;
    private boolean shouldShowHeaderIcon = true;
    /**
     * Becomes true through a negative prompt button or a retryable transient error; neither path
     * ever clears it.
     */
    private boolean cancelable = false;
    private boolean finishOnDismiss = false;
    private WebServiceException.ErrorStatus errorStatus;
    private boolean allowRetry = false;
    private boolean hasTextInput = false;
    private boolean isTextInputSecure = false;
    private boolean isTextInputOptional = true;
    private boolean isTextInputNumeric = false;
    private String textInputDefaultValue = null;
    private boolean delay = false;
    private ButtonAction defaultButtonAction = ButtonAction.DEFAULT;

    /**
     * Leaves title and message null, so a later setErrorStatus will fill both from resources.
     */
    public DialogArgs() {
    }

    /**
     * utility method for creating DialogArgs object from a prompt.
     *
     * @param prompt
     * @return
     */
    public static DialogArgs<Prompt> create(final Prompt prompt) {
        DialogArgs<Prompt> dialogArgs = new DialogArgs<>();

        if (prompt.getTitle() != null) {
            dialogArgs.setTitle(prompt.getTitle().getLocalisedText());
        }

        if (prompt.getMessage() != null) {
            dialogArgs.setMessage(prompt.getMessage().getLocalisedText());
        }

        // A positive prompt button is shown with its text. Without one, OK is hidden unless the
        // prompt has no neutral or negative button either, so a dialog is never left without a
        // button.
        if (prompt.getPositive() != null) {
            dialogArgs.setOkButtonText(prompt.getPositive().getLocalisedText());
            dialogArgs.setShowOkButton(true);
        } else {
            dialogArgs.setShowOkButton(false);

            if (prompt.getNeutral() == null && prompt.getNegative() == null) {
                // if there is no middle or cancel button, show the positive button anyway
                dialogArgs.setShowOkButton(true);
            }
        }

        if (prompt.getNeutral() != null) {
            dialogArgs.setMiddleButtonText(prompt.getNeutral().getLocalisedText());
        }

        // A negative button also makes the dialog cancelable.
        if (prompt.getNegative() != null) {
            dialogArgs.setCancelButtonText(prompt.getNegative().getLocalisedText());
            dialogArgs.setCancelable(true);
        }

        // The prompt is kept as the argument so the handler can read it back.
        dialogArgs.setArg(prompt);
        return dialogArgs;
    }

    /**
     * Resource ids are resolved to text immediately through Platform.
     */
    public DialogArgs(final int title, final int message) {
        this(Platform.getInstance().getString(title), Platform.getInstance().getString(message));
    }

    public DialogArgs(final String title, final String message) {
        this.title = title;
        this.message = message;
    }

    public String getTag() {
        return tag;
    }

    public DialogArgs<T> setTag(final String tag) {
        this.tag = tag;
        return this;
    }

    public String getTitle() {
        return title;
    }

    public DialogArgs<T> setTitle(final int title) {
        return setTitle(Platform.getInstance().getString(title));
    }

    public DialogArgs<T> setTitle(final String title) {
        this.title = title;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public DialogArgs<T> setMessage(final String message) {
        this.message = message;
        return this;
    }

    public String getOkButtonText() {
        return okButtonText;
    }

    public DialogArgs<T> setOkButtonText(final int okButtonText) {
        return setOkButtonText(Platform.getInstance().getString(okButtonText));
    }

    public DialogArgs<T> setOkButtonText(final String okButtonText) {
        this.okButtonText = okButtonText;
        return this;
    }

    public boolean isShowOkButton() {
        return showOkButton;
    }

    public DialogArgs<T> setShowOkButton(final boolean showOkButton) {
        this.showOkButton = showOkButton;
        return this;
    }

    public String getMiddleButtonText() {
        return middleButtonText;
    }

    public DialogArgs<T> setMiddleButtonText(final int middleButtonText) {
        return setMiddleButtonText(Platform.getInstance().getString(middleButtonText));
    }

    public DialogArgs<T> setMiddleButtonText(final String middleButtonText) {
        this.middleButtonText = middleButtonText;
        return this;
    }

    public String getCancelButtonText() {
        return cancelButtonText;
    }

    public DialogArgs<T> setCancelButtonText(final int cancelButtonText) {
        return setCancelButtonText(Platform.getInstance().getString(cancelButtonText));
    }

    public DialogArgs<T> setCancelButtonText(final String cancelButtonText) {
        this.cancelButtonText = cancelButtonText;
        return this;
    }

    public T getArg() {
        return arg;
    }

    public DialogArgs<T> setArg(final T arg) {
        this.arg = arg;
        return this;
    }

    public Bundle getExtras() {
        return extras;
    }

    public DialogArgs<T> setExtras(final Bundle extras) {
        this.extras = extras;
        return this;
    }

    public boolean isError() {
        return error;
    }

    public DialogArgs<T> setError(final boolean error) {
        this.error = error;
        return this;
    }

    public boolean isShouldShowHeaderIcon() {
        return shouldShowHeaderIcon;
    }

    public DialogArgs<T> setShouldShowHeaderIcon(final boolean shouldShowHeaderIcon) {
        this.shouldShowHeaderIcon = shouldShowHeaderIcon;
        return this;
    }

    public boolean isCancelable() {
        return cancelable;
    }

    public DialogArgs<T> setCancelable(final boolean cancelable) {
        this.cancelable = cancelable;
        return this;
    }

    public boolean isFinishOnDismiss() {
        return finishOnDismiss;
    }

    public DialogArgs<T> setFinishOnDismiss(boolean finishOnDismiss) {
        this.finishOnDismiss = finishOnDismiss;
        return this;
    }

    public WebServiceException.ErrorStatus getErrorStatus() {
        return errorStatus;
    }

    /**
     * Replaces title and message with whatever getTitleAndMessage returns, so a set title can
     * still be lost when only the message is empty. cancelable is only ever switched on here,
     * never off.
     */
    public DialogArgs<T> setErrorStatus(final WebServiceException.ErrorStatus errorStatus) {
        this.errorStatus = errorStatus;

        Tuple<String, String, Boolean> titleAndMessage = getTitleAndMessage(title, message, errorStatus, allowRetry);

        title = titleAndMessage.a;
        message = titleAndMessage.b;
        if (titleAndMessage.c) {
            cancelable = true;
        }

        return this;
    }

    public boolean isAllowRetry() {
        return allowRetry;
    }

    public DialogArgs<T> setAllowRetry(final boolean allowRetry) {
        this.allowRetry = allowRetry;
        return this;
    }

    public boolean hasTextInput() {
        return hasTextInput;
    }

    public DialogArgs<T> setHasTextInput(boolean hasTextInput) {
        this.hasTextInput = hasTextInput;
        return this;
    }

    public boolean isTextInputSecure() {
        return isTextInputSecure;
    }

    public DialogArgs<T> setTextInputSecure(boolean textInputSecure) {
        isTextInputSecure = textInputSecure;
        return this;
    }

    public boolean isTextInputNumeric() {
        return isTextInputNumeric;
    }

    public DialogArgs<T> setTextInputNumeric(boolean textInputNumeric) {
        isTextInputNumeric = textInputNumeric;
        return this;
    }

    /**
     * Returns the same field as hasTextInput.
     */
    public boolean isHasTextInput() {
        return hasTextInput;
    }

    public String getTextInputDefaultValue() {
        return textInputDefaultValue;
    }

    public DialogArgs<T> setTextInputDefaultValue(String textInputDefaultValue) {
        this.textInputDefaultValue = textInputDefaultValue;
        return this;
    }

    public boolean isDelay() {
        return delay;
    }

    public DialogArgs<T> setDelay(boolean delay) {
        this.delay = delay;
        return this;
    }

    public ButtonAction getDefaultButtonAction() {
        return defaultButtonAction;
    }

    public DialogArgs<T> setDefaultButtonAction(ButtonAction defaultButtonAction) {
        this.defaultButtonAction = defaultButtonAction;
        return this;
    }

    public boolean isTextInputOptional() {
        return isTextInputOptional;
    }

    public DialogArgs<T> setTextInputOptional(final boolean textInputOptional) {
        isTextInputOptional = textInputOptional;
        return this;
    }


    /**
     * Get the title, message, and a flag for whether the cancel button and callback message should be shown for various error types.
     *
     * @param title
     * @param message
     * @param errorStatus
     * @param allowRetryTransientErrors if false, the cancel button and callback message this method returns will always be false
     * @return a Tuple containing the title, message and cancel button/callback message flag.
     */
    public static Tuple<String, String, Boolean> getTitleAndMessage(String title, String message, final WebServiceException.ErrorStatus errorStatus, boolean allowRetryTransientErrors) {

        // Only the transient-error branch with retry allowed sets this to true.
        boolean showCancelAndCallbackOnSubmit = false; // if true show the cancel and don't call the callback on submit, normal behaviour when false

        // When both texts are present, they are returned unchanged with the flag false. Otherwise
        // errorStatus must be non-null, because switching on a null enum throws
        // NullPointerException.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message)) {
            switch (errorStatus) {
                // With a pending app id, the module's description is formatted into both texts.
                // Without one, control falls through to the bad-response texts.
                case UNAUTHORIZED_TELOG:
                    final Long appId = AppChooserManager.getInstance().getPendingAppId();
                    if (appId != null) {
                        Module module = Module.findById(false, AppChooserManager.getInstance().getPendingAppId());
                        title = Platform.getInstance().getString(R.string.er_unauthorized_telog_title, module.getDescription());
                        message = Platform.getInstance().getString(R.string.er_unauthorized_telog, module.getDescription());
                        break;
                    }
                    // no pending app: falls through to the bad response message
                case FAILURE:
                case ERROR_PERMANENT:
                    title = Platform.getInstance().getString(R.string.er_bad_response_title);
                    message = Platform.getInstance().getString(R.string.er_bad_response_general);
                    break;
                // Timeouts and transient errors get the retry message and the true flag only when
                // retry is allowed.
                case TIMEOUT:
                case ERROR_TRANSIENT:
                    title = Platform.getInstance().getString(R.string.er_network_title);
                    if (allowRetryTransientErrors) {
                        message = Platform.getInstance().getString(R.string.er_network_generic_retry);
                        showCancelAndCallbackOnSubmit = true;
                    } else {
                        message = Platform.getInstance().getString(R.string.er_network_generic);
                    }
                    break;
                // Leaves title and message exactly as passed, even if one is empty.
                case RM_ESSENTIAL_ERROR:
                    break;
                case CANCELLED:
                    title = Platform.getInstance().getString(R.string.er_cancelled_title);
                    message = Platform.getInstance().getString(R.string.er_cancelled);
                    break;
                // A message the caller already supplied is kept; only a missing one is filled.
                case UNAUTHORIZED_UNKNOWN:
                    title = Platform.getInstance().getString(R.string.er_unauthorised_title);
                    if (TextUtils.isEmpty(message)) {
                        message = Platform.getInstance().getString(R.string.er_unauthorised_invalid);
                    }
                    break;
                case UNAUTHORIZED_INVALID_CREDENTIALS:
                    title = Platform.getInstance().getString(R.string.er_unauthorised_title);
                    message = Platform.getInstance().getString(R.string.er_unauthorised_invalid);
                    break;
                case UNAUTHORIZED_DISABLED:
                    title = Platform.getInstance().getString(R.string.er_unauthorised_disabled_title);
                    message = Platform.getInstance().getString(R.string.er_unauthorised_disabled);
                    break;
                case UNAUTHORIZED_LOCKED:
                    title = Platform.getInstance().getString(R.string.er_unauthorised_locked_title);
                    message = Platform.getInstance().getString(R.string.er_unauthorised_locked);
                    break;
                case UNAUTHORIZED_PASSWORD_EXPIRED:
                    title = Platform.getInstance().getString(R.string.er_unauthorised_password_expired_title);
                    message = Platform.getInstance().getString(R.string.er_unauthorised_password_expired);
                    break;
                // The incoming message is used as the title's format argument before it is
                // replaced, so these two lines must stay in this order.
                case UNAUTHORIZED_URL:
                    title = Platform.getInstance().getString(R.string.er_unauthorised_url_title, message);
                    message = Platform.getInstance().getString(R.string.er_unauthorised_url);
                    break;
                case FORBIDDEN:
                    title = Platform.getInstance().getString(R.string.er_bad_response_title);
                    message = Platform.getInstance().getString(R.string.er_bad_response_general);
                    break;
                // Any status not listed gets the general error texts.
                default:
                    title = Platform.getInstance().getString(R.string.er_general_title);
                    message = Platform.getInstance().getString(R.string.er_general);
                    break;
            }
        }
        // Built as a raw Tuple, with the flag autoboxed into the Boolean slot.
        return new Tuple(title, message, showCancelAndCallbackOnSubmit);
    }

}
