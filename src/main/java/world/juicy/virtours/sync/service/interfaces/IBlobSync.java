package world.juicy.virtours.sync.service.interfaces;

import world.juicy.virtours.sync.model.blob.BlobOperationType;

/**
 * Callback interface for blob sync actions
 */
@SuppressWarnings("unused")
public interface IBlobSync {

    /**
     * Called when the file download completes.
     * @param binaryId the binaryId of the tour created inside the application
     */
    void IBlobSync_OnSuccess(String binaryId);

    /**
     * Called when the file download fails.
     *
     * @param binaryId the binaryId of the tour created inside the application
     * @param message the error message
     */
    void IBlobSync_OnFailure(String binaryId, String message);

    /**
     * Called when some but not all file operations have completed successfully
     *
     * @param binaryId the binaryId of the tour created inside the application
     * @param operation the type of operation: {@link BlobOperationType}
     * @param message the error message
     */
    void IBlobSync_OnPartialFailure(String binaryId, BlobOperationType operation, String message);

    /**
     * Should update current blob download progress
     *
     * @param binaryId   the binaryId of the tour created inside the application
     * @param overall the progress relative to the total progress
     * @param total   the total progress
     * @param message the message
     */
    void IBlobSync_OnUpdate(String binaryId, long overall, long total, String message);

    /**
     * Should update current blob file progress
     * @param binaryId the binaryId of the tour created inside the application
     * @param filename the filename of the current processed file
     * @param current  the progress relative to the total progress
     * @param total    the total progress
     * @param message  the message
     */
    void IBlobSync_OnUpdateFile(String binaryId, String filename, long current, long total, String message);
}
