/*
 * Maps camera identifier strings to constants and back. Each constant carries its identifier, and
 * fromString reverses that mapping with a fixed fallback for null.
 */
package world.juicy.virtours.sync.model.core.enums;

public enum CameraModel {
    THETA("RICOH_THETA_S"),
    GEAR360("SAMSUNG_GEAR_360"),
    GEAR360_2017("SAMSUNG_GEAR_360_2017"),
    PHOTO_UPLOAD("PHOTO_UPLOAD"),
    UNKNOWN("unknown");

    private String value;

    private CameraModel(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }

    public static CameraModel fromString (String value)
    {
        // A null input falls back to GEAR360 rather than UNKNOWN.
        if (value == null)
            return GEAR360;

        switch (value) {
            case "RICOH_THETA_S":
                return THETA;
            case "SAMSUNG_GEAR_360":
                return GEAR360;
            case "SAMSUNG_GEAR_360_2017":
                return GEAR360_2017;
            case "PHOTO_UPLOAD":
                return PHOTO_UPLOAD;
            // Any other text lands here, including the literal "unknown" that UNKNOWN itself
            // carries, as well as mixed-case forms of the known identifiers.
            default:
                return UNKNOWN;
        }
    }
}
