/*
 * Models a report tour as a Parcelable Tour that adds a publication time and reports the report
 * product type. The parcel holds a TourType tag, the base Tour fields, and then the time as a
 * long. CREATOR checks the tag before the Parcel constructor reads the rest.
 */
package world.juicy.virtours.sync.model.core.tour;

import android.os.Parcel;
import android.os.Parcelable;

import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public class TourReport
	extends Tour
	implements Parcelable
{
	/**
	 * A tag other than the report type is reported through the handler, and the method returns
	 * null if mThrow returns.
	 */
	public static final Parcelable.Creator<TourReport> CREATOR =
		new Creator<TourReport>() {
			public TourReport createFromParcel(Parcel in) {
				int type = in.readInt();
				if (TourType.fromInt(type) == TourType.TourTypeReport) {
					return new TourReport(in);
				} else {
					RuntimeExceptionHandler.Instance().mThrow("TourReport::createFromParcel: wrong TourType (" + type + ")");
					return null;
				}
			}

			public TourReport[] newArray(int size) {
				return new TourReport[size];
			}
		};

	/**
	 * Neither public constructor sets this, so it stays 0 until setPublicationTime is called.
	 */
	private long publicationTime;

	public TourReport()
	{
		super();
	}

	public TourReport(long creationDate, long ownerId, long ownerGroupId, String language)
	{
		super(creationDate, ownerId, ownerGroupId, language);
	}

	protected TourReport(Parcel in)
	{
		super(in);
		// This is read last because writeToParcel writes it after the base fields.
		this.publicationTime = in.readLong();
	}

	public ProductType getProductType() {
		return ProductType.ProductTypeReport;
	}

	public TourType getTourType() {
		return TourType.TourTypeReport;
	}

	public long getPublicationTime() {
		return this.publicationTime;
	}

	public void setPublicationTime(long publicationTime) {
		this.publicationTime = publicationTime;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The tag is written before super so CREATOR can check it before construction.
		out.writeInt(getTourType().toInt());
		super.writeToParcel(out, flags);
		out.writeLong(this.publicationTime);
	}
}
