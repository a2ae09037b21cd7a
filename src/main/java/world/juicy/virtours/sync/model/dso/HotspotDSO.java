/*
 * Flattens a Hotspot model, or one of its subtypes, into a single record whose @SerializedName
 * keys Gson writes out. Each subtype constructor first calls the base constructor for the shared
 * fields and then fills in its own. The overload is chosen at compile time from the argument's
 * static type, so passing a subtype through a Hotspot reference runs only the base constructor,
 * and the subtype fields stay null, 0 or false. jsonData is kept as a parsed tree rather than as
 * text.
 */
package world.juicy.virtours.sync.model.dso;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;

import world.juicy.virtours.sync.model.core.hotspot.Hotspot;
import world.juicy.virtours.sync.model.core.hotspot.HotspotAudio;
import world.juicy.virtours.sync.model.core.hotspot.HotspotImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotLensFlare;
import world.juicy.virtours.sync.model.core.hotspot.HotspotNavigation;
import world.juicy.virtours.sync.model.core.hotspot.HotspotStartPoint;
import world.juicy.virtours.sync.model.core.hotspot.HotspotText;
import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotVideo;

public class HotspotDSO
{
	@SerializedName("id")
	private String id;
	@SerializedName("hotspotType")
	protected String type;
	@SerializedName("panoramaNavigationId")
	private String panoramaNavigationId;
	@SerializedName("panoramaId")
	private String panoramaId;

	@SerializedName("title")
	private String title;
	@SerializedName("imageId")
	private String imageId;
	@SerializedName("imageSize")
	private int imageSize;
	@SerializedName("details")
	private String details;
	@SerializedName("audioId")
	private String audioId;
	@SerializedName("audioSize")
	private int audioSize;
	@SerializedName("videoId")
	private String videoId;
	@SerializedName("videoSize")
	private int videoSize;
	/**
	 * Only the lens-flare constructor sets intensity; the other constructors leave it at 0.
	 */
	@SerializedName("intensity")
	private float intensity;

	@SerializedName("x")
	private float x;
	@SerializedName("y")
	private float y;
	@SerializedName("z")
	private float z;
	@SerializedName("popupSize")
	private String popupSize;
	@SerializedName("version")
	private String version;
	@SerializedName("layoutType")
	private String layoutType;
	@SerializedName("autoshow")
	private boolean autoshow;
	/**
	 * Because this is a JsonElement, Gson writes it as nested JSON rather than as one quoted
	 * string.
	 */
	@SerializedName("jsonData")
	private JsonElement jsonData;
	@SerializedName("titleVisible")
	private boolean titleVisible;
	@SerializedName("titleColor")
	private String titleColor;
	@SerializedName("startImageId")
	private String startImageId;
	/**
	 * The sizes are held as Strings so that an absent image can show null instead of 0.
	 */
	@SerializedName("startImageSize")
	private String startImageSize;
	@SerializedName("endImageId")
	private String endImageId;
	@SerializedName("endImageSize")
	private String endImageSize;

	/**
	 * The base constructor fills the fields every hotspot shares. The subtype overloads call it
	 * first and then add their own fields.
	 */
	public HotspotDSO(Hotspot o, String panoId) {
		this.id = o.getId();
		this.type = o.getType().toString();

		this.x = o.getX();
		this.y = o.getY();
		this.z = o.getZ();
		this.panoramaId = panoId;
		this.popupSize = o.getPopupSize().toString();
		this.version = o.getVersion();
		this.autoshow = o.isAutoshow();
		// The hotspot's JSON text is parsed once here. Malformed text makes Gson throw
		// JsonSyntaxException, and the constructor fails.
		this.jsonData = new JsonParser().parse(o.getJsonData());
		this.titleVisible = o.isTitleVisible();
		this.titleColor = o.getTitleColor();
		this.startImageId = o.getStartImageId();
		// A null startImageId gives a null size, whatever getStartImageSize returns. If the id is
		// set and the size is 2048, the field becomes "2048". endImageSize follows the same rule.
		this.startImageSize = this.startImageId == null ? null : String.valueOf(o.getStartImageSize());
		this.endImageId = o.getEndImageId();
		this.endImageSize = this.endImageId == null ? null : String.valueOf(o.getEndImageSize());
	}

	public HotspotDSO(HotspotAudio o, String panoId) {
		// The cast picks the base overload; without it the call would resolve to this same
		// constructor.
		this((Hotspot)o, panoId);

		this.audioId = o.getAudioId();
		this.audioSize = o.getAudioSize();
		this.title = o.getTitle();
	}

	public HotspotDSO(HotspotImage o, String panoId) {
		this((Hotspot)o, panoId);

		this.imageId = o.getImageId();
		this.imageSize = o.getImageSize();
		// For image hotspots, the caption is stored under the title key.
		this.title = o.getCaption();
	}

	public HotspotDSO(HotspotLensFlare o, String panoId) {
		this((Hotspot)o, panoId);

		this.intensity = o.getIntensity();
	}

	public HotspotDSO(HotspotNavigation o, String panoId) {
		this((Hotspot)o, panoId);

		this.panoramaNavigationId = o.getPanoramaNavigationId();
	}

	/**
	 * A start point adds nothing beyond the shared fields.
	 */
	public HotspotDSO(HotspotStartPoint o, String panoId) {
		this((Hotspot)o, panoId);
	}

	public HotspotDSO(HotspotText o, String panoId) {
		this((Hotspot)o, panoId);

		this.title = o.getTitle();
		this.details = o.getDetails();
	}

	public HotspotDSO(HotspotTextImage o, String panoId) {
		this((Hotspot)o, panoId);

		// Only text-image hotspots set layoutType. Here the caption goes to details, while in the
		// image overload the caption goes to title.
		this.layoutType = o.getLayoutType().toString();
		this.imageId = o.getImageId();
		this.imageSize = o.getImageSize();
		this.title = o.getTitle();
		this.details = o.getCaption();
	}

	public HotspotDSO(HotspotVideo o, String panoId) {
		this((Hotspot)o, panoId);

		this.videoId = o.getVideoId();
		this.videoSize = o.getVideoSize();
		this.title = o.getTitle();
	}

	public String getId() {
		return this.id;
	}

	public String getType() {
		return this.type;
	}

	public String getPanoramaNavigationId() {
		return this.panoramaNavigationId;
	}

	public String getPanoramaId() {
		return this.panoramaId;
	}

	public String getTitle() {
		return this.title;
	}

	public String getDetails() {
		return this.details;
	}

	public float getIntensity() {
		return this.intensity;
	}

	public String getImageId() {
		return this.imageId;
	}

	public int getImageSize() {
		return this.imageSize;
	}

	public String getAudioId() {
		return this.audioId;
	}

	public int getAudioSize() {
		return this.audioSize;
	}

	public String getVideoId() {
		return this.videoId;
	}

	public int getVideoSize() {
		return this.videoSize;
	}

	public float getX() {
		return this.x;
	}

	public float getY() {
		return this.y;
	}

	public float getZ() {
		return this.z;
	}

	public String getPopupSize() {
		return this.popupSize;
	}

	public String getVersion() {
		return this.version;
	}

	public String getLayoutType() {
		return this.layoutType;
	}

	public boolean isAutoshow() {
		return this.autoshow;
	}

	public String getJsonData() {
		// The stored tree is serialized again, so the result is compact JSON and may differ in
		// spacing from the text the model held.
		return this.jsonData.toString();
	}

	public boolean isTitleVisible() {
		return this.titleVisible;
	}

	public String getTitleColor() {
		return this.titleColor;
	}

	public String getStartImageId() {
		return this.startImageId;
	}

	/**
	 * This returns the String form set in the constructor and is null when no start image id was
	 * given.
	 */
	public String getStartImageSize() {
		return this.startImageSize;
	}

	public String getEndImageId() {
		return this.endImageId;
	}

	public String getEndImageSize() {
		return this.endImageSize;
	}
}
