/*
 * Holds the string keys for tour, panorama and hotspot records in three groups, marked by the
 * TOUR, PANO and HO name prefixes. Several key strings repeat across the groups, such as "id",
 * "version", "layoutType", "environmentalAudioId" and "imageBackgroundId". A key string alone
 * therefore does not tell which record it belongs to. The constants are compile-time constants, so
 * classes that use them copy the values at compile time and must be recompiled after a value
 * changes.
 */
package world.juicy.virtours.sync.model.dso;

public interface DSOFields
{
	/**
	 * Tour keys, with one key for each stored tour attribute, including the subtype fields.
	 */
	public final static String COLUMN_TOUR_ID							= "id";
	public final static String COLUMN_TOUR_EXTID						= "extId";
	public final static String COLUMN_TOUR_OWNERID						= "ownerId";
	public final static String COLUMN_TOUR_OWNERGROUPID					= "ownerGroupId";
	public final static String COLUMN_TOUR_THUMBNAILID					= "thumbnailId";
	public final static String COLUMN_TOUR_LATITUDE						= "latitude";
	public final static String COLUMN_TOUR_LONGITUDE					= "longitude";
	public final static String COLUMN_TOUR_RATING						= "rating";
	/**
	 * The tour type and the product type are kept as separate keys, matching getTourType and
	 * getProductType on the Tour subclasses.
	 */
	public final static String COLUMN_TOUR_TOURTYPE						= "tourType";
	public final static String COLUMN_TOUR_TOURREFERENCEID				= "tourReferenceId";
	public final static String COLUMN_TOUR_AREAID						= "areaId";
	public final static String COLUMN_TOUR_REGIONID						= "regionId";
	public final static String COLUMN_TOUR_DISTRICTID					= "districtId";
	public final static String COLUMN_TOUR_COUNTRYID					= "countryId";
	public final static String COLUMN_TOUR_CREATIONDATE					= "creationDate";
	public final static String COLUMN_TOUR_NAME							= "name";
	public final static String COLUMN_TOUR_LOCATION						= "location";
	public final static String COLUMN_TOUR_DETAILS						= "details";
	public final static String COLUMN_TOUR_ADDRESS						= "address";
	public final static String COLUMN_TOUR_MAINPANORAMAID				= "mainPanoramaId";
	public final static String COLUMN_TOUR_AUTOSTART					= "autostart";
	public final static String COLUMN_TOUR_LANGUAGE						= "language";
	public final static String COLUMN_TOUR_PRODUCTYTYPE					= "productType";
	/**
	 * This key names the same attribute as TourDestination's destinationCategory field.
	 */
	public final static String COLUMN_TOUR_DESTINATIONCATEGORY			= "destinationCategoryId";
	public final static String COLUMN_TOUR_ACCOMODATIONCATEGORY			= "accomodationCategoryId";
	/**
	 * These three keys share names with TourRealEstate's value, squareMeters and sections fields.
	 */
	public final static String COLUMN_TOUR_VALUE						= "value";
	public final static String COLUMN_TOUR_SQUAREMETERS					= "squareMeters";
	public final static String COLUMN_TOUR_SECTIONS						= "sections";
	/**
	 * This key shares its name with TourReport's publicationTime field.
	 */
	public final static String COLUMN_TOUR_PUBLICATIONTIME				= "publicationTime";
	/**
	 * Media is keyed as id and size pairs, and the same pattern repeats in the panorama and
	 * hotspot groups.
	 */
	public final static String COLUMN_TOUR_IMAGEBACKGROUNDID			= "imageBackgroundId";
	public final static String COLUMN_TOUR_IMAGEBACKGROUNDSIZE			= "imageBackgroundSize";
	public final static String COLUMN_TOUR_ENVIRONMENTALAUDIOID			= "environmentalAudioId";
	public final static String COLUMN_TOUR_ENVIRONMENTALAUDIOSIZE		= "environmentalAudioSize";
	public final static String COLUMN_TOUR_VERSION						= "version";

	/**
	 * Panorama keys, linked to a tour through "tourId". The PANO thumbnail constant maps to the
	 * same "thumbnailId" string as the tour one.
	 */
	public final static String COLUMN_PANO_ID							= "id";
	public final static String COLUMN_PANO_TOURID						= "tourId";
	public final static String COLUMN_PANO_NAME							= "name";
	public final static String COLUMN_PANO_THUMBNAIL					= "thumbnailId";
	public final static String COLUMN_PANO_THUMBNAILCUSTOM				= "customThumbnailId";
	/**
	 * There are two image slots and three video variants, each an id and size pair, plus one
	 * streaming URL key without a size.
	 */
	public final static String COLUMN_PANO_IMAGEONEID					= "imageOneId";
	public final static String COLUMN_PANO_IMAGEONESIZE					= "imageOneSize";
	public final static String COLUMN_PANO_IMAGETWOID					= "imageTwoId";
	public final static String COLUMN_PANO_IMAGETWOSIZE					= "imageTwoSize";
	public final static String COLUMN_PANO_VIDEOID						= "videoId";
	public final static String COLUMN_PANO_VIDEOSTREAMINGURL			= "videoStreamingUrl";
	public final static String COLUMN_PANO_VIDEOSIZE					= "videoSize";
	public final static String COLUMN_PANO_VIDEOWEBID					= "videoWebId";
	public final static String COLUMN_PANO_VIDEOWEBSIZE					= "videoWebSize";
	public final static String COLUMN_PANO_VIDEOLOWRESID				= "videoLowResId";
	public final static String COLUMN_PANO_VIDEOLOWRESSIZE				= "videoLowResSize";
	public final static String COLUMN_PANO_MEDIATYPE					= "mediaType";
	public final static String COLUMN_PANO_ENVIRONMENTALAUDIOID			= "environmentalAudioId";
	public final static String COLUMN_PANO_ENVIRONMENTALAUDIOSIZE		= "environmentalAudioSize";
	/**
	 * Orientation angles, one key each for yaw, pitch and roll.
	 */
	public final static String COLUMN_PANO_YAW							= "yaw";
	public final static String COLUMN_PANO_PITCH						= "pitch";
	public final static String COLUMN_PANO_ROLL							= "roll";
	public final static String COLUMN_PANO_LAYOUT_TYPE					= "layoutType";
	public final static String COLUMN_PANO_IMAGEBACKGROUNDID			= "imageBackgroundId";
	public final static String COLUMN_PANO_IMAGEBACKGROUNDSIZE			= "imageBackgroundSize";
	public final static String COLUMN_PANO_VERSION						= "version";

	public final static String COLUMN_HO_ID								= "id";
	public final static String COLUMN_HO_TYPE							= "hotspotType";
	public final static String COLUMN_HO_PANOID							= "panoramaId";
	public final static String COLUMN_HO_TITLE							= "title";
	public final static String COLUMN_HO_DETAILS						= "details";
	public final static String COLUMN_HO_IMAGEID						= "imageId";
	public final static String COLUMN_HO_IMAGESIZE						= "imageSize";
	public final static String COLUMN_HO_AUDIOID						= "audioId";
	public final static String COLUMN_HO_AUDIOSIZE						= "audioSize";
	public final static String COLUMN_HO_VIDEOID						= "videoId";
	public final static String COLUMN_HO_VIDEOSIZE						= "videoSize";
	public final static String COLUMN_HO_INTENSITY						= "intensity";
	public final static String COLUMN_HO_NAVID							= "panoramaNavigationId";
	/**
	 * The DIRX, DIRY and DIRZ constants map to the plain keys "x", "y" and "z", as in HotspotDSO.
	 */
	public final static String COLUMN_HO_DIRX							= "x";
	public final static String COLUMN_HO_DIRY							= "y";
	public final static String COLUMN_HO_DIRZ							= "z";
	public final static String COLUMN_HO_POPUPSIZE						= "popupSize";
	public final static String COLUMN_HO_VERSION						= "version";
	public final static String COLUMN_HO_LAYOUTTYPE						= "layoutType";
	public final static String COLUMN_HO_AUTOSHOW						= "autoshow";
	public final static String COLUMN_HO_JSONDATA						= "jsonData";
	public final static String COLUMN_HO_TITLEVISIBLE					= "titleVisible";
	public final static String COLUMN_HO_TITLECOLOR						= "titleColor";
	/**
	 * HotspotDSO keeps the start and end image sizes under these keys as strings and leaves them
	 * null when the matching id is null.
	 */
	public final static String COLUMN_HO_STARTIMAGEID					= "startImageId";
	public final static String COLUMN_HO_STARTIMAGESIZE					= "startImageSize";
	public final static String COLUMN_HO_ENDIMAGEID						= "endImageId";
	public final static String COLUMN_HO_ENDIMAGESIZE					= "endImageSize";
}
