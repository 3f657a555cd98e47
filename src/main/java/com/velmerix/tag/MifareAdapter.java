package com.velmerix.tag;

import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.tech.TagTechnology;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This MifareAdapter implements a proxy to the MifareUltralight class.
 * See https://developer.android.com/reference/android/nfc/tech/MifareUltralight
 */
public class MifareAdapter {
    protected static final String TAG = "MifareAdapter";
    /**
     * the private tech class that we hope we have a hold on.
     */
    protected Class<?> tagTechnologyClass;
    /**
     * the private technology instance to use.
     */
    protected TagTechnology tagTechnology = null;
    /**
     * saved intent
     */
    protected Intent savedIntent = null;

    public MifareAdapter(Intent intent) {
        this.savedIntent = intent;

        try {

            this.tagTechnologyClass = Class.forName("android.nfc.tech.MifareUltralight");

            Method tagTechnologyGetMethod = this.tagTechnologyClass.getMethod("get",android.nfc.Tag.class);
            // A missing tag or a non-Ultralight tag leaves tagTechnology null; the failure is only
            // logged.
            android.nfc.Tag tag = this.savedIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            this.tagTechnology = (TagTechnology) tagTechnologyGetMethod.invoke(null,tag) ;


            Logger.e(TAG, "tech get", this.tagTechnology,tag);

        } catch (Exception e) {
            Logger.e(TAG, "tech fail", Logger.toString(e));
        }

    }

    /**
     * Connects, queries the type and closes to test that the tag is still reachable. Without a
     * saved intent or an Ultralight tag it answers false.
     */
    public boolean check() {

        if (this.savedIntent == null || this.tagTechnology == null) {

            Logger.e(TAG, "connect fail");
            return false;
        }
        try {
            this.tagTechnology.connect();
            this.execute("getType");

            // Skipped when connect or getType throws, leaving the connection open.
            this.tagTechnology.close();

        } catch (IOException e) {

            Logger.e(TAG, "connect fail", Logger.toString(e));
            return false;
        }
        return true;
    }

    public void execute(String mt) throws IOException {
        try {
            Method method = this.tagTechnologyClass.getMethod(mt);
            Object object = method.invoke(this.tagTechnology);
            Logger.e(TAG, "response execute::",object);

        }catch(NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException e){
            Logger.e(TAG, "error on execute", Logger.toString(e));
        }catch(InvocationTargetException e){
            String err = e.getTargetException().getMessage();
            Logger.e(TAG, "error on execute", err);
        }

    }


}
