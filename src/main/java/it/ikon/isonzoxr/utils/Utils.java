/*
 * Static helpers that turn a path number into that path's resources (names, colors, styles,
 * layouts, waypoint drawables, GeoJSON ids, lengths, folder and intro names) and test whether a
 * Location lies inside a path's rectangular start area. Most lookups follow one scheme: cases 1 to
 * 4 pick the second to fifth resource, and every other number, 0 included, falls to the default,
 * which gives the first resource. pathGetGeoJsonId, pathLength and pathLengthString are the
 * exceptions. The only shared state read is IsonzoXRApplication.isDemoLocation, which lets
 * isPathStartable accept any position. The file also has small helpers to read a raw resource as
 * text, report free internal storage and format byte counts.
 */
package it.ikon.isonzoxr.utils;

import android.content.Context;
import android.location.Location;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Tip;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

public class Utils {

    /**
     * Public and not final, so any class can reassign this folder name at runtime, and every
     * reader sees the change.
     */
    public static String IntrosFolderName = "INTRO";

    /**
     * Each START/END pair bounds a latitude/longitude rectangle, with START as the lower and END
     * as the upper limit, because isPathStartable tests START < value < END. These Isonzo bounds
     * serve path 2 and are reused by the second-start-area fields.
     */
    public static final double ISONZO_START_LAT = 45.7222;
    public static final double ISONZO_START_LNG = 13.416;
    public static final double ISONZO_END_LAT = 46.0058;
    public static final double ISONZO_END_LNG = 13.6598;

    /**
     * Start rectangle for path 4 in isPathStartable.
     */
    public static final double CONA_START_LAT = 45.748330;
    public static final double CONA_START_LNG = 13.490610;
    public static final double CONA_END_LAT = 45.766116;
    public static final double CONA_END_LNG = 13.510136;

    /**
     * Start rectangle for path 3 in isPathStartable.
     */
    public static final double LEONARDO_START_LAT = 45.880807;
    public static final double LEONARDO_START_LNG = 13.484130;
    public static final double LEONARDO_END_LAT = 45.903150;
    public static final double LEONARDO_END_LNG = 13.527388;

    /**
     * Start rectangle for path 1 in isPathStartable.
     */
    public static final double SASAKI_START_LAT = 45.924408;
    public static final double SASAKI_START_LNG = 13.585968;
    public static final double SASAKI_END_LAT = 45.966961;
    public static final double SASAKI_END_LNG = 13.639955;

    /**
     * Start rectangle for the default case in isPathStartable, which covers path 0 and any
     * unmatched number.
     */
    public static final double VIATORI_START_LAT = 45.954297;
    public static final double VIATORI_START_LNG = 13.601975;
    public static final double VIATORI_END_LAT = 45.959280;
    public static final double VIATORI_END_LNG = 13.610730;

    /**
     * Returns a new Location on every call with only latitude and longitude set, a fixed demo
     * point per path. For example, the case 1 point (45.9565, 13.6077) lies inside the Sasaki
     * rectangle that isPathStartable checks for path 1 (lat 45.924 to 45.967, lng 13.586 to
     * 13.640).
     */
    public static Location pathNavigationDemoStartLocation(int pathNumber) {

        Location pathNavigationDemoLocation = new Location("");

        switch (pathNumber) {
            case 1:
                pathNavigationDemoLocation.setLatitude(45.95654861737758);
                pathNavigationDemoLocation.setLongitude(13.607726535604494);
                break;
            case 2:
                pathNavigationDemoLocation.setLatitude(45.95429863878692);
                pathNavigationDemoLocation.setLongitude(13.606608371760103);
                break;
            case 3:
                pathNavigationDemoLocation.setLatitude(45.889224);
                pathNavigationDemoLocation.setLongitude(13.499603);
                break;
            case 4:
                pathNavigationDemoLocation.setLatitude(45.769856);
                pathNavigationDemoLocation.setLongitude(13.478379);
                break;
            default:
                pathNavigationDemoLocation.setLatitude(45.95642997);
                pathNavigationDemoLocation.setLongitude(13.60305462);
        }

        return pathNavigationDemoLocation;
    }

    /**
     * Resolves the display text through the Context, using the same number-to-string mapping that
     * pathResourceName returns as an id. For example, 0 or 7 both give path1_name, and 2 gives
     * path3_name.
     */
    public static String pathName(Context context, int pathNumber) {

        String pathName = context.getString(R.string.path1_name);

        switch (pathNumber) {
            case 1:
                pathName = context.getString(R.string.path2_name);
                break;
            case 2:
                pathName = context.getString(R.string.path3_name);
                break;
            case 3:
                pathName = context.getString(R.string.path4_name);
                break;
            case 4:
                pathName = context.getString(R.string.path5_name);
                break;
            default:
                break;
        }

        return pathName;
    }

    /**
     * Picks the story-type string for a path. guida_botanica is both the default and the result
     * for any number outside 1 to 4.
     */
    public static String storyType(Context context, int pathNumber) {

        String storyType = context.getString(R.string.guida_botanica);

        switch (pathNumber) {
            case 1:
                storyType = context.getString(R.string.storico_biografico);
                break;
            case 2:
                storyType = context.getString(R.string.memorie_identita);
                break;
            case 3:
                storyType = context.getString(R.string.racconto_storico);
                break;
            case 4:
                storyType = context.getString(R.string.guida_naturalistica);
                break;
            default:
                break;
        }

        return storyType;
    }

    /**
     * Reads the raw resource as UTF-8 text and returns it whole, or null if reading fails, because
     * geoJson is assigned only after the loop finishes. openRawResource runs before the try, so a
     * failure to open the resource is not caught here and reaches the caller.
     */
    public static String loadGeoJSONString(Context context, int resource) {
        String geoJson = null;
        InputStream is = context.getResources().openRawResource(resource);
        try {
            Writer writer = new StringWriter();
            char[] buffer = new char[1024];
            Reader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            int n;
            // read returns how many chars it filled, or -1 at end of stream. Writing only n chars
            // handles a short final chunk, for example 2500 chars read as 1024, 1024 and 452.
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            geoJson = writer.toString();
        } catch (Exception e) {
            Log.e("", e.getLocalizedMessage());
        } finally {
            try {
                // Closing the stream in finally runs on both success and failure. Errors from
                // close are ignored, so they never replace the result.
                is.close();
            } catch (Exception ignored) {
            }
        }

        return geoJson;
    }

    /**
     * Maps a tip area to its filter icon. A null area makes the enum switch throw
     * NullPointerException. Any Area constant not listed gets the flora_fauna icon. Keep this
     * switch in step with getAreaName when adding an area.
     */
    public static int getAreaFilterIcon(Tip.Area area) {
        switch (area) {
            case ospitalita:
                return R.drawable.icn_ospitalita;
            case enogastronomia:
                return R.drawable.icn_enogastronomia;
            case grande_guerra:
                return R.drawable.icn_ww_1;
            case arte_cultura:
                return R.drawable.icn_arte;
            case storia_tradizioni:
                return R.drawable.icn_storia;
            case natura:
                return R.drawable.icn_natura;
            case borghi_dimore_storiche:
                return R.drawable.icn_borghi;
            case biografie:
                return R.drawable.icn_biografie;
            case cambiamenti_climatici:
                return R.drawable.icn_cambiamenti_climatici;
            default:
                return R.drawable.icn_flora_fauna;
        }
    }

    /**
     * Returns a string resource id, not text, using the same case order as getAreaFilterIcon. Any
     * unlisted constant maps to flora_fauna.
     */
    public static int getAreaName(Tip.Area area) {
        switch (area) {
            case ospitalita:
                return R.string.ospitalita;
            case enogastronomia:
                return R.string.enogastronomia;
            case grande_guerra:
                return R.string.grande_guerra;
            case arte_cultura:
                return R.string.arte_cultura;
            case storia_tradizioni:
                return R.string.storia_tradizioni;
            case natura:
                return R.string.natura;
            case borghi_dimore_storiche:
                return R.string.borghi_dimore_storiche;
            case biografie:
                return R.string.biografie;
            case cambiamenti_climatici:
                return R.string.cambiamenti_climatici;
            default:
                return R.string.flora_fauna;
        }
    }

    /**
     * Chooses the start rectangle by path number (1 Sasaki, 2 Isonzo, 3 Leonardo, 4 Cona, anything
     * else Viatori) and checks the location against it with strict bounds, so a point exactly on
     * an edge is outside. Example for path 1: (45.95, 13.60) passes because 45.924 < 45.95 <
     * 45.967 and 13.586 < 13.60 < 13.640.
     */
    public static boolean isPathStartable(int pathNumber, Location location) {
        if (location != null) {
            try {
                boolean isInStartArea = false;
                switch (pathNumber) {
                    case 1:

                        isInStartArea = SASAKI_START_LAT < location.getLatitude() &&
                                location.getLatitude() < SASAKI_END_LAT &&
                                SASAKI_START_LNG < location.getLongitude() &&
                                location.getLongitude() < SASAKI_END_LNG;

                        break;
                    case 2:

                        isInStartArea = ISONZO_START_LAT < location.getLatitude() &&
                                location.getLatitude() < ISONZO_END_LAT &&
                                ISONZO_START_LNG < location.getLongitude() &&
                                location.getLongitude() < ISONZO_END_LNG;

                        break;
                    case 3:

                        isInStartArea = LEONARDO_START_LAT < location.getLatitude() &&
                                location.getLatitude() < LEONARDO_END_LAT &&
                                LEONARDO_START_LNG < location.getLongitude() &&
                                location.getLongitude() < LEONARDO_END_LNG;

                        break;
                    case 4:

                        isInStartArea = CONA_START_LAT < location.getLatitude() &&
                                location.getLatitude() < CONA_END_LAT &&
                                CONA_START_LNG < location.getLongitude() &&
                                location.getLongitude() < CONA_END_LNG;

                        break;
                    default:

                        isInStartArea = VIATORI_START_LAT < location.getLatitude() &&
                                location.getLatitude() < VIATORI_END_LAT &&
                                VIATORI_START_LNG < location.getLongitude() &&
                                location.getLongitude() < VIATORI_END_LNG;

                        break;
                }

                // ORing in the demo flag makes every path startable from anywhere while demo mode
                // is on.
                return isInStartArea || IsonzoXRApplication.isDemoLocation;

            } catch (Exception e) {
                Log.e("isPathStartable", e.getStackTrace().toString());
            }
        }

        // Reached when the location is null or a check threw, so the answer then depends only on
        // the demo flag.
        return IsonzoXRApplication.isDemoLocation;
    }

    /**
     * These four aliases copy the Isonzo bounds, so the second start area is the same rectangle as
     * path 2's start area. Changing the ISONZO constants moves both.
     */
    public static final double secondStartExperienceStartLat = ISONZO_START_LAT;
    public static final double secondStartExperienceStartLng = ISONZO_START_LNG;
    public static final double secondStartExperienceEndLat = ISONZO_END_LAT;
    public static final double secondStartExperienceEndLng = ISONZO_END_LNG;

    /**
     * Same strict rectangle test as isPathStartable, but with no null check and no demo override.
     * The caller must pass a non-null location, because a null one throws NullPointerException.
     */
    public static boolean isInSecondStartArea(Location location) {
        return secondStartExperienceStartLat < location.getLatitude() &&
                location.getLatitude() < secondStartExperienceEndLat &&
                secondStartExperienceStartLng < location.getLongitude() &&
                location.getLongitude() < secondStartExperienceEndLng;
    }

    // Available internal storage in megabytes.
    public static long getAvailableInternalMemorySize() {
        // Multiplies available blocks by block size as long values, then divides by 1024 twice
        // with integer truncation. For example, 500,000 blocks of 4096 bytes is 2,048,000,000
        // bytes, which gives 1953 MB.
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return availableBlocks * blockSize / 1024 / 1024;
    }


    // Formats bytes as a numeral followed by a byte suffix.
    public static String formatSize(long sizeBytes) {
        // Scales down by 1024 at most twice with truncation, so values below 1024 get no suffix
        // and MB is the largest unit. For example, 5,000,000 bytes gives 4882 KB, then 4, so
        // "4MB", while 1,500,000,000 gives 1430, so "1,430MB".
        String typeSuffix = null;
        long size = sizeBytes;
        if (size >= 1024) {
            typeSuffix = "KB";
            size /= 1024;
            if (size >= 1024) {
                typeSuffix = "MB";
                size /= 1024;
            }
        }
        StringBuilder sb = new StringBuilder(Long.toString(size));
        // Insert thousands-separators.
        int i = sb.length() - 3;
        while (i > 0) {
            sb.insert(i, ',');  // Thousands separator
            i -= 3;
        }
        if (typeSuffix != null) {
            sb.append(typeSuffix);
        }
        return sb.toString();
    }

    /**
     * Gives "Intro0" followed by the path number plus one for paths 0 to 4. Any other number also
     * gets "Intro01".
     */
    public static String introTourName(int pathNumber) {

        String introTourName = "Intro01";

        switch (pathNumber) {
            case 1:
                introTourName = "Intro02";
                break;
            case 2:
                introTourName = "Intro03";
                break;
            case 3:
                introTourName = "Intro04";
                break;
            case 4:
                introTourName = "Intro05";
                break;
            default:

                break;
        }

        return introTourName;

    }

    /**
     * Base path color, using the shared scheme where path n in 1 to 4 takes color n+1 and all
     * other numbers take path1. pathDarkColorID and pathLightColorID use the same scheme, so the
     * three color families must stay aligned.
     */
    public static int pathColorID(int pathNumber) {

        int pathColorID = R.color.path1;

        switch (pathNumber) {
            case 1:
                pathColorID = R.color.path2;
                break;
            case 2:
                pathColorID = R.color.path3;
                break;
            case 3:
                pathColorID = R.color.path4;
                break;
            case 4:
                pathColorID = R.color.path5;
                break;
            default:

                break;
        }

        return pathColorID;

    }

    /**
     * Dark variant of pathColorID, with identical case mapping.
     */
    public static int pathDarkColorID(int pathNumber) {

        int pathColorID = R.color.path1_dark;

        switch (pathNumber) {
            case 1:
                pathColorID = R.color.path2_dark;
                break;
            case 2:
                pathColorID = R.color.path3_dark;
                break;
            case 3:
                pathColorID = R.color.path4_dark;
                break;
            case 4:
                pathColorID = R.color.path5_dark;
                break;
            default:

                break;
        }

        return pathColorID;

    }

    /**
     * Folder names match the start rectangles that isPathStartable uses for the same number (1
     * Sasaki, 2 Isonzo, 3 Leonardo, 4 Cona, other Viatori), so renumbering a path means updating
     * both.
     */
    public static String pathFolderName(int path) {

        String pathFolderName = "Giardino Viatori";

        switch (path) {
            case 1:
                pathFolderName = "Percorso Sasaki";
                break;
            case 2:
                pathFolderName = "Percorso Isonzo";
                break;
            case 3:
                pathFolderName = "Percorso Leonardo";
                break;
            case 4:
                pathFolderName = "Percorso Cona";
                break;
            default:

                break;
        }

        return pathFolderName;

    }

    /**
     * Returns a raw resource id of the kind loadGeoJSONString reads. There is no case 1 here, so
     * path 1, path 0 and every unmatched number all get the Sasaki GeoJSON.
     */
    public static int pathGetGeoJsonId(int path) {
        int pathGeoJsonId = R.raw.geojson_sasaki;

        switch (path) {
            case 2:
                pathGeoJsonId = R.raw.geojson_isonzo_full;
                break;
            case 3:
                pathGeoJsonId = R.raw.geojson_leonardo;
                break;
            case 4:
                pathGeoJsonId = R.raw.geojson_cona;
                break;
            default:
        }

        return pathGeoJsonId;
    }

    /**
     * Lengths are in metres, matching pathLengthString: 7130 for path 1 pairs with "7.13 Km". The
     * default of 1000 pairs with "1 Km".
     */
    public static double pathLength(int path) {
        double pathLength = 1000;

        switch (path) {
            case 1:
                pathLength = 7130;
                break;
            case 2:
                pathLength = 48500;
                break;
            case 3:
                pathLength = 5900;
                break;
            case 4:
                pathLength = 2320;
                break;
            default:
        }

        return pathLength;
    }

    /**
     * These strings are typed by hand rather than derived from pathLength, so any change to one
     * method must be copied to the other.
     */
    public static String pathLengthString(int path) {
        String pathLength = "1 Km";

        switch (path) {
            case 1:
                pathLength = "7.13 Km";
                break;
            case 2:
                pathLength = "48.5 Km";
                break;
            case 3:
                pathLength = "5.9 Km";
                break;
            case 4:
                pathLength = "2.32 Km";
                break;
            default:
        }

        return pathLength;
    }

    /**
     * Light variant of pathColorID, with identical case mapping.
     */
    public static int pathLightColorID(int pathNumber) {

        int pathColorID = R.color.path1_light;

        switch (pathNumber) {
            case 1:
                pathColorID = R.color.path2_light;
                break;
            case 2:
                pathColorID = R.color.path3_light;
                break;
            case 3:
                pathColorID = R.color.path4_light;
                break;
            case 4:
                pathColorID = R.color.path5_light;
                break;
            default:

                break;
        }

        return pathColorID;

    }

    /**
     * Route style for the overview map. It has the same mapping as pathNavigationMapRouteStyle but
     * uses a separate style family.
     */
    public static int pathMapRouteStyle(int pathNumber) {

        int pathMapRouteStyle = R.style.IsonzoXRMapRoute1;

        switch (pathNumber) {
            case 1:
                pathMapRouteStyle = R.style.IsonzoXRMapRoute2;
                break;
            case 2:
                pathMapRouteStyle = R.style.IsonzoXRMapRoute3;
                break;
            case 3:
                pathMapRouteStyle = R.style.IsonzoXRMapRoute4;
                break;
            case 4:
                pathMapRouteStyle = R.style.IsonzoXRMapRoute5;
                break;
            default:

                break;
        }

        return pathMapRouteStyle;

    }

    /**
     * Per-path navigation map layout. Unmatched numbers fall back to the path 1 layout.
     */
    public static int pathNavigationMapLayoutID(int pathNumber) {

        int pathNavigationMapLayoutID = R.layout.fragment_navigation_map_path_1;

        switch (pathNumber) {
            case 1:
                pathNavigationMapLayoutID = R.layout.fragment_navigation_map_path_2;
                break;
            case 2:
                pathNavigationMapLayoutID = R.layout.fragment_navigation_map_path_3;
                break;
            case 3:
                pathNavigationMapLayoutID = R.layout.fragment_navigation_map_path_4;
                break;
            case 4:
                pathNavigationMapLayoutID = R.layout.fragment_navigation_map_path_5;
                break;
            default:

                break;
        }

        return pathNavigationMapLayoutID;

    }

    /**
     * Route style used on the navigation map, indexed the same way as pathMapRouteStyle.
     */
    public static int pathNavigationMapRouteStyle(int pathNumber) {

        int pathNavigationMapRouteStyle = R.style.IsonzoXRNavigationMapRoute1;

        switch (pathNumber) {
            case 1:
                pathNavigationMapRouteStyle = R.style.IsonzoXRNavigationMapRoute2;
                break;
            case 2:
                pathNavigationMapRouteStyle = R.style.IsonzoXRNavigationMapRoute3;
                break;
            case 3:
                pathNavigationMapRouteStyle = R.style.IsonzoXRNavigationMapRoute4;
                break;
            case 4:
                pathNavigationMapRouteStyle = R.style.IsonzoXRNavigationMapRoute5;
                break;
            default:

                break;
        }

        return pathNavigationMapRouteStyle;

    }

    /**
     * Id-only form of pathName, usable without a Context, with the same mapping.
     */
    public static int pathResourceName(int pathNumber) {

        int pathResourceName = R.string.path1_name;

        switch (pathNumber) {
            case 1:
                pathResourceName = R.string.path2_name;
                break;
            case 2:
                pathResourceName = R.string.path3_name;
                break;
            case 3:
                pathResourceName = R.string.path4_name;
                break;
            case 4:
                pathResourceName = R.string.path5_name;
                break;
            default:

                break;
        }

        return pathResourceName;

    }

    /**
     * Per-path theme id. Unmatched numbers fall back to Path1Theme.
     */
    public static int pathThemeID(int pathNumber) {

        int pathThemeID = R.style.Path1Theme;

        switch (pathNumber) {
            case 1:
                pathThemeID = R.style.Path2Theme;
                break;
            case 2:
                pathThemeID = R.style.Path3Theme;
                break;
            case 3:
                pathThemeID = R.style.Path4Theme;
                break;
            case 4:
                pathThemeID = R.style.Path5Theme;
                break;
            default:

                break;
        }

        return pathThemeID;

    }

    /**
     * Outline waypoint drawable. It pairs with waypointPathFilledDrawableID through the same
     * number-to-resource mapping.
     */
    public static int waypointPathDrawableID(int pathNumber) {

        int drawableID = R.drawable.waypoint_path1;

        switch (pathNumber) {
            case 1:
                drawableID = R.drawable.waypoint_path2;
                break;
            case 2:
                drawableID = R.drawable.waypoint_path3;
                break;
            case 3:
                drawableID = R.drawable.waypoint_path4;
                break;
            case 4:
                drawableID = R.drawable.waypoint_path5;
                break;
            default:

                break;
        }

        return drawableID;

    }

    /**
     * Filled waypoint drawable, mapped the same way as waypointPathDrawableID.
     */
    public static int waypointPathFilledDrawableID(int pathNumber) {

        int drawableID = R.drawable.waypoint_filled_path1;

        switch (pathNumber) {
            case 1:
                drawableID = R.drawable.waypoint_filled_path2;
                break;
            case 2:
                drawableID = R.drawable.waypoint_filled_path3;
                break;
            case 3:
                drawableID = R.drawable.waypoint_filled_path4;
                break;
            case 4:
                drawableID = R.drawable.waypoint_filled_path5;
                break;
            default:

                break;
        }

        return drawableID;

    }

    /**
     * Five matches the five distinct outcomes of the per-path switches (cases 1 to 4 plus the
     * default). Both counts are public and not final, so any class can change them.
     */
    public static int pathsSize = 5;
    public static int achievementsSize = 17;
}
