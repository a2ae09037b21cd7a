/*
 * Walks a folder, tour, panorama or hotspot and gathers download operations for each referenced
 * media file that is missing from local storage. Each public entry point fills a list through the
 * matching private overload. That overload adds operations for its own thumbnails and media.
 * Depending on Options.recursive, it then descends from folder to tours and subfolders, from tour
 * to panoramas, and from panorama to hotspots. Every candidate goes through
 * createBlobOperationIfNeeded, which picks the storage location from the tour id and common type
 * and skips ids in the exclude set shared through Options. The listener is then told synchronously
 * either that nothing is missing or which operations are needed.
 */
package world.juicy.virtours.sync.utils;

import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.model.blob.QueueType;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.Panorama;
import world.juicy.virtours.sync.model.core.hotspot.Hotspot;
import world.juicy.virtours.sync.model.core.hotspot.HotspotAudio;
import world.juicy.virtours.sync.model.core.hotspot.HotspotImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotVideo;
import world.juicy.virtours.sync.model.core.tour.Tour;

/**
 * Utility to traverse through a folder or tour structure and collect download operations for all the blob entities linked to it
 * that are not yet present in the local storage.
 * 
 * Blob entities are files (image, audio or video) that are only referenced by their name inside the structure. Environmental audio 
 * and background image files are stored in a file container common to all the tours.
 */
public class BlobOperationsCollector {
  /**
   * Log tag for errors raised when a storage directory can't be resolved.
   */
  private final static String TAG = "BlobOperationsCollector";  
  
  /**
   * Description of the global recursion option when looking for additional blob entities.
   */
  public enum RecursionType {
    /**
     * Only the starting entity's own blobs are collected.
     */
    NO_RECURSION,
    /**
     * Descends through every level, down to the hotspots of each panorama.
     */
    FULL_RECURSION,
    /**
     * The starting entity and its direct children are collected, and the children receive a copy
     * of the options with NO_RECURSION so they go no deeper; e.g. starting from a tour, its
     * panoramas are included but not their hotspots.
     */
    SINGLE_LEVEL
  }
  
  /**
   * Description of how to download videos when processing video panoramas. 
   */
  public enum VideoDownloadPolicy {
    /**
     * Only the full-resolution video is requested.
     */
    FULL_RESOLUTION,
    /**
     * Requests the low-resolution and web copies, whichever exist; when neither exists the
     * full-resolution video is requested instead.
     */
    LOW_RESOLUTION,
    /**
     * Full resolution at default priority, plus any low-resolution or web copy at low priority;
     * with no lower copy only the full file is requested.
     */
    BOTH_PREFER_FULLRES,
    /**
     * When a lower copy exists, full resolution drops to low priority while the low-resolution and
     * web copies keep the default priority.
     */
    BOTH_PREFER_LOWRES,
    /**
     * Full resolution plus the web copy if one exists; the separate low-resolution copy is never
     * requested.
     */
    FULL_AND_WEB_RESOLUTION,
    /**
     * Only the web copy is requested; without one, the full-resolution video is requested instead.
     */
    WEB_RESOLUTION
  }
  
  /**
   * Internal options for the blob collection process.
   */
  public static class Options {
    /**
     * Whether to traverse the object structure for contained entities.
     */
    public RecursionType recursive = RecursionType.NO_RECURSION;
    
    /**
     * Whether to collect only thumbnail (and hotspot start/end image) blobs, skipping the rest of the media.
     */
    public boolean thumbnailsOnly = false;
    
    /**
     * Whether to add blob operations for the cubemap faces instead of the panorama images, in the case that the panorama has 
     * its cubemap ready. 
     */
    public boolean cubemapIfAvailable = false;
    
    /**
     * Determines what download resolution(s) of video blobs are required to be downloaded. Only applicable for video panoramas.
     */
    public VideoDownloadPolicy videoDownloadPolicy = VideoDownloadPolicy.FULL_RESOLUTION;
    
    /**
     * Set of blobs to exclude from the process request. Common blobs are added to it once they have been checked.
     */
    public final Set<String> excludeBlobIds = new HashSet<String>();
    
    /**
     * Default constructor.
     */
    public Options() {
    }
    
    /**
     * Copy constructor
     */
    public Options(Options other) {
      this();
      
      this.recursive = other.recursive;
      this.thumbnailsOnly = other.thumbnailsOnly;
      this.cubemapIfAvailable = other.cubemapIfAvailable;
      this.videoDownloadPolicy = other.videoDownloadPolicy;
      // The exclude ids are copied into this object's own set, so common blobs recorded while
      // traversing with the copy aren't added to the source's set.
      this.excludeBlobIds.addAll(other.excludeBlobIds);
    }
  }
  
  /**
   * Receptor interface of the collection operation done for the blob entities.
   */
  public interface BlobOperationsCollectorListener {
    /**
     * Data is fully collected and processed: all blob entities are downloaded locally.
     */
    void onBlobDataReady();
    
    /**
     * Data is fully collected: updated blob entities are needed to retrieve the data locally.
     */
    void onBlobDataUpdateNeeded(Collection<BlobOperation> blobOperations);
  }
  
  /**
   * Startup method for the collection process when starting from a folder.
   */
  public static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Folder folder, Options options, BlobOperationsCollectorListener listener) {
    // A null options falls back to defaults: no recursion, all media, no cubemap, full-resolution
    // video, and an empty exclude set.
    if (options == null) {
      options = new Options();
    }
    
    List<BlobOperation> result = new ArrayList<BlobOperation>();
    checkAndRetrieveMultimediaData(fileUtils, folder, options, result);
    
    // The listener is called synchronously once the traversal returns; with a null listener the
    // collected operations are discarded.
    if (listener != null) {
      // An empty list means every referenced blob either already exists locally, was excluded, or
      // had no id.
      if (result.size() == 0) {
        listener.onBlobDataReady();
      } else {
        listener.onBlobDataUpdateNeeded(result);
      }
    }
  }

  /**
   * Startup method for the collection process when starting from a tour.
   */
  public static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Tour tour, Options options, BlobOperationsCollectorListener listener) {
    if (options == null) {
      options = new Options();
    }
    
    List<BlobOperation> result = new ArrayList<BlobOperation>();
    // Same flow as the folder entry point, starting at the tour level.
    checkAndRetrieveMultimediaData(fileUtils, tour, options, result);
    
    if (listener != null) {
      if (result.size() == 0) {
        listener.onBlobDataReady();
      } else {
        listener.onBlobDataUpdateNeeded(result);
      }
    }    
  }

  /**
   * Startup method for the collection process when starting from a panorama of the given tour.
   */
  public static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Tour tour, Panorama panorama, Options options, BlobOperationsCollectorListener listener) {
    if (options == null) {
      options = new Options();
    }
    
    List<BlobOperation> result = new ArrayList<BlobOperation>();
    // Same flow, starting at one panorama; the tour supplies the directory its files live in.
    checkAndRetrieveMultimediaData(fileUtils, tour, panorama, options, result);
    
    if (listener != null) {
      if (result.size() == 0) {
        listener.onBlobDataReady();
      } else {
        listener.onBlobDataUpdateNeeded(result);
      }
    }
  }
  
  /**
   * Startup method for the collection process when starting from a hotspot of the given tour.
   */
  public static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Tour tour, Hotspot hotspot, Options options, BlobOperationsCollectorListener listener) {
    if (options == null) {
      options = new Options();
    }
    
    List<BlobOperation> result = new ArrayList<BlobOperation>();
    // Same flow, starting at one hotspot; hotspots have no children, so the recursion option has
    // no effect here.
    checkAndRetrieveMultimediaData(fileUtils, tour, hotspot, options, result);
    
    if (listener != null) {
      if (result.size() == 0) {
        listener.onBlobDataReady();
      } else {
        listener.onBlobDataUpdateNeeded(result);
      }
    }
  }  
  
  /**
   * Internal recursive method to collect blob operations.
   */
  private static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Folder folder, Options options, Collection<BlobOperation> result) {    
    // With neither a tour id nor a common type, the folder thumbnail is looked up among folder
    // files; its size is the flat thumbnail estimate, not a measured value.
    BlobOperation thumbBlobOperation = createBlobOperationIfNeeded(fileUtils, folder.getThumbnailId(), null, null, QueueType.QueueTypeNone, BlobOperation.THUMBNAIL_FORFAIT_SIZE, false, options.excludeBlobIds);
    if (thumbBlobOperation != null) {
      result.add(thumbBlobOperation);
    }

    if (!options.thumbnailsOnly) {
      // A common type with no tour id places audio and background images in the shared container
      // and records the id in excludeBlobIds, so a later folder, tour or panorama using the same
      // file doesn't add it again.
      BlobOperation audioBlobOperation = createBlobOperationIfNeeded(fileUtils, folder.getEnvironmentalAudioId(), null, BlobOperation.CommonType.AUDIO, QueueType.QueueTypeNone, folder.getEnvironmentalAudioSize(), false, options.excludeBlobIds);
      if (audioBlobOperation != null) {
        result.add(audioBlobOperation);
      }
      
      BlobOperation imageBlobOperation = createBlobOperationIfNeeded(fileUtils, folder.getBackgroundImageId(), null, BlobOperation.CommonType.IMAGE, QueueType.QueueTypeNone, folder.getBackgroundImageSize(), false, options.excludeBlobIds);
      if (imageBlobOperation != null) {
        result.add(imageBlobOperation);
      }      
    }
    
    if (options.recursive != RecursionType.NO_RECURSION) {
      if (options.recursive == RecursionType.SINGLE_LEVEL) {
        // Children get a copy with recursion turned off, leaving the caller's Options object
        // unchanged.
        options = new Options(options);
        options.recursive = RecursionType.NO_RECURSION;
      }
      
      // Tours are visited before subfolders, so the result is ordered depth-first in that order.
      for (Tour tour : folder.getTours()) {
        checkAndRetrieveMultimediaData(fileUtils, tour, options, result);
      }
      
      for (Folder subfolder : folder.getSubfolders()) {
        checkAndRetrieveMultimediaData(fileUtils, subfolder, options, result);
      }
    }
  }

  /**
   * Internal recursive method to collect blob operations.
   */
  private static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Tour tour, Options options, Collection<BlobOperation> result) {    
    // The tour thumbnail is resolved inside the tour's own directory through its id.
    BlobOperation thumbBlobOperation = createBlobOperationIfNeeded(fileUtils, tour.getThumbnailId(), tour.getId(), null, QueueType.QueueTypeNone, BlobOperation.THUMBNAIL_FORFAIT_SIZE, false, options.excludeBlobIds);
    if (thumbBlobOperation != null) {
      result.add(thumbBlobOperation);
    }

    if (!options.thumbnailsOnly) {
      BlobOperation audioBlobOperation = createBlobOperationIfNeeded(fileUtils, tour.getEnvironmentalAudioId(), null, BlobOperation.CommonType.AUDIO, QueueType.QueueTypeNone, tour.getEnvironmentalAudioSize(), false, options.excludeBlobIds);
      if (audioBlobOperation != null) {
        result.add(audioBlobOperation);
      }
      
      BlobOperation imageBlobOperation = createBlobOperationIfNeeded(fileUtils, tour.getBackgroundImageId(), null, BlobOperation.CommonType.IMAGE, QueueType.QueueTypeNone, tour.getBackgroundImageSize(), false, options.excludeBlobIds);
      if (imageBlobOperation != null) {
        result.add(imageBlobOperation);
      }      
    }
    
    if (options.recursive != RecursionType.NO_RECURSION) {
      if (options.recursive == RecursionType.SINGLE_LEVEL) {
        options = new Options(options);
        options.recursive = RecursionType.NO_RECURSION;
      }
      
      // Panoramas are visited only under recursion; their hotspots follow only when FULL_RECURSION
      // was passed in.
      for (Panorama panorama : tour.getPanoramas()) {
        checkAndRetrieveMultimediaData(fileUtils, tour, panorama, options, result);
      }
    }
  }  

  /**
   * Internal recursive method to collect blob operations.
   */
  private static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Tour tour, Panorama panorama, Options options, Collection<BlobOperation> result) {
    // subopts is what the hotspot loop receives; it stays the same object as options, sharing its
    // exclude set, unless SINGLE_LEVEL replaces it with a copy.
    Options subopts = options;
    
    BlobOperation thumbBlobOperation = createBlobOperationIfNeeded(fileUtils, panorama.getThumbnailId(), tour.getId(), null, QueueType.QueueTypeNone, BlobOperation.THUMBNAIL_FORFAIT_SIZE, false, options.excludeBlobIds);
    if (thumbBlobOperation != null) {
      result.add(thumbBlobOperation);
    }

    // The custom thumbnail is requested in addition to the standard one; a null or blank id
    // produces nothing.
    BlobOperation customThumbBlobOperation = createBlobOperationIfNeeded(fileUtils, panorama.getCustomThumbnailId(), tour.getId(), null, QueueType.QueueTypeNone, BlobOperation.THUMBNAIL_FORFAIT_SIZE, false, options.excludeBlobIds);
    if (customThumbBlobOperation != null) {
      result.add(customThumbBlobOperation);
    }
    
    if (!options.thumbnailsOnly) {
      String imageoneId = panorama.getImageOneId();
      // The estimated size is read with the same cubemap flag that decides below which files are
      // requested.
      long imageoneSize = panorama.getImageOneSize(options.cubemapIfAvailable);
      // Cubemap faces replace the single image only when the panorama has them ready and the
      // options ask for them.
      if (panorama.isCubemapReady() && options.cubemapIfAvailable) {
        checkAndRetrieveCubemapBlobOperations(fileUtils, imageoneId, tour.getId(), options, result, imageoneSize);
      } else {
        BlobOperation imageoneBlobOperation = createBlobOperationIfNeeded(fileUtils, imageoneId, tour.getId(), null, QueueType.QueueTypeNone, imageoneSize, false, options.excludeBlobIds);
        if (imageoneBlobOperation != null) {
          result.add(imageoneBlobOperation);
        }      
      }
      
      // Video panoramas go on to request video files and stereo images request a second image;
      // other media types stop after image one.
      boolean video = panorama.getMediaType().isVideo();
      boolean imageStereo = panorama.getMediaType().isStereoImage();

      if (video) {
        String videoId = panorama.getVideoId();
        long videoSize = panorama.getVideoSize();
        String videoLowResId = panorama.getVideoLowResId();
        long videoLowResSize = panorama.getVideoLowResSize();
        String videoWebLowResId = panorama.getVideoWebId();
        long videoWebLowResSize = panorama.getVideoWebSize();
        
        // When the web copy and the low-resolution copy are the same blob, the low-resolution
        // entry is cleared so that blob is requested only once, through the web branch.
        if (videoWebLowResId != null && videoWebLowResId.equals(videoLowResId)) {
          videoLowResId = null;
          videoLowResSize = 0;
        }
        // Whitespace-only ids count as absent.
        boolean hasWebLowResVideo = videoWebLowResId != null && videoWebLowResId.trim().length() > 0;
        boolean hasLowResVideo = videoLowResId != null && videoLowResId.trim().length() > 0;
        boolean hasAnyLowResVideo = hasWebLowResVideo || hasLowResVideo;
        
        // Both lower copies are tried; an absent one has a null or blank id and yields no
        // operation, and the full-resolution file isn't requested on this path.
        if (options.videoDownloadPolicy == VideoDownloadPolicy.LOW_RESOLUTION && hasAnyLowResVideo) {
          BlobOperation videoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoLowResId, tour.getId(), null, QueueType.QueueTypeNone, videoLowResSize, true, options.excludeBlobIds);
          if (videoBlobOperation != null) {
            result.add(videoBlobOperation);
          }
          videoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoWebLowResId, tour.getId(), null, QueueType.QueueTypeNone, videoWebLowResSize, true, options.excludeBlobIds);
          if (videoBlobOperation != null) {
            result.add(videoBlobOperation);
          }          
          
        } else if (options.videoDownloadPolicy == VideoDownloadPolicy.WEB_RESOLUTION && hasWebLowResVideo){
          // Only the web copy is requested on this path.
          BlobOperation videoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoWebLowResId, tour.getId(), null, QueueType.QueueTypeNone, videoWebLowResSize, true, options.excludeBlobIds);
          if (videoBlobOperation != null) {
            result.add(videoBlobOperation);
          }
          
        } else {
          // Reached for FULL_RESOLUTION, both BOTH_ policies and FULL_AND_WEB_RESOLUTION, and for
          // LOW_RESOLUTION or WEB_RESOLUTION when their copies are missing; the full-resolution
          // file is requested first in each of these cases.
          BlobOperation videoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoId, tour.getId(), null, QueueType.QueueTypeNone, videoSize, true, options.excludeBlobIds);
          if (videoBlobOperation != null) {
            result.add(videoBlobOperation);
          }
          if (hasAnyLowResVideo && (options.videoDownloadPolicy == VideoDownloadPolicy.BOTH_PREFER_LOWRES || 
                                    options.videoDownloadPolicy == VideoDownloadPolicy.BOTH_PREFER_FULLRES)) {
            // The operation is already in result, so lowering its priority here still takes
            // effect; a null operation means the full file is already stored.
            if (videoBlobOperation != null && options.videoDownloadPolicy == VideoDownloadPolicy.BOTH_PREFER_LOWRES) {
              videoBlobOperation.setPriority(BlobOperation.PRIORITY_LOW);
            }
            // Lower copies are set to PRIORITY_LOW only under BOTH_PREFER_FULLRES; under
            // BOTH_PREFER_LOWRES they keep the default priority and so outrank the full file.
            videoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoLowResId, tour.getId(), null, QueueType.QueueTypeNone, videoLowResSize, true, options.excludeBlobIds);
            if (videoBlobOperation != null) {
              if (options.videoDownloadPolicy == VideoDownloadPolicy.BOTH_PREFER_FULLRES) {
                videoBlobOperation.setPriority(BlobOperation.PRIORITY_LOW);
              }
              result.add(videoBlobOperation);
            }
            videoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoWebLowResId, tour.getId(), null, QueueType.QueueTypeNone, videoWebLowResSize, true, options.excludeBlobIds);
            if (videoBlobOperation != null) {
              if (options.videoDownloadPolicy == VideoDownloadPolicy.BOTH_PREFER_FULLRES) {
                videoBlobOperation.setPriority(BlobOperation.PRIORITY_LOW);
              }
              result.add(videoBlobOperation);
            }
            
          } else if (hasWebLowResVideo && options.videoDownloadPolicy == VideoDownloadPolicy.FULL_AND_WEB_RESOLUTION){ 
            // Only the web copy is added; the low-resolution copy isn't considered under this
            // policy.
            BlobOperation webVideoBlobOperation = createBlobOperationIfNeeded(fileUtils, videoWebLowResId, tour.getId(), null, QueueType.QueueTypeNone, videoWebLowResSize, true, options.excludeBlobIds);
            if (webVideoBlobOperation != null) {
              result.add(webVideoBlobOperation);
            }
          }
        }
        
      } else if (imageStereo) {
        String imagetwoId = panorama.getImageTwoId();
        // The second image follows the same cubemap-or-single-image rule as image one.
        long imagetwoSize = panorama.getImageTwoSize(options.cubemapIfAvailable);
        
        if (panorama.isCubemapReady() && options.cubemapIfAvailable) {
          checkAndRetrieveCubemapBlobOperations(fileUtils, imagetwoId, tour.getId(), options, result, imagetwoSize);
        } else {
          BlobOperation imagetwoBlobOperation = createBlobOperationIfNeeded(fileUtils, imagetwoId, tour.getId(), null, QueueType.QueueTypeNone, imagetwoSize, false, options.excludeBlobIds);
          if (imagetwoBlobOperation != null) {
            result.add(imagetwoBlobOperation);
          }
        }
        
      }
      
      // Panorama-level audio and background images go to the shared container like the folder and
      // tour ones, and are deduplicated through excludeBlobIds.
      BlobOperation audioBlobOperation = createBlobOperationIfNeeded(fileUtils, panorama.getEnvironmentalAudioId(), null, BlobOperation.CommonType.AUDIO, QueueType.QueueTypeNone, panorama.getEnvironmentalAudioSize(), false, options.excludeBlobIds);
      if (audioBlobOperation != null) {
        result.add(audioBlobOperation);
      }
      
      BlobOperation imageBlobOperation = createBlobOperationIfNeeded(fileUtils, panorama.getBackgroundImageId(), null, BlobOperation.CommonType.IMAGE, QueueType.QueueTypeNone, panorama.getBackgroundImageSize(), false, options.excludeBlobIds);
      if (imageBlobOperation != null) {
        result.add(imageBlobOperation);
      }      
    }
    
    // With SINGLE_LEVEL the hotspots get a copy with recursion off.
    if (options.recursive != RecursionType.NO_RECURSION) {
      if (options.recursive == RecursionType.SINGLE_LEVEL) {
        subopts = new Options(options);
        subopts.recursive = RecursionType.NO_RECURSION;
      }
      
      for (Hotspot hotspot : panorama.getHotspots()) {
        checkAndRetrieveMultimediaData(fileUtils, tour, hotspot, subopts, result);
      }
    }
  }

  /**
   * Internal recursive method to collect blob operations.
   */
  private static void checkAndRetrieveMultimediaData(FileUtils fileUtils, Tour tour, Hotspot hotspot, Options options, Collection<BlobOperation> result) {
    // Start and end images are collected even when thumbnailsOnly is set, as the option's
    // description says.
    BlobOperation startImageBlobOperation = createBlobOperationIfNeeded(fileUtils, hotspot.getStartImageId(), tour.getId(), null, QueueType.QueueTypeNone, hotspot.getStartImageSize(), false, options.excludeBlobIds);
    if (startImageBlobOperation != null) {
      result.add(startImageBlobOperation);
    }

    BlobOperation endImageBlobOperation = createBlobOperationIfNeeded(fileUtils, hotspot.getEndImageId(), tour.getId(), null, QueueType.QueueTypeNone, hotspot.getEndImageSize(), false, options.excludeBlobIds);
    if (endImageBlobOperation != null) {
      result.add(endImageBlobOperation);
    }

    if (!options.thumbnailsOnly) {
      String blobName = null;
      long size = 0;
      boolean video = false;
      
      // Each media hotspot type maps to one blob, and each cast relies on getType matching the
      // subclass. Other types leave blobName null and add nothing beyond the start and end images.
      switch (hotspot.getType()) {
        case HotspotTypeAudio: {
          HotspotAudio hotspotAudio = (HotspotAudio) hotspot;
          blobName = hotspotAudio.getAudioId();
          size = hotspotAudio.getAudioSize();
          break;
        }
          
        case HotspotTypeImage: {
          HotspotImage hotspotImage = (HotspotImage) hotspot;
          blobName = hotspotImage.getImageId();
          size = hotspotImage.getImageSize();
          break;
        }
          
        case HotspotTypeTextImage: {
          HotspotTextImage hotspotTextImage = (HotspotTextImage) hotspot;
          blobName = hotspotTextImage.getImageId();
          size = hotspotTextImage.getImageSize();
          break;
        }
          
        case HotspotTypeVideo: {
          HotspotVideo hotspotVideo = (HotspotVideo) hotspot;
          blobName = hotspotVideo.getVideoId();
          size = hotspotVideo.getVideoSize();
          // Only video hotspots set video to true; the flag is passed to getTourFileFromName and
          // stored on the operation.
          video = true;
          break;
        }

        default:
          break;
      }
      
      if (blobName != null) {
        BlobOperation mediaBlobOperation = createBlobOperationIfNeeded(fileUtils, blobName, tour.getId(), null, QueueType.QueueTypeNone, size, video, options.excludeBlobIds);
        if (mediaBlobOperation != null) {
          result.add(mediaBlobOperation);
        }
      }
    }
  }
  
  /**
   * Adds blob operations for the six cubemap faces of the given image that don't exist in the local storage.
   */
  private static void checkAndRetrieveCubemapBlobOperations(FileUtils fileUtils, String imageId, String tourId, Options options, Collection<BlobOperation> result, long size) {
    // A null or blank image id has no faces to request.
    if (imageId == null || imageId.trim().length() == 0) {
      return;
    }
    
    // The total estimate is split evenly with integer division; e.g. 12,000,003 bytes gives
    // 2,000,000 per face and the remainder is dropped.
    long cubemapFileSize = size / 6;
    try {
      String[] cubemapFilenames = fileUtils.getCubemapFilenames(tourId, imageId);
      // Any face count other than six is treated as unusable, and nothing is added.
      if (cubemapFilenames.length != 6) {
        return;
      }
      
      // Each face is checked on its own, so only the faces missing locally are queued.
      BlobOperation cubeface0bo = createBlobOperationIfNeeded(fileUtils, cubemapFilenames[0], tourId, null, QueueType.QueueTypeNone, cubemapFileSize, false, options.excludeBlobIds);
      if (cubeface0bo != null) {
        result.add(cubeface0bo);
      }
      BlobOperation cubeface1bo = createBlobOperationIfNeeded(fileUtils, cubemapFilenames[1], tourId, null, QueueType.QueueTypeNone, cubemapFileSize, false, options.excludeBlobIds);
      if (cubeface1bo != null) {
        result.add(cubeface1bo);
      }
      BlobOperation cubeface2bo = createBlobOperationIfNeeded(fileUtils, cubemapFilenames[2], tourId, null, QueueType.QueueTypeNone, cubemapFileSize, false, options.excludeBlobIds);
      if (cubeface2bo != null) {
        result.add(cubeface2bo);
      }
      BlobOperation cubeface3bo = createBlobOperationIfNeeded(fileUtils, cubemapFilenames[3], tourId, null, QueueType.QueueTypeNone, cubemapFileSize, false, options.excludeBlobIds);
      if (cubeface3bo != null) {
        result.add(cubeface3bo);
      }
      BlobOperation cubeface4bo = createBlobOperationIfNeeded(fileUtils, cubemapFilenames[4], tourId, null, QueueType.QueueTypeNone, cubemapFileSize, false, options.excludeBlobIds);
      if (cubeface4bo != null) {
        result.add(cubeface4bo);
      }
      BlobOperation cubeface5bo = createBlobOperationIfNeeded(fileUtils, cubemapFilenames[5], tourId, null, QueueType.QueueTypeNone, cubemapFileSize, false, options.excludeBlobIds);
      if (cubeface5bo != null) {
        result.add(cubeface5bo);
      }
      
    } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
      // The exception can only come from resolving the face names, because
      // createBlobOperationIfNeeded handles its own; in that case this image adds no faces.
      Log.e(TAG, "FileUtils init: error retrieving cubemap fonts paths");
    }
  }
  
  /**
   * Returns a new blob operation object if, and only if, the blob doesn't exist in the local storage.
   */
  public static BlobOperation createBlobOperationIfNeeded(FileUtils fileUtils, String blobId, String tourId, BlobOperation.CommonType commonType, QueueType type, long size, boolean video, Set<String> excludeBlobIds) {
    // Exclusion is checked first, so an excluded id returns null without touching storage.
    if (excludeBlobIds != null && excludeBlobIds.contains(blobId)) {
      return null;
    }
    
    try {
      File file = null;
      // A null or blank id leaves file null, so the method returns null.
      if (blobId != null && blobId.trim().length() > 0) {
        // No tour id and no common type means a folder file. A common type without a tour id means
        // the shared container. Any tour id means the tour's directory, and commonType is not used
        // for that lookup.
        if (tourId == null && commonType == null) {
          file = fileUtils.getFolderFileFromName(blobId);
        } else if (tourId == null) {
          file = fileUtils.getCommonFileFromName(commonType, blobId);
          // The id is recorded whether or not the file exists, so each common blob is checked at
          // most once per exclude set.
          if (excludeBlobIds != null) {
            excludeBlobIds.add(blobId);
          }
        } else {
          file = fileUtils.getTourFileFromName(tourId, blobId, video);
        }
      }
      
      // Only a resolved path with no file behind it yields a download operation; an existing file
      // yields null.
      if (file != null && !file.exists()) {
        BlobOperation blobOperation = new BlobOperation();
        blobOperation.setBlobName(blobId);
        // Starts at the default priority; callers may lower it afterwards, as the video policies
        // do.
        blobOperation.setPriority(BlobOperation.PRIORITY_DEFAULT);
        blobOperation.setQueueType(type);
        blobOperation.setTourId(tourId);
        blobOperation.setType(BlobOperationType.DOWNLOAD);
        blobOperation.setEstimatedSize(size);
        blobOperation.setVideoBlob(video);
        blobOperation.setCommonType(commonType);
        return blobOperation;
      }
    } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
      // A failure to resolve the directory is logged and handled the same as having nothing to
      // download.
      Log.e(TAG, "FileUtils init: error retrieving file path");
    }
    
    return null;
  }  
}
