/*
 * Keeps one process-wide list of tips, combining tips fetched from the Promoturismo service with
 * area-tagged tips from the app's tours and five fixed path tips. updatePromoturismoTips fetches
 * over Retrofit only when no list is cached and the data is either forced or older than the cache
 * duration. Otherwise, or when the request fails, it falls back to the JSON file holding the last
 * fetched service tips. Whenever the static list is rebuilt from fetched or saved data, the tour
 * and path tips are appended to it. The result, or an error when no list could be built, goes to
 * the caller's callback.
 */
package it.ikon.isonzoxr.service;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.R;
import it.ikon.isonzoxr.models.Path;
import it.ikon.isonzoxr.models.PromoturismoTip;
import it.ikon.isonzoxr.models.Tip;
import it.ikon.isonzoxr.models.TourWrapper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import world.juicy.virtours.sync.utils.FileUtils;

public class PromoturismoDataManager {

    private static final long CACHE_DURATION_MILLIS = 86400000; //24H
    private static final String PREFS_FOR_SERVICE_DATA = "PREFS_FOR_SERVICE_DATA";
    private static final String PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE = "PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE";
    /**
     * Shared across calls and activities. It is null until the first successful load and is never
     * cleared here, so once it is set, later calls return it without refetching, even after the
     * cache duration has passed.
     */
    private static ArrayList<Tip> tips = null;

    public static ArrayList<Tip> getTips() {
        return tips;
    }

    public static void updatePromoturismoTips(final Activity mContext, boolean updateData, final PromoturismoServiceCallback<List<Tip>> callback){
        final SharedPreferences mPrefs = mContext.getSharedPreferences(PREFS_FOR_SERVICE_DATA, Context.MODE_PRIVATE);
        // Staleness is checked only when the update is not forced and a previous update time
        // exists. For example, an update 25 hours ago gives 90000000 ms, which is at least
        // CACHE_DURATION_MILLIS, so updateData becomes true.
        if (!updateData && mPrefs.contains(PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE)) {
            final long lastUpdateMillis = mPrefs.getLong(PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE,0);
            updateData = (System.currentTimeMillis()-lastUpdateMillis >= CACHE_DURATION_MILLIS);
        }
        final Gson gson = new GsonBuilder().setPrettyPrinting().create();

        // A cached list always wins, even when updateData is true; the network is used only when
        // there is no list in memory.
        if (tips == null && updateData){
            Retrofit retrofit = new Retrofit.Builder()
                    .baseUrl(PromoturismoServiceApi.BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
            PromoturismoServiceApi serviceApi = retrofit.create(PromoturismoServiceApi.class);
            Call<PromoturismoTip[]> spotsCall = serviceApi.promoturismoTips(mContext.getString(R.string.promoturismo_language));
            // enqueue returns at once and the result arrives asynchronously; by default on
            // Android, Retrofit delivers it on the main thread.
            spotsCall.enqueue(new Callback<PromoturismoTip[]>() {
                @Override
                public void onResponse(Call<PromoturismoTip[]> call, Response<PromoturismoTip[]> response) {
                    if (response.isSuccessful()){
                        Log.i("updatePromoturismoTips()", response.toString());
                        // Replaces the cached list, then appends the tour and path tips. The file
                        // receives only the service response, so tips later loaded from it are
                        // merged again in the same way.
                        PromoturismoDataManager.tips = new ArrayList<Tip>(Arrays.asList(response.body()));
                        mergeVTAndPathTipsWithPromoturismoOnes(mContext);
                        savePromoturismoTipsToFile(mContext, gson.toJson(response.body()));
                        // This timestamp also gates every fallback read of the file, which is
                        // attempted only when the timestamp exists.
                        mPrefs.edit().putLong(PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE, System.currentTimeMillis()).commit();
                        callback.onSuccess(tips);
                    } else {
                        Log.e("updatePromoturismoTips", "error: " + response.code());
                        // The saved file is consulted only if a previous successful update was
                        // recorded.
                        if (mPrefs.contains(PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE)) {
                            PromoturismoTip[] savedTips = loadPromoturismoTipsFromFile(mContext);
                            if (savedTips != null) {
                                PromoturismoDataManager.tips = new ArrayList<Tip>(Arrays.asList(savedTips));
                                mergeVTAndPathTipsWithPromoturismoOnes(mContext);
                            }
                        }
                        // A null list means neither the response nor the file gave data, so the
                        // HTTP status code becomes the failure message.
                        if (tips == null) {
                            callback.onFailure(new Throwable("" + response.code()));
                        } else {
                            callback.onSuccess(tips);
                        }
                    }
                }

                @Override
                public void onFailure(Call<PromoturismoTip[]> call, Throwable t) {
                    Log.e("onFailure", t.getMessage());
                    // Same fallback as for an unsuccessful response, but the failure passed on is
                    // the network Throwable.
                    if (mPrefs.contains(PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE)) {
                        PromoturismoTip[] savedTips = loadPromoturismoTipsFromFile(mContext);
                        if (savedTips != null) {
                            PromoturismoDataManager.tips = new ArrayList<Tip>(Arrays.asList(savedTips));
                            mergeVTAndPathTipsWithPromoturismoOnes(mContext);
                        }
                    }
                    if (tips == null) {
                        callback.onFailure(t);
                    } else {
                        callback.onSuccess(tips);
                    }
                }
            });
        } else {
            // With no list in memory, the saved file is tried first.
            if (tips == null) {
                if (mPrefs.contains(PREFS_KEY_PROMOTURISMO_TIPS_LAST_UPDATE)) {
                    PromoturismoTip[] savedTips = loadPromoturismoTipsFromFile(mContext);
                    if (savedTips != null) {
                        tips = new ArrayList<Tip>(Arrays.asList(savedTips));
                        mergeVTAndPathTipsWithPromoturismoOnes(mContext);
                    }
                }
            }
            if (tips == null) {
                // Reached when nothing is cached and no file could be read. Calling again with
                // updateData true forces the network path, because tips is still null there.
                updatePromoturismoTips(mContext, true, callback);
            } else {
                callback.onSuccess(tips);
            }
        }
    }

    /**
     * Blank lines are dropped while reading. A missing file, a read or parse error, or a missing
     * base directory each return null.
     */
    private static PromoturismoTip[] loadPromoturismoTipsFromFile(Context mContext){
        try {
            String rootDirectory = FileUtils.getBaseDirectoryPath(mContext);
            String filePath = rootDirectory + File.separator + "promoturismotips.json";
            File promoturismoTipsFile = new File(filePath);
            if (promoturismoTipsFile.exists()) {
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader br = new BufferedReader(new FileReader(promoturismoTipsFile));
                    String line;
                    while ((line = br.readLine()) != null) {
                        if (line.length() > 0) {
                            text.append(line);
                            text.append('\n');
                        }
                    }
                    br.close();
                    Gson gson = new GsonBuilder().setPrettyPrinting().create();
                    return gson.fromJson(text.toString(), PromoturismoTip[].class);
                } catch (Exception e) {
                    return null;
                }
            } else {
                return null;
            }
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e("EXCEPTION", e.getMessage());
            return null;
        }
    }

    /**
     * Overwrites any previous file content with the given JSON. On any error it logs and returns
     * false.
     */
    private static boolean savePromoturismoTipsToFile(Context mContext, String json){
        try {
            String rootDirectory = FileUtils.getBaseDirectoryPath(mContext);
            String filePath = rootDirectory + File.separator + "promoturismotips.json";
            File promoturismoTipsFile = new File(filePath);
            try {
                if (!promoturismoTipsFile.exists())
                    promoturismoTipsFile.createNewFile();
                FileOutputStream fos = new FileOutputStream(promoturismoTipsFile);
                fos.write(json.getBytes());
                fos.close();
                return true;
            } catch (Exception e) {
                Log.e("EXCEPTION", e.getMessage());
                return false;
            }
        } catch (FileUtils.VirtoursDirectoryNotFoundException e) {
            Log.e("EXCEPTION", e.getMessage());
            return false;
        }
    }

    /**
     * Appends to the current list instead of replacing it, so running it twice on the same list
     * would duplicate entries; callers run it right after rebuilding tips. If any step throws, it
     * logs and returns false, keeping whatever was appended so far.
     */
    private static boolean mergeVTAndPathTipsWithPromoturismoOnes(Activity mContext){
        try {
            List<Tip> vttips = getAllTips(mContext);
            if (tips == null && vttips != null) {
                tips = new ArrayList<Tip>(vttips);
            } else if (vttips != null) {
                tips.addAll(vttips);
            }
            List<Tip> pathstips = getPathsTips(mContext);
            if (tips == null && pathstips != null) {
                tips = new ArrayList<Tip>(pathstips);
            } else {
                tips.addAll(pathstips);
            }
            return true;
        } catch (Exception e) {
            Log.e("mergeVTAndPathTipsWithPromoturismoOnes", e.getMessage());
            return false;
        }
    }

    /**
     * Walks every path's tours and keeps only tips whose area is not unknown, that is, tips whose
     * areetematiche is non-empty. The cast requires the activity's application to be an
     * IsonzoXRApplication.
     */
    private static List<Tip> getAllTips(Activity mContext){
        ArrayList<Tip> vttips = new ArrayList<Tip>();
        IsonzoXRApplication app = (IsonzoXRApplication)mContext.getApplication();
        for(Path path : app.paths){
            Iterator<TourWrapper> iterator = path.getTours().iterator();
            while (iterator.hasNext()) {
                List<Tip> tips = iterator.next().getTips();
                for(Tip tip : tips){
                    if(tip.getArea() != Tip.Area.unknown){
                        vttips.add(tip);
                    }
                }
            }
        }
        return vttips;
    }

    private static List<Tip> getPathsTips(Activity mContext){
        List<Tip> tips = new ArrayList<>();

        // The random value is passed as the tourId, not the id; the id is also random by default.
        // These tips have no image, so getImageUrl returns null, and their empty area gives
        // unknown.
        Tip path1tip = new Tip(UUID.randomUUID().toString());

        path1tip.setName(mContext.getString(R.string.path1_name));
        path1tip.setTitle(mContext.getString(R.string.path1_name));
        path1tip.setText(mContext.getString(R.string.path1_description));

        Location location1 = new Location("");
        location1.setLatitude(45.9555532);
        location1.setLongitude(13.6019698);
        path1tip.setLocation(location1);

        tips.add(path1tip);

        Tip path2tip = new Tip(UUID.randomUUID().toString());

        path2tip.setName(mContext.getString(R.string.path2_name));
        path2tip.setTitle(mContext.getString(R.string.path2_name));
        path2tip.setText(mContext.getString(R.string.path2_description));

        Location location2 = new Location("");
        location2.setLatitude(45.95692);
        location2.setLongitude(13.60732);
        path2tip.setLocation(location2);

        tips.add(path2tip);

        Tip path3tip = new Tip(UUID.randomUUID().toString());

        path3tip.setName(mContext.getString(R.string.path3_name));
        path3tip.setTitle(mContext.getString(R.string.path3_name));
        path3tip.setText(mContext.getString(R.string.path3_description));

        Location location3 = new Location("");
        location3.setLatitude(45.954261);
        location3.setLongitude(13.609586);
        path3tip.setLocation(location3);

        tips.add(path3tip);

        Tip path4tip = new Tip(UUID.randomUUID().toString());

        path4tip.setName(mContext.getString(R.string.path4_name));
        path4tip.setTitle(mContext.getString(R.string.path4_name));
        path4tip.setText(mContext.getString(R.string.path4_description));

        Location location4 = new Location("");
        location4.setLatitude(45.88737);
        location4.setLongitude(13.50258);
        path4tip.setLocation(location4);

        tips.add(path4tip);

        Tip path5tip = new Tip(UUID.randomUUID().toString());

        path5tip.setName(mContext.getString(R.string.path5_name));
        path5tip.setTitle(mContext.getString(R.string.path5_name));
        path5tip.setText(mContext.getString(R.string.path5_description));

        Location location5 = new Location("");
        location5.setLatitude(45.75613);
        location5.setLongitude(13.49931);
        path5tip.setLocation(location5);

        tips.add(path5tip);

        return tips;
    }
}
