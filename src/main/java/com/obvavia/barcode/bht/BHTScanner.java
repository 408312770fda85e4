/*
 * Adapts a DENSO BHT hardware scanner, driven through the bhtsdk library, to the app's
 * BarcodeScanner interface. initAsync starts the asynchronous creation of a BarcodeManager.
 * onBarcodeManagerCreated then takes the first scanner, registers this object as its data
 * listener, applies decode settings built from mFormats, claims the scanner, and reports the
 * outcome to the init listener. So setDecodeFormats must be called before that callback to have
 * any effect. startScan and stopScan press and release the software trigger. Decoded data arrives
 * in onBarcodeDataReceived and reaches the Listener on the main thread.
 */
package com.obvavia.barcode.bht;

import android.os.Build;

import com.densowave.bhtsdk.barcode.BarcodeDataReceivedEvent;
import com.densowave.bhtsdk.barcode.BarcodeException;
import com.densowave.bhtsdk.barcode.BarcodeManager;
import com.densowave.bhtsdk.barcode.BarcodeScannerSettings;
import com.obvavia.Application;
import com.obvavia.Notification;
import com.obvavia.NotificationArgument;
import com.obvavia.NotificationObserver;
import com.obvavia.barcode.BarcodeFormat;
import com.obvavia.barcode.BarcodeScanResult;
import com.obvavia.barcode.BarcodeScanner;
import com.obvavia.longrange.BusyHandle;
import com.obvavia.longrange.SharedUI;

import java.util.Iterator;
import java.util.List;

/**
 * Acts both as the app-facing scanner and as the SDK's listener for manager creation and decoded
 * data, so the SDK calls back into this same instance.
 */
public class BHTScanner implements BarcodeScanner, BarcodeManager.BarcodeManagerListener , com.densowave.bhtsdk.barcode.BarcodeScanner.BarcodeDataListener
{
    /**
     * Registered for the pause and resume notifications in initAsync and removed in destroy.
     */
    private final Observer mObserver = new Observer();
    /**
     * When true at manager creation, the scanner is stored but neither given a data listener nor
     * claimed.
     */
    private boolean mPaused;
    /**
     * Read when each result is delivered: false makes the first read stop the scan and shut the
     * session down.
     */
    private boolean mMultipleScan;
    private BarcodeManager mBarcodeManager;
    private com.densowave.bhtsdk.barcode.BarcodeScanner mBarcodeScanner;
    /**
     * Read only inside claimBarcodeScanner; null or empty selects the broad default symbology set
     * there.
     */
    private BarcodeFormat[] mFormats;
    /**
     * Busy indicator shown from initAsync until onBarcodeManagerCreated finishes, or until an
     * error is detected synchronously.
     */
    BusyHandle mBusyHandle;
    /**
     * Kept so the asynchronous manager callback can report success or failure to whoever started
     * initialisation.
     */
    BarcodeScannerInitListener mBarcodeScannerInitListener;

    private Listener mListener;

    @Override
    public void setListener(Listener listener)
    {
        mListener=listener;
    }

    @Override
    public void initAsync(final BarcodeScannerInitListener listener)
    {
        logPrint("initAsync");
        // Stays null unless something fails before the SDK callback; non-null means the init
        // listener is told of failure at the end of this method.
        String err=null;

        mBarcodeScannerInitListener=listener;

        // The barcode manager is delivered asynchronously through onBarcodeManagerCreated().
        if (
                Application.getOSVersion()>=Build.VERSION_CODES.N_MR1
        )
        {
            logPrint("os version >= 25, creating BarcodeManager");
            // Dismissed either below on a synchronous failure or at the end of
            // onBarcodeManagerCreated.
            mBusyHandle=SharedUI.createBusyHandle(false, BusyHandle.BusyIndicatorStyle.BusyIndicatorStyle_TOPBUBBLE,"Initing Scanner");

            try
            {
                BarcodeManager.create(Application.getAppContext(), this);
            }
            catch(BarcodeException e)
            {
                err=e.getLocalizedMessage();
                logPrint("create BarcodeException: " + e.getMessage() + "; errcode: " + e.getErrorCode() + "");
            }
            catch(Exception ex)
            {
                err=ex.getLocalizedMessage();
                logPrint("create Exception: " + ex.getMessage());
            }

            // The observers are registered even when creation threw, so destroy still has matching
            // registrations to remove.
            Notification.addObserver("LnsApplicationPaused", mObserver);
            Notification.addObserver("LnsApplicationResumed", mObserver);
        }
        else
        {
            logPrint("can't init, os version: "+Application.getOSVersion());
            err="BHT requires Android 7.0 or later";
        }

        if (err!=null)
        {
            // Null when the OS check failed, because the busy indicator is only created on the
            // supported path.
            if (mBusyHandle!=null)
                mBusyHandle.dismiss();

            if (mBarcodeScannerInitListener!=null)
                mBarcodeScannerInitListener.onFinished(false, err);
        }
    }

    @Override
    public void destroy()
    {
        logPrint("destroying BarcodeManager");
        // break down all
        if (mBarcodeScanner!=null)
        {
            try
            {
                mBarcodeScanner.destroy();
            }
            catch(BarcodeException e)
            {
                logPrint("destroy BarcodeException happen: " + e.getMessage() + "; errcode: " + e.getErrorCode() + "");
                e.printStackTrace();
            }
            catch(Exception ex)
            {
                logPrint("destroy Exception: " + ex.getMessage());
            }

            // Cleared even if destroy threw, so the failed instance is never reused.
            mBarcodeScanner=null;
        }

        if (mBarcodeManager!=null)
        {
            mBarcodeManager.destroy();
            mBarcodeManager=null;
        }

        Notification.removeObserver("LnsApplicationPaused", mObserver);
        Notification.removeObserver("LnsApplicationResumed", mObserver);

        // The listener gets onShutdown even when no scanner or manager was ever created.
        if (mListener!=null)
            mListener.onShutdown(this);
    }

    @Override
    public boolean startScan()
    {
        if (mBarcodeScanner!=null)
        {
            try
            {
                mBarcodeScanner.pressSoftwareTrigger(true);// pass true for start, false for stop
                return true;
            }
            catch(BarcodeException e)
            {
                logPrint("startScan failed: " + e.getMessage() + "; errorcode: " + e.getErrorCode());
            }
        }
        return false;
    }

    @Override
    public void stopScan()
    {
        if (mBarcodeScanner!=null)
        {
            try
            {
                mBarcodeScanner.pressSoftwareTrigger(false);// pass true for start, false for stop
            }
            catch(BarcodeException e)
            {
                logPrint("stopScan failed: " + e.getMessage() + "; errorcode: " + e.getErrorCode());
            }
        }

        if (mListener!=null)
            mListener.onFinished(this);
    }

    @Override
    public void setDecodeFormats(BarcodeFormat... formats)
    {
        mFormats=formats;
    }

    @Override
    public void setMultipleScan(boolean multipleScan)
    {
        mMultipleScan=multipleScan;
    }

    @Override
    public void onBarcodeManagerCreated(BarcodeManager manager)
    {
        logPrint("onBarcodeManagerCreated");
        mBarcodeManager = manager;

        String err=null;
        try
        {
            List<com.densowave.bhtsdk.barcode.BarcodeScanner> scanners =mBarcodeManager.getBarcodeScanners();
            // With an empty list, mBarcodeScanner stays null and err stays null, so init reports
            // success while startScan will return false.
            if( scanners.size() > 0 ){
                // Use the first scanner instance.
                mBarcodeScanner = scanners.get(0);
                logPrint("get a scanner");

                if (!mPaused)
                {
                    logPrint("add listener");
                    mBarcodeScanner.addDataListener(this);

                    logPrint("claim scanner");
                    claimBarcodeScanner();
                }
            }
        }
        catch(BarcodeException e)
        {
            err=e.getLocalizedMessage();
            logPrint("onBarcodeManagerCreated BarcodeException: " + e.getMessage() + "; errcode: " + e.getErrorCode() + "");
        }
        catch(Exception ex)
        {
            err=ex.getLocalizedMessage();
            logPrint("onBarcodeManagerCreated Exception: " + ex.getMessage());
        }

        // Dismissed on every outcome of this callback, whether or not an exception was caught.
        if (mBusyHandle!=null)
            mBusyHandle.dismiss();

        // Success is simply err being null; any exception from listing, listening or claiming
        // reports false with its localized message.
        if (mBarcodeScannerInitListener!=null)
            mBarcodeScannerInitListener.onFinished(err==null ? true: false, err);
    }

    @Override
    public void onBarcodeDataReceived(final BarcodeDataReceivedEvent event)
    {
        logPrint("onBarcodeDataReceived");
        Iterator<BarcodeDataReceivedEvent.BarcodeData> it=event.getBarcodeData().iterator();
        // only the first barcode of the event is delivered
        if(it.hasNext())
        {
            BarcodeDataReceivedEvent.BarcodeData data=it.next();
            String aimSymbology=data.getSymbologyAim();
            String densoSymbology=data.getSymbologyDenso();
            String resultData=data.getData(); // resultData - 글자 FORMAT
            logPrint("onBarcodeDataReceived, aimSymbology: "+aimSymbology);
            logPrint("onBarcodeDataReceived, densoSymbology: "+densoSymbology);
            logPrint("onBarcodeDataReceived, data: "+resultData);


            resultData.length();
            byte[] rawData = data.getRawData(); // rawData - byte format
            String charset=data.getCharset();
            // The AIM symbology string goes with the result; the result format is always UNKNOWN.
            final BarcodeScanResult result=new BarcodeScanResult(resultData, aimSymbology, BarcodeFormat.UNKNOWN);

            // Listener calls and the single-scan stop run on the main thread, so the listener sees
            // onRead, then onFinished from stopScan, then onShutdown, in that order.
            final Runnable run=new Runnable()
            {
                @Override
                public void run()
                {
                    if (mListener!=null)
                    {
                        logPrint("onBarcodeDataReceived, send result to listener");
                        mListener.onRead(BHTScanner.this, result, "BHT");

                        if (mMultipleScan==false)
                        {
                            logPrint("onBarcodeDataReceived, mMultipleScan is false, stopScan");
                            stopScan();

                            logPrint("onBarcodeDataReceived, shutdown, send data to model");
                            mListener.onShutdown(BHTScanner.this);
                        }
                    }
                    else
                    {
                        logPrint("onBarcodeDataReceived, ERROR!!, no listener specified");
                    }
                }
            };

            Application.runOnMainThread(run, false);
        }
    }
    
    private void claimBarcodeScanner() throws BarcodeException
    {
        if ( mBarcodeScanner != null ) 
        {
            BarcodeScannerSettings settings = mBarcodeScanner.getSettings();
            if (mFormats!=null && mFormats.length>0)
            {
                for(BarcodeFormat format: mFormats)
                {
                    // Several formats map to more than one flag. UPC_A and EAN_13 share one flag,
                    // PDF_417 also turns on MicroPDF417, and DATABAR turns on three GS1 DataBar
                    // variants. Formats without a case are ignored. For example, {QR_CODE, EAN_8}
                    // enables qrCode, ean8 and, below, itf.
                    switch(format)
                    {
                        case I2OF5:
                            settings.decode.symbologies.stf.enabled = true;
                            break;
                        case ITF:
                            settings.decode.symbologies.itf.enabled= true;
                            break;
                        case CODABAR:
                            settings.decode.symbologies.codabar.enabled = true;
                            break;
                        case CODE_39:
                            settings.decode.symbologies.code39.enabled = true;
                            break;
                        case CODE_93:
                            settings.decode.symbologies.code93.enabled = true;
                            break;
                        case CODE_128:
                            settings.decode.symbologies.code128.enabled = true;
                            break;
                        case UPC_A:
                        case EAN_13:
                            settings.decode.symbologies.ean13UpcA.enabled = true;
                            break;
                        case PDF_417:
                            settings.decode.symbologies.pdf417.enabled = true;
                            settings.decode.symbologies.microPdf417.enabled = true;
                            break;
                        case QR_CODE:
                            settings.decode.symbologies.qrCode.enabled = true; // qr 碼
                            break;
                        case EAN_8:
                            settings.decode.symbologies.ean8.enabled = true;
                            break;
                        case UPC_E:
                            settings.decode.symbologies.upcE.enabled = true;
                            break;
                        case DATABAR:
                            settings.decode.symbologies.gs1DataBar.enabled = true; // gs1databar 碼
                            settings.decode.symbologies.gs1DataBarExpanded.enabled = true;
                            settings.decode.symbologies.gs1DataBarLimited.enabled = true;
                            break;
                        case DATA_MATRIX:
                            settings.decode.symbologies.dataMatrix.enabled = true;// DataMatrix 碼
                            break;
                    }
                }
            }
            else
            {
                // Default set used when no formats were requested; it includes symbologies that no
                // BarcodeFormat case maps to, such as MSI, GS1 Composite, Micro QR, SQRC, iQR and
                // MaxiCode.
                settings.decode.symbologies.ean13UpcA.enabled = true;// JAN (EAN-13) / UPC-A
                settings.decode.symbologies.ean8.enabled = true;
                settings.decode.symbologies.upcE.enabled = true;
                settings.decode.symbologies.itf.enabled = true;
                settings.decode.symbologies.stf.enabled= true;
                settings.decode.symbologies.codabar.enabled = true;
                settings.decode.symbologies.code39.enabled=true;
                settings.decode.symbologies.code93.enabled=true;
                settings.decode.symbologies.code128.enabled=true;
                settings.decode.symbologies.msi.enabled = true;
                settings.decode.symbologies.gs1DataBar.enabled = true; // gs1databar 碼
                settings.decode.symbologies.gs1DataBarLimited.enabled = true;
                settings.decode.symbologies.gs1DataBarExpanded.enabled = true;
                settings.decode.symbologies.gs1Composite.enabled = true;
                settings.decode.symbologies.qrCode.enabled = true; // qr 碼
                settings.decode.symbologies.microQr.enabled = true; // MQR 碼
                settings.decode.symbologies.sqrc.enabled = true; // SQRC 碼
                settings.decode.symbologies.iqrCode.enabled = true; // iQR 碼
                settings.decode.symbologies.dataMatrix.enabled = true;// DataMatrix 碼
                settings.decode.symbologies.microPdf417.enabled = true; // MicroPDF417 碼
                settings.decode.symbologies.pdf417.enabled = true; // PDF417 碼
                settings.decode.symbologies.maxiCode.enabled = true;// 二維碼
            }

            // ITF is always enabled
            settings.decode.symbologies.itf.enabled=true;

            // Settings are written before claim, so the claimed scanner starts with this symbology
            // configuration.
            mBarcodeScanner.setSettings(settings);

            mBarcodeScanner.claim();

            // Diagnostic output only, logged after claim returned without throwing.
            logPrint("claim successfull, show parameters");
            logPrint("    getUniqueId: "+ mBarcodeScanner.getUniqueId());
            logPrint("    getPowerOffDelayTime: "+ mBarcodeScanner.getPowerOffDelayTime());
            // getInfo may return null, so the type name and firmware version are logged only when
            // it is present.
            if (mBarcodeScanner.getInfo()!=null)
            {
                logPrint("    scanner name: "+ mBarcodeScanner.getInfo().getType().name());
                logPrint("    scanner firmware version: "+ mBarcodeScanner.getInfo().getVersion());
            }
        }
    }
    
    private void closeScanner() throws BarcodeException
    {
        if (mBarcodeScanner!=null)
        {
            mBarcodeScanner.close();
            mBarcodeScanner.removeDataListener(this);
        }
    }

    private void logPrint(String line)
    {
        // Every log line gets the "BHT - " prefix so this scanner's trace output can be filtered.
        Application.trace("BHT - "+line);
    }

    private class Observer implements NotificationObserver
    {
        @Override
        public void notify(String notificationID, NotificationArgument extra)
        {
            if(notificationID.equals("LnsApplicationPaused"))
            {
                logPrint("receive notification ApplicationPaused");
            }
            else if(notificationID.equals("LnsApplicationResumed"))
            {
                logPrint("receive notification ApplicationResumed");
            }
        }
    }


}
