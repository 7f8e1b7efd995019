/* Stand-in for ML Kit's BarcodeScannerOptions: the formats to look for. */
package com.google.mlkit.vision.barcode;

/**
 * Keeps only a formats bitmask; unset gives 0.
 */
public class BarcodeScannerOptions {

    final int formats;

    private BarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions(formats);
        }
    }
}
