/*
 * Carries a web-service reply as a numeric code, a message and a body, and can cross Android
 * process boundaries as a Parcelable.
 */
package world.juicy.virtours.sync.model.appservice;

import android.os.Parcel;
import android.os.Parcelable;

public class WSResponse implements Parcelable {

	public static final Parcelable.Creator<WSResponse> CREATOR = new Parcelable.Creator<WSResponse>() {
		@Override
		public WSResponse createFromParcel(Parcel source) {
			return new WSResponse(source);
		}

		@Override
		public WSResponse[] newArray(int size) {
			return new WSResponse[size];
		}
	};
	private int mCode;
	private String mMessage;
	private String mBody;

	public WSResponse(int code, String message, String body) {
		mCode = code;
		mMessage = message;
		mBody = body;
	}

	/**
	 * Must read in the same order writeToParcel writes: int code, then message, then body;
	 * readValue lets either string come back as null.
	 */
	private WSResponse(Parcel in) {
		mCode = in.readInt();
		mMessage = (String) in.readValue(String.class.getClassLoader());
		mBody = (String) in.readValue(String.class.getClassLoader());
	}

	public String getBody() {
		return mBody;
	}

	public int getCode() {
		return mCode;
	}

	public String getMessage() {
		return mMessage;
	}

	/**
	 * A body that is null, empty or only whitespace counts as absent; for example "  " trims to
	 * length 0 and gives false.
	 */
	public boolean hasBody() {
		return mBody != null && mBody.trim().length() > 0;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCode);
		dest.writeValue(mMessage);
		dest.writeValue(mBody);
	}
}
