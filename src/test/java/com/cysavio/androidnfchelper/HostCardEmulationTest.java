package com.cysavio.androidnfchelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.nfc.cardemulation.HostApduService;

import com.cysavio.stubs.EmulatedUltralight;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HostCardEmulationTest {
    private static byte[] hex(String hex) {
        return EmulatedUltralight.hexToBytes(hex);
    }

    @Test
    public void theDeclaredServiceAnswersSelectAndGetUidForTheSerialSet() {
        List<ResolveInfo> declared = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(
                new Intent(HostApduService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(PrimumHostApduService.class.getName(), declared.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NFC_SERVICE", declared.get(0).serviceInfo.permission);
        assertNotEquals(0, declared.get(0).serviceInfo.metaData.getInt(HostApduService.SERVICE_META_DATA));
        HostApduService service = Robolectric.buildService(PrimumHostApduService.class).create().get();

        assertEquals(PrimumHCE.CARD_ERROR_SUCCESS, PrimumHCE.setCardSN("66554433221104"));
        assertArrayEquals(hex("9000"), service.processCommandApdu(hex("00A4040007F0434D464E4643"), null));
        assertArrayEquals(hex("041122334455669000"), service.processCommandApdu(hex("FFCA000000"), null));

        assertEquals(PrimumHCE.CARD_ERROR_SUCCESS, PrimumHCE.setCardSN(hex("04A1B2C3D4E5F6")));
        assertArrayEquals(hex("04A1B2C3D4E5F69000"), service.processCommandApdu(hex("FFCA0000"), null));
        assertArrayEquals(hex("6D00"), service.processCommandApdu(hex("00B0000010"), null));
        assertArrayEquals(hex("6F00"), service.processCommandApdu(hex("FFCA"), null));
    }

    @Test
    public void setCardSNRules() {
        assertEquals(PrimumHCE.CARD_ERROR_SUCCESS, PrimumHCE.setCardSN(hex("04010203040506")));
        assertEquals("06050403020104", PrimumHCE.getCardSNHexString());

        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SN_SIZE, PrimumHCE.setCardSN(hex("040102030405")));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SN_SIZE, PrimumHCE.setCardSN("0605040302010400"));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SERIAL_NUMBER, PrimumHCE.setCardSN(hex("05010203040506")));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SERIAL_NUMBER, PrimumHCE.setCardSN("06050403020105"));
        assertEquals(PrimumHCE.CARD_ERROR_INVALID_SERIAL_NUMBER, PrimumHCE.setCardSN("0605040302ZZ04"));
        assertEquals("06050403020104", PrimumHCE.getCardSNHexString());
    }
}
