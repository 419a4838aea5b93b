/*
 * Describes kinds of artifact files and maps each kind to a numeric id, a file extension, a
 * storage-type preference key, string resource ids and a folder on disk. The nested Type enum
 * fills two static lookup maps once, so fromId and fromString can turn a stored number, name or
 * extension back into a constant, with Unknown as the fallback. The folder and directory methods
 * read paths from the State or Platform singletons on every call, so their results follow the
 * current settings. The outer class is a persisted config row whose id can be set from a Type.
 */
package com.welvavex.unity.model.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.Platform;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.unity.R;
import com.welvavex.unity.State;
import com.welvavex.unity.State.Prefs;
import com.welvavex.unity.State.StorageType;
import com.welvavex.unity.db.GenericConfigTable;

import java.io.File;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtifactType extends AbstractModel {

    /**
     * Constants built with only an id get no extension, so their extension falls back to the
     * constant name. They are also not visible and have zero for both resource ids.
     */
    public enum Type {
        BasemapService(-1),
        Application(1),
        BasemapCache(2, "tpk", true, R.string.pr_basemap_storage_type, R.string.pr_maps_folder), 
        MapPackage(3),
        WindowsMobileCache(4),
        ArcgisMobileReplica(5, "geodatabase", true, R.string.pr_geodatabase_storage_type, R.string.pr_geodatabases_folder),
        GeoidGridFile(6, "ggf", true, R.string.pr_geoidgridfile_storage_type, 0),
        Replica(8, "db", true, R.string.pr_replica_storage_type, R.string.pr_replicas_folder),
        Unknown(Long.MAX_VALUE);

        /**
         * Both maps are filled once in the static block below, after every constant exists.
         * lookupString holds each constant under its name and under its extension: for example,
         * BasemapCache is stored under both "BasemapCache" and "tpk". For id-only constants the
         * two keys are the same string, so the second put changes nothing.
         */
        private static final Map<Long, Type> lookup = new HashMap<Long, Type>();
        private static final Map<String, Type> lookupString = new HashMap<String, Type>();

        static {
            for (Type artifactType : EnumSet.allOf(Type.class)) {
                lookup.put(artifactType.getId(), artifactType);
                lookupString.put(artifactType.toString(), artifactType);
                lookupString.put(artifactType.getFileExtension(), artifactType);
            }
        }
        private final long id;
        private final String extension;
        private final StorageType defaultStorageType;
        private final String storageTypeParameterName;
        private final boolean visible;
        private final int storageTypeResourceId;
        private final int directoryResourceId;

        /**
         * Only BasemapCache, ArcgisMobileReplica and Replica have their own folder setting; every
         * other type, GeoidGridFile included, falls back to the maps folder. Keep this switch in
         * step with getFolderPreference.
         */
        public String getFolderName() {
            switch (this) {
                case BasemapCache:
                    return State.getInstance().getMapsFolder();
                case ArcgisMobileReplica:
                    return State.getInstance().getGeodatabasesFolder();
                case Replica:
                    return State.getInstance().getReplicasFolder();
                default:
                    return State.getInstance().getMapsFolder();
            }
        }

        public Prefs getFolderPreference() {
            switch (this) {
                case BasemapCache:
                    return Prefs.pk_maps_folder;
                case ArcgisMobileReplica:
                    return Prefs.pk_geodatabases_folder;
                case Replica:
                    return Prefs.pk_replicas_folder;
                default:
                    return Prefs.pk_maps_folder;
            }
        }

        private Type(long id) {
            this(id, null, false, 0, 0);
        }

        private Type(long id, String extension, boolean visible, int storageTypeResourceId, int directoryResourceId) {
            this.id = id;
            this.extension = extension != null ? extension : name();
            defaultStorageType = StorageType.INTERNAL_PRIVATE;
            // The key is built from the id: Replica gives "APP_STORAGE_TYPE_8" and BasemapService
            // gives "APP_STORAGE_TYPE_-1". Every constant gets INTERNAL_PRIVATE as its default
            // storage type.
            storageTypeParameterName = "APP_STORAGE_TYPE_" + id;
            this.visible = visible;
            this.storageTypeResourceId = storageTypeResourceId;
            this.directoryResourceId = directoryResourceId;
        }

        public StorageType getDefaultStorageType() {
            return defaultStorageType;
        }

        public long getId() {
            return id;
        }

        public String getStorageTypeParameterName() {
            return storageTypeParameterName;
        }

        public boolean isVisible() {
            return visible;
        }

        public int getStorageTypeResourceId() {
            return storageTypeResourceId;
        }

        public int getDirectoryResourceId() {
            return directoryResourceId;
        }

        /**
         * Convert long to the specific ArtifactType enum that it corresponds to
         * @param id the long to convert
         * @return the ArtifactType enum that corresponds to the long; Unknown if no match.
         */
        public static Type fromId(long id) {
            // Any unmapped id, such as 7, yields Unknown. Long.MAX_VALUE also yields Unknown,
            // because that is Unknown's own id.
            Type type = lookup.get(id);
            if (type == null) {
                type = Unknown;
            }
            return type;
        }

        /**
         * Convert String to the specific ArtifactType enum that it corresponds to
         * @param string the String to convert
         * @return the ArtifactType enum that corresponds to the String; Unknown if no match.
         */
        public static Type fromString(String string) {
            // A null string finds no entry, because no extension is ever null, so it also yields
            // Unknown.
            Type type = lookupString.get(string);
            if (type == null) {
                return Unknown;
            } else {
                return type;
            }
        }

        public String getFileExtension() {
            return extension;
        }

        /**
         * BasemapService shares the maps directory with BasemapCache. GeoidGridFile gets its own
         * path here, unlike in getFolderName. Types without a case, such as Application, resolve
         * to the platform's external document root.
         */
        public File getDir() {
            switch (this) {
                case BasemapCache:
                case BasemapService:
                    return new File(State.getInstance().getMapsDirPath());
                case ArcgisMobileReplica:
                    return State.getInstance().getOfflineGeodatabaseDir();
                case Replica:
                    return new File(State.getInstance().getReplicaPath());
                case GeoidGridFile:
                    return new File(State.getInstance().getOfflineGeoidGridFilePath());
                default:
                    return Platform.getInstance().getExternalDocumentRoot();
            }
        }

    }

    public static final GenericConfigTable<ArtifactType> TABLE = new GenericConfigTable<> (ArtifactType.class);

    public ArtifactType() {

    }

    /**
     * Sets the row id to the enum id, so a stored row can be turned back into its constant with
     * Type.fromId.
     */
    public ArtifactType(ArtifactType.Type type) {
        setId(type.getId());
    }

    /** For serialization. */
    private static final long serialVersionUID = -7064893600486409304L;
}
