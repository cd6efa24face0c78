/*
 * Runs the taxi meter screen. A background task loads the fares, and then the user can start and
 * stop a trip; during a trip a GPSService is running, and its broadcasts of distance, speed,
 * accuracy and fare are shown next to a running chronometer. The selected fare type is shared
 * state: the fare picker returns it as an ordinal, it chooses the animations and the starting
 * fare, and it is passed to the service. The start button stays disabled until the fare task
 * finishes, because that task sets up the location manager and the Mixpanel instance that starting
 * a trip uses. Each start also runs a version check, limited to once a day, and a first-run
 * tutorial walks through the controls.
 */
package com.pririnor.taxiapp;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.targets.ViewTarget;
import com.pririnor.taxiapp.Common.Common;
import com.pririnor.taxiapp.Common.LastVersionCheckHelper;
import com.pririnor.taxiapp.Common.TaxiFareTypeEnum;
import com.pririnor.taxiapp.Common.TaxiFares;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TaxiActivity extends FragmentActivity {
    /**
     * Request code for the fare picker; onActivityResult handles only results that carry this
     * code.
     */
    public static final int PICK_TAXI_FARE_REQUEST_CODE = 1;
    /**
     * Preference key of the last version check's date. The key keeps the name it is stored under.
     */
    private static final String LAST_VERSION_CHECK_DATE = "lastDateAdsUpdated";
    /**
     * Preferences file that holds the version check date; the tutorial flag is kept in a separate
     * file.
     */
    private static final String TAXIANDO_SHARED_PREFERENCES = "Taxiando";
    /**
     * Time after a first back press during which a second press leaves the activity.
     */
    private static final int EXIT_DELAY_MILLIS = 2000;
    private LocationManager _LocationManager;
    /**
     * Trip values, set to zero and the first-kilometer fare by loadVariablesDefaults and then
     * overwritten by each GPS broadcast; they are boxed, so they stay null until the fare task or
     * a reset has run.
     */
    private Float _DistanceTraveled;
    private Float _Accuracy;
    private Float _Speed;
    private Float _TaxiFare;
    private ImageButton _buttonStart, _buttonStop;
    private ImageButton _imageButtonConfiguration;
    private TextView _textViewDistance, _textViewSpeed, _textViewFare;
    private Chronometer _chronometer;
    private ImageView _signalBarShadow1, _signalBarShadow2, _signalBarShadow3, _signalBarShadow4;
    private LinearLayout _progressBar;
    private RelativeLayout _speedContainer, _distanceContainer;
    private LinearLayout _signalBarContainer;
    private ImageView _imageViewTaxi;
    private ImageView _imageViewTaxiBackground;
    private Intent _GPSServiceIntent;
    private ImageButton _InformationLink;
    private MixpanelAPI _Mixpanel;
    /**
     * Fare type used for the starting fare, the animations and the service; it changes only
     * through the fare picker result.
     */
    private TaxiFareTypeEnum _taxiFareType = TaxiFareTypeEnum.REGULAR_TAXI;
    /**
     * Set by a first back press and cleared by a delayed runnable.
     */
    private Boolean _DoubleBackToExitPressedOnce = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxi);
        loadUIElements();
        // The fare type is still its field default here, so the regular taxi drawables are loaded.
        assignAnimationDrawables();
        setFonts();
        // Loads the fares, the location manager and the Mixpanel instance once, so returning to
        // the activity mid-trip keeps the trip's counters.
        new GetFares().execute();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start; reviewAppLastVersion itself limits the check to once per calendar
        // day.
        reviewAppLastVersion();
    }


    @Override
    public void onBackPressed() {
        // A second press while the flag is still set exits the normal way.
        if (_DoubleBackToExitPressedOnce) {
            super.onBackPressed();
        } else {
            this._DoubleBackToExitPressedOnce = true;
            Toast.makeText(this, getString(R.string.BACK_MESSAGE),
                    Toast.LENGTH_SHORT).show();
            // The flag clears after EXIT_DELAY_MILLIS, so two presses further apart than that just
            // show the message again.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    _DoubleBackToExitPressedOnce = false;
                }
            }, EXIT_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        // Ends a running trip, so its receiver and service do not outlive the activity.
        if (_GPSServiceIntent != null) {
            stopGPSService();
        }
        // Sends queued analytics events before the activity goes away. Mixpanel exists only once
        // the fares have loaded.
        if (_Mixpanel != null) {
            _Mixpanel.flush();
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == PICK_TAXI_FARE_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                // A missing extra yields -1, which fails the range check below and keeps the
                // current type.
                int fareTypeOrdinal = data.getIntExtra("taxi_fare_type", -1);
                // The bounds check stops an out-of-range ordinal from indexing past the enum's
                // values.
                if (fareTypeOrdinal >= 0
                        && fareTypeOrdinal < TaxiFareTypeEnum.values().length) {
                    this._taxiFareType = TaxiFareTypeEnum.values()[fareTypeOrdinal];
                }
                // Runs for any OK result, even when the type did not change, so the counters,
                // chronometer and fare go back to the starting values of the current type.
                resetLabelValues();
                // Swaps the meter images to match the chosen type.
                assignAnimationDrawables();
            }
        }
    }

    private void assignAnimationDrawables() {
        // Each case pairs a taxi image with a background; the default case repeats the regular
        // taxi pair.
        switch (this._taxiFareType) {
            case REGULAR_TAXI:
                // In every case, if setting the animated resources throws, the catch sets
                // alternative resources for the same taxi instead.
                try {
                    _imageViewTaxi.setImageResource(R.drawable.taxi_animation);
                    _imageViewTaxiBackground.setImageResource(R.drawable.background_animation);
                } catch (Exception e) {
                    _imageViewTaxi.setImageResource(R.drawable.taxi_car001);
                    _imageViewTaxiBackground.setImageResource(R.drawable.taxi_img_0001);
                }
                break;
            case RURAL_AREA_TAXI:
                try {
                    _imageViewTaxi.setImageResource(R.drawable.rural_taxi_animation);
                    _imageViewTaxiBackground.setImageResource(R.drawable.background_rural_animation);
                } catch (Exception e) {
                    _imageViewTaxi.setImageResource(R.drawable.rural_taxi001);
                    _imageViewTaxiBackground.setImageResource(R.drawable.fondo_rural_android001);
                }
                break;
            case HANDICAP_TAXI:
                try {
                    _imageViewTaxi.setImageResource(R.drawable.handicap_taxi_animation);
                    _imageViewTaxiBackground.setImageResource(R.drawable.background_animation);
                } catch (Exception e) {
                    _imageViewTaxi.setImageResource(R.drawable.handicap_taxi001);
                    _imageViewTaxiBackground.setImageResource(R.drawable.taxi_img_0001);
                }
                break;
            case AIRPORT_REGULAR_TAXI:
                try {
                    _imageViewTaxi.setImageResource(R.drawable.airport_regular_taxi_animation);
                    _imageViewTaxiBackground.setImageResource(R.drawable.background_animation);
                } catch (Exception e) {
                    _imageViewTaxi.setImageResource(R.drawable.airport_regular_taxi001);
                    _imageViewTaxiBackground.setImageResource(R.drawable.taxi_img_0001);
                }
                break;
            case AIRPORT_MICROBUS_TAXI:
                try {
                    _imageViewTaxi.setImageResource(R.drawable.airport_microbus_taxi_animation);
                    _imageViewTaxiBackground.setImageResource(R.drawable.background_animation);
                } catch (Exception e) {
                    _imageViewTaxi.setImageResource(R.drawable.airport_microbus_taxi001);
                    _imageViewTaxiBackground.setImageResource(R.drawable.taxi_img_0001);
                }
                break;
            default:
                try {
                    _imageViewTaxi.setImageResource(R.drawable.taxi_animation);
                    _imageViewTaxiBackground.setImageResource(R.drawable.background_animation);
                } catch (Exception e) {
                    _imageViewTaxi.setImageResource(R.drawable.taxi_car001);
                    _imageViewTaxiBackground.setImageResource(R.drawable.taxi_img_0001);
                }

                break;
        }
        // A newly set drawable is left idle; the animation starts only from the start button.
        stopAnimation();
    }

    /**
     * Reads the boxed trip fields, so it must run only after loadVariablesDefaults or a broadcast
     * has set them.
     */
    private void updateTextViewValues() {
        // Distance and speed show two decimals; the fare is rounded by Common.roundFiveMultiple,
        // the same rounding used for the fare reported when a trip stops.
        this._textViewDistance.setText(Common.getTwoDecimalsString(_DistanceTraveled));
        this._textViewSpeed.setText(Common.getTwoDecimalsString(_Speed));
        this._textViewFare.setText(Integer.toString(Common.roundFiveMultiple(_TaxiFare)));
        this.updateAccuracy();
    }

    // A smaller accuracy value means a better fix; each hidden shadow reveals one signal bar.
    private void updateAccuracy() {
        // Zero is both the reset value and the default for a missing broadcast extra, so it is
        // treated like the worst accuracy. Worked example: 15 falls in the 12 to 24 band, which
        // hides shadows one and two and leaves two bars lit; 3 hides all four shadows.
        if (_Accuracy == 0 || _Accuracy >= 30.0) {
            _signalBarShadow1.setVisibility(View.VISIBLE);
            _signalBarShadow2.setVisibility(View.VISIBLE);
            _signalBarShadow3.setVisibility(View.VISIBLE);
            _signalBarShadow4.setVisibility(View.VISIBLE);
        } else if (_Accuracy >= 24.0) {
            _signalBarShadow1.setVisibility(View.INVISIBLE);
            _signalBarShadow2.setVisibility(View.VISIBLE);
            _signalBarShadow3.setVisibility(View.VISIBLE);
            _signalBarShadow4.setVisibility(View.VISIBLE);
        } else if (_Accuracy >= 12.0) {
            _signalBarShadow1.setVisibility(View.INVISIBLE);
            _signalBarShadow2.setVisibility(View.INVISIBLE);
            _signalBarShadow3.setVisibility(View.VISIBLE);
            _signalBarShadow4.setVisibility(View.VISIBLE);
        } else if (_Accuracy >= 5.0) {
            _signalBarShadow1.setVisibility(View.INVISIBLE);
            _signalBarShadow2.setVisibility(View.INVISIBLE);
            _signalBarShadow3.setVisibility(View.INVISIBLE);
            _signalBarShadow4.setVisibility(View.VISIBLE);
        } else {
            _signalBarShadow1.setVisibility(View.INVISIBLE);
            _signalBarShadow2.setVisibility(View.INVISIBLE);
            _signalBarShadow3.setVisibility(View.INVISIBLE);
            _signalBarShadow4.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Binds every view the activity uses; it must run before setFonts and
     * assignAnimationDrawables, which read these fields.
     */
    private void loadUIElements() {
        _signalBarShadow1 = findViewById(R.id.signal_bar_1_shadow);
        _signalBarShadow2 = findViewById(R.id.signal_bar_2_shadow);
        _signalBarShadow3 = findViewById(R.id.signal_bar_3_shadow);
        _signalBarShadow4 = findViewById(R.id.signal_bar_4_shadow);

        _textViewFare = findViewById(R.id.textview_fare);
        // Until the fare task finishes, the label shows the regular taxi fare read directly from
        // TaxiFares, rounded the same way as during a trip.
        Float taxiFare = TaxiFares.getRegularTaxiFare(this);
        this._textViewFare.setText(Integer.toString(Common.roundFiveMultiple(taxiFare)));

        _chronometer = findViewById(R.id.chronometer_time);

        _textViewSpeed = findViewById(R.id.textview_speed);
        _textViewDistance = findViewById(R.id.textview_distance);

        _buttonStart = findViewById(R.id.button_start);
        _buttonStop = findViewById(R.id.button_stop);
        _InformationLink = findViewById(R.id.imageButtonInformationLink);
        _imageButtonConfiguration = findViewById(R.id.imageButtonConfiguration);
        _imageViewTaxi = findViewById(R.id.image_taxi);
        _imageViewTaxiBackground = findViewById(R.id.image_taxi_background);

        _signalBarContainer = findViewById(R.id.signal_bar_container);
        _speedContainer = findViewById(R.id.container_speed);
        _distanceContainer = findViewById(R.id.container_distance);

        _progressBar = findViewById(R.id.progressBar);
        // Leaves the layout's images idle until a trip starts.
        stopAnimation();
        setClickEvents();
    }

    private void setClickEvents() {
        _buttonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A trip starts only when the GPS provider is on; otherwise checkGPSEnabled shows
                // the settings dialog and nothing else changes.
                if (checkGPSEnabled()) {
                    // Counters go back to zero and the starting fare before the service begins
                    // sending updates.
                    resetLabelValues();
                    _buttonStart.setVisibility(View.INVISIBLE);
                    _buttonStop.setVisibility(View.VISIBLE);
                    startAnimation();
                    // Also starts the chronometer from zero and registers for the service's
                    // broadcasts.
                    startGPSService();
                    // Disabling the configuration button locks the fare type for the trip, since
                    // the service received the type at start.
                    _imageButtonConfiguration.setEnabled(false);
                    _imageButtonConfiguration.setImageResource(R.drawable.config_icon_disabled);
                    trackMixPanelButtonStart();
                }
            }
        });

        _buttonStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trip fields are not reset here, so trackMixPanelButtonStop reports the final
                // distance, time and fare still on screen.
                stopGPSService();
                stopAnimation();
                _buttonStart.setVisibility(View.VISIBLE);
                _buttonStop.setVisibility(View.INVISIBLE);
                _imageButtonConfiguration.setEnabled(true);
                _imageButtonConfiguration.setImageResource(R.drawable.config_icon);
                trackMixPanelButtonStop();
            }
        });

        _InformationLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openInformationActivity();
            }
        });

        _imageButtonConfiguration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTaxiFareDialog();
            }
        });
    }

    /**
     * Order matters: the defaults must be loaded before the text views read the fields.
     */
    private void resetLabelValues() {
        loadVariablesDefaults();
        updateTextViewValues();
        resetChronometer();
    }

    /**
     * Offers to open the system location settings; because the dialog is not cancelable, only its
     * buttons close it.
     */
    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.GPS_DISABLED))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.YES), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(getString(R.string.NO), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void setFonts() {
        // The liquid crystal font comes from the asset path stored in a string resource and is
        // applied to each meter value and its label.
        Typeface typeface = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.font_liquid_crystal_path));
        _textViewFare.setTypeface(typeface);
        TextView textViewFareLabel = findViewById(R.id.textview_fare_label);
        textViewFareLabel.setTypeface(typeface);
        _chronometer.setTypeface(typeface);
        _textViewSpeed.setTypeface(typeface);
        TextView textViewSpeedLabel = findViewById(R.id.textview_speed_label);
        textViewSpeedLabel.setTypeface(typeface);
        _textViewDistance.setTypeface(typeface);
        TextView textViewDistanceLabel = findViewById(R.id.textview_distance_label);
        textViewDistanceLabel.setTypeface(typeface);

        Typeface typefaceDefault = Typeface.createFromAsset(getAssets(),
                getResources().getString(R.string.helvetica_neue_path));
        TextView titleBar = findViewById(R.id.title_bar);
        titleBar.setTypeface(typefaceDefault);
    }

    /**
     * Leaves the chronometer stopped with its base at the current time, so it shows zero until
     * startGPSService sets a new base and starts it.
     */
    private void resetChronometer() {
        _chronometer.stop();
        _chronometer.start();
        _chronometer.stop();
        _chronometer.setBase(SystemClock.elapsedRealtime());
    }

    private void showTutorial() {
        // The flag in this separate preferences file limits the tutorial to the first time it is
        // shown.
        SharedPreferences sharedPreferences = getSharedPreferences("Taxiando - Preferences",
                Context.MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("Tutorial already shown", false)) {
            // Each step's button handler hides that step and inserts the next one, so the steps
            // run in a fixed order: start, stop, fare, time, speed, distance, signal,
            // configuration, information.
            final ShowcaseView showcaseViewButtonStart = showTutorialStep(_buttonStart,
                    getString(R.string.walkthrought_start_button_title),
                    getString(R.string.walkthrought_start_button_detail));
            // The real start button is disabled while its step is shown, so a tap there cannot
            // begin a trip.
            this._buttonStart.setEnabled(false);
            showcaseViewButtonStart.overrideButtonClick(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showcaseViewButtonStart.hide();
                    // For the next step the stop button is shown but disabled, while the start
                    // button is enabled again but hidden.
                    _buttonStart.setVisibility(View.INVISIBLE);
                    _buttonStop.setVisibility(View.VISIBLE);
                    _buttonStart.setEnabled(true);
                    _buttonStop.setEnabled(false);
                    final ShowcaseView showcaseViewButtonStop = showTutorialStep(_buttonStop,
                            getString(R.string.walkthrought_stop_button_title),
                            getString(R.string.walkthrought_stop_button_detail));
                    showcaseViewButtonStop.overrideButtonClick(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showcaseViewButtonStop.hide();
                            // Restores the normal idle layout: stop enabled but hidden, start
                            // visible.
                            _buttonStop.setEnabled(true);
                            _buttonStart.setVisibility(View.VISIBLE);
                            _buttonStop.setVisibility(View.INVISIBLE);
                            final ShowcaseView showcaseViewTextViewFare = showTutorialStep(_textViewFare,
                                    getString(R.string.walkthrought_fare_title),
                                    getString(R.string.walkthrought_fare_detail));
                            showcaseViewTextViewFare.overrideButtonClick(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showcaseViewTextViewFare.hide();
                                    final ShowcaseView showcaseViewChronometer = showTutorialStep(_chronometer,
                                            getString(R.string.walkthrought_time_title),
                                            getString(R.string.walkthrought_time_detail));
                                    showcaseViewChronometer.overrideButtonClick(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showcaseViewChronometer.hide();
                                            final ShowcaseView showcaseViewTextViewSpeed = showTutorialStep(_speedContainer,
                                                    getString(R.string.walkthrought_speed_title),
                                                    getString(R.string.walkthrought_speed_detail));
                                            showcaseViewTextViewSpeed.overrideButtonClick(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    showcaseViewTextViewSpeed.hide();
                                                    final ShowcaseView showcaseViewTextViewDistance = showTutorialStep(_distanceContainer,
                                                            getString(R.string.walkthrought_distance_title),
                                                            getString(R.string.walkthrought_distance_detail));
                                                    showcaseViewTextViewDistance.overrideButtonClick(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            showcaseViewTextViewDistance.hide();
                                                            final ShowcaseView showcaseViewSignalContainer = showTutorialStep(_signalBarContainer,
                                                                    getString(R.string.walkthrought_signal_title),
                                                                    getString(R.string.walkthrought_signal_detail));
                                                            showcaseViewSignalContainer.overrideButtonClick(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    showcaseViewSignalContainer.hide();
                                                                    // Configuration is disabled while it is highlighted
                                                                    // and re-enabled when its step is dismissed.
                                                                    _imageButtonConfiguration.setEnabled(false);
                                                                    final ShowcaseView showcaseViewConfigurationButton = showTutorialStep(_imageButtonConfiguration,
                                                                            getString(R.string.walkthrought_configuration_title),
                                                                            getString(R.string.walkthrought_configuration_detail));
                                                                    showcaseViewConfigurationButton.overrideButtonClick(new View.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(View v) {
                                                                            _imageButtonConfiguration.setEnabled(true);
                                                                            showcaseViewConfigurationButton.hide();
                                                                            final ShowcaseView showcaseViewInformationButton = showTutorialStep(_InformationLink,
                                                                                    getString(R.string.walkthrought_info_title),
                                                                                    getString(R.string.walkthrought_info_detail));
                                                                            showcaseViewInformationButton.overrideButtonClick(new View.OnClickListener() {
                                                                                @Override
                                                                                public void onClick(View v) {
                                                                                    showcaseViewInformationButton.hide();
                                                                                }
                                                                            });
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            });
                        }
                    });
                }
            });
            // The flag is written right after the first step appears, not when the last one
            // closes, so leaving midway does not show the tutorial again.
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putBoolean("Tutorial already shown", true);
            editor.commit();
        }
    }

    private ShowcaseView showTutorialStep(final View pTarget, final String pTitle, final String pDetail) {
        // Inserts the step straight away and returns it, so the caller can replace its button
        // handler with the one that shows the next step.
        ViewTarget viewTarget = new ViewTarget(pTarget);
        ShowcaseView.ConfigOptions config = new ShowcaseView.ConfigOptions();
        config.shotType = ShowcaseView.TYPE_ONE_SHOT;
        return ShowcaseView.insertShowcaseView(viewTarget, this, pTitle, pDetail, config);
    }

    private void startAnimation() {
        // A running animation is stopped first so that start() takes effect again. If a drawable
        // is not an AnimationDrawable the cast throws and the empty catch leaves the images as
        // they are; a failed cast on the taxi image also skips the background.
        try {
            AnimationDrawable taxi_animation = (AnimationDrawable) _imageViewTaxi.getDrawable();
            if (taxi_animation != null) {
                if (taxi_animation.isRunning()) {
                    taxi_animation.stop();
                }
                taxi_animation.start();
            }
            AnimationDrawable background_animation = (AnimationDrawable) _imageViewTaxiBackground.getDrawable();
            if (background_animation != null) {
                if (background_animation.isRunning()) {
                    background_animation.stop();
                }
                background_animation.start();
            }
        } catch (Exception e) {

        }
    }

    private void stopAnimation() {
        // Same casts and catch as startAnimation; only animations that are running are stopped.
        try {
            AnimationDrawable taxi_animation = (AnimationDrawable) _imageViewTaxi.getDrawable();
            if (taxi_animation != null) {
                if (taxi_animation.isRunning()) {
                    taxi_animation.stop();
                }
            }
            AnimationDrawable background_animation = (AnimationDrawable) _imageViewTaxiBackground.getDrawable();
            if (background_animation != null) {
                if (background_animation.isRunning()) {
                    background_animation.stop();
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * pInformation must hold at least four strings: title, message, positive button label and
     * negative button label, in that order, as ReviewAppLastVersionTask passes them on from
     * LastVersionCheckHelper.
     */
    public void showUpdateAppAlert(String[] pInformation) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.ThemeDialogUpdateApp);
        builder.setTitle(pInformation[0]);
        builder.setMessage(pInformation[1])
                .setPositiveButton(pInformation[2], new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Opens this app's store listing through the market URI scheme, using the
                        // running package name.
                        intent.setData(Uri.parse("market://details?id=" + getPackageName()));
                        startActivity(intent);
                    }
                })
                .setNegativeButton(pInformation[3], null);
        builder.show();
    }

    private void trackMixPanelButtonStart() {
        JSONObject properties = new JSONObject();
        try {
            // Email is the account returned by Common.getPrincipalAccount for this context.
            properties.put("Email", Common.getPrincipalAccount(getBaseContext()));
            properties.put("Fare Type", _taxiFareType.getLabel());
        } catch (JSONException exception) {
        }
        // The event is sent even if adding a property failed, carrying whatever properties were
        // added.
        _Mixpanel.track("Start Taxi trip", properties);
    }

    private void trackMixPanelButtonStop() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Email", Common.getPrincipalAccount(getBaseContext()));
            // Time is the chronometer's displayed text, and Fare is rounded exactly as the meter
            // shows it.
            properties.put("Distance", Common.getDecimalWithFormat(_DistanceTraveled));
            properties.put("Time", _chronometer.getText());
            properties.put("Fare", Integer.toString(Common.roundFiveMultiple(_TaxiFare)));
            properties.put("Fare Type", _taxiFareType.getLabel());
            // Tracking sits inside the try, so if a property cannot be added this event is not
            // sent.
            _Mixpanel.track("Stop Taxi trip", properties);
        } catch (JSONException exception) {
        }
    }

    private void trackMixPanelButtonGoToInformation() {
        JSONObject properties = new JSONObject();
        try {
            properties.put("Email", Common.getPrincipalAccount(getBaseContext()));
            // As in the stop event, the event is sent only if the property was added.
            _Mixpanel.track("Go To Information Screen", properties);
        } catch (JSONException exception) {
        }
    }

    private void loadExtraTools() {
        // Called when the fare task completes, so _Mixpanel is null until then, which onDestroy
        // checks.
        _Mixpanel = Common.getMixpanelInstance(this.getApplicationContext());
    }

    //region GPSServices
    private void stopGPSService() {
        // Unregisters the same receiver that startGPSService registered. Stop is only reachable
        // after a successful start: the stop button becomes visible only then, and onDestroy
        // calls it only while the service intent is set.
        unregisterReceiver(broadcastReceiver);
        stopService(_GPSServiceIntent);
        // Clearing the intent tells onDestroy that no trip is running.
        _GPSServiceIntent = null;
        // Freezes the trip time on screen.
        _chronometer.stop();
    }

    private void startGPSService() {
        // The fare type goes to the service as an ordinal, the same encoding the fare picker uses.
        _GPSServiceIntent = new Intent(this, GPSService.class);
        _GPSServiceIntent.putExtra("taxi_fare_type", _taxiFareType.ordinal());
        startService(_GPSServiceIntent);
        // Receives the service's broadcasts on this action; stopGPSService unregisters the same
        // receiver object.
        registerReceiver(broadcastReceiver, new IntentFilter("com.pririnor.taxiapp.gpsdata"));
        // Setting the base to the current time makes the chronometer count this trip from zero.
        _chronometer.setBase(SystemClock.elapsedRealtime());
        _chronometer.start();
    }

    private void getLocationManager() {
        // Set only when the fare task completes; checkGPSEnabled depends on it, which works
        // because the start button stays disabled until then.
        _LocationManager = (LocationManager)
                this.getSystemService(Context.LOCATION_SERVICE);
    }

    private void loadVariablesDefaults() {
        // Called on the fare task's background thread at creation, and on the main thread from
        // resetLabelValues.
        TaxiFares taxiFares = TaxiFares.getInstance(this);
        _DistanceTraveled = 0.0f;
        _Speed = 0.0f;
        _Accuracy = 0.0f;
        // A trip's fare starts at the first-kilometer fare of the selected type; the default
        // branch uses the sedan fare, matching REGULAR_TAXI.
        switch (this._taxiFareType) {
            case REGULAR_TAXI:
                _TaxiFare = taxiFares._SedanTaxiFirstKilometer.floatValue();
                break;
            case RURAL_AREA_TAXI:
                _TaxiFare = taxiFares._RuralAreaTaxiFirstKilometer.floatValue();
                break;
            case HANDICAP_TAXI:
                _TaxiFare = taxiFares._HandicapTaxiFirstKilometer.floatValue();
                break;
            case AIRPORT_REGULAR_TAXI:
                _TaxiFare = taxiFares._AirportSedanTaxiFirstKilometer.floatValue();
                break;
            case AIRPORT_MICROBUS_TAXI:
                _TaxiFare = taxiFares._AirportMicrobusTaxiFirstKilometer.floatValue();
                break;
            default:
                _TaxiFare = taxiFares._SedanTaxiFirstKilometer.floatValue();
                break;
        }
    }

    private boolean checkGPSEnabled() {
        // Only the GPS provider is checked; other location providers do not count.
        if (!_LocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
            return false;
        }
        return true;
    }

    private void openInformationActivity() {
        // The analytics event is recorded before the information screen opens.
        trackMixPanelButtonGoToInformation();
        Intent openInformation = new Intent(this, InformationActivity.class);
        startActivity(openInformation);
    }

    private void updateVariables(final Intent intent) {
        // Each extra defaults to 0 when missing, which the accuracy display treats as no fix; the
        // values are used as sent, with no calculation here.
        _DistanceTraveled = intent.getFloatExtra("distance", 0.0f);
        _Accuracy = intent.getFloatExtra("accuracy", 0.0f);
        _Speed = intent.getFloatExtra("speed", 0.0f);
        _TaxiFare = intent.getFloatExtra("fare", 0.0f);
        updateTextViewValues();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Registered without a handler, so it runs on the main thread and can update views
        // directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            updateVariables(intent);
        }
    };

    //endregion

    //region ASYNCTASKS

    private class GetFares extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            // Shows the progress overlay and blocks trip starts until loading finishes.
            _progressBar.setVisibility(View.VISIBLE);
            _buttonStart.setEnabled(false);
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Reads the fares off the main thread; the result is always true and onPostExecute
            // ignores it.
            loadVariablesDefaults();
            return true;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // The location manager, tutorial and Mixpanel are set up only after the fares load,
            // and the start button is enabled last, so a trip cannot start before these exist.
            getLocationManager();
            showTutorial();
            loadExtraTools();
            // Replaces the regular fare shown by loadUIElements with the first-kilometer fare
            // loaded for the current type.
            _textViewFare.setText(Integer.toString(Common.roundFiveMultiple(_TaxiFare)));
            _progressBar.setVisibility(View.INVISIBLE);
            _buttonStart.setEnabled(true);
        }
    }

    //endregion

    //region show fares

    private void showTaxiFareDialog() {
        Intent openTaxiFareActivity = new Intent(this, DialogTaxiFareActivity.class);
        // Passes the current type as an ordinal; the choice comes back through onActivityResult
        // under PICK_TAXI_FARE_REQUEST_CODE.
        openTaxiFareActivity.putExtra("taxi_fare_type", _taxiFareType.ordinal());
        startActivityForResult(openTaxiFareActivity, PICK_TAXI_FARE_REQUEST_CODE);
    }

    //endregion

    //region Check app version information
    private void reviewAppLastVersion() {
        SharedPreferences prefs = this.getSharedPreferences(TAXIANDO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        // When nothing is stored, the default is a fixed past time, so the first run always
        // checks.
        long savedMillis = prefs.getLong(LAST_VERSION_CHECK_DATE, new Date(0, 0, 1).getTime());
        // Checks at most once per calendar day by testing whether the stored time falls on today.
        if (!DateUtils.isToday(savedMillis)) {
            // The date is saved before the check runs, so a failed check is not retried until the
            // next day.
            this.setLastVersionCheckDate(new Date());
            PackageInfo pInfo = null;
            try {
                pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            // Package name and version code go to the background task as strings.
            new ReviewAppLastVersionTask().execute(this.getPackageName(), "" + pInfo.versionCode);
        }
    }

    public void setLastVersionCheckDate(final Date pDate) {
        SharedPreferences prefs = this.getSharedPreferences(TAXIANDO_SHARED_PREFERENCES, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stored as epoch milliseconds under the key above; apply writes it without blocking.
        editor.putLong(LAST_VERSION_CHECK_DATE, pDate.getTime());
        editor.apply();
    }

    class ReviewAppLastVersionTask extends AsyncTask<String, Void, Boolean> {
        /**
         * Written on the background thread and read in onPostExecute on the main thread.
         */
        String[] mAppInformation;

        @Override
        protected Boolean doInBackground(String... params) {
            mAppInformation = LastVersionCheckHelper.verifyAppNeedToUpdate(params[0], params[1]);
            // An empty array means no update is needed, so no alert is shown.
            if (mAppInformation.length == 0) {
                return false;
            } else {
                return true;
            }
        }

        @Override
        protected void onPostExecute(final Boolean value) {
            if (value) {
                showUpdateAppAlert(mAppInformation);
            }
        }
    }

    //endregion
}
