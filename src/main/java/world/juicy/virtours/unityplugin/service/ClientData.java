/*
 * Holds the plugin's process-wide client state and mirrors each part into one private
 * SharedPreferences file: the signed-in user, the URL profile, the download source order, the
 * product class, the last startup time and a queue of pending blob operations. One instance is
 * created lazily from the application context, and its constructor loads each setting in a fixed
 * order. Changing the user persists it, reparses the tour tree for that user's data directory into
 * mainFolder, and calls TourDataStorage.clearLastUpdated. Blob operations are keyed by blob name,
 * guarded by locking the map, and handed out as a sorted copy.
 */
package world.juicy.virtours.unityplugin.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.FileNotFoundException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import world.juicy.virtours.sync.connection.Parser;
import world.juicy.virtours.sync.model.User;
import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.service.TourDataStorage;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.FilterStyle;
import world.juicy.virtours.sync.utils.LogUtils;
import world.juicy.virtours.unityplugin.config.DownloadSource;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;

public class ClientData
{
    /**
     * Product class values for which the blob operation queue is persisted;
     * isPersistingDownloadQueues compares them with exact, case-sensitive equals.
     */
    static final String PRODUCTCLASS_CONTROLLER = "controller";
    static final String PRODUCTCLASS_EXPLORER = "explorer";

    /**
     * Thrown by findTour when no tour in mainFolder has the requested id.
     */
    public static class NotFoundException extends Exception
    {
        NotFoundException(String message)
        {
            super(message);
        }
    }

    /**
     * Thrown when user JSON is malformed (wrapping the JsonParseException) or when
     * Parser.parseUser reports failure (no cause).
     */
    public static class UserParseException extends Exception
    {
        UserParseException()
        {
            this(null);
        }

        UserParseException(Throwable cause)
        {
            super(cause);
        }
    }

    /**
     * All keys below live in this one preferences file, opened in private mode by every load and
     * persist method.
     */
    private static final String PREFERENCES_NAME = "VirtoursUnityGlue";
    private static final String PREFERENCE_USER = "userSourceJson";
    private static final String PREFERENCE_DOWNLOADSOURCEPRIORITY = "downloadSourcePriority";
    private static final String PREFERENCE_BLOBOPERATIONS = "blobOperations";
    private static final String PREFERENCE_LASTSTARTUPDATE = "lastStartupDate";
    private static final String PREFERENCE_URLCONFIGURATION = "urlConfiguration";
    private static final String PREFERENCE_PRODUCTCLASS = "productClass";

    /**
     * getDataDirectoryName joins this prefix with the owner group id, so a group id of 42 gives
     * "group_42"; logged-out state uses the anonymous name.
     */
    private static final String DATA_DIRECTORY_GROUP_PREFIX = "group_";
    private static final String DATA_DIRECTORY_ANONYMOUS = "anonymous";


    private static final Gson GSON = new Gson();

    /**
     * Used on first start when nothing is stored, and as the reset value when stored or given JSON
     * cannot be parsed.
     */
    private static final DownloadSource[] DEFAULT_DOWNLOAD_SOURCE_PRIORITY = {
            DownloadSource.PROXY,
            DownloadSource.CDN,
            DownloadSource.BLOBSTORAGE
    };

    // Higher priority first; on equal priority, smaller estimated size first
    private static final Comparator<BlobOperation> BLOBOPERATION_COMPARATOR = new Comparator<BlobOperation>() {
        @Override
        public int compare(BlobOperation o1, BlobOperation o2) {
            // Example: priorities 5 and 3 sort as 5 then 3; for two operations both at priority 5
            // with sizes 100 and 2000, the 100 one comes first.
            int result = Integer.compare(o2.getPriority(), o1.getPriority());
            if (result == 0) {
                result = Long.compare(o1.getEstimatedSize(), o2.getEstimatedSize());
            }
            return result;
        }
    };

    /**
     * Stores the application context rather than the caller's, so the long-lived instance holds no
     * reference to a shorter-lived component.
     */
    private static ClientData instance;

    public static ClientData getInstance(Context context)
    {
        if(instance == null)
        {
            instance = new ClientData(context.getApplicationContext());
        }

        return instance;
    }


    private final Context context;
    private User currentUser;
    /**
     * Stays "PROD" until loadUrlConfiguration finds a stored profile id.
     */
    private UrlConfiguration urlConfiguration = UrlConfiguration.createConfiguration("PROD");
    private DownloadSource[] downloadSourcePriority = DEFAULT_DOWNLOAD_SOURCE_PRIORITY;
    /**
     * Keyed by blob name because addBlobOperation(s) overwrite each id with it; every access
     * outside the constructor happens inside synchronized(blobOperations).
     */
    private final Map<String, BlobOperation> blobOperations = new HashMap<>();
    /**
     * Empty until loadTours parses tours, and reset to empty when a user change fails to parse
     * them.
     */
    private Folder mainFolder = new Folder();
    /**
     * Zero means no startup is recorded, so the first checkLastStartupDate always passes.
     */
    private long lastStartupDateMillis = 0;
    /**
     * Kept only in memory; unlike the other settings it is not written to preferences.
     */
    private String fileServerUrl;
    private String productClass;

    /**
     * Product class must load before blob operations, because loadBlobOperations only reads the
     * queue when isPersistingDownloadQueues is true. loadUser already triggers loadTours through
     * setCurrentUser.
     */
    private ClientData(Context context)
    {
        this.context = context;

        loadUser();
        loadProductClass();
        loadUrlConfiguration();
        loadDownloadSourcePriority();
        loadBlobOperations();
        loadLastStartupDate();
    }

    public boolean isLoggedIn()
    {
        return currentUser != null;
    }

    public User getCurrentUser()
    {
        return currentUser;
    }

    public void setCurrentUser(User user)
    {
        // Public setters persist the user and clear the stored tour update times; only loadUser
        // skips both.
        setCurrentUser(user, true, false);
    }

    public void setCurrentUser(String userJson) throws UserParseException
    {
        // A null string yields a null user, which logs out; a parse failure throws before any
        // state changes.
        setCurrentUser(parseUser(userJson), true, false);
    }

    /**
     * loadTours(false) drops mainFolder to an empty folder on parse errors, so the previous user's
     * tours do not remain under the new user.
     */
    private void setCurrentUser(User user, boolean persist, boolean isInitializing)
    {
        currentUser = user;

        if(persist)
        {
            persistUser();
        }

        loadTours(false);

        if(!isInitializing)
        {
            TourDataStorage.clearLastUpdated(context);
        }
    }

    private void loadUser()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null when nothing is stored; parseUser turns that into a null user, leaving the client
        // logged out.
        String json = preferences.getString(PREFERENCE_USER, null);

        try
        {
            setCurrentUser(parseUser(json), false, true);
        }
        catch(UserParseException exception)
        {
            // Goes through the public overload, so a bad stored user is removed from preferences
            // and the update times are cleared.
            setCurrentUser((User) null);
        }
    }

    /**
     * Returns null for null input rather than throwing, so callers must treat null as "no user".
     */
    private User parseUser(String json) throws UserParseException
    {
        try
        {
            User user = null;
            if (json != null)
            {
                JsonElement userJsonElement = new JsonParser().parse(json);
                user = new User();
                if (!Parser.parseUser(userJsonElement, user))
                {
                    throw new UserParseException();
                }
            }

            return user;
        }
        catch(JsonParseException exception)
        {
            throw new UserParseException(exception);
        }
    }

    private void persistUser()
    {
        if(currentUser == null)
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .remove(PREFERENCE_USER)
                    .apply();
        }
        else
        {
            // Stores the user's source JSON, the same form parseUser reads back in loadUser.
            String json = currentUser.getSourceJson();

            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERENCE_USER, json)
                    .apply();
        }
    }

    public String getDataDirectoryName()
    {
        if(currentUser == null)
        {
            return DATA_DIRECTORY_ANONYMOUS;
        }
        return DATA_DIRECTORY_GROUP_PREFIX + currentUser.getOwnerGroupId();
    }

    public String getCommonId()
    {
        // Logged-out callers share the fixed id "default".
        if(currentUser == null)
        {
            return "default";
        }
        return currentUser.getCommonId();
    }

    public void setUrlConfiguration(UrlConfiguration urlConfiguration)
    {
        this.urlConfiguration = urlConfiguration;
        persistUrlConfiguration();
    }

    public UrlConfiguration getUrlConfiguration()
    {
        return urlConfiguration;
    }

    /**
     * Only the profile id is stored, and the configuration is rebuilt from it through
     * UrlConfiguration.createConfiguration.
     */
    private void loadUrlConfiguration()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String profileId = preferences.getString(PREFERENCE_URLCONFIGURATION, null);

        if(profileId != null)
        {
            urlConfiguration = UrlConfiguration.createConfiguration(profileId);
        }
    }

    private void persistUrlConfiguration()
    {
        // Removing the key makes the next start fall back to the "PROD" default.
        if(urlConfiguration == null)
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .remove(PREFERENCE_URLCONFIGURATION)
                    .apply();
        }
        else
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERENCE_URLCONFIGURATION, urlConfiguration.getProfileId())
                    .apply();
        }
    }

    public DownloadSource[] getDownloadSourcePriority()
    {
        return downloadSourcePriority;
    }

    public void setDownloadSourcePriority(DownloadSource[] downloadSourcePriority)
    {
        this.downloadSourcePriority = downloadSourcePriority;
        persistDownloadSourcePriority();
    }

    /**
     * Unknown values are logged and skipped, so a three-element array with one unknown value gives
     * a two-element priority. Non-array input or non-string elements throw IllegalStateException
     * or UnsupportedOperationException, which restore the defaults. An empty array is kept as an
     * empty priority.
     */
    public void setDownloadSourcePriority(String downloadSourceJson)
    {
        try
        {
            JsonArray downloadSourcesJsonArray = new JsonParser().parse(downloadSourceJson).getAsJsonArray();
            List<DownloadSource> downloadSources = new ArrayList<>(downloadSourcesJsonArray.size());
            for (JsonElement downloadSourceJsonElement : downloadSourcesJsonArray)
            {
                String downloadSourceString = downloadSourceJsonElement.getAsString();
                DownloadSource downloadSource = DownloadSource.fromValue(downloadSourceString);
                if (downloadSource == null)
                {
                    Log.w("DownloadSource", "Invalid download source: " + downloadSourceString);
                }
                else
                {
                    downloadSources.add(downloadSource);
                }
            }
            // The array overload persists, so the stored JSON is rewritten without the skipped
            // entries.
            setDownloadSourcePriority(downloadSources.toArray(new DownloadSource[0]));
        }
        catch (JsonParseException | IllegalStateException | UnsupportedOperationException exception)
        {
            Log.e("DownloadSource", "Error parsing download sources. Resetting to defaults: " + exception.getLocalizedMessage());
            setDownloadSourcePriority(DEFAULT_DOWNLOAD_SOURCE_PRIORITY);
        }
    }

    private void loadDownloadSourcePriority()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String downloadSourcePriorityJson = preferences.getString(PREFERENCE_DOWNLOADSOURCEPRIORITY, null);
        if(downloadSourcePriorityJson != null)
        {
            // Goes through the public parser, so stored JSON is normalized and written back on
            // every start.
            setDownloadSourcePriority(downloadSourcePriorityJson);
        }
        else
        {
            setDownloadSourcePriority(DEFAULT_DOWNLOAD_SOURCE_PRIORITY);
        }
    }

    private void persistDownloadSourcePriority()
    {
        if (downloadSourcePriority == null)
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .remove(PREFERENCE_DOWNLOADSOURCEPRIORITY)
                    .apply();
        }
        else
        {
            // Each source is stored by getValue, the same string DownloadSource.fromValue maps
            // back when loading.
            JsonArray downloadSourcePriorityJson = new JsonArray();
            for (DownloadSource downloadSource : downloadSourcePriority)
            {
                downloadSourcePriorityJson.add(downloadSource.getValue());
            }
            String json = GSON.toJson(downloadSourcePriorityJson);

            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERENCE_DOWNLOADSOURCEPRIORITY, json)
                    .apply();
        }
    }

    public Folder getMainFolder()
    {
        return mainFolder;
    }

    /**
     * Package-level reload that keeps the current mainFolder if parsing fails, unlike the reload
     * done on a user change.
     */
    void loadTours()
    {
        loadTours(true);
    }

    private void loadTours(boolean keepIfError)
    {
        try
        {
            // The directory comes from the current user, so this must run after currentUser is
            // set.
            mainFolder = TourDataStorage.parseTours(context, getDataDirectoryName(), FilterStyle.EXPLORER_CONTROLLER);
        }
        catch (FileNotFoundException | JsonIOException | JsonSyntaxException | FileUtils.VirtoursDirectoryNotFoundException exception)
        {
            if(keepIfError)
            {
                LogUtils.w("DataParser", "Error parsing data json, keeping old data: " + exception.getLocalizedMessage());
            }
            else
            {
                LogUtils.w("DataParser", "Error parsing data json, reset to default: " + exception.getLocalizedMessage());
                mainFolder = new Folder();
            }
        }
    }

    public List<Tour> readTours()
    {
        return mainFolder.getAllTours();
    }

    public Tour findTour(String tourId) throws NotFoundException
    {
        // Linear scan over every tour; tourId must be non-null because equals is called on it.
        for (Tour tour : mainFolder.getAllTours())
        {
            if (tourId.equals(tour.getId()))
            {
                return tour;
            }
        }

        throw new NotFoundException("Tour with id " + tourId + " not found in current data");
    }

    public boolean readTour(Tour tour)
    {
        return true;
    }

    /**
     * The copy is taken under the lock and sorted outside it, so callers get a snapshot that later
     * queue changes do not affect.
     */
    public List<BlobOperation> getPendingBlobOperations()
    {
        List<BlobOperation> result;
        synchronized (blobOperations)
        {
            result = new ArrayList<>(blobOperations.values());
        }
        Collections.sort(result, BLOBOPERATION_COMPARATOR);
        return result;
    }

    public String addBlobOperation(BlobOperation blobOperation)
    {
        // The id is overwritten with the blob name, so adding a second operation for the same blob
        // replaces the first.
        blobOperation.setId(blobOperation.getBlobName());
        synchronized (blobOperations)
        {
            blobOperations.put(blobOperation.getId(), blobOperation);
            persistBlobOperations();
        }
        return blobOperation.getId();
    }

    public void addBlobOperations(Collection<BlobOperation> blobOperations)
    {
        // The whole batch is inserted and persisted once under a single lock, so no reader sees a
        // partial batch.
        synchronized (this.blobOperations)
        {
            for (BlobOperation blobOperation : blobOperations)
            {
                blobOperation.setId(blobOperation.getBlobName());
                this.blobOperations.put(blobOperation.getId(), blobOperation);
            }
            persistBlobOperations();
        }
    }

    boolean removeBlobOperation(String blobOperationId)
    {
        boolean result;

        synchronized (blobOperations)
        {
            BlobOperation blobOperation = blobOperations.remove(blobOperationId);
            // Persists even when the id was absent; the return value tells whether anything was
            // removed.
            persistBlobOperations();

            result = blobOperation != null;
        }

        return result;
    }

    public void clearBlobOperations()
    {
        synchronized (blobOperations)
        {
            blobOperations.clear();
            persistBlobOperations();
        }
    }

    public boolean isPersistingDownloadQueues()
    {
        // For any other or missing product class the queue lives only in memory and is lost on
        // restart.
        return productClass != null && (productClass.equals(PRODUCTCLASS_CONTROLLER) || productClass.equals(PRODUCTCLASS_EXPLORER));
    }

    private void loadBlobOperations()
    {
        if (isPersistingDownloadQueues())
        {
            SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            String blobOperationsJson = preferences.getString(PREFERENCE_BLOBOPERATIONS, null);

            if (blobOperationsJson != null)
            {
                Type mapType = new TypeToken<HashMap<String, BlobOperation>>()
                {
                }.getType();
                // Stored entries are merged into the map, keeping the blob-name keys they were
                // saved with.
                Map<String, BlobOperation> temp = GSON.fromJson(blobOperationsJson, mapType);
                blobOperations.putAll(temp);
            }
        }
    }

    private void persistBlobOperations()
    {
        if (isPersistingDownloadQueues())
        {
            if (blobOperations == null)
            {
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                        .remove(PREFERENCE_BLOBOPERATIONS)
                        .apply();
            } else
            {
                // Serializes the whole map each time, so every add or remove rewrites the full
                // queue.
                String json = GSON.toJson(blobOperations);

                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                        .putString(PREFERENCE_BLOBOPERATIONS, json)
                        .apply();
            }
        }
    }

    String getFileServerUrl()
    {
        return fileServerUrl;
    }

    public void setFileServerUrl(String fileServerUrl)
    {
        this.fileServerUrl = fileServerUrl;
    }

    public String getProductClass()
    {
        return productClass;
    }

    public void setProductClass(String productClass)
    {
        this.productClass = productClass;
        persistProductClass();
    }

    private void loadProductClass()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null when never set, which turns off queue persistence until setProductClass is called.
        productClass = preferences.getString(PREFERENCE_PRODUCTCLASS, null);
    }

    private void persistProductClass()
    {
        if(productClass == null)
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .remove(PREFERENCE_PRODUCTCLASS)
                    .apply();
        }
        else
        {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERENCE_PRODUCTCLASS, productClass)
                    .apply();
        }
    }

    // A startup time not later than the stored one logs the user out
    public boolean checkLastStartupDate()
    {
        // Example: stored 1000 and now 1500 stores 1500 and returns true; if the clock reads 900
        // or exactly 1000, it returns false and clears the user through the public setter,
        // removing the stored user.
        boolean allowRefresh;
        long now = new Date().getTime();
        if(lastStartupDateMillis < now)
        {
            allowRefresh = true;
            lastStartupDateMillis = now;
            persistLastStartupDate();
        }
        else
        {
            allowRefresh = false;
            setCurrentUser((User)null);
        }
        return allowRefresh;
    }

    private void loadLastStartupDate()
    {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to 0 when absent, matching the field's initial value.
        lastStartupDateMillis = preferences.getLong(PREFERENCE_LASTSTARTUPDATE, 0);
    }

    private void persistLastStartupDate()
    {
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                .putLong(PREFERENCE_LASTSTARTUPDATE, lastStartupDateMillis)
                .apply();
    }
}
