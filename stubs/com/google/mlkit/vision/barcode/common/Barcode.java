/*
 * Stand-in for ML Kit's Barcode, with the members MainActivity calls and ML Kit's format values;
 * decode() is the stand-ins' own: ZXing reads the code in a picture.
 */
package com.google.mlkit.vision.barcode.common;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_ALL_FORMATS = 0;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    /** ZXing's names in the order of ML Kit's format bits. */
    private static final List<String> ZXING = List.of("CODE_128", "CODE_39", "CODE_93", "CODABAR",
            "DATA_MATRIX", "EAN_13", "EAN_8", "ITF", "QR_CODE", "UPC_A", "UPC_E", "PDF_417", "AZTEC");

    private final String rawValue;
    private final int format;

    private Barcode(String rawValue, int format) {
        this.rawValue = rawValue;
        this.format = format;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }

    /** The codes of the wanted formats (0 for all) in a picture; IOException if it isn't one. */
    public static List<Barcode> decode(byte[] picture, int formats) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) {
            throw new IOException("not a picture");
        }
        List<Barcode> codes = new ArrayList<>();
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new BufferedImageLuminanceSource(image))), Map.of(DecodeHintType.TRY_HARDER, true));
            int i = ZXING.indexOf(r.getBarcodeFormat().name());
            int format = i < 0 ? FORMAT_UNKNOWN : 1 << i;
            if (formats == FORMAT_ALL_FORMATS || (formats & format) != 0) {
                codes.add(new Barcode(r.getText(), format));
            }
        } catch (NotFoundException none) {
            // no code: the list stays empty
        }
        return codes;
    }
}
