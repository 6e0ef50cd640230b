package com.aldevia.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.LoaderManager;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import com.aldevia.R;
import com.aldevia.provider.TrainerContract;
import com.aldevia.util.UIUtils;

import java.text.DecimalFormat;

/**
 * List fragment for sets. It listens for shared preference changes and loads its data through a
 * Cursor loader. initRepetitionItem is static and works only on the holder and data passed in.
 */
public class SetsListFragment extends SafeRemoveListFragment implements
		SharedPreferences.OnSharedPreferenceChangeListener,
		LoaderManager.LoaderCallbacks<Cursor> {
	
	/*
	 * Fills in the views of one set row: labels, colours, indicators and the
	 * expanded detail section.
	 */
	@TargetApi(16)
	public static void initRepetitionItem (
			Context context, 
			SetViewHolder viewHolder, 
			SetRepetition setRepetition,
			String trainingProgramUnit,
			boolean detailOpened,
			boolean currentTrainingSet,
			boolean selected,
			boolean showSelectedControl,
			String setLabel,
			boolean showPlan
	) {
		
		// Every state sets visibility both ways, so the result does not depend on what the views
		// showed before this call.
		if (setRepetition.hasChanges) {
			viewHolder.changeslabelView.setVisibility(View.VISIBLE);
		} else {
			viewHolder.changeslabelView.setVisibility(View.GONE);
		}
		
		// TextUtils.isEmpty treats null and "" alike, so both hide the info label and its
		// container together.
		if (TextUtils.isEmpty(setRepetition.setInfo)) {
			viewHolder.infolabelView.setVisibility(View.GONE);
			viewHolder.setInfoContainer.setVisibility(View.GONE);
		} else {
			viewHolder.infolabelView.setVisibility(View.VISIBLE);
			viewHolder.setInfoContainer.setVisibility(View.VISIBLE);
			viewHolder.setInfoView.setText(setRepetition.setInfo);
		}
		
		// setBackground only exists from API 16; older releases need the deprecated
		// setBackgroundDrawable. The @TargetApi(16) on the method covers this call.
		if (UIUtils.hasJellyBean()) {
			viewHolder.moreButtonContainer.setBackground(null);
		} else {
			viewHolder.moreButtonContainer.setBackgroundDrawable(null);
		}

		
		// The background is set in both cases, so a row that was selected before does not keep the
		// gradient.
		if (selected) {
			viewHolder.rootFrame.setBackgroundResource(R.drawable.background_blue_gradient_vertical_single);
		} else {
			viewHolder.rootFrame.setBackgroundResource(android.R.color.white);
		}
		
		// Units stay empty for any value other than "metric" or "imperial". The detail titles then
		// end in " ()".
		String units = "";
		if ("metric".equals(trainingProgramUnit)) {
			units = context.getString(R.string.general_unit_kilo);
		} else if ("imperial".equals(trainingProgramUnit)) {
			units = context.getString(R.string.general_unit_pound);
			
		}
		
		// Each check below can only set this flag and none clears it, so one deviating value is
		// enough to mark the whole set. The same flag drives the red progress label and the
		// "deviated" indicator drawables.
		boolean deviationCritical = false;
		
		// A weight more than 5 units (kilos or pounds, whichever the program uses) away from the
		// plan is critical. For example, planned 60 and actual 54 deviate by 6; 55 is still within
		// tolerance.
		float floatDeviation = setRepetition.weight - setRepetition.plannedWeight;
		if (Math.abs(floatDeviation) > 5f) {
			deviationCritical = true;
		}
		
		// Positive reps may differ by up to 2 from the plan. Sets planned as MAX are never judged
		// on their count, so any number of reps passes.
		int intDeviation = setRepetition.positiveRepsNumber - setRepetition.plannedPositiveRepsNumber;
		if (!setRepetition.maxPositiveReps && Math.abs(intDeviation) > 2) {
			deviationCritical = true;
		}

		// Forced and negative reps must match the plan exactly unless they were planned as MAX.
		intDeviation = setRepetition.forcedRepsNumber - setRepetition.plannedForcedRepsNumber;
		if (!setRepetition.maxForcedReps && Math.abs(intDeviation) > 0) {
			deviationCritical = true;
		}
		
		intDeviation = setRepetition.negativeRepsNumber - setRepetition.plannedNegativeRepsNumber;
		if (!setRepetition.maxNegativeReps && Math.abs(intDeviation) > 0) {
			deviationCritical = true;
		}

		// Actual rest is held in milliseconds and planned rest in seconds, hence the factor 1000.
		// A rest counts as critical only when it is more than 210000 ms (3.5 minutes) away from
		// the plan. For example, planned 90 s and actual 300000 ms give exactly 210000 ms, which
		// is not critical; 300001 ms is.
		long restDeviation = setRepetition.rest - setRepetition.plannedRest * 1000;
		if (Math.abs(restDeviation) - 210000 > 0) {
			deviationCritical = true;
		}
		
		// Execution time is only judged for timed sets. It uses the same seconds-to-milliseconds
		// scaling as rest, with a 5000 ms tolerance.
		long executionDeviation = setRepetition.executionTime - setRepetition.plannedExecutionTime * 1000;
		if (setRepetition.onTime && Math.abs(executionDeviation) - 5000 > 0) {
			deviationCritical = true;
		}

		// Tonnage is all reps (positive, forced and negative) times the weight, doubled for
		// two-handed sets. For example, 8 + 2 + 0 reps at 50 give 500, or 1000 two-handed. Planned
		// and old tonnage follow the same rule, so they can be compared directly.
		float setTonnage = (setRepetition.positiveRepsNumber + setRepetition.forcedRepsNumber + setRepetition.negativeRepsNumber)*setRepetition.weight;
		float plannedSetTonnage = (setRepetition.plannedPositiveRepsNumber + setRepetition.plannedForcedRepsNumber + setRepetition.plannedNegativeRepsNumber)*setRepetition.plannedWeight;
		float oldSetTonnage =  (setRepetition.oldPositiveRepsNumber + setRepetition.oldForcedRepsNumber + setRepetition.oldNegativeRepsNumber)*setRepetition.oldWeight; 
		if (setRepetition.twoHanded) {
			setTonnage *= 2;
			plannedSetTonnage *= 2;
			oldSetTonnage *=2;
		}
		floatDeviation = setTonnage - plannedSetTonnage;
		// This is the tonnage of a set at the edge of the weight and rep tolerances: 5 units
		// lighter and 2 reps fewer than planned. Any tonnage gap larger than planned minus this
		// value is critical. For example, 10 planned reps at 50 give 500 planned and 45 * 8 = 360
		// here, so the allowed gap is 140; 9 reps at 48 (432, gap 68) passes. This value is not
		// doubled for two-handed sets.
		float minNotCriticalTonnage = (setRepetition.plannedWeight-5f)*(setRepetition.plannedPositiveRepsNumber+setRepetition.plannedForcedRepsNumber+setRepetition.plannedNegativeRepsNumber-2);
		if (Math.abs(floatDeviation) > plannedSetTonnage-minNotCriticalTonnage ) {
			deviationCritical = true;
		}
		
		// Only a completed, planned set can turn red. Completed unplanned sets are always green,
		// and sets not yet completed are blue whatever their deviation.
		if (setRepetition.compleated) {
			if (deviationCritical && !setRepetition.unplanned) {			
				viewHolder.progresslabelView.setBackgroundColor(context.getResources().getColor(R.color.red));
			} else {
				viewHolder.progresslabelView.setBackgroundColor(context.getResources().getColor(R.color.green2));
			}
		} else {
			viewHolder.progresslabelView.setBackgroundColor(context.getResources().getColor(R.color.blue));
		}
		
		if (setRepetition.twoHanded) {
			viewHolder.twoHandedInfoView.setVisibility(View.VISIBLE);
			UIUtils.addHelpAlertDialog(context, viewHolder.twoHandedInfoView, R.string.sets_twohand_tip_title, R.string.sets_twohand_tip_body);
		} else {
			viewHolder.twoHandedInfoView.setVisibility(View.GONE);
		}

		
		String plannedWeightLabel;
		// The bodyweight label replaces the number only for bodyweight equipment whose weight is
		// exactly 0. Otherwise "0.##" drops trailing zeros, so 60.0 shows as "60" and 62.5 as
		// "62.5", using the default locale's decimal separator.
		if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f) {
			plannedWeightLabel = context.getString(R.string.sets_bodyweight_exercise_label);
		} else {
			plannedWeightLabel = (new DecimalFormat("0.##")).format(setRepetition.plannedWeight);
		}
		String weightLabel;
		if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.weight == 0f) {
			weightLabel = context.getString(R.string.sets_bodyweight_exercise_label);
		} else {
			weightLabel = (new DecimalFormat("0.##")).format(setRepetition.weight);
		}
		String oldWeightLabel;
		if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.oldWeight == 0f) {
			oldWeightLabel = context.getString(R.string.sets_bodyweight_exercise_label);
		} else {
			oldWeightLabel = (new DecimalFormat("0.##")).format(setRepetition.oldWeight);
		}
		
		// For planned and old counts, MAX wins over the number and a count of 0 shows the
		// zero-repetitions string; only other counts get the "x2" suffix for two-handed sets.
		// Actual counts below always show a number, so a two-handed set with no reps reads "0x2".
		// Old labels use the old MAX flags but the current two-handed flag.
		String plannedPositiveRepsNumLabel;
		if (setRepetition.maxPositiveReps) {
			plannedPositiveRepsNumLabel = "MAX";
		} else {
			if (setRepetition.plannedPositiveRepsNumber == 0) {
				plannedPositiveRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				plannedPositiveRepsNumLabel = Integer.toString(setRepetition.plannedPositiveRepsNumber);
				if (setRepetition.twoHanded) {
					plannedPositiveRepsNumLabel = plannedPositiveRepsNumLabel + "x2";
				}
			}
		}
		String positiveRepsNumLabel = Integer.toString(setRepetition.positiveRepsNumber);
		if (setRepetition.twoHanded) {
			positiveRepsNumLabel = positiveRepsNumLabel + "x2";
		}
		String oldPositiveRepsNumLabel;
		if (setRepetition.oldMaxPositiveReps) {
			oldPositiveRepsNumLabel = "MAX";
		} else {
			if (setRepetition.oldPositiveRepsNumber == 0) {
				oldPositiveRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				oldPositiveRepsNumLabel = Integer.toString(setRepetition.oldPositiveRepsNumber);
				if (setRepetition.twoHanded) {
					oldPositiveRepsNumLabel = oldPositiveRepsNumLabel + "x2";
				}
			}
		}
		
		String plannedForcedRepsNumLabel;
		if (setRepetition.maxForcedReps) {
			plannedForcedRepsNumLabel = "MAX";
		} else {
			if (setRepetition.plannedForcedRepsNumber == 0) {
				plannedForcedRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				plannedForcedRepsNumLabel = Integer.toString(setRepetition.plannedForcedRepsNumber);
				if (setRepetition.twoHanded) {
					plannedForcedRepsNumLabel = plannedForcedRepsNumLabel + "x2";
				}
			}
		}
		String forcedRepsNumLabel = Integer.toString(setRepetition.forcedRepsNumber);
		if (setRepetition.twoHanded) {
			forcedRepsNumLabel = forcedRepsNumLabel + "x2";
		}
		String oldForcedRepsNumLabel;
		if (setRepetition.oldMaxForcedReps) {
			oldForcedRepsNumLabel = "MAX";
		} else {
			if (setRepetition.oldForcedRepsNumber == 0) {
				oldForcedRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				oldForcedRepsNumLabel = Integer.toString(setRepetition.oldForcedRepsNumber);
				if (setRepetition.twoHanded) {
					oldForcedRepsNumLabel = oldForcedRepsNumLabel + "x2";
				}
			}
		}

		String plannedNegativeRepsNumLabel;
		if (setRepetition.maxNegativeReps) {
			plannedNegativeRepsNumLabel = "MAX";
		} else {
			if (setRepetition.plannedNegativeRepsNumber == 0) {
				plannedNegativeRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				plannedNegativeRepsNumLabel = Integer.toString(setRepetition.plannedNegativeRepsNumber);
				if (setRepetition.twoHanded) {
					plannedNegativeRepsNumLabel = plannedNegativeRepsNumLabel + "x2";
				}
			}
		}
		String negativeRepsNumLabel = Integer.toString(setRepetition.negativeRepsNumber);
		if (setRepetition.twoHanded) {
			negativeRepsNumLabel = negativeRepsNumLabel + "x2";
		}
		String oldNegativeRepsNumLabel;
		if (setRepetition.oldMaxNegativeReps) {
			oldNegativeRepsNumLabel = "MAX";
		} else {
			if (setRepetition.oldNegativeRepsNumber == 0) {
				oldNegativeRepsNumLabel = context.getString(R.string.sets_zero_repetitions);
			} else {
				oldNegativeRepsNumLabel = Integer.toString(setRepetition.oldNegativeRepsNumber);
				if (setRepetition.twoHanded) {
					oldNegativeRepsNumLabel = oldNegativeRepsNumLabel + "x2";
				}
			}
		}
		
		
		// Planned and old rest are in seconds and are scaled to milliseconds for the timer string.
		// A zero rest inside a group, on any set but the first, shows the "followed" string;
		// elsewhere it shows the zero string.
		String plannedRestLabel;
		if (setRepetition.plannedRest == 0) {
			if (!TextUtils.isEmpty(setRepetition.groupId) && !setRepetition.firstInGroup) {
				plannedRestLabel = context.getString(R.string.sets_zero_rest_followed);
			} else {
				plannedRestLabel = context.getString(R.string.sets_zero_repetitions);
			}
		} else {
			plannedRestLabel = UIUtils.getTimerTimeString(setRepetition.plannedRest*1000);
		}
		String restLabel;
		// Actual rest is already in milliseconds. A zero always shows the "followed" string,
		// whether or not the set is grouped.
		if (setRepetition.rest == 0) {
			restLabel = context.getString(R.string.sets_zero_rest_followed);
		} else {
			restLabel = UIUtils.getTimerTimeString(setRepetition.rest);
		}
		String oldRestLabel;
		if (setRepetition.oldRest == 0) {
			if (!TextUtils.isEmpty(setRepetition.groupId) && !setRepetition.firstInGroup) {
				oldRestLabel = context.getString(R.string.sets_zero_rest_followed);
			} else {
				oldRestLabel = context.getString(R.string.sets_zero_repetitions);
			}
		} else {
			oldRestLabel = UIUtils.getTimerTimeString(setRepetition.oldRest*1000);
		}
		

		if (!TextUtils.isEmpty(setRepetition.groupId) && setRepetition.plannedRest == 0) {
		}
		if (TextUtils.isEmpty(setRepetition.groupId) && setRepetition.plannedRest == 0) {
		}
				
		// The order of these branches matters: unplanned comes before selected-with-changes, which
		// comes before completed-and-not-selected. An unplanned set therefore never gets a
		// "deviated" drawable. The shape follows the group: no groupId gives orphan, a marked set
		// gives begin, any other grouped set gives linking.
		if (setRepetition.unplanned) {
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_completed);
			} else {
				if (setRepetition.marked) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_completed);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_completed);
				}
			}
			// The colour indicator is shown only for a selected row when the caller asks for the
			// selection control. In that case the set label is not written to textIndicator, so it
			// keeps whatever text it already had.
			if (selected && showSelectedControl) {
				viewHolder.colorIndicator.setVisibility(View.VISIBLE);
				if (currentTrainingSet) {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_active);
				} else {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_inactive);
				}
			} else {
				viewHolder.colorIndicator.setVisibility(View.GONE);
				viewHolder.textIndicator.setText(setLabel);
			}
		} else if (selected && setRepetition.hasChanges) {
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_inactive);
			} else {
				if (setRepetition.marked) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_inactive);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_inactive);
				}
			}
			if (showSelectedControl) {
				viewHolder.colorIndicator.setVisibility(View.VISIBLE);
				if (currentTrainingSet) {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_active);
				} else {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_selected);
				}
			} else {
				viewHolder.colorIndicator.setVisibility(View.GONE);
				viewHolder.textIndicator.setText(setLabel);
			}
		} else if (!selected && setRepetition.compleated) {
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				if (deviationCritical) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_completed_deviated);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_completed);
				}
			} else {
				if (setRepetition.marked) {
					if (deviationCritical) {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_completed_deviated);
					} else {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_completed);
					}
				} else {
					if (deviationCritical) {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_completed_deviated);
					} else {
						viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_completed);
					}
				}
			}
			viewHolder.colorIndicator.setVisibility(View.GONE);
			viewHolder.textIndicator.setText(setLabel);		
		} else {
			if (TextUtils.isEmpty(setRepetition.groupId)) {
				viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_orphan_inactive);
			} else {
				if (setRepetition.marked) {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_begin_inactive);
				} else {
					viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_linking_inactive);
				}
			}
			if (selected && showSelectedControl) {
				viewHolder.colorIndicator.setVisibility(View.VISIBLE);
				if (currentTrainingSet) {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_active);
				} else {
					viewHolder.colorIndicator.setBackgroundResource(R.drawable.list_indicator_current_inactive);
				}
			} else {
				viewHolder.colorIndicator.setVisibility(View.GONE);
				viewHolder.textIndicator.setText(setLabel);
			}
		}
		
		// The detail section has four variants, chosen in the same order as the indicator.
		// Unplanned shows actual values only. Selected with changes shows "old / planned", with
		// orange where they differ. Completed and not selected shows "planned / actual" with red
		// or green per value. Anything else shows the planned values only.
		if (detailOpened) {
			viewHolder.moreContainer.setVisibility(View.VISIBLE);
			viewHolder.moreButton.setImageResource(R.drawable.img_btn_less);
			viewHolder.lessContainerText.setVisibility(View.VISIBLE);
			viewHolder.lessContainerNumbers.setVisibility(View.GONE);
			
			viewHolder.detailProjectileWeightTitle.setText(context.getString(R.string.sets_title_plweight)+" ("+units+")");
			viewHolder.detailForcedRepsNumberText.setText(context.getString(R.string.sets_title_plforcedrep));
			viewHolder.detailNegativeRepsNumberText.setText(context.getString(R.string.sets_title_plnegativerep));
			viewHolder.detailTonnageText.setText(context.getString(R.string.sets_title_tonnage)+ " ("+units+")");
			

			if (setRepetition.unplanned) {
				viewHolder.showHidePlan.setVisibility(View.GONE);
				viewHolder.detailProjectileWeightComparison.setVisibility(View.GONE);
				viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.GONE);
				viewHolder.detailTempoComparison.setVisibility(View.GONE);
				viewHolder.detailRestTimeComparison.setVisibility(View.GONE);
				viewHolder.detailExecutionTimeComparison.setVisibility(View.GONE);
				viewHolder.detailForcedRepsNumberComparison.setVisibility(View.GONE);
				viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
				viewHolder.detailTonnageComparison.setVisibility(View.GONE);
				
				viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
				viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				
				viewHolder.moreContainerTitle.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.moreContainerTitle.setText(R.string.sets_data_unplanned_set);
				viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.green2));
				
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.weight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(weightLabel);
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(setTonnage));
				}
				
				// Positive reps are hidden only for a timed set with no positive reps; untimed
				// sets always show the count, even 0.
				if (!setRepetition.onTime || setRepetition.positiveRepsNumber > 0) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailPositiveRepsNumberView.setText(positiveRepsNumLabel);
				} else {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				}

				if (setRepetition.forcedRepsNumber > 0) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailForcedRepsNumberView.setText(forcedRepsNumLabel);
				} else {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				}

				if (setRepetition.negativeRepsNumber > 0) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailNegativeRepsNumberView.setText(negativeRepsNumLabel);
				} else {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				}
				
				// A zero rest shows the "followed" string in small text instead of a timer value.
				if (setRepetition.rest == 0) {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.green2));
					viewHolder.detailRestTimeView.setText(context.getString(R.string.sets_zero_rest_followed));
				} else {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Large);
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.green2));
					viewHolder.detailRestTimeView.setText(UIUtils.getTimerTimeString(setRepetition.rest));
				}

				if (setRepetition.onTime) {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.executionTime));
				} else {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.GONE);
				}
				
				if (TextUtils.isEmpty(setRepetition.tempo)) {
					viewHolder.detailTempoContainerView.setVisibility(View.GONE);
				} else {			
					viewHolder.detailTempoContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTempoView.setText(setRepetition.tempo);
					viewHolder.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
			} else if (selected && setRepetition.hasChanges) {
				viewHolder.moreContainerTitle.setTextColor(context.getResources().getColor(R.color.orange));
				viewHolder.moreContainerTitle.setText(R.string.sets_data_updatedvalues);
				// Weight and tonnage are hidden only when the equipment is bodyweight and both the
				// planned and the old weight are 0.
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f  && setRepetition.oldWeight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(plannedWeightLabel);
					// Weights are compared by their formatted labels rather than as floats. Values
					// that format alike under "0.##", such as 60.001 and 60, do not count as a
					// change. Tonnage below is compared as raw floats instead.
					if (!TextUtils.equals(plannedWeightLabel, oldWeightLabel)) {
						viewHolder.detailProjectileWeightComparison.setVisibility(View.VISIBLE);
						viewHolder.detailProjectileWeightComparison.setText(oldWeightLabel+" / ");
						viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailProjectileWeightComparison.setVisibility(View.GONE);
					}
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(plannedSetTonnage));
					if (plannedSetTonnage != oldSetTonnage) {
						viewHolder.detailTonnageComparison.setVisibility(View.VISIBLE);
						viewHolder.detailTonnageComparison.setText((new DecimalFormat("0.##")).format(oldSetTonnage)+" / ");
						viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailTonnageComparison.setVisibility(View.GONE);
					}
				}
				// A planned MAX is shown in orange, with the old value, only when the old plan was
				// not MAX as well.
				if (setRepetition.maxPositiveReps) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
					viewHolder.detailPositiveRepsNumberView.setText(plannedPositiveRepsNumLabel);
					if (!setRepetition.oldMaxPositiveReps) {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailPositiveRepsNumberComparison.setText(oldPositiveRepsNumLabel+" / ");
					} else {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.GONE);
					}

				} else if (setRepetition.onTime && setRepetition.plannedPositiveRepsNumber <= 0 && setRepetition.oldPositiveRepsNumber <=0 && !setRepetition.oldMaxPositiveReps) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					// A zero count shows the zero-repetitions string, which is set in small text;
					// real numbers use the large appearance.
					if (setRepetition.plannedPositiveRepsNumber == 0) {
						viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
					}
					viewHolder.detailPositiveRepsNumberView.setText(plannedPositiveRepsNumLabel);
					// A change is flagged when the old plan was MAX or the counts differ. For
					// example, old 8 and planned 10 read "8 / 10" in orange.
					if (setRepetition.oldMaxPositiveReps || setRepetition.plannedPositiveRepsNumber != setRepetition.oldPositiveRepsNumber) {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailPositiveRepsNumberComparison.setText(oldPositiveRepsNumLabel+" / ");
					} else {
						viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.GONE);
					}
				}

				if (setRepetition.maxForcedReps) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					viewHolder.detailForcedRepsNumberView.setText(plannedForcedRepsNumLabel);
					if (!setRepetition.oldMaxForcedReps) {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailForcedRepsNumberComparison.setText(oldForcedRepsNumLabel+" / ");
					} else {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.GONE);
					}
				} else if (setRepetition.plannedForcedRepsNumber <= 0 && setRepetition.oldForcedRepsNumber <= 0 && !setRepetition.oldMaxForcedReps) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					if (setRepetition.plannedForcedRepsNumber == 0) {
						viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailForcedRepsNumberView.setText(plannedForcedRepsNumLabel);
					if (setRepetition.oldMaxForcedReps || setRepetition.plannedForcedRepsNumber != setRepetition.oldForcedRepsNumber) {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailForcedRepsNumberComparison.setText(oldForcedRepsNumLabel+" / ");
					} else {
						viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailForcedRepsNumberComparison.setVisibility(View.GONE);
					}
				}

				if (setRepetition.maxNegativeReps) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					viewHolder.detailNegativeRepsNumberView.setText(plannedNegativeRepsNumLabel);
					if (!setRepetition.oldMaxNegativeReps) {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailNegativeRepsNumberComparison.setText(oldNegativeRepsNumLabel+" / ");
					} else {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
					}
				} else if (setRepetition.plannedNegativeRepsNumber <= 0 && setRepetition.oldNegativeRepsNumber <= 0 && !setRepetition.oldMaxNegativeReps) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					if (setRepetition.plannedNegativeRepsNumber == 0) {
						viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailNegativeRepsNumberView.setText(plannedNegativeRepsNumLabel);
					if (setRepetition.oldMaxNegativeReps || setRepetition.plannedNegativeRepsNumber != setRepetition.oldNegativeRepsNumber) {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.orange));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.VISIBLE);
						viewHolder.detailNegativeRepsNumberComparison.setText(oldNegativeRepsNumLabel+" / ");
					} else {
						viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
						viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
					}
				}

				// Rest is compared as raw planned and old seconds, not as labels.
				if (setRepetition.plannedRest != setRepetition.oldRest) {
					if (setRepetition.plannedRest == 0) {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailRestTimeView.setText(plannedRestLabel);
					viewHolder.detailRestTimeComparison.setVisibility(View.VISIBLE);
					viewHolder.detailRestTimeComparison.setText(oldRestLabel+" / ");
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.orange));
				} else {
					if (setRepetition.plannedRest == 0) {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					} else {
						viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					}
					viewHolder.detailRestTimeView.setText(plannedRestLabel);
					viewHolder.detailRestTimeComparison.setVisibility(View.GONE);
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
				// When the set becomes timed, an untimed old plan is shown as the zero string.
				// When the old plan was timed and the new one is not, the roles swap and the new
				// value is the zero string in small text.
				if (setRepetition.onTime) {
					viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000));
					if (!setRepetition.oldOnTime) {
						viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
						viewHolder.detailExecutionTimeComparison.setText(context.getString(R.string.sets_zero_repetitions)+" / ");
						viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.orange));
					} else if (setRepetition.plannedExecutionTime != setRepetition.oldExecutionTime) {
						viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
						viewHolder.detailExecutionTimeComparison.setText(UIUtils.getTimerTimeString(setRepetition.oldExecutionTime*1000)+" / ");
						viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailExecutionTimeComparison.setVisibility(View.GONE);
						viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
					}
				} else if (setRepetition.oldOnTime) {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
					viewHolder.detailExecutionTimeView.setText(context.getString(R.string.sets_zero_repetitions));
					viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeComparison.setText(UIUtils.getTimerTimeString(setRepetition.oldExecutionTime*1000)+" / ");
					viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.orange));
				} else {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.GONE);
				}

				// The tempo row appears only when both the new and the old tempo are present.
				if (TextUtils.isEmpty(setRepetition.tempo) || TextUtils.isEmpty(setRepetition.oldTempo)) {
					viewHolder.detailTempoContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailTempoContainerView.setVisibility(View.VISIBLE);
					String tempo = TextUtils.isEmpty(setRepetition.tempo) ? "-" : setRepetition.tempo;
					String oldTempo = TextUtils.isEmpty(setRepetition.oldTempo) ? "-" : setRepetition.oldTempo;
					if (!tempo.equals(oldTempo)) {
						viewHolder.detailTempoView.setText(tempo);
						viewHolder.detailTempoComparison.setVisibility(View.VISIBLE);
						viewHolder.detailTempoComparison.setText(oldTempo+" / ");
						viewHolder.detailTempoView.setTextColor(context.getResources().getColor(R.color.orange));
					} else {
						viewHolder.detailTempoView.setText(tempo);
						viewHolder.detailTempoComparison.setVisibility(View.GONE);
						viewHolder.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
					}
				}
			} else if (!selected && setRepetition.compleated) {
				// The comparison views are switched on wholesale here; the weight/tonnage and reps
				// blocks below may still hide their whole container. Each comparison holds the
				// planned value followed by " / ", so a row reads for example "60 / 62.5" as
				// planned then actual.
				viewHolder.detailProjectileWeightComparison.setVisibility(View.VISIBLE);
				viewHolder.detailPositiveRepsNumberComparison.setVisibility(View.VISIBLE);
				viewHolder.detailTempoComparison.setVisibility(View.GONE);
				viewHolder.detailRestTimeComparison.setVisibility(View.VISIBLE);
				viewHolder.detailExecutionTimeComparison.setVisibility(View.VISIBLE);
				viewHolder.detailForcedRepsNumberComparison.setVisibility(View.VISIBLE);
				viewHolder.detailNegativeRepsNumberComparison.setVisibility(View.VISIBLE);
				viewHolder.detailTonnageComparison.setVisibility(View.VISIBLE);
				
				viewHolder.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
				viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				
				viewHolder.moreContainerTitle.setTextColor(context.getResources().getColor(R.color.green2));
				viewHolder.moreContainerTitle.setText(R.string.sets_data_completedvalues);
				// These colour checks repeat the thresholds used for deviationCritical, field by
				// field, so each value is marked on its own. Changing a tolerance above needs the
				// same change here. Execution time and rest reuse the deviations computed above.
				if (Math.abs(setRepetition.weight - setRepetition.plannedWeight) > 5f) {
					viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailProjectileWeightView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				intDeviation = setRepetition.positiveRepsNumber - setRepetition.plannedPositiveRepsNumber;
				if (!setRepetition.maxPositiveReps && Math.abs(intDeviation) > 2) {
					viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				intDeviation = setRepetition.forcedRepsNumber - setRepetition.plannedForcedRepsNumber;
				if (!setRepetition.maxForcedReps && Math.abs(intDeviation) > 0) {
					viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				intDeviation = setRepetition.negativeRepsNumber - setRepetition.plannedNegativeRepsNumber;
				if (!setRepetition.maxNegativeReps && Math.abs(intDeviation) > 0) {
					viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				if (setRepetition.onTime && Math.abs(executionDeviation) - 5000 > 0) {
					viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailExecutionTimeView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				// The same tonnage tolerance as above decides the colour here.
				if (Math.abs(setTonnage-plannedSetTonnage) > plannedSetTonnage-minNotCriticalTonnage) {
					viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailTonnageView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				// Weight and tonnage are hidden only for bodyweight equipment with both planned
				// and actual weight at 0.
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f && setRepetition.weight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(weightLabel);
					viewHolder.detailProjectileWeightComparison.setText(plannedWeightLabel+" / ");
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(setTonnage));
					viewHolder.detailTonnageComparison.setText((new DecimalFormat("0.##")).format(plannedSetTonnage)+" / ");
				}

				// The positive reps row stays visible for untimed sets, for MAX, and whenever
				// either the actual or the planned count is above 0.
				if (!setRepetition.onTime || setRepetition.maxPositiveReps || setRepetition.positiveRepsNumber > 0 || setRepetition.plannedPositiveRepsNumber > 0) {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailPositiveRepsNumberView.setText(positiveRepsNumLabel);
					viewHolder.detailPositiveRepsNumberComparison.setText(plannedPositiveRepsNumLabel+" / ");
				} else {
					viewHolder.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				}

				if (!setRepetition.maxForcedReps && setRepetition.forcedRepsNumber <= 0 && setRepetition.plannedForcedRepsNumber <= 0) {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailForcedRepsNumberView.setText(forcedRepsNumLabel);
					viewHolder.detailForcedRepsNumberComparison.setText(plannedForcedRepsNumLabel+" / ");
				}

				if (!setRepetition.maxNegativeReps && setRepetition.negativeRepsNumber <= 0 && setRepetition.plannedNegativeRepsNumber <= 0) {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailNegativeRepsNumberView.setText(negativeRepsNumLabel);
					viewHolder.detailNegativeRepsNumberComparison.setText(plannedNegativeRepsNumLabel+" / ");
				}

				if (setRepetition.rest == 0) {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				} else {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				}

				if (Math.abs(restDeviation) - 210000 > 0) {
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.red));
				} else {
					viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(R.color.green2));
				}
				viewHolder.detailRestTimeView.setText(restLabel);
				viewHolder.detailRestTimeComparison.setText(plannedRestLabel+" / ");

				// Execution time is shown for timed sets, or whenever a time was recorded. An
				// untimed plan is shown as the zero string in the comparison.
				if (!setRepetition.onTime && setRepetition.executionTime <= 0) {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.executionTime));
					if (setRepetition.onTime) {
						viewHolder.detailExecutionTimeComparison.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000)+" / ");
					} else {
						viewHolder.detailExecutionTimeComparison.setText(context.getString(R.string.sets_zero_repetitions)+" / ");
					}
				}
				if (TextUtils.isEmpty(setRepetition.tempo)) {
					viewHolder.detailTempoContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailTempoContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTempoView.setText(setRepetition.tempo);
					viewHolder.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
			} else {
				// The planned-only view hides every comparison and resets colours to primary text,
				// undoing the orange, red and green that other states may have applied.
				viewHolder
					.detailProjectileWeightComparison.setVisibility(View.GONE);
				viewHolder
					.detailPositiveRepsNumberComparison
					.setVisibility(View.GONE);
				viewHolder
					.detailTempoComparison.setVisibility(View.GONE);
				viewHolder
					.detailRestTimeComparison.setVisibility(View.GONE);
				viewHolder
					.detailExecutionTimeComparison.setVisibility(View.GONE);
				viewHolder
					.detailForcedRepsNumberComparison.setVisibility(View.GONE);
				viewHolder
					.detailNegativeRepsNumberComparison.setVisibility(View.GONE);
				viewHolder
					.detailTonnageComparison.setVisibility(View.GONE);
				
				viewHolder.detailForcedRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailNegativeRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				viewHolder.detailExecutionTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);

				viewHolder
					.moreContainerTitle.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.moreContainerTitle.setText(R.string.sets_data_plannedvalues);
				viewHolder
					.detailPositiveRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailForcedRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailNegativeRepsNumberView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailExecutionTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder
					.detailTonnageView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));

				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f) {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.GONE);
					viewHolder.detailTonnageContainerView.setVisibility(View.GONE);
				} else {
					viewHolder.detailProjectileWeightContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailTonnageContainerView.setVisibility(View.VISIBLE);
					viewHolder.detailProjectileWeightView.setText(plannedWeightLabel);
					viewHolder.detailTonnageView.setText((new DecimalFormat("0.##")).format(plannedSetTonnage));
				}

				// Small text is used only for a zero count that is not MAX, matching the
				// zero-repetitions label.
				if (setRepetition.plannedPositiveRepsNumber == 0 && !setRepetition.maxPositiveReps) {
					viewHolder
						.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				} else {
					viewHolder
						.detailPositiveRepsNumberView.setTextAppearance(context, android.R.style.TextAppearance_Large);
				}

				if (!setRepetition.onTime || setRepetition.maxPositiveReps || setRepetition.plannedPositiveRepsNumber > 0) {
					viewHolder
						.detailPositiveRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailPositiveRepsNumberView.setText(plannedPositiveRepsNumLabel);
				} else {
					viewHolder
					.detailPositiveRepsNumberContainerView.setVisibility(View.GONE);
				}

				viewHolder
					.detailProjectileWeightView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				
				if (!setRepetition.maxForcedReps && setRepetition.plannedForcedRepsNumber <= 0) {
					viewHolder
						.detailForcedRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder
						.detailForcedRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailForcedRepsNumberView.setText(plannedForcedRepsNumLabel);
				}

				if (!setRepetition.maxNegativeReps && setRepetition.plannedNegativeRepsNumber <= 0) {
					viewHolder
						.detailNegativeRepsNumberContainerView.setVisibility(View.GONE);
				} else {
					viewHolder
					.detailNegativeRepsNumberContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailNegativeRepsNumberView.setText(plannedNegativeRepsNumLabel);
				}

				if (setRepetition.plannedRest == 0) {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Small);
				} else {
					viewHolder.detailRestTimeView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
				}

				viewHolder.detailRestTimeView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				viewHolder.detailRestTimeView.setText(plannedRestLabel);
				
				
				if (setRepetition.onTime) {
					viewHolder
						.detailExecutionTimeContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailExecutionTimeView.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000));
				} else {
					viewHolder
						.detailExecutionTimeContainerView.setVisibility(View.GONE);
				}
				if (TextUtils.isEmpty(setRepetition.tempo)) {
					viewHolder
						.detailTempoContainerView.setVisibility(View.GONE);
				} else {
					viewHolder
						.detailTempoContainerView.setVisibility(View.VISIBLE);
					viewHolder
						.detailTempoView.setText(setRepetition.tempo);
					viewHolder
						.detailTempoView.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
				}
			}
		} else {
			// The collapsed row shows a two-number summary: actual values once the set is
			// completed, planned values before that.
			viewHolder
				.moreContainer.setVisibility(View.GONE);
			viewHolder
				.moreButton.setImageResource(
						R.drawable.img_btn_more);
			viewHolder
				.lessContainerText.setVisibility(View.GONE);
			viewHolder
				.lessContainerNumbers
				.setVisibility(View.VISIBLE);
			if (setRepetition.compleated) {
				
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.weight == 0f) {
					viewHolder
						.projectileWeightLabel.setText(context.getString(R.string.sets_bodyweight_exercise_label));
					viewHolder.projectileWeightView.setVisibility(View.GONE);
				} else {
					viewHolder
						.projectileWeightLabel.setText(units);
					viewHolder.projectileWeightView.setVisibility(View.VISIBLE);
					viewHolder
						.projectileWeightView
						.setText((new DecimalFormat("0.##"))
								.format(setRepetition.weight));
				}
				// A timed set with no reps of any kind shows its duration instead of a count, and
				// the repetitions label is hidden.
				if (setRepetition.onTime && setRepetition.positiveRepsNumber == 0 && setRepetition.forcedRepsNumber == 0 && setRepetition.negativeRepsNumber == 0) {
					viewHolder
						.repsNumberView
						.setText(UIUtils.getTimerTimeString(setRepetition.executionTime));
					viewHolder
						.repetitionsNumberLabel.setVisibility(View.GONE);
				} else {
					// The summary count is the sum of all three rep kinds. For example, 8 + 2 + 0
					// reps on a two-handed set show "10x2".
					String topRepsNum = (new DecimalFormat("0.##"))
									.format(setRepetition.positiveRepsNumber+setRepetition.forcedRepsNumber+setRepetition.negativeRepsNumber);
					if (setRepetition.twoHanded) {
						topRepsNum = topRepsNum + "x2";
					}
					viewHolder
						.repsNumberView
						.setText(topRepsNum);
					viewHolder
						.repetitionsNumberLabel.setVisibility(View.VISIBLE);
					viewHolder
						.repetitionsNumberLabel.setText(context.getString(R.string.sets_item_repetitions));
				}
			} else {
				if (TrainerContract.Exercises.getBodyweightExercises().contains(setRepetition.equipmentType) && setRepetition.plannedWeight == 0f) {
					viewHolder
						.projectileWeightLabel.setText(context.getString(R.string.sets_bodyweight_exercise_label));
					viewHolder.projectileWeightView.setVisibility(View.GONE);
				} else {
					viewHolder
						.projectileWeightLabel.setText(units);
					viewHolder.projectileWeightView.setVisibility(View.VISIBLE);
					viewHolder
						.projectileWeightView
						.setText((new DecimalFormat("0.##"))
								.format(setRepetition.plannedWeight));
				}
				// Any MAX flag makes the whole summary "MAX", whatever the other counts are.
				if (setRepetition.maxPositiveReps || setRepetition.maxForcedReps || setRepetition.maxNegativeReps) {
					String topRepsNum = "MAX";
					viewHolder
						.repsNumberView
						.setText(topRepsNum);
					viewHolder
						.repetitionsNumberLabel.setVisibility(View.VISIBLE);
					viewHolder
						.repetitionsNumberLabel.setText(context.getString(R.string.sets_item_repetitions));
				} else {
					if (setRepetition.onTime && setRepetition.plannedPositiveRepsNumber == 0 && setRepetition.plannedForcedRepsNumber == 0 && setRepetition.plannedNegativeRepsNumber == 0) {
						viewHolder.repsNumberView
							.setText(UIUtils.getTimerTimeString(setRepetition.plannedExecutionTime*1000));
						viewHolder.repetitionsNumberLabel.setVisibility(View.GONE);
					} else {
						String topRepsNum = new DecimalFormat("0.##")
										.format(setRepetition.plannedPositiveRepsNumber+setRepetition.plannedForcedRepsNumber+setRepetition.plannedNegativeRepsNumber);
						if (setRepetition.twoHanded) {
							topRepsNum = topRepsNum + "x2";
						}
						viewHolder
							.repsNumberView
							.setText(topRepsNum);
						viewHolder
							.repetitionsNumberLabel.setVisibility(View.VISIBLE);
						viewHolder
							.repetitionsNumberLabel.setText(context.getString(R.string.sets_item_repetitions));
					}
				}
			}
		}
		// This must stay after the indicator chain above, because it replaces whatever background
		// that chain chose for the current set.
		if (currentTrainingSet) {
			viewHolder.textIndicator.setBackgroundResource(R.drawable.list_indicator_current_subitem_text);
		}
		
		// The listener is set again on every call, replacing the previous one. The OK button needs
		// no action of its own, because AlertDialog dismisses itself when a button is clicked.
		viewHolder.detailTempoInfoView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(context)
					.setTitle(R.string.sets_data_title_tempo_info)
					.setMessage(R.string.sets_data_body_tempo_info)
					.setCancelable(true)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.create().show();
				
			}
		});
	}

}
