/*
 * Abstract base for tours. It holds identity, text, location ids, ownership, flags, media ids and
 * an ordered list of Panorama objects, and subclasses name the product and tour type. Parceling is
 * split in two. A subclass writes its TourType code, then calls writeToParcel here for the shared
 * fields, then appends its own. On reading, Tour.CREATOR consumes that code and dispatches to the
 * matching subclass Parcel constructor, which calls Tour(Parcel) first. Because of this, the field
 * order in writeToParcel and Tour(Parcel) must stay identical.
 */
package world.juicy.virtours.sync.model.core.tour;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import world.juicy.virtours.sync.model.core.Panorama;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public abstract class Tour implements Parcelable {
    /* --- Constructors --- */
    protected Tour(){}

    /** For child classes building a tour without a parcel */
    protected Tour(long aCreationDate, long aOwnerId, long aOwnerGroupId, String aLanguage) {
        // Chaining to the no-arg constructor keeps every build path on the same start. The
        // remaining fields keep their defaults (null, 0, false) and the panorama list starts
        // empty.
        this();

        mCreationDate = aCreationDate;
        ownerId = aOwnerId;
        ownerGroupId = aOwnerGroupId;
        language = aLanguage;
    }

    /* --- Public Abstract --- */
    abstract public ProductType getProductType();
    abstract public TourType getTourType();

    /* --- Accessors --- */
    public String getDetails() {
        return details;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Panorama> getPanoramas() {
        return panoramas;
    }

    public String getThumbnailId() {
        return thumbnailId;
    }

    public String getMainPanoramaId() {
        return mMainPanoramaId;
    }

    public long getCreationDate() {
        return mCreationDate;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getAreaId() {
        return mAreaId;
    }

    public int getCountryId() {
        return countryId;
    }

    public int getDistrictId() {
        return districtId;
    }

    public int getRegionId() {
        return mRegionId;
    }

    public long getOwnerId() {
        return ownerId;
    }

    public long getOwnerGroupId() {
        return ownerGroupId;
    }

    public boolean isAutostart() {
        return mAutostart;
    }

    public String getVersion() {
        return version;
    }

    public String getExtId() {
        return mExtId;
    }

    public boolean isPublic() {
        return mIsPublic;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public String getLanguage() {
        return language;
    }

    public String getTourReferenceId() {
        return tourReferenceId;
    }

    public String getEnvironmentalAudioId() {
        return mEnvironmentalAudioId;
    }

    public int getEnvironmentalAudioSize() {
        return mEnvironmentalAudioSize;
    }

    public String getBackgroundImageId() {
        return mImageBackgroundId;
    }

    public int getBackgroundImageSize() {
        return mImageBackgroundSize;
    }

    /* --- Mutators --- */
    public void setDetails(String aDetails) {
        details = aDetails;
    }

    public void setId(String aId) {
        id = aId;
    }

    public void setName(String aName) {
        name = aName;
    }

    public void setThumbnailId(String aThumbnailId) {
        thumbnailId = aThumbnailId;
    }

    public void setCreationDate(long aCreationDate) {
        mCreationDate = aCreationDate;
    }

    public void setMainPanoramaId(String aMainPanoramaId) {
        mMainPanoramaId = aMainPanoramaId;
    }

    public void setLatitude(double aLatitude) {
        latitude = aLatitude;
    }

    public void setLongitude(double aLongitude) {
        longitude = aLongitude;
    }

    public void setAreaId(int aAreaId) {
        mAreaId = aAreaId;
    }

    public void setCountryId(int aCountryId) {
        countryId = aCountryId;
    }

    public void setDistrictId(int aDistrictId) {
        districtId = aDistrictId;
    }

    public void setRegionId(int aRegionId) {
        mRegionId = aRegionId;
    }

    public void setOwnerId(long aOwnerId) {
        ownerId = aOwnerId;
    }

    public void setOwnerGroupId(long aOwnerGroupId) {
        ownerGroupId = aOwnerGroupId;
    }

    public void setAutostart(boolean aAutostart) {
        mAutostart = aAutostart;
    }

    public void setVersion(String aVersion) {
        version = aVersion;
    }

    public void setExtId(String aExtId) {
        mExtId = aExtId;
    }

    public void setPublic(boolean aIsPublic) {
        mIsPublic = aIsPublic;
    }

    public void setVisible(boolean aVisible) {
        mVisible = aVisible;
    }

    public void setLanguage(String aLanguage) {
        language = aLanguage;
    }

    public void setTourReferenceId(String aTourReferenceId) {
        tourReferenceId = aTourReferenceId;
    }

    public void setEnvironmentalAudioId(String aEnvironmentalAudioId) {
        mEnvironmentalAudioId = aEnvironmentalAudioId;
    }

    public void setEnvironmentalAudioSize(int aEnvironmentalAudioSize) {
        mEnvironmentalAudioSize = aEnvironmentalAudioSize;
    }

    public void setBackgroundImageId(String aImageBackgroundId) {
        mImageBackgroundId = aImageBackgroundId;
    }

    public void setBackgroundImageSize(int aImageBackgroundSize) {
        mImageBackgroundSize = aImageBackgroundSize;
    }

    public void addPanorama(Panorama aPanorama) {
        // Duplicates are not checked, so the same panorama or id can appear more than once.
        panoramas.add(aPanorama);
    }

    public Panorama removePanorama(String aMediaId) {
        // Scans from the end, so when several panoramas share an id, the one added last is removed
        // and returned. Removing by index during a backward scan leaves the earlier indices still
        // to visit unchanged. Returns null when nothing matches. aMediaId must not be null, since
        // equals is called on it.
        for (int i = panoramas.size() - 1; i >= 0; --i) {
            final Panorama panorama = panoramas.get(i);
            if (aMediaId.equals(panorama.getId())) {
                panoramas.remove(i);
                return panorama;
            }
        }
        return null;
    }

    public Panorama findPanorama(String aMediaId) {
        // Unlike removePanorama, this scans from the front. With two panoramas holding id "p1",
        // findPanorama returns the first one added, while removePanorama removes the last one.
        for (Panorama panorama : panoramas) {
            if (aMediaId.equals(panorama.getId())) {
                return panorama;
            }
        }
        return null;
    }

    /* --- Instance Members --- */
    protected String id;
    protected String name;
    protected String details;
    protected String thumbnailId;

    private long mCreationDate;
    protected double latitude;
    protected double longitude;
    protected int countryId;
    private int mAreaId;
    private int mRegionId;
    protected int districtId;

    private String mMainPanoramaId;
    /**
     * Initialized here so that every constructor, including Tour(Parcel), starts with an empty
     * list that addPanorama and readTypedList can fill.
     */
    protected ArrayList<Panorama> panoramas = new ArrayList<>();

    protected long ownerId;
    protected long ownerGroupId;

    private boolean mAutostart;
    protected String version;
    private String mExtId;
    private boolean mIsPublic;

    protected String language;

    protected String tourReferenceId;
    private String mEnvironmentalAudioId;
    private int mEnvironmentalAudioSize;
    private String mImageBackgroundId;
    private int mImageBackgroundSize;

    private boolean mVisible;

    /* --- Parcelable --- */
    /**
     * For the child class to call when parcelizing recursively
     * (does not register the wanted child type as first field)
     */
    protected Tour(Parcel in) {
        // The TourType code has already been consumed by the creator, so reading starts at id.
        // Strings use readValue so nulls written by writeValue come back as null.
        this();

        id = (String) in.readValue(String.class.getClassLoader());
        name = (String) in.readValue(String.class.getClassLoader());
        details = (String) in.readValue(String.class.getClassLoader());
        thumbnailId = (String) in.readValue(String.class.getClassLoader());

        mCreationDate = in.readLong();
        latitude = in.readDouble();
        longitude = in.readDouble();
        // The ids are read in the order district, area, region, country, which differs from the
        // field declarations. This order must match the writes in writeToParcel.
        districtId = in.readInt();
        mAreaId = in.readInt();
        mRegionId = in.readInt();
        countryId = in.readInt();

        mMainPanoramaId = (String) in.readValue(String.class.getClassLoader());
        ownerId = in.readLong();
        ownerGroupId = in.readLong();

        // Booleans travel as single bytes. Only 0x01 reads as true, and any other byte gives
        // false.
        int value = in.readByte();
        mAutostart = value == 0x01;
        version = (String) in.readValue(String.class.getClassLoader());
        mExtId = (String) in.readValue(String.class.getClassLoader());
        language = (String) in.readValue(String.class.getClassLoader());
        tourReferenceId = (String) in.readValue(String.class.getClassLoader());
        mEnvironmentalAudioId = (String) in.readValue(String.class.getClassLoader());
        mEnvironmentalAudioSize = in.readInt();
        mImageBackgroundId = (String) in.readValue(String.class.getClassLoader());
        mImageBackgroundSize = in.readInt();

        // Panoramas are decoded with Panorama.CREATOR into the list created by the field
        // initializer. readTypedList expects the count-prefixed form produced by writeTypedList.
        in.readTypedList(panoramas, Panorama.CREATOR);

        // The public and visible flags come after the panorama list because writeToParcel writes
        // them last.
        value = in.readByte();
        mIsPublic = value == 0x01;
        value = in.readByte();
        mVisible = value == 0x01;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes no type code of its own. Subclasses write it before calling here so that
        // Tour.CREATOR can choose the subclass.
        dest.writeValue(id);
        dest.writeValue(name);
        dest.writeValue(details);
        dest.writeValue(thumbnailId);

        dest.writeLong(mCreationDate);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeInt(districtId);
        dest.writeInt(mAreaId);
        dest.writeInt(mRegionId);
        dest.writeInt(countryId);

        dest.writeValue(mMainPanoramaId);
        dest.writeLong(ownerId);
        dest.writeLong(ownerGroupId);

        // Each flag becomes one byte, 0x01 for true and 0x00 for false, matching the == 0x01 tests
        // on read.
        dest.writeByte(mAutostart ? (byte) 0x01 : 0x00);
        dest.writeValue(version);
        dest.writeValue(mExtId);
        dest.writeValue(language);
        dest.writeValue(tourReferenceId);
        dest.writeValue(mEnvironmentalAudioId);
        dest.writeInt(mEnvironmentalAudioSize);
        dest.writeValue(mImageBackgroundId);
        dest.writeInt(mImageBackgroundSize);

        // Each Panorama is written through its own writeToParcel, and Tour(Parcel) reads it back
        // with Panorama.CREATOR.
        dest.writeTypedList(panoramas);
        dest.writeByte(mIsPublic ? (byte) 0x01 : 0x00);
        dest.writeByte(mVisible ? (byte) 0x01 : 0x00);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Tour> CREATOR = new Parcelable.Creator<Tour>() {
        @Override
        public Tour createFromParcel(Parcel in) {
            // Reads the TourType code that the subclass's writeToParcel puts first, then
            // dispatches to the matching subclass Parcel constructor.
            final int tourTypeVal = in.readInt();
            final TourType tourType = TourType.fromInt(tourTypeVal);
            // If fromInt yields null, null is returned without a report. This differs from the
            // default branch below.
            if (tourType == null) {
                return null;
            }
            switch (tourType) {
                case TourTypeRealEstate:
                    return new TourRealEstate(in);
                case TourTypeAccommodation:
                    return new TourAccommodation(in);
                case TourTypeDestination:
                    return new TourDestination(in);
                case TourTypeEssential:
                    return new TourEssential(in);
                case TourTypeReport:
                    return new TourReport(in);
                default:
                {
                    // Reached for a TourType value that has no case above. The value is reported
                    // to RuntimeExceptionHandler, and null is returned if that call comes back.
                    RuntimeExceptionHandler.Instance()
                            .mThrow("Tour::createFromParcel: unknown TourType (" + tourTypeVal + ")");
                    return null;
                }
            }
        }

        @Override
        public Tour[] newArray(int size) {
            return new Tour[size];
        }
    };
}
