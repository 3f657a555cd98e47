package com.cysavio.camara.famalicao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsTheTagPluginWhoseInitStartsForegroundDispatch() throws Exception {
        App app = new App();

        App.Message init = app.await(app.exec("init", "[]"));

        assertTrue(init.success);
        assertEquals(1, init.status);
        assertSame(app.activity, shadowOf(NfcAdapter.getDefaultAdapter(app.activity)).getEnabledActivity());
        assertEquals(2, shadowOf(NfcAdapter.getDefaultAdapter(app.activity)).getFilters().length);
        assertFalse(app.channel("log").isEmpty());
        assertTrue(app.messages("Tag1").get(0).keep);
    }
}
