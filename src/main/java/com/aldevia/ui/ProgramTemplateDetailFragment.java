/*
 * Shows one training program template read from a content URI passed in the fragment arguments,
 * and offers to buy it, download it, or create a program from it. onCreate takes the URI,
 * onActivityCreated starts loader 1, and each finished load goes to buildUiFromCursor, which shows
 * one of four action blocks and wires their click handlers. A content observer, registered from
 * onResume to onPause, forces loader 1 to reload whenever template rows change. The download block
 * starts ProgramDownloadTask, which fetches two files, replaces the program's cycle, training and
 * set rows with those parsed from JSON, applies localized phrases and flags the template as
 * downloaded.
 */
package com.aldevia.ui;

import static com.aldevia.util.LogUtils.LOGD;
import static com.aldevia.util.LogUtils.LOGE;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.aldevia.R;
import com.aldevia.baselib.Screen;
import com.aldevia.io.model.Cycle;
import com.aldevia.io.model.Phrase;
import com.aldevia.io.model.ProgramParserContainer;
import com.aldevia.io.model.Training;
import com.aldevia.io.model.TrainingSet;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.DiskLruCache;
import com.aldevia.util.ImportUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;
import com.aldevia.util.Maps;
import com.aldevia.util.UIUtils;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

/**
 * A {@link Fragment} used to display a single training program template.
 */
public class ProgramTemplateDetailFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Log tag used by the LOGD and LOGE calls in the download task.
     */
    private static final String TAG = LogUtils.makeLogTag(ProgramTemplateDetailFragment.class);

    private TextView mSkuPriceView;
    private WebView mInfoView;
    private ImageView mImageView;
    private TextView mNameView;
    /**
     * The buy, create, download and downloading blocks are switched so that after each rebuild or
     * click exactly one of them is visible.
     */
    private View mCreateProgramBlockView;
    private View mBuyBlockView;
    private View mDownloadProgramBlockView;
    private View mProgramDownloadingBlockView;
    private ProgressBar mDownloadProgressBar;

    /**
     * Kept in fields because the download click handler reads them after the cursor is gone; each
     * rebuild overwrites them with the latest row.
     */
    private String mInfoFull;
    private String mProgramContents;

    /**
     * Template URI from the arguments; also the source of the program id passed to the generation
     * screen and the download task.
     */
    private Uri mUri;
    /**
     * Width of the root view after its first layout, passed to the image loader as target width;
     * it stays 0 if the cursor arrives before layout.
     */
    public int mRootWidth = 0;

    /**
     * Posts onto a Handler created on the thread that builds the fragment; it does nothing once
     * detached, otherwise it forces loader 1 to requery so buildUiFromCursor runs again with fresh
     * data.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        public void onChange(boolean selfChange) {
            if (getActivity() == null) {
                return;
            }
            Loader<Cursor> loader = getLoaderManager().getLoader(1);
            if (loader != null) {
                loader.forceLoad();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment arguments are turned back into an Intent so the template URI can be read as
        // its data.
        Intent intent = BaseActivity.fragmentArgumentsToIntent(getArguments());
        mUri = intent.getData();

        // With no URI the fragment stays blank, because onActivityCreated starts no loader.
        if (mUri == null) {
            return;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 1 must match the id the observer looks up with getLoader(1).
        if (mUri != null) {
            // Start background query to load program template details
            getLoaderManager().initLoader(1, null, this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The layout listener reads the width once, after the first layout pass, then removes
        // itself so later layouts do not overwrite it.
        final ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_program_template_detail, null);

        // Get width of root view
        rootView.getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        mRootWidth = rootView.getWidth();
                        UIUtils.removeOnGlobalLayoutListener(rootView, this);
                    }
                });

        mNameView = (TextView) rootView.findViewById(R.id.program_template_name);
        mNameView.setVisibility(View.GONE);
        mInfoView = (WebView) rootView.findViewById(R.id.program_template_info);
        // A transparent WebView lets the layout background show behind the info page.
        mInfoView.setBackgroundColor(Color.TRANSPARENT);
        mImageView = (ImageView) rootView.findViewById(R.id.program_template_image);

        mBuyBlockView = rootView.findViewById(R.id.buy_program_block);
        mCreateProgramBlockView = rootView.findViewById(R.id.create_program_block);
        mDownloadProgramBlockView = rootView.findViewById(R.id.download_program_block);
        mProgramDownloadingBlockView = rootView.findViewById(R.id.program_downloading_block);
        mSkuPriceView = (TextView) rootView.findViewById(R.id.sku_price);

        mDownloadProgressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar_horizontal);
        mDownloadProgressBar.setIndeterminate(false);
        // Six steps: the download task starts at 0, increments five times (info file, contents
        // file, clearing, parsing, localizing) and then jumps to 6 when installation is committed.
        mDownloadProgressBar.setMax(6);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // notifyForDescendants is true, so a change to any single template URI below CONTENT_URI
        // also triggers a reload.
        getActivity().getContentResolver().registerContentObserver(
                TrainerContract.TrainingProgramsTemplates.CONTENT_URI, true, mObserver);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Unregistering here keeps reload requests from arriving while the fragment is paused.
        getActivity().getContentResolver().unregisterContentObserver(mObserver);
    }

    /**
     * The columns we are interested in from the database
     */
    private interface Query {
        /**
         * Column order here defines the index constants below; adding or reordering a column
         * requires renumbering them.
         */
        String[] PROJECTION = {
                "program_name_localized",
                "program_info_localized",
                "program_info_full_localized",
                "program_promo_pic_localized",
                "program_sku_id",
                "program_sku_price",
                "program_sku_bought",
                "program_downloaded",
                "program_contents"
        };

        int PROGRAM_NAME_LOCALIZED = 0;
        int PROGRAM_INFO_LOCALIZED = 1;
        int PROGRAM_INFO_FULL_LOCALIZED = 2;
        int PROGRAM_PROMO_PIC_LOCALIZED = 3;
        int PROGRAM_SKU_ID_LOCALIZED = 4;
        int PROGRAM_SKU_PRICE_LOCALIZED = 5;
        int PROGRAM_SKU_BOUGHT_LOCALIZED = 6;
        int PROGRAM_DOWNLOADED_LOCALIZED = 7;
        int PROGRAM_CONTENTS_LOCALIZED = 8;
    }

    /**
     * Picks the visible block from the first row. A non-empty sku with bought not 1 gives the buy
     * block. Otherwise, downloaded 1 with the full info file present gives the create block.
     * Anything else, e.g. a free template not yet downloaded, gives the download block.
     */
    public void buildUiFromCursor(final Cursor cursor) {
        if (getActivity() == null) {
            return;
        }

        // An empty cursor leaves every view in its current state and sets no click handlers.
        if (!cursor.moveToFirst()) {
            return;
        }

        // Load promo picture
        {
            // The image is only requested when a picture URL exists, scaled to the measured root
            // width.
            String imageUrl = cursor.getString(Query.PROGRAM_PROMO_PIC_LOCALIZED);
            if (!TextUtils.isEmpty(imageUrl)) {
                UIUtils.startLoadingImage(getActivity(), mImageView, imageUrl, R.drawable.ic_launcher, 0,
                        mRootWidth, 0);
            }
        }

        // Obtain sku for product id
        final String skuId = cursor.getString(Query.PROGRAM_SKU_ID_LOCALIZED);
        // Flags are stored as integers; only the value 1 counts as true.
        final boolean isBought = cursor.getInt(Query.PROGRAM_SKU_BOUGHT_LOCALIZED) == 1;
        final boolean isDownloaded = cursor.getInt(Query.PROGRAM_DOWNLOADED_LOCALIZED) == 1;

        mInfoFull = cursor.getString(Query.PROGRAM_INFO_FULL_LOCALIZED);
        mProgramContents = cursor.getString(Query.PROGRAM_CONTENTS_LOCALIZED);

        // Paid template not yet bought: show the price and the short info page bundled in the app
        // assets.
        if (!TextUtils.isEmpty(skuId) && !isBought) {
            // First show a buy block
            mBuyBlockView.setVisibility(View.VISIBLE);
            mCreateProgramBlockView.setVisibility(View.GONE);
            mDownloadProgramBlockView.setVisibility(View.GONE);
            mProgramDownloadingBlockView.setVisibility(View.GONE);

            String skuPrice = cursor.getString(Query.PROGRAM_SKU_PRICE_LOCALIZED);
            mSkuPriceView.setText(skuPrice);
            loadInfoUrl("file:///android_asset/routines/"
                    + cursor.getString(Query.PROGRAM_INFO_LOCALIZED));
        } else {
            // The flag alone is not enough: if it is set but the local info file is missing, the
            // download block is shown so the program can be fetched again.
            if (isDownloaded && UIUtils.checkLocalFileExist(mInfoFull, getActivity())) {
                // Only if file exists
                mBuyBlockView.setVisibility(View.GONE);
                mCreateProgramBlockView.setVisibility(View.VISIBLE);
                mDownloadProgramBlockView.setVisibility(View.GONE);
                mProgramDownloadingBlockView.setVisibility(View.GONE);
                // getFileStreamPath resolves the name in the app's private files directory, the
                // same directory openFileInput reads from in the download task.
                loadInfoUrl("file://"
                        + getActivity().getFileStreamPath(mInfoFull)
                        .getAbsolutePath());
            } else {
                mBuyBlockView.setVisibility(View.GONE);
                mCreateProgramBlockView.setVisibility(View.GONE);
                mDownloadProgramBlockView.setVisibility(View.VISIBLE);
                mProgramDownloadingBlockView.setVisibility(View.GONE);

                loadInfoUrl("file:///android_asset/routines/"
                        + cursor.getString(Query.PROGRAM_INFO_LOCALIZED));
            }
        }

        // Handlers are reattached on every rebuild, replacing earlier ones, and capture the sku id
        // of this row.
        mBuyBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The purchase flow starts only when the host is a BaseActivity with a non-null
                // helper; otherwise the click has no effect. It uses request code 10001 and an
                // empty payload.
                String payload = "";
                if (getActivity() instanceof BaseActivity && ((BaseActivity) getActivity()).mHelper != null) {
                    ((BaseActivity) getActivity()).mHelper.launchPurchaseFlow(getActivity(), skuId, 10001,
                            ((BaseActivity) getActivity()).mPurchaseFinishedListener, payload);
                }
            }
        });

        mCreateProgramBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The program id is derived from the template URI rather than from a cursor
                // column.
                Intent intent = new Intent(getActivity(), ProgramGenerationActivity.class);
                intent.putExtra("com.aldevia.extra.PROGRAM_TEMPLATE_ID",
                        TrainerContract.TrainingProgramsTemplates.getTrainingProgramId(mUri));
                intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE",
                        getString(R.string.programm_generation));
                startActivity(intent);
            }
        });

        mDownloadProgramBlockView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloading block replaces the download block at once, before the task is
                // started.
                mBuyBlockView.setVisibility(View.GONE);
                mCreateProgramBlockView.setVisibility(View.GONE);
                mDownloadProgramBlockView.setVisibility(View.GONE);
                mProgramDownloadingBlockView.setVisibility(View.VISIBLE);

                // Lock orientation
                Screen.lockOrientation(getActivity());
                // Arguments must keep this order: program id, full info file name, contents file
                // name, as doInBackground reads them as params 0, 1 and 2.
                new ProgramDownloadTask(getActivity()).execute(
                        TrainerContract.TrainingProgramsTemplates.getTrainingProgramId(mUri),
                        mInfoFull, mProgramContents);
            }

        });
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle data) {
        // Queries the template URI with the fixed projection and no selection, so the provider
        // decides which row matches.
        return new CursorLoader(getActivity(), mUri, Query.PROJECTION, null, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Runs for the first load and for every reload forced by the observer, rebuilding blocks
        // and handlers each time.
        buildUiFromCursor(data);
    }

    /**
     * No cursor is kept in a field, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void loadInfoUrl(String url) {
        // Load the URL into the WebView
        mInfoView.loadUrl(url);
        // Single column layout fits the info page to the screen width.
        mInfoView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    /**
     * Installs a program template off the UI thread: the result is true only if every step
     * finished without an exception.
     */
    public class ProgramDownloadTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Activity context captured when the download button was clicked; used for the content
         * resolver, preferences and file access.
         */
        private Context mContext;

        public ProgramDownloadTask(Context context) {
            super();
            mContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String programId = params[0];
            String programInfoFullFileName = params[1];
            String programContentsFileName = params[2];

            ContentResolver cr = mContext.getContentResolver();
            // The file names are appended directly to this base, so the stored value must end with
            // a slash.
            String programsUrl = PreferenceManager.getDefaultSharedPreferences(mContext)
                    .getString("programs_download_url", "https://downloads.example/programs/9/");

            // Any exception from downloading, querying, parsing or applying batches ends the task,
            // is logged and yields false.
            try {
                mDownloadProgressBar.setProgress(0);

                LOGD(TAG, "Downloading program info file " + programsUrl + programInfoFullFileName);
                // Download program info
                mDownloadProgressBar.incrementProgressBy(1);
                // The info file is fetched first so that, after success, the create block can load
                // it as a local page.
                UIUtils.downloadUrlToLocalFile(programsUrl + programInfoFullFileName,
                        programInfoFullFileName, mContext);

                // Download program contents
                LOGD(TAG, "Downloading program contents file " + programsUrl + programContentsFileName);
                mDownloadProgressBar.incrementProgressBy(1);
                UIUtils.downloadUrlToLocalFile(programsUrl + programContentsFileName,
                        programContentsFileName, mContext);

                // One list collects the deletes of old rows and the inserts of new rows, which are
                // then applied together.
                ArrayList<ContentProviderOperation> batch = Lists.newArrayList();

                LOGD(TAG, "Clear old training data");
                // Clear old training data
                mDownloadProgressBar.incrementProgressBy(1);
                // Walks cycles of this program, then trainings of each cycle, then sets of each
                // training, queuing a delete for every row found by its id.
                Cursor cycleCursor = cr.query(TrainerContract.TrainingCyclesTemplates.CONTENT_URI,
                        new String[]{"cycle_id"},
                        "program_id=?",
                        new String[]{programId}, null);
                // On an empty cursor isAfterLast is already true, so the loop body never runs.
                cycleCursor.moveToFirst();
                while (!cycleCursor.isAfterLast()) {
                    String cycleId = cycleCursor.getString(0);

                    ContentProviderOperation.Builder builder = ContentProviderOperation
                            .newDelete(TrainerContract.TrainingCyclesTemplates.buildTrainingCycleUri(cycleId));

                    batch.add(builder.build());

                    Cursor trainingCursor = cr.query(
                            TrainerContract.TrainingsTemplates.CONTENT_URI,
                            new String[]{"training_id"},
                            "cycle_id=?",
                            new String[]{cycleId}, null);
                    trainingCursor.moveToFirst();
                    while (!trainingCursor.isAfterLast()) {
                        String trainingId = trainingCursor.getString(0);

                        batch.add(ContentProviderOperation
                                .newDelete(TrainerContract.TrainingsTemplates.buildTrainingUri(trainingId))
                                .build());

                        Cursor repetitionCursor = cr.query(
                                TrainerContract.TrainingSetsTemplates.CONTENT_URI,
                                new String[]{"set_repetition_id"},
                                "training_id=?",
                                new String[]{trainingId}, null);
                        repetitionCursor.moveToFirst();
                        while (!repetitionCursor.isAfterLast()) {
                            String repetitionId = repetitionCursor.getString(0);

                            batch.add(ContentProviderOperation
                                    .newDelete(TrainerContract.TrainingSetsTemplates.buildSetRepetitonUri(repetitionId))
                                    .build());

                            repetitionCursor.moveToNext();
                        }
                        repetitionCursor.close();

                        trainingCursor.moveToNext();
                    }
                    trainingCursor.close();

                    cycleCursor.moveToNext();
                }
                cycleCursor.close();

                LOGD(TAG, "Parsing new cycles");

                // Obtain downloaded file
                mDownloadProgressBar.incrementProgressBy(1);
                // Reads the downloaded contents file as UTF-8 text; the stream is closed even if
                // reading throws.
                FileInputStream is = mContext.openFileInput(programContentsFileName);
                String json;
                try {
                    json = DiskLruCache.readFully(new InputStreamReader(is, "UTF-8"));
                } finally {
                    is.close();
                }

                Gson gson = new Gson();
                // Gson maps the JSON onto the container; an empty file yields null, which skips
                // parsing and leaves the phrase map empty.
                ProgramParserContainer container = gson.fromJson(json, ProgramParserContainer.class);

                // Inserts follow the nesting order cycle, its trainings, their sets; a record
                // without an id is skipped but its children are still parsed. Links between rows
                // come from each record's own foreign key fields, not from the nesting.
                if (container != null && container.cycles != null) {
                    for (Cycle cycle : container.cycles) {
                        parseCycleTemplate(cycle, batch);
                        if (cycle.trainings != null && cycle.trainings.length > 0) {
                            for (Training training : cycle.trainings) {
                                parseTrainingTemplate(training, batch);
                                if (training.sets != null && training.sets.length > 0) {
                                    for (TrainingSet repetition : training.sets) {
                                        parseRepetitionTemplate(repetition, batch);
                                    }
                                }
                            }
                        }
                    }
                }

                // Stash changes into database
                cr.applyBatch("com.aldevia", batch);
                // The deletes and inserts have been applied; clearing the list lets it gather the
                // localization and flag updates without repeating them.
                batch.clear();

                LOGD(TAG, "New cycles commited, ald data cleared");

                // Detecting locale
                String systemLocale = getString(R.string.system_locale);
                // Maps phrase identifier to localized text for the ImportUtils calls below.
                Map<String, ImportUtils.LocalizationPhrase> phrases = Maps.newHashMap();
                // Russian phrases are chosen when the system_locale resource equals "ru", English
                // otherwise; a null container or array leaves the map empty.
                Phrase[] localisedPhrases = container == null ? null
                        : ("ru".equals(systemLocale)) ? container.translationRu
                        : container.translationEn;
                // A later phrase with the same identifier replaces an earlier one.
                for (int i = 0; localisedPhrases != null && i < localisedPhrases.length; i++) {
                    Phrase phrase = localisedPhrases[i];
                    phrases.put(phrase.identifier, new ImportUtils.LocalizationPhrase(phrase.text));
                }

                // Stashing localized data
                LOGD(TAG, "Localizing program");
                mDownloadProgressBar.incrementProgressBy(1);
                // These calls receive the resolver, the phrases and the shared batch, which is
                // applied once after the flag update is added.
                ImportUtils.changeTrainingCyclesDbLocale(cr, phrases, batch);
                ImportUtils.changeTrainingsDbLocale(cr, phrases, batch);
                ImportUtils.changeTrainingSetsDbLocale(cr, phrases, batch);

                // Set downloaded flag for template
                ContentProviderOperation.Builder builder = ContentProviderOperation
                        .newUpdate(TrainerContract.TrainingProgramsTemplates
                                .buildTrainingProgramUri(programId));

                // buildUiFromCursor reads this column as an integer and expects 1 for true.
                builder.withValue("program_downloaded", true);

                batch.add(builder.build());

                // If this second batch fails, the new cycles from the first batch stay, but the
                // flag is not set, so the download block is shown again.
                cr.applyBatch("com.aldevia", batch);

                LOGD(TAG, "New program installed");
                // Forces the bar to the full 6 steps after the last commit.
                mDownloadProgressBar.setProgress(mDownloadProgressBar.getMax());

            } catch (Exception e) {
                LOGE(TAG, "Global fail", e);
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread after doInBackground returns.
            super.onPostExecute(result);

            // Unlock orientation
            Screen.unlockOrientation(getActivity());

            // On failure the download block comes back so the user can retry; on success the
            // downloading block stays until a reload rebuilds the blocks.
            if (!result) {
                mBuyBlockView.setVisibility(View.GONE);
                mCreateProgramBlockView.setVisibility(View.GONE);
                mDownloadProgramBlockView.setVisibility(View.VISIBLE);
                mProgramDownloadingBlockView.setVisibility(View.GONE);
            }
        }

        /**
         * Queues an insert of one cycle row; a cycle without an id adds nothing to the batch.
         */
        private void parseCycleTemplate(Cycle cycle, ArrayList<ContentProviderOperation> batch) {
            if (cycle.id == null) {
                // Incomplete record
                return;
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(TrainerContract.TrainingCyclesTemplates.CONTENT_URI);

            builder.withValue("cycle_id", cycle.id);
            builder.withValue("cycle_name",
                    cycle.name);
            builder.withValue("program_id", cycle.programId);
            builder.withValue("function_flag",
                    cycle.functionFlag);
            builder.withValue("function_text",
                    cycle.functionText);
            builder.withValue("cycle_order_weight",
                    cycle.orderWeight);

            batch.add(builder.build());
        }

        /**
         * Queues an insert of one training row using the cycle id stored in the record; a training
         * without an id is skipped.
         */
        private void parseTrainingTemplate(Training training, ArrayList<ContentProviderOperation> batch) {
            if (training.id == null) {
                // Incomplete record
                return;
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(TrainerContract.TrainingsTemplates.CONTENT_URI);

            builder.withValue("training_id", training.id);
            builder.withValue("training_name", training.name);
            builder.withValue("cycle_id",
                    training.cycleId);
            builder.withValue("work_time", training.workTime);
            builder.withValue("function_flag",
                    training.functionFlag);
            builder.withValue("function_text",
                    training.functionText);
            builder.withValue("cycle_order_weight",
                    training.orderWeight);

            batch.add(builder.build());
        }

        /**
         * Queues an insert of one set row linked by the record's own training id; a set without an
         * id is skipped.
         */
        private void parseRepetitionTemplate(TrainingSet repetition, ArrayList<ContentProviderOperation> batch) {
            if (repetition.id == null) {
                // Incomplete record
                return;
            }

            ContentProviderOperation.Builder builder = ContentProviderOperation
                    .newInsert(TrainerContract.TrainingSetsTemplates.CONTENT_URI);

            builder.withValue("set_repetition_id",
                    repetition.id);
            builder.withValue("exercise_id", repetition.exerciseId);
            builder.withValue("training_projectile_weight",
                    repetition.projectileWeight);
            builder.withValue("repetitions_number",
                    repetition.repetitionsNumber);
            builder.withValue("rest_before",
                    repetition.restBefore);
            builder.withValue("execution_time", repetition.executionTime);
            builder.withValue("working_set",
                    repetition.workingSet);
            builder.withValue("tempo", repetition.tempo);
            builder.withValue("on_time", repetition.onTime);
            builder.withValue("training_id",
                    repetition.trainingId);
            builder.withValue("function_flag",
                    repetition.functionFlag);
            builder.withValue("function_text",
                    repetition.functionText);
            builder.withValue("set_order_weight",
                    repetition.orderWeight);

            batch.add(builder.build());
        }
    }
}
