/*
 * Converts between the storage-side DSO objects and the core model in both directions. toFolder
 * walks a folder tree recursively and filters child folders and tours by a FilterStyle. Each kept
 * tour goes to toTour, which picks a Tour subclass, copies the shared fields and converts
 * panoramas through toPanorama, and their hotspots through toHotspot. In the other direction,
 * toTourDSO, toPanoramaDSO and toHotspotDSO pick the DSO constructor overload that matches the
 * runtime type. Most conversion problems are reported through RuntimeExceptionHandler or a log
 * warning, and the rejected item comes back as null so its caller leaves it out.
 */
package world.juicy.virtours.sync.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.Panorama;
import world.juicy.virtours.sync.model.core.enums.CategoryAccommodation;
import world.juicy.virtours.sync.model.core.enums.CategoryDestination;
import world.juicy.virtours.sync.model.core.enums.HotspotType;
import world.juicy.virtours.sync.model.core.enums.LayoutType;
import world.juicy.virtours.sync.model.core.enums.MediaType;
import world.juicy.virtours.sync.model.core.enums.PopupSize;
import world.juicy.virtours.sync.model.core.enums.ProductType;
import world.juicy.virtours.sync.model.core.enums.TourType;
import world.juicy.virtours.sync.model.core.hotspot.Hotspot;
import world.juicy.virtours.sync.model.core.hotspot.HotspotAudio;
import world.juicy.virtours.sync.model.core.hotspot.HotspotImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotLensFlare;
import world.juicy.virtours.sync.model.core.hotspot.HotspotNavigation;
import world.juicy.virtours.sync.model.core.hotspot.HotspotStartPoint;
import world.juicy.virtours.sync.model.core.hotspot.HotspotText;
import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotVideo;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.model.core.tour.TourAccommodation;
import world.juicy.virtours.sync.model.core.tour.TourDestination;
import world.juicy.virtours.sync.model.core.tour.TourEssential;
import world.juicy.virtours.sync.model.core.tour.TourRealEstate;
import world.juicy.virtours.sync.model.core.tour.TourReport;
import world.juicy.virtours.sync.model.dso.FolderDSO;
import world.juicy.virtours.sync.model.dso.HotspotDSO;
import world.juicy.virtours.sync.model.dso.PanoramaDSO;
import world.juicy.virtours.sync.model.dso.TourDSO;
import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

/**
 * Only static helpers with no fields, so nothing is shared between calls and each call builds a
 * fresh object graph.
 */
public class ModelUtils {

    /**
     * Copies the folder's own fields, then recurses into each kept child with the same
     * filterStyle, so a child dropped by the filter also drops its whole subtree. Null child or
     * tour lists give empty lists on the result rather than null.
     */
    public static Folder toFolder(FolderDSO dso, FilterStyle filterStyle) {
        Folder folder = new Folder();
        folder.setId(dso.getId());
        folder.setTitle(dso.getTitle());
         folder.setThumbnailId(dso.getThumbnailId());
        folder.setVisible(dso.isVisible());
        folder.setPublic(dso.isPublic());
        folder.setEnvironmentalAudioId(dso.getEnvironmentalAudioId());
        folder.setEnvironmentalAudioSize(dso.getEnvironmentalAudioSize());
        folder.setBackgroundImageId(dso.getBackgroundImageId());
        folder.setBackgroundImageSize(dso.getBackgroundImageSize());

        List<Folder> subfolders = new ArrayList<>();
        final List<FolderDSO> children = dso.getChildren();
        if (children != null) {
            for (FolderDSO childDSO : children) {
                boolean addFolder = false;
                // Child folders are kept by their visible flag for EXPLORER_CONTROLLER and LEGACY,
                // by their public flag for CLIENT, and always for IGNORE_VISIBILITY. A FilterStyle
                // value with no case keeps nothing. A null filterStyle makes this switch throw
                // NullPointerException once a child exists.
                switch (filterStyle) {
                    case EXPLORER_CONTROLLER:
                    case LEGACY:
                        if (childDSO.isVisible()) addFolder = true;
                        break;
                    case CLIENT:
                        if (childDSO.isPublic()) addFolder = true;
                        break;
                    case IGNORE_VISIBILITY:
                        addFolder = true;
                        break;
                }
                if (addFolder) {
                    subfolders.add(toFolder(childDSO, filterStyle));
                }
            }
        }
        folder.setSubfolders(subfolders);

        List<Tour> tours = new ArrayList<>();
        final List<TourDSO> toursDSO = dso.getTours();
        if (toursDSO != null) {
            for (TourDSO tourDSO : toursDSO) {
                boolean addTour = false;
                // Tours use a different table than folders: LEGACY checks the public flag here but
                // the visible flag for folders. Example: under LEGACY, a tour that is visible but
                // not public is dropped, while a folder with the same two flags is kept.
                switch (filterStyle) {
                    case EXPLORER_CONTROLLER:
                        if (tourDSO.isVisible()) addTour = true;
                        break;
                    case LEGACY:
                    case CLIENT:
                        if (tourDSO.isPublic()) addTour = true;
                        break;
                    case IGNORE_VISIBILITY:
                        addTour = true;
                        break;
                }
                if (addTour) {
                    Tour tour = toTour(tourDSO);
                    // toTour returns null for an unsupported product or tour type, so such tours
                    // are skipped instead of being added as null entries.
                    if (tour != null) tours.add(tour);
                }
            }
        }
        folder.setTours(tours);

        return folder;
    }

    /**
     * Chooses the concrete Tour from the product type and, for tourism, from the tour type as
     * well. It sets that subtype's own fields, then fills the fields every tour shares. Real
     * estate, report and essential tours need no tour type, while tourism must carry accommodation
     * or destination.
     */
    public static Tour toTour(TourDSO dso) {
        final String productTypeString = dso.getProductType();
        ProductType productType = ProductType.fromString(productTypeString);
        Tour tour;
        if (productType == ProductType.ProductTypeRealEstate) {
            TourRealEstate re = new TourRealEstate();
            re.setAddress(dso.getAddress());
            re.setLocation(dso.getLocation());
            re.setValue(dso.getValue());
            re.setSquareMeters(dso.getSquareMeters());
            re.setSections(dso.getSections());
            tour = re;
        } else if (productType == ProductType.ProductTypeTourism) {
            final String tourTypeString = dso.getTourType();
            // A tourism tour without a tour type string cannot be mapped. The failure goes to
            // RuntimeExceptionHandler and, if that call returns, null is returned so toFolder
            // drops the tour.
            if (tourTypeString == null) {
                RuntimeExceptionHandler.Instance().mThrow("ModelUtils::toTour: null TourType for TOURISM tour (" + dso.getId() + " " + dso.getName() + ")");
                return null;
            }
            TourType tourType = TourType.fromString(tourTypeString);
            if (tourType == TourType.TourTypeAccommodation) {
                TourAccommodation ta = new TourAccommodation();
                ta.setAddress(dso.getAddress());
                ta.setLocation(dso.getLocation());
                // The stored category integer is turned into the enum by fromInt; what comes back
                // for a number it does not know depends on that enum.
                ta.setAccommodationCategory(CategoryAccommodation.fromInt(dso.getAccommodationCategory()));
                ta.setRating(dso.getRating());
                tour = ta;
            } else if (tourType == TourType.TourTypeDestination) {
                TourDestination td = new TourDestination();
                td.setDestinationCategory(CategoryDestination.fromInt(dso.getDestinationCategory()));
                tour = td;
            } else {
                RuntimeExceptionHandler.Instance().mThrow("ModelUtils::toTour: unknown TourType (" + tourTypeString + " " + tourType + ") for ProductTypeTourism");
                return null;
            }
        } else if (productType == ProductType.ProductTypeReport) {
            TourReport report = new TourReport();
            report.setPublicationTime(dso.getPublicationTime());
            tour = report;
        } else if (productType == ProductType.ProductTypeEssential) {
            tour = new TourEssential();
        } else {
            // A missing or unrecognised product type string also ends here, with both the raw
            // string and the parsed value in the message.
            RuntimeExceptionHandler.Instance().mThrow("ModelUtils::toTour: unknown ProductType (" + productTypeString + " " + productType + ")");
            return null;
        }

        // generics
        tour.setId(dso.getId());
        tour.setName(dso.getName());
        tour.setDetails(dso.getDetails());
        tour.setThumbnailId(dso.getThumbnailId());
        tour.setCreationDate(dso.getCreationDate());
        tour.setLatitude(dso.getLatitude());
        tour.setLongitude(dso.getLongitude());
        tour.setDistrictId(dso.getDistrictId());
        tour.setAreaId(dso.getAreaId());
        tour.setRegionId(dso.getRegionId());
        tour.setCountryId(dso.getCountryId());
        tour.setMainPanoramaId(dso.getMainPanoramaId());
        tour.setOwnerId(dso.getOwnerId());
        tour.setOwnerGroupId(dso.getOwnerGroupId());
        tour.setAutostart(dso.isAutostart());
        tour.setVersion(dso.getVersion());
        tour.setExtId(dso.getExtId());
        tour.setEnvironmentalAudioId(dso.getEnvironmentalAudioId());
        tour.setEnvironmentalAudioSize(dso.getEnvironmentalAudioSize());
        tour.setBackgroundImageId(dso.getBackgroundImageId());
        tour.setBackgroundImageSize(dso.getBackgroundImageSize());
        // Panoramas are converted in list order and added one by one. toPanorama never returns
        // null, so every panorama in the DSO reaches the tour.
        final List<PanoramaDSO> panoramas = dso.getPanoramas();
        if (panoramas != null) {
            for (PanoramaDSO panoramaDSO : panoramas) {
                tour.addPanorama(toPanorama(panoramaDSO));
            }
        }
        tour.setPublic(dso.isPublic());
        tour.setVisible(dso.isVisible());
        tour.setLanguage(dso.getLanguage());
        tour.setTourReferenceId(dso.getTourReferenceId());

        return tour;
    }

    /**
     * Copies media ids and sizes, orientation (yaw, pitch, roll), thumbnails, version and cubemap
     * state one to one; only the hotspots are filtered.
     */
    private static Panorama toPanorama(PanoramaDSO dso) {
        Panorama panorama = new Panorama();
        panorama.setId(dso.getId());
        panorama.setName(dso.getName());
        panorama.setMediaType(MediaType.fromString(dso.getMediaType()));
        panorama.setImageOneId(dso.getImageOneId());
        panorama.setImageOneSize(dso.getImageOneSize());
        panorama.setImageOneCubemapSize(dso.getImageOneCubemapSize());
        panorama.setImageTwoId(dso.getImageTwoId());
        panorama.setImageTwoSize(dso.getImageTwoSize());
        panorama.setImageTwoCubemapSize(dso.getImageTwoCubemapSize());
        panorama.setVideoId(dso.getVideoId());
        panorama.setVideoSize(dso.getVideoSize());
        panorama.setVideoLowResId(dso.getVideoLowResId());
        panorama.setVideoLowResSize(dso.getVideoLowResSize());
        panorama.setVideoWebId(dso.getVideoWebId());
        panorama.setVideoWebSize(dso.getVideoWebSize());
        panorama.setVideoStreamingUrl(dso.getVideoStreamingUrl());
        panorama.setEnvironmentalAudioId(dso.getEnvironmentalAudioId());
        panorama.setEnvironmentalAudioSize(dso.getEnvironmentalAudioSize());
        panorama.setBackgroundImageId(dso.getBackgroundImageId());
        panorama.setBackgroundImageSize(dso.getBackgroundImageSize());
        panorama.setYaw(dso.getYaw());
        panorama.setPitch(dso.getPitch());
        panorama.setRoll(dso.getRoll());
        panorama.setThumbnailId(dso.getThumbnailId());
        panorama.setCustomThumbnailId(dso.getCustomThumbnailId());
        panorama.setVersion(dso.getVersion());
        panorama.setCubemapReady(dso.isCubemapReady());

        final List<HotspotDSO> hotspots = dso.getHotspots();
        if (hotspots != null) {
            for (HotspotDSO hotspotDSO : hotspots) {
                Hotspot hotspot = toHotspot(hotspotDSO);
                // Hotspots that toHotspot rejects are left out, so the panorama can end up with
                // fewer hotspots than the DSO lists. These are hotspots with an unknown popup
                // size, a text-image with an unknown layout, or an unknown type.
                if (hotspot != null) panorama.addHotspot(hotspot);
            }
        }

        return panorama;
    }

    /**
     * Reads the fields common to every hotspot kind once and builds the subclass for the type with
     * the same thirteen constructor arguments. It then adds the type-specific fields and finally
     * the version, and returns null when no hotspot can be built.
     */
    private static Hotspot toHotspot(HotspotDSO dso) {
        HotspotType hsType = HotspotType.fromString(dso.getType());
        String hsId = dso.getId();
        float hsX = dso.getX();
        float hsY = dso.getY();
        float hsZ = dso.getZ();
        boolean hsAutoshow = dso.isAutoshow();
        String hsJsonData = dso.getJsonData();
        boolean hsTitleVisible = dso.isTitleVisible();
        String hsTitleColor = dso.getTitleColor();
        PopupSize hsPopupSize = PopupSize.fromString(dso.getPopupSize());
        // The popup size is checked before the type, so a hotspot of any type with an unreadable
        // popup size is dropped with only a warning.
        if (hsPopupSize == null) {
            LogUtils.w("DBHandler", "readTourDataFromCursor: ignored hotspot ");
            return null;
        }

        String hsStartImageId = dso.getStartImageId();
        String hsStartImageSizeString = dso.getStartImageSize();
        // The start image size arrives as text, and null or non-numeric text leaves 0. Example:
        // "2048" gives 2048, while "2048px" or "12.5" makes parseInt throw NumberFormatException,
        // so the size stays 0.
        int hsStartImageSize = 0;
        if (hsStartImageSizeString != null) {
            try {
                hsStartImageSize = Integer.parseInt(hsStartImageSizeString);
            } catch (NumberFormatException e) {
            }
        }

        String hsEndImageId = dso.getEndImageId();
        String hsEndImageSizeString = dso.getEndImageSize();
        // Same rule as the start size: missing or malformed text yields 0 rather than an error.
        int hsEndImageSize = 0;
        if (hsEndImageSizeString != null) {
            try {
                hsEndImageSize = Integer.parseInt(hsEndImageSizeString);
            } catch (NumberFormatException e) {
            }
        }

        Hotspot tmpHs;
        if (hsType == HotspotType.HotspotTypeAudio) {
            HotspotAudio audioHs = new HotspotAudio(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            audioHs.setAudioId(dso.getAudioId());
            audioHs.setAudioSize(dso.getAudioSize());
            audioHs.setTitle(dso.getTitle());
            tmpHs = audioHs;
        } else if (hsType == HotspotType.HotspotTypeEmpty) {
            // An empty hotspot is a plain base Hotspot with no extra fields.
            tmpHs = new Hotspot(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId, hsStartImageSize,
                    hsEndImageId, hsEndImageSize
            );
        } else if (hsType == HotspotType.HotspotTypeImage) {
            HotspotImage imageHs = new HotspotImage(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            imageHs.setImageId(dso.getImageId());
            imageHs.setImageSize(dso.getImageSize());
            // For image hotspots the DSO title becomes the caption, whereas text-image hotspots
            // take their caption from details and keep title as title.
            imageHs.setCaption(dso.getTitle());
            tmpHs = imageHs;
        } else if (hsType == HotspotType.HotspotTypeLensFlare) {
            HotspotLensFlare lensFlareHs = new HotspotLensFlare(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            lensFlareHs.setIntensity(dso.getIntensity());
            tmpHs = lensFlareHs;
        } else if (hsType == HotspotType.HotspotTypeNavigation) {
            HotspotNavigation navigation = new HotspotNavigation(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            navigation.setPanoramaNavigationId(dso.getPanoramaNavigationId());
            tmpHs = navigation;
        } else if (hsType == HotspotType.HotspotTypeStartPoint) {
            tmpHs = new HotspotStartPoint(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
        } else if (hsType == HotspotType.HotspotTypeText) {
            HotspotText textHs = new HotspotText(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            textHs.setTitle(dso.getTitle());
            textHs.setDetails(dso.getDetails());
            tmpHs = textHs;
        } else if (hsType == HotspotType.HotspotTypeTextImage) {
            String hsLayoutTypeString = dso.getLayoutType();
            LayoutType hsLayoutType = LayoutType.fromString(hsLayoutTypeString);
            // An unreadable layout type drops the hotspot without any log entry, unlike the popup
            // size check above.
            if (hsLayoutType == null) {
                return null;
            }
            HotspotTextImage textImageHs = new HotspotTextImage(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            textImageHs.setLayoutType(hsLayoutType);
            textImageHs.setImageId(dso.getImageId());
            textImageHs.setImageSize(dso.getImageSize());
            textImageHs.setTitle(dso.getTitle());
            textImageHs.setCaption(dso.getDetails());
            tmpHs = textImageHs;
        } else if (hsType == HotspotType.HotspotTypeVideo) {
            HotspotVideo videoHs = new HotspotVideo(
                    hsId,
                    hsX,
                    hsY,
                    hsZ,
                    hsPopupSize,
                    hsAutoshow,
                    hsJsonData,
                    hsTitleVisible,
                    hsTitleColor,
                    hsStartImageId,
                    hsStartImageSize,
                    hsEndImageId,
                    hsEndImageSize
            );
            videoHs.setVideoId(dso.getVideoId());
            videoHs.setVideoSize(dso.getVideoSize());
            videoHs.setTitle(dso.getTitle());
            tmpHs = videoHs;
        } else {
            // Any other value, including whatever HotspotType.fromString gives for an unknown
            // string, is reported and yields null if the report returns.
            RuntimeExceptionHandler.Instance().mThrow("DBHandler::readTourDataFromCursor: Unknown HotspotType (" + hsType + ")");
            return null;
        }

        // Set after the branch so every hotspot kind gets its version in one place.
        tmpHs.setVersion(dso.getVersion());

        return tmpHs;
    }

    /**
     * The cast in each case selects the TourDSO constructor overload for that subclass.
     * getTourType must agree with the object's runtime class, or the cast throws
     * ClassCastException. A type with no case falls through to the report below and returns null
     * if that call returns.
     */
    public static TourDSO toTourDSO(Tour tour) {
        switch (tour.getTourType()) {
            case TourTypeAccommodation:
                return new TourDSO((TourAccommodation) tour);
            case TourTypeDestination:
                return new TourDSO((TourDestination) tour);
            case TourTypeEssential:
                return new TourDSO((TourEssential) tour);
            case TourTypeRealEstate:
                return new TourDSO((TourRealEstate) tour);
            case TourTypeReport:
                return new TourDSO((TourReport) tour);
        }
        RuntimeExceptionHandler.Instance().mThrow("ModelUtils::toTourDSO: unknown TourType (" + tour.getTourType() + ")");
        return null;
    }

    /**
     * tourId is passed through unchanged to the PanoramaDSO constructor.
     */
    public static PanoramaDSO toPanoramaDSO(Panorama panorama, String tourId) {
        return new PanoramaDSO(panorama, tourId);
    }

    /**
     * Like toTourDSO, each cast picks the matching HotspotDSO overload and needs the reported type
     * to match the runtime class. An empty hotspot uses the base-class overload, and panoramaId is
     * passed to every constructor.
     */
    public static HotspotDSO toHotspotDSO(Hotspot hotspot, String panoramaId) {
        switch (hotspot.getType()) {
            case HotspotTypeAudio:
                return new HotspotDSO((HotspotAudio) hotspot, panoramaId);
            case HotspotTypeEmpty:
                return new HotspotDSO(hotspot, panoramaId);
            case HotspotTypeImage:
                return new HotspotDSO((HotspotImage) hotspot, panoramaId);
            case HotspotTypeLensFlare:
                return new HotspotDSO((HotspotLensFlare) hotspot, panoramaId);
            case HotspotTypeNavigation:
                return new HotspotDSO((HotspotNavigation) hotspot, panoramaId);
            case HotspotTypeStartPoint:
                return new HotspotDSO((HotspotStartPoint) hotspot, panoramaId);
            case HotspotTypeText:
                return new HotspotDSO((HotspotText) hotspot, panoramaId);
            case HotspotTypeTextImage:
                return new HotspotDSO((HotspotTextImage) hotspot, panoramaId);
            case HotspotTypeVideo:
                return new HotspotDSO((HotspotVideo) hotspot, panoramaId);
        }
        RuntimeExceptionHandler.Instance().mThrow("ModelUtils::toHotspotDSO: unknown HotspotType (" + hotspot.getType() + ")");
        return null;
    }

    /**
     * Returns the standard 36-character text form of a random UUID, five hyphen-separated hex
     * groups of 8-4-4-4-12 digits; each call yields a new value.
     */
    public static String getRandomUUIDBase64StringKey() {
        return UUID.randomUUID().toString();
    }
}
