/*
 * Extends AndroidNFCHelper to log its built JSON and to read tag serials as hex. getTag(intent)
 * reads the tag from EXTRA_TAG and formats its id bytes in reverse order, giving "" when no tag is
 * present. getTag() and toString instead return the superclass's getHexSN.
 */
package com.velmerix.tag;

import android.content.Intent;
import android.nfc.NfcAdapter;

import com.cysavio.androidnfchelper.AndroidNFCHelper;

public class NFCHelper extends AndroidNFCHelper {
    protected static final String TAG = "NFCHelper";

    @Override
    public String buildJsonString(){
        String json = super.buildJsonString();
        Logger.e(TAG, "JSON:"+json);
        return json;
    }

    public String getTag(Intent intent){


        // A missing extra gives null, which leaves data as "".
        android.nfc.Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

        String data = "";

        if(tag != null){

            data = getHexSerial(tag.getId()); // SN
        }

        return data;
    }

    public String getTag(){
        return super.getHexSN();
    }

    // Hex serial with the id bytes in reverse order
    private String getHexSerial(byte[] bytes){
        String data ="";
        // Bytes are read last to first in uppercase pairs, e.g. {0x04,0xA1} gives "A104".
        for (int i=bytes.length-1;i>=0;i--) {
            data += (String.format("%02X", bytes[i]));
        }
        return data;
    }

    public String toString(){return this.getTag();}
}
