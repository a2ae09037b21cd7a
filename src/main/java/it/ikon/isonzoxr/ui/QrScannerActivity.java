/*
 * Shows a camera scanner limited to QR codes and, when a code starts with a fixed tour link
 * prefix, returns the text after that prefix to the calling activity as an extra and closes. The
 * camera runs only between resume and pause, and this activity is registered as the result handler
 * on each resume before the camera starts. A code without the prefix is ignored and scanning
 * continues.
 */
package it.ikon.isonzoxr.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import it.ikon.isonzoxr.BaseActivity;
import it.ikon.isonzoxr.R;

import java.util.Collections;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

public class QrScannerActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView mScannerView;
    /**
     * Extra key under which the calling activity reads the scanned id.
     */
    public static final String QR_RESULT_EXTRA = "QR_RESULT_EXTRA";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_scanner);

        ViewGroup contentFrame = (ViewGroup) findViewById(R.id.content_frame);
        mScannerView = new ZXingScannerView(this);
        List<BarcodeFormat> formats = Collections.singletonList(BarcodeFormat.QR_CODE); //CODICE_QR
        mScannerView.setFormats(formats);
        mScannerView.setLaserEnabled(false);
        // A border color of 0 is fully transparent in ARGB, so no frame corners are visible.
        mScannerView.setBorderColor(0x0);
        contentFrame.addView(mScannerView);


    }

    @Override
    public void onResume() {
        super.onResume();
        mScannerView.setResultHandler(this); // Register ourselves as a handler for scan results.
        mScannerView.startCamera();          // Start camera on resume
    }

    @Override
    public void onPause() {
        super.onPause();
        mScannerView.stopCamera();           // Stop camera on pause
    }

    @Override
    public void handleResult(Result rawResult) {
        Log.v("QR-RESULT", rawResult.getText()); // Prints scan results
        // If you would like to resume scanning, call this method below:
        if(rawResult.getText().startsWith("https://www.tour.example/?id="))
        {
            // For a code made of the prefix followed by 42, the extra holds 42.
            Intent result = new Intent();
            // keep only the part after the 29-character prefix
            result.putExtra(QR_RESULT_EXTRA, rawResult.getText().substring(29));
            // The result is set before finish so the caller receives it; leaving the activity any
            // other way keeps the default cancelled result.
            setResult(RESULT_OK, result);
            finish();
        }
        else
            mScannerView.resumeCameraPreview(this);
    }
}
