/*
 * Models a destination tour as a Parcelable Tour that adds one destination category and reports
 * the tourism product type. writeToParcel writes a TourType tag, then the base Tour fields, then
 * the category's int. CREATOR reads the tag and checks it before it calls the Parcel constructor.
 * That constructor reads the base fields through super and then the category, so the write order
 * and the read order must stay the same.
 */
package world.juicy.virtours.sync.model.core.tour;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.CategoryDestination;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class TourDestination
	extends Tour
	implements Parcelable
{
	/**
	 * The tag is read here and not in the constructor, so the Parcel constructor starts at the
	 * base fields. On a tag mismatch it reports through the handler and returns null if mThrow
	 * returns.
	 */
	public static final Parcelable.Creator<TourDestination> CREATOR =
		new Creator<TourDestination>() {
			public TourDestination createFromParcel(Parcel in) {
				int type = in.readInt();
				if(TourType.fromInt(type) == TourType.TourTypeDestination) {
					return new TourDestination(in);
				} else {
					RuntimeExceptionHandler.Instance().mThrow("TourDestination::createFromParcel: wrong TourType (" + type + ")");
					return null;
				}
			}
	
			public TourDestination[] newArray(int size) {
				return new TourDestination[size];
			}
		};

	/**
	 * Both public constructors set this to DestinationCategoryNone; only the Parcel constructor
	 * reads it from the stream.
	 */
	private CategoryDestination destinationCategory;

	public TourDestination()
	{
		super();
		this.destinationCategory = CategoryDestination.DestinationCategoryNone;
	}

	public TourDestination(long creationDate, long ownerId, long ownerGroupId, String language)
	{
		super(creationDate, ownerId, ownerGroupId, language);
		this.destinationCategory = CategoryDestination.DestinationCategoryNone;
	}

	protected TourDestination(Parcel in)
	{
		super(in);
		// This is read after super(in) because writeToParcel writes the category after the base
		// fields.
		this.destinationCategory = CategoryDestination.fromInt(in.readInt());
	}

	public ProductType getProductType()
	{
		return ProductType.ProductTypeTourism;
	}

	public TourType getTourType()
	{
		return TourType.TourTypeDestination;
	}

	public CategoryDestination getDestinationCategory()
	{
		return this.destinationCategory;
	}

	public void setDestinationCategory(CategoryDestination destinationCategory)
	{
		this.destinationCategory = destinationCategory;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeInt(getTourType().toInt());
		super.writeToParcel(out, flags);
		// The category must be non-null here, because toInt() is called on it.
		out.writeInt(this.destinationCategory.toInt());
	}
}
