/*
 * Hotspot variant that adds a picture reference: an image id, its size and a caption. The long
 * constructor leaves these three at null and 0, to be set later through the setters. The copy
 * constructor keeps them only when the source already reports the image type. In a parcel they
 * follow the base fields, so both HotspotImage.CREATOR and the generic Hotspot.CREATOR rebuild it
 * from the same bytes.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class HotspotImage extends Hotspot implements Parcelable {

    // class members
    private String imageId;
    private int imageSize;
    private String caption;

    // ctors
    public HotspotImage(String id, float x, float y, float z, PopupSize popupSize, boolean autoshow, String jsonData, boolean titleVisible, String titleColor, String startImageId, int startImageSize, String endImageId, int endImageSize) {
        super(id, x, y, z, popupSize, autoshow, jsonData, titleVisible, titleColor, startImageId, startImageSize, endImageId, endImageSize);
    }

    public HotspotImage(Hotspot _other) {
        super(_other);
        // The type check guards the cast: a getType() of HotspotTypeImage is taken to mean _other
        // is a HotspotImage. Any other hotspot keeps its base fields and gets null, 0 and null for
        // the image fields.
        if (_other.getType() == HotspotType.HotspotTypeImage) {
            HotspotImage hi = (HotspotImage) _other;
            this.imageId = hi.getImageId();
            this.imageSize = hi.getImageSize();
            this.caption = hi.getCaption();
        } else {
            this.imageId = null;
            this.imageSize = 0;
            this.caption = null;
        }
    }

    /**
     * Called by both creators once the type tag is consumed; it reads the base fields through
     * super(in), then imageId, imageSize and caption in the order writeToParcel writes them.
     */
    HotspotImage(Parcel in) {
        super(in);
        imageId = (String) in.readValue(String.class.getClassLoader());
        imageSize = in.readInt();
        caption = (String) in.readValue(String.class.getClassLoader());
    }

    // accessors
    public String getImageId() {
        return imageId;
    }

    public int getImageSize() {
        return imageSize;
    }

    public String getCaption() {
        return caption;
    }

    public HotspotType getType() {
        return HotspotType.HotspotTypeImage;
    }

    // modificators
    public void setImageId(String _imageId) {
        this.imageId = _imageId;
    }

    public void setImageSize(int _imageSize) {
        this.imageSize = _imageSize;
    }

    public void setCaption(String _caption) {
        this.caption = _caption;
    }

    // util
    public String toString() {
        // Shows id, coordinates, popup size, type and the image fields; version, jsonData, title
        // settings and start and end images are omitted.
        return "HotspotImage{" +
                "id='"          + id        + '\'' +
                ", direction="  + " {x:" + x +
                ", y:"          + y         +
                ", z:"          + z         + "}" +
                ", popupsize='" + this.popupSize +  '\'' +
                ", hotspotType='" + this.getType().toString() + "'" +
                ", imageId='" + imageId +  "'" +
                ", imageSize="+ imageSize +
                ", caption=\'" + caption + "\'" +
                '}';
    }

    /** Parcelable stuff **/
    public static final Parcelable.Creator<HotspotImage> CREATOR = new Parcelable.Creator<HotspotImage>() {

        @Override
        public HotspotImage createFromParcel(Parcel in) {
            // The tag is read and compared here, so passing a parcel of another hotspot type is
            // reported and returns null rather than reading the wrong fields.
            int type = in.readInt();

            if (HotspotType.fromInt(type) != HotspotType.HotspotTypeImage) {
                // this is bad
                RuntimeExceptionHandler.Instance().mThrow("HotspotImage::createFromParcel: creator call on wrong Hotspot Type (" + type + ")");
                return null;
            }

            return new HotspotImage(in);
        }

        @Override
        public HotspotImage[] newArray(int size) {
            return new HotspotImage[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base fields, tag first, must precede the image fields for the Parcel constructor to
        // read them back.
        super.writeToParcel(out, flags);
        out.writeValue(imageId);
        out.writeInt(imageSize);
        out.writeValue(caption);
    }
}
