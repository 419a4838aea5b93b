/*
 * Holds a process-wide authentication helper whose subclasses acquire tokens and prompt for
 * credentials. The base class supplies the shared steps. When user input is needed, it cancels the
 * running sync, dismisses any progress indicator and shows an error dialog carrying a fixed tag.
 * SSO status is read from the stored organisation, and logout removes the stored SSO preference
 * entries. getInstance returns null until setInstance has been called.
 */
package com.welvavex.unity;

import com.welvavex.common.Platform;
import com.welvavex.common.model.global.Organisation;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.data.DeviceGlobalData;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ws.SyncServiceKt;

import java.io.Serializable;

public abstract class BaseAzureUtils {
    protected static BaseAzureUtils instance;

    /**
     * Tag set on the dialog shown by promptUserInputNeeded.
     */
    public static final String DIALOG_TAG_AUTH_EXCEPTION = "DIALOG_TAG_AUTH_EXCEPTION";

    public static BaseAzureUtils getInstance() {
        return instance;
    }

    public static void setInstance(BaseAzureUtils instance) {
        BaseAzureUtils.instance = instance;
    }

    public abstract void acquireTokenInteractively(String loginHint, Object contextFactory);

    public abstract String getAzureToken(Credentials credentials);

    public abstract void promptForCredentials(String url, Credentials credentials, Serializable extraData);

    /**
     * Shows the dialog with both the authenticate and the logout buttons.
     */
    protected void promptUserInputNeeded() {
        promptUserInputNeeded(false);
    }

    /**
     * When forceLogout is true the OK (authenticate) button is hidden, leaving logout as the only
     * offered button. The dialog can still be cancelled in either case.
     */
    protected void promptUserInputNeeded(boolean forceLogout) {
        SyncServiceKt.instance.cancel();
        BaseUiUtils.getInstance().dismissProgress();
        String title = Platform.getInstance().getString(R.string.azure_auth_exception_dialog_title);
        String message = Platform.getInstance().getString(R.string.azure_auth_exception_dialog_message);
        BaseUiUtils.getInstance().show(
                new DialogArgs<>(title, message)
                        .setTag(BaseAzureUtils.DIALOG_TAG_AUTH_EXCEPTION)
                        .setError(true)
                        .setShowOkButton(!forceLogout)
                        .setCancelButtonText(Platform.getInstance().getString(R.string.azure_auth_exception_dialog_logout))
                        .setOkButtonText(Platform.getInstance().getString(R.string.azure_auth_exception_dialog_auth))
                        .setCancelable(true)
        );
    }

    /**
     * Returns false when no organisation is stored.
     */
    public boolean isSso() {
        Organisation organisationData = DeviceGlobalData.INSTANCE.getOrganisation();
        return organisationData != null && organisationData.isSso();
    }

    /**
     * Removes only these three SSO preference keys; no other state is reset here.
     */
    public void logout() {
        PrefUtils.getInstance().remove(State.Prefs.pk_azure_sso_user_id.name());
        PrefUtils.getInstance().remove(State.Prefs.pk_azure_sso_displayable_id.name());
        PrefUtils.getInstance().remove(State.Prefs.pk_azure_sso_refresh_token.name());
    }
}
