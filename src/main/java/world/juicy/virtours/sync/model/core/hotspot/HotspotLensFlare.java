/*
 * Hotspot variant that carries a single float intensity beside the base fields. Intensity is 0.0f
 * unless set, and the copy constructor keeps it only from a source that already reports the
 * lens-flare type. It is written as one float after the base fields, and that float is read back
 * last.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotLensFlare extends Hotspot implements Parcelable {

    private float intensity;

    // ctors
    public HotspotLensFlare(String id, float x, float y, float z, PopupSize popupSize, boolean autoshow, String jsonData, boolean titleVisible, String titleColor, String startImageId, int startImageSize, String endImageId, int endImageSize) {
        super(id, x, y, z, popupSize, autoshow, jsonData, titleVisible, titleColor, startImageId, startImageSize, endImageId, endImageSize);
    }

    public HotspotLensFlare(Hotspot _other) {
        super(_other);
        // The type check guards the cast to HotspotLensFlare; any other source resets intensity to
        // 0.0f.
        if (_other.getType() == HotspotType.HotspotTypeLensFlare) {
            HotspotLensFlare hlf = (HotspotLensFlare) _other;
            this.intensity = hlf.getIntensity();
        } else {
            this.intensity = 0.0f;
        }
    }

    /**
     * Runs after a creator has consumed the tag; intensity is the last value read, matching its
     * position in writeToParcel.
     */
    HotspotLensFlare(Parcel in) {
        super(in);
        this.intensity = in.readFloat();
    }

    // accessors
    public float getIntensity() {
        return intensity;
    }

    public HotspotType getType() {
        return HotspotType.HotspotTypeLensFlare;
    }

    // modificators
    public void setIntensity(float _intensity) {
        this.intensity = _intensity;
    }

    // util
    public String toString() {
        // Shows id, coordinates, popup size, type and intensity only.
        return "HotspotLensFlare{" +
                "id='"          + id        + '\'' +
                ", direction="  + " {x:" + x +
                ", y:"          + y         +
                ", z:"          + z         + "}" +
                ", popupsize='" + this.popupSize +  '\'' +
                ", hotspotType='" + this.getType().toString() + "'" +
                ", intensity=" + intensity +
                '}';
    }

    /** Parcelable stuff **/
    public static final Parcelable.Creator<HotspotLensFlare> CREATOR = new Parcelable.Creator<HotspotLensFlare>() {

        @Override
        public HotspotLensFlare createFromParcel(Parcel in) {
            // Checks the tag before building; a mismatched type is reported and returns null.
            int type = in.readInt();

            if (HotspotType.fromInt(type) != HotspotType.HotspotTypeLensFlare) {
                // this is bad
                RuntimeExceptionHandler.Instance().mThrow("HotspotLensFlare::createFromParcel: creator call on wrong Hotspot Type (" + type + ")");
                return null;
            }

            return new HotspotLensFlare(in);
        }

        @Override
        public HotspotLensFlare[] newArray(int size) {
            return new HotspotLensFlare[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Base fields first, then the float, the same order the Parcel constructor reads.
        super.writeToParcel(out, flags);
        out.writeFloat(intensity);
    }
}
