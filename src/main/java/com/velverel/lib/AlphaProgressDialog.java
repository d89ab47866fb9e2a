package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;

/** The spinner the plugins show while they wait for a server. */
public class AlphaProgressDialog extends ProgressDialog {

    public AlphaProgressDialog(Context context) {
        super(context);
    }
}
