/*
 * Writes a tip as a small JSON object holding its id, its title under the key name, and an
 * unlocked flag. The flag is looked up by id in the application's shared storage, not read from
 * the tip itself.
 */
package it.ikon.isonzoxr.utils.json_adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.models.Tip;

import java.lang.reflect.Type;

public class TipAdapter implements JsonSerializer<Tip> {

    public TipAdapter() {
    }

    @Override
    public JsonElement serialize(Tip src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("id", src.getId());
        object.addProperty("name", src.getTitle());
        object.addProperty("unlocked", IsonzoXRApplication.getStorageData().isTipUnlocked(src.getId()));
        return object;
    }
}
