package com.welvavex.common;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * What the shared code needs from the platform it runs on: texts, toasts, threads, storage roots,
 * resources and version. One instance is installed at start-up with setInstance.
 */
public abstract class Platform {

    /**
     * The client platforms, with the id the server knows each one by.
     */
    public enum PlatformName {
        Android(3),
        iOS(4),
        JavaFX(5);

        private final int id;

        PlatformName(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * The installed platform; also read directly from Kotlin as Platform.instance.
     */
    public static Platform instance;

    public static Platform getInstance() {
        return instance;
    }

    public static void setInstance(Platform platform) {
        instance = platform;
    }

    public static boolean isWindows() {
        return osName().startsWith("windows");
    }

    public static boolean isMacOS() {
        return osName().startsWith("mac");
    }

    /**
     * True only when the installed platform is the Android one.
     */
    public static boolean isAndroid() {
        return instance != null && instance.getPlatformName() == PlatformName.Android;
    }

    private static String osName() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    }

    public abstract PlatformName getPlatformName();

    public abstract BaseContext getBaseContext();

    public String getString(int resId) {
        return getBaseContext().getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return getBaseContext().getString(resId, formatArgs);
    }

    public String getQuantityString(int id, int quantity) {
        return getBaseContext().getQuantityString(id, quantity);
    }

    public String getQuantityString(int id, int quantity, Object... formatArgs) {
        return getBaseContext().getQuantityString(id, quantity, formatArgs);
    }

    /**
     * @return the id of the named resource, or 0 when there is none
     */
    public abstract int getIdentifier(String name, String defType, String defPackage);

    /**
     * The package the program's resources belong to, for getIdentifier.
     */
    public String getPackageName() {
        return getClass().getPackage().getName();
    }

    /**
     * @param length 0 short, 1 long, 2 until dismissed
     */
    public abstract void showToast(CharSequence text, int length);

    public void showToast(int resId, int length) {
        showToast(getString(resId), length);
    }

    /**
     * The tag names the toast, for platforms that report when a named toast is dismissed.
     */
    public void showToast(int resId, int length, String tag) {
        showToast(resId, length);
    }

    /**
     * Shows a toast with an action button.
     *
     * @param toastAction     the button, or null for none
     * @param useBottomOffset whether the toast keeps clear of the bottom of the screen
     */
    public abstract void showToast(CharSequence text, int length, ToastAction toastAction, boolean useBottomOffset);

    public abstract void showError(String title, String message);

    /**
     * Runs the runnable on the UI thread later, whichever thread calls this.
     */
    public void foreground(Runnable runnable) {
        foreground(false, runnable);
    }

    /**
     * With runNowOnMainThread, a call made on the UI thread runs the runnable at once; otherwise it
     * is queued to the UI thread.
     */
    public void foreground(boolean runNowOnMainThread, Runnable runnable) {
        if (runNowOnMainThread && isMainThread()) {
            runnable.run();
        } else {
            foregroundImplementation(runnable);
        }
    }

    /**
     * Queues the runnable to the UI thread.
     */
    public abstract void foregroundImplementation(Runnable runnable);

    /**
     * Runs the runnable on a background thread.
     */
    public abstract void background(Runnable runnable);

    /**
     * Runs the runnable at once when called on the UI thread, else queues it there.
     */
    public void runOnUiThread(Runnable runnable) {
        foreground(true, runnable);
    }

    public void runOnUiThread(boolean runNowOnMainThread, Runnable runnable) {
        foreground(runNowOnMainThread, runnable);
    }

    public abstract boolean isMainThread();

    public abstract File getDocumentRoot();

    public abstract File getExternalDocumentRoot();

    public abstract File getExternalCacheRoot();

    public abstract File getInternalDocumentRoot();

    public abstract File getRemoveableDocumentRoot();

    /**
     * True when the external document root is separate storage from the internal one and can be
     * written to.
     */
    public boolean isExternalMemoryAvailable() {
        File external = getExternalDocumentRoot();
        return external != null && !external.equals(getInternalDocumentRoot())
                && external.isDirectory() && external.canWrite();
    }

    /**
     * Files besides the databases that a restore copies back from the external document root.
     */
    public List<String> getExtraFilesToRestore() {
        return Collections.emptyList();
    }

    public abstract void migratePreferencesToDB();

    /**
     * @return the stream of the named resource, or null when there is none
     */
    public abstract InputStream loadResourceAsStream(String name) throws IOException;

    /**
     * Reads the named resource as UTF-8 text.
     *
     * @return the text, or null when the resource is missing or cannot be read
     */
    public String loadResourceAsString(String name) {
        try (InputStream in = loadResourceAsStream(name)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * True when the value is the JSON null marker that map attribute values may hold in place of
     * Java null.
     */
    public boolean isNull(Object value) {
        return JSONObject.NULL.equals(value);
    }

    public abstract String getVersion();

    public abstract String getVersionAndBuild();

    public abstract String getDisplayVersion();
}
