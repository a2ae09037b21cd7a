/*
 * Models a real-estate tour as a Parcelable Tour with an address, location, value, floor area and
 * section count. writeToParcel writes a TourType tag, the base Tour fields, the two strings, and
 * then value, squareMeters and sections in that order. CREATOR checks the tag, and the Parcel
 * constructor reads the rest back in the same sequence.
 */
package world.juicy.virtours.sync.model.core.tour;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class TourRealEstate
	extends Tour
	implements Parcelable
{
	public static final Parcelable.Creator<TourRealEstate> CREATOR =
		new Creator<TourRealEstate>() {
			public TourRealEstate createFromParcel(Parcel in) {
				int type = in.readInt();
				if (TourType.fromInt(type) == TourType.TourTypeRealEstate) {
					return new TourRealEstate(in);
				} else {
					RuntimeExceptionHandler.Instance().mThrow("TourRealEstate::createFromParcel: wrong TourType (" + type + ")");
					return null;
				}
			}

			public TourRealEstate[] newArray(int size) {
				return new TourRealEstate[size];
			}
		};

	/**
	 * The public constructors leave these five fields at their Java defaults: null strings and
	 * zero numbers.
	 */
	private String address;
	private String location;
	private int sections;
	private int squareMeters;
	private long value;

	public TourRealEstate()
	{
		super();
	}

	public TourRealEstate(long creationDate, long ownerId, long ownerGroupId, String language)
	{
		super(creationDate, ownerId, ownerGroupId, language);
	}

	protected TourRealEstate(Parcel in)
	{
		super(in);
		// The strings go through readValue/writeValue, which also carry null, so an unset address
		// or location comes back as null. The numbers after them are read as value, squareMeters,
		// sections, which is not their declaration order; this order must match writeToParcel.
		this.address = (String)in.readValue(String.class.getClassLoader());
		this.location = (String)in.readValue(String.class.getClassLoader());
		this.value = in.readLong();
		this.squareMeters = in.readInt();
		this.sections = in.readInt();
	}

	public ProductType getProductType() {
		return ProductType.ProductTypeRealEstate;
	}

	public TourType getTourType() {
		return TourType.TourTypeRealEstate;
	}

	public String getAddress()
	{
		return this.address;
	}

	public String getLocation()
	{
		return this.location;
	}

	public int getSections()
	{
		return this.sections;
	}

	public int getSquareMeters()
	{
		return this.squareMeters;
	}

	public long getValue()
	{
		return this.value;
	}

	public void setAddress(String address)
	{
		this.address = address;
	}

	public void setLocation(String location)
	{
		this.location = location;
	}

	public void setSections(int sections)
	{
		this.sections = sections;
	}

	public void setSquareMeters(int squareMeters)
	{
		this.squareMeters = squareMeters;
	}

	public void setValue(long value)
	{
		this.value = value;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The tag comes first for CREATOR's check, and the field order below must match the Parcel
		// constructor.
		out.writeInt(getTourType().toInt());
		super.writeToParcel(out, flags);
		out.writeValue(this.address);
		out.writeValue(this.location);
		out.writeLong(this.value);
		out.writeInt(this.squareMeters);
		out.writeInt(this.sections);
	}
}
