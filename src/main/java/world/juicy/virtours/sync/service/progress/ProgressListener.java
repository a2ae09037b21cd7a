package world.juicy.virtours.sync.service.progress;

/**
 * Interface definition for a callback to be invoked when
 * file upload/download progress has been updated.
 */
public interface ProgressListener {

    /**
     * @param binaryId the binaryId of the tour created inside the application
     * @param filename the filename of the current processed file
     * @param current  current added progress in bytes
     * @param total    total progress in bytes
     * @param done     true when the file has been processed
     */
    void update(String binaryId, String filename, long current, long total, boolean done);
}
