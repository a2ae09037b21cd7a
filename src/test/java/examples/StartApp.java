/*
 * Starts the app the way a launcher would and reports what it shows. AndroidHost.startHome returns
 * the home activity. The test then prints the URL last loaded by the first WebView in its view
 * tree, lists the application's synced paths and prints every visible text. Last, it draws the
 * decor view into a PNG file. The helpers print and findWebView both walk ViewGroup children
 * depth-first. The screenshot needs a laid-out decor view, because its width and height size the
 * bitmap and createBitmap rejects a zero size.
 */
package examples;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import it.ikon.isonzoxr.IsonzoXRApplication;
import it.ikon.isonzoxr.models.Path;
import support.AndroidHost;

/**
 * Starts the app under Robolectric as a launcher would, against the backend stand-in (which the
 * test application starts), waits for the start-up sync, then prints what the screen shows and
 * writes a screenshot to target/screenshots/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Activity home = AndroidHost.startHome();
        System.out.println("Page: " + shadowOf(findWebView(home.getWindow().getDecorView())).getLastLoadedUrl());
        // paths is read straight from the application field. It is null when the start-up sync has
        // failed, and this for-each would then throw a NullPointerException.
        for (Path path : ((IsonzoXRApplication) application).paths) {
            System.out.println("Path " + path.getName() + ": " + path.getTours().size() + " points, "
                    + (path.isGps() ? "GPS" : "map") + (path.isDownloaded() ? ", downloaded" : ", to download"));
        }
        print(home.getWindow().getDecorView());

        View screen = home.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/home.png");
        // mkdirs creates target/screenshots on the first run. Its result is ignored, so if the
        // folder cannot be made, the FileOutputStream below throws instead.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            // The PNG encoder is lossless, so it ignores the quality value of 100.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static void print(View view) {
        // An invisible or gone view ends the walk for its whole subtree, so text inside a hidden
        // container is never printed.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("Text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Returns the first WebView in depth-first, child-order traversal, or null when the tree holds
     * none. Any later WebView is ignored.
     */
    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
