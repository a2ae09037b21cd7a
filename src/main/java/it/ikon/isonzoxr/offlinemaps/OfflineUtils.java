/*
 * Builds an offline map setup and turns offline routes into Mapbox navigation objects. A style
 * JSON from assets is parsed, and its sources and layers objects are edited in place by setOverlay
 * using an MBTiles metadata table; getStyleJson then serializes the result. getOfflineMapStyle
 * extracts a bundled zip into external storage once per app version code and caches one style
 * instance. getOfflineRouter loads a GraphHopper graph from that same directory with foot and bike
 * profiles and caches it. buildRouteForMapBox asks that router for a path and walks its
 * instructions to build Mapbox legs, steps, maneuvers, intersections, banners and voice prompts.
 */
package it.ikon.isonzoxr.offlinemaps;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.LocaleList;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.graphhopper.GHRequest;
import com.graphhopper.GHResponse;
import com.graphhopper.GraphHopper;
import com.graphhopper.ResponsePath;
import com.graphhopper.config.Profile;
import com.graphhopper.util.FinishInstruction;
import com.graphhopper.util.Instruction;
import com.graphhopper.util.InstructionList;
import com.graphhopper.util.Translation;
import com.graphhopper.util.Unzipper;
import com.graphhopper.util.ViaInstruction;
import com.graphhopper.util.shapes.GHPoint;
import com.graphhopper.util.shapes.GHPoint3D;
import com.mapbox.api.directions.v5.models.BannerComponents;
import com.mapbox.api.directions.v5.models.BannerInstructions;
import com.mapbox.api.directions.v5.models.BannerText;
import com.mapbox.api.directions.v5.models.DirectionsRoute;
import com.mapbox.api.directions.v5.models.DirectionsWaypoint;
import com.mapbox.api.directions.v5.models.LegStep;
import com.mapbox.api.directions.v5.models.RouteLeg;
import com.mapbox.api.directions.v5.models.RouteOptions;
import com.mapbox.api.directions.v5.models.StepIntersection;
import com.mapbox.api.directions.v5.models.StepManeuver;
import com.mapbox.api.directions.v5.models.VoiceInstructions;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.utils.PolylineUtils;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.Style;

import it.ikon.isonzoxr.IsonzoXRApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various utility functions related to offline maps.
 *
 */
public class OfflineUtils {
    /**
     * Prefix marking a source URL as a local MBTiles file. setOverlay writes it in front of an
     * absolute path, and processSources strips it off to get an asset-relative path.
     */
    public final static String SCHEME_MBTILES = "mbtiles://";

    /**
     * Returns the text of the overlay's "attribution" metadata row, or null if setOverlay has not
     * run or the table had no such row.
     */
    public String getAttribString() {
        return attribString;
    }

    private String attribString;

    /**
     * Ids under which setOverlay adds a raster source and the layer that draws it. The layer
     * refers to the source by this same id, so the two constants must stay paired.
     */
    public static final String OVERLAY_SOURCE_NAME = "osm2vectortiles-overlay-source";
    public static final String OVERLAY_LAYER_NAME = "osm2vectortiles-overlay";

    /**
     * Key of the vector source in the style's "sources" object whose url setOverlay replaces when
     * the overlay is not png or jpg.
     */
    private static final String MAIN_SOURCE = "openmaptiles";

    /**
     * Process-wide cache filled by getOfflineMapStyle. Once set it is returned as is, so any later
     * change to its JSON is seen by every caller.
     */
    private static OfflineUtils offlineStyle;
    /**
     * Router cache filled by getOfflineRouter, only after the map data has been extracted.
     */
    private static GraphHopper hopper;

    private Context context;
    private JSONObject style;
    /**
     * sources and layers are the objects held inside style, so putting into them changes what
     * getStyleJson returns. They stay null when parsing fails.
     */
    private JSONObject sources;
    private JSONArray layers;
    /**
     * Stays null until setOverlay finds a "bounds" metadata row.
     */
    private LatLngBounds overlayBounds;

    /**
     * If the asset cannot be read, readAssetFile returns null; the constructor turns that into an
     * empty string, which fails to parse, so the instance ends up with a null style.
     */
    public static OfflineUtils createFromAsset(Context context, String assetFileName) {
        return new OfflineUtils(context, OfflineUtils.readAssetFile(context, assetFileName));
    }

    /**
     * A null or unparsable json does not throw here. The JSONException is only printed, and style,
     * sources and layers remain null, so later calls that use them, such as getStyleJson, fail
     * with a NullPointerException.
     */
    public OfflineUtils(Context context, String json) {
        this.context = context;
        if(json == null) json = "";

        // Every "$$URL$$" token in the style text is replaced with a fixed hosted tile JSON
        // address before parsing, so the style can name that address without writing it out.
        json = json.replace("$$URL$$", "https://api.maptiler.com/tiles/v3/tiles.json");

        try {
            style = new JSONObject(json);
            // getJSONObject and getJSONArray throw when the key is missing. A style without
            // "sources" or "layers" therefore keeps style set, while the fields after the failing
            // call stay null.
            sources = style.getJSONObject("sources");
            layers = style.getJSONArray("layers");
            overlayBounds = null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Serializes the current state, including any source and layer added by setOverlay.
     */
    public String getStyleJson() {
        return style.toString();
    }

    public LatLngBounds getOverlayBounds() {
        return overlayBounds;
    }

    /**
     * Opens the MBTiles file read-only and scans its metadata name/value rows for bounds, format
     * and attribution. It then either appends a raster source and layer, or points the main vector
     * source at the file.
     */
    public void setOverlay(File overlayMBTiles) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(overlayMBTiles.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = db.query("metadata", new String[] { "name", "value" }, null, null, null, null, null);
        // The do-while reads a row before moveToNext is tested, so the metadata table is expected
        // to hold at least one row.
        cursor.moveToFirst();
        // The format defaults to "png" when there is no "format" row, which sends the file down
        // the raster branch.
        String format = "png";

        do {
            String key = cursor.getString(0);
            if (key.equals("bounds")) {
                // Bounds are stored as west,south,east,north, and LatLng takes latitude first. For
                // example "13.2,45.8,13.9,46.4" gives the corners (45.8, 13.2) and (46.4, 13.9).
                String[] bounds = cursor.getString(1).split(",");
                overlayBounds = (new LatLngBounds.Builder())
                        .include(new LatLng(Double.parseDouble(bounds[1]), Double.parseDouble(bounds[0])))
                        .include(new LatLng(Double.parseDouble(bounds[3]), Double.parseDouble(bounds[2])))
                        .build();
            }

            if (key.equals("format"))
                format = cursor.getString(1);

            if (key.equals("attribution"))
                attribString = cursor.getString(1);
        } while (cursor.moveToNext());

        cursor.close();
        db.close();

        // Only png and jpg are treated as raster. Any other format value is taken to be vector
        // tiles for the main source.
        if (format.equals("png") || format.equals("jpg")) {
            // overlay is a raster source
            try {
                JSONObject overlaySource = new JSONObject();
                // The empty objects are attached first and filled in afterwards. Because the style
                // holds them by reference, the later puts still appear in it. Without sources or
                // layers they are built but never attached.
                if(sources!=null) sources.put(OVERLAY_SOURCE_NAME, overlaySource);

                JSONObject overlayLayer = new JSONObject();
                if(layers!=null) layers.put(overlayLayer);
                overlayLayer.put("id", OVERLAY_LAYER_NAME);
                overlayLayer.put("source", OVERLAY_SOURCE_NAME);
                overlayLayer.put("type", "raster");

                overlaySource.put("url", SCHEME_MBTILES + overlayMBTiles.getAbsolutePath());
                overlaySource.put("type", "raster");
                // Raster tiles in this source are declared as 256 pixels square.
                overlaySource.put("tileSize", 256);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                // Only the url of the existing main source changes. Its layers keep their source
                // id and now read from the local file. getJSONObject throws if the style has no
                // such source; the error is printed and the style stays unchanged.
                JSONObject openMapTiles = sources.getJSONObject(MAIN_SOURCE);
                openMapTiles.put("url", SCHEME_MBTILES + overlayMBTiles.getAbsolutePath());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private void processSources() {
        // check for sources with mbtiles://
        try {
            Iterator<String> keys = sources.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                JSONObject source = sources.getJSONObject(currentKey);
                String url = source.getString("url");
                if (url.startsWith(SCHEME_MBTILES)) {
                    String assetRelativePath = url.substring(SCHEME_MBTILES.length());
                    String filePath = OfflineUtils.copyFile(this.context, assetRelativePath);
                    source.put("url", SCHEME_MBTILES + filePath);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole asset as text in the platform default charset, 1024 chars at a time. It
     * returns null on any IO failure, including a missing asset.
     */
    public static String readAssetFile(Context context, String fileName) {
        StringBuffer fileContent = new StringBuffer(1000);
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileName)));
            char[] buf = new char[1024];
            int numRead = 0;
            while ((numRead = reader.read(buf)) != -1) {
                // Only the first numRead chars are appended, because the last read can fill the
                // buffer only in part.
                String readData = String.valueOf(buf, 0, numRead);
                fileContent.append(readData);
                buf = new char[1024];
            }
            reader.close();
            return fileContent.toString();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Copies an asset to the same relative path under the app's external files directory and
     * returns that absolute path. A file already there is kept and not overwritten, so the copy
     * happens once. On failure the filename argument is returned unchanged.
     */
    public static String copyFile(Context context, String filename) {
        AssetManager assetManager = context.getAssets();
        try {
            String newFileName = context.getExternalFilesDir(null) + "/" + filename;
            File newFile = new File(newFileName);
            if (!newFile.exists()) {
                Log.e("Copy", "Copying file from assets:" + filename + " => " + newFileName);
                InputStream in = assetManager.open(filename);
                OutputStream out = new FileOutputStream(newFile);
                // Copies in 4096-byte chunks, writing only the bytes each read returned.
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                in.close();
                out.flush();
                out.close();
            }
            return newFileName;
        } catch (Exception e) {
            Log.e("EXCEPT: ", e.getMessage());
            // A copy that failed partway is not left to pass for the asset on the next call.
            new File(context.getExternalFilesDir(null) + "/" + filename).delete();
        }
        // Reached only on failure, so the caller gets the bare asset name instead of an absolute
        // path.
        return filename;
    }

    /**
     * Returns the offline map style for displaying vector tiles.
     * The map data (map.mbtiles) and the routing data are extracted from the asset
     * OfflineMapAndRoutes-foot-bike.zip once per app version.
     * @return the offline map style
     */
    public static OfflineUtils getOfflineMapStyle() {
        // Built lazily on the first call. Later calls return the cached instance without checking
        // the extracted files again.
        if(offlineStyle == null) {
            Context context = IsonzoXRApplication.getAppContext();
            // Clear the extracted data when no tag for the current version code exists,
            // so that the bundled map of the installed version is extracted again.
            int versionCode = 0;
            try {
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // If the package lookup fails, versionCode stays 0 and the tag file becomes
                // "0.txt".
                versionCode = pInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            File dbDir      = new File(context.getExternalFilesDir(null), "OfflineMapAndRoutes-foot-bike");
            File mbFile     = new File(dbDir, "map.mbtiles");
            // The tag is an empty file named after the version code, for example "42.txt" for
            // versionCode 42. It is created only after the unzip finishes, so an interrupted
            // extraction is redone on the next start.
            File versionTag = new File(dbDir, versionCode + ".txt");

            // The directory is wiped only when it exists but lacks this version's tag. That covers
            // both data from another version and a partial extraction. File.delete removes plain
            // files and empty directories only, so a non-empty subdirectory is left in place.
            if(versionTag.exists() == false && dbDir.exists()) {
                // Remove all previously extracted files.
                for(File f : dbDir.listFiles())
                    f.delete();
            }

            // Unzip to external files directory if not yet there
            if(dbDir.exists() == false)
                dbDir.mkdirs();

            // Extraction runs whenever the tag is missing. Unzip errors are printed and the tag is
            // not written, so the next process start tries again.
            if(versionTag.exists() == false) {
                // try-with-resources closes the asset stream on both success and failure.
                try (InputStream is = context.getAssets().open("OfflineMapAndRoutes-foot-bike.zip")) {
                    Unzipper u = new Unzipper();
                    u.unzip(is, dbDir, null);
                    versionTag.createNewFile();
                } catch(java.io.IOException e) {
                    e.printStackTrace();
                }
            }

            offlineStyle = OfflineUtils.createFromAsset(context, "offlineStyle.json");
            // map.mbtiles from the extracted data is applied here. Its format metadata decides
            // whether it becomes a raster overlay or replaces the vector source.
            offlineStyle.setOverlay(mbFile);
        }
        return offlineStyle;
    }

    /**
     * Each call builds a new Style.Builder from the cached style's current JSON.
     */
    public static Style.Builder getOfflineMapStyleBuilder() {
        return new Style.Builder().fromJson(getOfflineMapStyle().getStyleJson());
    }

    /**
     * Return the graphhopper instance for offline routing.
     * @return the offline router
     */
    public static GraphHopper getOfflineRouter() {
        // getOfflineMapStyle is called first so the zip is extracted into dbDir before the graph
        // is loaded. That method only returns a non-null instance, so this second condition serves
        // as the ordering step.
        if(hopper == null && OfflineUtils.getOfflineMapStyle() != null) {
            Context context = IsonzoXRApplication.getAppContext();
            File dbDir = new File(context.getExternalFilesDir(null), "OfflineMapAndRoutes-foot-bike");

            GraphHopper h = new GraphHopper().forMobile();
            // The profile names "foot" and "bike" are the ones buildRouteForMapBox selects through
            // setProfile, so the two places must agree.
            h.setProfiles(new Profile("foot")
                    .setVehicle("foot")
                    .setWeighting("short_fastest"),
                    new Profile("bike")
                            .setVehicle("bike")
                            .setWeighting("short_fastest")
                    );
            // The graph is loaded from the extracted directory, and the router is cached only
            // after load returns. If load throws, hopper stays null and the next call tries again.
            h.load(dbDir.getAbsolutePath());
            hopper = h;
        }
        return hopper;
    }

    public static OfflineRouteResponse buildRouteForMapBox(List<Point> waypoints, boolean includeVoiceDirections) {
        // The two-argument form always asks for a walking route, using the foot profile.
        return buildRouteForMapBox(waypoints, includeVoiceDirections, false);
    }

    /**
     * Builds a Mapbox DirectionsRoute from the best GraphHopper path. The input waypoints become
     * route points in order, each non-via instruction becomes a LegStep, and steps are grouped
     * into a new leg at each via point and at the finish. It returns null when the router finds no
     * path or when any exception is thrown.
     */
    public static OfflineRouteResponse buildRouteForMapBox(List<Point> waypoints, boolean includeVoiceDirections, boolean isCyclist) {

        try {
            List<Point> geometryCoords = new ArrayList<>();
            Context context = IsonzoXRApplication.getAppContext();
            LocaleList localeList = context.getResources().getConfiguration().getLocales();
            // The first configured locale is used for the request, for translating turn
            // descriptions and for the route's language fields.
            Locale locale = localeList.get(0);

            GHRequest r = new GHRequest()
                    .setProfile(isCyclist ? "bike" : "foot");
            r.putHint("instructions", true);
            r.putHint("calc_points", true);
            r.putHint("pass_through", false);
            r.putHint("details", "street_name,distance");
            r.setLocale(locale.toString());

            // This translation produces every turn description used below in step names, banners
            // and voice prompts; getWithFallBack supplies one even when the locale itself has
            // none.
            Translation tr = OfflineUtils.getOfflineRouter().getTranslationMap().getWithFallBack(locale);

            // Point coordinates are stored longitude first. The list must hold at least one
            // element, or get(0) throws and the catch returns null.
            Log.d("OfflineUtils", String.format("Calculation of route from [%f,%f] to [%f,%f].",
                    waypoints.get(0).coordinates().get(0), waypoints.get(0).coordinates().get(1),
                    waypoints.get(waypoints.size() - 1).coordinates().get(0), waypoints.get(waypoints.size() - 1).coordinates().get(1)));

            for (Point waypoint : waypoints) {
                geometryCoords.add(waypoint);
                // GHPoint takes latitude first while Point stores longitude first, so the values
                // are swapped here to keep each point in place.
                r.addPoint(new GHPoint(waypoint.latitude(), waypoint.longitude()));
            }

            GHResponse rsp = OfflineUtils.getOfflineRouter().route(r);
            // An empty response is handled like a thrown error and returns null.
            if (rsp.getAll().isEmpty()) {
                return null;
            }

            ResponsePath best = rsp.getBest();
            InstructionList instructions = best.getInstructions();

            List<RouteLeg> legs = new ArrayList<>();
            List<LegStep> steps = new ArrayList<>();
            // Running per-leg state. leg takes the first non-empty street name as the leg summary,
            // azimuth holds the previous step's heading for use as the incoming bearing, and
            // distance and time add up until the leg closes.
            String leg = null;
            double azimuth = 0;
            double distance = 0;
            double time = 0;

            Log.d("OfflineUtils", String.format("Route consists of %d points.", best.getPoints().size()));
            Log.d("OfflineUtils", String.format("Route consists of %d instructions.", instructions.size()));

            // Walks each instruction with a look-ahead to the next one. The last instruction has
            // none.
            for (int i = 0; i < instructions.size(); ++i) {
                Instruction instruction = instructions.get(i);
                Instruction nextInstruction = null;
                if (i != instructions.size() - 1)
                    nextInstruction = instructions.get(i + 1);

                // Via instructions make no step of their own. They are detected through
                // nextInstruction on the step before them, and that step closes the leg.
                if(instruction instanceof ViaInstruction)
                    continue;

                // Heading from this instruction toward the next. NaN is replaced by 0 so that the
                // bearings below stay numeric.
                double newAzimuth = instruction.calcAzimuth(nextInstruction);
                if(Double.isNaN(newAzimuth)) newAzimuth = 0;

                double[] location = new double[2];
                // The maneuver location is the instruction's first point, longitude first as
                // Mapbox raw locations are ordered.
                location[0] = instruction.getPoints().get(0).getLon();
                location[1] = instruction.getPoints().get(0).getLat();

                String type;
                int sign = instruction.getSign();

                double stepDistance = instruction.getDistance();
                double stepTime = instruction.getTime();
                // GraphHopper times are in milliseconds. Dividing by 1000 gives seconds, so 90000
                // becomes 90.0.
                stepTime /= 1000;
                distance += stepDistance;
                time += stepTime;

                String name = instruction.getTurnDescription(tr);

                // The step geometry is the instruction's points plus the first point of the next
                // instruction when it differs from the last one, so consecutive steps join without
                // a gap.
                List<Point> points = new ArrayList<>();
                for (GHPoint3D point : instruction.getPoints()) {
                    points.add(Point.fromLngLat(point.getLon(), point.getLat()));
                }
                if (nextInstruction != null) {
                    Point point = Point.fromLngLat(nextInstruction.getPoints().get(0).getLon(), nextInstruction.getPoints().get(0).getLat());
                    if (points.size() > 0 && points.get(points.size() - 1).equals(point) == false) {
                        points.add(point);
                    }
                }

                // Always add steps with at least two points.
                if (points.size() == 1)
                    points.add(points.get(0));

                // A step skipped here still passes its heading on as the next incoming bearing.
                if (points.size() < 2) {
                    azimuth = newAzimuth;
                    continue;
                }

                // The first non-empty street name in a leg becomes its summary, which later also
                // names the waypoints.
                if (leg == null || leg.length() == 0)
                    leg = instruction.getName();

                LegStep.Builder step = LegStep.builder();
                step.name(instruction.getName());
                // The mode is "walking" for every step, including bike routes.
                step.mode("walking");
                step.distance(stepDistance);
                step.duration(stepTime);
                step.weight(stepTime);
                // Precision 6 matches the "polyline6" geometry declared in the route options.
                step.geometry(PolylineUtils.encode(points, 6));

                List<StepIntersection> intersections = new ArrayList<>();
                List<BannerInstructions> bannerInstructions = new ArrayList<>();
                List<VoiceInstructions> voiceInstructions = new ArrayList<>();

                // A step ends a leg when it is the finish instruction or directly precedes a via
                // point.
                boolean isArrival = instruction instanceof FinishInstruction || (nextInstruction instanceof ViaInstruction);

                StepManeuver.Builder manuever = StepManeuver.builder();
                manuever.rawLocation(location);
                manuever.instruction(name);
                // The first kept step of each leg is "depart", because steps is empty again after
                // a leg closes. The last instruction, or a zero-length one, is "arrive".
                if (i == 0 || steps.size() == 0) {
                    manuever.type("depart");
                    type = "depart";
                } else if (nextInstruction == null || stepDistance == 0) {
                    manuever.type("arrive");
                    type = "arrive";
                } else {
                    // Every turn, keep and U-turn sign, and CONTINUE_ON_STREET, count as "turn".
                    // All other signs, such as roundabouts, become "continue".
                    if (sign == Instruction.U_TURN_UNKNOWN
                            || sign == Instruction.U_TURN_LEFT
                            || sign == Instruction.KEEP_LEFT
                            || sign == Instruction.KEEP_RIGHT
                            || sign == Instruction.U_TURN_RIGHT
                            || sign == Instruction.TURN_SHARP_LEFT
                            || sign == Instruction.TURN_LEFT
                            || sign == Instruction.TURN_SLIGHT_LEFT
                            || sign == Instruction.CONTINUE_ON_STREET
                            || sign == Instruction.TURN_SLIGHT_RIGHT
                            || sign == Instruction.TURN_RIGHT
                            || sign == Instruction.TURN_SHARP_RIGHT)
                        manuever.type("turn");
                    else
                        manuever.type("continue");

                    // Left and right signs give a direction modifier and CONTINUE_ON_STREET gives
                    // "straight". U_TURN_UNKNOWN is typed "turn" but gets no modifier.
                    if (sign == Instruction.U_TURN_LEFT || sign == Instruction.KEEP_LEFT
                            || sign == Instruction.TURN_SHARP_LEFT || sign == Instruction.TURN_LEFT
                            || sign == Instruction.TURN_SLIGHT_LEFT)
                        manuever.modifier("left");
                    else if (sign == Instruction.U_TURN_RIGHT || sign == Instruction.KEEP_RIGHT
                            || sign == Instruction.TURN_SLIGHT_RIGHT
                            || sign == Instruction.TURN_RIGHT || sign == Instruction.TURN_SHARP_RIGHT)
                        manuever.modifier("right");
                    else if (sign == Instruction.CONTINUE_ON_STREET)
                        manuever.modifier("straight");

                    // "inner" is only a local marker that selects the two-bearing intersection
                    // below; it is never sent to Mapbox.
                    type = "inner";
                }
                // bearingBefore is the previous step's heading and bearingAfter is this step's
                // heading, both rounded to whole degrees.
                manuever.bearingBefore((double) Math.round(azimuth));
                manuever.bearingAfter((double) Math.round(newAzimuth));

                StepIntersection.Builder intersection = StepIntersection.builder();
                intersection.rawLocation(location);
                List<Integer> bearings = new ArrayList<>();
                List<Boolean> entry = new ArrayList<>();
                // Depart has only an outgoing bearing. Arrive has only an incoming bearing, the
                // reverse of the previous heading. Inner steps list the outgoing bearing at index
                // 0 and the incoming one at index 1. For example, azimuth 270 gives an incoming
                // bearing of 450 % 360 = 90.
                if (type == "depart") {
                    bearings.add((int) Math.round(newAzimuth));
                    entry.add(true);
                    intersection.out(0);
                } else if (type == "arrive") {
                    bearings.add((int) (Math.round(azimuth + 180.0) % 360));
                    entry.add(true);
                    intersection.in(0);
                } else {
                    bearings.add((int) Math.round(newAzimuth));
                    bearings.add((int) (Math.round(azimuth + 180.0) % 360));

                    entry.add(true);
                    entry.add(false);
                    intersection.out(0);
                    intersection.in(1);
                }
                intersection.bearings(bearings);
                intersection.entry(entry);
                intersections.add(intersection.build());

                // The first instruction also gets its own banner at the full step distance and a
                // voice prompt at max(distance − 15, 0). A 10 m step therefore gets its prompt at
                // 0.
                if (i == 0) {
                    bannerInstructions.add(buildBannerInstructions(instruction, stepDistance, tr));
                    if(includeVoiceDirections)
                        voiceInstructions.add(buildVoiceInstructions(instruction, Math.max(stepDistance - 15.0, 0), tr));
                }
                // The next instruction is announced on this step's banner at 70% of the step
                // distance, so a 200 m step shows it at 140 m, and by voice at 15 m.
                if (nextInstruction != null) {
                    bannerInstructions.add(buildBannerInstructions(nextInstruction, stepDistance * 0.7, tr));
                    if(includeVoiceDirections)
                        voiceInstructions.add(buildVoiceInstructions(nextInstruction, 15.0, tr));
                }

                // remove null banner or voice instructions
                while (true) {
                    // The builders return null for empty descriptions and skipped signs.
                    // List.remove(Object) drops one null per call, so each loop runs until none is
                    // left.
                    if (bannerInstructions.remove(null) == false)
                        break;
                }
                while (true) {
                    if (voiceInstructions.remove(null) == false)
                        break;
                }

                // the step before a via point or the finish ends the road
                if (steps.size() > 0 && (nextInstruction instanceof ViaInstruction || nextInstruction instanceof FinishInstruction))
                    manuever.type("end of road");

                // The maneuver is built only now so that the end-of-road override above takes
                // effect.
                step.maneuver(manuever.build());
                step.intersections(intersections);
                step.bannerInstructions(bannerInstructions);
                step.voiceInstructions(voiceInstructions);

                steps.add(step.build());

                Log.d("OfflineUtils", String.format("Step for leg %s from [%f,%f] to [%f,%f].", leg,
                        points.get(0).coordinates().get(0), points.get(0).coordinates().get(1),
                        points.get(1).coordinates().get(0), points.get(1).coordinates().get(1)));

                // Add a zero-length arrival step unless the last step has no length
                if (isArrival && (steps.size() <= 1 || steps.get(steps.size() - 1).distance() > 0)) {
                    // The arrival step is a zero-length segment made of two copies of the leg's
                    // last point, so it still has a two-point geometry. It is added only when the
                    // step just built has length or is the leg's only step.
                    List<Point> finalPoints = new ArrayList<>();
                    finalPoints.add(points.get(points.size() - 1));
                    finalPoints.add(points.get(points.size() - 1));

                    double[] finalLocation = new double[2];
                    finalLocation[0] = finalPoints.get(0).longitude();
                    finalLocation[1] = finalPoints.get(0).latitude();

                    LegStep.Builder finalStep = LegStep.builder();
                    finalStep.name(instruction.getName());
                    finalStep.mode("walking");
                    finalStep.distance(0.0);
                    finalStep.duration(0.0);
                    finalStep.weight(0.0);
                    finalStep.geometry(PolylineUtils.encode(finalPoints, 6));

                    List<Integer> finalBearings = new ArrayList<>();
                    // The incoming bearing is the reverse of the final heading, so a heading of 45
                    // gives 225.
                    finalBearings.add((int)(Math.round(newAzimuth + 180.0) % 360));

                    List<Boolean> finalEntry = new ArrayList<>();
                    finalEntry.add(true);

                    List<StepIntersection> finalIntersections = new ArrayList<>();
                    finalIntersections.add(StepIntersection.builder()
                            .rawLocation(finalLocation)
                            .bearings(finalBearings)
                            .entry(finalEntry)
                            .in(0).build());
                    finalStep.intersections(finalIntersections);

                    List<BannerInstructions> finalBanners = new ArrayList<>();
                    finalStep.bannerInstructions(finalBanners);

                    List<VoiceInstructions> finalVoiceInstructions = new ArrayList<>();
                    finalStep.voiceInstructions(finalVoiceInstructions);

                    StepManeuver.Builder finalManuever = StepManeuver.builder();
                    finalManuever.rawLocation(finalLocation);
                    finalManuever.type("arrive");
                    finalManuever.instruction("");
                    finalManuever.bearingBefore((double) Math.round(newAzimuth));
                    finalManuever.bearingAfter((double) Math.round(newAzimuth));
                    finalStep.maneuver(finalManuever.build());

                    steps.add(finalStep.build());

                    Log.d("OfflineUtils", String.format("FINAL step for leg %s from [%f,%f] to [%f,%f].", leg,
                            finalPoints.get(0).coordinates().get(0), finalPoints.get(0).coordinates().get(1),
                            finalPoints.get(1).coordinates().get(0), finalPoints.get(1).coordinates().get(1)));
                }

                // Create new leg after arrival
                if (isArrival) {
                    // The leg's totals are the sums since the previous leg closed. The state is
                    // then reset so the next leg starts fresh, with a new step list and an empty
                    // summary.
                    legs.add(RouteLeg.builder()
                            .distance(distance)
                            .duration(time)
                            .summary(leg)
                            .steps(steps)
                            .build());

                    Log.d("OfflineUtils", String.format("Leg %s consists of %d steps.", leg, steps.size()));

                    steps = new ArrayList<>();
                    leg = null;
                    // The heading is carried forward in both branches so the next step's
                    // bearingBefore is correct.
                    azimuth = newAzimuth;
                    distance = 0;
                    time = 0;
                } else {
                    azimuth = newAzimuth;
                }
            }
            // The full route geometry comes from every path point and is encoded once for the
            // route overview.
            List<Point> routePoints = new ArrayList<>();
            for (GHPoint3D point : best.getPoints()) {
                routePoints.add(Point.fromLngLat(point.getLon(), point.getLat()));
            }

            // The options describe a walking request with polyline6 geometry, steps, banner and
            // voice instructions and metric units. They use the input waypoints as coordinates and
            // the device locale as the language.
            RouteOptions.Builder routeOptionsBuilder = RouteOptions.builder();
            routeOptionsBuilder.accessToken("pk._");
            routeOptionsBuilder.baseUrl("https://api.mapbox.com");
            routeOptionsBuilder.user("none");
            routeOptionsBuilder.requestUuid("none");
            routeOptionsBuilder.profile("walking");
            routeOptionsBuilder.annotations("distance");
            routeOptionsBuilder.coordinates(geometryCoords);
            routeOptionsBuilder.geometries("polyline6");
            routeOptionsBuilder.alternatives(false);
            routeOptionsBuilder.bannerInstructions(true);
            routeOptionsBuilder.continueStraight(false);
            routeOptionsBuilder.language(locale.toString());
            routeOptionsBuilder.overview("full");
            routeOptionsBuilder.roundaboutExits(true);
            routeOptionsBuilder.steps(true);
            routeOptionsBuilder.voiceInstructions(true);
            routeOptionsBuilder.voiceUnits("metric");
            RouteOptions routeOptions = routeOptionsBuilder.build();

            DirectionsRoute.Builder builder = DirectionsRoute.builder();
            builder.distance(best.getDistance());
            // Duration and weight are both the path time in seconds, so 754000 ms gives 754.0.
            builder.duration(best.getTime() / 1000.0);
            builder.weight(best.getTime() / 1000.0);
            builder.weightName("pedestrian");
            builder.geometry(PolylineUtils.encode(routePoints, 6));
            builder.legs(legs);
            builder.voiceLanguage(locale.toString());
            builder.routeOptions(routeOptions);
            DirectionsRoute route = builder.build();

            Log.d("OfflineUtils", String.format("Route consists of %d legs.", legs.size()));

            // Generate the waypoints.
            OfflineRouteResponse ret = new OfflineRouteResponse();
            ret.route = route;
            ret.waypoints = new ArrayList<>();
            int index = 0;
            // Each GraphHopper waypoint is named after the summary of the leg at its index modulo
            // the leg count. With 2 legs and 3 waypoints the names are leg 0, leg 1, leg 0. With
            // no legs the modulo by zero throws, and the catch returns null.
            for(GHPoint3D point : best.getWaypoints()) {
                String name = route.legs().get(index % route.legs().size()).summary();
                ret.waypoints.add(DirectionsWaypoint.builder()
                        .rawLocation(new double[] { point.getLon(), point.getLat() })
                        .name(name)
                        .build());
                index++;
            }

            return ret;
        } catch(Exception exc) {
            Log.e("Constraints", "Error: " + exc.getMessage());
            return null;
        }
    }

    /**
     * Returns null for an empty description or for the signs IGNORE, UNKNOWN, CONTINUE_ON_STREET,
     * FINISH and REACHED_VIA. Otherwise it returns a banner with one text component whose type and
     * modifier come from the sign, placed at the given distance along the step.
     */
    private static BannerInstructions buildBannerInstructions(Instruction instruction, double dist, Translation tr) {
        List<BannerComponents> components = new ArrayList<>();
        String name = instruction.getTurnDescription(tr);

        if (name == null || name.length() == 0)
            return null;

        int sign = instruction.getSign();
        if (sign == Instruction.IGNORE || sign == Instruction.UNKNOWN || sign == Instruction.CONTINUE_ON_STREET
                || sign == Instruction.FINISH || sign == Instruction.REACHED_VIA)
            return null;

        components.add(BannerComponents.builder().type("text").text(name).build());

        BannerText.Builder builder = BannerText.builder()
                .components(components)
                .text(name);

        // Keep signs map to slight modifiers, and every U-turn sign maps to "uturn". Roundabout
        // signs and any unlisted sign get an empty type and no modifier.
        switch (instruction.getSign()) {
            case Instruction.KEEP_LEFT:
                builder.modifier("slight left");
                builder.type("turn");
                break;
            case Instruction.KEEP_RIGHT:
                builder.modifier("slight right");
                builder.type("turn");
                break;
            case Instruction.LEAVE_ROUNDABOUT:
                builder.type("");
                break;
            case Instruction.U_TURN_UNKNOWN:
                builder.modifier("uturn");
                builder.type("turn");
                break;
            case Instruction.U_TURN_LEFT:
                builder.modifier("uturn");
                builder.type("turn");
                break;
            case Instruction.TURN_LEFT:
                builder.modifier("left");
                builder.type("turn");
                break;
            case Instruction.TURN_RIGHT:
                builder.modifier("right");
                builder.type("turn");
                break;
            case Instruction.U_TURN_RIGHT:
                builder.modifier("uturn");
                builder.type("turn");
                break;
            case Instruction.USE_ROUNDABOUT:
                builder.type("");
                break;
            case Instruction.TURN_SHARP_LEFT:
                builder.modifier("sharp left");
                builder.type("turn");
                break;
            case Instruction.TURN_SHARP_RIGHT:
                builder.modifier("sharp right");
                builder.type("turn");
                break;
            case Instruction.TURN_SLIGHT_RIGHT:
                builder.modifier("slight right");
                builder.type("turn");
                break;
            case Instruction.TURN_SLIGHT_LEFT:
                builder.modifier("slight left");
                builder.type("turn");
                break;
            case Instruction.FINISH:
                builder.type("");
                break;
            case Instruction.CONTINUE_ON_STREET:
                builder.modifier("straight");
                builder.type("turn");
                break;
            default:
                builder.type("");
                break;
        }

        BannerInstructions banner = BannerInstructions.builder()
                .distanceAlongGeometry(dist)
                .primary(builder.build())
                .build();

        return banner;
    }

    /**
     * Filters the same way as buildBannerInstructions. The announcement is the plain description,
     * and the SSML form wraps an HTML-escaped copy so characters such as & or < cannot break the
     * markup.
     */
    private static VoiceInstructions buildVoiceInstructions(Instruction instruction, double dist, Translation tr) {
        String name = instruction.getTurnDescription(tr);

        if (name == null || name.length() == 0)
            return null;

        int sign = instruction.getSign();
        if (sign == Instruction.IGNORE || sign == Instruction.UNKNOWN || sign == Instruction.CONTINUE_ON_STREET
                || sign == Instruction.FINISH || sign == Instruction.REACHED_VIA)
            return null;

        VoiceInstructions voiceInstruction = VoiceInstructions.builder()
                .distanceAlongGeometry(dist)
                .announcement(name)
                .ssmlAnnouncement("<speak><amazon:effect name='drc'><prosody>" + TextUtils.htmlEncode(name) + "</prosody></amazon:effect></speak>")
                .build();

        return voiceInstruction;
    }

    /**
     * Serializes the route to JSON twice, once pretty-printed and once compact. It then builds one
     * summary line per step with the leg and step indices, the point count, and the first and last
     * coordinates.
     */
    public static void dumpSteps(DirectionsRoute route) {

        Gson gson = new GsonBuilder()
                .serializeSpecialFloatingPointValues()
                .setPrettyPrinting()
                .enableComplexMapKeySerialization()
                .serializeNulls()
                .disableHtmlEscaping()
                .setLenient()
                .create();
        String routeJson = gson.toJson(route);

        Gson gson1 = new Gson();
        String rawjsonString = gson1.toJson(route);

        List<String> lineIds = new ArrayList<>();
        String file = "";
        for(int i=0; i<route.legs().size(); i++) {
            for(int k=0; k<route.legs().get(i).steps().size(); k++) {
                // Each step's geometry is decoded with precision 6, the same precision used to
                // encode it. A line reads like "[0/2] pnts=3 (lon;lat) - (lon;lat)". The format
                // assumes at least one point, and the steps built above always have two.
                List<Point> points = PolylineUtils.decode(route.legs().get(i).steps().get(k).geometry(), 6);
                String s = String.format("[%d/%d] pnts=%d (%f;%f) - (%f;%f)", i, k, points.size(),
                        points.get(0).longitude(), points.get(0).latitude(),
                        points.get(points.size() - 1).longitude(), points.get(points.size() - 1).latitude());
                lineIds.add(s);
                file += s + "\n";
            }
        }
    }
}
