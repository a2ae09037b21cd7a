// Build-time tool (not part of the app): makes src/main/assets/OfflineMapAndRoutes-foot-bike.zip.
// Imports the hand-made OSM extract into a GraphHopper 1.0 graph (encoders foot,bike; profiles
// foot and bike, short_fastest; memory-mapped, as OfflineUtils.getOfflineRouter loads it), loads
// it back exactly as the app does and checks the routes between each path's POIs, writes
// map.mbtiles (metadata only, empty tiles table) and zips it all at the zip's root.
// Usage: java MakeOfflineMap <extract.osm> <work dir> <out.zip>
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.GraphHopperConfig;
import com.graphhopper.ResponsePath;
import com.graphhopper.config.Profile;
import com.graphhopper.reader.osm.GraphHopperOSM;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.shapes.GHPoint;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Runs as a plain command-line program: main does the import, the route checks, the tiles file and
 * the zip in that order, and each step reads what the step before it wrote to the work directory.
 */
public class MakeOfflineMap {
    /**
     * The profiles every route check runs with, in this order; the names match the profiles that
     * configure sets.
     */
    static final String[] PROFILES = {"foot", "bike"};
    /**
     * Incremented by check on every failed route check and read once after all checks, so a run
     * reports every failure before it stops.
     */
    static int failures = 0;

    /**
     * Used both for the importer's config and for the instance that loads the graph back, so the
     * checks route with exactly the profiles the import was given.
     */
    static GraphHopper configure(GraphHopper gh) {
        // The same profiles as OfflineUtils.getOfflineRouter.
        return gh.forMobile().setProfiles(
                new Profile("foot").setVehicle("foot").setWeighting("short_fastest"),
                new Profile("bike").setVehicle("bike").setWeighting("short_fastest"));
    }

    /**
     * Arguments are positional: the OSM extract, a work directory (created if absent, holding the
     * graph and map.mbtiles) and the output zip path. Any failed check throws before the mbtiles
     * file and the zip are written.
     */
    public static void main(String[] args) throws Exception {
        File osm = new File(args[0]);
        Path work = Path.of(args[1]);
        Path zip = Path.of(args[2]);
        // The graph files go in their own subdirectory so that step 4 can list exactly them.
        Path graph = work.resolve("graph");
        Files.createDirectories(work);

        // 1. Import: memory-mapped as forMobile(), small segments (the header of each file keeps its
        // segment size, which load reads back), no CH/LM (the app prepares none), keep small networks.
        GraphHopperConfig config = new GraphHopperConfig()
                .putObject("datareader.file", osm.getPath())
                .putObject("graph.location", graph.toString())
                .putObject("graph.flag_encoders", "foot,bike")
                .putObject("graph.dataaccess", "MMAP")
                .putObject("graph.dataaccess.segment_size", 1 << 14)
                .putObject("prepare.min_network_size", 1)
                .setProfiles(configure(new GraphHopper()).getProfiles());
        GraphHopper importer = new GraphHopperOSM().forMobile().init(config);
        // importOrLoad loads a graph already present at graph.location instead of importing, so a
        // work directory left from an earlier run reuses its old graph.
        importer.importOrLoad();
        // A fixed import date (the same length: the properties file is rewritten in place), so
        // that the same extract always makes the same bytes.
        importer.getGraphHopperStorage().getProperties().put("datareader.import.date", "2020-01-01T00:00:00Z").flush();
        // Closed before the load below so the memory-mapped files are flushed and released first.
        importer.close();

        // 2. Load it back as the app does and check the routes.
        GraphHopper app = configure(new GraphHopper());
        // load returns false when it finds no graph at the location.
        if (!app.load(graph.toString())) throw new IllegalStateException("graph does not load");
        System.out.println("graph: " + app.getGraphHopperStorage().getNodes() + " nodes, "
                + app.getGraphHopperStorage().getEdges() + " edges, encoders "
                + app.getEncodingManager());

        // POIs from the extract: isonzoxr:path, isonzoxr:poi (order), isonzoxr:circular.
        Map<String, TreeMap<Integer, GHPoint>> paths = new LinkedHashMap<>();
        Set<String> circular = new HashSet<>();
        // The bounds start inverted so the first node sets all four. Every node counts, not only
        // POIs, so the bounds cover the whole extract.
        double minLat = 90, minLon = 180, maxLat = -90, maxLon = -180;
        // Only node elements are read; ways and relations play no part in the POIs or the bounds.
        NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(osm)
                .getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element) nodes.item(i);
            double lat = Double.parseDouble(node.getAttribute("lat"));
            double lon = Double.parseDouble(node.getAttribute("lon"));
            minLat = Math.min(minLat, lat); maxLat = Math.max(maxLat, lat);
            minLon = Math.min(minLon, lon); maxLon = Math.max(maxLon, lon);
            Map<String, String> tags = new LinkedHashMap<>();
            NodeList tagList = node.getElementsByTagName("tag");
            for (int t = 0; t < tagList.getLength(); t++) {
                Element tag = (Element) tagList.item(t);
                // A key repeated on one node keeps its last value.
                tags.put(tag.getAttribute("k"), tag.getAttribute("v"));
            }
            String path = tags.get("isonzoxr:path");
            // Nodes without the path tag only widen the bounds.
            if (path == null) continue;
            // A path node without a poi tag makes parseInt throw and stops the run. Two nodes with
            // the same poi number in one path keep only the later one.
            paths.computeIfAbsent(path, p -> new TreeMap<>())
                    .put(Integer.parseInt(tags.get("isonzoxr:poi")), new GHPoint(lat, lon));
            // One node of the path tagged yes is enough to mark the whole path circular.
            if ("yes".equals(tags.get("isonzoxr:circular"))) circular.add(path);
        }

        for (Map.Entry<String, TreeMap<Integer, GHPoint>> path : paths.entrySet()) {
            List<GHPoint> pois = new ArrayList<>(path.getValue().values());
            // A circular path gets its first POI appended, which adds the closing leg back to the
            // start.
            if (circular.contains(path.getKey())) pois.add(pois.get(0));
            // Every leg between consecutive POIs must route for both profiles. The label's target
            // is i + 2, except past the last real POI, where it is 1: with three POIs on a
            // circular path the legs print 1->2, 2->3 and 3->1.
            for (String profile : PROFILES)
                for (int i = 0; i + 1 < pois.size(); i++)
                    check(app, profile, path.getKey() + " " + (i + 1) + "->" + (i + 2 > path.getValue().size() ? 1 : i + 2),
                            pois.get(i), pois.get(i + 1), true);
        }
        // The Gorizia paths join each other; the three areas stay apart.
        String[][] pairs = {{"Viatori", "Sasaki", "y"}, {"Sasaki", "Isonzo", "y"}, {"Isonzo", "Viatori", "y"},
                {"Viatori", "Leonardo", "n"}, {"Sasaki", "Cona", "n"}, {"Leonardo", "Cona", "n"}, {"Cona", "Isonzo", "n"}};
        // Each pair routes from the first POI (lowest number) of one path to the first POI of
        // another, and the third column says whether a route is expected. A path name absent from
        // the extract makes paths.get return null, and the run throws.
        for (String[] pair : pairs)
            for (String profile : PROFILES)
                check(app, profile, pair[0] + " 1->" + pair[1] + " 1", paths.get(pair[0]).firstEntry().getValue(),
                        paths.get(pair[1]).firstEntry().getValue(), pair[2].equals("y"));
        app.close();
        // Thrown after closing the graph, so a run with a failed check writes no mbtiles file and
        // no zip.
        if (failures > 0) throw new IllegalStateException(failures + " route checks failed");

        // 3. map.mbtiles: the metadata the app reads, and an empty tiles table.
        Path mbtiles = work.resolve("map.mbtiles");
        // Removed first because the CREATE TABLE statements below would fail on the tables of an
        // existing file.
        Files.deleteIfExists(mbtiles);
        // Margin in degrees, added on every side of the node bounds.
        double m = 0.01;
        // Written as left, bottom, right, top (longitude before latitude) with Locale.ROOT, so the
        // decimal mark is always a dot; for example, minLon 13.60 gives 13.5900 as the first
        // value.
        String bounds = String.format(Locale.ROOT, "%.4f,%.4f,%.4f,%.4f", minLon - m, minLat - m, maxLon + m, maxLat + m);
        // The centre of the unpadded bounds, followed by zoom 13 as the third value.
        String center = String.format(Locale.ROOT, "%.4f,%.4f,13", (minLon + maxLon) / 2, (minLat + maxLat) / 2);
        // Each row becomes one metadata row, and names must be unique because of the index created
        // below. The json row describes the vector layers and their fields.
        String[][] metadata = {
                {"name", "IsonzoXR offline map"},
                {"description", "Offline base map of the IsonzoXR paths (Gorizia, Leonardo, Cona)"},
                {"format", "pbf"},
                {"type", "baselayer"},
                {"version", "1"},
                {"bounds", bounds},
                {"center", center},
                {"minzoom", "10"},
                {"maxzoom", "14"},
                {"attribution", "Map data: IsonzoXR, hand-made"},
                {"json", "{\"vector_layers\":[{\"id\":\"transportation\",\"fields\":{\"class\":\"String\",\"name\":\"String\"}},"
                        + "{\"id\":\"water\",\"fields\":{\"class\":\"String\"}},{\"id\":\"landcover\",\"fields\":{\"class\":\"String\"}}]}"}};
        // Needs an SQLite JDBC driver on the classpath; the file is created on the first connect.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + mbtiles);
             Statement st = db.createStatement()) {
            // The standard MBTiles layout. The tiles table stays empty, so this file gives the app
            // only its metadata.
            st.executeUpdate("CREATE TABLE metadata (name TEXT, value TEXT)");
            st.executeUpdate("CREATE UNIQUE INDEX name ON metadata (name)");
            st.executeUpdate("CREATE TABLE tiles (zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            st.executeUpdate("CREATE UNIQUE INDEX tile_index ON tiles (zoom_level, tile_column, tile_row)");
            try (PreparedStatement insert = db.prepareStatement("INSERT INTO metadata (name, value) VALUES (?, ?)")) {
                for (String[] row : metadata) {
                    insert.setString(1, row[0]);
                    insert.setString(2, row[1]);
                    insert.executeUpdate();
                }
            }
        }
        System.out.println("map.mbtiles: bounds " + bounds);

        // 4. The zip: map.mbtiles and the graph files at its root, in a fixed order and time.
        List<Path> files = new ArrayList<>();
        files.add(mbtiles);
        // Graph files are sorted by path for a fixed entry order, and lock files are skipped.
        try (var list = Files.list(graph)) {
            list.filter(f -> !f.getFileName().toString().endsWith(".lock")).sorted().forEach(files::add);
        }
        // toAbsolutePath is used so that getParent is not null when the output is a bare file
        // name.
        Files.createDirectories(zip.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream z = new ZipOutputStream(out)) {
            z.setLevel(9);
            for (Path f : files) {
                // Only the file name is used, so every entry sits at the zip's root.
                ZipEntry e = new ZipEntry(f.getFileName().toString());
                // A fixed entry time keeps the zip bytes the same from run to run.
                e.setTime(1577836800000L);
                z.putNextEntry(e);
                Files.copy(f, z);
                z.closeEntry();
            }
        }
        System.out.println(zip + ": " + Files.size(zip) + " bytes, " + files.size() + " files");
    }

    /**
     * Routes one leg with one profile, prints one line with its outcome and counts a failure in
     * failures. The Italian locale only affects the instruction texts.
     */
    static void check(GraphHopper gh, String profile, String what, GHPoint from, GHPoint to, boolean expectRoute) {
        GHResponse rsp = gh.route(new GHRequest(from, to).setProfile(profile).setLocale(Locale.ITALIAN));
        String result;
        boolean ok;
        if (rsp.hasErrors()) {
            // Only the first error message is shown; when no route was expected, a missing route
            // passes.
            result = "no route (" + rsp.getErrors().get(0).getMessage() + ")";
            ok = !expectRoute;
        } else {
            ResponsePath best = rsp.getBest();
            int turns = 0;
            for (Instruction in : best.getInstructions())
                if (in.getSign() != Instruction.CONTINUE_ON_STREET && in.getSign() != Instruction.FINISH) turns++;
            result = String.format(Locale.ROOT, "%.0f m, %.0f s, %d instructions, %d turns",
                    best.getDistance(), best.getTime() / 1000.0, best.getInstructions().size(), turns);
            // A found route passes only when a route was expected and it has at least one turn.
            ok = expectRoute && turns > 0;
        }
        if (!ok) failures++;
        // Columns are padded so the report lines up: status, profile, label, then the result.
        System.out.printf(Locale.ROOT, "%-4s %-5s %-24s %s%n", ok ? "ok" : "FAIL", profile, what, result);
    }
}
