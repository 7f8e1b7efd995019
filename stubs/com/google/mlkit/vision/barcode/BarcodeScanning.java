/* Stand-in for ML Kit's BarcodeScanning and its scanner: ZXing decodes the picture. */
package com.google.mlkit.vision.barcode;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.List;

/**
 * process decodes at once: a finished Task with at most one code, unlike ML Kit's.
 */
public class BarcodeScanning {

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner(options.formats);
    }

    public static class BarcodeScanner {
        private final int formats;

        BarcodeScanner(int formats) {
            this.formats = formats;
        }

        public Task<List<Barcode>> process(InputImage image) {
            try {
                return Tasks.forResult(Barcode.decode(image.bytes, formats));
            } catch (IOException e) {
                return Tasks.forException(e);
            }
        }
    }
}
