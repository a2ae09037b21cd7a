package world.juicy.virtours.sync.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.Panorama;
import world.juicy.virtours.sync.model.core.hotspot.Hotspot;
import world.juicy.virtours.sync.model.core.hotspot.HotspotAudio;
import world.juicy.virtours.sync.model.core.hotspot.HotspotImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotTextImage;
import world.juicy.virtours.sync.model.core.hotspot.HotspotVideo;
import world.juicy.virtours.sync.model.core.tour.Tour;

/**
 * Utility for directories and file names used for data
 *
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public class FileUtils {

	private static final String TOURS_DIRECTORY = "tours";

	private static final String FOLDERS_DIRECTORY = "folders";

	public static final String VIDEO_FILE_EXTENSION = ".mp4";

	private static final String COMMON_DEFAULT_DIRECTORY = "default";
	private static final String COMMON_DIRECTORY = "common";

	private static final String PREFERENCES_NAME = "VirtoursFileUtils";
	private static final String PREFERENCE_BASE_DIRECTORY = "baseDirectory";

	// Checked exception raised when a required directory can neither be found nor created, or when
	// no storage volume qualifies.
	public static class VirtoursDirectoryNotFoundException extends Exception {

		VirtoursDirectoryNotFoundException(String message) {
			super(message);
		}

		VirtoursDirectoryNotFoundException(Throwable throwable) {
			super(throwable);
		}
	}

	// Reads the remembered base path, choosing and storing one on first use, and recreates the
	// directory if it is missing; a failed mkdirs ends in VirtoursDirectoryNotFoundException.
	private static File getBaseDirectory(Context context) throws VirtoursDirectoryNotFoundException {
		String baseDirectoryPath = getBaseDirectoryPath(context);
		File baseDirectory = new File(baseDirectoryPath);
		if (!baseDirectory.exists()) {
			if (!baseDirectory.mkdirs()) {
				throw new VirtoursDirectoryNotFoundException("base directory defined, but not found");
			}
		}
		return new File(baseDirectoryPath);
	}

	private static String createBaseDirectoryPath(Context context) throws VirtoursDirectoryNotFoundException {
		File baseDirectory = null;
		// Android returns one app-specific directory per storage volume, primary first, with null
		// entries for volumes that are unavailable.
		final File[] possibleBaseDirectories = context.getExternalFilesDirs(null);
		if (possibleBaseDirectories != null && possibleBaseDirectories.length > 0) {
			// The primary volume is the fallback choice.
			baseDirectory = possibleBaseDirectories[0];
		}
		if (possibleBaseDirectories != null && possibleBaseDirectories.length > 1) {
			// Prefers the first mounted secondary volume: with [primary, null, mountedCard] the
			// loop skips the null and selects mountedCard, while with [primary] alone the primary
			// stays.
			for (int i = 1; i < possibleBaseDirectories.length; ++i) {
				File dir = possibleBaseDirectories[i];
				if (dir == null) {
					continue;
				}
				if (isExternalStorageMounted(dir)) {
					baseDirectory = dir;
					break;
				}
			}
		}
		if (baseDirectory == null) {
			throw new VirtoursDirectoryNotFoundException("no eligible base directory found");
		}
		// The choice is persisted so later calls keep using the same volume; apply writes
		// asynchronously, and the path is returned directly, so the caller does not wait on that
		// write.
		context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
			.edit().putString(PREFERENCE_BASE_DIRECTORY, baseDirectory.getAbsolutePath()).apply();
		return baseDirectory.getAbsolutePath();
	}

	// Returns the stored path without checking that it still exists; only getBaseDirectory
	// recreates the directory.
	public static String getBaseDirectoryPath(Context context) throws VirtoursDirectoryNotFoundException {
		final SharedPreferences fileUtilsSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		final String pref = fileUtilsSharedPreferences.getString(PREFERENCE_BASE_DIRECTORY, null);
		if (pref == null) {
			return createBaseDirectoryPath(context);
		}
		return pref;
	}

	// Forgets the stored path and picks a volume again; data under the old path is not moved by
	// this method.
	public static String resetBaseDirectoryPath(Context context) throws VirtoursDirectoryNotFoundException {
		final SharedPreferences fileUtilsSharedPreferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		fileUtilsSharedPreferences.edit().remove(PREFERENCE_BASE_DIRECTORY).apply();
		return createBaseDirectoryPath(context);
	}


	// Directory named by the desired name inside the base directory; every instance path is built
	// relative to it.
	private final File dataRootDirectory;

	// Subdirectory under common that groups shared blobs; it falls back to the default directory
	// name when none is given.
	private final String commonId;

	public File getDataRootDirectory() {
		return dataRootDirectory;
	}

	public FileUtils(Context context) throws VirtoursDirectoryNotFoundException {
		this(context, null);
	}

	public FileUtils(Context context, String dataRootDirectoryDesiredName) throws VirtoursDirectoryNotFoundException {
		this(context, dataRootDirectoryDesiredName, null);
	}

	public FileUtils(Context context, String dataRootDirectoryDesiredName, String commonId) throws VirtoursDirectoryNotFoundException {
		// TextUtils.isEmpty treats both null and the empty string as empty, so either falls back
		// to the default names.
		if (TextUtils.isEmpty(dataRootDirectoryDesiredName)) {
			dataRootDirectoryDesiredName = "virtours";
		}

		if (TextUtils.isEmpty(commonId)) {
			commonId = COMMON_DEFAULT_DIRECTORY;
		}

		final File baseDirectory = getBaseDirectory(context);
		final File potentialDataDirectory = new File(baseDirectory, dataRootDirectoryDesiredName);

		// The data root is created during construction, so construction fails instead of yielding
		// an instance whose root could not be made.
		if (!potentialDataDirectory.exists()) {
			if (!potentialDataDirectory.mkdirs()) {
				throw new VirtoursDirectoryNotFoundException("can't find or create data directory '" + potentialDataDirectory + "'");
			}
		}

		this.dataRootDirectory = potentialDataDirectory;

		this.commonId = commonId;
	}

	@SuppressWarnings("deprecation") //Solved with SDK checking
	private static boolean isExternalStorageMounted(File dir) {
		String state;
		// Picks the per-directory storage state call by API level; only MEDIA_MOUNTED passes, so
		// read-only or removed volumes are rejected.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			state = Environment.getExternalStorageState(dir);
		} else {
			state = Environment.getStorageState(dir);
		}
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	// Only builds the path, such as <root>/common/default/<type value>; it does not create the
	// directory.
	public File getCommonDirectory(BlobOperation.CommonType commonType) {
		final File dataRootDirectory = getDataRootDirectory();
		return new File(dataRootDirectory, COMMON_DIRECTORY + File.separator + commonId
			+ File.separator + commonType.getValue());	}

	// Creates the common type directory on demand before returning a file inside it; the file
	// itself is not created.
	public File getCommonFileFromName(BlobOperation.CommonType commonType, String fileName) throws VirtoursDirectoryNotFoundException {
		final File commonDirectory = getCommonDirectory(commonType);
		if (!commonDirectory.exists()) {
			if (!commonDirectory.mkdirs()) {
				throw new VirtoursDirectoryNotFoundException("can't find or create common directory");
			}
		}

		return new File(commonDirectory, fileName);
	}

	public String getCommonFilePathFromName(BlobOperation.CommonType commonType, String fileName) throws VirtoursDirectoryNotFoundException {
		return getCommonFileFromName(commonType, fileName).getAbsolutePath();
	}

	// Builds <root>/tours/<tourId> without creating it.
	public File getTourDirectory(String tourId) {
		final File dataRootDirectory = getDataRootDirectory();
		return new File(dataRootDirectory, TOURS_DIRECTORY + File.separator + tourId);

	}

	public File getTourFileFromName(String tourId, String fileName, boolean addVideoExtension) throws VirtoursDirectoryNotFoundException {
		final File tourDirectory = getTourDirectory(tourId);
		if (!tourDirectory.exists()) {
			if (!tourDirectory.mkdirs()) {
				throw new VirtoursDirectoryNotFoundException("can't find or create tours directory");
			}
		}

		// Video blobs carry the .mp4 suffix: fileName abc with the flag set gives abc.mp4.
		fileName = addVideoExtension ? fileName + VIDEO_FILE_EXTENSION : fileName;
		return new File(tourDirectory, fileName);
	}

	public String getTourFilePathFromName(String tourId, String fileName, boolean addVideoExtension) throws VirtoursDirectoryNotFoundException {
		return getTourFileFromName(tourId, fileName, addVideoExtension).getAbsolutePath();
	}

	// Folder files live flat in <root>/folders, which is created on demand.
	public File getFolderFileFromName(String fileName) throws VirtoursDirectoryNotFoundException {
		final File dataRootDirectory = getDataRootDirectory();
		final File foldersDirectory = new File(dataRootDirectory, FOLDERS_DIRECTORY);
		if (!foldersDirectory.exists()) {
			if (!foldersDirectory.mkdirs()) {
				throw new VirtoursDirectoryNotFoundException("can't find or create folders directory");
			}
		}

		return new File(foldersDirectory, fileName);
	}

	public String getFolderFilePathFromName(String fileName) throws VirtoursDirectoryNotFoundException {
		return getFolderFileFromName(fileName).getAbsolutePath();
	}

	private static final String CUBEMAP_DIRECTORY_SUFFIX = "_cubemap";

	private static final String CUBEMAP_XNEGATIVE_FILENAME = "x_negative";
	private static final String CUBEMAP_XPOSITIVE_FILENAME = "x_positive";
	private static final String CUBEMAP_YNEGATIVE_FILENAME = "y_negative";
	private static final String CUBEMAP_YPOSITIVE_FILENAME = "y_positive";
	private static final String CUBEMAP_ZNEGATIVE_FILENAME = "z_negative";
	private static final String CUBEMAP_ZPOSITIVE_FILENAME = "z_positive";

	// Indices of the six cubemap faces in the array returned by getCubemapFilenames.
	public static final int CUBEMAP_XNEGATIVE = 0;
	public static final int CUBEMAP_XPOSITIVE = 1;
	public static final int CUBEMAP_YNEGATIVE = 2;
	public static final int CUBEMAP_YPOSITIVE = 3;
	public static final int CUBEMAP_ZNEGATIVE = 4;
	public static final int CUBEMAP_ZPOSITIVE = 5;

	public String[] getCubemapFilenames(String tourId, String panoramaImageId) throws VirtoursDirectoryNotFoundException {
		//The following code provides no safe-guard for entries order changes, use with caution.
		final String[] fileNames = new String[6];
		// Asking for the names also creates the cubemap directory.
		final File parentDirectory = getCubemapDirectory(tourId, panoramaImageId);
		final String directoryName = parentDirectory.getName();

		// Names are relative to the tour directory, for example img1_cubemap/x_negative for
		// panorama image img1.
		fileNames[CUBEMAP_XNEGATIVE] = (directoryName + File.separator + CUBEMAP_XNEGATIVE_FILENAME);
		fileNames[CUBEMAP_XPOSITIVE] = (directoryName + File.separator + CUBEMAP_XPOSITIVE_FILENAME);
		fileNames[CUBEMAP_YNEGATIVE] = (directoryName + File.separator + CUBEMAP_YNEGATIVE_FILENAME);
		fileNames[CUBEMAP_YPOSITIVE] = (directoryName + File.separator + CUBEMAP_YPOSITIVE_FILENAME);
		fileNames[CUBEMAP_ZNEGATIVE] = (directoryName + File.separator + CUBEMAP_ZNEGATIVE_FILENAME);
		fileNames[CUBEMAP_ZPOSITIVE] = (directoryName + File.separator + CUBEMAP_ZPOSITIVE_FILENAME);
		return fileNames;
	}

	// The cubemap directory is the image id plus the _cubemap suffix inside the tour directory;
	// both the tour directory and this one are created if missing.
	private File getCubemapDirectory(String tourId, String panoramaImageId) throws VirtoursDirectoryNotFoundException {
		final File directory = getTourFileFromName(tourId,
			panoramaImageId + CUBEMAP_DIRECTORY_SUFFIX, false);

		if (!directory.exists()) {
			if (!directory.mkdirs()) {
				throw new VirtoursDirectoryNotFoundException("can't find or create cubemap directory '" + directory.getAbsolutePath() + "'");
			}
		}
		return directory;
	}

	/**
	 * Lists all files under the folders, tours and common directories of the data root directory.
	 * Subpaths use the operating system separator.
	 *
	 * @return a list of paths relative to this data directory of all the files present here.
	 */
	public List<String> getDataFilesListing() {
		final List<String> filenames = new ArrayList<>();

		final File dataRootDirectory = getDataRootDirectory();
		// Only these three subtrees are walked, so other entries in the data root never appear in
		// the listing.
		final File foldersDirectory = new File(dataRootDirectory, FOLDERS_DIRECTORY);
		// Only list it if it exists
		if (foldersDirectory.exists()) {
			appendFileNames(foldersDirectory, FOLDERS_DIRECTORY, filenames);
		}

		// Only list it if it exists
		final File toursDirectory = new File(dataRootDirectory, TOURS_DIRECTORY);
		if (toursDirectory.exists()) {
			appendFileNames(toursDirectory, TOURS_DIRECTORY, filenames);
		}

		final File commonRoot = new File(dataRootDirectory, COMMON_DIRECTORY);
		if (commonRoot.exists()) {
			appendFileNames(commonRoot, COMMON_DIRECTORY, filenames);
		}
		return filenames;
	}

	// Each regular file adds its parentName prefix plus its name, while directories extend the
	// prefix and are walked, so a cubemap face lists as tours/t1/img1_cubemap/x_negative.
	private static void appendFileNames(File parentDirectory, String parentName, List<String> fileNames) {
		final File[] files = parentDirectory.listFiles();
		// null when it isn't a readable directory
		if (files != null) {
			for (File file : files) {
				// Recursive search for cubemap declinations
				if (file.isDirectory()) {
					appendFileNames(file, parentName + File.separator + file.getName(), fileNames);
				} else {
					fileNames.add(parentName + File.separator + file.getName());
				}
			}
		}
	}

	public static File[] listLegacyBaseDirectoryFiles(Context context) {
		final File legacyDataRoot = getLegacyDataRootDirectory(context);
		// Returns null when there is no legacy directory, otherwise only its direct entries, not a
		// recursive listing.
		return (legacyDataRoot == null ? null : legacyDataRoot.listFiles());
	}

	/**
	 * @return Old Root of the data store
	 */
	public static File getLegacyDataRootDirectory(Context context) {
		// The legacy root is the app-specific Pictures directory on primary external storage;
		// getExternalFilesDir returns null when that storage is unavailable.
		return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
	}

	/**
	 * Get the list of files linked to a folder and its children
	 * @param folder the root folder to list
	 * @return A list of the file id & dir like
	 *  <em>folders/&lt;file-id&gt;</em> or
	 *  <em>tours/&lt;tour-id&gt;/&lt;panorama-imageone-id&gt;</em>
	 */
	public List<String> getDataFilesListing(Folder folder) {
		List<String> filenames = new ArrayList<>();
		// One fresh set is shared through the whole recursion, so each common blob id is listed
		// once for the entire tree.
		appendFileNames(folder, filenames, commonId, new HashSet<>());
		return filenames;
	}

	/**
	 * Recursively append file paths related to a folder
	 * @param folder the folder to append the files of
	 * @param list the list to append the file-paths
	 */
	private static void appendFileNames(Folder folder, List<String> list, String commonId,
										Set<String> blobs) {
		String thumbnailId = folder.getThumbnailId();
		// Folder thumbnails go under folders and are not deduplicated; ids made only of whitespace
		// are skipped.
		if (thumbnailId != null && thumbnailId.trim().length() > 0) {
			list.add(FOLDERS_DIRECTORY + File.separator + thumbnailId);
		}

		// Common audio and background images can be shared by folders, tours and panoramas: two
		// tours with environmental audio a1 yield a single common/<commonId>/<audio type>/a1
		// entry.
		String envAudioId = folder.getEnvironmentalAudioId();
		// Add only if there is an id and it isn't listed yet.
		if (envAudioId != null && envAudioId.trim().length() > 0 && !blobs.contains(envAudioId)) {
			list.add(COMMON_DIRECTORY + File.separator + commonId + File.separator +
				BlobOperation.CommonType.AUDIO.getValue() + File.separator + envAudioId);
			// Mark this id as "already listed"
			blobs.add(envAudioId);
		}

		String backImageId = folder.getBackgroundImageId();
		// Add only if there is an id and it isn't listed yet.
		if (backImageId != null && backImageId.trim().length() > 0 && !blobs.contains(backImageId)) {
			list.add(COMMON_DIRECTORY + File.separator + commonId + File.separator +
				BlobOperation.CommonType.IMAGE.getValue() + File.separator + backImageId);
			// Mark this id as "already listed"
			blobs.add(backImageId);
		}

		// Subfolders are visited before tours, which fixes the order of entries in the listing.
		for (Folder subfolder : folder.getSubfolders()) {
			appendFileNames(subfolder, list, commonId, blobs);
		}
		for (Tour tour : folder.getTours()) {
			appendFileNames(tour, list, commonId, blobs);
		}
	}

	/**
	 * Recursively append file paths related to a tour
	 * @param tour the tour to append the files of
	 * @param list the list to append the file-paths
	 */
	private static void appendFileNames(Tour tour, List<String> list, String commonId,
										Set<String> blobs) {
		// Tour-scoped files, including panorama and hotspot files, are listed under
		// tours/<tourId>.
		String tourPathAnchor = TOURS_DIRECTORY + File.separator + tour.getId();

		String thumbnailId = tour.getThumbnailId();
		if (thumbnailId != null && thumbnailId.trim().length() > 0) {
			list.add(tourPathAnchor + File.separator + thumbnailId);
		}

		String envAudioId = tour.getEnvironmentalAudioId();
		// Add only if there is an id and it isn't listed yet.
		if (envAudioId != null && envAudioId.trim().length() > 0 && !blobs.contains(envAudioId)) {
			list.add(COMMON_DIRECTORY + File.separator + commonId + File.separator +
				BlobOperation.CommonType.AUDIO.getValue() + File.separator + envAudioId);
			// Mark this id as "already listed"
			blobs.add(envAudioId);
		}

		String backImageId = tour.getBackgroundImageId();
		// Add only if there is an id and it isn't listed yet.
		if (backImageId != null && backImageId.trim().length() > 0 && !blobs.contains(backImageId)) {
			list.add(COMMON_DIRECTORY + File.separator + commonId + File.separator +
				BlobOperation.CommonType.IMAGE.getValue() + File.separator + backImageId);
			// Mark this id as "already listed"
			blobs.add(backImageId);
		}

		for (Panorama panorama : tour.getPanoramas()) {
			appendFileNames(tourPathAnchor, panorama, list, commonId, blobs);
		}
	}

	/**
	 * Recursively append files pathes related to a panorama
	 * @param tourPathAnchor the path to the tour containing the panorama
	 * @param panorama the panorama to append the files of
	 * @param list the file-names listing to append to
	 */
	private static void appendFileNames(String tourPathAnchor, Panorama panorama, List<String> list,
										String commonId, Set<String> blobs) {
		String thumbnailId = panorama.getThumbnailId();
		if (thumbnailId != null && thumbnailId.trim().length() > 0) {
			list.add(tourPathAnchor + File.separator + thumbnailId);
		}

		String customThumbnailId = panorama.getCustomThumbnailId();
		if (customThumbnailId != null && customThumbnailId.trim().length() > 0) {
			list.add(tourPathAnchor + File.separator + customThumbnailId);
		}

		// Video panoramas list only their videos; other panoramas list their images, with a second
		// image only for stereo media.
		boolean isVideo = panorama.getMediaType().isVideo();
		boolean isInsta = panorama.getMediaType().isStereoImage();

		if (isVideo) {
			String videoDHDpathId = panorama.getVideoId();
			if (videoDHDpathId != null && videoDHDpathId.trim().length() > 0) {
				// Video ids get the .mp4 suffix, matching getTourFileFromName with its video flag
				// set.
				list.add(tourPathAnchor + File.separator + videoDHDpathId + VIDEO_FILE_EXTENSION);
			}

			String videoSDpathId = panorama.getVideoLowResId();
			if (videoSDpathId != null && videoSDpathId.trim().length() > 0) {
				list.add(tourPathAnchor + File.separator + videoSDpathId + VIDEO_FILE_EXTENSION);
			}

			// With low-res id v2 and web id v2, a single v2.mp4 entry results.
			String videoWebPathId = panorama.getVideoWebId();
			// Low res videos may be used as web ones,
			// so the same blob-file must not be listed twice.
			if (videoWebPathId != null && !videoWebPathId.equals(videoSDpathId)
					&& videoWebPathId.trim().length() > 0) {
				list.add(tourPathAnchor + File.separator + videoWebPathId + VIDEO_FILE_EXTENSION);
			}
		} else {
			String imageOne = panorama.getImageOneId();

			if (imageOne != null && imageOne.trim().length() > 0) {
				String imagePath = tourPathAnchor + File.separator + imageOne;

				// When cubemap textures exist, the six face paths come before the image itself,
				// matching the layout built by getCubemapDirectory.
				if (panorama.isCubemapReady()) {
					// Adding the six texture for cubemap
					list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
						CUBEMAP_XNEGATIVE_FILENAME);
					list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
						CUBEMAP_XPOSITIVE_FILENAME);
					list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
						CUBEMAP_YNEGATIVE_FILENAME);
					list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator
						+ CUBEMAP_YPOSITIVE_FILENAME);
					list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator
						+ CUBEMAP_ZNEGATIVE_FILENAME);
					list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator
						+ CUBEMAP_ZPOSITIVE_FILENAME);
				}

				list.add(imagePath);
			}

			// Stereo panoramas add the second image in the same way, with its own cubemap faces.
			if (isInsta) {
				String imageTwo = panorama.getImageTwoId();
				if (imageTwo != null && imageTwo.trim().length() > 0) {
					String imagePath = tourPathAnchor + File.separator + imageTwo;

					if (panorama.isCubemapReady()) {
						// Adding the six texture for cubemap
						list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
							CUBEMAP_XNEGATIVE_FILENAME);
						list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
							CUBEMAP_XPOSITIVE_FILENAME);
						list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
							CUBEMAP_YNEGATIVE_FILENAME);
						list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
							CUBEMAP_YPOSITIVE_FILENAME);
						list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
							CUBEMAP_ZNEGATIVE_FILENAME);
						list.add(imagePath + CUBEMAP_DIRECTORY_SUFFIX + File.separator +
							CUBEMAP_ZPOSITIVE_FILENAME);
					}

					list.add(imagePath);
				}
			}
		}

		String envAudioId = panorama.getEnvironmentalAudioId();
		// Add only if there is an id and it isn't listed yet.
		if (envAudioId != null && envAudioId.trim().length() > 0 && !blobs.contains(envAudioId)) {
			list.add(COMMON_DIRECTORY + File.separator + commonId + File.separator +
				BlobOperation.CommonType.AUDIO.getValue() + File.separator + envAudioId);
			// Mark this id as "already listed"
			blobs.add(envAudioId);
		}

		String backImageId = panorama.getBackgroundImageId();
		// Add only if there is an id and it isn't listed yet.
		if (backImageId != null && backImageId.trim().length() > 0 && !blobs.contains(backImageId)) {
			list.add(COMMON_DIRECTORY + File.separator + commonId + File.separator +
				BlobOperation.CommonType.IMAGE.getValue() + File.separator + backImageId);
			// Mark this id as "already listed"
			blobs.add(backImageId);
		}

		// Hotspot files are listed once per hotspot, without checking the shared set of already
		// listed ids.
		for (Hotspot hotspot : panorama.getHotspots()) {
			appendFileNames(tourPathAnchor, hotspot, list);
		}
	}

	/**
	 * Recursively append files pathes related to a hotspot
	 * @param tourPathAnchor the path to the tour containing the panorama
	 * @param hotspot the hotspot to append the file of
	 * @param list the file-names listing to append to
	 */
	private static void appendFileNames(String tourPathAnchor, Hotspot hotspot, List<String> list) {
		final String shortName;
		// Only audio, image, text-image and video hotspots carry a file, and video ids gain the
		// .mp4 suffix; any other type adds nothing.
		switch (hotspot.getType()) {
			case HotspotTypeAudio:
				shortName = ((HotspotAudio)hotspot).getAudioId();
				break;
			case HotspotTypeImage:
				shortName = ((HotspotImage)hotspot).getImageId();
				break;
			case HotspotTypeTextImage:
				shortName = ((HotspotTextImage)hotspot).getImageId();
				break;
			case HotspotTypeVideo:
				shortName = ((HotspotVideo)hotspot).getVideoId() + VIDEO_FILE_EXTENSION;
				break;
			default:
				return;
		}

		list.add(tourPathAnchor + File.separator + shortName);
	}

	// Children are deleted first because File.delete only removes empty directories.
	public static boolean deleteRecursively(File fileOrDirectory) {
		try {
			if (fileOrDirectory.isDirectory()) {
				boolean allDeleted = true;
				for (File child : fileOrDirectory.listFiles()) {
					// The recursive call sits before && so it still runs after an earlier failure
					// and every child is attempted; any failure makes the result false.
					allDeleted = deleteRecursively(child) && allDeleted;
				}
				return allDeleted && fileOrDirectory.delete();
			}
			return fileOrDirectory.delete();
		} catch (SecurityException ignored) {
			return false;
		}
	}
}
