package it.ikon.isonzoxr.service;

import it.ikon.isonzoxr.models.PromoturismoTip;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PromoturismoServiceApi {
    /** The system property promoturismo.base_url, when set, points the service at another server. */
    String BASE_URL = System.getProperty("promoturismo.base_url", "https://www.turismofvg.it/AppXR/");

    /**
     * The language code from resources is sent as the "language" query parameter.
     */
    @GET("GetPoisIsonzoXR")
    Call<PromoturismoTip[]> promoturismoTips(@Query("language") String language);
}
