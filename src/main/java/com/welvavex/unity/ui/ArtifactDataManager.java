/*
 * Keeps static snapshots of the artifacts available for manual download, split into four kinds
 * (basemaps, geodatabases, geoid grid files and asset hierarchies), and turns them into a summary
 * message, grouped display lists and dismissals. getAvailableArtifactsInfo,
 * isArtifactAvailableForDownload and dismissUpdates each refresh all four snapshots from State
 * first. getArtifactListItems and getArtifacts do not refresh, so one of the refreshing methods
 * must run before them or their isEmpty calls meet null fields. The snapshots are shared by every
 * caller, and each refresh replaces all four collections.
 */
package com.welvavex.unity.ui;

import com.google.common.collect.LinkedHashMultimap;
import com.welvavex.common.Platform;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.cityworks.common.CommonUtil;
import com.welvavex.unity.model.config.Artifact;
import com.welvavex.unity.model.config.ArtifactType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ArtifactDataManager
{
    /**
     * Null until updateArtifactInfo first runs; afterwards each holds whatever State returned for
     * its artifact type at the latest refresh.
     */
    private static Collection<Artifact> basemaps;
    private static Collection<Artifact> geodatabases;
    private static Collection<Artifact> geoidGridFiles;
    private static Collection<Artifact> assetHierarchies;

    public static final String ARTIFACT_TAG = "ArtifactsAvailableDialog";

    /**
     * Row kinds stored in ArtifactDisplayListItem.type; getArtifactListItem creates only TYPE_ITEM
     * rows.
     */
    public static final int TYPE_ITEM = 0;
    public static final int TYPE_SEPARATOR = 1;
    public static final int TYPE_TITLE = 2;

    public static Collection<Artifact> getBasemaps()
    {
        return basemaps;
    }

    public static Collection<Artifact> getGeodatabases()
    {
        return geodatabases;
    }

    public static Collection<Artifact> getGeoidGridFiles()
    {
        return geoidGridFiles;
    }

    public static Collection<Artifact> getAssetHierarchies()
    {
        return assetHierarchies;
    }

    public static String getAvailableArtifactsInfo()
    {
        // Refresh first so the message reflects current availability rather than an older
        // snapshot.
        updateArtifactInfo();

        String message;
        // Localized names of the non-empty kinds, always in the order basemaps, asset caches,
        // geoid grid files, asset hierarchies.
        List<String> types = new ArrayList<>();

        if (basemaps != null && !basemaps.isEmpty())
        {
            types.add(Platform.getInstance().getString(R.string.basemaps));
        }
        if (geodatabases != null && !geodatabases.isEmpty())
        {
            types.add(Platform.getInstance().getString(R.string.asset_caches));
        }
        if (geoidGridFiles != null && !geoidGridFiles.isEmpty())
        {
            types.add(Platform.getInstance().getString(R.string.geoid_grid_files));
        }
        if (assetHierarchies != null && !assetHierarchies.isEmpty())
        {
            types.add(Platform.getInstance().getString(R.string.asset_hierarchies));
        }

        // The count of non-empty kinds selects a string resource with that many slots; for
        // example, if only basemaps and geoid grid files have entries, the list holds two names
        // and the two-slot resource gets them in that order. Zero kinds falls to the default
        // generic message.
        switch (types.size())
        {
            case 1:
                message = Platform.getInstance().getString(R.string.artifacts_available_one, types.get(0));
                break;
            case 2:
                message = Platform.getInstance().getString(R.string.artifacts_available_two, types.get(0), types.get(1));
                break;
            case 3:
                message = Platform.getInstance().getString(R.string.artifacts_available_three, types.get(0), types.get(1), types.get(2));
                break;
            case 4:
                message = Platform.getInstance().getString(R.string.artifacts_available_four, types.get(0), types.get(1), types.get(2), types.get(3));
                break;
            default:
                message = Platform.getInstance().getString(R.string.artifacts_available);
                break;
        }

        return message;
    }

    /**
     * Groups display rows under a localized section title per non-empty kind; LinkedHashMultimap
     * keeps insertion order, so sections and rows come out in the same kind order as the summary
     * message. Uses the current snapshots without refreshing them.
     */
    public static LinkedHashMultimap<String, ArtifactDisplayListItem> getArtifactListItems()
    {
        LinkedHashMultimap<String, ArtifactDisplayListItem> artifactListMap = LinkedHashMultimap.create();

        if (!basemaps.isEmpty())
        {
            artifactListMap.putAll(Platform.getInstance().getString(R.string.artifact_basemaps_title), getArtifactListItem(basemaps));
        }

        if (!geodatabases.isEmpty())
        {
            artifactListMap.putAll(Platform.getInstance().getString(R.string.artifact_geodatabase_title), getArtifactListItem(geodatabases));
        }

        if (!geoidGridFiles.isEmpty())
        {
            artifactListMap.putAll(Platform.getInstance().getString(R.string.artifact_geoid_grid_title), getArtifactListItem(geoidGridFiles));
        }

        if (!assetHierarchies.isEmpty())
        {
            artifactListMap.putAll(Platform.getInstance().getString(R.string.artifact_asset_hierarchies_title), getArtifactListItem(assetHierarchies));
        }

        return artifactListMap;
    }

    /**
     * Like getArtifactListItems but maps titles to the Artifact objects themselves, with titles
     * built by getKey so that on Android they name the storage location. Being a set multimap, an
     * Artifact equal to one already under the same title is not stored twice.
     */
    public static LinkedHashMultimap<String, Artifact> getArtifacts()
    {
        LinkedHashMultimap<String, Artifact> artifactListMap = LinkedHashMultimap.create();

        if (!basemaps.isEmpty())
        {
            String key = getKey(ArtifactType.Type.BasemapCache, R.string.artifact_basemaps_title, R.string.artifact_basemaps_title_with_storage_location);
            artifactListMap.putAll(key, basemaps);
        }

        if (!geodatabases.isEmpty())
        {
            String key = getKey(ArtifactType.Type.ArcgisMobileReplica, R.string.artifact_geodatabase_title, R.string.artifact_geodatabase_title_with_storage_location);
            artifactListMap.putAll(key, geodatabases);
        }

        if (!geoidGridFiles.isEmpty())
        {
            String key = getKey(ArtifactType.Type.GeoidGridFile, R.string.artifact_geoid_grid_title, R.string.artifact_geoid_grid_title_with_storage_location);
            artifactListMap.putAll(key, geoidGridFiles);
        }

        if (!assetHierarchies.isEmpty())
        {
            String key = getKey(ArtifactType.Type.Replica, R.string.artifact_asset_hierarchies_title, R.string.artifact_asset_hierarchies_title_with_storage_location);
            artifactListMap.putAll(key, assetHierarchies);
        }

        return artifactListMap;
    }

    /**
     * On Android the title resource with a location slot is filled with the localized name of the
     * storage type State reports for this artifact type; other platforms get the plain title.
     */
    private static String getKey(ArtifactType.Type artifactType, int title, int titleWithLocation)
    {
        if (Platform.getInstance().getPlatformName() == Platform.PlatformName.Android)
        {
            State.StorageType storageType = State.getInstance().getStorageType(artifactType);
            return Platform.getInstance().getString(titleWithLocation, Platform.getInstance().getString(storageType.resourceString));
        }
        else
        {
            return Platform.getInstance().getString(title);
        }
    }

    /**
     * Returns true if there's any Artifact download available
     */
    public static boolean isArtifactAvailableForDownload()
    {
        // Refresh happens before the Cityworks check, so the snapshots are updated even when the
        // method returns false.
        updateArtifactInfo();

        // Artifact notifications are disabled for Cityworks workflows
        if (CommonUtil.isCityworksWorkActivity())
        {
            return false;
        }

        // True when at least one of the four snapshots is non-null and non-empty.
        return ((basemaps != null && !basemaps.isEmpty())
                || (geodatabases != null && !geodatabases.isEmpty())
                || (geoidGridFiles != null && !geoidGridFiles.isEmpty())
                || (assetHierarchies != null && !assetHierarchies.isEmpty()));
    }

    private static void updateArtifactInfo()
    {
        // Each call replaces the field with a new result from State; nothing is merged with the
        // earlier contents.
        basemaps = State.getInstance().getAvailableArtifactsForManualDownload(ArtifactType.Type.BasemapCache, true);
        geodatabases = State.getInstance().getAvailableArtifactsForManualDownload(ArtifactType.Type.ArcgisMobileReplica, true);
        geoidGridFiles = State.getInstance().getAvailableArtifactsForManualDownload(ArtifactType.Type.GeoidGridFile, true);
        assetHierarchies = State.getInstance().getAvailableArtifactsForManualDownload(ArtifactType.Type.Replica, true);
    }

    /**
     * Sets the status of all available and update available Artifacts to Dismissed
     */
    public static void dismissUpdates()
    {
        // Refresh first so only artifacts State currently lists are dismissed.
        updateArtifactInfo();

        dismissUpdates(basemaps);
        dismissUpdates(geodatabases);
        dismissUpdates(geoidGridFiles);
        dismissUpdates(assetHierarchies);
    }

    private static void dismissUpdates(Collection<Artifact> artifacts)
    {
        LogUtils.i("User dismissed " + artifacts.size() + " update(s)");
        for (Artifact artifact : artifacts)
        {
            // The in-memory status changes before the store write, so on a DataStoreException the
            // object stays Dismissed while the error is logged and the loop goes on to the next
            // artifact.
            artifact.setStatus(Artifact.Status.Dismissed);
            try
            {
                artifact.update(false);
            }
            catch (DataStoreException dse)
            {
                LogUtils.e("Error setting artifact " + artifact + " to Dismissed");
            }
        }
    }

    /**
     * One row of the artifact selection list; type is one of the TYPE_ constants and checked
     * starts true, so every row begins selected until setChecked clears it.
     */
    public static class ArtifactDisplayListItem
    {
        private final String title;
        private final Artifact value;
        private final int type;
        private boolean checked;

        public ArtifactDisplayListItem(String title, Artifact value, int type)
        {
            this.checked = true;
            this.title = title;
            this.value = value;
            this.type = type;
        }

        public boolean isChecked()
        {
            return checked;
        }

        public void setChecked(boolean checked)
        {
            this.checked = checked;
        }

        public String getTitle()
        {
            return title;
        }

        public Artifact getValue()
        {
            return value;
        }

        public int getType()
        {
            return type;
        }
    }

    /**
     * Wraps each artifact as a checked TYPE_ITEM row titled with its display text, keeping the
     * collection's iteration order.
     */
    private static Collection<ArtifactDisplayListItem> getArtifactListItem(Collection<Artifact> artifactCollection)
    {
        List<ArtifactDisplayListItem> artifactDisplayListItems = new ArrayList<>();
        for (Artifact artifact : artifactCollection)
        {
            ArtifactDisplayListItem artifactDisplayListItem = new ArtifactDisplayListItem(artifact.getDisplayText(), artifact, TYPE_ITEM);
            artifactDisplayListItems.add(artifactDisplayListItem);
        }
        return artifactDisplayListItems;
    }
}
