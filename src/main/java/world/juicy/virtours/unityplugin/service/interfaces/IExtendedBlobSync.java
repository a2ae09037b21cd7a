/*
 * Adds two session-tagged callbacks to the blob sync contract: one receives a file index as a
 * Bundle, the other a finished download's destination path.
 */
package world.juicy.virtours.unityplugin.service.interfaces;

import android.os.Bundle;

import world.juicy.virtours.sync.service.interfaces.IBlobSync;

public interface IExtendedBlobSync extends IBlobSync {

    void IExtendedBlobSync_OnFileIndex(Bundle message, String sessionTag);

    void IExtendedBlobSync_OnFileDownloadCompleted(String destinationFilePath, String sessionTag);

}
