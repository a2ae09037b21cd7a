/*
 * Models an essential tour as a Tour with no fields of its own and the essential product type. The
 * Parcel layout is a TourType tag followed by the base Tour fields. CREATOR takes the tag off the
 * stream and checks it before the Parcel constructor hands the rest to super.
 */
package world.juicy.virtours.sync.model.core.tour;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class TourEssential
	extends Tour
	implements Parcelable
{
	/**
	 * On a wrong tag it reports through the handler and returns null if mThrow returns. This keeps
	 * a parcel of another tour type from being read as this class.
	 */
	public static final Parcelable.Creator<TourEssential> CREATOR =
		new Creator<TourEssential>() {
			public TourEssential createFromParcel(Parcel in) {
				int type = in.readInt();
				if (TourType.fromInt(type) == TourType.TourTypeEssential) {
					return new TourEssential(in);
				} else {
					RuntimeExceptionHandler.Instance().mThrow("TourEssential::createFromParcel: wrong TourType (" + type + ")");
					return null;
				}
			}

			public TourEssential[] newArray(int size) {
				return new TourEssential[size];
			}
		};

	public TourEssential()
	{
		super();
	}

	public TourEssential(long creationDate, long ownerId, long ownerGroupId, String language)
	{
		super(creationDate, ownerId, ownerGroupId, language);
	}

	protected TourEssential(Parcel in)
	{
		super(in);
	}

	public ProductType getProductType() {
		return ProductType.ProductTypeEssential;
	}

	public TourType getTourType() {
		return TourType.TourTypeEssential;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The tag goes first so CREATOR can check it before building the object. The constructor
		// does not read it back.
		out.writeInt(getTourType().toInt());
		super.writeToParcel(out, flags);
	}
}
