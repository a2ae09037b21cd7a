/*
 * Parcelable value holding a storage limit, the current usage and an availability flag, as built
 * by Parser.parseStorageInfo. The fields are set only when the object is constructed, either
 * directly or from a Parcel.
 */
package world.juicy.virtours.sync.model;

import android.os.Parcel;
import android.os.Parcelable;

public class StorageInfo implements Parcelable {

  private long storageLimit;
  private long storageUsage;
  private boolean storageAvailable;

  public StorageInfo(long storageLimit, long storageUsage, boolean storageAvailable) {
    this.storageLimit = storageLimit;
    this.storageUsage = storageUsage;
    this.storageAvailable = storageAvailable;
  }
  /**
   * Reads fields in the exact order writeToParcel writes them: two longs, then one byte. Changing
   * the order on one side alone would mix up the values.
   */
  private StorageInfo(Parcel parcel) {
    storageLimit = parcel.readLong();
    storageUsage = parcel.readLong();
    storageAvailable = parcel.readByte() == 1;
  }

  public long getStorageLimit() {
    return storageLimit;
  }

  public long getStorageUsage() {
    return storageUsage;
  }

  public boolean isStorageAvailable() {
    return storageAvailable;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeLong(storageLimit);
    dest.writeLong(storageUsage);
    // The boolean is stored as byte 1 or 0; the Parcel constructor treats only 1 as true.
    dest.writeByte((byte) (storageAvailable ? 1 : 0));
  }

  /**
   * Android uses this creator to rebuild StorageInfo objects and arrays from a Parcel.
   */
  public static final Parcelable.Creator<StorageInfo> CREATOR = new Parcelable.Creator<StorageInfo>() {
    public StorageInfo createFromParcel(Parcel in) {
      return new StorageInfo(in);
    }

    public StorageInfo[] newArray(int size) {
      return new StorageInfo[size];
    }
  };
}
