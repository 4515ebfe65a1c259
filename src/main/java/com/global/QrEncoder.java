/*
 * Renders a text string as a square QR code bitmap, with a logo optionally centered on it. Callers
 * chain setContent, setErrorCorrection and setMargin, then call build. build encodes with ZXing
 * into a 400 by 400 matrix, copies it into a pixel array and, when logo is non-null, passes the
 * bitmap to overlayLogo.
 */
package com.global;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.HashMap;
import java.util.Map;

public class QrEncoder {

    private int width = 400;
    private int height = 400;
    private int margin;
    private ErrorCorrectionLevel errorCorrection;
    private Bitmap logo;
    private String content;

    public QrEncoder setErrorCorrection(ErrorCorrectionLevel errorCC) {
        this.errorCorrection = errorCC;
        return this;
    }

    public QrEncoder setContent(String content) {
        this.content = content;
        return this;
    }

    public QrEncoder setMargin(int margin) {
        this.margin = margin;
        return this;
    }

    public Bitmap build() {

        Bitmap bitmap = null;
        Map<EncodeHintType, Object> hst = new HashMap<>();
        hst.put(EncodeHintType.CHARACTER_SET, "utf-8");
        hst.put(EncodeHintType.ERROR_CORRECTION, errorCorrection);
        hst.put(EncodeHintType.MARGIN, margin);
        BitMatrix result;
        try {
            result = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hst);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Set modules become 0x00000000, which is black in the alpha-less RGB_565
                    // bitmap, and clear modules become white.
                    if (result.get(x, y))
                        pixels[y * width + x] = 0x00000000;
                    else
                        pixels[y * width + x] = 0xffffffff;
                }
            }
            bitmap = Bitmap.createBitmap(pixels, 0, width, width, height, Bitmap.Config.RGB_565);
            if (logo != null)
                return overlayLogo(bitmap, logo);
        } catch (WriterException ex) {
            ex.printStackTrace();
        }

        return bitmap;
    }

    private Bitmap overlayLogo(Bitmap bitmap, Bitmap logo) {
        int codeWidth = bitmap.getWidth();
        int codeHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        Bitmap output = Bitmap.createBitmap(codeWidth, codeHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, 0, 0, null);
        canvas.save(Canvas.MATRIX_SAVE_FLAG | Canvas.CLIP_SAVE_FLAG | Canvas.HAS_ALPHA_LAYER_SAVE_FLAG | Canvas.FULL_COLOR_LAYER_SAVE_FLAG
                | Canvas.CLIP_TO_LAYER_SAVE_FLAG);
        // shrink the logo by halves until it fits within a fifth of the code
        float scaleSize = 1.0f;
        // The limit uses integer division. For a 400-pixel code it is 80, so a 300-pixel logo goes
        // 300, 150, 75 and ends with scaleSize 4.
        while ((logoWidth / scaleSize) > codeWidth / 5 || (logoHeight / scaleSize) > codeHeight / 5) {
            scaleSize *= 2;
        }

        float sx = 1.0f / scaleSize;
        // Scaling about the center keeps the logo centered. A 300-pixel logo drawn at 50 maps to
        // 162.5 and spans 75 pixels, centered on 200.
        canvas.scale(sx, sx, codeWidth / 2, codeHeight / 2);
        canvas.drawBitmap(logo, (codeWidth - logoWidth) / 2, (codeHeight - logoHeight) / 2, null);
        canvas.restore();
        return output;
    }
}
