/*
 * Stand-in for the Play services code scanner. Its "camera" sees the picture file named by the
 * system property camera.picture: unset, the scanner fails as without Play services; a picture
 * with no code is canceled, as when the user backs out; else ZXing decodes the code.
 */
package com.google.mlkit.vision.codescanner;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class GmsBarcodeScanning {

    public static GmsBarcodeScanner getClient(Context context, GmsBarcodeScannerOptions options) {
        return new GmsBarcodeScanner(options.formats);
    }

    public static class GmsBarcodeScanner {
        private final int formats;

        GmsBarcodeScanner(int formats) {
            this.formats = formats;
        }

        public Task<Barcode> startScan() {
            String picture = System.getProperty("camera.picture");
            if (picture == null) {
                return Tasks.forException(new IllegalStateException("Google Play services are missing"));
            }
            try {
                List<Barcode> codes = Barcode.decode(Files.readAllBytes(Path.of(picture)), formats);
                return codes.isEmpty() ? Tasks.forCanceled() : Tasks.forResult(codes.get(0));
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }
}
