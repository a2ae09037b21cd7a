package world.juicy.virtours.sync.model.dso;

import com.google.gson.annotations.SerializedName;

import java.util.List;

import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.model.core.tour.TourAccommodation;
import world.juicy.virtours.sync.model.core.tour.TourDestination;
import world.juicy.virtours.sync.model.core.tour.TourEssential;
import world.juicy.virtours.sync.model.core.tour.TourRealEstate;
import world.juicy.virtours.sync.model.core.tour.TourReport;

/**
 * A serializable version of a Tour
 *
 * @see world.juicy.virtours.sync.model.core.tour.Tour
 */
@SuppressWarnings("WeakerAccess")
public class TourDSO {
    private boolean isPublic;
    private List<PanoramaDSO> panorama;
    private boolean visible;
    @SerializedName("productType") private String productType;
    @SerializedName("tourType") private String tourType;
    @SerializedName("areaId") private int areaId;
    @SerializedName("autostart") private boolean autostart;
    @SerializedName("countryId") private int countryId;
    @SerializedName("creationDate") private long creationDate;
    @SerializedName("details") private String details;
    @SerializedName("districtId") private int districtId;
    @SerializedName("extId") private String extId;
    @SerializedName("id") private String id;
    @SerializedName("latitude") private double latitude;
    @SerializedName("longitude") private double longitude;
    @SerializedName("mainPanoramaId") private String mainPanoramaId;
    @SerializedName("name") private String name;
    @SerializedName("ownerGroupId") private long ownerGroupId;
    @SerializedName("ownerId") private long ownerId;
    @SerializedName("regionId") private int regionId;
    @SerializedName("thumbnailId") private String thumbnailId;
    @SerializedName("version") private String version;
    @SerializedName("language") private String language;
    @SerializedName("tourReferenceId") private String tourReferenceId;
    @SerializedName("environmentalAudioId") private String environmentalAudioId;
    @SerializedName("environmentalAudioSize") private int environmentalAudioSize;
    @SerializedName("imageBackgroundId") private String imageBackgroundId;
    @SerializedName("imageBackgroundSize") private int imageBackgroundSize;
    @SerializedName("address") private String address;
    @SerializedName("location") private String location;
    /**
     * The JSON key differs from the field name. Renaming the field leaves the key unchanged, while
     * editing the annotation changes what goes on the wire.
     */
    @SerializedName("accomodationCategoryId") private int accommodationCategory;
    @SerializedName("rating") private int rating;
    @SerializedName("destinationCategoryId") private int destinationCategory;
    /**
     * The fields from here on belong to specific tour kinds, and the constructors for other kinds
     * leave them at 0 or null. Gson still writes zero primitives, so a TourEssential sends value
     * 0, squareMeters 0 and sections 0.
     */
    @SerializedName("value") private long value;
    @SerializedName("squareMeters") private int squareMeters;
    @SerializedName("sections") private int sections;
    @SerializedName("publicationTime") private long publicationTime;

    /**
     * TourAccommodation constructor
     *
     * @param tourAccommodation The TourAccommodation to copy data from
     */
    public TourDSO(TourAccommodation tourAccommodation) {
        // The cast is needed to pick the private Tour constructor. Without it the call would
        // resolve to this same constructor, which is a recursive invocation and does not compile.
        this((Tour) tourAccommodation);

        address = tourAccommodation.getAddress();
        location = tourAccommodation.getLocation();
        // A null accommodation category throws a NullPointerException here. Unlike the real-estate
        // constructor, this one leaves value, squareMeters and sections at 0.
        accommodationCategory = tourAccommodation.getAccommodationCategory().toInt();
        rating = tourAccommodation.getRating();
    }

    /**
     * TourDestination constructor
     *
     * @param tourDestination The TourDestination to copy data from
     */
    public TourDSO(TourDestination tourDestination) {
        this((Tour) tourDestination);

        // A null destination category throws here. Address and location stay null and are omitted
        // from the JSON.
        destinationCategory = tourDestination.getDestinationCategory().toInt();
    }

    /**
     * TourRealEstate constructor
     *
     * @param tourRealEstate The TourRealEstate to copy data from
     */
    public TourDSO(TourRealEstate tourRealEstate) {
        this((Tour) tourRealEstate);

        // The accommodation constructor sets address and location too; both copy them from the
        // specific subtype, not from Tour.
        address = tourRealEstate.getAddress();
        location = tourRealEstate.getLocation();
        value = tourRealEstate.getValue();
        squareMeters = tourRealEstate.getSquareMeters();
        sections = tourRealEstate.getSections();
    }

    /**
     * TourEssential constructor
     *
     * @param tourEssential The TourEssential to copy data from
     */
    public TourDSO(TourEssential tourEssential) {
        // Only the shared Tour fields are copied, so every kind-specific field keeps its default.
        this((Tour) tourEssential);
    }

    /**
     * TourReport constructor
     *
     * @param tourReport The TourReport to copy data from
     */
    public TourDSO(TourReport tourReport) {
        this((Tour) tourReport);

        // Only report tours set publicationTime; every other kind sends 0.
        publicationTime = tourReport.getPublicationTime();
    }


    /**
     * This is private so that a DSO can only be built through a typed constructor, which then adds
     * the fields for its kind. It runs before the subtype fields are set.
     */
    private TourDSO(Tour tour) {
        // A null product type throws here, before any other field is copied.
        productType = tour.getProductType().toString();
        TourType tourType = tour.getTourType();
        // Only accommodation and destination tours record their type. For any other type the field
        // stays null and Gson leaves it out of the JSON. A null tour type makes the switch itself
        // throw a NullPointerException.
        switch (tourType) {
            case TourTypeAccommodation:
            case TourTypeDestination:
                this.tourType = tourType.toString();
                break;

            default:
                break;
        }
        areaId = tour.getAreaId();
        autostart = tour.isAutostart();
        countryId = tour.getCountryId();
        creationDate = tour.getCreationDate();
        details = tour.getDetails();
        districtId = tour.getDistrictId();
        extId = tour.getExtId();
        id = tour.getId();
        latitude = tour.getLatitude();
        longitude = tour.getLongitude();
        mainPanoramaId = tour.getMainPanoramaId();
        name = tour.getName();
        ownerGroupId = tour.getOwnerGroupId();
        ownerId = tour.getOwnerId();
        regionId = tour.getRegionId();
        thumbnailId = tour.getThumbnailId();
        version = tour.getVersion();
        language = tour.getLanguage();
        tourReferenceId = tour.getTourReferenceId();
        environmentalAudioId = tour.getEnvironmentalAudioId();
        environmentalAudioSize = tour.getEnvironmentalAudioSize();
        imageBackgroundId = tour.getBackgroundImageId();
        imageBackgroundSize = tour.getBackgroundImageSize();
    }

    /**
     * Gets accommodation category.
     *
     * @return the accommodation category.
     */
    public int getAccommodationCategory() {
        return accommodationCategory;
    }

    /**
     * Gets address.
     *
     * @return the address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * Gets area id.
     *
     * @return the area id.
     */
    public int getAreaId() {
        return areaId;
    }

    /**
     * Gets country id.
     *
     * @return the country id.
     */
    public int getCountryId() {
        return countryId;
    }

    /**
     * Gets creation date.
     *
     * @return the creation date.
     */
    public long getCreationDate() {
        return creationDate;
    }

    /**
     * Gets destination category.
     *
     * @return the destination category.
     */
    public int getDestinationCategory() {
        return destinationCategory;
    }

    /**
     * Gets details.
     *
     * @return the details.
     */
    public String getDetails() {
        return details;
    }

    /**
     * Gets district id.
     *
     * @return the district id.
     */
    public int getDistrictId() {
        return districtId;
    }

    /**
     * Gets ext id.
     *
     * @return the ext id.
     */
    public String getExtId() {
        return extId;
    }

    /**
     * Gets id.
     *
     * @return the id.
     */
    public String getId() {
        return id;
    }

    /**
     * Gets latitude.
     *
     * @return the latitude.
     */
    public double getLatitude() {
        return latitude;
    }

    /**
     * Gets location.
     *
     * @return the location.
     */
    public String getLocation() {
        return location;
    }

    /**
     * Gets longitude.
     *
     * @return the longitude.
     */
    public double getLongitude() {
        return longitude;
    }

    /**
     * Gets main panorama id.
     *
     * @return the main panorama id.
     */
    public String getMainPanoramaId() {
        return mainPanoramaId;
    }

    /**
     * Gets name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Gets owner group id.
     *
     * @return the owner group id.
     */
    public long getOwnerGroupId() {
        return ownerGroupId;
    }

    /**
     * Gets owner id.
     *
     * @return the owner id.
     */
    public long getOwnerId() {
        return ownerId;
    }

    /**
     * Gets product type.
     *
     * @return the product type.
     */
    public String getProductType() {
        return productType;
    }

    /**
     * Gets publication time.
     *
     * @return the publication time.
     */
    public long getPublicationTime() {
        return publicationTime;
    }

    /**
     * Gets rating.
     *
     * @return the rating.
     */
    public int getRating() {
        return rating;
    }

    /**
     * Gets region id.
     *
     * @return the region id.
     */
    public int getRegionId() {
        return regionId;
    }

    /**
     * Gets sections.
     *
     * @return the sections.
     */
    public int getSections() {
        return sections;
    }

    /**
     * Gets square meters.
     *
     * @return the square meters.
     */
    public int getSquareMeters() {
        return squareMeters;
    }

    /**
     * Gets thumbnail id.
     *
     * @return the thumbnail id.
     */
    public String getThumbnailId() {
        return thumbnailId;
    }

    /**
     * Gets tour type.
     *
     * @return the tour type.
     */
    public String getTourType() {
        return tourType;
    }

    /**
     * Gets value.
     *
     * @return the value.
     */
    public long getValue() {
        return value;
    }

    /**
     * Gets version.
     *
     * @return the version.
     */
    public String getVersion() {
        return version;
    }

    /**
     * Is autostart boolean.
     *
     * @return boolean
     */
    public boolean isAutostart() {
        return autostart;
    }

    /**
     * Gets language.
     *
     * @return the language.
     */
    public String getLanguage() {
        return language;
    }

    /**
     * Gets tour reference id.
     *
     * @return the tour reference id.
     */
    public String getTourReferenceId() {
        return tourReferenceId;
    }

    /**
     * Gets environmental audio id.
     *
     * @return the environmental audio id.
     */
    public String getEnvironmentalAudioId() {
        return environmentalAudioId;
    }

    /**
     * Gets environmental audio size.
     *
     * @return the environmental audio size.
     */
    public int getEnvironmentalAudioSize() {
        return environmentalAudioSize;
    }

    /**
     * Gets background image id.
     *
     * @return the background image id.
     */
    public String getBackgroundImageId() {
        return imageBackgroundId;
    }

    /**
     * Gets background image size.
     *
     * @return the background image size.
     */
    public int getBackgroundImageSize() {
        return imageBackgroundSize;
    }

    /**
     * Gets panoramas.
     *
     * @return the panoramas
     */
    public List<PanoramaDSO> getPanoramas() {
        // This can return null, because no constructor sets the list; only deserialization fills
        // it.
        return panorama;
    }

    /**
     * Returns True if the tour is public, False otherwise
     *
     * @return the boolean
     */
    public boolean isPublic() {
        // Always false for an instance built from a tour, since no constructor assigns it.
        return isPublic;
    }

    /**
     * Returns True if the tour is visible, False otherwise.
     *
     * @return the boolean
     */
    public boolean isVisible() {
        return visible;
    }
}
