/*
 * Maps blob operations to their local file paths. getDownloadIndex returns a Bundle keyed by
 * destination path with each estimated size, counting only DOWNLOAD operations. An empty list
 * gives an empty Bundle, and two operations with the same path keep the later size.
 */
package world.juicy.virtours.unityplugin.service;

import android.os.Bundle;

import java.util.List;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.utils.FileUtils;

public class BlobOperationUtils {

    private BlobOperationUtils() { }

    public static Bundle getDownloadIndex(FileUtils fileUtils, List<BlobOperation> blobOperationList) throws FileUtils.VirtoursDirectoryNotFoundException {
        Bundle result = new Bundle();
        for (BlobOperation blobOperation: blobOperationList) {
            if (blobOperation.getType() == BlobOperationType.DOWNLOAD) {
                result.putLong(getDestinationPath(fileUtils, blobOperation), blobOperation.getEstimatedSize());
            }
        }

        return result;
    }


    /**
     * Passes false for fullResolutionVideo, so for a tour video blob the last argument of
     * getTourFilePathFromName becomes true.
     */
    static String getDestinationPath(FileUtils fileUtils, BlobOperation blobOperation) throws FileUtils.VirtoursDirectoryNotFoundException {
        return getDestinationPath(fileUtils, blobOperation, false);
    }

    /**
     * No tour id and no common type gives a folder path; a common type without a tour id gives a
     * common path; any tour id gives a tour path, whose last argument is true only for video blobs
     * when full resolution was not asked for.
     */
    static String getDestinationPath(FileUtils fileUtils, BlobOperation blobOperation, boolean fullResolutionVideo) throws FileUtils.VirtoursDirectoryNotFoundException {
        if (blobOperation.getTourId() == null && blobOperation.getCommonType() == null) {
            return fileUtils.getFolderFilePathFromName(blobOperation.getBlobName());
        } else if (blobOperation.getTourId() == null) {
            return fileUtils.getCommonFilePathFromName(blobOperation.getCommonType(), blobOperation.getBlobName());
        } else {
            return fileUtils.getTourFilePathFromName(blobOperation.getTourId(), blobOperation.getBlobName(), !fullResolutionVideo && blobOperation.isVideoBlob());
        }
    }

}
