/*
 * Hotspot variant with no fields of its own. It differs from the base class only in the type it
 * reports, HotspotTypeStartPoint, which is the tag written to parcels and the case Hotspot.CREATOR
 * uses to rebuild it. All three constructors simply defer to Hotspot.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotStartPoint extends Hotspot implements Parcelable {

    // ctors
    public HotspotStartPoint(String id, float x, float y, float z, PopupSize popupSize, boolean autoshow, String jsonData, boolean titleVisible, String titleColor, String startImageId, int startImageSize, String endImageId, int endImageSize) {
        super(id, x, y, z, popupSize, autoshow, jsonData, titleVisible, titleColor, startImageId, startImageSize, endImageId, endImageSize);
    }

    /**
     * Accepts a hotspot of any type, since only base fields exist to copy.
     */
    public HotspotStartPoint(Hotspot _other) {
        super(_other);
    }

    HotspotStartPoint(Parcel in) {
        super(in);
    }

    // accessors
    public HotspotType getType() {
        return HotspotType.HotspotTypeStartPoint;
    }

    // util
    public String toString() {
        // Shows only id, coordinates, popup size and type.
        return "HotspotStartPoint{" +
                "id='"          + id        + '\'' +
                ", direction="  + " {x:" + x +
                ", y:"          + y         +
                ", z:"          + z         + "}" +
                ", popupsize='" + this.popupSize +  '\'' +
                ", hotspotType='" + this.getType().toString() + "'" +
                '}';
    }

    /** Parcelable stuff **/
    public static final Parcelable.Creator<HotspotStartPoint> CREATOR = new Parcelable.Creator<HotspotStartPoint>() {

        @Override
        public HotspotStartPoint createFromParcel(Parcel in) {
            int type = in.readInt();

            // Even with no extra fields, the tag is checked, so a parcel from another hotspot type
            // is reported and returns null.
            if (HotspotType.fromInt(type) != HotspotType.HotspotTypeStartPoint) {
                // this is bad
                RuntimeExceptionHandler.Instance().mThrow("HotspotStartPoint::createFromParcel: creator call on wrong Hotspot Type (" + type + ")");
                return null;
            }

            return new HotspotStartPoint(in);
        }

        @Override
        public HotspotStartPoint[] newArray(int size) {
            return new HotspotStartPoint[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Only the base fields are written, so apart from the type tag the layout equals that of a
        // plain Hotspot.
        super.writeToParcel(out, flags);
    }
}
