/*
 * Models one route taken from a subfolder of the client's main folder, chosen by index, and wraps
 * that subfolder's tours. The constructor loads the tours, attaches achievements read from the
 * first tour's details JSON, and sums their points. Unlock progress comes from the tours' own
 * state and from the application storage data, and several methods pick the next or closest point
 * of interest from a location. Media download runs in two steps: checkDownloadedData must come
 * first, because its callbacks store the blob operations that download later hands to ClientData
 * before starting the sync service. Sync broadcasts then come back through a local receiver and
 * are matched to this path by folder title before they reach the listeners.
 */
package it.ikon.isonzoxr.models;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.GsonBuilder;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.utils.Utils;
import it.ikon.isonzoxr.utils.json_adapters.AudioTourWrapperAdapter;
import it.ikon.isonzoxr.utils.json_adapters.TipAdapter;
import it.ikon.isonzoxr.utils.json_adapters.TourWrapperAdapter;

import java.io.File;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.utils.BlobOperationsCollector;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.service.ClientData;
import world.juicy.virtours.unityplugin.service.ISBlobDownloader;
import world.juicy.virtours.unityplugin.service.SupportClientData;
import world.juicy.virtours.unityplugin.service.UnityIntentServiceFactory;
import world.juicy.virtours.unityplugin.service.interfaces.IExtendedBlobSync;

public class Path implements BlobOperationsCollector.BlobOperationsCollectorListener, IExtendedBlobSync
{
    /**
     * Thrown by the constructor when no subfolder matches the index, so no Path is built for it.
     */
    public class FolderNotFoundException extends Exception { }

    private Context context;

    private ClientData clientData;

    private Folder folder;

    private List<TourWrapper> tours;

    /**
     * Filled by onBlobDataUpdateNeeded and read by download and stopDownload; set to null by
     * onBlobDataReady and stopDownload.
     */
    private Collection<BlobOperation> blobOperations;

    /**
     * Download progress from 0 to 100; set back to 0 on success, on failure and by deletePath.
     */
    private int percentage = 0;
    /**
     * Size in megabytes of the pending operations; stays -1 until a check reports that an update
     * is needed.
     */
    private int estimatedSize = -1;
    private boolean downloaded = false;
    private boolean downloading = false;
    private boolean failed = false;

    /**
     * Added to once, in the constructor, by computeTotalPoints.
     */
    private int totalPoints = 0;

    private int colorID;
    private int colorLightColorID;
    private int colorDarkColorID;
    private int themeID;

    private int navigationMapLayoutID;

    private int index;

    /**
     * Set by registerBlobReceiver and set to null by unregisterBlobReceiver.
     */
    private BroadcastReceiver blobBroadcastReceiver;

    private TourBlobCheckListener tourBlobCheckListener;
    private TourBlobDownloadListener tourBlobDownloadListener;

    private Location demoStartLocation;

    public Location getDemoStartLocation() {
        return demoStartLocation;
    }

    public int getIndex()
    {
        return index;
    }

    public List<TourWrapper> getTours()
    {
        return tours;
    }

    /**
     * Linear search by id; the first match wins, and null means no tour has that id.
     */
    public TourWrapper getTour(String id)
    {
        for (TourWrapper tour : tours) {
            if (tour.getId().equals(id))
                return tour;
        }
        return null;
    }

    public TourWrapper getTourFromName(String name)
    {
        for (TourWrapper tour : tours) {
            if (tour.getName().equals(name))
                return tour;
        }
        return null;
    }

    /**
     * The folder title is also the key that sync callbacks are matched against.
     */
    public String getName()
    {
        return folder.getTitle();
    }

    public int getColorID()
    {
        return colorID;
    }

    public int getColorLightColorID() {
        return colorLightColorID;
    }

    public int getColorDarkColorID() {
        return colorDarkColorID;
    }

    public int getThemeID() {
        return themeID;
    }

    public int getNavigationMapLayoutID() {
        return navigationMapLayoutID;
    }

    public int getTotalPoints() {
        return totalPoints;
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }

    public boolean isDownloading() {
        return downloading;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * True for every folder except the one titled "Giardino Viatori".
     */
    public boolean isGps() {
        return !folder.getTitle().equals("Giardino Viatori");
    }

    public boolean isLinear() {
        return folder.getTitle().equals("Percorso Isonzo");
    }

    /**
     * For a non-GPS path, only the second tour is serialized, followed by a placeholder of type
     * "QR" with empty fields, so such a path needs at least two tours. Both wrapper adapters get
     * the non-GPS flag, and transient fields are left out.
     */
    public String getToursJson()
    {
        List<TourWrapper> toursToShow = new ArrayList<>();

        if (!isGps()) {
            toursToShow.add(tours.get(1));
            toursToShow.add(new TourWrapper("", "", "", new Location("Provider"), "QR", new ArrayList<>(), "",
                    "", new ArrayList<>()));

        } else {
            toursToShow = tours;
        }

        return new GsonBuilder()
                .registerTypeAdapter(TourWrapper.class, new TourWrapperAdapter(!isGps()))
                .registerTypeAdapter(AudioTourWrapper.class, new AudioTourWrapperAdapter(!isGps()))
                .registerTypeAdapter(Tip.class, new TipAdapter())
                .excludeFieldsWithModifiers(Modifier.TRANSIENT)
                .create().toJson(toursToShow);
    }

    /**
     * The order of steps matters: setFolder must succeed before loadTours reads the folder,
     * loadAchievements needs the loaded tours, and computeTotalPoints needs the achievements.
     */
    public Path(Context context, int index) throws FolderNotFoundException {
        this.context = context;

        clientData = ClientData.getInstance(context);

        colorID = Utils.pathColorID(index);
        colorLightColorID = Utils.pathLightColorID(index);
        colorDarkColorID = Utils.pathDarkColorID(index);
        themeID = Utils.pathThemeID(index);
        navigationMapLayoutID = Utils.pathNavigationMapLayoutID(index);
        demoStartLocation = Utils.pathNavigationDemoStartLocation(index);

        this.index = index;

        tours = new ArrayList<TourWrapper>();
        // Throws FolderNotFoundException when no subfolder matches, and then nothing below runs.
        setFolder(Utils.pathFolderName(index));

        loadTours();
        loadAchievements();
        computeTotalPoints();
    }

    /**
     * Keeps folder order, but a tour whose build throws JSONException is skipped, so positions in
     * tours can differ from those in folder.getTours().
     */
    private void loadTours()
    {
        for (Tour t : folder.getTours())
        {
            try {
                tours.add(new TourWrapper.Builder(t).build());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the "pathAchievements" object from the first tour's details: a list of ids and one
     * point value for each payload type. Any exception here, such as missing keys or no tours, is
     * printed and stops the loop, so the remaining tours get no achievements from this method.
     */
    private void loadAchievements()
    {
        try {

            Tour mainTour = folder.getTours().get(0);

            JSONObject details = new JSONObject(mainTour.getDetails());
            JSONObject achievementsExtended = details.getJSONObject("pathAchievements");
            JSONArray achievementsIds = achievementsExtended.getJSONArray("achievementsIds");
            ArrayList<Integer> achievements = new ArrayList<Integer>();
            for (int i = 0; i < achievementsIds.length(); i++)
                achievements.add(achievementsIds.getInt(i));

            int audioPoints = achievementsExtended.getInt("audioPoints");
            int vrPoints = achievementsExtended.getInt("vrPoints");
            int arPoints = achievementsExtended.getInt("arPoints");
            int tipsPoints = achievementsExtended.getInt("tipsPoints");

            // Example: with ids [1, 2], vrPoints 10 and tipsPoints 5, a VR tour gets two
            // achievements worth 10 each, and each of its tips gets two achievements worth 5 each.
            for (TourWrapper tour : tours)
            {
                int points = 0;

                // Payloads other than VR, AR, PV and AUDIO keep 0 points, so such tours get an
                // empty achievement list.
                switch (tour.getPayload())
                {
                    case VR:
                        points = vrPoints;
                        break;

                    case AR:
                    case PV:
                        points = arPoints;
                        break;

                    case AUDIO:
                        points = audioPoints;
                        break;
                }

                List<Achievement> tourAchievements = new ArrayList<>();
                if (points != 0) {
                    for (int id : achievements)
                        tourAchievements.add(new Achievement(id, points));
                }

                // One list is built per tour and the same instance is given to all of that tour's
                // tips.
                List<Achievement> tipAchievements = new ArrayList<>();
                for (int id : achievements)
                    tipAchievements.add(new Achievement(id, tipsPoints));

                tour.setAchievements(tourAchievements);

                for (Tip tip : tour.getTips()) {
                    tip.setAchievements(tipAchievements);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Adds to the field without resetting it, so calling it a second time would double the total.
     * Example: a tour with two achievements worth 10 and three tips with two achievements worth 5
     * each gives 20 + 30 = 50.
     */
    private void computeTotalPoints()
    {

        for (TourWrapper tour : tours) {
            for (Achievement achievement : tour.getAchievements()) {
                totalPoints += achievement.getPoints();
            }

            for (Tip tip : tour.getTips()) {
                for (Achievement achievement : tip.getAchievements()) {
                    totalPoints += achievement.getPoints();
                }
            }
        }
    }

    /**
     * Recomputed on every call from storage data. A tour's achievements count when storage reports
     * the achievement unlocked for that tour's id, and a tip's achievements count when the tip
     * itself is unlocked.
     */
    public int getEarnedPoints() {

        int points = 0;
        for (TourWrapper tour : tours) {
            for (Achievement achievement : tour.getAchievements()) {
                if (IsonzoXRApplication.getStorageData().isAchievementUnlocked(tour.getId())) {
                    points += achievement.getPoints();
                }
            }

            for (Tip tip : tour.getTips()) {
                if (IsonzoXRApplication.getStorageData().isTipUnlocked(tip.getId())) {
                    for (Achievement achievement : tip.getAchievements()) {
                        points += achievement.getPoints();
                    }
                }
            }
        }

        return points;
    }

    /**
     * True once any tour is unlocked; an empty or null list gives false.
     */
    public boolean isStarted() {
        return tours != null && !tours.isEmpty() && tours.stream().anyMatch(x -> x.isUnlocked());
    }

    /**
     * START-type tours need not be unlocked, since isStartPOI also satisfies the match; an empty
     * list gives false.
     */
    public boolean isCompleted() {
        return tours != null && !tours.isEmpty() && tours.stream().allMatch(x -> x.isUnlocked() || x.isStartPOI());
    }

    /**
     * START tours are left out of both counts, and the result is truncated. Example: 3 unlocked
     * out of 7 gives (int) 42.85 = 42.
     */
    public int getUnlockPercentage() {

        float unlocked = 0;
        float total = 0;

        for (TourWrapper tour : tours) {

            if (tour.getPayload() != TourWrapper.TourType.START) {
                if (tour.isUnlocked()) {
                    unlocked++;
                }
                total++;
            }
        }
        // Returns 0 when there is nothing to count, which also avoids dividing by zero.
        if (total != 0 && unlocked != 0) {
            return (int) (unlocked / total * 100);
        }

        return 0;
    }

    /**
     * Makes unlocks contiguous by unlocking, in storage, every locked tour before the last
     * unlocked one. Example: with tours 0 and 3 unlocked, tours 1 and 2 get unlocked. Nothing
     * happens if the last unlocked tour is at index 0 or if no tour is unlocked.
     */
    public void NormalizeUnlocks() {

        if (tours == null || tours.isEmpty()) {
            return;
        }

        int lastUnlockedIndex = -1;
        for (int i = 0; i < tours.size(); i++) {
            TourWrapper tour = tours.get(i);
            if (tour.isUnlocked()) {
                lastUnlockedIndex = i;
            }
        }
        if (lastUnlockedIndex > 0) {
            for (int i = 0; i < lastUnlockedIndex; i++) {
                TourWrapper tour = tours.get(i);
                if (tour != null && !tour.isUnlocked()) {
                    IsonzoXRApplication.getStorageData().unlockTour(tour.getId());
                }
            }
        }
    }

    /**
     * Returns the first locked tour that is not a WAYPOINT. When every such tour is unlocked, it
     * falls back to the first tour.
     */
    public TourWrapper tourNextToUnlock() {

        if (tours == null || tours.isEmpty()) {
            return null;
        }

        return tours.stream()
                .filter(t -> t.isUnlocked() == false && t.getPayload() != TourWrapper.TourType.WAYPOINT)
                .findFirst()
                .orElse(tours.stream().findFirst().get());
    }

    /**
     * Distance in meters from Location.distanceTo; Double.MAX_VALUE stands for no target or no
     * position.
     */
    public double distanceToNextPOI(Location myLocation) {

        TourWrapper nextTour = tourNextToUnlock();
        if (nextTour == null || myLocation == null) {
           return Double.MAX_VALUE;
        }
        return nextTour.getLocation().distanceTo(myLocation);
    }

    /**
     * Returns the prefix of tours up to and including the next one to unlock. When that tour is
     * first in the list or not found, the prefix is stretched to the second tour. Example: with A,
     * B, C, D and next C, the result is [A, B, C]; with next A, it is [A, B]. An empty list gives
     * an empty result.
     */
    public ArrayList<TourWrapper> getStartingLocationTours() {

        ArrayList<TourWrapper> ret = new ArrayList<>();

        TourWrapper nextToUnlock = tourNextToUnlock();
        int nextIndex = getTourIndex(nextToUnlock);
        if (nextIndex <= 0 && tours.size() > 1) {
            nextToUnlock = tours.get(1);
        }
        for (TourWrapper t :
                tours) {
            ret.add(t);
            if (t == nextToUnlock) {
                break;
            }
        }
        return ret;
    }

    /**
     * Picks the nearest tour within distanceThreshold meters among the starting tours; because the
     * test is <=, a tie goes to the later tour. If that tour is already unlocked and the user
     * stands on the same side as the following tour, the following tour is returned instead, but
     * only when it is also in the starting list.
     */
    public TourWrapper getClosestStartingPoint(Location myLocation, double distanceThreshold) {

        ArrayList<TourWrapper> startingLocationTours = getStartingLocationTours();
        if (myLocation == null) {
            return null;
        }

        double minDistance = Double.MAX_VALUE;
        TourWrapper nearestTour = null;

        for (TourWrapper tour: startingLocationTours) {
            double distance = myLocation.distanceTo(tour.getLocation());
            if (distance <= distanceThreshold) {
                if (distance <= minDistance) {
                    minDistance = distance;
                    nearestTour = tour;
                }
            }
        }

        if (nearestTour != null && nearestTour.isUnlocked()) {

            try {
                // If the nearest tour is the last one, tours.get throws here, and the empty catch
                // keeps the nearest tour as the answer.
                int nearestIndex = getTourIndex(nearestTour) + 1;
                TourWrapper nextTour = tours.get(nearestIndex);

                float bearingA = nearestTour.getLocation().bearingTo(myLocation);
                float bearingB = nearestTour.getLocation().bearingTo(nextTour.getLocation());

                // The difference is brought into [-180, 180) before abs, so opposite bearings stay
                // 180 apart. Example: bearingA 30 and bearingB 60 give |(-30 + 540) % 360 - 180| =
                // 30 < 90, so the next tour is taken; 100 and -100 give 160, so it is not.
                if (Math.abs((bearingA - bearingB + 540) % 360 - 180) < 90) {

                    if (startingLocationTours.indexOf(nextTour) >= 0) {
                        nearestTour = nextTour;
                    }
                }
            } catch (Exception e) {
            }
        }

        return nearestTour;
    }

    /**
     * Unlike getClosestStartingPoint, this uses no distance threshold and skips WAYPOINT tours; a
     * tie goes to the later tour.
     */
    public TourWrapper getClosestTour(Location myLocation) {

        List<TourWrapper> allTours = getTours();
        if (myLocation == null) {
            return null;
        }

        double minDistance = Double.MAX_VALUE;
        TourWrapper nearestTour = null;

        for (TourWrapper tour: allTours) {
            double distance = myLocation.distanceTo(tour.getLocation());
            if (tour.getPayload() != TourWrapper.TourType.WAYPOINT) {
                if (distance <= minDistance) {
                    minDistance = distance;
                    nearestTour = tour;
                }
            }
        }

        return nearestTour;
    }

    /**
     * Matches by reference or by equal id; returns -1 for a null tour, an empty list or no match.
     */
    public int getTourIndex(TourWrapper tour) {
        if (tours != null && !tours.isEmpty() && tour != null) {
            for (int i = 0; i < tours.size(); i++) {

                TourWrapper t = tours.get(i);
                if (tour == t || Objects.equals(tour.getId(), t.getId())) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Counts every tour, START ones included, and truncates. Example: 2 completed out of 3 gives
     * 66.
     */
    public int getCompletionPercentage() {

        int completedTours = (int) getTours().stream().filter(TourWrapper::isCompleted).count();

        if (completedTours != 0) {
            return (int) ((float) completedTours / (float) getTours().size() * 100);
        }
        return 0;
    }



    /**
     * Picks the first subfolder whose title equals folderName exactly.
     */
    private void setFolder(String folderName) throws FolderNotFoundException {
        folder = null;
        List<Folder> subFolders = clientData.getMainFolder().getSubfolders();
        for (Folder f : subFolders) {
            if (f.getTitle().equals(folderName)) {
                folder = f;
                break;
            }
        }

        if (folder == null)
            throw new FolderNotFoundException();
    }

    /**
     * Index 0 maps to the second subfolder. An index that lands outside the list after the shift
     * throws, for example the last valid subfolder index passed as is.
     */
    private void setFolder(int folderIndex) throws FolderNotFoundException {
        folder = null;
        List<Folder> subFolders = clientData.getMainFolder().getSubfolders();

        // skip the first subfolder
        folderIndex++;
        if (folderIndex >= 0 && folderIndex < subFolders.size())
            folder = subFolders.get(folderIndex);

        if (folder == null)
            throw new FolderNotFoundException();
    }

    public int getPercentage() {
        return percentage;
    }

    /**
     * Because of the absolute value, the unset -1 reads as 1.
     */
    public int getEstimatedSize() {
        return Math.abs(estimatedSize);
    }

    public void setTourBlobCheckListener(TourBlobCheckListener tourBlobCheckListener) {
        this.tourBlobCheckListener = tourBlobCheckListener;
    }

    public void setTourBlobDownloadListener(TourBlobDownloadListener tourBlobDownloadListener) {
        this.tourBlobDownloadListener = tourBlobDownloadListener;
    }

    /**
     * For every tour in the folder, recursively deletes the contents of its directory except
     * entries named after that tour's thumbnail id. The directories themselves stay, and the flags
     * are then reset so the path reads as not downloaded.
     */
    public void deletePath(Context context)
    {
        ClientData clientData = ClientData.getInstance(context);
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();
        FileUtils fileUtils;
        try {
            fileUtils = new FileUtils(context, dataDirectoryName, commonId);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            e.printStackTrace();
            return;
        }

        for (Tour t : folder.getAllTours()) {
            File tDir = fileUtils.getTourDirectory(t.getId());
            if (tDir.isDirectory())
            {
                File[] tFiles = tDir.listFiles();
                if (tFiles != null)
                {
                    for (File tFile : tFiles) {
                        if (!tFile.getName().equals(t.getThumbnailId()))
                            delete(tFile, t.getThumbnailId());
                    }
                }
            }
        }

        percentage = 0;
        downloaded = false;
        downloading = false;
        failed = false;
    }

    /**
     * Asks for a full recursive check that uses low-resolution video and cubemaps when available.
     * The answer arrives through onBlobDataReady or onBlobDataUpdateNeeded; if the data directory
     * is missing, the exception is printed and no callback comes.
     */
    public void checkDownloadedData()
    {
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.thumbnailsOnly = false;
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        options.videoDownloadPolicy = BlobOperationsCollector.VideoDownloadPolicy.LOW_RESOLUTION;
        options.cubemapIfAvailable = true;
        try {
            FileUtils fileUtils = new FileUtils(context, dataDirectoryName, commonId);
            BlobOperationsCollector.checkAndRetrieveMultimediaData(fileUtils, folder, options, this);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBlobDataReady() {
        blobOperations = null;
        downloaded = true;
        if (tourBlobCheckListener != null) {
            tourBlobCheckListener.OnBlobDataChecked(false);
        }
    }

    /**
     * Stores the operations for a later download and reports needsUpdate true to the check
     * listener.
     */
    @Override
    public void onBlobDataUpdateNeeded(Collection<BlobOperation> blobOperations) {
        downloaded = false;
        this.blobOperations = blobOperations;

        setEstimatedSize(blobOperations);

        if (tourBlobCheckListener != null) {
            tourBlobCheckListener.OnBlobDataChecked(true);
        }
    }

    /**
     * Integer division truncates. Example: 5,500,000 bytes give 5 MB, and anything under 1 MB
     * gives 0.
     */
    private void setEstimatedSize(Collection<BlobOperation> blobOperations) {
        Iterator<BlobOperation> iterator = blobOperations.iterator();
        long totalBytes = 0;
        while (iterator.hasNext()) {
            BlobOperation value = iterator.next();
            totalBytes += value.getEstimatedSize();
        }
        // size in megabytes
        estimatedSize = (int) (totalBytes / 1024 / 1024);
    }

    /**
     * Passes on the operations stored by the last check, so checkDownloadedData has to have run
     * before this.
     */
    public void download()
    {
        downloading = true;
        failed = false;

        clientData = ClientData.getInstance(context);
        clientData.addBlobOperations(blobOperations);

        startBlobSync();
    }

    private void startBlobSync()
    {
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();
        // The receiver is registered before the service starts, so broadcasts sent early are not
        // missed.
        registerBlobReceiver();
        UnityIntentServiceFactory.startActionBlobSync(context, ISBlobDownloader.class, dataDirectoryName,
                commonId, folder.getTitle());
    }

    private void registerBlobReceiver()
    {
        blobBroadcastReceiver = UnityIntentServiceFactory.extendedBlobSyncBR(this);
        LocalBroadcastManager.getInstance(context).registerReceiver(blobBroadcastReceiver, UnityIntentServiceFactory.extendedBlobSyncIF());
    }

    /**
     * Can be called more than once: an IllegalArgumentException for a receiver that is already
     * gone is logged and ignored, and the field is cleared either way.
     */
    public void unregisterBlobReceiver()
    {
        try {
            if (blobBroadcastReceiver != null)
                LocalBroadcastManager.getInstance(context).unregisterReceiver(blobBroadcastReceiver);
        } catch (IllegalArgumentException e) {
            Log.d("TourManager:", "empty catch: receiver has already unregistered");
        }
        blobBroadcastReceiver = null;
    }

    /**
     * Broadcasts for other folders are ignored, because several paths can have receivers
     * registered at the same time.
     */
    @Override
    public void IBlobSync_OnSuccess(String folderName) {

        if (!folderName.equals(folder.getTitle()))
            return;

        unregisterBlobReceiver();

        downloading = false;
        percentage = 0;
        downloaded = true;
        tourBlobDownloadListener.onBlobDownloadFinished(true);
    }

    @Override
    public void IBlobSync_OnPartialFailure(String message, BlobOperationType operationType, String folderName) {

    }

    /**
     * Only reacts to updates whose type matches the progress string. The listener is told only
     * when the whole-number percentage is above 0 and differs from the last one. Example: 250 of
     * 1000 gives 25.
     */
    @Override
    public void IBlobSync_OnUpdate(String type, long progress, long maxProgress, String folderName) {

        if (!folderName.equals(folder.getTitle()))
            return;

        if (type.equals(context.getString(R.string.blobsync_progress))) {
            int newPct = (int) (((float) progress / (float) maxProgress) * 100);
            if (newPct > 0 && newPct != percentage) {
                percentage = newPct;
                tourBlobDownloadListener.onBlobDownloadUpdate(percentage);
            }
        }
    }

    @Override
    public void IBlobSync_OnUpdateFile(String s, String s1, long l, long l1, String s2) {

    }

    @Override
    public void IExtendedBlobSync_OnFileIndex(Bundle bundle, String s) {

    }

    @Override
    public void IExtendedBlobSync_OnFileDownloadCompleted(String s, String s1) {

    }

    /**
     * Marks the path as failed and not downloaded. Any exception thrown by the listener is
     * swallowed after the receiver has been removed.
     */
    @Override
    public void IBlobSync_OnFailure(String message, String folderName) {

        if (!folderName.equals(folder.getTitle()))
            return;

        Log.d("Path Download", message);
        downloading = false;
        percentage = 0;
        downloaded = false;
        failed = true;

        unregisterBlobReceiver();
        try {
            tourBlobDownloadListener.onBlobDownloadFinished(false);
        } catch (Exception ignored) { }
    }

    /**
     * Stops the service for this folder, removes the pending operations from ClientData, and then
     * deleteRoute removes files already written.
     */
    public void stopDownload()
    {
        ClientData clientData = ClientData.getInstance(context);
        UnityIntentServiceFactory.stopActionBlobSync(context, ISBlobDownloader.class, folder.getTitle());
        unregisterBlobReceiver();
        SupportClientData.removeBlobOperations(clientData, blobOperations);
        blobOperations = null;

        deleteRoute();
    }

    /**
     * Works on the parent of the first tour's directory, so it deletes every sibling entry there
     * except those named after the first tour's thumbnail id.
     */
    public void deleteRoute()
    {
        ClientData clientData = ClientData.getInstance(context);
        String dataDirectoryName = clientData.getDataDirectoryName();
        String commonId = clientData.getCommonId();
        try {
            Tour mainTour = folder.getTours().get(0);

            FileUtils fileUtils = new FileUtils(context, dataDirectoryName, commonId);
            File tDir = fileUtils.getTourDirectory(mainTour.getId());
            tDir = tDir.getParentFile();
            if (tDir.isDirectory())
            {
                File[] tFiles = tDir.listFiles();
                if (tFiles != null)
                {
                    for (File tFile : tFiles) {
                        if (!tFile.getName().equals(mainTour.getThumbnailId()))
                            delete(tFile, mainTour.getThumbnailId());
                    }
                }
            }
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works depth first, so a directory's children are removed before the directory itself is
     * deleted. Entries named exception are kept at every level, and a directory still holding one
     * is left in place because File.delete does not remove non-empty directories.
     */
    private void delete(File f, String exception)
    {
        File[] files = f.listFiles();
        if (files != null)
        {
            for (File c : files)
                delete(c, exception);
        }
        if (!f.getName().equals(exception))
            f.delete();
    }

    /**
     * needsUpdate is true when the check found blob operations still to run.
     */
    public interface TourBlobCheckListener
    {
        void OnBlobDataChecked(boolean needsUpdate);
    }

    public interface TourBlobDownloadListener
    {
        void onBlobDownloadFinished(boolean success);
        void onBlobDownloadUpdate(int percentage);
    }
}
