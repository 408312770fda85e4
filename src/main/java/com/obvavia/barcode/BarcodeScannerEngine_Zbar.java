/*
 * Drives the native ZBar scanner through NVZBarScanner handles, keeping a scanner handle and a
 * reused image handle as longs. init creates the scanner and turns every symbology off, so it must
 * run before setBarcodeSymbol, which enables or disables ZBar symbology ids for each
 * BarcodeFormat. scanImage creates the image handle on first use, applies the preview size and
 * crop on every call, and parses the native result string into a value and a symbology id, then
 * maps that id back to BarcodeFormat. destroy frees whichever of the two handles is nonzero.
 */
package com.obvavia.barcode;

import com.obvavia.longrange.NVZBarScanner;

public class BarcodeScannerEngine_Zbar implements IBarcodeScannerEngine {

    // ZBar symbology ids
    private static final int ZBAR_EAN2 = 2;
    private static final int ZBAR_EAN5 = 5;
    private static final int ZBAR_EAN8 = 8;
    private static final int ZBAR_UPCE = 9;
    private static final int ZBAR_ISBN10 = 10;
    private static final int ZBAR_UPCA = 12;
    private static final int ZBAR_EAN13 = 13;
    private static final int ZBAR_ISBN13 = 14;
    private static final int ZBAR_I25 = 25;
    private static final int ZBAR_DATABAR = 34;
    private static final int ZBAR_DATABAR_EXP = 35;
    private static final int ZBAR_CODABAR = 38;
    private static final int ZBAR_CODE39 = 39;
    private static final int ZBAR_PDF417 = 57;
    private static final int ZBAR_QRCODE = 64;
    private static final int ZBAR_CODE93 = 93;
    private static final int ZBAR_CODE128 = 128;

    /**
     * Native image handle; 0 until the first scanImage call creates it, and then reused for every
     * later frame.
     */
    private long mZBarImagePeer;
    private long mZBarScannerPeer;

    /**
     * IBarcodeScannerEngine Interface
     */
    @Override
    public void init() {
        int disableAllSymbols = 0;
        boolean enable = false;

        // Every later call passes this handle, so setBarcodeSymbol and scanImage rely on init
        // having run first.
        mZBarScannerPeer = NVZBarScanner.scannerCreate();

        // Disable all zbar barcode symbologies
        NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, disableAllSymbols, enable);
    }

    @Override
    public void destroy() {
        if (mZBarScannerPeer != 0) {
            NVZBarScanner.scannerDestroy(mZBarScannerPeer);
        }

        if (mZBarImagePeer != 0) {
            NVZBarScanner.imageDestroy(mZBarImagePeer);
        }
    }

    @Override
    public void setBarcodeSymbol(BarcodeFormat barcodeFormat, boolean enable) {
        // Enable/disable zbar barcode symbology
        switch (barcodeFormat) {
            case CODABAR:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_CODABAR, enable);
                break;
            case CODE_128:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_CODE128, enable);
                break;
            case CODE_39:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_CODE39, enable);
                break;
            case CODE_93:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_CODE93, enable);
                break;
            // One DATABAR setting toggles both the plain and expanded ZBar ids together.
            case DATABAR:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_DATABAR, enable);
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_DATABAR_EXP, enable);
                break;
            case EAN_13:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_EAN13, enable);
                break;
            case EAN_2:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_EAN2, enable);
                break;
            case EAN_5:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_EAN5, enable);
                break;
            case EAN_8:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_EAN8, enable);
                break;
            // I2OF5 and ITF both drive ZBAR_I25, so toggling either one changes the other as well.
            case I2OF5:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_I25, enable);
                break;
            case ISBN10:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_ISBN10, enable);
                break;
            case ISBN13:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_ISBN13, enable);
                break;
            case ITF:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_I25, enable);
                break;
            case PDF_417:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_PDF417, enable);
                break;
            case QR_CODE:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_QRCODE, enable);
                break;
            // UPC_A also toggles ZBAR_EAN13, so disabling UPC_A turns EAN-13 off too, even when
            // EAN_13 was enabled separately.
            case UPC_A:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_EAN13, enable);
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_UPCA, enable);
                break;
            case UPC_E:
                NVZBarScanner.scannerEnableSymbol(mZBarScannerPeer, ZBAR_UPCE, enable);
                break;
            default:
                break;
        }
    }

    @Override
    public BarcodeScanResult scanImage(byte[] yuvNV21Bytes, int previewWidth, int previewHeight, int cropX, int cropY, int cropWidth, int cropHeight) {

        BarcodeScanResult barcodeScanResult = null;

        // Size and crop are set on every call below, so a single image handle can serve frames of
        // changing dimensions.
        if (mZBarImagePeer == 0) {
            mZBarImagePeer = NVZBarScanner.imageCreateY800Image();
        }

        NVZBarScanner.imageSetSize(mZBarImagePeer, previewWidth, previewHeight);
        NVZBarScanner.imageSetCrop(mZBarImagePeer, cropX, cropY, cropWidth, cropHeight);

        // The NV21 buffer goes in as a Y800 image; NV21 begins with a full-size luminance plane,
        // which is the grey data a Y800 image describes.
        String result = NVZBarScanner.scannerScanY800Image(mZBarScannerPeer, mZBarImagePeer, yuvNV21Bytes);

        // The result has the form "<barcode>;<symbol id>".
        String barcodeString = null;
        String aimBarcodeFormatString = null;
        int barcodeSymbol = -1;

        String[] resultStrings;
        if (result != null) {
            // Split at the last ';' only, so a barcode value containing ';' is kept whole. A
            // non-numeric id makes parseInt throw.
            resultStrings = result.split(";(?=[^;]*$)");
            // The length check skips results with no ';'. A result such as "abc;" also fails it,
            // because split drops the trailing empty string. For "A;B;128" the split yields "A;B"
            // and "128".
            if (resultStrings.length == 2) {
                barcodeString = resultStrings[0];
                barcodeSymbol = Integer.parseInt(resultStrings[1]);
            }
        }

        // Convert result from ZBar.
        if (barcodeString != null) {
            // Ids that none of the tests below match keep BarcodeFormat.UNKNOWN, so an
            // unrecognised symbology still produces a result.
            BarcodeFormat synergyBarcodeFormat = BarcodeFormat.UNKNOWN;

            if (barcodeSymbol == ZBAR_UPCA) {
                synergyBarcodeFormat = BarcodeFormat.UPC_A;
            } else if (barcodeSymbol == ZBAR_CODE39) {
                synergyBarcodeFormat = BarcodeFormat.CODE_39;
            } else if (barcodeSymbol == ZBAR_UPCE) {
                synergyBarcodeFormat = BarcodeFormat.UPC_E;
            } else if (barcodeSymbol == ZBAR_CODE93) {
                synergyBarcodeFormat = BarcodeFormat.CODE_93;
            } else if (barcodeSymbol == ZBAR_ISBN10) {
                synergyBarcodeFormat = BarcodeFormat.ISBN10;
            } else if (barcodeSymbol == ZBAR_ISBN13) {
                synergyBarcodeFormat = BarcodeFormat.ISBN13;
            } else if (barcodeSymbol == ZBAR_I25) {
                // ZBAR_I25 results are reported as ITF, because this test comes before the I2OF5
                // test in the chain.
                synergyBarcodeFormat = BarcodeFormat.ITF;
            } else if (barcodeSymbol == ZBAR_CODABAR) {
                synergyBarcodeFormat = BarcodeFormat.CODABAR;
            } else if (barcodeSymbol == ZBAR_CODE128) {
                synergyBarcodeFormat = BarcodeFormat.CODE_128;
            } else if (barcodeSymbol == ZBAR_EAN8) {
                synergyBarcodeFormat = BarcodeFormat.EAN_8;
            } else if (barcodeSymbol == ZBAR_EAN13) {
                synergyBarcodeFormat = BarcodeFormat.EAN_13;
            } else if (barcodeSymbol == ZBAR_PDF417) {
                synergyBarcodeFormat = BarcodeFormat.PDF_417;
            } else if (barcodeSymbol == ZBAR_QRCODE) {
                synergyBarcodeFormat = BarcodeFormat.QR_CODE;
            } else if (barcodeSymbol == ZBAR_EAN2) {
                synergyBarcodeFormat = BarcodeFormat.EAN_2;
            } else if (barcodeSymbol == ZBAR_EAN5) {
                synergyBarcodeFormat = BarcodeFormat.EAN_5;
            } else if (barcodeSymbol == ZBAR_I25) {
                synergyBarcodeFormat = BarcodeFormat.I2OF5;
            } else if (barcodeSymbol == ZBAR_DATABAR || barcodeSymbol == ZBAR_DATABAR_EXP) {
                // Plain and expanded DataBar ids both map to the same DATABAR value, mirroring how
                // setBarcodeSymbol enables them together.
                synergyBarcodeFormat = BarcodeFormat.DATABAR;
            }

            // TODO to resolve and populate aimBracodeFormatString as necessary
            barcodeScanResult = new BarcodeScanResult(barcodeString, aimBarcodeFormatString, synergyBarcodeFormat);
        }

        return barcodeScanResult;
    }
}
