/*
 * Converts media layout choices between constants, wire names such as "MEDIA_SMALL", and integer
 * codes 1 to 3. Each conversion pair is an exact inverse, and unmatched input goes to
 * RuntimeExceptionHandler.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum LayoutType {

    LayoutTypeMediaNone,
    LayoutTypeMediaSmall,
    LayoutTypeMediaBig;

    /**
     * This still overrides Enum.toString without the annotation, so printing a constant yields its
     * wire name rather than its declared name.
     */
    public String toString()
    {
        switch (this)
        {
            case LayoutTypeMediaNone:
                return "MEDIA_NONE";
            case LayoutTypeMediaSmall:
                return "MEDIA_SMALL";
            case LayoutTypeMediaBig:
                return "MEDIA_BIG";
        }

        RuntimeExceptionHandler.Instance().mThrow("LayoutType::toString: unknown instance (" + this + ")");
        return null;
    }

    public static LayoutType fromString (String s)
    {
        // Case-sensitive exact match. A null argument throws NullPointerException from the string
        // switch.
        switch(s) {
            case "MEDIA_NONE":
                return LayoutTypeMediaNone;
            case "MEDIA_SMALL":
                return LayoutTypeMediaSmall;
            case "MEDIA_BIG":
                return LayoutTypeMediaBig;
        }

        RuntimeExceptionHandler.Instance().mThrow("LayoutType::fromString: unknown layoutType (" + s + ")");
        return null;
    }

    public int toInt ()
    {
        // Codes start at 1, so 0 is not a valid layout code. For example, LayoutTypeMediaBig
        // encodes as 3, and fromInt(3) returns it.
        switch(this) {
            case LayoutTypeMediaNone:
                return 1;
            case LayoutTypeMediaSmall:
                return 2;
            case LayoutTypeMediaBig:
                return 3;
        }

        RuntimeExceptionHandler.Instance().mThrow("LayoutType::toInt: unknown instance (" + this + ")");
        return -1;
    }

    public static LayoutType fromInt (int i)
    {
        switch(i) {
            case 1:
                return LayoutTypeMediaNone;
            case 2:
                return LayoutTypeMediaSmall;
            case 3:
                return LayoutTypeMediaBig;
        }

        // Any int other than 1, 2 or 3 arrives here. null is returned if mThrow comes back.
        RuntimeExceptionHandler.Instance().mThrow("LayoutType::fromInt: unknown layoutType (" + i + ")");
        return null;
    }
}
