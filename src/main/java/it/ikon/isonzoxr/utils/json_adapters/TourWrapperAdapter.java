/*
 * Serializes a tour wrapper to JSON with fixed keys for description, id, name, payload and its
 * unlock and completion flags. A construction flag can force the unlock and completion values to
 * true. Achievements and tips are serialized through the Gson context and attached as nested
 * elements.
 */
package it.ikon.isonzoxr.utils.json_adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.ikon.isonzoxr.models.TourWrapper;

import java.lang.reflect.Type;

public class TourWrapperAdapter implements JsonSerializer<TourWrapper> {
    /**
     * When true, isUnlocked and isCompleted are forced to true in the output, while
     * isManualUnlocked always keeps its stored value.
     */
    private boolean allUnlocked = false;

    public TourWrapperAdapter() {
        this(false);
    }

    public TourWrapperAdapter(boolean allUnlocked) {
        this.allUnlocked = allUnlocked;
    }

    @Override
    public JsonElement serialize(TourWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("description", src.getDescription());
        object.addProperty("id", src.getId());
        object.addProperty("name", src.getName());
        object.addProperty("payload", src.getJsonPayload());
        object.addProperty("isUnlocked", this.allUnlocked ? true : src.isUnlocked());
        object.addProperty("isManualUnlocked", src.isManualUnlocked());
        object.addProperty("isCompleted", this.allUnlocked ? true : src.isCompleted());

        // Delegating to the context lets any adapter registered on the same Gson instance for
        // these types shape the nested arrays.
        JsonElement achievements = context.serialize(src.getAchievements());
        JsonElement tips = context.serialize(src.getTips());


        object.add("achievements", achievements);
        object.add("tips", tips);
        return object;
    }
}
