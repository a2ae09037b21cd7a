/*
 * Converts destination categories to and from integer codes 0 to 9, with DestinationCategoryNone
 * as 0. The two switches are exact inverses over all ten constants. size reports the code count,
 * so valid codes run from 0 to size() - 1. Unmatched input is reported through
 * RuntimeExceptionHandler.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum CategoryDestination {

    DestinationCategoryNone,
    DestinationCategoryArtAndCulture,
    DestinationCategorySport,
    DestinationCategoryFoodAndWine,
    DestinationCategorySPA,
    DestinationCategoryNature,
    DestinationCategoryFamily,
    DestinationCategorySea,
    DestinationCategorySummerMountain,
    DestinationCategoryWinterMountain;

    public int toInt()
    {
        // The codes happen to follow declaration order from 0. For example, DestinationCategorySea
        // is the eighth constant and encodes as 7, and fromInt(7) gives it back. Because the codes
        // are explicit, inserting a constant does not shift existing codes.
        switch (this)
        {
            case DestinationCategoryNone:
                return 0;
            case DestinationCategoryArtAndCulture:
                return 1;
            case DestinationCategorySport:
                return 2;
            case DestinationCategoryFoodAndWine:
                return 3;
            case DestinationCategorySPA:
                return 4;
            case DestinationCategoryNature:
                return 5;
            case DestinationCategoryFamily:
                return 6;
            case DestinationCategorySea:
                return 7;
            case DestinationCategorySummerMountain:
                return 8;
            case DestinationCategoryWinterMountain:
                return 9;
        }

        // Reached only if a constant lacks a case above. -1 is returned if mThrow does not throw.
        RuntimeExceptionHandler.Instance().mThrow("CategoryDestination::toInt: unknown value (" + this + ")");
        return -1;
    }

    public static CategoryDestination fromInt(int value)
    {
        switch (value)
        {
            case 0:
                return DestinationCategoryNone;
            case 1:
                return DestinationCategoryArtAndCulture;
            case 2:
                return DestinationCategorySport;
            case 3:
                return DestinationCategoryFoodAndWine;
            case 4:
                return DestinationCategorySPA;
            case 5:
                return DestinationCategoryNature;
            case 6:
                return DestinationCategoryFamily;
            case 7:
                return DestinationCategorySea;
            case 8:
                return DestinationCategorySummerMountain;
            case 9:
                return DestinationCategoryWinterMountain;
        }

        // Codes below 0 or above 9 reach this report. null follows if mThrow returns.
        RuntimeExceptionHandler.Instance().mThrow("CategoryDestination::fromInt: unknown value (" + value + ")");
        return null;
    }

    /**
     * Fixed at 10 instead of values().length, so it has to be updated together with both switches.
     */
    public static int size()
    {
        return 10;
    }

}
