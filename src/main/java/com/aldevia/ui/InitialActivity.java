/*
 * Serves as a first-run screen offering the same choices as the last page of InfoActivity: a kg or
 * lb radio pair, creating a default program, going to the survey, or opening the intro pager.
 * onResume checks the radio that matches the stored unit, and onRadioButtonClicked writes the
 * checked one back through applyMassMeasure. GenerateDefaultProgram inserts a program, cycle and
 * training in one batch in the background, then opens the new program when the batch succeeds.
 */
package com.aldevia.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RadioButton;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.AccountUtils;
import com.aldevia.util.AnalyticsUtils;
import com.aldevia.util.Lists;
import com.aldevia.util.LogUtils;

import java.util.ArrayList;
import java.util.Date;

public class InitialActivity extends ActionBarActivity {

	private static final String TAG = LogUtils.makeLogTag(InitialActivity.class);

	private RadioButton radioKg;
	private RadioButton radioLb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_initial);
		// No up arrow is shown on this screen.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		radioKg = (RadioButton) findViewById(R.id.radio_kg);
		radioLb = (RadioButton) findViewById(R.id.radio_lb);
		findViewById(R.id.create_training_program_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// This activity is the task's context and later starts the view of the new
				// program.
				new GenerateDefaultProgram(InitialActivity.this).execute();
			}
		});
		findViewById(R.id.create_training_program_by_surwey_button).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(InitialActivity.this, SurveyActivity.class);
						// SurveyActivity is told by this extra to skip creating a program.
						intent.putExtra("com.aldevia.extra.SKIP_PROGRAM_CREATION", true);
						startActivity(intent);
					}
				});
		findViewById(R.id.show_demo_program_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// InfoActivity gets no extras, so it opens on its first page.
				Intent intent = new Intent(InitialActivity.this, InfoActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// toggle on a RadioButton only checks it, so the radio matching the stored unit ends up
		// checked and the stored unit is not rewritten.
		if (AccountUtils.isLbMassSet(this))
			radioLb.toggle();
		else
			radioKg.toggle();
	}
	
	/**
	 * Kg checked stores the kg setting, otherwise the lb setting; both calls pass true.
	 */
	private void applyMassMeasure() {
		if (radioKg.isChecked())
			AccountUtils.setKgMass(this, true);
		else
			AccountUtils.setLbMass(this, true);
	}

	/**
	 * The clicked view is ignored; the stored unit follows whichever radio is checked.
	 */
	public void onRadioButtonClicked(View view) {
		applyMassMeasure();
	}

	/**
	 * Inserts the same three linked rows as the task in InfoActivity and opens the program on
	 * success.
	 */
	public static class GenerateDefaultProgram extends AsyncTask<String, Integer, Boolean> {

		private Context mContext;
		private String defaultProgramId;
		private String defaultProgramName;

		public GenerateDefaultProgram(Context context) {
			super();
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				final ContentResolver cr = mContext.getContentResolver();
				final ArrayList<ContentProviderOperation> batch = Lists.newArrayList();
				final long time = (new Date()).getTime();
				defaultProgramName = mContext.getString(R.string.default_program);
				final String defaultCycleName = mContext.getString(R.string.default_cycle);
				final String defaultTrainingName = mContext.getString(R.string.default_training);
				// A name N at time 12345 gives the id N12345; cycle and training ids use the same
				// time.
				defaultProgramId = defaultProgramName + time;
				final String defaultCycleId = defaultCycleName + time;
				final String defaultTrainingId = defaultTrainingName + time;
				ContentProviderOperation.Builder builder = ContentProviderOperation
						.newInsert(TrainerContract.TrainingPrograms.CONTENT_URI);
				builder.withValue("program_id", defaultProgramId);
				builder.withValue("program_name", defaultProgramName);
				builder.withValue("program_author_id", "user");
				builder.withValue("chengeable", true);
				// The weight unit is imperial when the lb setting is stored, metric otherwise.
				Boolean imperialMeasurements = AccountUtils.isLbMassSet(mContext);
				if (imperialMeasurements)
					builder.withValue("program_weight_unit", "imperial");
				else
					builder.withValue("program_weight_unit", "metric");
				builder.withValue("program_order_weight", -1);
				builder.withValue("deleted", false);
				builder.withValue("compleated", false);
				builder.withValue("created_time", time);
				builder.withValue("program_last_update_time", time);
				batch.add(builder.build());
				builder = ContentProviderOperation.newInsert(TrainerContract.TrainingCycles.CONTENT_URI);
				builder.withValue("cycle_id", defaultCycleId);
				builder.withValue("cycle_name", defaultCycleName);
				// The cycle points at the program by the id built above, and the training below
				// points at the cycle.
				builder.withValue("parent_program_id", defaultProgramId);
				builder.withValue("cycle_function_flag", "normal");
				builder.withValue("cycle_order_weight", 0);
				builder.withValue("cycle_deleted", false);
				builder.withValue("cycle_compleated", false);
				builder.withValue("cycle_last_update_time", time);
				batch.add(builder.build());
				builder = ContentProviderOperation.newInsert(TrainerContract.Trainings.CONTENT_URI);
				builder.withValue("training_id", defaultTrainingId);
				builder.withValue("training_name", defaultTrainingName);
				builder.withValue("parent_cycle_id", defaultCycleId);
				builder.withValue("training_function_flag", "normal");
				builder.withValue("training_order_weight", 0);
				builder.withValue("training_deleted", false);
				builder.withValue("training_compleated", false);
				builder.withValue("training_last_update_time", time);
				batch.add(builder.build());
				// Sent before the batch runs, so the event goes out even if the insert later
				// fails.
				AnalyticsUtils.sendTrainingProgramGeneratedFromInitialEvent(mContext);
				if (!batch.isEmpty()) {
					// The three inserts go to the provider authority in a single applyBatch call.
					cr.applyBatch("com.aldevia", batch);
					return true;
				}
			} catch (Exception e) {
				// Any exception is printed and the task returns false, so nothing is opened.
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Runs on the UI thread, using the fields set in doInBackground. Opens the program only
			// when the insert succeeded.
			if (!result)
				return;
			Uri trainingsUri = TrainerContract.TrainingPrograms.buildTrainingsUri(defaultProgramId);
			Intent intent = new Intent(Intent.ACTION_VIEW, trainingsUri);
			intent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", defaultProgramName);
			mContext.startActivity(intent);
		}

	}

}
