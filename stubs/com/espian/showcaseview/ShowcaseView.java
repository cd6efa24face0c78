/*
 * Stand-in for the showcase library's ShowcaseView, which was never published to a registry.
 * insertShowcaseView puts an overlay on the activity's window that dims the screen, rings the
 * target view and shows a title, a detail and an OK button; OK hides it unless
 * overrideButtonClick replaced that. With TYPE_ONE_SHOT a step already shown for the same target
 * is not shown again.
 */
package com.espian.showcaseview;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.espian.showcaseview.targets.ViewTarget;

public class ShowcaseView extends LinearLayout {
    public static final int TYPE_ONE_SHOT = 1;
    private static final String SHOWN_PREFERENCES = "showcase_internal";
    private final View _Target;
    private final Button _Button;
    private final Paint _RingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public static class ConfigOptions {
        public int shotType;
    }

    private ShowcaseView(final Activity pActivity, final View pTarget, final String pTitle, final String pDetail) {
        super(pActivity);
        _Target = pTarget;
        setOrientation(VERTICAL);
        setGravity(Gravity.BOTTOM);
        setPadding(24, 24, 24, 24);
        setBackgroundColor(0xB0000000);
        setWillNotDraw(false);
        // Takes the taps meant for the screen below while the step shows.
        setClickable(true);
        _RingPaint.setStyle(Paint.Style.STROKE);
        _RingPaint.setStrokeWidth(6);
        _RingPaint.setColor(Color.YELLOW);
        addText(pTitle, 22);
        addText(pDetail, 16);
        _Button = new Button(pActivity);
        _Button.setText(android.R.string.ok);
        _Button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                hide();
            }
        });
        addView(_Button);
    }

    public static ShowcaseView insertShowcaseView(final ViewTarget pTarget, final Activity pActivity,
                                                  final String pTitle, final String pDetail,
                                                  final ConfigOptions pOptions) {
        ShowcaseView showcaseView = new ShowcaseView(pActivity, pTarget.getView(), pTitle, pDetail);
        SharedPreferences shown = pActivity.getSharedPreferences(SHOWN_PREFERENCES, Context.MODE_PRIVATE);
        String key = "shown_" + pTarget.getView().getId();
        if (pOptions.shotType == TYPE_ONE_SHOT) {
            if (shown.getBoolean(key, false)) {
                return showcaseView;
            }
            shown.edit().putBoolean(key, true).apply();
        }
        ((ViewGroup) pActivity.getWindow().getDecorView()).addView(showcaseView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return showcaseView;
    }

    public void overrideButtonClick(final OnClickListener pListener) {
        _Button.setOnClickListener(pListener);
    }

    public void hide() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
    }

    private void addText(final String pText, final int pSizeSp) {
        TextView textView = new TextView(getContext());
        textView.setText(pText);
        textView.setTextSize(pSizeSp);
        textView.setTextColor(Color.WHITE);
        addView(textView);
    }

    @Override
    protected void onDraw(final Canvas pCanvas) {
        // Rings the target's place; both locations are in window coordinates.
        int[] target = new int[2];
        int[] self = new int[2];
        _Target.getLocationInWindow(target);
        getLocationInWindow(self);
        pCanvas.drawCircle(target[0] - self[0] + _Target.getWidth() / 2f,
                target[1] - self[1] + _Target.getHeight() / 2f,
                Math.max(_Target.getWidth(), _Target.getHeight()) / 2f + 8, _RingPaint);
    }
}
