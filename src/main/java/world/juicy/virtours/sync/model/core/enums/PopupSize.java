/*
 * Converts popup sizes between constants, wire names "SMALL", "MEDIUM" and "LARGE", and integer
 * codes 1 to 3. Each pair of methods is an exact inverse, and failures go to
 * RuntimeExceptionHandler.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum PopupSize
{
    PopupSizeSmall,
    PopupSizeMedium,
    PopupSizeLarge;

    /**
     * Overrides Enum.toString without the annotation, so concatenating a constant yields its wire
     * name.
     */
    public String toString()
    {
        switch (this) {

            case PopupSizeSmall:
                return "SMALL";
            case PopupSizeMedium:
                return "MEDIUM";
            case PopupSizeLarge:
                return "LARGE";
        }

        RuntimeExceptionHandler.Instance().mThrow("PopupSize::toString: unknown value (" + this + ")");
        return null;
    }

    public static PopupSize fromString (String s)
    {
        // Exact, case-sensitive match. Null input throws NullPointerException from the switch.
        switch (s) {

            case "SMALL":
                return PopupSizeSmall;
            case "MEDIUM":
                return PopupSizeMedium;
            case "LARGE":
                return PopupSizeLarge;
        }
        RuntimeExceptionHandler.Instance().mThrow("PopupSize::fromString: unknown value (" + s + ")");
        return null;
    }

    public int toInt ()
    {
        // Codes equal ordinal() + 1. For example, PopupSizeMedium has ordinal 1 and encodes as 2.
        switch (this) {

            case PopupSizeSmall:
                return 1;
            case PopupSizeMedium:
                return 2;
            case PopupSizeLarge:
                return 3;
        }

        RuntimeExceptionHandler.Instance().mThrow("PopupSize::toInt: unknown value (" + this + ")");
        return -1;
    }

    public static PopupSize fromInt (int i)
    {
        switch (i) {

            case 1:
                return PopupSizeSmall;
            case 2:
                return PopupSizeMedium;
            case 3:
                return PopupSizeLarge;
        }
        // Any code other than 1 to 3 ends here, returning null if mThrow returns.
        RuntimeExceptionHandler.Instance().mThrow("PopupSize::fromInt: unknown value (" + i + ")");
        return null;
    }
}
