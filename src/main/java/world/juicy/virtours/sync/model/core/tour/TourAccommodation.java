/*
 * Accommodation tour, reported as a tourism product, that adds an address, a location, an
 * accommodation category and an int rating to the Tour data. Its writeToParcel produces the full
 * record: first the TourType code, then the Tour fields, then the four extra fields. Both
 * Tour.CREATOR and this class's CREATOR consume that code before calling the Parcel constructor.
 * Every constructor gives the category a non-null start value, because writeToParcel calls toInt()
 * on it.
 */
package world.juicy.virtours.sync.model.core.tour;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.CategoryAccommodation;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class TourAccommodation
    extends Tour
    implements Parcelable {
    public TourAccommodation() {
        // Starting at AccommodationCategoryNone keeps writeToParcel from calling toInt() on a null
        // category when no category has been set.
        mAccommodationCategory = CategoryAccommodation.AccommodationCategoryNone;
    }

    public TourAccommodation(long aCreationDate, long aOwnerId, long aOwnerGroupId,
                           String aLanguage) {
        super(aCreationDate, aOwnerId, aOwnerGroupId, aLanguage);
        mAccommodationCategory = CategoryAccommodation.AccommodationCategoryNone;
    }

    @Override
    public ProductType getProductType() {
        return ProductType.ProductTypeTourism;
    }

    @Override
    public TourType getTourType() {
        return TourType.TourTypeAccommodation;
    }

    public CategoryAccommodation getAccommodationCategory() {
        return mAccommodationCategory;
    }

    public String getAddress() {
        return mAddress;
    }

    public String getLocation() {
        return mLocation;
    }

    public int getRating() {
        return mRating;
    }

    public void setAccommodationCategory(CategoryAccommodation aAccommodationCategory) {
        mAccommodationCategory = aAccommodationCategory;
    }

    public void setAddress(String aAddress) {
        mAddress = aAddress;
    }

    public void setLocation(String aLocation) {
        mLocation = aLocation;
    }

    public void setRating(int aRating) {
        mRating = aRating;
    }

    /* --- Instance Members --- */
    private String mAddress;
    private String mLocation;
    private CategoryAccommodation mAccommodationCategory;
    private int mRating;

    /* --- Parcelable --- */
    protected TourAccommodation(Parcel in) {
        // super reads the shared Tour fields first; the four extras follow in write order. The
        // category is rebuilt from its int code with CategoryAccommodation.fromInt.
        super(in);
        mAddress =  (String) in.readValue(String.class.getClassLoader());
        mLocation =  (String) in.readValue(String.class.getClassLoader());
        mAccommodationCategory =
            CategoryAccommodation.fromInt(in.readInt());
        mRating = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writing the type code first is what lets Tour.CREATOR or TourAccommodation.CREATOR pick
        // this class. The Tour part itself writes no code.
        dest.writeInt(getTourType().toInt());

        //Parent writes the Tour part:
        super.writeToParcel(dest, flags);

        dest.writeValue(mAddress);
        dest.writeValue(mLocation);
        // The category is stored as its int code, which fromInt in the Parcel constructor turns
        // back into an enum value. The rating follows as a plain int.
        dest.writeInt(mAccommodationCategory.toInt());
        dest.writeInt(mRating);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<TourAccommodation> CREATOR =
        new Parcelable.Creator<TourAccommodation>() {

        @Override
        public TourAccommodation createFromParcel(Parcel in) {
            // Consumes the leading code written by writeToParcel. Only TourTypeAccommodation leads
            // to construction.
            final int typeVal = in.readInt();
            final TourType type = TourType.fromInt(typeVal);
            if (type == TourType.TourTypeAccommodation) {
                return new TourAccommodation(in);
            } else {
                // Any other code is reported to RuntimeExceptionHandler, and null is returned if
                // that call returns.
                RuntimeExceptionHandler.Instance()
                        .mThrow("TourAccommodation::createFromParcel: wrong TourType ("
                                + typeVal + ")");
                return null;
            }
        }

        @Override
        public TourAccommodation[] newArray(int size) {
            return new TourAccommodation[size];
        }
    };
}
