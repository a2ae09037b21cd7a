/*
 * Turns an audio tour wrapper into a Gson JSON object with fixed key names. Its own fields are
 * copied one by one, and its achievement and tip collections are handed back to the Gson context
 * so their registered adapters apply. A flag set at construction can report the item as unlocked
 * and completed whatever its stored state.
 */
package it.ikon.isonzoxr.utils.json_adapters;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import it.ikon.isonzoxr.models.AudioTourWrapper;

import java.lang.reflect.Type;

public class AudioTourWrapperAdapter implements JsonSerializer<AudioTourWrapper> {
    /**
     * When true, isUnlocked and isCompleted are written as true, while isManualUnlocked and
     * progress are still copied as stored.
     */
    private boolean allUnlocked = false;

    public AudioTourWrapperAdapter() {
        this(false);
    }

    public AudioTourWrapperAdapter(boolean allUnlocked) {
        this.allUnlocked = allUnlocked;
    }

    @Override
    public JsonElement serialize(AudioTourWrapper src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject object = new JsonObject();
        object.addProperty("audioId", src.getAudioId());
        object.addProperty("durationMs", src.getDurationMs());
        object.addProperty("description", src.getDescription());
        object.addProperty("id", src.getId());
        object.addProperty("name", src.getName());
        object.addProperty("payload", src.getJsonPayload());
        object.addProperty("isUnlocked", this.allUnlocked ? true : src.isUnlocked());
        object.addProperty("isManualUnlocked", src.isManualUnlocked());
        object.addProperty("isCompleted", this.allUnlocked ? true : src.isCompleted());
        object.addProperty("progress", src.getProgress());
        String audioTranscript = src.getAudioTranscript();
        // The transcript must not be null here. Each newline gets an HTML break in front of it, so
        // "a\nb" becomes "a<br/>\nb".
        object.addProperty("audioTranscript",  audioTranscript.replace("\n", "<br/>\n"));

        JsonElement achievements = context.serialize(src.getAchievements());
        JsonElement tips = context.serialize(src.getTips());

        object.add("achievements", achievements);
        object.add("tips", tips);
        return object;
    }
}
