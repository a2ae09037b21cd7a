/*
 * Tests that QrScannerActivity accepts only tour codes. A decoded result is handed to handleResult
 * as the camera would hand it. Only a URL of the tour site finishes the activity, with the id
 * query value as its result; any other code leaves it scanning, with its result handler set again.
 */
package it.ikon.isonzoxr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import it.ikon.isonzoxr.R;
import me.dm7.barcodescanner.zxing.ZXingScannerView;

@RunWith(RobolectricTestRunner.class)
public class QrScannerActivityTest {

    /** A code the camera decoded: the scanner drops its handler and hands the result on, as on a device. */
    private static void scan(QrScannerActivity scanner, Field handler, ZXingScannerView view, String text) throws Exception {
        handler.set(view, null);
        scanner.handleResult(new Result(text, null, null, BarcodeFormat.QR_CODE));
    }

    @Test
    public void onlyATourCodeReturnsItsId() throws Exception {
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), QrScannerActivity.class)).setup().get();
        ZXingScannerView view = (ZXingScannerView) ((ViewGroup) scanner.findViewById(R.id.content_frame)).getChildAt(0);
        // The private field is read by reflection; after setup the activity is its own result
        // handler.
        Field handler = ZXingScannerView.class.getDeclaredField("mResultHandler");
        handler.setAccessible(true);
        assertSame(scanner, handler.get(view));

        // any other code: the scanner goes on scanning
        scan(scanner, handler, view, "https://www.example.com/?id=42");
        assertFalse(scanner.isFinishing());
        assertSame(scanner, handler.get(view));
        // a tour code: its id goes back to the caller
        scan(scanner, handler, view, "https://www.tour.example/?id=isonzo-rive");
        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("isonzo-rive", shadowOf(scanner).getResultIntent().getStringExtra(QrScannerActivity.QR_RESULT_EXTRA));
    }
}
