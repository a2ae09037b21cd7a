/*
 * Converts hotspot kinds between constants, upper-case wire names and integer codes 1 to 9. The
 * two encodings are separate tables. toString and fromString pair constants with names such as
 * "LENS_FLARE", while toInt and fromInt pair them with codes. Each pair is an exact inverse.
 * Unmatched input, or a constant missing from a switch, is reported through
 * RuntimeExceptionHandler along with the method name.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum HotspotType {
    HotspotTypeAudio,
    HotspotTypeEmpty,
    HotspotTypeImage,
    HotspotTypeLensFlare,
    HotspotTypeNavigation,
    HotspotTypeStartPoint,
    HotspotTypeText,
    HotspotTypeTextImage,
    HotspotTypeVideo;

    /**
     * Overriding toString makes string concatenation and logging of a constant print its wire
     * name, e.g. "START_POINT", instead of the constant name. name() still returns the declared
     * name.
     */
    @Override
    public String toString ()
    {
        switch (this) {
            case HotspotTypeAudio:
                return "AUDIO";
            case HotspotTypeEmpty:
                return "EMPTY";
            case HotspotTypeImage:
                return "IMAGE";
            case HotspotTypeLensFlare:
                return "LENS_FLARE";
            case HotspotTypeNavigation:
                return "NAVIGATION";
            case HotspotTypeStartPoint:
                return "START_POINT";
            case HotspotTypeText:
                return "TEXT";
            case HotspotTypeTextImage:
                return "TEXT_IMAGE";
            case HotspotTypeVideo:
                return "VIDEO";
        }

        RuntimeExceptionHandler.Instance().mThrow("HotspotType::toString: unknown instance (" + this + ")");
        return null;
    }

    public static HotspotType fromString (String s)
    {
        // Matching is exact and case-sensitive, so "audio" is rejected. A null argument makes the
        // string switch throw NullPointerException before any case is tried.
        switch (s) {
            case "AUDIO":
                return HotspotTypeAudio;
            case "EMPTY":
                return HotspotTypeEmpty;
            case "IMAGE":
                return HotspotTypeImage;
            case "LENS_FLARE":
                return HotspotTypeLensFlare;
            case "NAVIGATION":
                return HotspotTypeNavigation;
            case "START_POINT":
                return HotspotTypeStartPoint;
            case "TEXT":
                return HotspotTypeText;
            case "TEXT_IMAGE":
                return HotspotTypeTextImage;
            case "VIDEO":
                return HotspotTypeVideo;
        }

        RuntimeExceptionHandler.Instance().mThrow("HotspotType::fromString: unknown hotspotType (" + s + ")");
        return null;
    }


    public int toInt ()
    {
        // Codes start at 1 and do not follow declaration order. HotspotTypeEmpty is 1 and
        // HotspotTypeAudio is 2, although Audio is declared first, so ordinal() cannot stand in
        // for these codes.
        switch (this) {

            case HotspotTypeEmpty:
                return 1;
            case HotspotTypeAudio:
                return 2;
            case HotspotTypeImage:
                return 3;
            case HotspotTypeLensFlare:
                return 4;
            case HotspotTypeNavigation:
                return 5;
            case HotspotTypeStartPoint:
                return 6;
            case HotspotTypeText:
                return 7;
            case HotspotTypeTextImage:
                return 8;
            case HotspotTypeVideo:
                return 9;
        }

        RuntimeExceptionHandler.Instance().mThrow("HotspotType::toInt: unknown instance (" + this + ")");
        return -1;
    }

    public static HotspotType fromInt (int i)
    {
        // 0, negative values and anything above 9 fall through to the report below.
        switch (i) {
            case 1:
                return HotspotTypeEmpty;
            case 2:
                return HotspotTypeAudio;
            case 3:
                return HotspotTypeImage;
            case 4:
                return HotspotTypeLensFlare;
            case 5:
                return HotspotTypeNavigation;
            case 6:
                return HotspotTypeStartPoint;
            case 7:
                return HotspotTypeText;
            case 8:
                return HotspotTypeTextImage;
            case 9:
                return HotspotTypeVideo;
        }

        RuntimeExceptionHandler.Instance().mThrow("HotspotType::fromInt: unknown hotspotType (" + i + ")");
        return null;
    }
}
