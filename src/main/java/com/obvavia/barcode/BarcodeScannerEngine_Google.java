/*
 * Adapts the Google Play Services barcode detector to the IBarcodeScannerEngine contract.
 * setBarcodeSymbol records the chosen formats as detector flag values, and the first scanImage
 * call ORs them together to build a detector, which every later scan reuses. Format choices must
 * therefore be made before the first scan, because they are read only when the detector is built.
 * Each scan runs the detector over the whole NV21 preview frame, uses the crop rectangle only to
 * pick one of the barcodes found, and maps that barcode's format back to BarcodeFormat. destroy
 * releases the detector if one was ever built.
 */
package com.obvavia.barcode;

import android.graphics.ImageFormat;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;
import com.obvavia.Application;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class BarcodeScannerEngine_Google implements IBarcodeScannerEngine {

    /**
     * Built lazily by scanImage; it stays null until the first scan, so destroy before any scan
     * has nothing to release.
     */
    private BarcodeDetector mDetector;
    /**
     * Detector format values of the enabled symbologies, each held at most once; they are combined
     * into the detector's flags at build time.
     */
    private ArrayList<Integer> mEnabledFmts = new ArrayList<Integer>();

    /**
     * IBarcodeScannerEngine Interface
     */
    @Override
    public void init() {

    }

    @Override
    public void destroy() {
        if (mDetector != null) {
            mDetector.release();
        }
    }

    @Override
    public void setBarcodeSymbol(BarcodeFormat barcodeFormat, boolean enable) {
        // Stays -1 for formats with no case here, such as DATABAR or EAN_2, so the check below
        // ignores them without error.
        int barcodeSymbolId = -1;

        switch (barcodeFormat) {
            case AZTEC:
                barcodeSymbolId = Barcode.AZTEC;
                break;
            case CODABAR:
                barcodeSymbolId = Barcode.CODABAR;
                break;
            case CODE_128:
                barcodeSymbolId = Barcode.CODE_128;
                break;
            case CODE_39:
                barcodeSymbolId = Barcode.CODE_39;
                break;
            case CODE_93:
                barcodeSymbolId = Barcode.CODE_93;
                break;
            case DATA_MATRIX:
                barcodeSymbolId = Barcode.DATA_MATRIX;
                break;
            case EAN_13:
                barcodeSymbolId = Barcode.EAN_13;
                break;
            case EAN_8:
                barcodeSymbolId = Barcode.EAN_8;
                break;
            case ITF:
                barcodeSymbolId = Barcode.ITF;
                break;
            case PDF_417:
                barcodeSymbolId = Barcode.PDF417;
                break;
            case QR_CODE:
                barcodeSymbolId = Barcode.QR_CODE;
                break;
            case UPC_A:
                barcodeSymbolId = Barcode.UPC_A;
                break;
            case UPC_E:
                barcodeSymbolId = Barcode.UPC_E;
                break;
            default:
                break;
        }

        if (barcodeSymbolId > 0) {
            if (enable) {
                // Stored once, however often it is enabled, so one disable removes it.
                if (!mEnabledFmts.contains(barcodeSymbolId)) {
                    mEnabledFmts.add(barcodeSymbolId);
                }
            } else {
                mEnabledFmts.remove(Integer.valueOf(barcodeSymbolId));
            }
        }
    }

    @Override
    public BarcodeScanResult scanImage(byte[] yuvNV21Bytes, int previewWidth, int previewHeight, int cropX, int cropY, int cropWidth, int cropHeight) {
        BarcodeScanResult scanResult = null;

        // If mDetector not initialised, do so now.
        if (mDetector == null) {
            // Based on the barcode formats chosen, generate the appropriate flags to pass into the detector constructor.
            int flags = 0;
            // Detector format values are distinct bit flags, so OR-ing them yields a single mask
            // that selects every enabled symbology.
            for (Integer symbol : mEnabledFmts) {
                flags |= symbol;
            }

            mDetector = new BarcodeDetector.Builder(Application.getAppContext())
                    .setBarcodeFormats(flags)
                    .build();
        }

        // The detector sees the full preview image, not the crop; the crop is applied afterwards
        // when choosing among the results.
        Frame frame = new Frame.Builder().setImageData(ByteBuffer.wrap(yuvNV21Bytes), previewWidth, previewHeight, ImageFormat.NV21).build();

        SparseArray<Barcode> barcodes = mDetector.detect(frame);

        int x, y;
        int x2, y2;
        // Remains null when nothing qualifies, which makes scanImage return null.
        Barcode selectedBarcode = null;
        Barcode barcode;

        // Look for a barcode fully enclosed by the crop region, or if not found (for linear barcodes) a barcode that intersects, but not fully, one edge of the crop region
        if (barcodes != null) {
            if (barcodes.size() > 0) {
                // The first barcode to pass the crop test, in the array's order, wins and ends the
                // loop.
                for (int index = 0; index < barcodes.size(); index++) {
                    barcode = barcodes.valueAt(index);

                    // Check for 2d barcodes
                    boolean is2DBarcode = (barcode.format == Barcode.DATA_MATRIX)
                            || (barcode.format == Barcode.QR_CODE)
                            || (barcode.format == Barcode.PDF417)
                            || (barcode.format == Barcode.AZTEC);

                    // Get bounding box reported by barcode_reader_service
                    x = barcode.getBoundingBox().left;
                    y = barcode.getBoundingBox().top;
                    x2 = barcode.getBoundingBox().right;
                    y2 = barcode.getBoundingBox().bottom;

                    // 2D barcodes must be wholly enclosed by crop region
                    if (is2DBarcode) {
                        if ((x >= cropX) && (y >= cropY) && (x2 <= cropX + cropWidth) && (y2 <= cropY + cropHeight)) {
                            selectedBarcode = barcode;
                            break;
                        }
                    }
                    // 1D barcode must be fully enclosed longer edge or intersect one edge
                    else {
                        // A box wider than it is tall is treated as a horizontal linear code: its
                        // full width must lie inside the crop, and vertically it must either span
                        // the crop or have its top or bottom edge inside it. With a crop at x 100
                        // to 300 and y 100 to 150, a box from x 120 to 280 and y 90 to 160 spans
                        // the crop vertically and is chosen.
                        if (barcode.getBoundingBox().width() > barcode.getBoundingBox().height()) {
                            if ((x >= cropX) && (x2 <= cropX + cropWidth)) {
                                if (((y <= cropY) && (y2 >= cropY + cropHeight)) || ((y >= cropY) && (y <= cropY + cropHeight)) || ((y2 >= cropY) && (y2 <= cropY + cropHeight))) {
                                    selectedBarcode = barcode;
                                    break;
                                }
                            }
                        } else {
                            // Taller-than-wide boxes get the same test with the axes swapped: the
                            // full height must lie in the crop, and horizontally the box must span
                            // it or have an edge inside it.
                            if ((y >= cropY) && (y2 <= cropY + cropHeight)) {
                                if (((x <= cropX) && (x2 >= cropX + cropWidth)) || ((x >= cropX) && (x <= cropX + cropWidth)) || ((x2 >= cropX) && (x2 <= cropX + cropWidth))) {
                                    selectedBarcode = barcode;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // A selected barcode without a raw value yields no result at all, rather than a result
        // holding a null value.
        if (selectedBarcode != null && selectedBarcode.rawValue != null) {
            BarcodeFormat synergyBarcodeFormat = BarcodeFormat.UNKNOWN;

            // Formats not listed here are reported as BarcodeFormat.UNKNOWN instead of being
            // dropped.
            switch (selectedBarcode.format) {
                case Barcode.AZTEC:
                    synergyBarcodeFormat = BarcodeFormat.AZTEC;
                    break;
                case Barcode.CODABAR:
                    synergyBarcodeFormat = BarcodeFormat.CODABAR;
                    break;
                case Barcode.CODE_128:
                    synergyBarcodeFormat = BarcodeFormat.CODE_128;
                    break;
                case Barcode.CODE_39:
                    synergyBarcodeFormat = BarcodeFormat.CODE_39;
                    break;
                case Barcode.CODE_93:
                    synergyBarcodeFormat = BarcodeFormat.CODE_93;
                    break;
                case Barcode.DATA_MATRIX:
                    synergyBarcodeFormat = BarcodeFormat.DATA_MATRIX;
                    break;
                case Barcode.EAN_13:
                    synergyBarcodeFormat = BarcodeFormat.EAN_13;
                    break;
                case Barcode.EAN_8:
                    synergyBarcodeFormat = BarcodeFormat.EAN_8;
                    break;
                case Barcode.ITF:
                    synergyBarcodeFormat = BarcodeFormat.ITF;
                    break;
                case Barcode.PDF417:
                    synergyBarcodeFormat = BarcodeFormat.PDF_417;
                    break;
                case Barcode.QR_CODE:
                    synergyBarcodeFormat = BarcodeFormat.QR_CODE;
                    break;
                case Barcode.UPC_A:
                    synergyBarcodeFormat = BarcodeFormat.UPC_A;
                    break;
                case Barcode.UPC_E:
                    synergyBarcodeFormat = BarcodeFormat.UPC_E;
                    break;
                default:
                    break;
            }

            // TODO Get AIM format string
            scanResult = new BarcodeScanResult(selectedBarcode.rawValue, null, synergyBarcodeFormat);
        }

        return scanResult;
    }
}
