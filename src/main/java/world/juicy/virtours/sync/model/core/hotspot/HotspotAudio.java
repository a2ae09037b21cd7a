/*
 * Hotspot variant that adds an audio reference: an audio id, its size and a title. The long
 * constructor leaves these three at null and 0, to be filled later through the setters. The copy
 * constructor keeps them only when the source already reports the audio type. In a parcel they
 * follow the base fields, so both HotspotAudio.CREATOR and the generic Hotspot.CREATOR rebuild it
 * from the same bytes.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotAudio extends Hotspot implements Parcelable {

    // class members
    private String  audioId;
    private int     audioSize;
    private String  title;

    // ctors
    public HotspotAudio(String id, float x, float y, float z, PopupSize popupSize, boolean autoshow, String jsonData, boolean titleVisible, String titleColor, String startImageId, int startImageSize, String endImageId, int endImageSize) {
        super(id, x, y, z, popupSize, autoshow, jsonData, titleVisible, titleColor, startImageId, startImageSize, endImageId, endImageSize);
    }

    public HotspotAudio(Hotspot _other) {
        super(_other);
        // The type check guards the cast: a getType() of HotspotTypeAudio is taken to mean _other
        // is a HotspotAudio. Converting any other hotspot keeps its base fields and resets the
        // audio fields.
        if (_other.getType() == HotspotType.HotspotTypeAudio) {
            HotspotAudio ha = (HotspotAudio) _other;
            this.audioId = ha.getAudioId();
            this.audioSize = ha.getAudioSize();
            this.title = ha.getTitle();
        } else {
            this.audioId = null;
            this.audioSize = 0;
            this.title = null;
        }
    }

    /**
     * Called by both creators after they consume the type tag; it reads the base fields through
     * super(in), then the three audio fields in write order.
     */
    HotspotAudio(Parcel in) {
        super(in);
        audioId = (String) in.readValue(String.class.getClassLoader());
        audioSize = in.readInt();
        title = (String) in.readValue(String.class.getClassLoader());
    }

    // accessors
    public String getAudioId() {
        return audioId;
    }

    public int getAudioSize() {
        return audioSize;
    }

    public String getTitle() {
        return title;
    }

    public HotspotType getType() {
        return HotspotType.HotspotTypeAudio;
    }

    // modificators
    public void setAudioId(String _audioId) {
        this.audioId = _audioId;
    }

    public void setAudioSize(int _audioSize) {
        this.audioSize = _audioSize;
    }

    public void setTitle(String _title) {
        this.title = _title;
    }

    // util
    public String toString() {
        // Lists id, coordinates, popup size, type and the audio fields; other base fields such as
        // version and jsonData are left out.
        return "HotspotAudio{" +
                "id='"          + id        + '\'' +
                ", direction="  + " {x:" + x +
                ", y:"          + y         +
                ", z:"          + z         + "}" +
                ", popupsize='" + this.popupSize +  '\'' +
                ", hotspotType='" + this.getType().toString() + "'" +
                ", audioId='" + audioId +  "'" +
                ", audioSize="+ audioSize +
                ", title=\'" + title + "\'" +
                '}';
    }

    /** Parcelable stuff **/
    public static final Parcelable.Creator<HotspotAudio> CREATOR = new Parcelable.Creator<HotspotAudio>() {

        @Override
        public HotspotAudio createFromParcel(Parcel in) {
            // Reads the tag itself and checks it, so a parcel written by another hotspot type is
            // reported and yields null instead of being misread as audio.
            int type = in.readInt();

            if (HotspotType.fromInt(type) != HotspotType.HotspotTypeAudio) {
                // this is bad
                RuntimeExceptionHandler.Instance().mThrow("HotspotAudio::createFromParcel: creator call on wrong Hotspot Type (" + type + ")");
                return null;
            }

            return new HotspotAudio(in);
        }

        @Override
        public HotspotAudio[] newArray(int size) {
            return new HotspotAudio[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields, tag first, must come before the audio fields to match the Parcel
        // constructor.
        super.writeToParcel(out, flags);
        out.writeValue(audioId);
        out.writeInt(audioSize);
        out.writeValue(title);
    }
}
