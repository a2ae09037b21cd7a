/*
 * Keeps the app's settings and progress in the default SharedPreferences. It stores two audio
 * flags, the last sync time and the last selected path id. It also stores five lists of string ids
 * (unlocked tours, manually unlocked tours, completed tours, unlocked achievements, unlocked tips)
 * and a list of Achievement point totals. Each list is read from its key as a JSON array the first
 * time a method needs it, then held in a field, and later reads use only that field. Every list
 * change edits the held list and then rewrites the whole list as JSON with apply(), so this
 * instance sees the change at once. Because the held lists are never reread, changes written to
 * the same keys through another instance are not seen here after the first load.
 */
package it.ikon.isonzoxr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.ikon.isonzoxr.models.Achievement;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.TourWrapper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/** Convenience methods for storing preferences. */
public class StorageData {
    /**
     * Preference key names, assigned in the constructor together with the key fields declared
     * further down; changing any value leaves data saved under the old key unread.
     */
    private final String AMBIENT_AUDIO_ON;
    private final String MAP_AUDIO_ON;
    private final String LAST_SYNC_KEY;
    String LAST_SELECTED_PATH_KEY;

    private final String UNLOCKED_TOURS_KEY;
    private final String MANUAL_UNLOCKED_TOURS_KEY;
    /**
     * Lazily loaded copies of the stored lists: null means not yet read, and once a load method
     * has run the field is never null.
     */
    private List<String> unlockedTours;
    private List<String> manualUnlockedTours;
    /**
     * -1 marks the time as not yet read from storage, so a stored or default value of -1 leads to
     * a fresh read on every call.
     */
    private long lastSync = -1;
    private SharedPreferences sharedPref;

    public StorageData(Context context) {
        AMBIENT_AUDIO_ON = "AMBIENT_AUDIO_ON";
        MAP_AUDIO_ON = "MAP_AUDIO_ON";
        LAST_SYNC_KEY = "LAST_SYNC_KEY";
        LAST_SELECTED_PATH_KEY = "LAST_SELECTED_PATH_KEY";
        UNLOCKED_TOURS_KEY = "UNLOCKED_TOURS_KEY";
        MANUAL_UNLOCKED_TOURS_KEY = "MANUAL_UNLOCKED_TOURS_KEY";
        COMPLETED_TOURS_KEY = "COMPLETED_TOURS_KEY";
        UNLOCKED_ACHIEVEMENTS_KEY = "UNLOCKED_ACHIEVEMENTS_KEY";
        UNLOCKED_TIPS_KEY = "UNLOCKED_TIPS_KEY";
        ACHIEVEMENTS_KEY = "ACHIEVEMENTS_KEY";
        // Every key lives in the app's default preference file, so any other code using
        // PreferenceManager's defaults shares it.
        sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isAmbientAudioOn() {
        // Ambient audio counts as on until it is switched off, while map audio below defaults to
        // off.
        return sharedPref.getBoolean(AMBIENT_AUDIO_ON, true);
    }

    public void setAmbientAudioOn(boolean audioOn) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(AMBIENT_AUDIO_ON, audioOn);
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    public boolean isMapAudioOn() {
        return sharedPref.getBoolean(MAP_AUDIO_ON, false);
    }

    public void setMapAudioOn(boolean audioOn) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(MAP_AUDIO_ON, audioOn);
        editor.apply();
    }

    /**
     * The stored time is read only on the first call, so defaultValue matters only then. With
     * nothing stored, a first call with default D returns D and keeps it, and later calls return D
     * whatever default they pass, until setLastSync replaces it.
     */
    public long getLastSync(long defaultValue) {
        if (lastSync == -1) {
            lastSync = sharedPref.getLong(LAST_SYNC_KEY, defaultValue);
        }
        return lastSync;
    }

    public void setLastSync(long lastSync) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(LAST_SYNC_KEY, lastSync);
        editor.apply();
        // Keeping the cache in step lets getLastSync return the new time without rereading
        // preferences.
        this.lastSync = lastSync;
    }

    public void setLastSelectedPath(int lastSelectedPathId) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(LAST_SELECTED_PATH_KEY, lastSelectedPathId);
        editor.apply();
    }

    public int getLastSelectedPath() {
        // 0 is returned when no path has been saved.
        return sharedPref.getInt(LAST_SELECTED_PATH_KEY, 0);
    }

    /**
     * Linear scan of the held list with String.equals; a null tour never matches, and after the
     * load call the list is never null here.
     */
    public boolean isTourUnlocked(String tour) {
        loadUnlockedTours();
        if (unlockedTours != null) {
            for (String unlockedTour : unlockedTours) {
                if (unlockedTour.equals(tour)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same test against the separate list of tours unlocked by hand; a tour id can be in one list,
     * both or neither.
     */
    public boolean isTourManualUnlocked(String tour) {
        loadManualUnlockedTours();
        if (manualUnlockedTours != null) {
            for (String unlockedTour : manualUnlockedTours) {
                if (unlockedTour.equals(tour)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Completed state is kept apart from both unlock lists, and clearPath leaves it untouched.
     */
    public boolean isTourCompleted(String tour) {
        loadCompletedTours();
        if (completedTours != null) {
            for (String completedTour : completedTours) {
                if (completedTour.equals(tour)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * No duplicate check is made: unlocking the same id twice stores it twice, which
     * isTourUnlocked tolerates and clearPath removes together.
     */
    public void unlockTour(String tour) {
        loadUnlockedTours();
        unlockedTours.add(tour);
        applyUnlockedTours();
    }

    public void manualUnlockTour(String tour) {
        loadManualUnlockedTours();
        manualUnlockedTours.add(tour);
        applyManualUnlockedTours();
    }

    public void completeTour(String tour) {
        loadCompletedTours();
        completedTours.add(tour);
        applyCompletedTours();
    }

    /**
     * Locks every tour of the given path again by removing its ids from both unlock lists, leaving
     * completed tours as they are. The early return skips both writes when neither list holds
     * anything.
     */
    public void clearPath(Path path) {
        loadUnlockedTours();
        loadManualUnlockedTours();
        if (unlockedTours.isEmpty() && manualUnlockedTours.isEmpty()) {
            return;
        }

        // Matches are gathered first and removed after the loops, since removing from a list while
        // a for-each loop walks it throws ConcurrentModificationException.
        List<String> toursToRemove = new ArrayList<>();
        List<String> manualToursToRemove = new ArrayList<>();
        for (TourWrapper tour : path.getTours()) {
            for (String unlockedTour : unlockedTours) {
                if (unlockedTour.equals(tour.getId())) {
                    toursToRemove.add(unlockedTour);
                }
            }

            for (String unlockedTour : manualUnlockedTours) {
                if (unlockedTour.equals(tour.getId())) {
                    manualToursToRemove.add(unlockedTour);
                }
            }
        }

        // removeAll drops every equal element, so an id stored twice is removed in full, while ids
        // of other paths are kept.
        unlockedTours.removeAll(toursToRemove);
        manualUnlockedTours.removeAll(manualToursToRemove);

        // Both lists are rewritten even when only one changed.
        applyUnlockedTours();
        applyManualUnlockedTours();
    }


    /**
     * The stored JSON is parsed only while the field is null; a malformed string makes Gson throw,
     * and that exception reaches the caller.
     */
    private void loadUnlockedTours() {
        if (unlockedTours == null) {
            Gson gson = new Gson();
            String uTours = sharedPref.getString(UNLOCKED_TOURS_KEY, "");
            // The anonymous TypeToken subclass keeps the ArrayList<String> element type, which
            // Gson needs to build a list of strings.
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            unlockedTours = gson.fromJson(uTours, listType);
        }
        // A null parse result becomes an empty list, so callers can add and loop without a null
        // test.
        if (unlockedTours == null) {
            unlockedTours = new ArrayList<>();
        }
    }

    private void loadManualUnlockedTours() {
        if (manualUnlockedTours == null) {
            Gson gson = new Gson();
            String uTours = sharedPref.getString(MANUAL_UNLOCKED_TOURS_KEY, "");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            manualUnlockedTours = gson.fromJson(uTours, listType);
        }
        if (manualUnlockedTours == null) {
            manualUnlockedTours = new ArrayList<>();
        }
    }

    private void loadCompletedTours() {
        if (completedTours == null) {
            Gson gson = new Gson();
            String uTours = sharedPref.getString(COMPLETED_TOURS_KEY, "");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            completedTours = gson.fromJson(uTours, listType);
        }
        if (completedTours == null) {
            completedTours = new ArrayList<>();
        }
    }


    /**
     * Serializes the whole held list, not just the new entry, and replaces the stored string; it
     * must run after a load, since a null list would be stored as JSON null.
     */
    private void applyUnlockedTours() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPref.edit();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        String uTours = gson.toJson(unlockedTours, type);
        editor.putString(UNLOCKED_TOURS_KEY, uTours);
        editor.apply();
    }

    private void applyManualUnlockedTours() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPref.edit();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        String uTours = gson.toJson(manualUnlockedTours, type);
        editor.putString(MANUAL_UNLOCKED_TOURS_KEY, uTours);
        editor.apply();
    }

    private void applyCompletedTours() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPref.edit();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        String uTours = gson.toJson(completedTours, type);
        editor.putString(COMPLETED_TOURS_KEY, uTours);
        editor.apply();
    }

    /**
     * Key and list fields for the achievement, tip and achievement-points data; the final keys get
     * their values in the constructor, as Java requires for final fields without an initializer.
     */
    private final String UNLOCKED_ACHIEVEMENTS_KEY;
    private final String COMPLETED_TOURS_KEY;
    private List<String> unlockedAchievements;
    private List<String> completedTours;

    /**
     * Unlocked achievements are plain ids, kept apart from the point totals handled by
     * addAchievementPoints.
     */
    public boolean isAchievementUnlocked(String achievement) {
        loadUnlockedAchievements();
        if (unlockedAchievements != null) {
            for (String unlockedAchievement : unlockedAchievements) {
                if (unlockedAchievement.equals(achievement)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * As with tours, each repeated unlock of the same id is stored again.
     */
    public void unlockAchievement(String achievement) {
        loadUnlockedAchievements();
        unlockedAchievements.add(achievement);
        applyUnlockedAchievements();
    }


    private void loadUnlockedAchievements() {
        if (unlockedAchievements == null) {
            Gson gson = new Gson();
            String uAchievements = sharedPref.getString(UNLOCKED_ACHIEVEMENTS_KEY, "");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            unlockedAchievements = gson.fromJson(uAchievements, listType);
        }
        if (unlockedAchievements == null) {
            unlockedAchievements = new ArrayList<>();
        }
    }

    private void applyUnlockedAchievements() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPref.edit();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        String uAchievements = gson.toJson(unlockedAchievements, type);
        editor.putString(UNLOCKED_ACHIEVEMENTS_KEY, uAchievements);
        editor.apply();
    }


    private final String UNLOCKED_TIPS_KEY;

    private List<String> unlockedTips;

    public boolean isTipUnlocked(String tip) {
        loadUnlockedTips();
        if (unlockedTips != null) {
            for (String unlockedTip : unlockedTips) {
                if (unlockedTip.equals(tip)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void unlockTip(String tip) {
        loadUnlockedTips();
        unlockedTips.add(tip);
        applyUnlockedTips();
    }


    /**
     * Same lazy load as the tour lists, under its own key.
     */
    private void loadUnlockedTips() {
        if (unlockedTips == null) {
            Gson gson = new Gson();
            String uTips = sharedPref.getString(UNLOCKED_TIPS_KEY, "");
            Type listType = new TypeToken<ArrayList<String>>() {
            }.getType();
            unlockedTips = gson.fromJson(uTips, listType);
        }
        if (unlockedTips == null) {
            unlockedTips = new ArrayList<>();
        }
    }

    private void applyUnlockedTips() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor = sharedPref.edit();
        Type type = new TypeToken<ArrayList<String>>() {
        }.getType();
        String uTips = gson.toJson(unlockedTips, type);
        editor.putString(UNLOCKED_TIPS_KEY, uTips);
        editor.apply();
    }

    private final String ACHIEVEMENTS_KEY;
    private List<Achievement> achievements;

    /**
     * Adds points to the first entry with a matching id, or appends a new entry. With [{id 3, 10
     * points}], addAchievementPoints(3, 5) leaves 15 and addAchievementPoints(4, 2) appends {id 4,
     * 2 points}. Negative points lower a total.
     */
    public void addAchievementPoints(int id, int points) {
        loadAchievements();
        boolean found = false;
        for (Achievement achievement : achievements) {
            if (achievement.getId() == id) {
                found = true;
                achievement.setPoints(achievement.getPoints() + points);
                break;
            }
        }
        if (!found) {
            achievements.add(new Achievement(id, points));
        }
        // The whole list is written back on every call, including entries changed earlier through
        // getAchievements.
        applyAchievements();
    }

    /**
     * Returns the held list itself, not a copy: changes a caller makes show up in later calls and
     * are saved only with the next addAchievementPoints.
     */
    public List<Achievement> getAchievements() {
        loadAchievements();
        return achievements;
    }

    /**
     * No TypeToken is passed, so Gson uses the list's runtime class; an empty list gives an empty
     * JSON array.
     */
    public String getAchievementsJson() {
        loadAchievements();
        Gson gson = new Gson();
        return gson.toJson(achievements);
    }


    /**
     * Unlike the string lists, this load uses a null default, so parsing runs only when the key
     * exists; a null parse result still becomes an empty list below.
     */
    private void loadAchievements() {
        Gson gson = new Gson();
        if (achievements == null) {
            String storedAchievements = sharedPref.getString(ACHIEVEMENTS_KEY, null);
            if (storedAchievements != null) {
                achievements = new ArrayList<>();
                Type listType = new TypeToken<ArrayList<Achievement>>() {
                }.getType();
                achievements = gson.fromJson(storedAchievements, listType);
            }
        }
        if (achievements == null) {
            achievements = new ArrayList<>();
        }
    }

    private void applyAchievements() {
        Gson gson = new Gson();
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();
        Type type = new TypeToken<ArrayList<Achievement>>() {
        }.getType();
        String achievementjson = gson.toJson(achievements, type);
        editor.putString(ACHIEVEMENTS_KEY, achievementjson);
        editor.apply();
    }
}
