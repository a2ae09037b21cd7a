/*
 * A tour entry backed by one audio file. loadAudioData builds the file's path under the sync base
 * directory from the tour id and audioId, reads the track's duration from the file's metadata, and
 * resets progress. Until it runs, the duration is -1 and both path strings are empty. Progress and
 * the last playback position are stored here so playback state stays with the tour.
 */
package it.ikon.isonzoxr.models;

import android.content.Context;
import android.location.Location;
import android.media.MediaMetadataRetriever;

import it.ikon.isonzoxr.IsonzoXRApplication;

import java.io.File;
import java.io.IOException;
import java.util.List;

import world.juicy.virtours.sync.utils.FileUtils;

public class AudioTourWrapper extends TourWrapper {

    private String audioId;

    private long durationMs;
    /**
     * Transient, so these fields are left out of Java serialization and must be rebuilt by calling
     * loadAudioData.
     */
    private transient String folder;
    private transient String filePath;
    private float progress;
    private int lastMs;

    public AudioTourWrapper(String id, String name, String description, Location location, String payload, List<Achievement> achievements, String audioOnReached, String audioTranscript, List<Tip> tips, String audioId) {
        super(id, name, description, location, payload, achievements, audioOnReached, audioTranscript, tips);
        this.audioId = audioId;
        durationMs = -1;
        folder = "";
        filePath = "";
        progress = 0.0f;
        lastMs = 0;
    }

    public void loadAudioData() throws IOException {
        // Prepare MediaMetadataRetriever
        Context context = IsonzoXRApplication.getAppContext();
        String rootDirectory = null;
        try {
            rootDirectory = FileUtils.getBaseDirectoryPath(context);
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {

        }
        folder = "group_0" + File.separator + "tours" + File.separator + getId() + File.separator;
        // Example: with base directory "/r", tour id "t1" and audioId "a.mp3", the result is
        // "/r/group_0/tours/t1//a.mp3".
        filePath = rootDirectory + File.separator + folder + File.separator + audioId;

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An unreadable file or a missing duration key ends the method with an exception. The
            // finally block releases the retriever in both the normal and the exceptional case.
            retriever.setDataSource(this.filePath);
            this.durationMs = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            retriever.release();
        }
        // Reset on each load, so reloading starts progress from zero. lastMs is left as it was.
        progress = 0.0f;
    }

    public String getFolder() { return folder; }

    public String getFilePath() { return filePath; }

    public long getDurationMs() {
        return durationMs;
    }

    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }

    public int getLastMs() { return lastMs; }
    public void setLastMs(int lastMs) { this.lastMs = lastMs; }

    public String getAudioId() { return audioId; }
}
