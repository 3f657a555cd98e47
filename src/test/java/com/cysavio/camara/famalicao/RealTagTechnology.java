package com.cysavio.camara.famalicao;

import org.robolectric.annotation.Implements;

/** Replaces Robolectric's tag technology shadow, so that tags talk to their INfcTag service. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
