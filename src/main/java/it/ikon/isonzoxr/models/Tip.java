/*
 * Models a single point-of-interest tip: a name, title, text, an optional thematic area, an
 * optional location and an image reference. A tip is either built empty and filled through
 * setters, or built from a hotspot whose caption is a JSON object with name, title, text, coords
 * and an optional areetematiche. loadTipData must run before getImagePath gives a local file path;
 * until then it returns an empty string. getArea turns the free-text area into the Area enum, and
 * distanceTo measures from the tip's location.
 */
package it.ikon.isonzoxr.models;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import it.ikon.isonzoxr.IsonzoXRApplication;

import java.io.File;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;
import world.juicy.virtours.sync.utils.FileUtils;
import world.juicy.virtours.unityplugin.config.UrlConfiguration;

public class Tip {

    /**
     * Constants use underscores where the stored area strings use hyphens. getArea does the
     * mapping, giving other for unmatched text and unknown for an empty string.
     */
    public enum Area {
        ospitalita,
        enogastronomia,
        grande_guerra,
        arte_cultura,
        storia_tradizioni,
        natura,
        borghi_dimore_storiche,
        biografie,
        cambiamenti_climatici,
        flora_fauna,
        other,
        unknown
    }

    /**
     * Starts as a random UUID, so a tip built without a hotspot still has a distinct id. The
     * hotspot constructor replaces it with the hotspot id.
     */
    protected String id = UUID.randomUUID().toString();
    protected String tourId;
    protected String name;
    protected String areetematiche;
    protected Location location;
    protected String title;
    protected String text;
    protected String imageUrl;
    protected String imagePath;
    protected String imageId;
    protected List<Achievement> achievements;

    /**
     * Sets imagePath and areetematiche to empty strings, so getImagePath and getArea have a
     * non-null value before any data is loaded.
     */
    public Tip(String tourId){
        this.tourId = tourId;
        imagePath = "";
        areetematiche = "";
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    /**
     * With a null image, only the tourId is set. getString and getJSONArray throw JSONException
     * when name, title, text or coords is missing, so a caption without any of them aborts
     * construction.
     */
    public Tip(HotspotTextImage image, String tourId) throws JSONException {
        this(tourId);
        if (image != null) {
            this.id = image.getId();
            this.imageId = image.getImageId();
            JSONObject caption = new JSONObject(image.getCaption());
            this.name = caption.getString("name");
            this.title = caption.getString("title");
            this.text = caption.getString("text");
            if (caption.has("areetematiche"))
                this.areetematiche = caption.getString("areetematiche");
            JSONArray coords = caption.getJSONArray("coords");
            // coords is read as latitude at index 0 and longitude at index 1. An array of any
            // other length leaves location null.
            if (coords.length() == 2) {
                this.location = new Location("");
                this.location.setLatitude(coords.getDouble(0));
                this.location.setLongitude(coords.getDouble(1));
            }
            // The base comes from the system property when it is set, otherwise from the built-in
            // default. It is followed by tours, the tour id and the image id.
            this.imageUrl = System.getProperty(UrlConfiguration.BASE_URL_PROPERTY, "https://virtoursprodstorage.blob.core.windows.net") + "/tours/" + tourId + "/" + image.getImageId();
        }
    }

    /**
     * Builds the local image path under the app's base directory, in group_0/tours/<tourId>/,
     * followed by the image id. If the base directory can't be found, it only logs, and imagePath
     * keeps its previous value.
     */
    public void loadTipData() {
        Context mContext = IsonzoXRApplication.getAppContext();
        try {
            String rootDirectory = FileUtils.getBaseDirectoryPath(mContext);
            String subFolders;
            subFolders = "group_0" + File.separator + "tours"
                    + File.separator + tourId + File.separator;
            this.imagePath = rootDirectory + File.separator + subFolders
                    + File.separator + imageId;
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.d("Tip", e.getMessage());
        }
    }


    public String getId() {
        return id;
    }

    public String getImagePath() {
        return imagePath;
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location;
    }

    public List<Achievement> getAchievements() {
        return achievements;
    }

    public void setAchievements(List<Achievement> achievements) {
        this.achievements = achievements;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    /**
     * Location must already be set, either from coords or setLocation. Otherwise getLocation
     * returns null.
     */
    public float distanceTo(android.location.Location location){
        return getLocation().distanceTo(location);
    }

    /**
     * For example, grande-guerra gives grande_guerra and an empty string gives unknown. Any text
     * not listed, including a listed name in different case, gives other.
     */
    public Area getArea(){
        if (areetematiche.isEmpty()) {
            return Area.unknown;
        } else {
            switch (areetematiche) {
                case "ospitalita":
                    return Area.ospitalita;
                case "enogastronomia":
                    return Area.enogastronomia;
                case "grande-guerra":
                    return Area.grande_guerra;
                case "arte-cultura":
                    return Area.arte_cultura;
                case "storia-tradizioni":
                    return Area.storia_tradizioni;
                case "natura":
                    return Area.natura;
                case "borghi-dimore-storiche":
                    return Area.borghi_dimore_storiche;
                case "biografie":
                    return Area.biografie;
                case "cambiamenti-climatici":
                    return Area.cambiamenti_climatici;
                case "flora-fauna":
                    return Area.flora_fauna;
                default:
                    return Area.other;
            }
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
