/*
 * Holds a video hotspot that adds a video id, a video size and a title to the Hotspot base data.
 * Values arrive through the explicit constructor, through copying another Hotspot, or through a
 * Parcel. writeToParcel appends video id, size and title after the Hotspot part, and the Parcel
 * constructor reads them back in the same order. CREATOR reads a leading int type code and builds
 * only for HotspotTypeVideo.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotVideo extends Hotspot implements Parcelable {
    private String mVideoId;
    private int mVideoSize;
    private String mTitle;

    public HotspotVideo(String aId, float aX, float aY, float aZ, PopupSize aPopupSize,
                       boolean aAutoshow, String aJsonData, boolean aTitleVisible,
                       String aTitleColor, String aStartImageId,
                       int aStartImageSize, String aEndImageId, int aEndImageSize) {
        super(aId, aX, aY, aZ, aPopupSize, aAutoshow, aJsonData, aTitleVisible, aTitleColor,
                aStartImageId, aStartImageSize, aEndImageId, aEndImageSize);
    }

    public HotspotVideo(Hotspot aHotspot) {
        super(aHotspot);
        // Video fields are copied only from a source reporting HotspotTypeVideo. Any other source
        // yields a null video id and title and a size of 0, while the shared Hotspot data is still
        // copied by super.
        if (aHotspot.getType() == HotspotType.HotspotTypeVideo) {
            final HotspotVideo hotspot = (HotspotVideo) aHotspot;
            mVideoId = hotspot.getVideoId();
            mVideoSize = hotspot.getVideoSize();
            mTitle = hotspot.getTitle();
        } else {
            mVideoId = null;
            mVideoSize = 0;
            mTitle = null;
        }
    }

    public String getVideoId() {
        return mVideoId;
    }

    public int getVideoSize() {
        return mVideoSize;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public HotspotType getType() {
        return HotspotType.HotspotTypeVideo;
    }

    public void setVideoId(String aVideoId) {
        mVideoId = aVideoId;
    }

    public void setVideoSize(int aVideoSize) {
        mVideoSize = aVideoSize;
    }

    public void setTitle(String aTitle) {
        mTitle = aTitle;
    }

    @Override
    public String toString() {
        return "HotspotVideo{" +
                "id='" + id + '\'' +
                ", direction= {" + "x:" + x +
                ", y:" + y +
                ", z:" + z + "}" +
                ", popupsize='" + popupSize + '\'' +
                ", videoId='" + mVideoId + '\'' +
                ", videoSize=" + mVideoSize +
                ", hotspotType='" + getType().toString() + '\'' +
                ", title='" + mTitle + '\'' +
                '}';
    }

    /* --- Parcelable --- */
    HotspotVideo(Parcel in) {
        super(in);
        // The order (video id, then the size as a plain int, then the title) must match
        // writeToParcel exactly. The size is a primitive, so it never carries a null marker.
        mVideoId = (String) in.readValue(String.class.getClassLoader());
        mVideoSize = in.readInt();
        mTitle = (String) in.readValue(String.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The strings go through writeValue so a null id or title is stored and restored as null.
        // The int size is written directly.
        dest.writeValue(mVideoId);
        dest.writeInt(mVideoSize);
        dest.writeValue(mTitle);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<HotspotVideo> CREATOR =
        new Parcelable.Creator<HotspotVideo>() {
            @Override
            public HotspotVideo createFromParcel(Parcel in) {
                // The type code is consumed before construction, so HotspotVideo(Parcel) begins
                // reading at the Hotspot fields.
                final int typeVal = in.readInt();
                final HotspotType type = HotspotType.fromInt(typeVal);
                if (type == HotspotType.HotspotTypeVideo) {
                    return new HotspotVideo(in);
                } else {
                    // A wrong type code is reported to RuntimeExceptionHandler, and null is
                    // returned if that call returns.
                    RuntimeExceptionHandler.Instance()
                        .mThrow("HotspotVideo::createFromParcel: creator call on wrong Hotspot Type ("
                                + typeVal + ")");
                    return null;
                }
            }

            @Override
            public HotspotVideo[] newArray(int size) {
                return new HotspotVideo[size];
            }
        };
}
