/*
 * Holds a text hotspot that adds a title and a details string to the position, popup and image
 * data kept by Hotspot. An instance can be built from explicit values, copied from another
 * Hotspot, or rebuilt from a Parcel. writeToParcel appends title and details after the Hotspot
 * part, and the Parcel constructor reads them back in the same order. CREATOR first reads an int
 * type code and builds a HotspotText only when that code maps to HotspotTypeText.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotText extends Hotspot implements Parcelable {
    /* --- Instance Members --- */
    private String mDetails;
    private String mTitle;

    public HotspotText(String aId, float aX, float aY, float aZ, PopupSize aPopupSize,
                       boolean aAutoshow, String aJsonData, boolean aTitleVisible,
                       String aTitleColor, String aStartImageId,
                       int aStartImageSize, String aEndImageId, int aEndImageSize) {
        super(aId, aX, aY, aZ, aPopupSize, aAutoshow, aJsonData, aTitleVisible, aTitleColor,
                aStartImageId, aStartImageSize, aEndImageId, aEndImageSize);
    }

    public HotspotText(Hotspot aHotspot) {
        super(aHotspot);
        // Only a source whose getType() is HotspotTypeText has a title and details to copy. For
        // any other source the shared Hotspot data is kept and both texts start as null, so
        // converting a video hotspot here carries none of its video fields.
        if (aHotspot.getType() == HotspotType.HotspotTypeText) {
            final HotspotText hotspot = (HotspotText) aHotspot;
            mTitle = hotspot.getTitle();
            mDetails = hotspot.getDetails();
        } else {
            mTitle = null;
            mDetails = null;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDetails() {
        return mDetails;
    }

    @Override
    public HotspotType getType() {
        return HotspotType.HotspotTypeText;
    }

    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }

    public void setDetails(String aDetails) {
        mDetails = aDetails;
    }

    @Override
    public String toString() {
        return "HotspotText{" +
                "id='" + id + '\'' +
                ", direction= {" + "x:" + x +
                ", y:" + y +
                ", z:" + z + "}" +
                ", popupsize='" + popupSize + '\'' +
                ", hotspotType='" + getType().toString() + '\'' +
                ", title='" + mTitle + '\'' +
                ", details='" + mDetails + '\'' +
                '}';
    }

    /* --- Parcelable --- */
    HotspotText(Parcel in) {
        super(in);
        // Must mirror writeToParcel after the Hotspot part: title, then details. readValue gives
        // back null where writeValue stored a null, so unset texts survive the round trip.
        mTitle = (String) in.readValue(String.class.getClassLoader());
        mDetails = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeValue(mTitle);
        dest.writeValue(mDetails);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HotspotText> CREATOR =
        new Parcelable.Creator<HotspotText>() {
            @Override
            public HotspotText createFromParcel(Parcel in) {
                // The type code is consumed here, so the package-private Parcel constructor starts
                // directly at the Hotspot fields. A caller that skips CREATOR must consume that
                // int itself.
                final int typeVal = in.readInt();
                final HotspotType type = HotspotType.fromInt(typeVal);
                if (type == HotspotType.HotspotTypeText) {
                    return new HotspotText(in);
                } else {
                    // A code other than HotspotTypeText is reported to RuntimeExceptionHandler.
                    // The null return applies only if that call comes back to this method.
                    RuntimeExceptionHandler.Instance()
                        .mThrow("HotspotText::createFromParcel: creator call on wrong Hotspot Type ("
                                + typeVal + ")");
                    return null;
                }
            }

            @Override
            public HotspotText[] newArray(int size) {
                return new HotspotText[size];
            }
        };
}
