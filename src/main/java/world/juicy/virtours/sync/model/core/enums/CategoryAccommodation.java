/*
 * Converts accommodation categories to and from integer codes 0 to 9, with code 0 used for
 * AccommodationCategoryNone. toInt and fromInt are exact inverses for every constant. size gives
 * the number of codes, so the valid range is 0 to size() - 1. An unmatched value is passed to
 * RuntimeExceptionHandler with the method name and the offending value.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum CategoryAccommodation {

    AccommodationCategoryNone,
    AccommodationCategoryHotel,
    AccommodationCategoryBnB,
    AccommodationCategoryFarmhouse,
    AccommodationCategoryHolidayApartment,
    AccommodationCategoryHuts,
    AccommodationCategoryTouristicVillage,
    AccommodationCategoryResort,
    AccommodationCategoryCamping,
    AccommodationCategoryBuildingHotel;

    public int toInt()
    {
        // Codes are written out rather than taken from ordinal(), so reordering the constants
        // leaves stored codes unchanged. A new constant needs a case both here and in fromInt.
        switch (this)
        {
            case AccommodationCategoryNone:
                return 0;
            case AccommodationCategoryHotel:
                return 1;
            case AccommodationCategoryBnB:
                return 2;
            case AccommodationCategoryFarmhouse:
                return 3;
            case AccommodationCategoryHolidayApartment:
                return 4;
            case AccommodationCategoryHuts:
                return 5;
            case AccommodationCategoryTouristicVillage:
                return 6;
            case AccommodationCategoryResort:
                return 7;
            case AccommodationCategoryCamping:
                return 8;
            case AccommodationCategoryBuildingHotel:
                return 9;
        }

        // Reached only when a constant has no case above. The -1 is returned only if mThrow comes
        // back normally.
        RuntimeExceptionHandler.Instance().mThrow("CategoryAccommodation::toInt: unknown value (" + this + ")");
        return -1;
    }

    public static CategoryAccommodation fromInt(int value)
    {
        switch (value)
        {
            case 0:
                return AccommodationCategoryNone;
            case 1:
                return AccommodationCategoryHotel;
            case 2:
                return AccommodationCategoryBnB;
            case 3:
                return AccommodationCategoryFarmhouse;
            case 4:
                return AccommodationCategoryHolidayApartment;
            case 5:
                return AccommodationCategoryHuts;
            case 6:
                return AccommodationCategoryTouristicVillage;
            case 7:
                return AccommodationCategoryResort;
            case 8:
                return AccommodationCategoryCamping;
            case 9:
                return AccommodationCategoryBuildingHotel;
        }

        // Any int outside 0 to 9, such as -1 or 10, ends here. The result is null if mThrow
        // returns.
        RuntimeExceptionHandler.Instance().mThrow("CategoryAccommodation::fromInt: unknown value (" + value + ")");
        return null;
    }

    /**
     * Hard-coded rather than values().length, so it must be raised by hand whenever a constant and
     * its code are added.
     */
    public static int size()
    {
        return 10;
    }

}
