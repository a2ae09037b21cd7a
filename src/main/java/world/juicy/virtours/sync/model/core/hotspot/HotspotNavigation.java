/*
 * Hotspot variant whose only extra field is panoramaNavigationId, a string id. The long
 * constructor leaves it null. The copy constructor keeps it only when the source already reports
 * the navigation type. It is parceled with writeValue after the base fields, so a null id survives
 * the round trip, and either the own CREATOR or Hotspot.CREATOR can rebuild the object.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotNavigation extends Hotspot implements Parcelable {

    private String panoramaNavigationId;

    // ctors
    public HotspotNavigation(String id, float x, float y, float z, PopupSize popupSize, boolean autoshow, String jsonData, boolean titleVisible, String titleColor, String startImageId, int startImageSize, String endImageId, int endImageSize) {
        super(id, x, y, z, popupSize, autoshow, jsonData, titleVisible, titleColor, startImageId, startImageSize, endImageId, endImageSize);
    }

    public HotspotNavigation(Hotspot _other) {
        super(_other);
        // The type check guards the cast to HotspotNavigation; converting any other hotspot leaves
        // panoramaNavigationId null.
        if (_other.getType() == HotspotType.HotspotTypeNavigation) {
            HotspotNavigation hn = (HotspotNavigation) _other;
            this.panoramaNavigationId = hn.getPanoramaNavigationId();
        } else {
            this.panoramaNavigationId = null;
        }
    }

    /**
     * Reads the base fields through super(in), then the id through readValue, which matches
     * writeValue in writeToParcel and lets null pass through.
     */
    HotspotNavigation(Parcel in) {
        super(in);
        this.panoramaNavigationId = (String) in.readValue(String.class.getClassLoader());
    }

    // accessors
    public String getPanoramaNavigationId() {
        return panoramaNavigationId;
    }

    public HotspotType getType() {
        return HotspotType.HotspotTypeNavigation;
    }

    // modificators
    public void setPanoramaNavigationId(String _panoramaNavigationId) {
        this.panoramaNavigationId = _panoramaNavigationId;
    }

    // util
    public String toString() {
        // Shows id, coordinates, popup size, type and panoramaNavigationId, but no other base
        // fields.
        return "HotspotNavigation{" +
                "id='"          + id        + '\'' +
                ", direction="  + " {x:" + x +
                ", y:"          + y         +
                ", z:"          + z         + "}" +
                ", popupsize='" + this.popupSize +  '\'' +
                ", hotspotType='" + this.getType().toString() + "'" +
                ", panoramaNavigationId='" + panoramaNavigationId +  "'" +
                '}';
    }

    /** Parcelable stuff **/
    public static final Parcelable.Creator<HotspotNavigation> CREATOR = new Parcelable.Creator<HotspotNavigation>() {

        @Override
        public HotspotNavigation createFromParcel(Parcel in) {
            // The tag is read and checked here; a parcel of any other hotspot type is reported and
            // yields null.
            int type = in.readInt();

            if (HotspotType.fromInt(type) != HotspotType.HotspotTypeNavigation) {
                // this is bad
                RuntimeExceptionHandler.Instance().mThrow("HotspotNavigation::createFromParcel: creator call on wrong Hotspot Type (" + type + ")");
                return null;
            }

            return new HotspotNavigation(in);
        }

        @Override
        public HotspotNavigation[] newArray(int size) {
            return new HotspotNavigation[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields with their leading tag have to be written before the id, because the
        // Parcel constructor reads the id last.
        super.writeToParcel(out, flags);
        out.writeValue(panoramaNavigationId);
    }
}
