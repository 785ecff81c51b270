package de.solvaro.nfcprofiles;

import org.robolectric.annotation.Implements;

/** Empty shadow: lets the real connect() and close() talk to the stand-in tag's service. */
@Implements(className = "android.nfc.tech.BasicTagTechnology")
public class RealTagTechnology {
}
