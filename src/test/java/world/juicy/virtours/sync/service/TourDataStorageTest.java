/*
 * Checks how TourDataStorage turns a user's stored data file into a Folder tree under different
 * FilterStyle values. Each test writes the file at the path getDataFilePath gives for "user" and
 * then parses it. The helpers flatten a result to subfolder titles, or look a tour up by id across
 * all tours. Together the tests fix the tree shape of the sample data, which hidden items each
 * filter drops, and the empty results for a missing, empty or non-object file.
 */
package world.juicy.virtours.sync.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import world.juicy.virtours.sync.model.core.Folder;
import world.juicy.virtours.sync.model.core.tour.Tour;
import world.juicy.virtours.sync.utils.FilterStyle;

@RunWith(RobolectricTestRunner.class)
public class TourDataStorageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private void writeDataFile(byte[] content) throws Exception {
        // Replaces the whole file, so each write fully overrides the previous content.
        Files.write(new File(TourDataStorage.getDataFilePath(context, "user")).toPath(), content);
    }

    private static List<String> titles(Folder folder) {
        List<String> titles = new ArrayList<>();
        for (Folder subfolder : folder.getSubfolders()) titles.add(subfolder.getTitle());
        return titles;
    }

    private static boolean hasTour(Folder folder, String id) {
        for (Tour tour : folder.getAllTours()) if (id.equals(tour.getId())) return true;
        return false;
    }

    @Test
    public void sampleDataParsesIntoTheFolderTreeWithoutHiddenItems() throws Exception {
        // The sample data is read from the stubs folder relative to the working directory.
        writeDataFile(Files.readAllBytes(Paths.get("stubs/data/VirtoursData.json")));

        Folder main = TourDataStorage.parseTours(context, "user", FilterStyle.EXPLORER_CONTROLLER);
        assertEquals(1000, main.getId());
        // The titles come back in the data's order; TourDataStorageTest and the collector test
        // both rely on "Percorso Sasaki" being index 2.
        assertEquals(List.of("INTRO", "Giardino Viatori", "Percorso Sasaki", "Percorso Isonzo",
                "Percorso Leonardo", "Percorso Cona"), titles(main));
        assertEquals(5, main.getSubfolders().get(0).getTours().size());
        assertEquals(false, hasTour(main, "leonardo-revisione"));
        // Against the 26 tours under IGNORE_VISIBILITY, EXPLORER_CONTROLLER drops two hidden
        // tours, along with the "Bozze" folder.
        assertEquals(24, main.getAllTours().size());

        Folder everything = TourDataStorage.parseTours(context, "user", FilterStyle.IGNORE_VISIBILITY);
        assertTrue(titles(everything).contains("Bozze"));
        assertTrue(hasTour(everything, "leonardo-revisione"));
        assertEquals(26, everything.getAllTours().size());
    }

    @Test
    public void missingFileOrFilteredRootGivesAnEmptyFolder() throws Exception {
        // "nobody" has no data file, and parsing gives an empty folder rather than throwing.
        assertEquals(0, TourDataStorage.parseTours(context, "nobody", FilterStyle.CLIENT).getAllTours().size());

        // The root is visible but not public, while its child is public.
        writeDataFile(("{\"id\":5,\"visible\":true,\"isPublic\":false,\"children\":[{\"id\":6,\"visible\":true,"
                + "\"isPublic\":true}]}").getBytes(StandardCharsets.UTF_8));
        // CLIENT filters out the non-public root, so it returns a fresh folder with id 0 and no
        // subfolders, even though the child is public.
        Folder client = TourDataStorage.parseTours(context, "user", FilterStyle.CLIENT);
        assertEquals(0, client.getId());
        assertTrue(client.getSubfolders().isEmpty());
        // LEGACY keeps both levels; a child with no tours in the data gets an empty list rather
        // than null.
        Folder legacy = TourDataStorage.parseTours(context, "user", FilterStyle.LEGACY);
        assertEquals(5, legacy.getId());
        assertEquals(6, legacy.getSubfolders().get(0).getId());
        assertTrue(legacy.getSubfolders().get(0).getTours().isEmpty());
    }

    @Test
    public void emptyOrNonObjectDataFileHoldsNoTours() throws Exception {
        // A zero-byte file parses to no tours instead of failing.
        writeDataFile(new byte[0]);
        assertEquals(0, TourDataStorage.parseTours(context, "user", FilterStyle.CLIENT).getAllTours().size());

        // "[]" is valid JSON but not an object, and isEmpty counts it as empty.
        writeDataFile("[]".getBytes(StandardCharsets.UTF_8));
        assertTrue(TourDataStorage.isEmpty(TourDataStorage.getDataFilePath(context, "user")));
    }
}
