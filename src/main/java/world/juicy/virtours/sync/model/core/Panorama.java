/*
 * Holds one panorama of a tour: its id and name, a media type, ids and sizes of its image, video,
 * audio and background assets, orientation angles, thumbnails, version, layout type, a
 * cubemap-ready flag and a list of hotspots. Setters fill it in field by field. The size getters
 * that take a boolean pick cubemap sizes only after cubemapReady is set. It is Parcelable, and the
 * Parcel constructor must read every field in exactly the order, and with the same primitive kind,
 * that writeToParcel writes.
 */
package world.juicy.virtours.sync.model.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import world.juicy.virtours.sync.model.core.enums.MediaType;
import world.juicy.virtours.sync.model.core.hotspot.Hotspot;

public class Panorama implements Parcelable {

	public static final boolean PREFER_CUBEMAP = false;
	public static final boolean PREFER_LOWRES_VIDEO = false;
	/**
	 * Rebuilds instances through the protected Parcel constructor; Android needs this public
	 * static field to unparcel a Panorama.
	 */
	public static final Parcelable.Creator<Panorama> CREATOR = new Parcelable.Creator<Panorama>() {
		@Override
		public Panorama createFromParcel(Parcel source) {
			return new Panorama(source);
		}

		@Override
		public Panorama[] newArray(int size) {
			return new Panorama[size];
		}
	};
	private String id;
	private String name;
	/**
	 * Defaults to a mono image, so a panorama built with the no-arg constructor already has a
	 * non-null media type for writeToParcel to convert.
	 */
	private MediaType mediaType = MediaType.MediaTypeImageMono;
	private String imageOneId;
	/**
	 * Asset sizes are ints, so each one is limited to Integer.MAX_VALUE; the boolean size getters
	 * widen them to long without changing the value.
	 */
	private int imageOneSize;
	private int imageOneCubemapSize;
	private String imageTwoId;
	private int imageTwoSize;
	private int imageTwoCubemapSize;
	private String videoId;
	private int videoSize;
	private String videoLowResId;
	private int videoLowResSize;
	private String videoWebId;
	private int videoWebSize;
	private String videoStreamingUrl;
	private String environmentalAudioId;
	private int environmentalAudioSize;
	private String imageBackgroundId;
	private int imageBackgroundSize;
	private float yaw;
	private float pitch;
	private float roll;
	private String thumbnailId;
	private String customThumbnailId;
	private String version;
	private String layoutType;
	/**
	 * Stays false until setCubemapReady(true) is called; while it is false, the boolean size
	 * getters ignore cubemap sizes even if they are set.
	 */
	private boolean cubemapReady = false;
	/**
	 * Created with the object and never reassigned, so the Parcel constructor can fill it in place
	 * and getHotspots hands out the live list.
	 */
	private ArrayList<Hotspot> hotspots = new ArrayList<Hotspot>();

	public Panorama() {}

	/**
	 * Field initializers, including the empty hotspots list and the default media type, run before
	 * this body, so readTypedList has a list to append into.
	 */
	protected Panorama(Parcel in) {
		this();
		// Strings use readValue, so a null id or name written with writeValue comes back as null.
		id = (String) in.readValue(String.class.getClassLoader());
		name = (String) in.readValue(String.class.getClassLoader());
		// The media type travels as the int from toInt and is rebuilt with MediaType.fromInt, so
		// the two conversions must stay in step.
		mediaType = MediaType.fromInt(in.readInt());
		imageOneId = (String) in.readValue(String.class.getClassLoader());
		imageOneSize = in.readInt();
		imageOneCubemapSize = in.readInt();
		imageTwoId = (String) in.readValue(String.class.getClassLoader());
		imageTwoSize = in.readInt();
		imageTwoCubemapSize = in.readInt();
		videoId = (String) in.readValue(String.class.getClassLoader());
		videoSize = in.readInt();
		videoLowResId = (String) in.readValue(String.class.getClassLoader());
		videoLowResSize = in.readInt();
		videoWebId = (String) in.readValue(String.class.getClassLoader());
		videoWebSize = in.readInt();
		videoStreamingUrl = (String) in.readValue(String.class.getClassLoader());
		environmentalAudioId = (String) in.readValue(String.class.getClassLoader());
		environmentalAudioSize = in.readInt();
		imageBackgroundId = (String) in.readValue(String.class.getClassLoader());
		imageBackgroundSize = in.readInt();
		yaw = in.readFloat();
		pitch = in.readFloat();
		roll = in.readFloat();
		thumbnailId = (String) in.readValue(String.class.getClassLoader());
		customThumbnailId = (String) in.readValue(String.class.getClassLoader());
		version = (String) in.readValue(String.class.getClassLoader());
		layoutType = (String) in.readValue(String.class.getClassLoader());
		// Hotspots are read with Hotspot.CREATOR at the same position where writeTypedList wrote
		// them, just before the cubemap flag.
		in.readTypedList(hotspots, Hotspot.CREATOR);
		// The flag was written as one byte, 1 for true and 0 for false; any other byte reads as
		// false.
		cubemapReady = in.readByte() == 1;
	}

	/**
	 * Returns the internal list itself, so adding or removing through it changes this panorama and
	 * what writeToParcel writes.
	 */
	public ArrayList<Hotspot> getHotspots() {
		return hotspots;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getImageOneId() {
		return imageOneId;
	}

	public int getImageOneSize() {
		return imageOneSize;
	}

	public int getImageOneCubemapSize() {
		return imageOneCubemapSize;
	}

	/**
	 * Uses the cubemap size only when the caller asks for it and cubemapReady is true. For
	 * example, with imageOneSize 5000, imageOneCubemapSize 4000 and cubemapReady false,
	 * getImageOneSize(true) returns 5000.
	 */
	public long getImageOneSize(boolean isCubemap) {
		return ((isCubemap && cubemapReady) ? imageOneCubemapSize : imageOneSize);
	}

	public String getImageTwoId() {
		return imageTwoId;
	}

	public int getImageTwoSize() {
		return imageTwoSize;
	}

	public int getImageTwoCubemapSize() {
		return imageTwoCubemapSize;
	}

	/**
	 * Applies the same rule as the image-one overload to the second image's sizes.
	 */
	public long getImageTwoSize(boolean isCubemap) {
		return ((isCubemap && cubemapReady) ? imageTwoCubemapSize : imageTwoSize);
	}

	public String getVideoId() {
		return videoId;
	}

	public int getVideoSize() {
		return videoSize;
	}

	public String getVideoLowResId() {
		return videoLowResId;
	}

	public int getVideoLowResSize() {
		return videoLowResSize;
	}

	public String getVideoWebId() {
		return videoWebId;
	}

	public int getVideoWebSize() {
		return videoWebSize;
	}

	public String getVideoStreamingUrl() {
		return videoStreamingUrl;
	}

	public String getEnvironmentalAudioId() {
		return environmentalAudioId;
	}

	public int getEnvironmentalAudioSize() {
		return environmentalAudioSize;
	}

	public String getBackgroundImageId() {
		return imageBackgroundId;
	}

	public int getBackgroundImageSize() {
		return imageBackgroundSize;
	}

	public float getRoll() {
		return roll;
	}

	public float getPitch() {
		return pitch;
	}

	public float getYaw() {
		return yaw;
	}

	public MediaType getMediaType() {
		return mediaType;
	}

	public String getCustomThumbnailId() {
		return customThumbnailId;
	}

	public String getThumbnailId() {
		return thumbnailId;
	}
	
	public String getVersion() { return version; }
	
	public boolean isCubemapReady() { return cubemapReady; }

	public String getLayoutType() {
		return layoutType;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setImageOneId(String imageOneId) {
		this.imageOneId = imageOneId;
	}

	public void setImageOneSize(int imageOneSize) {
		this.imageOneSize = imageOneSize;
	}

	public void setImageOneCubemapSize(int imageOneCubemapSize) { this.imageOneCubemapSize = imageOneCubemapSize; }

	public void setImageTwoId(String imageTwoId) {
		this.imageTwoId = imageTwoId;
	}

	public void setImageTwoSize(int imageTwoSize) {
		this.imageTwoSize = imageTwoSize;
	}

	public void setImageTwoCubemapSize(int imageTwoCubemapSize) { this.imageTwoCubemapSize = imageTwoCubemapSize; }

	public void setVideoId(String videoId) {
		this.videoId = videoId;
	}

	public void setVideoSize(int videoSize) {
		this.videoSize = videoSize;
	}

	public void setVideoLowResId( String videoLowResId ) {
		this.videoLowResId = videoLowResId;
	}

	public void setVideoLowResSize( int videoLowResSize ) {
		this.videoLowResSize = videoLowResSize;
	}

	public void setVideoWebId(String videoWebId) {
		this.videoWebId = videoWebId;
	}

	public void setVideoWebSize(int videoWebSize) {
		this.videoWebSize = videoWebSize;
	}

	public void setVideoStreamingUrl(String videoStreamingUrl) {
		this.videoStreamingUrl = videoStreamingUrl;
	}

	public void setEnvironmentalAudioId(String environmentalAudioId) {
		this.environmentalAudioId = environmentalAudioId;
	}

	public void setEnvironmentalAudioSize(int environmentalAudioSize) {
		this.environmentalAudioSize = environmentalAudioSize;
	}

	public void setBackgroundImageId(String imageBackgroundId) {
		this.imageBackgroundId = imageBackgroundId;
	}

	public void setBackgroundImageSize(int imageBackgroundSize) {
		this.imageBackgroundSize = imageBackgroundSize;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}

	public void setPitch(float pitch) {
	 	this.pitch = pitch;
	}

	public void setYaw(float yaw) {
		this.yaw = yaw;
	}

	/**
	 * Passing null here makes a later writeToParcel throw NullPointerException, because it calls
	 * toInt on the media type.
	 */
	public void setMediaType(MediaType mediatype) { this.mediaType = mediatype; }

	public void setCustomThumbnailId(String customThumbnailId) {
		this.customThumbnailId = customThumbnailId;
	}

	public void setThumbnailId(String thumbnailId) {
		this.thumbnailId = thumbnailId;
	}
	
	public void setVersion( String panoramaVersion ) { this.version = panoramaVersion; }

	public void setLayoutType(String layoutType) {
		this.layoutType = layoutType;
	}
	
	public void setCubemapReady( boolean ready ) { this.cubemapReady = ready; }
	
	/**
	 * Appends without checking ids, so duplicates are possible; in that case findHotspot returns
	 * the first match and removeHotspot removes the last.
	 */
	public void addHotspot(Hotspot hotspot) {
		hotspots.add(hotspot);
	}

	/**
	 * Walks from the end, so it removes and returns the last hotspot in the list with that id, or
	 * returns null if none matches. Removing at i is safe because the loop returns at once, and a
	 * null id matches nothing under the equals contract.
	 */
	public Hotspot removeHotspot(String hotspotId) {
		for (int i = hotspots.size() - 1; i >= 0; --i) {
			Hotspot hotspot = hotspots.get(i);
			if (hotspot.getId().equals(hotspotId)) {
				hotspots.remove(i);
				return hotspot;
			}
		}
		return null;
	}

	/**
	 * Scans from the front and returns the first hotspot whose id equals hotspotId, or null;
	 * hotspotId must not be null because equals is called on it.
	 */
	public Hotspot findHotspot(String hotspotId) {
		for (Hotspot hotspot : hotspots) {
			if (hotspotId.equals(hotspot.getId())) {
				return hotspot;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "Panorama{" +
				"id='" + id + '\'' +
				", name='" + name + '\'' +
				", mediatype='" + mediaType + '\'' +
				", imageOneId='" + imageOneId + '\'' +
				", imageOneSize=" + imageOneSize +
				", imageOneCubemapSize=" + imageOneCubemapSize +
				", imageTwoId='" + imageTwoId + '\'' +
				", imageTwoSize=" + imageTwoSize +
				", imageTwoCubemapSize=" + imageTwoCubemapSize +
				", videoId='" + videoId + '\'' +
				", videoSize=" + videoSize +
				", videoLowResId='" + videoLowResId + '\'' +
				", videoLowResSize=" + videoLowResSize +
				", videoWebId='" + videoWebId + '\'' +
				", videoWebSize=" + videoWebSize +
				", videoStreamingUrl='" + videoStreamingUrl + '\'' +
				", environmentalAudioId='" + environmentalAudioId + '\'' +
				", environmentalAudioSize=" + environmentalAudioSize +
				", imageBackgroundId='" + imageBackgroundId + '\'' +
				", imageBackgroundSize=" + imageBackgroundSize +
				", yaw=" + yaw +
				", pitch=" + pitch +
				", roll=" + roll +
				", thumbnailId='" + thumbnailId + '\'' +
				", customThumbnailId='" + customThumbnailId + '\'' +
				", layoutType='" + layoutType + '\'' +
				", hotspots=" + hotspots +
				'}';
	}

	/**
	 * Returns 0 because no file descriptors are written into the parcel.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here is the read order in the Parcel constructor; adding, removing or moving
	 * a field means changing both together, or every later field reads shifted data.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue(id);
		dest.writeValue(name);
		dest.writeInt(mediaType.toInt());
		dest.writeValue(imageOneId);
		dest.writeInt(imageOneSize);
		dest.writeInt(imageOneCubemapSize);
		dest.writeValue(imageTwoId);
		dest.writeInt(imageTwoSize);
		dest.writeInt(imageTwoCubemapSize);
		dest.writeValue(videoId);
		dest.writeInt(videoSize);
		dest.writeValue(videoLowResId);
		dest.writeInt(videoLowResSize);
		dest.writeValue(videoWebId);
		dest.writeInt(videoWebSize);
		dest.writeValue(videoStreamingUrl);
		dest.writeValue(environmentalAudioId);
		dest.writeInt(environmentalAudioSize);
		dest.writeValue(imageBackgroundId);
		dest.writeInt(imageBackgroundSize);
		dest.writeFloat(yaw);
		dest.writeFloat(pitch);
		dest.writeFloat(roll);
		dest.writeValue(thumbnailId);
		dest.writeValue(customThumbnailId);
		dest.writeValue(version);
		dest.writeValue(layoutType);
		// writeTypedList stores the count and then each hotspot, which readTypedList consumes
		// using Hotspot.CREATOR.
		dest.writeTypedList(hotspots);
		dest.writeByte(cubemapReady ? (byte) 1 : (byte) 0);
	}
}
