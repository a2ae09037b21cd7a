/*
 * Checks how BlobOperationsCollector compares the media of a tour or folder with the files on disk
 * and reports what has to be fetched. setUp copies the sample data into the "user" data root and
 * takes the Sasaki folder from the parsed tree. Each collect helper runs
 * checkAndRetrieveMultimediaData and gathers the names handed to onBlobDataUpdateNeeded. It reads
 * that list straight after the call, so the tests depend on the listener being called before the
 * method returns. Options carry the recursion mode, the thumbnails-only switch and the set of
 * excluded blob ids, which the collector fills in itself.
 */
package world.juicy.virtours.sync.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import world.juicy.virtours.sync.model.blob.BlobOperation;
import world.juicy.virtours.sync.model.blob.BlobOperationType;
import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.service.TourDataStorage;

@RunWith(RobolectricTestRunner.class)
public class BlobOperationsCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private FileUtils fileUtils;
    private Folder sasaki;

    @Before
    public void setUp() throws Exception {
        fileUtils = new FileUtils(context, "user");
        Files.copy(Paths.get("stubs/data/VirtoursData.json"), new File(fileUtils.getDataRootDirectory(), "VirtoursData.json").toPath());
        // Index 2 of the EXPLORER_CONTROLLER tree is "Percorso Sasaki", in the subfolder order
        // that TourDataStorageTest checks.
        sasaki = TourDataStorage.parseTours(context, "user", FilterStyle.EXPLORER_CONTROLLER).getSubfolders().get(2);
    }

    private static Tour tour(Folder folder, String id) {
        for (Tour tour : folder.getTours()) if (tour.getId().equals(id)) return tour;
        // Fails the test with the missing id as its message.
        throw new AssertionError(id);
    }

    /**
     * Each name is tourId/blob, or the common type's value/blob for shared media with no tour id.
     * Nothing is on disk to remove, so every operation must be a DOWNLOAD.
     */
    private static List<String> collect(FileUtils fileUtils, Tour tour, BlobOperationsCollector.Options options) {
        final List<String> names = new ArrayList<>();
        BlobOperationsCollector.checkAndRetrieveMultimediaData(fileUtils, tour, options, new BlobOperationsCollector.BlobOperationsCollectorListener() {
            @Override public void onBlobDataReady() { }

            @Override public void onBlobDataUpdateNeeded(Collection<BlobOperation> blobOperations) {
                for (BlobOperation operation : blobOperations) {
                    assertEquals(BlobOperationType.DOWNLOAD, operation.getType());
                    names.add((operation.getTourId() == null ? operation.getCommonType().getValue() : operation.getTourId()) + "/" + operation.getBlobName());
                }
            }
        });
        return names;
    }

    @Test
    public void missingMediaOfATourBecomeDownloads() throws Exception {
        Tour belvedere = tour(sasaki, "sasaki-belvedere");
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;

        // With full recursion and an empty data root, the tour's thumbnail, panorama and tip image
        // are all among the downloads.
        List<String> all = collect(fileUtils, belvedere, options);
        assertTrue(all.toString(), all.containsAll(List.of("sasaki-belvedere/sasaki-belvedere_thumb.png", "sasaki-belvedere/sasaki-belvedere_pano.png", "sasaki-belvedere/sasaki-belvedere_tip1.png")));

        // A one-byte file at the path the collector checks is enough for the thumbnail to count as
        // present, so the next run reports exactly one download fewer.
        File thumb = new File(fileUtils.getTourFilePathFromName("sasaki-belvedere", "sasaki-belvedere_thumb.png", false));
        thumb.getParentFile().mkdirs();
        Files.write(thumb.toPath(), new byte[]{1});
        List<String> missing = collect(fileUtils, belvedere, options);
        assertEquals(all.size() - 1, missing.size());
        assertTrue(!missing.contains("sasaki-belvedere/sasaki-belvedere_thumb.png"));

        // thumbnailsOnly limits the result to names containing "thumb".
        options.thumbnailsOnly = true;
        for (String name : collect(fileUtils, belvedere, options)) assertTrue(name, name.contains("thumb"));
    }

    /**
     * The folder overload records bare blob names, so shared media show up without a tour prefix.
     */
    private static List<String> collect(FileUtils fileUtils, Folder folder, BlobOperationsCollector.Options options) {
        final List<String> names = new ArrayList<>();
        BlobOperationsCollector.checkAndRetrieveMultimediaData(fileUtils, folder, options, new BlobOperationsCollector.BlobOperationsCollectorListener() {
            @Override public void onBlobDataReady() { }

            @Override public void onBlobDataUpdateNeeded(Collection<BlobOperation> blobOperations) {
                for (BlobOperation operation : blobOperations) names.add(operation.getBlobName());
            }
        });
        return names;
    }

    @Test
    public void commonAudioHonoursExclusionsAndNoRecursionStaysOnTheTour() {
        BlobOperationsCollector.Options options = new BlobOperationsCollector.Options();
        options.recursive = BlobOperationsCollector.RecursionType.FULL_RECURSION;
        List<String> folder = collect(fileUtils, sasaki, options);
        // Shared audio used by several tours is reported once. The collector also adds it to
        // excludeBlobIds, so the second run with the same Options leaves it out, and one Options
        // object carries exclusions between runs.
        assertEquals(1, folder.stream().filter(name -> name.equals("ambiente_fiume.wav")).count());
        assertTrue(options.excludeBlobIds.contains("ambiente_fiume.wav"));
        assertTrue(!collect(fileUtils, sasaki, options).contains("ambiente_fiume.wav"));

        // Default Options do not recurse into the tour's media, which leaves only its thumbnail.
        List<String> single = collect(fileUtils, tour(sasaki, "sasaki-belvedere"), new BlobOperationsCollector.Options());
        assertEquals(List.of("sasaki-belvedere/sasaki-belvedere_thumb.png"), single);
    }
}
