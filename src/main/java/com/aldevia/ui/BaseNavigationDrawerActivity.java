/*
 * Builds a base activity with a left navigation drawer that lists eight fixed screen entries, then
 * a section header, then the user's non-deleted training programs, newest first. The started
 * program is highlighted in that list. Subclasses supply the main content through generateLayout,
 * and onCreate adds it to the container frame. Program rows come from a CursorLoader with id 0,
 * which forceLoadCursor reloads when the programs URI changes or the started training changes.
 * mStartedProgramId is resolved by an async query from the "PLAYER_TRAINING" preference and shared
 * between those callbacks and row binding. The content observer is active from onStart to onStop
 * and the preference listener from onResume to onPause.
 */
package com.aldevia.ui;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

import java.text.SimpleDateFormat;
import java.util.Date;

public abstract class BaseNavigationDrawerActivity extends BaseActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<Cursor> {
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private MenuListAdapter mMenuAdapter;
    /**
     * mDrawerTitle is shown while the drawer is open; mTitle holds the activity title saved when
     * the drawer opens and restored when it closes.
     */
    private CharSequence mDrawerTitle;
    private CharSequence mTitle;
    /**
     * Cursor-backed source of the program rows, which mMenuAdapter places after the fixed entries
     * and the header.
     */
    private ProgramsAdapter mAdapter;
    /**
     * The program_id of the training named by the "PLAYER_TRAINING" preference, or null; bindView
     * compares each row's program_id with it to pick the started label.
     */
    private String mStartedProgramId;

    /**
     * Parallel arrays indexed by drawer position 0 to 7 (titles, subtitles, icon resources); they
     * must keep the same length and order as the cases in selectItem and setItemChecked.
     */
    private String[] title;
    private String[] subtitle;
    private int[] icon;

    /**
     * The Handler binds to the thread that constructs the activity, so onChange runs there; any
     * change under the programs URI reloads loader 0.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            forceLoadCursor();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nav_drawer_layout);
        String titleProgram = (String) this.getText(R.string.title_programs_list);
        String subTitleProgram = (String) this.getText(R.string.desc_programs_list);
        String titleAbout = (String) this.getText(R.string.title_about);
        String subTitleAbout = (String) this.getText(R.string.desc_about);
        String titleExercises = (String) this.getText(R.string.title_exercises);
        String subTitleExercises = (String) this.getText(R.string.desc_exercises_list);
        String titleSurvey = (String) this.getText(R.string.title_survey);
        String subTitleSurvey = (String) this.getText(R.string.desc_survey);
        String titleStats = (String) this.getText(R.string.title_stats_list);
        String subTitleStats = (String) this.getText(R.string.desc_stats_list);
        String titleTonnage = (String) this.getText(R.string.title_tonnages_list);
        String subTitleTonnage = (String) this.getText(R.string.desc_tonnages_list);
        String tittleBodyStats = (String) this.getText(R.string.title_body_stats);
        String subTitleBodyStats = (String) this.getText(R.string.desc_body_stats);
        String tittleSettings = (String) this.getText(R.string.title_preferences);


        // This order fixes each entry's position: 0 programs, 1 exercises, 2 survey, 3 stats, 4
        // tonnage, 5 body stats, 6 settings, 7 about.
        title = new String[]{titleProgram, titleExercises, titleSurvey,
                titleStats, titleTonnage,
                tittleBodyStats, tittleSettings, titleAbout,
        };
        // The settings entry has an empty subtitle.
        subtitle = new String[]{subTitleProgram, subTitleExercises, subTitleSurvey,
                subTitleStats, subTitleTonnage,
                subTitleBodyStats, "", subTitleAbout
        };

        icon = new int[]{R.drawable.ic_program, R.drawable.ic_set,
                R.drawable.ic_questionary, R.drawable.ic_progress,
                R.drawable.ic_set_list,
                R.drawable.ic_body, R.drawable.ic_menu_settings,
                R.drawable.ic_menu_about
        };
        mDrawerTitle = getText(R.string.app_name);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.navigation_drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        mAdapter = new ProgramsAdapter(this);
        mMenuAdapter = new MenuListAdapter(this,
                this.title,
                this.subtitle,
                this.icon, mAdapter);
        // A loader 0 kept from an earlier instance is destroyed here, so the first forceLoadCursor
        // afterwards takes the initLoader path and creates a fresh loader bound to this activity's
        // callbacks.
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);

        if (loader != null) {
            getSupportLoaderManager().destroyLoader(0);
        }

        mDrawerList.setAdapter(mMenuAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        // On open, the toggle saves the current action bar title into mTitle and shows the app
        // name; on close, it puts mTitle back.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            public void onDrawerClosed(View view) {
                getSupportActionBar().setTitle(mTitle);
            }

            public void onDrawerOpened(View drawerView) {
                mTitle = getSupportActionBar().getTitle();
                getSupportActionBar().setTitle(mDrawerTitle);
            }
        };
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_drawer);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // generateLayout gets the frame only as a reference; this code, not the subclass, adds the
        // returned view to it.
        FrameLayout contentRoot = (FrameLayout) findViewById(R.id.activity_container_root);
        View contentView = generateLayout(contentRoot);
        contentRoot.addView(contentView);
    }

    @Override
    protected void onStart() {
        // Registered with descendants included, so a change to any URI under the programs URI
        // reloads the list while the activity is started.
        getContentResolver().registerContentObserver(
                TrainerContract.TrainingPrograms.CONTENT_URI, true, mObserver);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Id of the training the player has started, or null when none is stored.
        final String startedtrainingId = settings.getString("PLAYER_TRAINING", null);

        // Looks up program_id for that training off the main thread. onQueryComplete runs on the
        // thread that created the handler: it stores the first row's program_id (or null when no
        // row matches), closes the cursor and reloads the list so bindView sees the new value.
        AsyncQueryHandler trainingQueryHangler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                super.onQueryComplete(token, cookie, cursor);
                if (cursor.moveToFirst()) {
                    mStartedProgramId = cursor.getString(0);
                } else {
                    mStartedProgramId = null;
                }
                cursor.close();
                forceLoadCursor();
            }
        };
        if (startedtrainingId != null) {
            trainingQueryHangler.startQuery(
                    -1,
                    null,
                    TrainerContract.Trainings.buildTrainingsAllDataUri(),
                    new String[]{"program_id"},
                    "training_id=?",
                    new String[]{startedtrainingId},
                    null
            );
        } else {
            // With no started training, the id is cleared and the list loads at once, without
            // waiting for a query.
            mStartedProgramId = null;
            forceLoadCursor();
        }


        // Runs before the async query finishes; the check state uses only the fixed positions, not
        // the program rows.
        setItemChecked();
        super.onStart();
    }

    @Override
    protected void onStop() {
        getContentResolver().unregisterContentObserver(mObserver);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button toggles the drawer; super still runs for every item, and its result is
        // returned.
        if (item.getItemId() == android.R.id.home) {
            if (mDrawerLayout.isDrawerOpen(mDrawerList)) {
                mDrawerLayout.closeDrawer(mDrawerList);
            } else {
                mDrawerLayout.openDrawer(mDrawerList);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Clears checks on positions 0 to 4, then checks the entry that opens this concrete subclass,
     * using the same positions as selectItem; for example, an InfoActivity checks position 7.
     */
    private void setItemChecked() {
        for (int i = 0; i < 5; i++) {
            mDrawerList.setItemChecked(i, false);
        }

        if (this instanceof ProgramActivity) {
            mDrawerList.setItemChecked(0, true);
        } else if (this instanceof ExerciseActivity) {
            mDrawerList.setItemChecked(1, true);
        } else if (this instanceof SurveyActivity) {
            mDrawerList.setItemChecked(2, true);
        } else if (this instanceof StatsActivity) {
            mDrawerList.setItemChecked(3, true);
        } else if (this instanceof TonnagesActivity) {
            mDrawerList.setItemChecked(4, true);
        } else if (this instanceof BodyStatsActivity) {
            mDrawerList.setItemChecked(5, true);
        } else if (this instanceof InfoActivity) {
            mDrawerList.setItemChecked(7, true);
        }
    }

    /**
     * Maps a clicked drawer position to its screen, following the order of the title array.
     * Positions past 7 match no case, but the row is still checked and the drawer closed.
     */
    private void selectItem(int position) {
        switch (position) {
            case 0:
                startActivity(ProgramActivity.class);
                break;
            case 1:
                startActivity(ExerciseActivity.class);
                break;
            case 2:
                // The survey gets SKIP_PROGRAM_CREATION set to true, then goes through the same
                // flags as the other entries.
                Intent intent = new Intent(this, SurveyActivity.class);
                intent.putExtra("com.aldevia.extra.SKIP_PROGRAM_CREATION", true);
                startActivityWithIntent(intent);
                break;
            case 3:
                startActivity(StatsActivity.class);
                break;
            case 4:
                startActivity(TonnagesActivity.class);
                break;
            case 5:
                startActivity(BodyStatsActivity.class);
                break;
            case 6:
                startActivity(PreferencesActivity.class);
                break;
            case 7:
                startActivity(InfoActivity.class);
                break;
        }

        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    /**
     * Overload taking a Class; builds the intent and applies the same flags as
     * startActivityWithIntent.
     */
    private void startActivity(Class clazz) {
        Intent intent = new Intent(this, clazz);
        // setFlags replaces any flags already set. REORDER_TO_FRONT and SINGLE_TOP bring an
        // existing instance of the screen forward instead of stacking a new one, and NO_ANIMATION
        // suppresses the transition.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    /**
     * Applies the same flag handling as startActivity(Class) to an intent that already carries
     * extras; any flags set on it earlier are replaced.
     */
    private void startActivityWithIntent(Intent intent) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncing after state restore makes the drawer indicator match whether the drawer is open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The toggle is told about configuration changes so its indicator follows the new
        // configuration.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes to "PLAYER_TRAINING" are heard only between onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * Column order matters because bindView reads by index: 1 program_id, 2 program_name, 3
     * compleated, 4 created_time, 5 compleated_time.
     */
    private interface ProgramQuery {
        public static final String[] PROJECTION = {
                "_id",
                "program_id",
                "program_name",
                "compleated",
                "created_time",
                "compleated_time"
        };

    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Loads only rows whose deleted column equals "0", with the newest created_time first.
        return new CursorLoader(this, TrainerContract.TrainingPrograms.CONTENT_URI,
                ProgramQuery.PROJECTION, "deleted=?", new String[]{"0"}, "created_time DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // changeCursor swaps in the new cursor and closes the old one. The menu adapter does not
        // observe ProgramsAdapter, so it is notified separately, because its row count includes
        // the program count.
        mAdapter.changeCursor(cursor);
        mMenuAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Reloads loader 0 if it exists and otherwise creates it, so callers never need a separate
     * first load.
     */
    private void forceLoadCursor() {
        Loader<Cursor> loader = getSupportLoaderManager().getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        } else {
            getSupportLoaderManager().initLoader(0, null, this);
        }
    }
    /**
     * Binds one drawer row per program cursor row. It starts with no cursor and without
     * auto-requery, because the loader supplies and refreshes the cursor.
     */
    private class ProgramsAdapter extends CursorAdapter {

        public ProgramsAdapter(Context context) {
            super(context, null, false);
        }

        /**
         * A single view type, number 0, which MenuListAdapter's type numbering builds on.
         */
        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return getLayoutInflater().inflate(R.layout.nav_drawer_fragment_programs_list_item, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String programId = cursor.getString(1);
            final String programName = cursor.getString(2);
            Long createdTime = cursor.getLong(4);
            Long compleatedTime = cursor.getLong(5);
            // compleated is true only when the column holds exactly 1.
            boolean compleated = (cursor.getInt(3) == 1) ? true : false;

            View primaryTouchTargetView = view.findViewById(R.id.list_item_programs_primary_touch_target);
            TextView titleView = (TextView) view.findViewById(R.id.list_item_programs_first_text);
            View colorIndicateView = view.findViewById(R.id.list_item_programs_color_indicator);
            TextView createdTimeView = (TextView) view.findViewById(R.id.list_item_programs_created_time);
            TextView compleatedTimeView = (TextView) view.findViewById(R.id.list_item_programs_compleated_time);
            View divider = view.findViewById(R.id.list_item_programs_divider);

            titleView.setText(programName);
            // Both timestamps are formatted with the default locale's date format. The completed
            // date and its divider are shown only when compleated_time is above 0; a 0 value is
            // still formatted but stays hidden.
            createdTimeView.setText(SimpleDateFormat.getDateInstance().format(new Date(createdTime)));
            compleatedTimeView.setText(SimpleDateFormat.getDateInstance().format(new Date(compleatedTime)));

            if (compleatedTime > 0) {
                divider.setVisibility(View.VISIBLE);
                compleatedTimeView.setVisibility(View.VISIBLE);
            } else{
                divider.setVisibility(View.GONE);
                compleatedTimeView.setVisibility(View.GONE);
            }

            // Label priority: the started program first, then completed, otherwise dark gray. A
            // null programId never counts as started.
            if (programId != null && programId.equals(mStartedProgramId)) {
                colorIndicateView.setBackgroundResource(R.drawable.bg_label_program_started);
            } else {
                if (compleated) {
                    colorIndicateView.setBackgroundResource(R.drawable.bg_label_program_compleated);
                } else {
                    colorIndicateView.setBackgroundResource(android.R.color.darker_gray);
                }
            }

            // Clicking opens the program's trainings URI with ACTION_VIEW and passes the program
            // name as the action bar title. The listener is set on every bind because row views
            // are reused.
            primaryTouchTargetView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Uri trainingsUri = TrainerContract.TrainingPrograms.buildTrainingsUri(programId);
                    Intent intent = new Intent(Intent.ACTION_VIEW, trainingsUri);
                    intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", programName);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Joins three blocks into one list: the fixed entries at positions below mTitle.length, one
     * section header at mTitle.length, then every row of mBaseAdapter shifted by mTitle.length +
     * 1.
     */
    public class MenuListAdapter extends BaseAdapter {

        Context context;
        String[] mTitle;
        String[] mSubTitle;
        int[] mIcon;

        ListAdapter mBaseAdapter;


        LayoutInflater inflater;

        public MenuListAdapter(Context context, String[] title, String[] subtitle, int[] icon, ListAdapter baseAdater) {
            this.context = context;
            mTitle = title;
            mSubTitle = subtitle;
            mIcon = icon;
            mBaseAdapter = baseAdater;
        }

        @Override
        public int getCount() {
            // Example: 8 entries and 3 programs give 12 rows; position 8 is the header and
            // positions 9 to 11 map to programs 0 to 2.
            return mTitle.length + mBaseAdapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position < mTitle.length ? mTitle[position] :
                    position == mTitle.length ? getString(R.string.title_programs_list) :
                            mBaseAdapter.getItem(position - mTitle.length - 1);
        }

        @Override
        public long getItemId(int position) {
            // Fixed entries count down from Integer.MAX_VALUE, and the header sits one further
            // down, so with 8 entries it gets Integer.MAX_VALUE - 9. Program rows keep their
            // cursor ids.
            return position < mTitle.length ? Integer.MAX_VALUE - position :
                    position == mTitle.length ? Integer.MAX_VALUE - position - 1:
                            mBaseAdapter.getItemId(position - mTitle.length -1);
        }

        @Override
        public int getItemViewType(int position) {
            // Program rows keep their own types, 0 up to the base count minus 1; fixed entries
            // take the next number and the header the one after, which is why getViewTypeCount
            // adds 2. With one program type: programs 0, entries 1, header 2.
            return position < mTitle.length ? mBaseAdapter.getViewTypeCount() :
                    position == mTitle.length ? mBaseAdapter.getViewTypeCount() + 1:
                            mBaseAdapter.getItemViewType(position - mTitle.length -1);
        }

        @Override
        public int getViewTypeCount() {
            return mBaseAdapter.getViewTypeCount() + 2;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only the section header is disabled, so it cannot be clicked.
            return position < mTitle.length ? true :
                    position == mTitle.length ? false:
                    true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView;
            // Fixed entries and the header inflate a new view on every call and ignore
            // convertView. Program rows hand convertView to the cursor adapter, which relies on
            // the view types above so that only a program row view is offered for reuse.
            if (position < mTitle.length) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(R.layout.nav_drawer_list_item, parent, false);

                // Locate the TextViews in the row layout
                TextView txtTitle = (TextView) rowView.findViewById(R.id.list_item_first_text);
                TextView txtSubTitle = (TextView) rowView.findViewById(R.id.list_item_second_text);

                // Locate the ImageView in the row layout
                ImageView imgIcon = (ImageView) rowView.findViewById(R.id.list_item_icon);

                // Set the results into TextViews
                txtTitle.setText(mTitle[position]);
                txtSubTitle.setText(mSubTitle[position]);

                // Set the results into ImageView
                imgIcon.setImageResource(mIcon[position]);
            } else if (position == mTitle.length) {
                inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                TextView sectionView = (TextView) inflater.inflate(R.layout.list_section, parent, false);
                sectionView.setText(getString(R.string.title_programs_list));
                rowView = sectionView;
            } else {
                rowView = mBaseAdapter.getView(position - mTitle.length -1, convertView, parent);
            }

            return rowView;
        }
    }

    /**
     * Returns the subclass's content view; onCreate passes the activity_container_root frame as
     * contentRoot and adds the result to it.
     */
    protected abstract View generateLayout(View contentRoot);

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Reacts only to the "PLAYER_TRAINING" key and repeats onStart's lookup. Unlike onStart, a
        // query with no matching row leaves mStartedProgramId and the list as they were; only a
        // found row or a removed preference triggers a reload.
        if ("PLAYER_TRAINING".equals(key)) {
            final String startedtrainingId = sharedPreferences.getString("PLAYER_TRAINING", null);
            AsyncQueryHandler trainingQueryHangler = new AsyncQueryHandler(getContentResolver()) {
                @Override
                protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                    super.onQueryComplete(token, cookie, cursor);
                    if (cursor.moveToFirst()) {
                        mStartedProgramId = cursor.getString(0);
                        forceLoadCursor();
                    }
                    cursor.close();
                }
            };
            if (startedtrainingId != null) {
                trainingQueryHangler.startQuery(
                        -1,
                        null,
                        TrainerContract.Trainings.buildTrainingsAllDataUri(),
                        new String[]{"program_id"},
                        "training_id=?",
                        new String[]{startedtrainingId},
                        null
                );
            } else {
                mStartedProgramId = null;
                forceLoadCursor();
            }

        }
    }
}
