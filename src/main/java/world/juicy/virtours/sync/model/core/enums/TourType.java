/*
 * Converts tour categories between constants, upper-case wire names and integer codes 1 to 5. Each
 * pair of methods is an exact inverse. Unmatched input goes to RuntimeExceptionHandler, after
 * which null or -1 is returned if the handler does not throw.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum TourType {
    TourTypeAccommodation,
    TourTypeDestination,
    TourTypeEssential,
    TourTypeRealEstate,
    TourTypeReport;

    /**
     * fromString accepts exactly these strings and no other spelling. The real-estate name has no
     * separator, "REALESTATE".
     */
    public String toString ()
    {
        switch (this) {
            case TourTypeAccommodation:
                return "ACCOMODATION";
            case TourTypeDestination:
                return "DESTINATION";
            case TourTypeEssential:
                return "ESSENTIAL";
            case TourTypeRealEstate:
                return "REALESTATE";
            case TourTypeReport:
                return "REPORT";
        }

        RuntimeExceptionHandler.Instance().mThrow("TourType::toString: unknown type (" + this + ")");
        return null;
    }

    public static TourType fromString (String s)
    {
        // Exact, case-sensitive match. A null argument throws NullPointerException from the string
        // switch.
        switch (s) {
            case "ACCOMODATION":
                return TourTypeAccommodation;
            case "DESTINATION":
                return TourTypeDestination;
            case "ESSENTIAL":
                return TourTypeEssential;
            case "REALESTATE":
                return TourTypeRealEstate;
            case "REPORT":
                return TourTypeReport;
        }

        RuntimeExceptionHandler.Instance().mThrow("TourType::fromString: unknown type (" + s + ")");
        return null;
    }

    public int toInt ()
    {
        // Codes equal ordinal() + 1. For example, TourTypeDestination has ordinal 1 and encodes as
        // 2.
        switch (this){
            case TourTypeAccommodation:
                return 1;
            case TourTypeDestination:
                return 2;
            case TourTypeEssential:
                return 3;
            case TourTypeRealEstate:
                return 4;
            case TourTypeReport:
                return 5;
        }

        RuntimeExceptionHandler.Instance().mThrow("TourType::toInt: unknown type (" + this + ")");
        return -1;
    }

    public static TourType fromInt (int i)
    {
        switch (i) {
            case 1:
                return TourTypeAccommodation;
            case 2:
                return TourTypeDestination;
            case 3:
                return TourTypeEssential;
            case 4:
                return TourTypeRealEstate;
            case 5:
                return TourTypeReport;
        }

        // Any code outside 1 to 5 ends here, and null follows if mThrow returns.
        RuntimeExceptionHandler.Instance().mThrow("TourType::fromInt: unknown type (" + i + ")");
        return null;
    }
}
