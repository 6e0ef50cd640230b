package com.aldevia.ui;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.aldevia.R;
import com.aldevia.personal.FitTrainer;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.Lists;
import com.aldevia.util.UIUtils;
import java.util.ArrayList;
import java.util.Date;

public class TrainingPlayerFragment extends ListFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static class SetRepetition {
		@SuppressWarnings("unused")
		private boolean finished;
		private boolean current;
		private String repetitionId;
		private String exerciseId;

		private float plannedWeight;
		private int plannedPositiveRepsNumber;
		private int plannedForcedRepsNumber;
		private int plannedNegativeRepsNumber;

		private float weight;
		private int positiveRepsNumber;
		private int forcedRepsNumber;
		private int negativeRepsNumber;
		private boolean onMax;
		private long rest;
		private long plannedExecutionTime;
		private long executionTime;
		private boolean onTime;
		private String equipmentType;
		private String tempo;

		private long compleatedTime;
		private String weightUnit;
		private boolean twoHanded;

		/**
		 * compleatedTime comes before tempo here, unlike the field order, so positional callers
		 * must follow this signature.
		 */
		public SetRepetition(boolean finished, boolean current, String repetitionId, String exerciseId, float plannedWeight, int planndPositiveRepsNumber,
				int planndForcedRepsNumber, int planndNegativeRepsNumber, float weight, int positiveRepsNumber, int forcedRepsNumber,
				int negativeRepsNumber, boolean onMax, long rest, long plannedExecutionTime, long executionTime, boolean onTime, String equipmentType,
				long compleatedTime, String tempo, String weightUnit, boolean twoHanded) {
			this.finished = finished;
			this.current = current;
			this.repetitionId = repetitionId;
			this.exerciseId = exerciseId;
			this.plannedWeight = plannedWeight;
			this.plannedPositiveRepsNumber = planndPositiveRepsNumber;
			this.plannedForcedRepsNumber = planndForcedRepsNumber;
			this.plannedNegativeRepsNumber = planndNegativeRepsNumber;
			this.weight = weight;
			this.positiveRepsNumber = positiveRepsNumber;
			this.forcedRepsNumber = forcedRepsNumber;
			this.negativeRepsNumber = negativeRepsNumber;
			this.onMax = onMax;
			this.rest = rest;
			this.plannedExecutionTime = plannedExecutionTime;
			this.executionTime = executionTime;
			this.onTime = onTime;
			this.equipmentType = equipmentType;
			this.compleatedTime = compleatedTime;
			this.tempo = tempo;
			this.weightUnit = weightUnit;
			this.twoHanded = twoHanded;
		}

	}

	private static class SetExercise {
		@SuppressWarnings("unused")
		private String exerciseId;
		private String exerciseName;
		private String mainMuscleType;
		private String image1;
		private String image2;
		private String executionTechnic;

		public SetExercise(String exerciseId, String exerciseName, String mainMuscleType, String image1, String image2, String executionTechnic) {
			this.exerciseId = exerciseId;
			this.exerciseName = exerciseName;
			this.mainMuscleType = mainMuscleType;
			this.image1 = image1;
			this.image2 = image2;
			this.executionTechnic = executionTechnic;
		}
	}

	/**
	 * Cursor column indices follow this order, so inserting or reordering names shifts every index
	 * read by position.
	 */
	private interface RepetitionQuery {
		String[] PROJECTION = { "set_repetition_id", "exercise_name_localized", "planned_training_projectile_weight",
				"planned_repetitions_number", "planned_forced_repetitions_number", "planned_negative_repetitions_number",
				"planned_rest_before", "planned_execution_time", "repetition_started_time",
				"repetition_rest_started_time", "equipment_type", "on_time", "exercise_id",
				"training_projectile_weight", "repetitions_number", "forced_repetitions_number",
				"negative_repetitions_number", "max_positive_reps", "max_forced_reps", "max_negative_reps",
				"execution_time", "tempo", "repetition_compleated", "repetition_compleated_time",
				"main_muscle_type", "images_small", "images_small_2", "group_id",
				"repetitions_suported", "unplanned", "user_exercise_name", "repetition_function_text",
				"two_handed", "execution_technic" };
	}

	public static class NewRepetitionFinishedDialogFragment extends RepetitionFinishedDialogFragment {
		private String mRepetitionId;
		private String mExerciseId;
		private String mEquipmentType;

		public NewRepetitionFinishedDialogFragment() {
			super();
			// This dialog records a new repetition, so editDate is turned off.
			editDate = false;
		}

		/**
		 * Create a new instance of the dialog, passing the repetition data as
		 * arguments.
		 */
		public static NewRepetitionFinishedDialogFragment newInstance(String repetitionId, String exerciseId, float previousWeight, int previousPositiveRepsNumber,
				int previousForcedRepsNumber, int previousNegativeRepsNumber, long plannedRest, long excecutionTime, boolean onTime, String equipmentType,
				long currentRepetitonFinishedTime, String weightUnit, String repetitionFunctionText, String technic) {
			// The keys set_repetition_id, set_exercise_id and equipment_type are read back in
			// onCreateDialog and must stay identical.
			NewRepetitionFinishedDialogFragment instance = new NewRepetitionFinishedDialogFragment();
			Bundle bundle = new Bundle();
			bundle.putString("set_repetition_id", repetitionId);
			bundle.putString("set_exercise_id", exerciseId);
			bundle.putFloat("training_projectile_weight", previousWeight);
			bundle.putInt("repetitions_number", previousPositiveRepsNumber);
			bundle.putInt("forced_repetitions_number", previousForcedRepsNumber);
			bundle.putInt("negative_repetitions_number", previousNegativeRepsNumber);
			bundle.putLong("rest_before", plannedRest);
			bundle.putLong("execution_time", excecutionTime);
			bundle.putBoolean("on_time", onTime);
			bundle.putString("equipment_type", equipmentType);
			bundle.putLong("repetition_compleated_time", currentRepetitonFinishedTime);
			bundle.putString("program_weight_unit", weightUnit);
			bundle.putString("repetition_function_text", repetitionFunctionText);
			bundle.putString("execution_technic", technic);
			instance.setArguments(bundle);
			return instance;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Without arguments the ids stay null, and a confirmed dialog passes nulls on.
			if (getArguments() != null) {
				mRepetitionId = getArguments().getString("set_repetition_id");
				mExerciseId = getArguments().getString("set_exercise_id");
				mEquipmentType = getArguments().getString("equipment_type");
			}
			return super.onCreateDialog(savedInstanceState);
		}

		@Override
		protected void onNegativeButtonClicked() {
			// repetition not done - do nothing
		}

		@Override
		protected void onPositiveButtonClicked(float weight, int positiveRepsNo, int forcedRepsNo, int negativeRepsNo, long rest, long time,
				long repetitionFinishedTime, String repetitionFunctionValue, boolean isOnTime, String executionTechnic) {
			// Rest and time arrive in seconds; 90 s becomes 90000 ms. If the target is not a
			// TrainingPlayerFragment, the entered data is dropped.
			if (getTargetFragment() instanceof TrainingPlayerFragment)
				// convert rest and execution time in seconds to milliseconds
				((TrainingPlayerFragment) getTargetFragment()).addUserRepetitionData(mRepetitionId, mExerciseId, mEquipmentType, weight, positiveRepsNo,
						forcedRepsNo, negativeRepsNo, rest * 1000, time * 1000, repetitionFinishedTime, repetitionFunctionValue, isOnTime, executionTechnic);

		}
	}

	@TargetApi(8)
	public static class PlaybackService extends Service implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnPreparedListener {
		public class LocalBinder extends Binder {
		}

		private PowerManager.WakeLock mWakeLock;
		private MediaPlayer mMediaPlayer = null;
		private boolean mVibrate = false;
		private boolean mPlaySound = false;

		private final IBinder mBinder = new LocalBinder();

		private void initMediaPlayer() {
			if (mPlaySound) {
				// ...create a new one
				mMediaPlayer = MediaPlayer.create(this, R.raw.timer);

				// Get the AudioManager
				AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				// Request audio focus for playback
				int result = audioManager.requestAudioFocus(this,
				// Use the music stream.
						AudioManager.STREAM_MUSIC,
						// Request transient focus, others may duck.
						AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

				if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
					// Start playback.
					mMediaPlayer.start();
					// When the sound ends, focus is abandoned, the player is released and any
					// vibration is cancelled.
					mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							reliaseMediaPlayer();
						}
					});

				}
			}
			if (mVibrate) {
				Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
				v.vibrate(3000);
			}
			// wake the screen for a short time
			PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
			// The timed acquire releases the lock by itself after 3 s. ON_AFTER_RELEASE keeps the
			// screen on a little longer after that.
			PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, "MyLock");
			wl.acquire(3000);
		}

		final void reliaseMediaPlayer() {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			audioManager.abandonAudioFocus(this);

			// stop and release
			if (mMediaPlayer != null) {
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.stop();
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
			if (mWakeLock != null && mWakeLock.isHeld()) {
				// Release the wlock.
				mWakeLock.release();
				mWakeLock = null;
			}
			Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			v.cancel();

		}

		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
			// PLAY plays the sound and vibrates only if the extra asks for it. VIBRATE only
			// vibrates. Any other action does nothing.
			if (intent.getAction().equals("com.aldevia.playback.action.PLAY")) {
				mPlaySound = true;
				mVibrate = intent.getBooleanExtra("com.aldevia.playback.extra.VIBRATE", false);
				initMediaPlayer();
			} else if (intent.getAction().equals("com.aldevia.playback.action.VIBRATE")) {
				mPlaySound = false;
				mVibrate = true;
				initMediaPlayer();
			}

			// If the process is killed, the service is not restarted, because a missed alert is
			// not replayed.
			return START_NOT_STICKY;
		}

		@Override
		public void onPrepared(MediaPlayer player) {
			AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			// Request audio focus for playback
			audioManager.requestAudioFocus(this,
			// Use the music stream.
					AudioManager.STREAM_MUSIC,
					// Request permanent focus.
					AudioManager.AUDIOFOCUS_GAIN);
		}

		@Override
		public IBinder onBind(Intent arg0) {
			return mBinder;
		}

		@Override
		public void onAudioFocusChange(int focusChangeType) {
			switch (focusChangeType) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (mMediaPlayer == null)
					initMediaPlayer();
				else if (!mMediaPlayer.isPlaying())
					mMediaPlayer.start();
				// Restores full volume after ducking to 0.1.
				mMediaPlayer.setVolume(1.0f, 1.0f);
				break;

			case AudioManager.AUDIOFOCUS_LOSS:
				reliaseMediaPlayer();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.pause();
				break;

			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				if (mMediaPlayer.isPlaying())
					mMediaPlayer.setVolume(0.1f, 0.1f);
				break;
			}
		}

		@Override
		public void onDestroy() {
			reliaseMediaPlayer();
		}
	};

	/**
	 * Moves a repetition from the player to workout state. Preferences are written before the
	 * database row, so they may already be changed when false is returned.
	 */
	public static class PlayerToWorkoutTask extends AsyncTask<String, Integer, Boolean> {
		private final String mRepetitionId;
		private final long mActualRest;

		public PlayerToWorkoutTask(String repetitionId, long actualRest) {
			mRepetitionId = repetitionId;
			mActualRest = actualRest;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			try {
				Context applicationContext = FitTrainer.getApplicationContextStatic();
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext.getApplicationContext());
				SharedPreferences.Editor ed = preferences.edit();
				ed.putString("PLAYER_REPETITION", mRepetitionId);
				ed.putString("REPETITION_STATE", "PLAYER_WORKOUT");
				// commit blocks until written, which is acceptable on the background thread.
				ed.commit();

				Long currentTimer = new Date().getTime();
				ArrayList<ContentProviderOperation> proposalOps = Lists.newArrayList();
				ContentValues values = new ContentValues();
				// Clears the actual results and completion time, stores the real rest taken, and
				// marks the repetition as started now, in ms since the epoch.
				values.putNull("training_projectile_weight");
				values.putNull("repetitions_number");
				values.putNull("forced_repetitions_number");
				values.putNull("negative_repetitions_number");
				values.put("rest_before", mActualRest);
				values.put("repetition_compleated", false);
				values.put("repetition_started_time", currentTimer);
				values.putNull("repetition_compleated_time");

				ContentProviderOperation.Builder trainerOp = ContentProviderOperation.newUpdate(TrainerContract.TrainingSets.buildSetRepetitonUri(mRepetitionId));
				trainerOp.withValues(values);
				proposalOps.add(trainerOp.build());
				applicationContext.getContentResolver().applyBatch("com.aldevia", proposalOps);
			} catch (Exception e) {
				// Any failure, including from the content provider batch, is reported only as
				// false.
				return false;
			}
			return true;
		}
	};

	/**
	 * This class is responsible to create and update the player notification
	 * 
	 */
	public static class PlayerNotification {

		private long mStartedTime;
		private long mPlannedTime;
		private String mSupersetName;
		private String mExerciseName;
		private String mWeight;
		private String mReps;
		private String mTempo;
		private PendingIntent resultPendingIntent;
		private String mProgramId;
		private String mProgramName;
		private String mTrainingId;
		private String mTrainingName;
		/**
		 * Starts at 4 (finished), so no refresh thread exists until startNotification passes
		 * another status.
		 */
		int mTrainingStatus = 4;
		boolean mOneTimeNotification = false;
		boolean notificationCanceled;
		private Thread thread;
		private boolean hasChanges = false;
		private boolean timePassed = false;

		/**
		 * Make a notification
		 */
		private void startNotification(final Context context, long startedTimer, long plannedTimer, int trainingStatus, String supersetName, String exerciseName,
				String weight, String reps, String tempo, String trainingId, String trainingName, String programId, String programName) {
			// Each field is compared with its previous value before being overwritten, so
			// hasChanges records any difference. Only checkChanges clears the flag.
			if (mStartedTime != startedTimer)
				hasChanges = true;
			mStartedTime = startedTimer;

			if (mPlannedTime != plannedTimer)
				hasChanges = true;
			mPlannedTime = plannedTimer;

			if (mTrainingStatus != trainingStatus)
				hasChanges = true;
			mTrainingStatus = trainingStatus;

			if (!TextUtils.equals(supersetName, mSupersetName))
				hasChanges = true;
			mSupersetName = supersetName;

			if (!TextUtils.equals(exerciseName, mExerciseName))
				hasChanges = true;
			mExerciseName = exerciseName;

			if (!TextUtils.equals(mWeight, weight))
				hasChanges = true;
			mWeight = weight;

			if (!TextUtils.equals(mReps, reps))
				hasChanges = true;
			mReps = reps;

			if (!TextUtils.equals(tempo, mTempo))
				hasChanges = true;
			mTempo = tempo;

			if (!TextUtils.equals(programId, mProgramId))
				hasChanges = true;
			mProgramId = programId;

			if (!TextUtils.equals(programName, mProgramName))
				hasChanges = true;
			mProgramName = programName;

			if (!TextUtils.equals(trainingId, mTrainingId))
				hasChanges = true;
			mTrainingId = trainingId;

			if (!TextUtils.equals(trainingName, mTrainingName))
				hasChanges = true;
			mTrainingName = trainingName;

			// Fields are updated on every version, but the notification and its thread exist only
			// from Jelly Bean on.
			if (UIUtils.hasJellyBean()) {
				SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
				mOneTimeNotification = settings.getBoolean("one_time_notifications", false);
				System.err.println("Start notification");
				//make notifications only for jelly bean
				notificationCanceled = false;
				// At most one refresh thread runs. If an earlier thread is still alive, it picks
				// up the new field values, and since the flag was just reset, it keeps running
				// after a previous cancel.
				if ((thread == null || !thread.isAlive()) && trainingStatus != 4) {
					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							// refresh the notification until it is canceled or the training is finished
							while (!notificationCanceled && mTrainingStatus != 4) {
								// checkChanges must stay first in this condition so it runs on
								// every tick and clears hasChanges. If the order were swapped,
								// with one-time mode off it would be skipped and a stale flag
								// would force an extra rebuild after switching to one-time mode.
								if (checkChanges(context) || !mOneTimeNotification) {
									makeNotification(context);
								}
								try {
									Thread.sleep(1000L);
								} catch (InterruptedException e) {
									// if interrupt finish thread
									break;
								}
							}
						}
					});
					thread.start();

				}

			}
		}

		/**
		 * Check if something change from last update
		 * 
		 * @return true if update needed otherwise false
		 */
		final boolean checkChanges(Context context) {
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());

			boolean oneTimeNotification = settings.getBoolean("one_time_notifications", false);
			if (this.mOneTimeNotification != oneTimeNotification)
				hasChanges = true;
			this.mOneTimeNotification = oneTimeNotification;

			// checkTimePassed also stores the new state, so the moment the planned time runs out
			// triggers exactly one refresh, even in one-time mode.
			if (this.timePassed != checkTimePassed())
				hasChanges = true;
			if (hasChanges) {
				hasChanges = false;
				return true;
			}
			return false;
		}

		/**
		 * Check if time pass for current set
		 * 
		 * @return true if the planned time is over
		 */
		private boolean checkTimePassed() {
			// Elapsed time as a percentage of the planned time. For example, 45000 ms elapsed of
			// 90000 ms planned gives 100*45000/90000 = 50. A planned time of 0 gives 100, so it
			// counts as passed at once.
			long totalTime = System.currentTimeMillis() - mStartedTime;
			long percentage = 100;
			if (mPlannedTime != 0)
				percentage = 100 * totalTime / mPlannedTime;
			if (percentage < 100)
				timePassed = false;
			else
				timePassed = true;	
			return timePassed;
		}

		/**
		 * Cancel notification
		 * 
		 * @param context
		 */
		public void cancelNotification(Context context) {
			notificationCanceled = true;
			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Removes every notification this app has posted, not only id 0. The set flag stops
			// the refresh thread within about one second.
			mNotifyManager.cancelAll();
		}

		/**
		 * Build a mediator notification in a status bar depending from training
		 * status
		 * 
		 * @param context
		 */
		final void makeNotification(Context context) {
			NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

			// Build the Intent used by the parent activity
			Uri programUri = TrainerContract.TrainingPrograms.buildTrainingsUri(mProgramId);
			Intent upIntent = new Intent(Intent.ACTION_VIEW, programUri);
			upIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mProgramName);

			Uri trainingUri = TrainerContract.Trainings.buildTrainingSetsUri(mTrainingId);
			Intent resultIntent = new Intent(Intent.ACTION_VIEW, trainingUri);
			resultIntent.putExtra("com.aldevia.UP_INTENT", upIntent);
			resultIntent.putExtra("com.aldevia.extra.ACTION_BAR_TITLE", mTrainingName);

			TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
			// The back stack comes from the parent declared for SetActivity, followed by the
			// training sets screen.
			stackBuilder.addParentStack(SetActivity.class);
			stackBuilder.addNextIntent(resultIntent);

			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
			// extras with the current program and training.
			resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setSmallIcon(R.drawable.ic_launcher_foreground);
			// switch to show different notification
			switch (mTrainingStatus) {
			case 4:
				String title1 = context.getString(R.string.training_finished);
				mBuilder.setContentTitle(title1).setProgress(0, 0, false).setContentText(mTrainingName).setStyle(null);
				// Every status posts with id 0, so each call replaces the single player
				// notification.
				mNotifyManager.notify(0, mBuilder.build());
				break;
			case 5:
				title1 = context.getString(R.string.training_paused);
				mBuilder.setContentTitle(title1).setProgress(0, 0, false).setContentText(mTrainingName).setStyle(null).setContentIntent(resultPendingIntent);
				mNotifyManager.notify(0, mBuilder.build());
				break;
			default:
				// if no status or no exercise name display info
				if (mTrainingStatus == 0 || TextUtils.isEmpty(mExerciseName)) {
					title1 = context.getString(R.string.training_no_sets);
					mBuilder.setContentTitle(title1).setProgress(0, 0, false).setContentText(mTrainingName).setStyle(null).setContentIntent(resultPendingIntent);
					mNotifyManager.notify(0, mBuilder.build());
					break;
				}

				long totalTime = System.currentTimeMillis() - mStartedTime;
				long percentage = 100;
				if (mPlannedTime != 0)
					percentage = 100 * totalTime / mPlannedTime;

				String title = null;
				if (mTrainingStatus == 1)
					title = context.getString(R.string.player_start_training);
				else {
					if (mTrainingStatus == 2) {
						Intent intent = new Intent().setClass(context, WorkoutDemonService.class).setAction(WorkoutDemonService.START_CURRENT_SET_ACTION);
						PendingIntent service1 = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
						mBuilder.addAction(R.drawable.ic_action_play, context.getString(R.string.start_next_set), service1);

					} else {
						Intent intent = new Intent().setClass(context, WorkoutDemonService.class).setAction(WorkoutDemonService.FINISH_CURRENT_SET_ACTION);
						PendingIntent service1 = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
						mBuilder.addAction(R.drawable.ic_action_stop, context.getString(R.string.finish_next_set), service1);
					}

					if (!checkTimePassed()) {
						// In one-time mode the notification is only rebuilt on a change, so a
						// progress bar would stay frozen. It is therefore shown only when
						// rebuilding every second.
						if (!mOneTimeNotification)
							mBuilder.setProgress(100, (int) percentage, false);
						if (mTrainingStatus == 2)
							title = String.format(context.getString(R.string.player_break_running), UIUtils.getTimerTimeString(mPlannedTime - totalTime));
						else
							title = String.format(context.getString(R.string.player_training_running), UIUtils.getTimerTimeString(mPlannedTime - totalTime));
					} else if (mTrainingStatus == 2)
						title = context.getString(R.string.player_break_compleated);
					else if (mPlannedTime == 0)
						title = context.getString(R.string.player_training_compleated);
					else
						title = context.getString(R.string.player_compleated);
				}

				mBuilder.setContentTitle(title);
				mBuilder.setContentText(mExerciseName);
				NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
				inboxStyle.setBigContentTitle(title);
				// Clears any summary line so only the lines added below show.
				inboxStyle.setSummaryText(null);
				// If superset is present add as a first line in view
				if (!TextUtils.isEmpty(mSupersetName))
					inboxStyle.addLine(mSupersetName);
				inboxStyle.addLine(mExerciseName);
				if (mWeight != null)
					inboxStyle.addLine(String.format(context.getString(R.string.player_weight_planned), mWeight));
				if (mReps != null)
					inboxStyle.addLine(String.format(context.getString(R.string.player_reps_planned), mReps));
				if (mTempo != null)
					inboxStyle.addLine(String.format(context.getString(R.string.player_tempo), mTempo));
				mBuilder.setStyle(inboxStyle);
				mBuilder.setContentIntent(resultPendingIntent);
				mNotifyManager.notify(0, mBuilder.build());
				break;
			}

		}
	}

}
