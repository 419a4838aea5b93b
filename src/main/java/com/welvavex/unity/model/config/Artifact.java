package com.welvavex.unity.model.config;

import android.content.ContentValues;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvavex.common.annotations.Column;
import com.welvavex.common.db.DataStoreException;
import com.welvavex.common.db.DbUtils;
import com.welvavex.common.db.SqliteType;
import com.welvavex.common.json.IJsonObject;
import com.welvavex.common.model.common.AbstractModel;
import com.welvavex.common.sqlite.database.TextUtils;
import com.welvavex.common.util.BaseNetworkUtils;
import com.welvavex.common.util.DataValidationException;
import com.welvavex.common.util.LogUtils;
import com.welvavex.common.util.StringUtils;
import com.welvavex.unity.State;
import com.welvavex.unity.data.Credentials;
import com.welvavex.unity.db.GenericConfigTable;
import com.welvavex.unity.map.BaseMapUtils;
import com.welvavex.util.android.JsonUtils;
import com.welvavex.util.android.PackageUtils;
import com.welvavex.util.android.RegexFileFilter;
import com.welvavex.util.android.task.GenericTaskResult;
import com.welvavex.util.android.ws.HttpWebServiceTask;
import com.welvavex.util.android.ws.WebServiceException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.web.client.RestTemplate;
import org.sqlite.database.SQLException;

/**
 * A downloadable artifact and its stored details
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Artifact extends AbstractModel implements IJsonObject 
{
    private static final long serialVersionUID = -1L;
    
    public static final String TYPE_SEPARATOR = ".";
    public static final String VERSION_SEPARATOR = "_";
    public static final String EXTRA_SEPARATOR = "@";
    
    /**
     * Whether this artifact should be downloaded, based on:
     * <ul>
     *   <li>wifi setting</li>
     *   <li>mobile network setting</li>
     *   <li>how it is being requested (e.g. manually, or automatically)</li>
     * </ul>
     * 
     * For details about the logic of this flag see {@link DownloadType#canDownload(DownloadType)}. 
     */
    public enum DownloadType
    {
        auto,
        manual,
        none,
        unknown;
        
        /**
         * Instantiate from a string. An empty string gives {@link #manual}; if the string is not recognised returns {@link #unknown}
         */
        static DownloadType fromString(String name)
        {
            // A null or empty stored value counts as manual. Any other unrecognised text gives
            // unknown, which canDownload only accepts for an unknown request.
            if(TextUtils.isEmpty(name))
            {
                return manual;
            }
            try
            {
                return DownloadType.valueOf(name);
            }
            catch(IllegalArgumentException iae)
            {
                return unknown;
            }
            catch(NullPointerException iae)
            {
                return unknown;
            }
        }
        
        /**
         * Can this DownloadType be downloaded when the requested {@link DownloadType} is as specified.
         * Always returns true if the download type instances are equal, but since "manual" should allow
         * manual & auto downloads we align "manual" to the latter of these other two values.
         */
        public boolean canDownload(DownloadType requestedDownloadType)
        {
            // The receiver is the artifact's own setting and the argument is the request. An auto
            // artifact downloads on an auto or manual request, a manual artifact only on a manual
            // one. None and unknown only match an identical request.
            return ((requestedDownloadType == this) || 
                    (requestedDownloadType == manual && this == auto));
        }
    }
    
    public enum Status
    {
        Available,
        Dismissed,
        Installed,
        ;
    }
    
    @Column
    private String name = null;
    @Column
    private String url = null;
    @Column
    private String releaseVersion = null;
    @Column(type = SqliteType.INTEGER)
    private long size = -1;
    @Column(type = SqliteType.INTEGER)
    private ArtifactType type;
    @Column
    private Status status;
    @Column(type = SqliteType.INTEGER, config = " NOT NULL DEFAULT 0 ")
    private boolean external;
    /** The {@link DownloadType} of this artifact when connected to WIFI */
    @Column(type = SqliteType.TEXT)
    private String wifi;
    /** The {@link DownloadType} of this artifact when connected to mobile network */
    @Column(type = SqliteType.TEXT)
    private String mobile;
    
    public Artifact()
    {
    }

    public Artifact(long id, String name, String description, String releaseVersion, ArtifactType.Type type, Status status, boolean external, DownloadType wifi, DownloadType mobile)
    {
        setId(id);
        this.name = name;
        this.description = description;
        this.releaseVersion = releaseVersion;
        this.type = new ArtifactType(type);
        this.status = status;
        this.external = external;
        // The wifi and mobile arguments must be non-null because name() is called on them.
        this.wifi = wifi.name();
        this.mobile = mobile.name();
    }
    
    public String getFileName()
    {
        return getFileName(getArtifactType(), getName(), getReleaseVersion());
    }

    /**
     * @return a file name in the format 'simplified_name_version.extension'
     */
    public static String getFileName(ArtifactType.Type type, String name, String releaseVersion)
    {
        // A missing version is written as "0". For example, name "usa" with version "1.2" gives
        // "usa_1.2." followed by the type's extension.
        return getSimplifiedName(type, name) + VERSION_SEPARATOR + (releaseVersion == null ? "0" : releaseVersion) + TYPE_SEPARATOR + type.getFileExtension();
    }

    public String getFileNameRegex()
    {
        return getFileNameRegex(getArtifactType(), getName());
    }

    public static String getFileNameRegex(ArtifactType.Type type, String name)
    {
        return getFileNameRegex(type, name, true);
    }
    
    public static String getFileNameRegex(ArtifactType.Type type, String name, boolean simplify)
    {
        if(name == null)
        {
            // With no name, any file with this type's extension matches.
            return _getFileNameRegex(type, ".*");
        }

        String simplifiedName = simplify ? getSimplifiedName(type, name) : name;
        
        // ignore anything after an '@' because it is the 'extra' info for an installed artifact; files will be distinguished by their extra info anyway; so make the name regex the artifact name only
        int extraSeparator = simplifiedName.indexOf(EXTRA_SEPARATOR);
        if(extraSeparator != -1)
        {
            // Cutting at '@' lets files with any extra, or none, match the same regex.
            simplifiedName = simplifiedName.substring(0, extraSeparator);
        }
        
        // The name is quoted so regex characters in it match literally. The optional extra and
        // version groups may not contain '_', but the version may contain '.'. For name "usa",
        // both "usa_1.2.<ext>" and "usa@x_3.<ext>" match.
        return _getFileNameRegex(type,
                                 Pattern.quote(simplifiedName) + 
                                      "(" +
                                        EXTRA_SEPARATOR + "[^" + VERSION_SEPARATOR + "]+)?" +
                                      "(" +
                                        VERSION_SEPARATOR + "[^" + VERSION_SEPARATOR + "]+)?");    // version
    }
    
    public String getFileNameRegexWithExtra()
    {
        return getFileNameRegexWithExtra(getArtifactType(), getName());
    }
    
    public static String getFileNameRegexWithExtra(ArtifactType.Type type, String name)
    {
        // note - would normally call this from getFileNameRegex() but we don't want the 'ignore extra characters after @' behaviour from there here
        if(name == null)
        {
            return _getFileNameRegex(type, ".*");
        }
        // The '@extra' stays inside the quoted name here, so only files carrying exactly this
        // extra match.
        String simplifiedName = getSimplifiedName(type, name);
        return _getFileNameRegex(type,
                                 Pattern.quote(simplifiedName) + 
                                      "("  +
                                      VERSION_SEPARATOR + "[^" + VERSION_SEPARATOR + "]+)?" );    // version
    }
    
    /**
     * The 'extra' identifier as is expected to be found in the simplified name of {@link Artifact#getName()}
     * e.g. for a name ending in 'usa@extra' the extra would be "@extra"
     */
    public String getExtra()
    {
        return getExtra(getSimplifiedName(getArtifactType(), name));
    }
    
    /**
     * @param fileName a filename
     * @return the part from the last EXTRA_SEPARATOR up to the last VERSION_SEPARATOR (or the end), or null if there is no extra
     */
    public static String getExtra(String fileName)
    {
        // The result keeps the leading '@'. For example, "usa@x_3.<ext>" gives "@x", and "usa@x"
        // gives "@x".
        int extraSeparator = fileName.lastIndexOf(EXTRA_SEPARATOR);
        int versionSeparator = fileName.lastIndexOf(VERSION_SEPARATOR);
        
        if(extraSeparator != -1)
        {
            if(versionSeparator != -1)
            {
                return fileName.substring(extraSeparator, versionSeparator);
            }
            else
            {
                return fileName.substring(extraSeparator, fileName.length());
            }
        }
        return null;        // no extra
    }
    
    protected static String _getFileNameRegex(ArtifactType.Type type, String simplifiedNameAndWildcard)
    {
        return simplifiedNameAndWildcard + Pattern.quote(TYPE_SEPARATOR + type.getFileExtension());
    }
    
    public static String getFileReleaseVersion(File file)
    {
        return getFileReleaseVersion(file.getName());
    }
    
    public static String getFileReleaseVersion(String fileName)
    {
        // The version runs from after the last '_' to the last '.', so "usa_1.2.<ext>" gives
        // "1.2". With no '_' it starts at 0, so "map.<ext>" gives "map". With no '.' the result is
        // "".
        int versionStartIndex = fileName.lastIndexOf(VERSION_SEPARATOR) + 1;
        int versionEndIndex = fileName.lastIndexOf(TYPE_SEPARATOR);
        if (versionStartIndex >= 0 && versionEndIndex >= versionStartIndex)
        {
            return fileName.substring(versionStartIndex, versionEndIndex);
        }
        else
        {
            return "";
        }
    }
    
    /**
     * @param type the type of artifact name passed in
     * @param name must be e.g. a file path name or label for this artifact type
     * @return a simplified name that doesn't have extensions, separators, or spaces but keeps the hierarchy even when referencing another location on the web - i.e. "simple path"
     */
    private static String getSimplifiedName(ArtifactType.Type type, String name)
    {
        String simplifiedName;
        if(type == ArtifactType.Type.ArcgisMobileReplica)
        {
            try
            {
                // For remote replicas, it is a URL, there may be remote & relative ways of expressing this that need to be treated time, we need to translate these
                // to absolute local filename, so we first translate to the absolute remote reference and then treat it with the simplified name
                String rootUrl = State.getInstance().getDataServerUrl();
                // Replica names are made absolute against the data server URL before simplifying,
                // so relative and absolute references to the same replica produce the same local
                // name.
                String targetAbsoluteUri = BaseMapUtils.getAbsoluteUri(rootUrl, name);
                simplifiedName = StringUtils.toSimplePath(targetAbsoluteUri);
            }
            catch (URISyntaxException e)
            {
                LogUtils.e("Error parsing URL: " + e.getMessage(), e);
                // If the URL cannot be parsed, the raw name is simplified instead.
                simplifiedName = StringUtils.toSimplePath(name);
            }
        }
        else
        {
            simplifiedName = StringUtils.toSimplePath(name);
        }
        return simplifiedName; 
    }
    
    /**
     * Delete all versions of this artifact which are older than this artifact in the given path.
     * @param directory
     */
    public void deleteOlderArtifacts(File directory)
    {
        String fileNameRegex = getFileNameRegex();
        final String filename = getFileName();
        String extra = getExtra(filename);
        // When this artifact's file name has an extra, the regex keeps that extra. Files with a
        // different extra are then not deleted.
        if(extra != null)
        {
            // base fileNameRegex on artifact name as well
            fileNameRegex = getFileNameRegexWithExtra();
        }
        final RegexFileFilter filter = new RegexFileFilter(fileNameRegex);
        
        // The directory must be listable, because the loop iterates over the returned array
        // directly.
        for (File file : directory.listFiles(filter))
        {
            String fileReleaseVersion = getFileReleaseVersion(file);
            // Only strictly older versions are deleted, so a file with the same version is kept.
            if (PackageUtils.compareTo(fileReleaseVersion, getReleaseVersion()) < 0)
            {
                LogUtils.i("Deleting old artifact: " + file.getAbsolutePath());
                if(!file.delete())
                {
                    LogUtils.w("Failed to delete older version of artifact: " + file.getName());
                }
                // The "-shm" and "-wal" companions are deleted even when the main file could not
                // be deleted. Their delete results are ignored.
                if(getArtifactType() == ArtifactType.Type.ArcgisMobileReplica)
                {
                    // Also delete the shm and wal files if they exist
                    new File(file.getParentFile(), file.getName() + "-shm").delete();
                    new File(file.getParentFile(), file.getName() + "-wal").delete();
                }
            }
        }
    }
    
    /**
     * The data table for the data store - either temporary (during maintenance operations) or the Main database 
     */
    public static final GenericConfigTable<Artifact> TABLE = new GenericConfigTable<Artifact>(Artifact.class);
    
    @Override
    public JsonDataType getJsonDataType()
    {
        return JsonDataType.ARTIFACT;
    }

    @Override
    public void validate() throws DataValidationException
    {
        // Every missing field is collected first, so one exception names them all.
        List<String> missingFields = new ArrayList<String>();
        if(TextUtils.isEmpty(name))
        {
            missingFields.add("name");
        }
        if(TextUtils.isEmpty(releaseVersion))
        {
            missingFields.add("releaseVersion");
        }
        if(type == null)
        {
            missingFields.add("type");
        }
        if(!missingFields.isEmpty())
        {
            throw new DataValidationException(this, missingFields);
        }
    }
    
    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    

    /**
     * The address of the file, either absolute or relative to a server root (see {@link #getAbsoluteUrl(String)})
     */
    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getReleaseVersion()
    {
        return releaseVersion;
    }

    public void setReleaseVersion(String releaseVersion)
    {
        this.releaseVersion = releaseVersion;
    }

    public long getSize()
    {
        return size;
    }

    public void setSize(long size)
    {
        this.size = size;
    }

    public ArtifactType getType()
    {
        return type;
    }

    public void setType(ArtifactType type)
    {
        this.type = type;
    }


    /**
     * @return the type of the artifact as an {@link ArtifactType.Type} (rather than an artifact type which also needs to be looked up in an ArtifactTypes table)
     */
    public ArtifactType.Type getArtifactType()
    {
        // A null type is reported as Unknown rather than returning null.
        if(type != null)
        {
            return ArtifactType.Type.fromId(type.getId());
        }
        return ArtifactType.Type.Unknown;
    }
    
    public Status getStatus()
    {
        return status;
    }

    public void setStatus(Status status)
    {
        this.status = status;
    }

    public boolean isExternal()
    {
        return external;
    }

    public void setExternal(boolean external)
    {
        this.external = external;
    }

    public String getWifi()
    {
        return wifi;
    }
    
    public DownloadType getDownloadTypeWifi()
    {
        return DownloadType.fromString(wifi);
    }

    public Artifact setWifi(String wifi)
    {
        this.wifi = wifi;
        return this;
    }

    public String getMobile()
    {
        return mobile;
    }

    public DownloadType getDownloadTypeMobile()
    {
        return DownloadType.fromString(mobile);
    }
    
    public Artifact setMobile(String mobile)
    {
        this.mobile = mobile;
        return this;
    }
    
    /**
     * @return the description for this artifact, or the name if none
     */
    public String getDisplayText()
    {
        String result = description;
        if(TextUtils.isEmpty(result) && !TextUtils.isEmpty(name))
        {
            result = name;
        }
        return result;
    }

    @Override
    public String toString()
    {
        return "Artifact{" +
                "type=" + getArtifactType() +
                ", releaseVersion='" + releaseVersion + '\'' +
                ", name='" + name + '\'' +
                ", wifi='" + wifi + '\'' +
                ", mobile='" + mobile + '\'' +
                '}';
    }

    public long insert(boolean tempDb) throws DataStoreException
    {
        try
        {
            // The type row is inserted first and marked active, which changes the ArtifactType
            // object held by this artifact.
            if(getType() != null)
            {
                // before we insert this artifact we need to make sure we insert the type!
                ArtifactType artifactType = getType();
                artifactType.setActive(true);
                ArtifactType.TABLE.insert(tempDb, getType());
            }
            return TABLE.insert(tempDb, this);
        }
        catch (SQLException se)
        {
            throw new DataStoreException(se);
        }
    }
    
    public void update(boolean tempDb) throws DataStoreException
    {
        try
        {
            // The update matches the row by id only, whether it is active or not.
            String where = "id = ?";
            String[] selectionArgs = new String[]{String.valueOf(getId())};

            TABLE.updateSingleItem(tempDb,
                                   where,
                                   selectionArgs,
                                   TABLE.setItem(this));
        }
        catch (SQLException se)
        {
            throw new DataStoreException(se);
        }
    }
    
    /**
     * Update all artifacts' status
     */
    public static int updateAllArtifactsStatus(Status status)
    {
        final ContentValues values = new ContentValues();
        DbUtils.put(values, TABLE.getColumn("status"), status.toString());            // new status!
        // With no where clause every row in the main table is updated, inactive ones included.
        return TABLE.update(false, null, null, values);
    }

    public static List<Artifact> findByType(ArtifactType.Type type)
    {
        String where;
        String[] selectionArgs;
        // A null type returns every active artifact.
        if (type != null)
        {
            where = "active = ? AND type = ?";
            selectionArgs = new String[] { "" + 1, String.valueOf(type.getId()) };
        }
        else
        {
            where = "active = ?";
            selectionArgs = new String[] { "" + 1 };
        }
        return Artifact.TABLE.query(false, where, selectionArgs);
    }

    public static Artifact findByTypeAndName(ArtifactType.Type type, String name)
    {
        // This lookup ignores the active flag. The row with the highest releaseVersion, compared
        // as a version, is returned, or null when there is none. The type must not be null.
        List<Artifact> artifacts = TABLE.query( new ArrayList<Artifact>(),
                                                false,
                                                "type = ? AND name = ?",
                                                new String[]{ String.valueOf(type.getId()), name },
                                                "releaseVersion DESC");
        Artifact latest = null;
        for (Artifact candidate : artifacts)
        {
            if (latest == null || PackageUtils.compareTo(candidate.getReleaseVersion(), latest.getReleaseVersion()) > 0)
            {
                latest = candidate;
            }
        }
        return latest;
    }

    public static List<Artifact> findByStatus(Status status)
    {
        String where = "active = ? AND status = ?";
        String[] selectionArgs = new String[] { "" + 1, String.valueOf(status) };
        return Artifact.TABLE.query(false, where, selectionArgs);
    }


    public static Artifact findById(long id)
    {
        String where = "active = ? AND id = ?";
        String[] selectionArgs = new String[] { "" + 1, "" + id };
        return Artifact.TABLE.querySingleItem(false, where, selectionArgs);
    }
    
    /**
     * @param type
     * @param latestArtifacts the list of available artifacts
     * @param existingFiles the list of pre-existing files to compare with
     * @return the list of artifacts for which an older version of the given type exists among the files
     */
    public static List<Artifact> findArtifactsForAutoUpdate(ArtifactType.Type type, final List<Artifact> latestArtifacts, File[] existingFiles)
    {
        // Only existing files are considered, so an artifact with no file on disk is never
        // returned for auto update.
        final Map<String, String> mapFilesByArtifactName = new HashMap<String, String>();        // maps the *Regex* of the file to the newest existing version of the artifact

        for (File file : existingFiles)
        {
            Artifact fileArtifact = getArtifactForFileName(file.getName());
            if (fileArtifact != null && fileArtifact.getArtifactType() == type)
            {
                // File names are taken as they are (see TempArtifact), so a key here only equals
                // an artifact's key when the stored file name already matches the simplified
                // artifact name.
                String existingVersion = mapFilesByArtifactName.get(fileArtifact.getFileNameRegex());
                // The map keeps the highest version found on disk for each name.
                if (existingVersion == null || PackageUtils.compareTo(fileArtifact.getReleaseVersion(), existingVersion) > 0)
                {
                    mapFilesByArtifactName.put(fileArtifact.getFileNameRegex(), fileArtifact.getReleaseVersion());
                }
            }
        }

        // For each artifact passed in that we know about from the file system, if there is a newer version
        // then add it for updating!
        List<Artifact> updateArtifacts = new ArrayList<Artifact>();
        for (Artifact artifact : latestArtifacts)
        {
            String fileVersion = mapFilesByArtifactName.get(artifact.getFileNameRegex());
            if (fileVersion != null)            // could be existing older version
            {
                if (PackageUtils.compareTo(artifact.getReleaseVersion(), fileVersion) > 0)
                {
                    updateArtifacts.add(artifact);
                }
            }
        }
        return updateArtifacts;
    }
    
    /**
     * Temporary Artifact spawned from file at path with name of form <name>_<version>.<extension>
     *
     */
    private static class TempArtifact extends Artifact
    {
        private static final long serialVersionUID = 1195742129397499524L;
        private String fileName;

        public TempArtifact()
        {
            
        }
        @Override
        public String getFileName()
        {
            if (fileName != null)
                return fileName;
            return super.getFileName();
        }

        public void setFileName(String fileName)
        {
            this.fileName = fileName;
        }
        
        @Override
        public String getFileNameRegex()
        {
            // just the name specified, don't try to simplify etc.
            return getFileNameRegex(getArtifactType(), getName(), false); 
        }
    }
    
    /**
     * @param filename the name of the file in form <name>_<version>.<extension>
     * @return TemporaryArtifact if filename parses, else null
     */
    private static Artifact getArtifactForFileName(String filename)
    {        
        // The text after the last '.' is parsed as the type. For example, "usa_1.2.<ext>" splits
        // into three parts and the type comes from the last one.
        String[] nameTypeParts = filename.split(Pattern.quote(TYPE_SEPARATOR));
        ArtifactType.Type type = ArtifactType.Type.Unknown;
        String typeString = null;
        if (nameTypeParts.length >= 2)
        {            
            typeString = nameTypeParts[nameTypeParts.length - 1];
            type = ArtifactType.Type.fromString(typeString);
        }
        String releaseVersion = getFileReleaseVersion(filename);
        
        if (type != ArtifactType.Type.Unknown)
        {
            String name;      
            // Everything before "_<version>.<type>" is the name, so "usa_1.2.<ext>" gives "usa".
            // When the file has no version part, the name is everything before ".<type>".
            int endIndex = filename.lastIndexOf(VERSION_SEPARATOR + releaseVersion + TYPE_SEPARATOR + typeString);
            if (endIndex == -1)
            {
                endIndex = filename.lastIndexOf(TYPE_SEPARATOR + typeString);
            }
            name = filename.substring(0, endIndex);            
            TempArtifact artifact = new TempArtifact();
            artifact.setReleaseVersion(releaseVersion);
            artifact.setType(new ArtifactType(type));
            artifact.setName(name);
            artifact.setFileName(filename);
            return artifact;
        }
        else
        {
            // Files whose suffix is not a known type are skipped by returning null.
            return null;
        }
    }
    
    /**
     * Find these artifacts from list of remote artifacts which have a new version:
     *   - not available on filesystem and
     *   - preference of the artifact for auto / mobile / wifi are such that we should go ahead with the download
     * 
     * @param latestArtifacts all available artifacts
     * @param skipDismissed if true then skip artifacts which have {@link Status#Dismissed} status
     */
    public static List<Artifact> findArtifactsForUpdate(Collection<Artifact> latestArtifacts, boolean skipDismissed, BaseNetworkUtils.NetworkType networkType, DownloadType requestedDownloadType)
    {
        LogUtils.d("findArtifactsForUpdate, networkType: " + networkType + " downloadType: " + requestedDownloadType);
        
        if (latestArtifacts.isEmpty())
        {
            return new ArrayList<Artifact>();
        }
        
        List<Artifact> result = new ArrayList<Artifact>();
        for (Artifact artifact : latestArtifacts)
        {
            if (skipDismissed && artifact.getStatus() == Status.Dismissed)
            {
                LogUtils.d("Artifact " + artifact + " is " + artifact.getStatus());
                continue;
            }
            
            // The lookup uses the regex with the extra, so another extra's files do not count as
            // this artifact being installed.
            File dir = artifact.getArtifactType().getDir();
            
            // check if artifact already exists
            File[] existingFiles = dir.listFiles( new RegexFileFilter(artifact.getFileNameRegexWithExtra()) );
            if (existingFiles != null && existingFiles.length > 0)
            {                
                boolean found = false;
                for(File existingFile : existingFiles)
                {
                    String existingFileVersion = getFileReleaseVersion(existingFile.getName());
                    // Any existing file with the same or a higher version is enough to skip the
                    // download.
                    if (PackageUtils.compareTo(existingFileVersion, artifact.getReleaseVersion()) >= 0)
                    {
                        // installed is same or newer
                        LogUtils.d("Found newer or same file on filesystem for artifact: " + existingFile.getName());
                        found = true;
                        break;
                    }
                }
                if(found)
                {
                    // don't download this artifact
                    continue;
                }
            }
            
            LogUtils.i("Newer artifact exists for download, now check if we should download it based on wifi / mobile and auto / manual: " + artifact);
            boolean download;
            // Every network type other than wifi uses the mobile setting.
            if(networkType == BaseNetworkUtils.NetworkType.wifi)
            {
                download = artifact.getDownloadTypeWifi().canDownload(requestedDownloadType);
            }
            else
            {
                download = artifact.getDownloadTypeMobile().canDownload(requestedDownloadType);
            }
            LogUtils.i("Download artifact " + artifact.name + ": " + download);
            if(download)
            {
                result.add(artifact);
            }
        }
        
        return result;
    }
    
    /**
     * Works out the absolute url for this artifact. If the artifact url is non-absolute then this is built assuming it is based on the
     * absolute root server url specified.
     * @param root the root of the remote path for the artifact location - not necessarily where an artifact currently exists
     * @return the url of the file to be downloaded.
     */
    public String getAbsoluteUrl(String root)
    {
        // if URL is not null it may be absolute or relative to the root - we need to resolve it
        String remoteUrl = null;
        if(getUrl() != null)
        {
            try
            {
                URI uri = new URI(getUrl());
                // A relative URL is appended to root with no separator added, so root is expected
                // to end in '/'.
                if(! uri.isAbsolute())
                {
                    // not enough info for it to be regarded as absolute
                    remoteUrl = root + getUrl();
                }
                else
                {
                    // else is absolute already - i.e. starts with 'http://' - then just download from it
                    remoteUrl = getUrl();
                }
            }
            catch (URISyntaxException e)
            {
                LogUtils.w("Failed to parse URL: " + getUrl() + e.getMessage(), e);
            }
        }
        // use the artifact server if we don't have anything else
        if(remoteUrl == null)
        {
            // When the url is null or cannot be parsed, the file is taken from
            // "<root>transfers/<id>".
            remoteUrl = root + "transfers/" + getId();
        }
        return remoteUrl;
    }

    /**
     * Searches in directory for any files that match regex, including 'extra' group if present, and returns one of the latest.
     * @param directory
     * @param regex
     * @return the first of the latest files, or null if none
     */
    public static File getLatestFile(File directory, String regex)
    {
        Collection<File> latestFiles = getLatestFiles(directory, regex);
        if( latestFiles.isEmpty() )
        {
            return null;
        }
        // else
        return latestFiles.iterator().next();
    }
    
    /**
     * Searches in directory for any files that match regex, grouped by extra group, returning the latest version for each 'extra' group.
     *
     * If the given regex doesn't contain an 'extra' group then it will just return the file with the highest version.
     * 
     * @param directory
     * @param regex
     * @return A collection of the matching files, one per 'extra' group, in no particular order
     */
    public static Collection<File> getLatestFiles(File directory, String regex)
    {
        Map<String, File> latestFiles = new HashMap<String, File>();
        if (directory.exists())
        {
            File[] files = directory.listFiles( new RegexFileFilter(regex));
            if(files != null)
            {
                for(File currentFile : files)
                {
                    String currentFileVersion = getFileReleaseVersion(currentFile);
                    String extra = getExtra(currentFile.getName());
                    
                    // Files without an '@' all share the null key, which a HashMap allows. When
                    // versions are equal, the first file listed is kept.
                    File latestFile = latestFiles.get(extra);
                    if(latestFile == null)
                    {
                        latestFiles.put(extra, currentFile);
                    }
                    else
                    {
                        String existingLatestVersion = getFileReleaseVersion(latestFile);
                        if (PackageUtils.compareTo(currentFileVersion, existingLatestVersion) > 0)
                        {
                            latestFiles.put(extra, currentFile);
                        }
                    }                    
                }
            }
        }
        // else no files found
        return latestFiles.values();
    }
    
    /**
     * Queries the artifact server for the latest information for the given artifact and fills out
     * the url of the given artifact.
     * @return the artifact with the url filled out, or a failure result.
     */
    public static GenericTaskResult<Artifact> refreshArtifact(Credentials credentials, Artifact artifact)
    {
        String artifactsServerUrl = State.getInstance().getArtifactsServerUrl(null);
        // Ensures "artifacts/<id>" is appended after a '/'.
        if(!artifactsServerUrl.endsWith("/"))
        {
            artifactsServerUrl += "/";
        }
        final RestTemplate restTemplate = HttpWebServiceTask.getRestTemplate(credentials, null, 10000, 30000);
        final MappingJackson2HttpMessageConverter mappingJacksonHttpMessageConverter = new MappingJackson2HttpMessageConverter(JsonUtils.getSharedObjectMapper());
        // The only converter is Jackson, so the response is read as JSON into an Artifact.
        restTemplate.setMessageConverters(Collections.singletonList((HttpMessageConverter<?>) mappingJacksonHttpMessageConverter));
        try
        {
            // Only the url is copied. The artifact passed in is changed and returned, not replaced
            // by the refreshed one.
            Artifact refreshedArtifact = restTemplate.getForObject(artifactsServerUrl + "artifacts/" + artifact.getId(), Artifact.class);
            // fill in missing details - rest are likely fine, but url may have been borrowed from another artifact so may give incomplete parts for this artifact
            artifact.setUrl(refreshedArtifact.getUrl());
        }
        catch(Exception ex)
        {
            // Any failure, including a null response, gives a FAILURE result with no artifact.
            LogUtils.e("Failed to fetch latest artifact details: " + ex.getMessage(), ex);
            // return a failure result on this occasion
            return new GenericTaskResult<Artifact>(new Date(), WebServiceException.ErrorStatus.FAILURE, null, null, null);
        }
        return new GenericTaskResult<Artifact>(artifact);
    }
}
