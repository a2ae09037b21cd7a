/*
 * Maps each download source to its string code and back; LOCAL_FILESERVER's code is
 * LOCAL_FILE_SERVER, with an extra underscore.
 */
package world.juicy.virtours.unityplugin.config;

public enum DownloadSource {
    LOCAL_FILESERVER("LOCAL_FILE_SERVER"), PROXY("PROXY"), CDN("CDN"), BLOBSTORAGE("BLOB_STORAGE");

    private String value;

    DownloadSource(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Exact, case-sensitive match on the getValue() codes; null or an unknown code such as "cdn"
     * gives null, not an exception.
     */
    public static DownloadSource fromValue(String value) {
        if(value == null) {
            return null;
        }

        switch (value) {
            case "LOCAL_FILE_SERVER":
                return LOCAL_FILESERVER;

            case "PROXY":
                return PROXY;

            case "CDN":
                return CDN;

            case "BLOB_STORAGE":
                return BLOBSTORAGE;

            default:
                return null;
        }
    }
}
