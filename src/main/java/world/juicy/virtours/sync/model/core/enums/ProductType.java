/*
 * Names product lines with three encodings: short wire names, integer codes 1 to 5, and display
 * labels. ProductTypeAll stands for every product and is written "*" on the wire. Wire names and
 * codes each round-trip exactly. Display labels from toHumanReadableString have no reverse lookup.
 * Unmatched values are reported through RuntimeExceptionHandler.
 */
package world.juicy.virtours.sync.model.core.enums;

import world.juicy.virtours.sync.panic.RuntimeExceptionHandler;

public enum ProductType {
    ProductTypeEssential,
    ProductTypeRealEstate,
    ProductTypeReport,
    ProductTypeTourism,
    ProductTypeAll;

    /**
     * Wire names do not always match the constant names. ProductTypeRealEstate is "RE" and
     * ProductTypeReport is "REPORTER", so fromString("REPORT") is reported as unknown.
     */
    public String toString() {
        switch (this) {
            case ProductTypeEssential:
                return "ESSENTIAL";
            case ProductTypeRealEstate:
                return "RE";
            case ProductTypeReport:
                return "REPORTER";
            case ProductTypeTourism:
                return "TOURISM";
            case ProductTypeAll:
                return "*";
        }

        RuntimeExceptionHandler.Instance().mThrow("ProductType::toString: unknown type (" + this + ")");
        return null;
    }

    public static ProductType fromString(String s) {
        // Case-sensitive, and null throws NullPointerException from the switch. Display labels
        // such as "Real Estate" are not accepted here.
        switch (s)
        {
            case "ESSENTIAL":
                return ProductTypeEssential;
            case "RE":
                return ProductTypeRealEstate;
            case "REPORTER":
                return ProductTypeReport;
            case "TOURISM":
                return ProductTypeTourism;
            case "*":
                return ProductTypeAll;
        }

        RuntimeExceptionHandler.Instance().mThrow("ProductType::fromString: unknown type (" + s + ")");
        return null;
    }

    public int toInt() {
        // Codes equal ordinal() + 1. For example, ProductTypeTourism has ordinal 3 and encodes as
        // 4, and ProductTypeAll encodes as 5.
        switch (this) {
            case ProductTypeEssential:
                return 1;
            case ProductTypeRealEstate:
                return 2;
            case ProductTypeReport:
                return 3;
            case ProductTypeTourism:
                return 4;
            case ProductTypeAll:
                return 5;
        }

        RuntimeExceptionHandler.Instance().mThrow("ProductType::toInt: unknown type (" + this + ")");
        return -1;
    }

    public static ProductType fromInt(int i)
    {
        switch (i)
        {
            case 1:
                return ProductTypeEssential;
            case 2:
                return ProductTypeRealEstate;
            case 3:
                return ProductTypeReport;
            case 4:
                return ProductTypeTourism;
            case 5:
                return ProductTypeAll;
        }

        // Codes outside 1 to 5 arrive here. null is returned if mThrow does not throw.
        RuntimeExceptionHandler.Instance().mThrow("ProductType::fromInt: unknown type (" + i + ")");
        return null;
    }

    /**
     * Produces a title-case label for display that differs from toString. For example,
     * ProductTypeRealEstate gives "Real Estate" here but "RE" from toString.
     */
    public String toHumanReadableString ()
    {
        switch (this) {
            case ProductTypeEssential:
                return "Essential";
            case ProductTypeRealEstate:
                return "Real Estate";
            case ProductTypeReport:
                return "Reporter";
            case ProductTypeTourism:
                return "Tourism";
            case ProductTypeAll:
                return "All";
        }

        // Reached only for a constant without a case above.
        RuntimeExceptionHandler.Instance().mThrow("ProductType::toHumanReadableString: unknown type (" + this + ")");
        return null;
    }
}
