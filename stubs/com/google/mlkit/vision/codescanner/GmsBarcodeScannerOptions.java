/* Stand-in for the Play services code scanner's options: the formats to look for. */
package com.google.mlkit.vision.codescanner;

public class GmsBarcodeScannerOptions {

    final int formats;

    private GmsBarcodeScannerOptions(int formats) {
        this.formats = formats;
    }

    public static class Builder {
        private int formats;

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        /** The stand-in's camera has no zoom. */
        public Builder enableAutoZoom() {
            return this;
        }

        public GmsBarcodeScannerOptions build() {
            return new GmsBarcodeScannerOptions(formats);
        }
    }
}
