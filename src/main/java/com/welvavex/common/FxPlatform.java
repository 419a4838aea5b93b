/*
 * Supplies the desktop JavaFX implementation of Platform. The constructor installs desktop
 * versions of the shared singletons for preferences, networking, files, sync, push, Azure login
 * and dates, so constructing this object is what wires those services up. Every document and cache
 * root resolves to one folder in the user's home directory, and strings come from a single
 * MyAppleApplication. Background work runs on a cached thread pool, foreground work is posted to
 * the JavaFX application thread, and toasts are drawn as JFoenix snackbars on the navigator's root
 * pane.
 */
package com.welvavex.common;

import android.widget.Toast;
import com.jfoenix.controls.JFXSnackbar;
import com.jfoenix.controls.JFXSnackbarLayout;
import com.welvavex.common.util.BaseDateUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.DBPrefUtils;
import com.welvavex.common.util.FileUtils;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.PrefUtils;
import com.welvavex.common.util.UserDBPrefUtils;
import com.welvavex.experimental.framework.widgets.NavigatorState;
import com.welvavex.experimental.framework.widgets.Screen;
import com.welvavex.unity.BaseAzureUtils;
import com.welvavex.unity.MyAppleApplication;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.inspections.InspectionPush;
import com.welvavex.unity.cityworks.servicerequests.ServiceRequestPush;
import com.welvavex.unity.cityworks.workorders.WorkOrderPush;
import com.welvavex.unity.forms.utils.FxDateUtils;
import com.welvavex.unity.settings.AboutPrefsUtils;
import com.welvavex.unity.ui.BaseUiUtils;
import com.welvavex.unity.ui.DialogArgs;
import com.welvavex.unity.ui.Navigator;
import com.welvavex.unity.ui.appchooser.AppChooserScreen;
import com.welvavex.unity.ui.appscreen.AppScreen;
import com.welvavex.unity.ui.appscreen.DrawFeatureScreen;
import com.welvavex.unity.ui.appscreen.SelectAssetsScreen;
import com.welvavex.unity.ui.login.FxAzureUtils;
import com.welvavex.unity.ws.FxSyncBroadcastReceiver;
import com.welvavex.unity.ws.SyncManager;
import com.welvavex.unity.ws.SyncServiceKt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.scene.layout.Pane;
import javafx.util.Duration;

public class FxPlatform extends Platform {
    /**
     * One folder serves as every document, external, cache, internal and removable root returned
     * below.
     */
    private static final File ROOT = new File(System.getProperty("user.home"), "Welvavex Unity Cache");

    /**
     * Idle threads in the cached pool are reused and new ones are created on demand, so the number
     * of concurrent background tasks has no fixed cap.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private BaseContext baseContext;
    private final MyAppleApplication appleApplication = new MyAppleApplication();
    /**
     * Screens are matched by exact class name, so subclasses of these screens are not on the list.
     */
    private static final List<String> AUTO_SYNC_SCREENS_WHITELIST =
            List.of(AppChooserScreen.class.getName(), AppScreen.class.getName());

    public FxPlatform() {
        PrefUtils.setInstance(new DBPrefUtils());
        PrefUtils.setLocalInstance(new UserDBPrefUtils());

        BaseNetworkUtils.setInstance(new BaseNetworkUtils() {
            @Override
            public NetworkType getNetworkState() {
                // Any reachable network is reported as wifi, and none is returned only when the
                // ping host cannot be resolved. On macOS the probe is skipped entirely.
                if (Platform.isMacOS()){
                    //no need to ping for macs.
                    return NetworkType.wifi;
                }
                if (!isInternetAvailable()) {
                    return NetworkType.none;
                } else {
                    return NetworkType.wifi;
                }
            }

            @Override
            protected void notifyUser() {
                BaseUiUtils.getInstance().show(
                        new DialogArgs(R.string.er_no_network_title, R.string.er_no_network));
            }

            @Override
            protected Proxy getSystemProxy() {
                // TODO FX - do we need to consider passing proxy to the framework? Will default be OK?
                return null;
            }
        });

        FileUtils.setInstance(new FxFileUtils());
        SyncManager.setInstance(new SyncManager() {
            {
                // The instance initializer sets the broadcast receiver before the manager is
                // handed to SyncManager.setInstance.
                workBroadcastReceiver = new FxSyncBroadcastReceiver();
            }

            @Override
            protected void registerNetworkReceiver() {
                // TODO FX NetworkUtils register - may not be applicable to a desktop client!
            }

            @Override
            protected void unregisterNetworkReceiver() {
                // TODO FX NetworkUtils unregister
            }

            @Override
            protected boolean isWifiNetworkActive() {
                // Uses the BaseNetworkUtils instance installed above, so there is no separate wifi
                // check on desktop.
                return BaseNetworkUtils.getInstance().isNetworkOk(true);
            }

            @Override
            protected boolean isSyncAllowedForCurrentScreen() {
                // Sync is refused while a feature is being drawn or assets are being selected,
                // when no screen is visible, and on any screen not in the whitelist.
                Screen screen = Navigator.visibleScreen();
                if (screen instanceof DrawFeatureScreen || screen instanceof SelectAssetsScreen) {
                    return false;
                } else if (screen == null || !AUTO_SYNC_SCREENS_WHITELIST.contains(screen.getClass().getName())) {
                    return false;
                }
                return true;
            }
        });

        // The sync service and push helpers are assigned through public static fields rather than
        // setters.
        SyncServiceKt.instance = new FXSyncService();
        InspectionPush.instance = new InspectionPush();
        WorkOrderPush.instance = new WorkOrderPush();
        ServiceRequestPush.instance = new ServiceRequestPush();
        BaseAzureUtils.setInstance(new FxAzureUtils());

        BaseDateUtils.setInstance(new FxDateUtils());
    }

    public static boolean isInternetAvailable() {
        // The directory server URL is pinged as is. When a data server URL exists, "util/ping" is
        // appended to it with no separator added.
        String urlText = State.getInstance().getDirectoryServerUrl();
        String dataServerUrl = State.getInstance().getDataServerUrl();
        if (dataServerUrl != null){
            urlText = dataServerUrl + "util/ping";
        }
        return isHostAvailable(urlText);
    }

    private static boolean isHostAvailable(String hostName) {
        // only an unknown host counts as offline; any other I/O failure means the network is reachable
        try {

            URL myUrl = new URL(hostName);
            URLConnection connection = myUrl.openConnection();
            HttpURLConnection http = (HttpURLConnection) connection;
            // Connecting and reading are each bounded by the 3 second timeout.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);
            try {
                // Any HTTP status, including an error code, counts as reachable. The connection is
                // disconnected even when reading the code throws.
                http.getResponseCode();
            } finally {
                http.disconnect();
            }
            return true;
        } catch (final UnknownHostException e) {
            return false;
        } catch (final IOException e) {
            return true;
        }
    }

    @Override
    public File getDocumentRoot() {
        return ROOT;
    }

    @Override
    public File getExternalDocumentRoot() {
        return ROOT;
    }

    @Override
    public File getExternalCacheRoot() {
        return ROOT;
    }

    @Override
    public File getInternalDocumentRoot() {
        return ROOT;
    }

    @Override
    public PlatformName getPlatformName() {
        return PlatformName.JavaFX;
    }

    @Override
    public BaseContext getBaseContext() {
        // The context is created on the first call and reused afterwards, and every lookup is
        // forwarded to the shared MyAppleApplication.
        if (baseContext == null) {
            baseContext = new BaseContext() {
                @Override
                public String _getString(int keyId) {
                    return appleApplication.getString(keyId);
                }

                @Override
                public String _getString(int keyId, Object... formatArgs) {
                    return appleApplication.getString(keyId, formatArgs);
                }

                @Override
                protected String _getQuantityString(int id, int quantity) {
                    return appleApplication.getQuantityString(id, quantity);
                }

                @Override
                protected String _getQuantityString(int id, int quantity, Object... formatArgs) {
                    return appleApplication.getQuantityString(id, quantity, formatArgs);
                }

            };
        }
        return baseContext;
    }

    @Override
    public int getIdentifier(String string, String s, String s1) {
        // Only the first argument is used, and a name missing from the reverse map yields 0.
        Integer i = R.string.reverseMap.get(string);
        if (i != null) {
            return i;
        }
        return 0;
    }

    @Override
    public void showToast(CharSequence text, int length) {
        // Plain toasts carry no action button and do not use the bottom offset stylesheet.
        showToast(text, length, null, false);
    }

    public void showToast(CharSequence text, int length, String actionTitle, Integer bkg_value) {
        showToast(text, length, null, false);
    }

    public void showToast(CharSequence text, int length, ToastAction toastAction, boolean useBottomOffset) {
        // The work is posted to the foreground thread because the snackbar and stylesheet changes
        // touch the live scene graph.
        Platform.getInstance().foreground(() -> {
            Pane baseNode = Navigator.getRoot();
            if (baseNode != null) {
                // One snackbar is kept per root and reused, so repeated toasts add no new nodes.
                JFXSnackbar toaster = (JFXSnackbar) baseNode.getProperties().computeIfAbsent("toaster", k -> new JFXSnackbar(baseNode));

                // 1 is long, 2 is indefinite, anything else is short
                Duration duration = null;
                switch (length) {
                    case 1:
                        duration = Duration.seconds(3.5);
                        break;
                    case 2:
                        duration = Duration.INDEFINITE;
                        break;
                    default:
                        duration = Duration.seconds(2);
                }
                // The action title is upper-cased, and without an action the layout gets a null
                // title.
                String title = toastAction != null ? toastAction.getActionTitle().toUpperCase() : null;
                String offsetCss = NavigatorState.class.getResource("/css/snackbar.css").toExternalForm();
                // The stylesheet is added at most once and is removed when the flag is off, so the
                // offset follows the latest call on that root.
                if (useBottomOffset) {
                    if (!baseNode.getStylesheets().contains(offsetCss)) {
                        baseNode.getStylesheets().add(offsetCss);
                    }
                } else {
                    baseNode.getStylesheets().remove(offsetCss);
                }
                // Pressing the action first closes the snackbar and then notifies the toast
                // action, if there is one.
                JFXSnackbarLayout layout = new JFXSnackbarLayout(text.toString(), title, event -> {
                    toaster.close();
                    if (toastAction != null) {
                        toastAction.toastActionPressed();
                    }
                });
                // The toast is enqueued, so a new one waits for those already queued or showing.
                toaster.enqueue(new JFXSnackbar.SnackbarEvent(layout, duration));
            } else {
                LogUtils.e("Unable to show toast as current root is not a Pane. Toast: " + text + " current screen : " + Navigator.visibleScreen());
            }
        });
    }

    @Override
    public void showError(String s, String s1) {
        // The title is ignored. The message is shown as a long toast, since Toast.LENGTH_LONG is 1
        // and maps to 3.5 seconds.
        showToast(s1, Toast.LENGTH_LONG);
    }

    @Override
    public String getVersionAndBuild() {
        return "TODO JavaFXPlatform.getVersionAndBuild";
    }

    @Override
    public String getVersion() {
        return MyAppleApplication.getJavaFxVersion();
    }

    @Override
    public void background(Runnable runnable) {
        executor.execute(runnable);
    }

    @Override
    public void foregroundImplementation(Runnable runnable) {
        // Posts the runnable to the JavaFX application thread, and it runs later even when called
        // from that thread.
        javafx.application.Platform.runLater(runnable);
    }

    @Override
    public boolean isMainThread() {
        return javafx.application.Platform.isFxApplicationThread();
    }

    @Override
    public InputStream loadResourceAsStream(String name) throws IOException {
        // The resource is resolved by the system class loader, and a missing resource gives null
        // rather than an exception.
        return ClassLoader.getSystemResourceAsStream(name);
    }

    @Override
    public String getDisplayVersion() {
        // Combines the JavaFX version, build number and git hash into one summary string.
        return AboutPrefsUtils.getVersionSummary(MyAppleApplication.getJavaFxVersion(), MyAppleApplication.getBuildNumber(), MyAppleApplication.getGitHash());
    }

    @Override
    public File getRemoveableDocumentRoot() {
        return ROOT;
    }

    @Override
    public void migratePreferencesToDB() {
        //not required
    }
}
