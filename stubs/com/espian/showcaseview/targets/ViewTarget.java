/*
 * Stand-in for the showcase library's ViewTarget, which was never published to a registry: the
 * view that a showcase step points at.
 */
package com.espian.showcaseview.targets;

import android.view.View;

public class ViewTarget {
    private final View _View;

    public ViewTarget(final View pView) {
        _View = pView;
    }

    public View getView() {
        return _View;
    }
}
