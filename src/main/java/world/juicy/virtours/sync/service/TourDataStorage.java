package world.juicy.virtours.sync.service;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.dso.FolderDSO;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.sync.utils.FilterStyle;
import world.juicy.virtours.sync.utils.ModelUtils;

/**
 * Class for managing the tour data storage mechanisms and
 * SharedPreferences pertaining to VirToursSync service.
 */
public final class TourDataStorage {

    /**
     * Filename of the tour data file
     */
    private static final String       DATA_FILENAME                 = "VirtoursData.json";

    /**
     * The default last updated value
     * Set when no last updated value is found
     */
    static final long DEFAULT_LASTUPDATED = 0L;

    /**
     * Name of the shared preferences container
     */
    private static final String       PREFERENCES_NAME              = "TourDataStorage";
    /**
     * Key for the shared preference containing a string
     * which represents the last language that was used during
     * userdata generation
     */
    private static final String       PREFERENCE_LASTLANGUAGE       = "lastLanguage";
    /**
     * Key for the shared preference containing a long value
     * which represents the last server update timestamp for
     * which the data was relevant
     */
    private static final String       PREFERENCE_LASTUPDATED        = "lastUpdated";

    /**
     * One shared instance, since Gson holds no per-call state and can be reused across threads.
     */
    private static final Gson         GSON                          = new Gson();

    // Private constructor prevents instantiation
    private TourDataStorage() {
    }

    /**
     * Get the stored value for the last used language during
     * userdata generation.
     *
     * @param context the context
     * @return the last used language
     * @see #setLastLanguage(Context, String)
     */
    @SuppressWarnings("unused")
    public static String getLastLanguage(Context context) {
        // Returns null when no language has been stored yet.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                      .getString(PREFERENCE_LASTLANGUAGE, null);
    }

    /**
     * Set the stored value for the last used language.
     *
     * @param context the context
     * @param locale  the last used language
     * @see #getLastLanguage(Context)
     */
    static void setLastLanguage(Context context, String locale) {
        // apply() is asynchronous, unlike the commit() in clearLastUpdated, so the write may not
        // be on disk yet when this returns.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
               .edit()
               .putString(PREFERENCE_LASTLANGUAGE, locale)
               .apply();
    }

    /**
     * Get the stored value for the last updated timestamp
     *
     * @param context the context
     * @return the current last updated timestamp
     * @see #setLastUpdated(Context, long)
     */
    static long getLastUpdated(Context context) {
        // Returns DEFAULT_LASTUPDATED (0) when the value was never stored or was removed by
        // clearLastUpdated.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
                      .getLong(PREFERENCE_LASTUPDATED, DEFAULT_LASTUPDATED);
    }

    /**
     * Set the last updated timestamp
     *
     * @param context the context
     * @param value   the new timestamp to be set
     */
    static void setLastUpdated(Context context, long value) {
        // apply() writes to disk in the background; a following getLastUpdated in this process
        // already sees the new value.
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
               .edit()
               .putLong(PREFERENCE_LASTUPDATED, value)
               .apply();
    }

    /**
     * Clear the last_updated preference, written synchronously.
     *
     * @param context the context
     */
    public static void clearLastUpdated(Context context) {
        //noinspection ResultOfMethodCallIgnored
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
               .edit()
               .remove(PREFERENCE_LASTUPDATED)
               .commit();
    }

    /**
     * Get the full data file path.
     *
     * @param context  the context
     * @param username the username
     * @return the data file path to the library for the given username
     * @throws FileUtils.VirtoursDirectoryNotFoundException when {@link FileUtils} fails to get the rootDirectory
     */
    static String getDataFilePath(Context context, String username) throws FileUtils.VirtoursDirectoryNotFoundException {
        // The directory depends on username, so each user gets a separate data file.
        File rootDirectory = new FileUtils(context, username).getDataRootDirectory();
        File dataFile = new File(rootDirectory, DATA_FILENAME);
        // Only builds the path; the file is not created and may not exist.
        return dataFile.getAbsolutePath();
    }

    /**
     * Parse the tour data file for {@code username}.
     * <ul>
     * <li>If {@code style} is set to {@link FilterStyle#CLIENT}, the root folder
     * must be public to be processed.</li>
     * <li>If {@code style} is set to {@link FilterStyle#LEGACY} or
     * {@link FilterStyle#EXPLORER_CONTROLLER}, the root folder must be visible to be processed.</li>
     * <li>If {@code style} is set to {@link FilterStyle#IGNORE_VISIBILITY}, the root folder
     * is always processed.</li>
     * </ul>
     * An empty {@link Folder} is returned when the data file doesn't exist or the
     * root folder isn't processed.
     *
     * @param context  the context
     * @param username the username
     * @param style    the {@link FilterStyle} to apply
     * @return a folder object that contains all tours
     * @throws FileNotFoundException                          if the data file for {@code username} isn't accessible
     * @throws JsonSyntaxException                            if the tour data file contains invalid JSON
     * @throws JsonIOException                                if json reader returns an I/O error
     * @throws FileUtils.VirtoursDirectoryNotFoundException   when {@link FileUtils} fails to get the rootDirectory
     */
    public static Folder parseTours(Context context, String username, FilterStyle style)
            throws FileNotFoundException, JsonSyntaxException, JsonIOException, FileUtils.VirtoursDirectoryNotFoundException {
        String dataFilePath = getDataFilePath(context, username);

        // Starts false so that any style not handled by the switch below yields an empty Folder.
        boolean allowProcessFile = false;
        // A missing data file is not an error: it falls through to the empty Folder below. A file
        // that exists but cannot be opened still throws FileNotFoundException.
        if (new File(dataFilePath).exists()) {
            JsonParser jsonParser = new JsonParser();
            JsonElement parsedElement;
            try (FileReader reader = new FileReader(dataFilePath)) {
                parsedElement = jsonParser.parse(reader);
            } catch (FileNotFoundException e) {
                throw e;
            } catch (IOException e) {
                // Only closing the reader gets here.
                throw new JsonIOException(e);
            }

            // The file's root object is read as the root folder; its own flags decide whether the
            // rest is converted. An empty file, or one holding only null, has no root folder.
            FolderDSO folder = GSON.fromJson(parsedElement, FolderDSO.class);
            if (folder == null) {
                return new Folder();
            }
            // style must not be null, since switching on a null enum throws NullPointerException.
            switch (style) {

                case IGNORE_VISIBILITY:
                    allowProcessFile = true;
                    break;

                case CLIENT:
                    allowProcessFile = folder.isPublic();
                    break;

                case LEGACY:
                case EXPLORER_CONTROLLER:
                    allowProcessFile = folder.isVisible();
                    break;

            }

            if (allowProcessFile) {
                // The same style is passed on, so ModelUtils applies the filter below the root as
                // well.
                return ModelUtils.toFolder(folder, style);
            }
        }

        return new Folder();
    }

    /**
     * Check if the data file is empty or non-existent.
     *
     * @param filePath the data file path
     * @return true if the data file is empty or inaccessible
     */
    static boolean isEmpty(String filePath) {
        JsonParser jsonParser = new JsonParser();
        // Missing files, read errors and invalid JSON all report true rather than throwing.
        try (FileReader reader = new FileReader(filePath)) {
            JsonElement jsonElement = jsonParser.parse(reader);
            // A file holding only "{}", or no JSON object at all, counts as empty, the same as a
            // missing or unparsable file.
            return !jsonElement.isJsonObject() || jsonElement.getAsJsonObject().entrySet().isEmpty();
        } catch (IOException | JsonSyntaxException | JsonIOException e) {
            return true;
        }
    }
}
