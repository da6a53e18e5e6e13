/*
 * Mutable holder for an enable flag, false by default, and a charset, UTF-8 by default; the
 * setters are public, the getters package-private.
 */
package A.A.A.properties;

import java.nio.charset.Charset;

import app.util.Marker;

/**
 * Options to control how text data is encoded.
 */
@Deprecated 
@Marker
public class EncodingOptions {

    private boolean enabled;
    private Charset charset = Charset.forName("UTF-8");

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    boolean getEnabled() {
        return enabled;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    Charset getCharset() {
        return charset;
    }
}
