package world.juicy.virtours.sync.model.dso;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import world.juicy.virtours.sync.model.core.Panorama;

/**
 * A serializable version of a Panorama
 *
 * @see world.juicy.virtours.sync.model.core.Panorama
 */
@SuppressWarnings("WeakerAccess")
public class PanoramaDSO {
    private int cubemapImageOneSize;
    private int cubemapImageTwoSize;
    private boolean cubemapReady = false;
    /**
     * The empty list exists only when a constructor runs. This class has no no-argument
     * constructor, so Gson can create instances without running field initializers, which leaves
     * this null after deserialization.
     */
    private List<HotspotDSO> hotspot = new ArrayList<>();
    @SerializedName("id") private String id;
    @SerializedName("name") private String name;
    @SerializedName("mediaType") private String mediaType;
    @SerializedName("imageOneId") private String imageOneId;
    @SerializedName("imageOneSize") private int imageOneSize;
    @SerializedName("imageTwoId") private String imageTwoId;
    @SerializedName("imageTwoSize") private int imageTwoSize;
    @SerializedName("videoId") private String videoId;
    @SerializedName("videoSize") private int videoSize;
    @SerializedName("videoLowResId") private String videoLowResId;
    @SerializedName("videoLowResSize") private int videoLowResSize;
    @SerializedName("videoWebId") private String videoWebId;
    @SerializedName("videoWebSize") private int videoWebSize;
    @SerializedName("videoStreamingUrl") private String videoStreamingUrl;
    @SerializedName("environmentalAudioId") private String environmentalAudioId;
    @SerializedName("environmentalAudioSize") private int environmentalAudioSize;
    @SerializedName("imageBackgroundId") private String imageBackgroundId;
    @SerializedName("imageBackgroundSize") private int imageBackgroundSize;
    @SerializedName("pitch") private float pitch;
    @SerializedName("roll") private float roll;
    @SerializedName("yaw") private float yaw;
    @SerializedName("thumbnailId") private String thumbnailId;
    @SerializedName("customThumbnailId") private String customThumbnailId;
    @SerializedName("version") private String version;
    /**
     * The JSON key is "layoutType" while the field and getter use layoutTpe. The annotation keeps
     * the key fixed even if the field is renamed.
     */
    @SerializedName("layoutType") private String layoutTpe;
    @SerializedName("tourId") private String tourId;


    /**
     * Constructor
     *
     * @param panorama The Panorama to copy data from
     * @param tourId   The associated Tour
     */
    public PanoramaDSO(Panorama panorama, String tourId) {

        // Each value is copied from the Panorama one by one. A null panorama throws on this first
        // call.
        id = panorama.getId();
        name = panorama.getName();
        // The media type is stored as its string form. A null media type throws a
        // NullPointerException here.
        mediaType = panorama.getMediaType().toString();
        imageOneId = panorama.getImageOneId();
        imageOneSize = panorama.getImageOneSize();
        imageTwoId = panorama.getImageTwoId();
        imageTwoSize = panorama.getImageTwoSize();
        videoId = panorama.getVideoId();
        videoSize = panorama.getVideoSize();
        videoLowResId = panorama.getVideoLowResId();
        videoLowResSize = panorama.getVideoLowResSize();
        videoWebId = panorama.getVideoWebId();
        videoWebSize = panorama.getVideoWebSize();
        videoStreamingUrl = panorama.getVideoStreamingUrl();
        environmentalAudioId = panorama.getEnvironmentalAudioId();
        environmentalAudioSize = panorama.getEnvironmentalAudioSize();
        imageBackgroundId = panorama.getBackgroundImageId();
        imageBackgroundSize = panorama.getBackgroundImageSize();
        pitch = panorama.getPitch();
        roll = panorama.getRoll();
        yaw = panorama.getYaw();
        thumbnailId = panorama.getThumbnailId();
        customThumbnailId = panorama.getCustomThumbnailId();
        version = panorama.getVersion();
        layoutTpe = panorama.getLayoutType();
        // The tour id comes from the caller, not the Panorama, so the DSO carries whichever tour
        // id is passed in.
        this.tourId = tourId;


    }

    /**
     * Gets id.
     *
     * @return the id
     */
    public String getId() {
        return id;
    }

    /**
     * Gets name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets media type.
     *
     * @return the media type
     */
    public String getMediaType() {
        return mediaType;
    }

    /**
     * Gets image one id.
     *
     * @return the image one id
     */
    public String getImageOneId() {
        return imageOneId;
    }

    /**
     * Gets image one size.
     *
     * @return the image one size
     */
    public int getImageOneSize() {
        return imageOneSize;
    }

    /**
     * Gets image one cubemap size.
     *
     * @return the image one cubemap size
     */
    public int getImageOneCubemapSize() {
        // This is always 0 for an instance built by the constructor; only deserialization can fill
        // it.
        return cubemapImageOneSize;
    }

    /**
     * Gets image two id.
     *
     * @return the image two id
     */
    public String getImageTwoId() {
        return imageTwoId;
    }

    /**
     * Gets image two size.
     *
     * @return the image two size
     */
    public int getImageTwoSize() {
        return imageTwoSize;
    }

    /**
     * Gets image two cubemap size.
     *
     * @return the image two cubemap size
     */
    public int getImageTwoCubemapSize() {
        // Like the first cubemap size, this stays 0 unless the instance was deserialized.
        return cubemapImageTwoSize;
    }

    /**
     * Gets video id.
     *
     * @return the video id
     */
    public String getVideoId() {
        return videoId;
    }

    /**
     * Gets video size.
     *
     * @return the video size
     */
    public int getVideoSize() {
        return videoSize;
    }

    /**
     * Gets low-resolution video id.
     *
     * @return the video low res id
     */
    public String getVideoLowResId() {
        return videoLowResId;
    }

    /**
     * Gets low-resolution video size.
     *
     * @return the video low res size
     */
    public int getVideoLowResSize() {
        return videoLowResSize;
    }

    /**
     * Gets web video id.
     *
     * @return the video web id
     */
    public String getVideoWebId() {
        return videoWebId;
    }

    /**
     * Gets web video size.
     *
     * @return the video web size
     */
    public int getVideoWebSize() {
        return videoWebSize;
    }

    /**
     * Gets streaming video url.
     *
     * @return the video streaming url
     */
    public String getVideoStreamingUrl() {
        return videoStreamingUrl;
    }

    /**
     * Gets environmental audio id.
     *
     * @return the environmental audio id
     */
    public String getEnvironmentalAudioId() {
        return environmentalAudioId;
    }

    /**
     * Gets environmental audio size.
     *
     * @return the environmental audio size
     */
    public int getEnvironmentalAudioSize() {
        return environmentalAudioSize;
    }

    /**
     * Gets background image id.
     *
     * @return the background image id
     */
    public String getBackgroundImageId() {
        return imageBackgroundId;
    }

    /**
     * Gets background image size.
     *
     * @return the background image size
     */
    public int getBackgroundImageSize() {
        return imageBackgroundSize;
    }

    /**
     * Gets pitch value.
     *
     * @return the pitch
     */
    public float getPitch() {
        return pitch;
    }

    /**
     * Gets roll value.
     *
     * @return the roll
     */
    public float getRoll() {
        return roll;
    }

    /**
     * Gets yaw value.
     *
     * @return the yaw
     */
    public float getYaw() {
        return yaw;
    }

    /**
     * Gets custom thumbnail id.
     *
     * @return the custom thumbnail id
     */
    public String getCustomThumbnailId() {
        return customThumbnailId;
    }

    /**
     * Gets thumbnail id.
     *
     * @return the thumbnail id
     */
    public String getThumbnailId() {
        return thumbnailId;
    }

    /**
     * Gets tour id.
     *
     * @return the tour id
     */
    public String getTourId() {
        return tourId;
    }

    /**
     * Gets version.
     *
     * @return the version
     */
    public String getVersion() {
        return version;
    }

    /**
     * Gets layout type.
     *
     * @return the layout tpe
     */
    public String getLayoutTpe() {
        return layoutTpe;
    }

    /**
     * Gets hotspots list.
     *
     * @return the hotspots
     */
    public List<HotspotDSO> getHotspots() {
        // This returns the internal list itself, not a copy, so anything the caller adds ends up
        // in the serialized output.
        return hotspot;
    }

    /**
     * Gets cubemap ready.
     *
     * @return the cubemap ready
     */
    public boolean isCubemapReady() {
        // This is false for every instance built by the constructor; only deserialization can set
        // it.
        return cubemapReady;
    }
}
