/*
 * Caches opened offline geodatabases per service URL, wrapped in the type T that a subclass
 * creates. On first request for a URL, getWrapped calls init, which scans the offline directory
 * for the latest replica files matching that URL. It opens each file read-only where possible and
 * wraps it. cachedKeys records URLs already tried so they are not scanned again. A single static
 * instance is shared, and reset swaps in a fresh one before disposing the old one.
 */
package com.welvavex.util.arcgis;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.welvavex.common.Platform;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class GeodatabaseCache<G, GBT, FEATURE, T extends GeodatabaseWrapper<G, GBT, FEATURE>> {

	/**
	 * Maps a service URL to its wrappers in insertion order, and may hold several entries per URL.
	 */
	protected final Multimap<String, T> cache = LinkedHashMultimap.create();
	/**
	 * Holds URLs whose load has been attempted, including those that found no file. It is not
	 * cleared by dispose.
	 */
	private final Set<String> cachedKeys = new HashSet<String>();

	protected GeodatabaseCache() {
	}

	public static void setInstance(GeodatabaseCache geodatabaseCache) {
		GeodatabaseCache.geodatabaseCache = geodatabaseCache;
	}

	protected abstract GeodatabaseCache createNew();

	@SuppressWarnings("unchecked")
	public static <GS, GBTS, FS, TS extends GeodatabaseWrapper<GS, GBTS, FS>> GeodatabaseCache<GS, GBTS, FS, TS> getInstance() {
		return geodatabaseCache;
	}

	/**
	 * The replacement is installed before the old cache is disposed, so getInstance never hands
	 * out the instance being disposed.
	 */
	public static void reset() {
		GeodatabaseCache old = getInstance();
		GeodatabaseCache newInstance = old.createNew();
		setInstance(newInstance);
		old.dispose();
	}

	private static GeodatabaseCache geodatabaseCache;

	/**
	 * Disposes every non-null wrapper and empties the cache. Because cachedKeys is kept,
	 * getWrapped on this instance will not reload a URL it has already tried.
	 */
	public synchronized void dispose() {
		for (GeodatabaseWrapper geodatabase : cache.values()) {
			if (geodatabase != null) {
				geodatabase.dispose();
			}
		}
		cache.clear();
	}

	public abstract void updateFeatureLayerDefinition(String url, boolean isHistoric);

	public abstract void loadGeoDatabaseFeatureTables(String url);

	public G open(File path) throws FileNotFoundException {

		// Writable files are marked read-only before opening, except on Windows. A failure here is
		// only logged.
		if (path.canWrite() && !Platform.isWindows()) {
			boolean readonly = path.setReadOnly();
			LogUtils.w("Set readonly result:" + readonly);
		}

		LogUtils.d("Opening geodatabase...");
		return createGeodatabase(path);
	}

	protected abstract G createGeodatabase(File path) throws FileNotFoundException;

	/**
	 * Looks for the latest files whose names match the replica pattern built from the URL, opens
	 * each, and returns those that opened. With showError set, each failure or a missing match is
	 * also shown to the user.
	 */
	private Collection<G> getOfflineGeodatabases(File offlineGeodatabaseDir, String url, boolean showError) {
		String fileNameRegex = Artifact.getFileNameRegex(ArtifactType.Type.ArcgisMobileReplica, url);
		Collection<File> latestFiles = Artifact.getLatestFiles(offlineGeodatabaseDir, fileNameRegex);
		List<G> geodatabases = new ArrayList<G>();
		if (!latestFiles.isEmpty()) {
			LogUtils.d("Found geodatabase files: " + latestFiles.size());
			for (File latestFile : latestFiles) {
				LogUtils.i("- Found geodatabase file: " + latestFile);
				// Each file has its own try, so one missing or corrupt file is logged and skipped
				// while the rest still open.
				try {
					G geodatabase = open(latestFile);
					geodatabases.add(geodatabase);
					LogUtils.d("Opening geodatabase complete.");
				} catch (FileNotFoundException e) {
					LogUtils.e("FileNotFoundException opening geodatabase. " + latestFile, e);
					if (showError) {
						String title = Platform.getInstance()
								.getString(R.string.er_local_geodatabase_file_not_found_title);
						String message = Platform.getInstance().getString(
								R.string.er_local_geodatabase_file_not_found, latestFile.getPath());
						Platform.getInstance().showError(title, message);
					}
				} catch (RuntimeException e) {
					LogUtils.e("RuntimeException opening geodatabase. " + latestFile, e);
					if (showError) {
						String title = Platform.getInstance().getString(R.string.er_local_geodatabase_file_corrupt_title);
						String message = Platform.getInstance().getString(R.string.er_local_geodatabase_file_corrupt,
								latestFile.getPath());
						Platform.getInstance().showError(title, message);
					}
				}
			}
		} else {
			LogUtils.i("No geodatabase file found for url: " + url);
			if (showError) {
				// With no match there is no file path, so the message shows the directory joined
				// with the file-name pattern.
				String errorMessageFilePathRegex = offlineGeodatabaseDir + "/" + fileNameRegex;
				String title = Platform.getInstance().getString(R.string.er_local_geodatabase_file_not_found_title);
				String message = Platform.getInstance().getString(R.string.er_local_geodatabase_file_not_found,
						errorMessageFilePathRegex);
				Platform.getInstance().showError(title, message);
			}
		}
		return geodatabases;
	}

	public synchronized Collection<T> init(File offlineGeodatabaseDir, String url) {
		// The URL is marked before loading, so a URL with no usable files is not scanned again and
		// its error is shown at most once.
		if (!cachedKeys.contains(url)) {
			cachedKeys.add(url);
			Collection<G> geodatabases = getOfflineGeodatabases(offlineGeodatabaseDir, url, true);
			for (G geodatabase : geodatabases) {
				cache.put(url, createWrapper(geodatabase));
			}
		}
		return cache.get(url);
	}

	/**
	 * Returns a new list of the raw geodatabases unwrapped from getWrapped, loading them first if
	 * needed.
	 */
	public synchronized Collection<G> get(String url) {
		Collection<T> gw = getWrapped(url);
		List<G> result = new ArrayList<G>();
		for (T t : gw) {
			result.add(t.getGeodatabase());
		}
		return result;
	}

	/**
	 * Returns the cached wrappers for the URL, loading them from the offline
	 * geodatabase directory on first access.
	 */
	public synchronized Collection<T> getWrapped(String url) {
		Collection<T> geodatabaseWrapper = cache.get(url);
		// A URL is loaded only when it has no wrappers and has never been tried. A URL that has
		// been tried and found nothing keeps returning an empty collection.
		if (geodatabaseWrapper.isEmpty() && !cachedKeys.contains(url)) {
			File dir = State.getInstance().getOfflineGeodatabaseDir();
			geodatabaseWrapper = init(dir, url);
		}
		return geodatabaseWrapper;
	}

	protected abstract T createWrapper(G geodatabases);

	/**
	 * Opens the file, wraps it and disposes the wrapper at once, without adding it to the cache.
	 * Errors from opening reach the caller.
	 */
	public void prepare(File file) throws FileNotFoundException {
		G geodatabase = open(file);
		T wrapper = createWrapper(geodatabase);
		wrapper.dispose();
	}

	/**
	 * Only the cache lookup is synchronized. Any files found are opened and their wrappers disposed again without being
	 * cached, and no error is shown.
	 */
	public boolean isCached(String url) {
		synchronized (this) {
			Collection<T> geodatabaseWrappers = cache.get(url);
			if (!geodatabaseWrappers.isEmpty()) {
				return true;
			}
		}
		Collection<G> geodatabases = getOfflineGeodatabases(State.getInstance().getOfflineGeodatabaseDir(), url, false);
		if (!geodatabases.isEmpty()) {
			for (G geodatabase : geodatabases) {
				createWrapper(geodatabase).dispose();
			}
			return true;
		}
		return false;
	}

}
