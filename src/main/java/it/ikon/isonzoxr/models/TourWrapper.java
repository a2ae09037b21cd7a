/*
 * Wraps one tour point parsed from a synced Tour. The tour's details JSON supplies the name,
 * description, coordinates, payload type and audio fields, and its _data panorama supplies the
 * tips. Builder does all the parsing and chooses between this class and AudioTourWrapper. The raw
 * payload string drives the type queries, and each query matches its own set of exact strings.
 * Unlocked and completed state is not stored here; it is read from the application's storage data
 * by id on each call.
 */
package it.ikon.isonzoxr.models;

import android.location.Location;

import it.ikon.isonzoxr.IsonzoXRApplication;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.virtours.sync.model.core.Panorama;
import world.juicy.virtours.sync.model.core.hotspot.Hotspot;
import world.juicy.virtours.sync.model.core.hotspot.HotspotAudio;
import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;
import world.juicy.virtours.sync.model.core.tour.Tour;

public class TourWrapper {

    private String id;
    private String name;
    private String description;
    /**
     * Transient, as is audioOnReached, so Java serialization and Gson's default settings skip it.
     */
    private transient Location location;
    private String payload;
    private List<Achievement> achievements;
    private List<Tip> tips;

    private transient String audioOnReached;
    private String audioTranscript;

    public enum TourType {
        START, AUDIO, VR, AR, PV, TIP, WAYPOINT
    }

    public TourWrapper(String id, String name, String description,
                       Location location, String payload,
                       List<Achievement> achievements, String audioOnReached,
                       String audioTranscript, List<Tip> tips) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.location = location;
        this.payload = payload;
        this.achievements = achievements;
        this.audioOnReached = audioOnReached;
        this.audioTranscript = audioTranscript;
        this.tips = tips;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public Location getLocation() {
        return location;
    }

    /**
     * Matching is exact and case-sensitive. Video and PVTip both give PV, while Waypoint or any
     * unlisted or differently cased string gives WAYPOINT.
     */
    public TourType getPayload() {
        switch (payload) {
            case "VR":
                return TourType.VR;
            case "Audio":
                return TourType.AUDIO;
            case "Start":
                return TourType.START;
            case "Tip":
                return TourType.TIP;
            case "AR":
                return TourType.AR;
            case "PV":
            case "Video":
            case "PVTip":
                return TourType.PV;
            default:
                return TourType.WAYPOINT;
        }
    }

    public String getJsonPayload(){
        return payload;
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public String getAudioOnReached() {
        return audioOnReached;
    }

    public String getAudioTranscript() {
        return audioTranscript;
    }

    public List<Tip> getTips() {
        return tips;
    }

    /**
     * Queries the application storage on every call, so the result follows changes made elsewhere
     * without refreshing this object.
     */
    public boolean isUnlocked() {
        return IsonzoXRApplication.getStorageData().isTourUnlocked(id);
    }

    public boolean isManualUnlocked(){
        return IsonzoXRApplication.getStorageData().isTourManualUnlocked(id);
    }

    public boolean isCompleted() {
        return IsonzoXRApplication.getStorageData().isTourCompleted(id);
    }

    /**
     * Unlike getPayload, this does not count PVTip.
     */
    public boolean isVideoPOI() {
        switch (payload) {
            case "VR":
            case "AR":
            case "PV":
            case "Video":
                return true;
        }
        return false;
    }

    public boolean isAudioPOI() {
        switch (payload) {
            case "Audio":
                return true;
        }
        return false;
    }

    public boolean isWayPoint() {
        switch (payload) {
            case "Waypoint":
                return true;
        }
        return false;
    }

    public boolean isMediaPOI() {
        return isAudioPOI() || isVideoPOI();
    }

    /**
     * The only payload check that ignores case.
     */
    public boolean isStartPOI() {
        return payload.equalsIgnoreCase("Start");
    }

    /**
     * The result is in meters. It needs location to be set, which happens only when the details
     * had a two-element coords.
     */
    public float distanceTo(Location location){
        return this.location.distanceTo(location);
    }

    /**
     * Parses the Tour in its constructor, so a JSONException from a missing key surfaces at
     * construction. Achievements are never set here and stay null until setAchievements is called
     * on the built wrapper.
     */
    public static class Builder {
        private String id;
        private String name;
        private String description;
        private Location location;
        private String payload;
        private List<Achievement> achievements;
        private String audioOnReached;
        private String audioTranscript;
        private List<Tip> tips;
        private String audioId;

        public Builder(Tour tour) throws JSONException {
            parseJson(tour);
        }

        /**
         * name, description, coords, payload and audioOnReached are required keys; getString
         * throws JSONException if any is missing. payload must be set before parseTips runs,
         * because parseTips reads it.
         */
        private void parseJson(Tour tour) throws JSONException {
            tips = new ArrayList<>();

            id = tour.getId();
            JSONObject jobj = new JSONObject(tour.getDetails());
            name = jobj.getString("name");
            description = jobj.getString("description");
            JSONArray coords = jobj.getJSONArray("coords");
            // coords is read as longitude at index 0 and latitude at index 1. Any other length
            // leaves location null.
            if (coords.length() == 2) {
                location = new Location("");
                location.setLatitude(coords.getDouble(1));
                location.setLongitude(coords.getDouble(0));
            }
            payload = jobj.getString("payload");

            this.audioOnReached = jobj.getString("audioOnReached");
            // audioTranscript may be missing
            if (jobj.has("audioTranscript")) {
                this.audioTranscript = jobj.getString("audioTranscript");
            } else {
                this.audioTranscript = "";
            }

            parseTips(tour);
        }

        /**
         * Each hotspot is tried as both types by casting, and a caught ClassCastException marks it
         * as the other type. The first catch also swallows a JSONException from the Tip
         * constructor, so a hotspot with a malformed caption is dropped. Hotspots whose title
         * starts with an underscore are not made into tips. For Audio or Start payloads, an audio
         * hotspot with the _audio title prefix sets audioId, and a later match overwrites an
         * earlier one.
         */
        private void parseTips(Tour tour) {
            for (Panorama pan : tour.getPanoramas()) {
                if (pan.getName().equals("_data")) {
                    for (Hotspot spot : pan.getHotspots()) {
                        try {
                            if (!((HotspotTextImage) spot).getTitle().startsWith("_"))
                                tips.add(new Tip(((HotspotTextImage) spot), tour.getId()));
                        } catch (Exception e) {
                            // Not HotspotTextImage
                        }
                        try {
                            if ((payload.equals("Audio") || payload.equals("Start")) && ((HotspotAudio) spot).getTitle().startsWith("_audio")) {
                                // Data Audio
                                this.audioId = ((HotspotAudio) spot).getAudioId();
                            }
                        } catch (Exception e) {
                            // Not HotspotAudio
                        }
                    }

                    // Only the first "_data" panorama is read
                    break;
                }
            }
        }

        /**
         * For example, payload Start with an _audio hotspot gives an AudioTourWrapper carrying
         * that audio id. Payload Audio without such a hotspot still gives an AudioTourWrapper,
         * with a null audioId.
         */
        public TourWrapper build() {
            if (payload.equals("Audio") || audioId != null) {
                return new AudioTourWrapper(id, name, description,
                        location, payload, achievements, audioOnReached, audioTranscript, tips, audioId);
            } else {
                return new TourWrapper(id, name, description,
                        location, payload, achievements, audioOnReached, audioTranscript, tips);
            }
        }
    }

    @Override
    public String toString() {
        // Formats as the name, three spaces, then the payload in brackets, such as Castle   [VR].
        return String.format("%s   [%s]", name, payload);
    }
}
