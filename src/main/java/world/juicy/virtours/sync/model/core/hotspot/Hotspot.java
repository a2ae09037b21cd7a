/*
 * Holds the data shared by every hotspot: an id, x, y and z coordinates, popup size and autoshow
 * flag, title visibility and colour, optional start and end image ids with sizes, a version string
 * and an opaque JSON string. Subclasses add their own fields and override getType(). Parceling is
 * tagged by type: writeToParcel writes getType().toInt() first, then the base fields, and each
 * subclass appends its own fields. CREATOR reads that tag and hands the rest of the parcel to the
 * matching subclass's Parcel constructor, which reads the base fields through super(in) before its
 * own, so read and write order must stay identical at every level.
 */
package world.juicy.virtours.sync.model.core.hotspot;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

/**
 * Not abstract: a plain instance reports HotspotTypeEmpty, and CREATOR rebuilds it as a plain
 * Hotspot.
 */
public class Hotspot implements Parcelable{

    protected String id;
    protected float x;
    protected float y;
    protected float z;
    protected PopupSize popupSize;
    /**
     * The field-by-field constructor does not set this, so it stays null until setVersion is
     * called; the copy and Parcel constructors do carry it over.
     */
    protected String version;
    protected boolean autoshow;

    protected String jsonData;

    protected boolean titleVisible;
    protected String titleColor;

    protected String startImageId;
    protected int startImageSize;
    protected String endImageId;
    protected int endImageSize;

    public static final String DEFAULT_TITLE_COLOR = "#ffffff";

    public Hotspot(String id, float x, float y, float z, PopupSize popupSize, boolean autoshow, String jsonData, boolean titleVisible, String titleColor, String startImageId, int startImageSize, String endImageId, int endImageSize) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.z = z;
        this.popupSize = popupSize;
        this.autoshow = autoshow;
        this.jsonData = jsonData;
        this.titleVisible = titleVisible;
        this.titleColor = titleColor;
        this.startImageId = startImageId;
        this.startImageSize = startImageSize;
        this.endImageId = endImageId;
        this.endImageSize = endImageSize;
    }

    /**
     * Copies every base field, version included, through the getters of _other; references are
     * copied as they are. Subclass copy constructors call this first and then decide about their
     * own fields.
     */
    public Hotspot(Hotspot _other) {
        this.id      = _other.getId();
        this.x       = _other.getX();
        this.y       = _other.getY();
        this.z       = _other.getZ();
        this.popupSize   = _other.getPopupSize();
        this.version = _other.getVersion();
        this.autoshow = _other.isAutoshow();
        this.jsonData = _other.getJsonData();
        this.titleVisible = _other.isTitleVisible();
        this.titleColor = _other.getTitleColor();
        this.startImageId = _other.getStartImageId();
        this.startImageSize = _other.getStartImageSize();
        this.endImageId = _other.getEndImageId();
        this.endImageSize = _other.getEndImageSize();
    }

    /**
     * Expects the type tag to have been consumed already by a CREATOR, and reads the base fields
     * in exactly the order writeToParcel writes them. Strings use readValue, so a null written by
     * writeValue comes back as null.
     */
    protected Hotspot(Parcel in) {
        id = (String) in.readValue(String.class.getClassLoader());
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
        popupSize = PopupSize.fromInt(in.readInt());
        version = (String) in.readValue(String.class.getClassLoader());
        // A boolean is one byte, and only 0x01 reads as true.
        autoshow = in.readByte() == 0x01;
        jsonData = (String) in.readValue(String.class.getClassLoader());
        titleVisible = in.readByte() == 0x01;
        titleColor = (String) in.readValue(String.class.getClassLoader());
        startImageId = (String) in.readValue(String.class.getClassLoader());
        startImageSize = in.readInt();
        endImageId = (String) in.readValue(String.class.getClassLoader());
        endImageSize = in.readInt();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public String getId() {
        return id;
    }

    /**
     * This tag is written first by writeToParcel and picks the class CREATOR builds; each subclass
     * shown here overrides it with its own constant, so a new subclass needs both an override and
     * a case in CREATOR.
     */
    public HotspotType getType() {
        return HotspotType.HotspotTypeEmpty;
    }

    public PopupSize getPopupSize() {
        return popupSize;
    }

    public String getVersion() {
        return version;
    }

    public boolean isAutoshow() {
        return autoshow;
    }

    public String getJsonData() {
        return jsonData;
    }

    public boolean isTitleVisible() {
        return titleVisible;
    }

    public String getTitleColor() {
        return titleColor;
    }

    public String getStartImageId() {
        return startImageId;
    }

    public int getStartImageSize() {
        return startImageSize;
    }

    public String getEndImageId() {
        return endImageId;
    }

    public int getEndImageSize() {
        return endImageSize;
    }

    public void setId(String _id) {
        id = _id;
    }

    public void setPopupSize(PopupSize _size) {
        popupSize = _size;
    }

    public void setVersion(String _version) {
        version = _version;
    }

    /**
     * Compares only the fields declared in this class. Using getClass() rather than instanceof
     * means a HotspotAudio never equals a HotspotImage or a plain Hotspot, even with identical
     * base fields. Float.compare counts NaN as equal to NaN and 0.0f as different from -0.0f.
     */
    @Override
    public boolean equals(Object _other) {
        if (this == _other)
            return true;
        if (_other == null || getClass() != _other.getClass())
            return false;

        Hotspot that = (Hotspot) _other;

        if (Float.compare(that.x, x) != 0)
            return false;
        if (Float.compare(that.y, y) != 0)
            return false;
        if (Float.compare(that.z, z) != 0)
            return false;
        if (autoshow != that.autoshow)
            return false;
        if (titleVisible != that.titleVisible)
            return false;
        if (id != null ? !id.equals(that.id) : that.id != null)
            return false;
        if (popupSize != that.popupSize)
            return false;
        if (version != null ? !version.equals(that.version) : that.version != null)
            return false;
        if (jsonData != null ? !jsonData.equals(that.jsonData) : that.jsonData != null)
            return false;
        if (titleColor != null ? !titleColor.equals(that.titleColor) : that.titleColor != null)
            return false;
        if (startImageId != null ? !startImageId.equals(that.startImageId) : that.startImageId != null)
            return false;
        if (Integer.compare(that.startImageSize, startImageSize) != 0)
            return false;
        if (endImageId != null ? !endImageId.equals(that.endImageId) : that.endImageId != null)
            return false;
        if (Integer.compare(that.endImageSize, endImageSize) != 0)
            return false;
        return true;
    }

    /**
     * A 31-multiplier fold over the same fields equals checks, so equal hotspots hash alike. The
     * != +0.0f test maps both 0.0f and -0.0f to 0, since the two compare equal with !=; equals
     * treats them as different, so this only costs a shared hash.
     */
    @Override
    public int hashCode() {
        int result = id != null ? id.hashCode() : 0;
        result = 31 * result + (x != +0.0f ? Float.floatToIntBits(x) : 0);
        result = 31 * result + (y != +0.0f ? Float.floatToIntBits(y) : 0);
        result = 31 * result + (z != +0.0f ? Float.floatToIntBits(z) : 0);
        result = 31 * result + (popupSize != null ? popupSize.hashCode() : 0);
        result = 31 * result + (version != null ? version.hashCode() : 0);
        result = 31 * result + (autoshow ? 1 : 0);
        result = 31 * result + (jsonData != null ? jsonData.hashCode() : 0);
        result = 31 * result + (titleVisible ? 1 : 0);
        result = 31 * result + (titleColor != null ? titleColor.hashCode() : 0);
        result = 31 * result + (startImageId != null ? startImageId.hashCode() : 0);
        result = 31 * result + startImageSize;
        result = 31 * result + (endImageId != null ? endImageId.hashCode() : 0);
        result = 31 * result + endImageSize;
        return result;
    }

    @Override
    public String toString() {
        return "Hotspot{" +
                "id='" + id + '\'' +
                ", x=" + x +
                ", y=" + y +
                ", z=" + z +
                ", popupSize=" + popupSize +
                ", version='" + version + '\'' +
                ", autoshow=" + autoshow +
                ", jsonData='" + jsonData + '\'' +
                ", titleVisible=" + titleVisible +
                ", titleColor='" + titleColor + '\'' +
                ", startImageId='" + startImageId + '\'' +
                ", startImageSize=" + startImageSize +
                ", endImageId='" + endImageId + '\'' +
                ", endImageSize='" + endImageSize + '}';
    }

    /** Parcelable stuff **/
    public static final Parcelable.Creator<Hotspot> CREATOR = new Parcelable.Creator<Hotspot>() {

        @Override
        public Hotspot createFromParcel(Parcel in) {
            // Reads the tag that writeToParcel put first, then passes the same Parcel on, so the
            // chosen constructor starts at the id.
            HotspotType ht = HotspotType.fromInt(in.readInt());

            // A tag that fromInt does not recognise yields null rather than a partly read hotspot.
            if (ht == null)
                return null;

            switch (ht) {
                case HotspotTypeImage:
                    return new HotspotImage(in);
                case HotspotTypeAudio:
                    return new HotspotAudio(in);
                case HotspotTypeVideo:
                    return new HotspotVideo(in);
                case HotspotTypeText:
                    return new HotspotText(in);
                case HotspotTypeTextImage:
                    return new HotspotTextImage(in);
                case HotspotTypeNavigation:
                    return new HotspotNavigation(in);
                case HotspotTypeLensFlare:
                    return new HotspotLensFlare(in);
                case HotspotTypeStartPoint:
                    return new HotspotStartPoint(in);
                case HotspotTypeEmpty:
                    return new Hotspot(in);
                // Reached only by a known HotspotType with no case above; it is reported through
                // RuntimeExceptionHandler, and null is returned if that call returns.
                default:
                    RuntimeExceptionHandler.Instance().mThrow("Hotspot::createFromParcel: unknown Hotspot Type (" + ht + ")");
                    return null;
            }
        }

        @Override
        public Hotspot[] newArray(int size) {
            return new Hotspot[size];
        }
    };

    /**
     * Returns 0 because nothing written here is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Subclasses call this first and then append their own fields, which matches the read order of
     * their Parcel constructors.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(getType().toInt());
        out.writeValue(id);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(z);
        // popupSize must be non-null here, because toInt() is called on it.
        out.writeInt(popupSize.toInt());
        out.writeValue(version);
        out.writeByte((byte) (autoshow ? 1 : 0));
        out.writeValue(jsonData);
        out.writeByte((byte) (titleVisible ? 1 : 0));
        out.writeValue(titleColor);
        out.writeValue(startImageId);
        out.writeInt(startImageSize);
        out.writeValue(endImageId);
        out.writeInt(endImageSize);
    }
}
