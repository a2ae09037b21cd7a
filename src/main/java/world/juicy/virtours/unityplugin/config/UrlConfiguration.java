/*
 * Builds one immutable set of service URLs and storage account names for a deployment profile.
 * createConfiguration picks a private factory by profile name. Each factory passes its URLs
 * through url(), which can swap them for a system-property override, and hands everything to the
 * private constructor. The result is read only through getters, and some URL fields are null
 * depending on the profile.
 */
package world.juicy.virtours.unityplugin.config;

public class UrlConfiguration {
    /**
     * These are the profile names createConfiguration matches; PROD is never matched there, but it
     * is stored as the profile id of the fallback configuration.
     */
    public static final String DEV = "DEV";
    public static final String DEMO = "DEMO";
    public static final String MCY = "MCY";
    public static final String PROD = "PROD";

    /** When set, e.g. to http://127.0.0.1:8080, every URL of every profile points at that server. */
    public static final String BASE_URL_PROPERTY = "virtours.base_url";


    private final String mobileServicesClientUrl;
    private final String blobProxyUrl;
    private final String blobStorageConnectionAccountName;
    private final String dataProxyUrl;
    private final String dataAccountName;
    private final String backendUrl;
    private final String cdnUrl;
    private final String profileId;

    /**
     * Switching on a null string throws NullPointerException; any other unknown name, for example
     * "STAGING" or "prod" in lower case, gets the production configuration.
     */
    public static UrlConfiguration createConfiguration(String profile) {
        switch (profile) {
            case DEV:
                return createDevConfiguration();
            case DEMO:
                return createDemoConfiguration();
            case MCY:
                return createMCYConfiguration();
            default:
                return createProductionConfiguration();
        }
    }

    private static UrlConfiguration createDevConfiguration() {
        return new UrlConfiguration(
                DEV,
                url("https://dev-mobile.example"),
                url("https://proxy.example"),
                "devaccount",
                url("https://proxy.example"),
                "devaccount",
                url("https://dev-cms.example"),
                null);

    }

    private static UrlConfiguration createDemoConfiguration() {
        return new UrlConfiguration(
                DEMO,
                url("https://demo-mobile.example"),
                url("https://proxy.example"),
                "demostorageaccount",
                url("https://proxy.example"),
                "demoaccount",
                url("https://demo-cms.example/"),
                null);
    }

    private static UrlConfiguration createProductionConfiguration() {
        return new UrlConfiguration(
                PROD,
                url("https://prod-mobile.example"),
                url("https://proxy.example"),
                "prodstorageaccount",
                url("https://proxy.example"),
                "prodaccount",
                url("https://cms.example"),
                url("https://prod-cdn.example"));
    }

    /**
     * Both proxy URLs are null in this profile, and no profile but production sets a CDN URL.
     */
    private static UrlConfiguration createMCYConfiguration() {
        return new UrlConfiguration(
                MCY,
                url("https://mcy-mobile.example"),
                null,
                "mcystorageaccount",
                null,
                "mcyaccount",
                url("https://mcy-cms.example/"),
                null);
    }

    private static String url(String given) {
        return given == null || System.getProperty(BASE_URL_PROPERTY) == null ? given : System.getProperty(BASE_URL_PROPERTY);
    }

    /**
     * Arguments are positional and all Strings, so the factories must keep this order, with
     * profile id first and CDN URL last; swapping two compiles without error. Account names skip
     * url() and are never overridden.
     */
    private UrlConfiguration(String profileId, String mobileServicesClientUrl, String blobProxyUrl, String blobStorageConnectionAccountName, String dataProxyUrl, String dataAccountName, String backendUrl, String cdnUrl) {
        this.mobileServicesClientUrl = mobileServicesClientUrl;
        this.blobProxyUrl = blobProxyUrl;
        this.blobStorageConnectionAccountName = blobStorageConnectionAccountName;
        this.dataProxyUrl = dataProxyUrl;
        this.dataAccountName = dataAccountName;
        this.backendUrl = backendUrl;
        this.cdnUrl = cdnUrl;
        this.profileId = profileId;
    }

    public String getMobileServicesClientUrl() {
        return mobileServicesClientUrl;
    }

    public String getBlobProxyUrl() {
        return blobProxyUrl;
    }

    public String getBlobStorageConnectionAccountName() {
        return blobStorageConnectionAccountName;
    }

    public String getDataProxyUrl() {
        return dataProxyUrl;
    }

    public String getDataAccountName() {
        return dataAccountName;
    }

    public String getBackendUrl() {
        return backendUrl;
    }

    public String getCdnUrl() {
        return cdnUrl;
    }

    public String getProfileId() {
        return profileId;
    }
}
