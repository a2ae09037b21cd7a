/*
 * Holds a hotspot that combines text with one image: a layout type, an image id and size, a title
 * and a caption, added on top of the Hotspot base data. It is built from explicit values, copied
 * from another Hotspot, or restored from a Parcel. writeToParcel appends the five extra fields
 * after the Hotspot part in a fixed order that the Parcel constructor reads back. CREATOR checks a
 * leading int type code for HotspotTypeTextImage before building.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.LayoutType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotTextImage extends Hotspot implements Parcelable {
    /* --- Instance Members --- */
    private LayoutType mLayoutType;
    private String mImageId;
    private int mImageSize;
    private String mTitle;
    private String mCaption;

    public HotspotTextImage(String aId, float aX, float aY, float aZ, PopupSize aPopupSize,
                       boolean aAutoshow, String aJsonData, boolean aTitleVisible,
                       String aTitleColor, String aStartImageId,
                       int aStartImageSize, String aEndImageId, int aEndImageSize) {
        super(aId, aX, aY, aZ, aPopupSize, aAutoshow, aJsonData, aTitleVisible, aTitleColor,
                aStartImageId, aStartImageSize, aEndImageId, aEndImageSize);
        // The layout starts as LayoutTypeMediaNone instead of null, because toString and
        // writeToParcel both call methods on it.
        mLayoutType = LayoutType.LayoutTypeMediaNone;
    }

    public HotspotTextImage(Hotspot aHotspot) {
        super(aHotspot);
        // The cast is reached only when the source reports HotspotTypeTextImage. Any other source
        // gets the empty defaults: no layout media, null ids and texts, and image size 0.
        if (aHotspot.getType() == HotspotType.HotspotTypeTextImage) {
            final HotspotTextImage hotspot = (HotspotTextImage) aHotspot;
            mLayoutType = hotspot.getLayoutType();
            mImageId = hotspot.getImageId();
            mImageSize = hotspot.getImageSize();
            mTitle = hotspot.getTitle();
            mCaption = hotspot.getCaption();
        } else {
            mLayoutType = LayoutType.LayoutTypeMediaNone;
            mImageId = null;
            mImageSize = 0;
            mTitle = null;
            mCaption = null;
        }
    }

    public LayoutType getLayoutType() {
        return mLayoutType;
    }

    public String getImageId() {
        return mImageId;
    }

    public int getImageSize() {
        return mImageSize;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getCaption() {
        return mCaption;
    }

    @Override
    public HotspotType getType() {
        return HotspotType.HotspotTypeTextImage;
    }

    public void setLayoutType(LayoutType aLayoutType) {
        mLayoutType = aLayoutType;
    }

    public void setImageId(String aImageId) {
        mImageId = aImageId;
    }

    public void setImageSize(int aImageSize) {
        mImageSize = aImageSize;
    }

    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }

    public void setCaption(String aCaption) {
        mCaption = aCaption;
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
                ", layoutType='" + mLayoutType.toString() + '\'' +
                ", imageId='" + mImageId + '\'' +
                ", imageSize=" + mImageSize +
                ", title='" + mTitle + '\'' +
                ", caption='" + mCaption + '\'' +
                '}';
    }

    /* --- Parcelable --- */
    HotspotTextImage(Parcel in) {
        super(in);
        // The layout is stored as its int code and rebuilt with LayoutType.fromInt. The read order
        // (layout, image id, image size, title, caption) must stay identical to writeToParcel, or
        // every later field shifts.
        mLayoutType = LayoutType.fromInt(in.readInt());
        mImageId = (String) in.readValue(String.class.getClassLoader());
        mImageSize = in.readInt();
        mTitle = (String) in.readValue(String.class.getClassLoader());
        mCaption = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // toInt() here pairs with LayoutType.fromInt in the Parcel constructor. Adding a field
        // means adding it at the same position in both methods.
        dest.writeInt(mLayoutType.toInt());
        dest.writeValue(mImageId);
        dest.writeInt(mImageSize);
        dest.writeValue(mTitle);
        dest.writeValue(mCaption);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HotspotTextImage> CREATOR =
        new Parcelable.Creator<HotspotTextImage>() {
            @Override
            public HotspotTextImage createFromParcel(Parcel in) {
                // This leading int is read and checked before the constructor runs. The
                // constructor therefore starts directly at the Hotspot fields.
                final int typeVal = in.readInt();
                final HotspotType type = HotspotType.fromInt(typeVal);
                if (type == HotspotType.HotspotTypeTextImage) {
                    return new HotspotTextImage(in);
                } else {
                    // A code other than HotspotTypeTextImage is reported to
                    // RuntimeExceptionHandler. null is returned if that call comes back.
                    RuntimeExceptionHandler.Instance()
                            .mThrow(
                                    "HotspotTextImage::createFromParcel: creator call on wrong Hotspot Type ("
                                        + typeVal + ")");
                    return null;
                }
            }

            @Override
            public HotspotTextImage[] newArray(int size) {
                return new HotspotTextImage[size];
            }
        };
}
