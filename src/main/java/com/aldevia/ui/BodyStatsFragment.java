/*
 * Shows one body-stats record as a scrolling list: a header with up to three photo thumbnails,
 * weight, fat percentage, date, cycle link and rating button, one row per measurement, and a
 * footer with the record's note. onCreate takes the record URI from the fragment arguments,
 * onViewCreated captures the header and footer views, and onResume registers one content observer
 * on four provider URIs and calls recreateUI. recreateUI queries the record asynchronously, fills
 * the captured views and hands a fresh Measurement list to the adapter. When the arguments carry a
 * control body-stats id, the same pass loads that second record synchronously and shows
 * differences against it. onPause unregisters the observer, so provider changes only reach the
 * screen while the fragment is resumed.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract.BodyStats;
import com.aldevia.provider.TrainerContract.Measurements;
import com.aldevia.provider.TrainerContract.Measures;
import com.aldevia.provider.TrainerContract.TrainingPrograms;
import com.aldevia.provider.TrainerContract.TrainingSets;
import com.aldevia.provider.TrainerContract.Units;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.UIUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BodyStatsFragment extends ListFragment {

    /**
     * Preference key. Once it is stored as true, onResume no longer opens the help dialog on its
     * own; the menu can still open it.
     */
    private static final String BODY_STATS_SHOWN = "BODY_STATS_SHOWN";

    /**
     * Data URI of the record on screen, read from the argument intent in onCreate. When it is
     * null, neither the options menu nor the adapter is set up, so the list shows only its header
     * and footers.
     */
    private Uri mBodyStatsUri;

    /**
     * Created only when a record URI exists; recreateUI checks it for null before passing results.
     */
    private MeasurementsAdapter mMeasurementsAdapter;

    /**
     * Image URIs parsed from the record's comma-separated images column on each query pass.
     * showImageDetails joins them again, so the detail screen receives every image, not only the
     * three thumbnails.
     */
    private List<String> mImages = new ArrayList<String>();
    private ImageView mImageView1, mImageView2, mImageView3;
    private View mMoreImagesView;
    private TextView mInfoTextView;
    private TextView mWeightTitleView;
    private TextView mWeightTextView;
    private TextView mWeightDiffTextView;
    private TextView mFatTextView;
    private TextView mFatDiffTextView;
    private TextView mStatsDateView;
    private View mImagesContainer;
    private View mColorIndicatorView;
    private View mTopColorIndicatorView;
    private View mCycleView;
    private ImageView mRateButton;

    /**
     * True when weights are read from the imperial column and labelled in lbs. It is refreshed
     * from the account settings at the start of every recreateUI, so a units change shows on the
     * next rebuild.
     */
    private Boolean mImperialMeasurements = false;

    /**
     * One observer serves all four registrations made in onResume, so a change under any of those
     * URIs rebuilds the whole screen. The Handler binds to the looper of the thread that
     * constructs the fragment, and onChange is delivered there.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Skips the rebuild while the fragment is detached, because recreateUI needs the
            // activity for the resolver, the settings and the resources.
            if (getActivity() != null)
                recreateUI();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments are turned back into an intent so the data URI and extras can be read as
        // an activity would read its own intent.
        final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mBodyStatsUri = intent.getData();
        if (mBodyStatsUri != null) {
            setHasOptionsMenu(true);
            mMeasurementsAdapter = new MeasurementsAdapter(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent view; the list gets its header and footers later in
        // onViewCreated.
        return inflater.inflate(R.layout.fragment_body_stats, null, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Header and footers are added before setListAdapter at the end of this method; on older
        // ListView versions, adding a header after the adapter is set throws an exception.
        final ListView lv = getListView();
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.body_stats_header, null);
        mImageView1 = (ImageView) headerView.findViewById(R.id.image_view1);
        mImageView2 = (ImageView) headerView.findViewById(R.id.image_view2);
        mImageView3 = (ImageView) headerView.findViewById(R.id.image_view3);
        mMoreImagesView = headerView.findViewById(R.id.more_images_view);
        // The footer holds only the note text view; every other stat view lives in the header
        // inflated above.
        View footerView = getActivity().getLayoutInflater().inflate(R.layout.body_stats_details_footer, null);
        mInfoTextView = (TextView) footerView.findViewById(R.id.body_stats_info);
        mWeightTitleView = (TextView) headerView.findViewById(R.id.weight_title);
        mStatsDateView = (TextView) headerView.findViewById(R.id.stats_date);
        mWeightTextView = (TextView) headerView.findViewById(R.id.weight);
        mWeightDiffTextView = (TextView) headerView.findViewById(R.id.weight_diff);
        mFatTextView = (TextView) headerView.findViewById(R.id.fat);
        mFatDiffTextView = (TextView) headerView.findViewById(R.id.fat_diff);
        mColorIndicatorView = headerView.findViewById(R.id.weight_color_indicator);
        mTopColorIndicatorView = headerView.findViewById(R.id.fat_indicator);
        mImagesContainer = headerView.findViewById(R.id.images_container);
        mCycleView = headerView.findViewById(R.id.cycle);
        mRateButton = (ImageView) headerView.findViewById(R.id.actionbar_rate_button);

        lv.setFooterDividersEnabled(false);
        lv.addHeaderView(headerView);
        lv.addFooterView(footerView);
        // Empty footer row after the note that adds 100 dp of blank space at the end of the list.
        View stubHF = new View(getActivity());
        final float scale = getActivity().getResources().getDisplayMetrics().density;
        // Converts 100 dp to pixels with rounding: at density 1.5 it gives (int) 150.5 = 150 px,
        // at density 2.625 it gives (int) 263.0 = 263 px.
        int stubHeight = (int) (100 * scale + 0.5f);
        stubHF.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, stubHeight));
        lv.addFooterView(stubHF);

        // When the URI was missing, the adapter is null here and the list shows no measurement
        // rows.
        setListAdapter(mMeasurementsAdapter);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Each registration uses notifyForDescendants true, so a change to any row under these
        // tables triggers recreateUI. The single unregister call in onPause removes all four
        // registrations.
        getActivity().getContentResolver()
                .registerContentObserver(BodyStats.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver()
                .registerContentObserver(Measurements.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver()
                .registerContentObserver(Measures.CONTENT_URI, true, mObserver);
        getActivity().getContentResolver()
                .registerContentObserver(Units.CONTENT_URI, true, mObserver);

        // Rebuilt on every resume because changes made while the fragment was paused were not
        // observed.
        recreateUI();

        // The flag is stored with a synchronous commit before the dialog opens, so the help is
        // shown once for this preference store.
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity()
                .getApplicationContext());
        if (!settings.getBoolean(BODY_STATS_SHOWN, false)) {
            // one time show it and that's it
            settings.edit().putBoolean(BODY_STATS_SHOWN, true).commit();
            showHelpDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Removes every registration of mObserver at once, matching the four made in onResume.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * Projection for the main query; the int constants below are positions in this array, so
     * adding or reordering a column requires shifting the matching index. Each result row pairs
     * the record's columns with one measurement's columns; the header reads the record values from
     * the first row only.
     */
    private interface Query {
        String[] PROJECTION = {
                "body_stats_date",
                "body_stats_images",
                "weight_metric",
                "weight_imperial",
                "fat_percentage",
                "body_stats_text",
                "body_stats_cycle_id",
                "measurement_id",
                "measurement_measure_id",
                "measurement_unit_id",
                "measurement_value",
                "measure_name_localized",
                "unit_name_localized",
                "measurement_deleted",
                "body_stats_rating"
        };

        int BODY_STATS_DATE = 0;
        int BODY_STATS_IMAGES = 1;
        int WEIGHT_METRIC = 2;
        int WEIGHT_IMPERIAL = 3;
        int FAT_PERCENTAGE = 4;
        int BODY_STATS_TEXT = 5;
        int BODY_STATS_CYCLE_ID = 6;
        int MEASUREMENT_ID = 7;
        /**
         * Index of measurement_measure_id, the measure key used to find the matching control
         * measurement.
         */
        int MEASKEY_ID = 8;
        /**
         * Index of measurement_unit_id; a control value is matched only when its unit is the same
         * as well.
         */
        int UNITKEY_ID = 9;
        int MEASUREMENT_VALUE = 10;
        int MEASURE_NAME_LOCALIZED = 11;
        int UNIT_NAME_LOCALIZED = 12;
        int MEASUREMENT_DELETED = 13;
        int BODY_STATS_RATING = 14;
    }

    /**
     * Starts one asynchronous query of mBodyStatsUri and rebuilds everything in its completion
     * callback. The control-record lookups inside that callback are synchronous and run on the
     * thread that delivers onQueryComplete.
     */
    private void recreateUI() {
        if (getActivity() != null) {
            // Chooses the weight column and the unit label used for the rest of this pass.
            mImperialMeasurements = AccountUtils.isLbMassSet(getActivity());

            AsyncQueryHandler handler =
                    new AsyncQueryHandler(getActivity().getContentResolver()) {
                        // Marked for API 18 because of the getBestDateTimePattern calls; those
                        // calls run only behind the hasJellyBeanMR2 checks.
                        @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
                        @Override
                        protected void onQueryComplete(int token, Object cookie, Cursor c) {
                            super.onQueryComplete(token, cookie, c);
                            List<Measurement> measurements = new ArrayList<Measurement>();

                            // The control id comes from the fragment arguments. When it is
                            // present, weight, fat, date and every measurement are compared
                            // against that record; otherwise the control values stay 0 or null and
                            // no differences are shown.
                            String controlBodyStatsId = null;
                            final Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
                            if (intent.hasExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID")) {
                                Bundle extras = intent.getExtras();
                                controlBodyStatsId = (String) extras.get("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID");
                            }

                            // Zero doubles as "not recorded": a weight or fat of 0 shows "-" and
                            // suppresses every comparison below.
                            float fatPercentage = 0;
                            float weight = 0;
                            long statsDate = 0;

                            // A null cursor leaves the whole UI, including the adapter, as it was.
                            if (c == null)
                                return;
                            c.moveToFirst();
                            // An empty cursor skips the header update, yet the loop below still
                            // runs and the adapter receives an empty list.
                            if (!c.isAfterLast()) {
                                mImages = UIUtils.parseComaSeparatedString(c.getString(Query.BODY_STATS_IMAGES));
                                // Clears listeners and drawables from the previous pass first.
                                // Going from three images to one, for example, leaves slots two
                                // and three blank and unclickable instead of showing stale photos.
                                mImageView1.setOnClickListener(null);
                                mImageView2.setOnClickListener(null);
                                mImageView3.setOnClickListener(null);
                                mImageView1.setImageDrawable(null);
                                mImageView2.setImageDrawable(null);
                                mImageView3.setImageDrawable(null);
                                if (mImages.size() > 0) {
                                    mImagesContainer.setVisibility(View.VISIBLE);
                                    // Each filled slot loads its bitmap in a background task and
                                    // opens the detail screen at its own index when clicked.
                                    new UIUtils.ApplyBitmapTask(getActivity(), mImageView1)
                                            .execute(Uri.parse(mImages.get(0)));
                                    mImageView1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            showImageDetails(0);
                                        }
                                    });
                                    if (mImages.size() > 1) {
                                        new UIUtils.ApplyBitmapTask(getActivity(), mImageView2)
                                                .execute(Uri.parse(mImages.get(1)));
                                        mImageView2.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                showImageDetails(1);
                                            }
                                        });
                                        if (mImages.size() > 2) {
                                            new UIUtils.ApplyBitmapTask(getActivity(), mImageView3)
                                                    .execute(Uri.parse(mImages.get(2)));
                                            mImageView3.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    showImageDetails(2);
                                                }
                                            });
                                        }
                                    }
                                    // Four or more images show the extra indicator; five images,
                                    // for example, fill three thumbnails and show the indicator.
                                    if (mImages.size() > 3) {
                                        mMoreImagesView.setVisibility(View.VISIBLE);
                                    } else {
                                        mMoreImagesView.setVisibility(View.GONE);
                                    }
                                } else {
                                    mImagesContainer.setVisibility(View.GONE);
                                }

                                statsDate = c.getLong(Query.BODY_STATS_DATE);

                                if (mImperialMeasurements)
                                    weight = c.getFloat(Query.WEIGHT_IMPERIAL);
                                else
                                    weight = c.getFloat(Query.WEIGHT_METRIC);

                                // Fat is read as a string. An empty or unparsable value becomes 0,
                                // which later shows "-" and turns off the fat comparison and the
                                // lean-mass colouring.
                                String fatStr = c.getString(Query.FAT_PERCENTAGE);
                                if (!TextUtils.isEmpty(fatStr))
                                    try {
                                        fatPercentage = Float.parseFloat(fatStr);
                                    } catch (NumberFormatException e) {
                                        fatPercentage = 0;
                                    }

                                // The cycle view is shown only for records linked to a cycle;
                                // clicking it looks up the training program that owns the cycle.
                                String cycleId = c.getString(Query.BODY_STATS_CYCLE_ID);
                                if (TextUtils.isEmpty(cycleId)) {
                                    mCycleView.setVisibility(View.GONE);
                                } else {
                                    mCycleView.setVisibility(View.VISIBLE);

                                    mCycleView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {

                                            // Queries training sets for the program id and name
                                            // where cycle_id matches. Only the first matching row
                                            // is used, opening that program's trainings with its
                                            // name as the title and the cycle marked for
                                            // selection; with no match, nothing opens.
                                            AsyncQueryHandler handler =
                                                    new AsyncQueryHandler(getActivity().getContentResolver()) {
                                                        @Override
                                                        protected void onQueryComplete(int token, Object cookie, Cursor c) {
                                                            super.onQueryComplete(token, cookie, c);
                                                            if (c.moveToFirst()) {
                                                                String programId = c.getString(0);
                                                                String programName = c.getString(1);
                                                                Uri trainingsByProgIdUri = TrainingPrograms.buildTrainingsUri(programId);
                                                                final Intent intent = new Intent(Intent.ACTION_VIEW, trainingsByProgIdUri);
                                                                intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE",
                                                                        programName);
                                                                intent.putExtra("com.aldevia.extra.SELECT_CYCLE_ID",
                                                                        cycleId);

                                                                startActivity(intent);
                                                            }
                                                            c.close();
                                                        }
                                                    };
                                            // Positions in this projection are what the callback
                                            // reads: 0 is the program id, 1 the program name.
                                            final String[] trainPlansProjection = {
                                                    "program_id",
                                                    "program_name"
                                            };
                                            handler.startQuery(-1, null, TrainingSets.buildRepetitonAllDataUri(),
                                                    trainPlansProjection, "cycle_id=?", new String[]{cycleId}, null);
                                        }
                                    });
                                }

                                // The note goes into the footer view and hides it when empty.
                                String bodyStatsText = c.getString(Query.BODY_STATS_TEXT);
                                if (TextUtils.isEmpty(bodyStatsText)) {
                                    mInfoTextView.setVisibility(View.GONE);
                                } else {
                                    mInfoTextView.setVisibility(View.VISIBLE);
                                    mInfoTextView.setText(c.getString(Query.BODY_STATS_TEXT));
                                }

                                // This unit label is used in the weight title, the weight value
                                // and the weight difference.
                                String unit;
                                if (mImperialMeasurements)
                                    unit = getString(R.string.lbs);
                                else
                                    unit = getString(R.string.m_kg);

                                mWeightTitleView.setText(String.format(getString(R.string.weight), unit));

                                // Zero control values mean no control record: a zero date selects
                                // the single-date format, and zero weight or fat hides the
                                // matching difference.
                                long controlStatsDate = 0;
                                float controlWeight = 0;
                                float controlFatPercentage = 0;
                                if (!TextUtils.isEmpty(controlBodyStatsId)) {
                                    // load the control body stats to compare with
                                    Cursor controlCursor =
                                            getActivity().getContentResolver().query(BodyStats.CONTENT_URI,
                                                    new String[]{
                                                            "body_stats_date",
                                                            "weight_metric",
                                                            "weight_imperial",
                                                            "fat_percentage"
                                                    },
                                                    "body_stats_id=?", new String[]{
                                                            controlBodyStatsId
                                                    }, null
                                            );
                                    // Reads by position in this projection, not by Query indices:
                                    // 0 date, 1 metric weight, 2 imperial weight, 3 fat string.
                                    if (controlCursor.moveToFirst()) {
                                        controlStatsDate = controlCursor.getLong(0);

                                        if (mImperialMeasurements) {
                                            controlWeight = controlCursor.getFloat(2);
                                        } else {
                                            controlWeight = controlCursor.getFloat(1);
                                        }

                                        fatStr = controlCursor.getString(3);
                                        if (!TextUtils.isEmpty(fatStr))
                                            try {
                                                controlFatPercentage = Float.parseFloat(fatStr);
                                            } catch (NumberFormatException e) {
                                                controlFatPercentage = 0;
                                            }
                                    }
                                    controlCursor.close();
                                }

                                // Without a control record the full date is shown; with one, both
                                // short dates and the whole-day span between them.
                                if (controlStatsDate == 0) {
                                    // getBestDateTimePattern exists only from API 18, so older
                                    // versions use a fixed pattern.
                                    if (UIUtils.hasJellyBeanMR2()) {
                                        mStatsDateView.setText(DateFormat.format(
                                                DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                                        "ddMMMMyyyy"), statsDate));
                                    } else {
                                        mStatsDateView.setText(DateFormat.format("dd MMMM yyyy", statsDate));
                                    }
                                } else {
                                    // Converts the absolute millisecond gap to fractional days.
                                    // Records 10 days and 3 hours apart give 877,800,000 ms, which
                                    // is 10.125 days.
                                    double diff = Math.abs(statsDate - controlStatsDate);
                                    diff = diff / 1000;
                                    // seconds
                                    diff = diff / 60;
                                    // minutes
                                    diff = diff / 60;
                                    // hours
                                    diff = diff / 24;
                                    // days

                                    System.out.println(diff);

                                    // Gaps of one day or less show 0 days; larger gaps round up,
                                    // so 10.125 becomes 11 and 1.5 becomes 2.
                                    int diffi = 0;
                                    if (diff > 1)
                                        diffi = new BigDecimal(diff).setScale(0, RoundingMode.UP).intValue();

                                    // The yyddMM skeleton lets the locale order day, month and
                                    // two-digit year; the fallback always uses dd.MM.yy. The
                                    // plural resource picks its wording from the day count.
                                    if (UIUtils.hasJellyBeanMR2()) {
                                        mStatsDateView.setText(DateFormat.format(
                                                DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                                        "yyddMM"), statsDate)
                                                + " - " +
                                                DateFormat.format(
                                                        DateFormat.getBestDateTimePattern(Locale.getDefault(),
                                                                "yyddMM"), controlStatsDate)
                                                + " ("
                                                + getActivity().getResources().getQuantityString(R.plurals.days, diffi, diffi)
                                                + ")");
                                    } else {

                                        mStatsDateView.setText(
                                                DateFormat.format("dd.MM.yy", statsDate)
                                                        + " - " + DateFormat.format("dd.MM.yy", controlStatsDate) + " ("
                                                        + getActivity().getResources().getQuantityString(R.plurals.days, diffi, diffi)
                                                        + ")");

                                    }
                                }

                                // Weight is shown only when positive; otherwise "-" is shown and
                                // the difference is hidden.
                                if (weight > 0) {
                                    // Rounded to the nearest tenth, so 80.3 (80.300003 as a
                                    // float) shows as 80.3 and a difference of -1.23 as -1.2.
                                    mWeightTextView.setText(Float.toString(new BigDecimal(weight).setScale(1, RoundingMode.HALF_UP).floatValue()) + " " + unit);
                                    // The difference appears only when a control weight exists and
                                    // differs. Positive values get an explicit "+", negative ones
                                    // already carry their sign, and both are rounded to one
                                    // decimal.
                                    if (controlWeight > 0 && controlWeight != weight) {
                                        mWeightDiffTextView.setVisibility(View.VISIBLE);
                                        float weightDiff = weight - controlWeight;
                                        if (weightDiff > 0)
                                            mWeightDiffTextView.setText("+" + Float.toString(new BigDecimal(weightDiff).setScale(1, RoundingMode.HALF_UP).floatValue()) + " " + unit);
                                        else
                                            mWeightDiffTextView.setText(Float.toString(new BigDecimal(weightDiff).setScale(1, RoundingMode.HALF_UP).floatValue()) + " " + unit);

                                        // The colour follows lean mass, (100 − fat%) × weight /
                                        // 100. For example, 80 kg at 20% gives 64.0 kg, and a
                                        // control of 78 kg at 22% gives 60.84 kg; lean mass rose,
                                        // so the text is green. A drop is red, and gray is used
                                        // when either fat value is missing or the two are equal.
                                        if (fatPercentage > 0 && controlFatPercentage > 0 && controlFatPercentage != fatPercentage) {
                                            // compare the weight without fat
                                            float bWMetric = (100 - fatPercentage) * weight / 100;
                                            float bWMetricControl = (100 - controlFatPercentage) * controlWeight / 100;
                                            if (bWMetric < bWMetricControl)
                                                mWeightDiffTextView.setTextColor(getActivity().getResources().getColorStateList(R.color.solid_red));
                                            else
                                                mWeightDiffTextView.setTextColor(getActivity().getResources().getColorStateList(R.color.solid_green));
                                        } else {
                                            mWeightDiffTextView.setTextColor(getActivity().getResources().getColorStateList(R.color.gray_date));
                                        }
                                    } else {
                                        mWeightDiffTextView.setVisibility(View.GONE);
                                    }

                                } else {
                                    mWeightTextView.setText("-");
                                    mWeightDiffTextView.setVisibility(View.GONE);
                                }


                                // Fat is shown rounded to one decimal with a percent sign. A rise
                                // against the control is red and a fall is green, for example 18.4
                                // against 20.0 gives −1.6 % in green. The same colour is applied
                                // to both indicator views, which are set only in this branch.
                                if (fatPercentage > 0) {
                                    mFatTextView.setText(Float.toString(new BigDecimal(fatPercentage).setScale(1, RoundingMode.HALF_UP).floatValue()) + " %");
                                    if (controlFatPercentage > 0 && controlFatPercentage != fatPercentage) {
                                        mFatDiffTextView.setVisibility(View.VISIBLE);
                                        float fatDiff = fatPercentage - controlFatPercentage;
                                        if (fatDiff > 0) {
                                            mFatDiffTextView.setText("+" + Float.toString(new BigDecimal(fatDiff).setScale(1, RoundingMode.HALF_UP).floatValue()) + " %");
                                            mFatDiffTextView.setTextColor(getActivity().getResources().getColorStateList(R.color.solid_red));
                                            mColorIndicatorView.setBackgroundResource(R.color.solid_red);
                                            mTopColorIndicatorView.setBackgroundResource(R.color.solid_red);
                                        } else {
                                            mFatDiffTextView.setText(Float.toString(new BigDecimal(fatDiff).setScale(1, RoundingMode.HALF_UP).floatValue()) + " %");
                                            mFatDiffTextView.setTextColor(getActivity().getResources().getColorStateList(R.color.solid_green));
                                            mColorIndicatorView.setBackgroundResource(R.color.solid_green);
                                            mTopColorIndicatorView.setBackgroundResource(R.color.solid_green);
                                        }
                                    } else {
                                        mFatDiffTextView.setVisibility(View.GONE);
                                    }
                                } else {
                                    mFatTextView.setText("-");
                                    mFatDiffTextView.setVisibility(View.GONE);
                                }

                                // Rating 0 shows neutral, 1 like and 2 dislike; any other value
                                // leaves the current icon in place.
                                final int rating = c.getInt(Query.BODY_STATS_RATING);
                                switch (rating) {
                                    case 0:
                                        mRateButton.setImageResource(R.drawable.ic_actionbar_neutral);
                                        break;
                                    case 1:
                                        mRateButton.setImageResource(R.drawable.ic_actionbar_like);
                                        break;
                                    case 2:
                                        mRateButton.setImageResource(R.drawable.ic_actionbar_dislike);
                                        break;
                                    default:
                                        break;
                                }
                                // Writes the next rating and the current time as last update
                                // through an asynchronous update. The rating is captured from this
                                // pass, so the following click relies on the observer-triggered
                                // rebuild to rebind the listener with the stored value. Any value
                                // other than 0 or 1 moves to 0.
                                mRateButton.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The update target is rebuilt from the id in
                                        // mBodyStatsUri rather than using the query URI directly.
                                        final Uri bodyStatsUri = BodyStats.buildBodyStatsUri(BodyStats
                                                .getBodyStatsId(mBodyStatsUri));
                                        // rating cycles 0 -> 1 -> 2 -> 0
                                        int newRating = 0;
                                        if (rating == 0) {
                                            newRating = 1;
                                        } else if (1 == rating) {
                                            newRating = 2;
                                        }

                                        final ContentValues values = new ContentValues();
                                        values.put("body_stats_rating", newRating);
                                        values.put("body_stats_last_update_time", new Date().getTime());

                                        final AsyncQueryHandler handler = new
                                                AsyncQueryHandler(getActivity().getContentResolver()) {
                                                };
                                        handler.startUpdate(-1, null, bodyStatsUri, values, null, null);
                                    }
                                });
                            }

                            // The cursor is still on its first row here, so the first row's
                            // measurement is included; an empty cursor skips the loop.
                            while (!c.isAfterLast()) {
                                final String measurementId = c.getString(Query.MEASUREMENT_ID);
                                final String measureValue = c.getString(Query.MEASUREMENT_VALUE);
                                boolean measurementDeleted = c.getInt(Query.MEASUREMENT_DELETED) != 0;

                                // Rows flagged as deleted, or with no measurement id or value, are
                                // left out of the list.
                                if (!measurementDeleted
                                        && !TextUtils.isEmpty(measurementId)
                                        && !TextUtils.isEmpty(measureValue)) {
                                    Measurement m = new Measurement(
                                            measurementId,
                                            c.getString(Query.MEASKEY_ID),
                                            c.getString(Query.UNITKEY_ID),
                                            measureValue,
                                            c.getString(Query.MEASURE_NAME_LOCALIZED),
                                            c.getString(Query.UNIT_NAME_LOCALIZED)
                                    );
                                    // Runs one synchronous query per measurement, matching the
                                    // control record, the same measure and the same unit, and
                                    // ignoring deleted rows. A control measurement taken in a
                                    // different unit is not matched, so controlMeasureValue stays
                                    // null and no difference is shown.
                                    if (!TextUtils.isEmpty(controlBodyStatsId)) {
                                        //populate controlMeasureValue
                                        Cursor controlCursor =
                                                getActivity().getContentResolver().query(Measurements.CONTENT_URI,
                                                        new String[]{
                                                                "measurement_value",
                                                        },
                                                        "parent_body_stats_id=? AND " +
                                                                "measurement_measure_id=? AND " +
                                                                "measurement_unit_id=? AND " +
                                                                "measurement_deleted=0",
                                                        new String[]{
                                                                controlBodyStatsId,
                                                                m.measureId,
                                                                m.unitId
                                                        }, null
                                                );
                                        if (controlCursor.moveToFirst()) {
                                            m.controlMeasureValue = controlCursor.getString(0);
                                        }
                                        controlCursor.close();
                                    }
                                    measurements.add(m);
                                }

                                c.moveToNext();
                            }
                            // The cursor is closed here; the adapter then receives the new list,
                            // which may be empty, in place of the old one.
                            c.close();

                            if (mMeasurementsAdapter != null)
                                mMeasurementsAdapter.setMeasurements(measurements);
                        }
                    };

            // Token and cookie are not read by the callback. Sorting by measure_order_weight sets
            // the order of the measurement rows.
            handler.startQuery(-1, null, mBodyStatsUri, Query.PROJECTION, null, null, "measure_order_weight ASC");
        }
    }

    /**
     * Passes the full image list and the clicked index to the image detail screen.
     */
    private void showImageDetails(int index) {
        final Intent intent = new Intent(getActivity(), BodyStatsImageDetailActivity.class);
        intent.putExtra("com.aldevia.extra.EXERCISE_IMAGES", UIUtils.createComaSeparatedString(mImages));
        intent.putExtra("com.aldevia.extra.EXTRA_IMAGE", index);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.body_stats_details, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void showHelpDialog() {
        UIUtils.showHelpAlertDialog(getActivity(),R.string.help_details,
                R.string.help_text_body_stats);
    }

    /**
     * Returns true for the edit and help items and delegates any other item to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.menu_edit:
                // Editing opens only when measurement access is granted; otherwise a dialog offers
                // the subscription information.
                if (AccountUtils.checkMeasurementAccessGranted(getActivity())) {

                    final Intent editIntent = new Intent(getActivity(), EditBodyStatsActivity.class);
                    editIntent.setAction(Intent.ACTION_EDIT);
                    // The edit screen receives the record id taken from the URI, not the URI
                    // itself.
                    editIntent.putExtra("com.aldevia.extra.BODY_STATS_ID", BodyStats.getBodyStatsId(mBodyStatsUri));
                    startActivity(editIntent);
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.title_require_subscription));
                    alert.setMessage(getString(R.string.msg_require_subscription_to_change_measurements));
                    alert.setPositiveButton(getString(R.string.title_open_subscription_info),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Passes an intent for the detail screen together with the
                                    // origin tag to the subscription screen, then closes the
                                    // dialog.
                                    final Intent callingIntent = new Intent(
                                            getActivity(), BodyStatsDetailActivity.class);

                                    UIUtils.startSubsOpenActivity(getActivity(), callingIntent, "SHOW_FROM_MEASUREMENT");

                                    dialog.cancel();
                                }
                            });
                    alert.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                    alert.show();
                }
                break;
            case R.id.menu_help:
                showHelpDialog();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * One measurement row as shown in the list. Values stay as strings and are parsed only when
     * bound; controlMeasureValue stays null unless the control record has a non-deleted
     * measurement with the same measure and unit.
     */
    public static class Measurement{
        public Measurement(String measurementId, String measureId, String unitId, String measureValue,
                           String measureName, String unitName) {
            this.measurementId = measurementId;
            this.measureId = measureId;
            this.unitId = unitId;
            this.measureValue = measureValue;
            this.measureName = measureName;
            this.unitName = unitName;
        }

        public String measurementId;
        public String measureId;
        public String unitId;
        public String measureValue;
        public String measureName;
        public String unitName;
        public String controlMeasureValue;
    }

    /**
     * Adapter over a list that setMeasurements replaces in full; the item id is simply the
     * position.
     */
    private class MeasurementsAdapter extends BaseAdapter {
        public MeasurementsAdapter(Context context) {
            mContext = context;
        }

        private Context mContext;

        private List<Measurement> mAdapterMeasurements = new ArrayList<Measurement>();

        /**
         * Keeps the passed list itself rather than a copy; recreateUI builds a new list on each
         * pass, so no list is shared between passes.
         */
        public void setMeasurements(List<Measurement> measurements) {
            this.mAdapterMeasurements = measurements;
            this.notifyDataSetChanged();
        }

        public int getCount() {
            return mAdapterMeasurements.size();
        }

        public Object getItem(int position) {
            return mAdapterMeasurements.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when given; because all rows share one layout, any recycled row can
         * be bound again with bindView.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;
            if (convertView == null) {
                v = newView(mContext, mAdapterMeasurements.get(position), parent);
            } else {
                v = convertView;
            }
            bindView(v, mContext, mAdapterMeasurements.get(position));

            return v;
        }

        private View newView(Context context, Measurement m, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.body_stats_item, parent, false);
        }

        /**
         * Both strings are parsed in one try block, so if the value fails to parse, the control
         * value is not parsed either and both stay 0, which shows "-".
         */
        private void bindView(final View view, Context context, final Measurement m) {
            ((TextView) view.findViewById(R.id.measure_name)).setText(m.measureName);
            TextView measureValue = ((TextView) view.findViewById(R.id.measure_value));
            TextView measureDiff = ((TextView) view.findViewById(R.id.measure_diff));

            float measureValueFloat = 0;
            float controlMeasureValueFloat = 0;
            try {
                if (!TextUtils.isEmpty(m.measureValue))
                    measureValueFloat = Float.parseFloat(m.measureValue);
                if (!TextUtils.isEmpty(m.controlMeasureValue))
                    controlMeasureValueFloat = Float.parseFloat(m.controlMeasureValue);
            } catch (NumberFormatException e) {
            }

            // The value is shown as the stored string, unrounded, with its unit; a value that is
            // not positive shows "-".
            if (measureValueFloat > 0) {
                measureValue.setText(m.measureValue + " " + m.unitName);

                // The difference is coloured by size, not by sign. For example, 92.0 against a
                // control of 95.5 gives −3.5 in red because its magnitude exceeds 2, while 94.0
                // gives −1.5 in green.
                if (controlMeasureValueFloat > 0 && controlMeasureValueFloat != measureValueFloat) {
                    measureDiff.setVisibility(View.VISIBLE);
                    float measureDiffF = measureValueFloat - controlMeasureValueFloat;
                    if (measureDiffF > 0)
                        measureDiff.setText("+" + Float.toString(new BigDecimal(measureDiffF).setScale(1, RoundingMode.HALF_UP).floatValue()) + " " + m.unitName);
                    else
                        measureDiff.setText(Float.toString(new BigDecimal(measureDiffF).setScale(1, RoundingMode.HALF_UP).floatValue()) + " " + m.unitName);

                    if (controlMeasureValueFloat == measureValueFloat) {
                        measureDiff.setTextColor(getActivity().getResources().getColorStateList(R.color.gray_date));
                    } else if (Math.abs(measureDiffF) > 2) {
                        measureDiff.setTextColor(getActivity().getResources().getColorStateList(R.color.solid_red));
                    } else {
                        measureDiff.setTextColor(getActivity().getResources().getColorStateList(R.color.solid_green));
                    }
                } else {
                    // INVISIBLE keeps the difference view's space in the row, unlike GONE.
                    measureDiff.setVisibility(View.INVISIBLE);
                }
            } else {
                measureValue.setText("-");
                measureDiff.setVisibility(View.INVISIBLE);
            }

            // The info button opens a dialog with the measure's description title, text and image,
            // all looked up from the measure id.
            View infoView = view.findViewById(R.id.body_stats_info);
            final String measureId = m.measureId;
            infoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(Measures.getMeasureDescriptionTitleResource(measureId));
                    builder.setMessage(Measures.getMeasureDescriptionTextResource(measureId));
                    builder.setCancelable(true);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

                    // The message view is looked up after show, when the dialog's content views
                    // exist.
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    final TextView textView = (TextView) dialog.findViewById(android.R.id.message);
                    textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                    textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                    textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), textView.getPaddingBottom());
                    // The text view has zero width before its first layout, so the image waits for
                    // the layout pass.
                    ViewTreeObserver vto = textView.getViewTreeObserver();
                    // the image is scaled to the message width once it is laid out
                    vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            // The listener removes itself first so the image is scaled and
                            // attached only once, even though layout passes repeat.
                            UIUtils.removeOnGlobalLayoutListener(textView, this);
                            Drawable drawable = getResources().getDrawable(Measures.getMeasureDescriptionImageResource(measureId));
                            textView.setCompoundDrawables(null, BodyStatsEditFragment.scaleDrawable(drawable, textView.getWidth()), null, null);
                        }
                    });
                }
            });
        }
    }
}
