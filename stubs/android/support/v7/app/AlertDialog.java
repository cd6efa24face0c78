/*
 * Stand-in for appcompat-v7's AlertDialog, which is served only as an aar with its own resources.
 * Its Builder hands on to the platform's android.app.AlertDialog.Builder.
 */
package android.support.v7.app;

import android.content.Context;

public class AlertDialog {
    /**
     * Unlike appcompat's Builder, this one extends the platform Builder, so create() gives the
     * platform dialog.
     */
    public static class Builder extends android.app.AlertDialog.Builder {
        public Builder(final Context pContext, final int pTheme) {
            super(pContext, pTheme);
        }
    }
}
