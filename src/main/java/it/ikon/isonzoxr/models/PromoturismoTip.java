/*
 * A Tip whose image comes from a URL stored under the JSON key "imageurl" rather than from an
 * image id, which both constructors clear to empty. Its location is built lazily from a latitude
 * and longitude pair.
 */
package it.ikon.isonzoxr.models;

import android.location.Location;

import com.google.gson.annotations.SerializedName;

import org.json.JSONException;

import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;

public class PromoturismoTip extends Tip {

    /**
     * Latitude at index 0 and longitude at index 1, as getLocation reads them.
     */
    private Double[] coords;

    public String getUrl() {
        return url;
    }

    private String url;

    @Override
    public String getImageUrl() {
        return promoturismoImageUrl;
    }

    @SerializedName("imageurl")
    private String promoturismoImageUrl;

    public PromoturismoTip(String id) {
        super(id);
        imageId = "";
    }

    public PromoturismoTip(HotspotTextImage hti, String id) throws JSONException {
        super(hti, id);
        imageId = "";
    }

    /**
     * Built from coords into the tip's location on the first call, unless one is set; null while
     * both are absent.
     */
    @Override
    public Location getLocation() {
        if (location == null && coords != null) {
            location = new Location("");
            location.setLatitude(coords[0]);
            location.setLongitude(coords[1]);
        }
        return location;
    }
}
