/*
 * Shows an editing screen for one body-stats entry and saves it through the content provider. The
 * entry holds a weight, a body-fat percentage, up to three photos, a date, a note and a list of
 * body measurements. onViewCreated builds the list header and footer. onActivityCreated reads the
 * intent extras, puts a done button in the action bar and starts two asynchronous queries: one
 * builds a Measurement per measure, merged with stored values when an entry is edited, and the
 * other fills the header fields from the stored entry. Photos, image edits and skinfold results
 * return through onActivityResult with request codes 0, 1 and 2. The mMeasurements list is shared
 * by the adapter, whose text watchers write typed values into its items, and by AddBodyStatsTask,
 * which the done button starts to insert or update everything in one batch before finishing the
 * activity.
 */
package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.AsyncQueryHandler;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.FileUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.UIUtils;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BodyStatsEditFragment extends ListFragment {

    /**
     * One Measurement per measure, built when the measures query completes, and null until then.
     * The same list object is handed to the adapter and, on save, to AddBodyStatsTask, so values
     * typed into rows reach the save without copying.
     */
    private List<Measurement> mMeasurements;
    /**
     * Image Uri strings in display order, where entries 0 to 2 map to the three image views.
     * recreateImages replaces the whole list and addImageToView appends to it. The save stores it
     * as a comma-separated string.
     */
    private List<String> mImages = new ArrayList<String>();
    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private EditText mWeightEditText;
    private EditText mFatEditText;
    private EditText mInfoEditText;
    private MeasurementsAdapter mMeasurementsAdapter;
    private TextView mWeightTitle;
    /**
     * True when the account uses pounds. It picks which stored weight column is shown, which unit
     * ids default measurements take and which way the save converts the weight.
     */
    private boolean mImperialMeasurements = false;
    /**
     * Id of the entry being edited. Null or empty means the save inserts a new entry.
     */
    private String mBodyStatsId;
    /**
     * Milliseconds of the chosen entry date. Change it only through setStatsDate so the header
     * label stays in step.
     */
    private long mStatsDate;
    /**
     * Cycle id passed through to the save. When an entry is edited, the stored value replaces the
     * one from the extras.
     */
    private String mCycleId;
    private TextView mStatsDateView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The inflated menu includes the help item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.exercise_edit_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The help dialog opens the first time this screen resumes. The flag is committed before
        // the dialog is shown, so later resumes skip it and only the help menu item reopens it.
        boolean aboutShown = settings.getBoolean("BODY_STATS_EDIT_SHOWN", false);
        if (!aboutShown) {
            settings.edit().putBoolean("BODY_STATS_EDIT_SHOWN", true).commit();
            showHelpDialog();
        }
    }

    private void showHelpDialog() {
        UIUtils.showHelpAlertDialog(getActivity(), R.string.help_dialg_title, R.string.help_body_stats_edit);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_help:
                showHelpDialog();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter exists before the view and before either query callback, so the measures
        // callback can hand it the loaded list.
        mMeasurementsAdapter = new MeasurementsAdapter(getActivity());
        setHasOptionsMenu(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Inflated without a parent because the ListView adopts it as a header below. The header
        // holds the images, date, weight and fat fields, and the footer holds the note field.
        View header = getActivity().getLayoutInflater().inflate(R.layout.activity_body_stats_edit_list_header, null);
        mImageView1 = (ImageView) header.findViewById(R.id.body_stats_image1);
        mImageView2 = (ImageView) header.findViewById(R.id.body_stats_image2);
        mImageView3 = (ImageView) header.findViewById(R.id.body_stats_image3);
        View imageButton = header.findViewById(R.id.body_stats_add_image);
        // The add button opens the image source chooser, whose result comes back with request code
        // 0.
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openImageIntent();
            }
        });

        View footer = getActivity().getLayoutInflater().inflate(R.layout.activity_body_stats_edit_list_footer, null);
        mInfoEditText = (EditText) footer.findViewById(R.id.body_stats_info);

        mWeightTitle = (TextView) header.findViewById(R.id.body_stats_weight_measurement_title);

        mStatsDateView = (TextView) header.findViewById(R.id.body_stats_edit_date);
        mStatsDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker reports back through its target fragment:
                // DatePickerFragment.onDateSet casts the target to this class and calls
                // setStatsDate.
                DialogFragment newFragment = new DatePickerFragment();
                newFragment.setTargetFragment(BodyStatsEditFragment.this, 1);
                newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
            }
        });
        // Defaults the entry date to now. When an entry is edited, its stored date replaces this
        // once its query completes. mStatsDateView must already be assigned because setStatsDate
        // writes to it.
        setStatsDate(new Date().getTime());

        mWeightEditText = (EditText) header.findViewById(R.id.body_stats_weight_value);
        mFatEditText = (EditText) header.findViewById(R.id.body_stats_fat_value);
        View skinfoldImageButton = header.findViewById(R.id.skinfold_button);
        skinfoldImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Request code 2: the skinfold screen returns a body-fat percentage that
                // onActivityResult writes into the fat field.
                Intent intent = new Intent(getActivity(), SkinfoldMeasurementActivity.class);
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent, 2);
            }
        });

        View aboutWeightImageButton = header.findViewById(R.id.about_weight_button);
        aboutWeightImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A cancelable dialog with one OK button. After it is shown, its message view is
                // restyled and given a picture scaled to its width.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.about_weight_title);
                alertDialogBuilder
                        .setMessage(R.string.about_weight_text)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

                // The message view can be looked up only after show() has built the dialog, which
                // is why the styling comes after that call.
                final TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), textView.getPaddingBottom());
                // The width is zero until layout. The listener waits for the first layout pass and
                // removes itself so it runs once. It then scales the picture to the message width
                // and places it above the text.
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        UIUtils.removeOnGlobalLayoutListener(textView, this);
                        Drawable img = getResources().getDrawable(R.drawable.weight_about_dialog);
                        textView.setCompoundDrawables(null, scaleDrawable(img, textView.getWidth()), null, null);
                    }
                });

            }
        });

        View aboutFatImageButton = header.findViewById(R.id.about_fat_button);
        // Same dialog, styling and width-fitted picture as the weight button, using the fat title,
        // text and drawable.
        aboutFatImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                alertDialogBuilder.setTitle(R.string.about_fat_title);
                alertDialogBuilder
                        .setMessage(R.string.about_fat_text)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                // show it
                alertDialog.show();

                final TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), textView.getPaddingBottom());
                textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @SuppressWarnings("deprecation")
                    @Override
                    public void onGlobalLayout() {
                        UIUtils.removeOnGlobalLayoutListener(textView, this);
                        Drawable img = getResources().getDrawable(R.drawable.fat_about_dialog);
                        textView.setCompoundDrawables(null, scaleDrawable(img, textView.getWidth()), null, null);
                    }
                });

            }
        });

        // Header and footer are added before setListAdapter; on older platform versions a ListView
        // accepts header views only before an adapter is set.
        getListView().addHeaderView(header);
        getListView().addFooterView(footer);
        // Hides the keyboard and drops focus when the user starts dragging the list.
        getListView().setOnScrollListener(new FixScrollingBugScrollListener());
        setListAdapter(mMeasurementsAdapter);
    }

    /**
     * Sets the drawable's bounds so its width equals containerWidth while keeping its aspect
     * ratio, and returns the same drawable. setCompoundDrawables uses these bounds. Example:
     * intrinsic 300×200 in a 600-pixel container gives ratio 2.0 and bounds 0,0,600,400. In a
     * 150-pixel container the ratio is 0.5 and the size is 150×100.
     */
    public static Drawable scaleDrawable(Drawable imgDrawable, int containerWidth) {
        int devWidth = containerWidth;

        int width = imgDrawable.getIntrinsicWidth();
        int height = imgDrawable.getIntrinsicHeight();

        float ratio = (float) devWidth / (float) width;
        Rect bounds = new Rect(0, 0, (int) (width * ratio), (int) (height * ratio));
        imgDrawable.setBounds(bounds);

        return imgDrawable;
    }


    private final String ALL_MEASURES_QUERY = "SELECT  measure_id, unit_metric_id, unit_imperial_id, measure_name_localized, " +
            "unit.unit_name_localized  as metric_unit_name_localized, " +
            "imperial_unit_name_localized  " +
            "from measure " +
            "left outer join unit on measure.unit_metric_id = unit.unit_id " +
            "left outer join ( " +
            "select unit.unit_id as imperial_unit_id, unit.unit_name_localized as imperial_unit_name_localized from unit) " +
            "on measure.unit_imperial_id = imperial_unit_id " +
            "where measure_deleted = '0' sort by measure_order_weight.ASC";

    /**
     * Builds a chooser that offers the system content picker for images plus every activity that
     * can take a photo. All camera entries are told to write into one new file.
     */
    private void openImageIntent() {

        // Determine Uri of camera image to save.
        File root = new File(Environment.getExternalStorageDirectory()
                + File.separator + "FitTrainerImages"
                + File.separator);
        root.mkdirs();
        // The millisecond timestamp gives each shot its own file name in the shared folder.
        final String fname = "img_" + System.currentTimeMillis() + ".jpg";
        final File sdImageMainDirectory = new File(root, fname);
        // Kept in a field because a camera result may carry no data Intent. onActivityResult then
        // falls back to this Uri.
        mOutputFileUri = Uri.fromFile(sdImageMainDirectory);

        // Camera.
        final List<Intent> cameraIntents = new ArrayList<Intent>();
        final Intent captureIntent = new Intent(
                android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
        final PackageManager packageManager = getActivity().getPackageManager();
        final List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);
        // One explicit intent per activity that answers ACTION_IMAGE_CAPTURE. Each is pinned to
        // its component and given EXTRA_OUTPUT, so every camera shows as its own chooser entry and
        // writes to mOutputFileUri.
        for (ResolveInfo res : listCam) {
            final String packageName = res.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mOutputFileUri);
            cameraIntents.add(intent);
        }

        // Filesystem.
        final Intent galleryIntent = new Intent();
        // Any image type through ACTION_GET_CONTENT. This is the chooser's main intent, and the
        // camera intents are added to it as extra entries.
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // Chooser of filesystem options.
        final Intent chooserIntent = Intent.createChooser(galleryIntent, "Select Source");

        // Add the camera options.
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents
                .toArray(new Parcelable[]{}));
        // Request code 0 is handled in onActivityResult as the image source result.
        startActivityForResult(chooserIntent, 0);
    }

    /**
     * Static, so the value is held by the class rather than by one fragment instance within the
     * process. It is set on each chooser launch and read when the result arrives.
     */
    private static Uri mOutputFileUri;

    /**
     * Handles the results of the image picker, the image detail screen and the skinfold measurement.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Canceled or failed results are ignored except for the super call.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 0) {
                final boolean isCamera;
                // The source is decided from the result. A null Intent is treated as a camera that
                // wrote to mOutputFileUri. An Intent without an action is treated as a picked
                // image. Otherwise it counts as the camera only when the action is
                // ACTION_IMAGE_CAPTURE.
                if (data == null) {
                    isCamera = true;
                } else {
                    final String action = data.getAction();
                    if (action == null) {
                        isCamera = false;
                    } else {
                        isCamera = action.equals(MediaStore.ACTION_IMAGE_CAPTURE);
                    }
                }

                Uri selectedImageUri;
                if (isCamera) {
                    selectedImageUri = mOutputFileUri;
                } else {
                    // The picker returns the chosen image as the Intent's data. A missing Uri
                    // leads to the error toast below.
                    selectedImageUri = data == null ? null : data.getData();
                }

                System.out.println("Uri " + selectedImageUri);

                if (selectedImageUri != null) {
                    System.out.println("Path: " + FileUtils.getPath(getActivity(), selectedImageUri));
                    // A file Uri, as the camera writes, goes first to the media scanner, which
                    // adds the image once scanning yields a content Uri. Other Uris are added at
                    // once.
                    if ("file".equalsIgnoreCase(selectedImageUri.getScheme())) {
                        new SingleMediaScanner(getActivity(), FileUtils.getPath(getActivity(), selectedImageUri));
                    } else {
                        addImageToView(selectedImageUri);
                    }
                } else {
                    Toast.makeText(getActivity(), R.string.exercise_image_picker_error, Toast.LENGTH_LONG).show();
                }
            } else if (requestCode == 1) {
                // Request code 1: the image detail screen returns the whole image list, possibly
                // edited, as one comma-separated string that rebuilds all three views.
                recreateImages(data.getStringExtra("com.aldevia.extra.EXERCISE_IMAGES"));
            } else if (requestCode == 2) {
                // Request code 2: a missing extra falls back to 0, so the field would read "0.0".
                mFatEditText.setText(Float.toString(data.getFloatExtra("com.aldevia.extra.BODY_FAT_PERCENTAGE", 0)));
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Rebuilds the image views from a comma-separated list. All three views first lose their
     * listeners and pictures, so views beyond the new count end up empty. Then up to three images
     * load asynchronously, each with a click that opens the detail screen at its index.
     */
    private void recreateImages(String imagesString) {
        mImages = UIUtils.parseComaSeparatedString(imagesString);
        mImageView1.setOnClickListener(null);
        mImageView2.setOnClickListener(null);
        mImageView3.setOnClickListener(null);

        mImageView1.setImageDrawable(null);
        mImageView2.setImageDrawable(null);
        mImageView3.setImageDrawable(null);

        // Nested checks fill views strictly in order. For example, two images fill views 1 and 2
        // and leave view 3 cleared.
        if (mImages.size() > 0) {
            new UIUtils.ApplyBitmapTask(getActivity(), mImageView1).execute(Uri.parse(mImages.get(0)));
            mImageView1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showImageDetails(0);
                }
            });

            if (mImages.size() > 1) {
                new UIUtils.ApplyBitmapTask(getActivity(), mImageView2).execute(Uri.parse(mImages.get(1)));
                mImageView2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showImageDetails(1);
                    }
                });

                if (mImages.size() > 2) {
                    new UIUtils.ApplyBitmapTask(getActivity(), mImageView3).execute(Uri.parse(mImages.get(2)));
                    mImageView3.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            showImageDetails(2);
                        }
                    });
                }
            }
        }
    }

    /**
     * Appends the Uri and fills the view for the new count: the first image goes to view 1, the
     * second to view 2, the third to view 3. A fourth or later image stays in mImages, so it is
     * still saved, but it appears in no view.
     */
    private void addImageToView(Uri uri) {
        mImages.add(uri.toString());

        switch (mImages.size()) {
            case 1:
                new UIUtils.ApplyBitmapTask(getActivity(), mImageView1).execute(uri);
                mImageView1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showImageDetails(0);
                    }
                });
                break;
            case 2:
                new UIUtils.ApplyBitmapTask(getActivity(), mImageView2).execute(uri);
                mImageView2.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showImageDetails(1);
                    }
                });
                break;
            case 3:
                new UIUtils.ApplyBitmapTask(getActivity(), mImageView3).execute(uri);
                mImageView3.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showImageDetails(2);
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fragment arguments are read as an Intent so the same extra keys work as for an activity.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());

        // Initialize fields from extras bundle
        mBodyStatsId = null;
        // In edit mode an id is required. Without one the method returns here, so the done button,
        // unit title and queries below are not set up.
        if (Intent.ACTION_EDIT.equals(getActivity().getIntent().getAction())) {
            if (intent.hasExtra("com.aldevia.extra.BODY_STATS_ID")) {
                mBodyStatsId = intent.getStringExtra("com.aldevia.extra.BODY_STATS_ID");
            }
            if (TextUtils.isEmpty(mBodyStatsId)) {
                return;
            }
        }

        if (intent.hasExtra("com.aldevia.extra.BODY_STATS_CYCLE_ID")) {
            mCycleId = intent.getStringExtra("com.aldevia.extra.BODY_STATS_CYCLE_ID");
        }

        // The title and home areas are hidden, and the action bar shows only the custom done view
        // inflated below.
        final ActionBar actionBar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowHomeEnabled(false);

        LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflator.inflate(R.layout.menu_actionbar_done, null);
        actionBar.setCustomView(v);


        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final String weightStr = mWeightEditText.getText().toString();
                // Weight is required and must parse as a float, such as "72.5"; "72,5" throws and
                // shows the correct-number toast. Fat and the note are passed as typed, without
                // checks.
                if (TextUtils.isEmpty(weightStr)) {
                    Toast.makeText(getActivity(), R.string.body_stats_weight_absent, Toast.LENGTH_LONG).show();
                } else {
                    try {
                        float weight = Float.parseFloat(weightStr);
                        String fat = mFatEditText.getText().toString();
                        // The task receives the current field values, the live image and
                        // measurement lists, the unit choice, the cycle id and, when editing, the
                        // entry id.
                        new AddBodyStatsTask(getActivity(), mImages, weight,
                                fat, mInfoEditText.getText().toString(), mStatsDate, mMeasurements, mImperialMeasurements, mCycleId, mBodyStatsId).execute();
                    } catch (NumberFormatException nfe) {
                        Toast.makeText(getActivity(), R.string.body_stats_correct_number, Toast.LENGTH_LONG).show();
                    }
                }
            }

        });

        // The weight title gets its unit text from the account setting read here.
        mImperialMeasurements = AccountUtils.isLbMassSet(getActivity());
        if (mImperialMeasurements) {
            mWeightTitle.setText(String.format(getString(R.string.body_stats_weight_measurement_title), getString(R.string.edit_stats_weight_measure_title_lb)));
        } else {
            mWeightTitle.setText(String.format(getString(R.string.body_stats_weight_measurement_title), getString(R.string.edit_stats_weight_measure_title_kg)));
        }

        final ListView listView = getListView();
        // Lets EditTexts inside the rows take focus and typing. Without FOCUS_AFTER_DESCENDANTS
        // and setItemsCanFocus(true) the ListView would keep focus for itself.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setItemsCanFocus(true);

        // The handler calls onQueryComplete on the thread that created it, here the main thread,
        // so the callback can update the adapter directly.
        AsyncQueryHandler handler = new AsyncQueryHandler(getActivity().getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                mMeasurements = new ArrayList<Measurement>();

                cursor.moveToFirst();
                while (!cursor.isAfterLast()) {
                    // Measures columns are read by position: 0 measure id, 1 metric unit id, 2
                    // imperial unit id, 3 measure name, 4 metric unit name, 5 imperial unit name.
                    String measureId = cursor.getString(0);
                    Measurement measurement = null;
                    String storedMeasurementId = null;
                    // When an entry is edited, each measure looks up its stored measurement for
                    // that entry, filtered by measure id. The query runs synchronously inside this
                    // callback.
                    if (!TextUtils.isEmpty(mBodyStatsId)) {
                        Cursor c = getActivity().getContentResolver().query(TrainerContract.BodyStats.buildBodyStatsMeasuresUri(mBodyStatsId),
                                Query.PROJECTION, "measurement_measure_id=?", new String[]{measureId}, null);
                        if (c.moveToFirst()) {
                            // Indexes follow Query.PROJECTION: 7 measurement id, 9 unit id, 10
                            // value, 11 measure name, 12 unit name. A stored row with an empty
                            // value takes the default unit below but keeps its id, so a value
                            // typed later updates that row.
                            storedMeasurementId = c.getString(7);
                            String value = c.getString(10);
                            if (!TextUtils.isEmpty(value)) {
                                measurement = new Measurement(c.getString(7), measureId, c.getString(9), value,
                                        c.getString(11) + " (" + c.getString(12) + ")", c.getString(12));
                            }
                        }
                        c.close();
                    }

                    // A measure with no stored value takes the unit matching the account setting.
                    // Its label is the name plus the unit in parentheses, for example "Waist
                    // (cm)".
                    if (measurement == null) {
                        if (mImperialMeasurements) {
                            measurement = new Measurement(measureId, cursor.getString(2), cursor.getString(3) + " (" + cursor.getString(5) + ")", cursor.getString(5));
                        } else {
                            measurement = new Measurement(measureId, cursor.getString(1), cursor.getString(3) + " (" + cursor.getString(4) + ")", cursor.getString(4));
                        }
                        measurement.measurementId = storedMeasurementId;
                    }

                    mMeasurements.add(measurement);
                    cursor.moveToNext();
                }
                cursor.close();

                // Hands over the same list object, so later edits through the rows change these
                // Measurement items.
                if (mMeasurementsAdapter != null)
                    mMeasurementsAdapter.setMeasurements(mMeasurements);
            }
        };
        // Token -1 and a null cookie are not used by the callback. The null projection returns the
        // provider's default columns, read by position above.
        handler.startQuery(-1, null, TrainerContract.Measures.ACTUAL_MEASURES_CONTENT_URI, null, null, null, null);

        if (!TextUtils.isEmpty(mBodyStatsId)) {
            AsyncQueryHandler handler2 = new AsyncQueryHandler(getActivity().getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);
                    cursor.moveToFirst();

                    if (!cursor.isAfterLast()) {

                        // Only the first row is read. Its columns follow Query.PROJECTION: 0 date,
                        // 1 images, 2 metric weight, 3 imperial weight, 4 fat, 5 note, 6 cycle id.
                        recreateImages(cursor.getString(1));
                        long statsDate = cursor.getLong(0);
                        setStatsDate(statsDate);

                        // The weight column matches the unit setting and is rounded up to one
                        // decimal for display. For example, a stored 72.34 shows as 72.4 and 72.3
                        // stays 72.3.
                        float weight = mImperialMeasurements ? cursor.getFloat(3) : cursor.getFloat(2);
                        // Round the decimal text of the float, not its binary expansion
                        mWeightEditText.setText(Float.toString(new BigDecimal(Float.toString(weight)).setScale(1, RoundingMode.UP).floatValue()));
                        mFatEditText.setText(cursor.getString(4));
                        mInfoEditText.setText(cursor.getString(5));
                        mCycleId = cursor.getString(6);
                    }
                    cursor.close();
                }
            };
            handler2.startQuery(-1, null, TrainerContract.BodyStats.buildBodyStatsMeasuresUri(mBodyStatsId), Query.PROJECTION, null, null, null);
        }
    }

    /**
     * Column list used both for loading the entry header and for each stored measurement lookup.
     * The loaders read these columns by their position in this array.
     */
    private interface Query
    {
        public static final String[] PROJECTION = {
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
                "unit_name_localized"
        };
    }

    /**
     * Opens the detail screen on the given image with the whole list as a comma-separated string.
     * Its result, request code 1, returns the list to rebuild the views.
     */
    private void showImageDetails(int imageWithIndex) {

        Intent in = new Intent(getActivity(), BodyStatsImageDetailActivity.class);
        in.putExtra("com.aldevia.extra.EXERCISE_IMAGES", UIUtils.createComaSeparatedString(mImages));
        in.putExtra("com.aldevia.extra.EXTRA_IMAGE", imageWithIndex);
        in.setAction(Intent.ACTION_EDIT);
        startActivityForResult(in, 1);
    }

    /**
     * One row of the measurement list and one measurement row to save. measureValue is changed in
     * place by the row's text watcher.
     */
    private static class Measurement {
        /**
         * Used for measures without a stored value, so measurementId and measureValue start as
         * null.
         */
        public Measurement(String measureId, String unitId, String measureName, String unitName) {
            this.measureId = measureId;
            this.unitId = unitId;
            this.measureName = measureName;
            this.unitName = unitName;
        }

        /**
         * Used when a stored measurement with a value is found, so the row shows that value and
         * the save updates the same row.
         */
        public Measurement(String measurementId, String measureId, String unitId, String measureValue, String measureName, String unitName) {
            this.measurementId = measurementId;
            this.measureId = measureId;
            this.unitId = unitId;
            this.measureValue = measureValue;
            this.measureName = measureName;
            this.unitName = unitName;
        }

        public String measureId;
        public String unitId;
        /**
         * Id of the stored measurement row. When it is null, or no such row is found at save time,
         * the save inserts a new row instead.
         */
        public String measurementId;

        /**
         * Text typed or loaded, or null when the field is empty. A new measurement with a null
         * value is not inserted.
         */
        public String measureValue;

        public String measureName;
        public String unitName;
    }

    /**
     * Feeds Measurement rows to the list. Row views are recycled, so each bind moves the
     * EditText's single watcher to the row's current Measurement.
     */
    private class MeasurementsAdapter extends BaseAdapter {
        private Context mContext;
        private List<Measurement> mAdapterMeasurements = new ArrayList<Measurement>();

        /**
         * Tracks the one watcher attached to each recycled EditText so it can be removed before
         * the view is bound again.
         */
        private Map<EditText, TextWatcher> watchers = new HashMap<EditText, TextWatcher>();

        public void setMeasurements(List<Measurement> measurements) {
            // Keeps the caller's list rather than a copy, then redraws.
            mAdapterMeasurements = measurements;
            notifyDataSetChanged();
        }

        public MeasurementsAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            return mAdapterMeasurements.size();
        }

        @Override
        public Object getItem(int position) {
            return mAdapterMeasurements.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Items have no stable ids, so the position serves as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v;

            // A recycled view is reused as is, and bindView below fully rebinds it either way.
            if (convertView == null) {
                v = newView(mContext, mAdapterMeasurements.get(position), parent);
            } else {
                v = convertView;
            }

            bindView(v, mContext, mAdapterMeasurements.get(position));
            return v;
        }

        private View newView(Context context, Measurement measurement, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.measurement_list_item, parent, false);
            return view;
        }

        private void bindView(View view, Context context, final Measurement measurement) {
            TextView measureName = (TextView) view.findViewById(R.id.body_stats_measure_name);
            EditText measureValue = (EditText) view.findViewById(R.id.body_stats_measure_value);
            View infoView = view.findViewById(R.id.about_button);

            final String measureId = measurement.measureId;
            // The dialog title, text and picture are looked up by measure id, and the picture is
            // fitted to the message width as in the header dialogs.
            infoView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                    alertDialogBuilder.setTitle(TrainerContract.Measures.getMeasureDescriptionTitleResource(measureId));
                    alertDialogBuilder
                            .setMessage(TrainerContract.Measures.getMeasureDescriptionTextResource(measureId))
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // show it
                    alertDialog.show();

                    final TextView textView = (TextView) alertDialog.findViewById(android.R.id.message);
                    textView.setBackgroundColor(getResources().getColor(android.R.color.white));
                    textView.setTextAppearance(getActivity(), android.R.style.TextAppearance_Small);
                    textView.setPadding(textView.getPaddingLeft(), 0, textView.getPaddingRight(), textView.getPaddingBottom());
                    textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                        @SuppressWarnings("deprecation")
                        @Override
                        public void onGlobalLayout() {
                            UIUtils.removeOnGlobalLayoutListener(textView, this);
                            Drawable img = getResources().getDrawable(TrainerContract.Measures.getMeasureDescriptionImageResource(measureId));
                            textView.setCompoundDrawables(null, scaleDrawable(img, textView.getWidth()), null, null);
                        }
                    });

                }
            });

            // The new watcher is attached before setText. setText then only writes the same value
            // into this row's Measurement. If a recycled field's old watcher were still attached,
            // setText would overwrite the value of the measurement that view showed before.
            applyWatcher(measureValue, new NumberTextWatcher(measurement));
            measureName.setText(measurement.measureName);
            measureValue.setText(measurement.measureValue);
        }

        /**
         * Each EditText carries at most one watcher from this adapter. Any previous one is removed
         * and the map entry is replaced.
         */
        private void applyWatcher(final EditText editText, TextWatcher watcher) {

            if (watchers.containsKey(editText)) {
                editText.removeTextChangedListener(watchers.get(editText));
                watchers.remove(editText);
            }

            editText.addTextChangedListener(watcher);
            watchers.put(editText, watcher);
        }

        /**
         * Writes every text change straight into its Measurement, which is an item of the shared
         * mMeasurements list.
         */
        private class NumberTextWatcher implements TextWatcher {

            private Measurement measurement;

            protected NumberTextWatcher(Measurement measurement) {
                this.measurement = measurement;
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (measurement != null) {
                    // An empty field stores null rather than "", so the save can tell a blank new
                    // measurement and skip it.
                    if (TextUtils.isEmpty(s)) {
                        measurement.measureValue = null;
                    } else {
                        measurement.measureValue = s.toString();
                    }
                }
            }
        }
    }

    /**
     * Date dialog that serves more than one kind of target fragment and reports to its target.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default values for the picker
            final Calendar c = Calendar.getInstance();

            // Only a RepetitionFinishedDialogFragment target presets the dialog. For this screen
            // it always opens on today, not on mStatsDate.
            if (getTargetFragment() instanceof RepetitionFinishedDialogFragment) {
                c.setTimeInMillis(((RepetitionFinishedDialogFragment) getTargetFragment()).getFinishedTime());
            }


            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), this, year, month, day);
        }

        /**
         * The month is zero-based, as both the dialog and Calendar use it. The Calendar starts at
         * the current time, so the result keeps today's time of day on the chosen date.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {

            final Calendar c = Calendar.getInstance();
            c.set(year, month, day);

            // Other target types get no callback from this branch.
            if (getTargetFragment() instanceof BodyStatsEditFragment) {
                ((BodyStatsEditFragment) getTargetFragment()).setStatsDate(c.getTimeInMillis());
            }
        }

    }

    /**
     * Stores the date and updates the header label. It needs mStatsDateView, which onViewCreated
     * assigns.
     */
    public void setStatsDate(long statsDate) {
        mStatsDate = statsDate;
        mStatsDateView.setText(UIUtils.formatDate1(statsDate));
    }

    /**
     * Saves the entry and its measurements off the main thread. Its fields shadow the fragment's
     * fields of the same names, so assigning a new id here does not change the fragment's
     * mBodyStatsId. It returns the entry id on success and null on failure.
     */
    public class AddBodyStatsTask extends AsyncTask<Void, Void, String> {
        private Context mContext;
        private List<String> mImages;
        private float mWeight;
        private String mFatPercentage;
        private String mInfo;
        private long mDate;
        private List<Measurement> mMeasurements;
        private boolean mImperialMeasurements;
        private String mCycleId;
        private String mBodyStatsId;

        public AddBodyStatsTask(Context context, List<String> images, float weight, String fatPercentage,
                                String info, long date, List<Measurement> measurements, boolean imperialMeasurements,
                                String cycleId, String bodyStatsId) {
            super();
            this.mContext = context;
            this.mImages = images;
            // Round the decimal text of the float, not its binary expansion
            this.mWeight = new BigDecimal(Float.toString(weight)).setScale(1, RoundingMode.UP).floatValue();
            this.mFatPercentage = fatPercentage;
            this.mInfo = info;
            this.mDate = date;
            this.mMeasurements = measurements;
            this.mImperialMeasurements = imperialMeasurements;
            this.mCycleId = cycleId;
            this.mBodyStatsId = bodyStatsId;
        }

        @Override
        protected String doInBackground(Void... unused) {

            try {

                // A non-empty id means an update of that entry, and an empty one means an insert
                // with a new id.
                boolean update = !TextUtils.isEmpty(mBodyStatsId);

                ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                // One timestamp serves as the new entry id suffix, as part of new measurement ids
                // and as the last-update time of every row in the batch.
                final long time = new Date().getTime();

                ContentProviderOperation.Builder builder;
                final ContentResolver cr = mContext.getContentResolver();

                if (update) {
                    builder = ContentProviderOperation.newUpdate(TrainerContract.BodyStats.buildBodyStatsUri(mBodyStatsId));
                } else {
                    // New ids join a fixed prefix and the millisecond time, for example
                    // "body_stats_" followed by the timestamp digits.
                    mBodyStatsId = "body_stats_" + time;
                    builder = ContentProviderOperation.newInsert(TrainerContract.BodyStats.CONTENT_URI);
                    builder.withValue("body_stats_id", mBodyStatsId);
                    // The account's entry counter is raised when the insert is built, before the
                    // batch runs.
                    AccountUtils.incrementBodyStatsMeasurementCount(mContext);
                }
                builder.withValue("body_stats_date", mDate);
                builder.withValue("body_stats_images", UIUtils.createComaSeparatedString(mImages));

                // Both weight columns are written. The entered weight goes into its own unit's
                // column, and the converted value is rounded up to one decimal for the other
                // column.
                if (mImperialMeasurements) {
                    builder.withValue("weight_metric", new BigDecimal(TrainerContract.BodyStats.getKilogramValue(mWeight)).setScale(1, RoundingMode.UP).floatValue());
                    builder.withValue("weight_imperial", mWeight);
                } else {
                    builder.withValue("weight_metric", mWeight);
                    builder.withValue("weight_imperial", new BigDecimal(TrainerContract.BodyStats.getPoundValue(mWeight)).setScale(1, RoundingMode.UP).floatValue());
                }

                builder.withValue("fat_percentage", mFatPercentage);
                builder.withValue("body_stats_text", mInfo);
                builder.withValue("body_stats_cycle_id", mCycleId);
                // The entry is marked not deleted and stamped with this save's time, both on
                // insert and on update.
                builder.withValue("body_stats_deleted", false);
                builder.withValue("body_stats_last_update_time", time);

                batch.add(builder.build());

                // Counts inserted measurements only, so each insert gets a distinct index within
                // this save.
                int i = 0;
                for (Measurement measurement : mMeasurements) {
                    boolean u = false;

                    if (update) {
                        // Updates are used only when the stored row still exists. Otherwise the
                        // measurement falls through to an insert.
                        if (!TextUtils.isEmpty(measurement.measurementId)) {
                            Cursor cursor = cr.query(TrainerContract.Measurements.buildMeasurementUri(measurement.measurementId),
                                    new String[]{"measurement_id"}, null, null, null);
                            if (cursor.moveToFirst()) {
                                builder = ContentProviderOperation.newUpdate(TrainerContract.Measurements.buildMeasurementUri(measurement.measurementId));
                                u = true;
                            }
                            cursor.close();
                        }
                    }

                    if (!u) {
                        builder = ContentProviderOperation.newInsert(TrainerContract.Measurements.CONTENT_URI);
                        // For example, the third insert gets "measurement_2_" followed by the
                        // entry id and then the timestamp digits with no separator between them.
                        String measurementId = "measurement_" + i + "_" + mBodyStatsId + time;
                        i++;
                        builder.withValue("measurement_id", measurementId);
                    }
                    // Parent, measure, unit, value, deleted flag and time are set on both update
                    // and insert builders.
                    builder.withValue("parent_body_stats_id", mBodyStatsId);
                    builder.withValue("measurement_measure_id", measurement.measureId);
                    builder.withValue("measurement_unit_id", measurement.unitId);

                    builder.withValue("measurement_value", measurement.measureValue);
                    builder.withValue("measurement_deleted", false);
                    builder.withValue("measurement_last_update_time", time);

                    // New measurements without a value are not stored
                    if (!u && TextUtils.isEmpty(measurement.measureValue)) continue;
                    // Existing rows are updated even when their value is empty, which writes a
                    // null value. A skipped new row has already advanced i, so insert indexes may
                    // have gaps.
                    batch.add(builder.build());
                }

                // The entry operation was added first, so the batch always has at least one
                // operation here. A successful apply returns the id, and any exception leads to
                // null.
                if (!batch.isEmpty()) {
                    // All operations go in one batch to the provider authority "com.aldevia".
                    cr.applyBatch("com.aldevia", batch);
                    return mBodyStatsId;
                }
            } catch (Exception e) {
                // Any failure, including a failed batch, ends as a null result, so the screen
                // stays open.
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String bodyStatsId) {

            // The fragment may have been detached while the task ran. In that case nothing
            // happens.
            if (getActivity() != null) {

                // On failure the screen stays open and only a line is printed. On success the
                // activity finishes.
                if (TextUtils.isEmpty(bodyStatsId)) {
                    System.err.println("Error");
                } else {
                    getActivity().finish();
                }
            }
        }
    }

    /**
     * Hides the keyboard when list dragging starts, so the soft input does not stay open over a
     * field that scrolls away.
     */
    protected class FixScrollingBugScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(final AbsListView view, final int firstVisibleItem,
                             final int visibleItemCount, final int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(final AbsListView listView, final int scrollState) {

            // Only the start of a finger drag counts. Flings and idle states leave focus alone.
            if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {

                final View currentFocusedView = getActivity().getCurrentFocus();
                if (null != currentFocusedView) {
                    final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
                    currentFocusedView.clearFocus();
                }
            }
        }
    }

    /**
     * Connects to the media scanner for one file and adds the resulting content Uri to the images
     * once scanning finishes.
     */
    final class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {

        private MediaScannerConnection mMs;
        private String path;

        /**
         * connect() is asynchronous, so the scan starts in onMediaScannerConnected when the
         * connection is ready.
         */
        public SingleMediaScanner(Context context, String path) {
            this.path = path;
            mMs = new MediaScannerConnection(context, this);
            mMs.connect();
        }

        /**
         * A null MIME type lets the scanner decide the type from the file.
         */
        public void onMediaScannerConnected() {
            mMs.scanFile(path, null);
        }

        /**
         * Disconnects first, since this scanner handles a single file, then reads a thumbnail from
         * the new Uri.
         */
        public void onScanCompleted(String path, final Uri uri) {
            mMs.disconnect();

            Bitmap bitmap = FileUtils.getImageThumbnail(getActivity(), uri);
            // The image is added only if a thumbnail can be read from the scanned Uri. The
            // scanner calls back on its own thread, so the views change on the main one.
            if (bitmap != null) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        addImageToView(uri);
                    }
                });
            }
        }
    }
}
