package com.cysavio.androidnfchelper;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.util.Log;

public class PrimumHostApduService extends HostApduService
{
    /**
     * Last response byte 0x6F 0x00 from ISO-DEP protocol. This is sent whenever an internal error occurs
     * for which no information is relayed back to the peer
     */
    private static final byte[] apduResponseInternalError = new byte [] {0x6F, 0x00};
    private static final String TAG = "PrimumHCE";


    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.i (PrimumHostApduService.TAG, "SERVICE HAS STARTED");
    }

    @Override
    public byte[] processCommandApdu (byte[] commandApdu, Bundle extras)
    {
        byte [] rcApdu = nativeApduCommandExecute (PrimumHCE.getCardSNBytes(), commandApdu,commandApdu.length);

        if (rcApdu == null)
        {
            // the native code returned no response
            return apduResponseInternalError;
        }

        return rcApdu;
    }

    @Override
    public void onDeactivated(int reason)
    {
        Log.i(PrimumHostApduService.TAG, "HCE DEACTIVATED");
    }


    private native byte[] nativeApduCommandExecute (byte[] cardSerialNumber, byte[] commandApdu, int bytesReceived);

    /**
     * Also loaded by AndroidNFCHelper. A second load of the same library in the same class loader
     * does nothing, so either class can be used first.
     */
    static
    {
        System.loadLibrary("native-nfc");
    }
}
