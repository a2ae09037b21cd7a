/*
 * Records, for the tests, each CustomEvent script a WebView is given through evaluateJavascript:
 * the event name and its raw detail text go into a static list, and details parses them back into
 * JSON values on demand. The list is shared by every WebView and is emptied only by clear, which
 * AndroidHost.reset calls.
 */
package support;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A WebView shadow that keeps every event the Java dispatches to a page (its scripts do not run
 * under Robolectric), for @Config(shadows = ShadowPageWebView.class).
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {

    /**
     * Matches a script ending in a CustomEvent dispatch and captures the name and everything up to
     * the closing brace; DOTALL lets the detail span several lines.
     */
    private static final Pattern EVENT = Pattern.compile("new CustomEvent\\(\"([^\"]+)\", \\{ \"detail\":(.*) }\\)\\);$", Pattern.DOTALL);
    private static final List<String[]> EVENTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        Matcher matcher = EVENT.matcher(script);
        if (matcher.find()) {
            EVENTS.add(new String[]{matcher.group(1), matcher.group(2)});
        }
        // Non-matching scripts are ignored here, and every script still goes on to the base
        // shadow.
        super.evaluateJavascript(script, callback);
    }

    public static void clear() {
        EVENTS.clear();
    }

    /** The details (parsed JSON values) of the events of that name dispatched so far, in order. */
    public static List<Object> details(String name) throws JSONException {
        List<Object> details = new ArrayList<>();
        for (String[] event : EVENTS) {
            // nextValue yields a JSONArray, JSONObject, String, number or boolean, depending on
            // the detail text.
            if (event[0].equals(name)) details.add(new JSONTokener(event[1]).nextValue());
        }
        return details;
    }
}
