/*
 * Builds the content URIs of a provider under the authority com.aldevia, and adds lookup tables
 * and arithmetic for exercise data. Each nested class owns one table's root URI, derived from
 * BASE_CONTENT_URI. Its build methods append an id, and sometimes a fixed suffix, after the table
 * segment. Its get methods read that id back from path segment 1, so a builder and its getter must
 * agree on that layout. Exercises and DifficultyFlags convert between localized resource labels
 * and stored codes in both directions, falling back to a default on unmatched input. Exercises
 * also steps weights, counts and rest times, and derives pyramid sets from one measured set
 * through a shared rep-to-percentage table.
 */
package com.aldevia.provider;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.BaseColumns;

import com.aldevia.R;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class TrainerContract {
	/**
	 * Every table URI below starts from this root, so path segment 0 is the table name and an
	 * appended id lands at segment 1, the index the get*Id methods read.
	 */
	public static final Uri BASE_CONTENT_URI = Uri.parse("content://com.aldevia");

	/**
	 * Two URI shapes: body_stats/<date> for one entry and body_stats/<date>/actual_measures for
	 * that entry's measures.
	 */
	public static class BodyStats implements BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("body_stats").build();

		public static Uri buildBodyStatsUri(String bodyStatsDate) {
			return CONTENT_URI.buildUpon()
					.appendPath(bodyStatsDate)
					.build();
		}

		public static String getBodyStatsId(Uri uri) {
			// Returns the date string appended by either builder. A bare CONTENT_URI has only one
			// path segment, so get(1) throws IndexOutOfBoundsException on it.
			return uri.getPathSegments().get(1);
		}

		public static Uri buildBodyStatsMeasuresUri(String bodyStatsDate) {
			return CONTENT_URI.buildUpon()
					.appendPath(bodyStatsDate)
					.appendPath("actual_measures")
					.build();
		}

		/**
		 * One pound is 0.45359237 kg, so 10 lb gives about 4.536 kg. getPoundValue divides by the
		 * same factor, so 10 kg gives about 22.05 lb. Each reverses the other.
		 */
		public static float getKilogramValue(float poundValue) {
			// The factor is a double literal, so the product is computed in double and narrowed to
			// float only at the end.
			return (float)(poundValue * 0.45359237);
		}

		public static float getPoundValue(float kilogramValue) {
			return (float)(kilogramValue / 0.45359237);
		}
	}

	/**
	 * Maps localized difficulty labels to the codes "easy", "normal" and "hard", and back.
	 * Unmatched input lands on "normal" in both directions.
	 */
	public static class DifficultyFlags {
		static public String getDifficultyCode(Resources res, String difficultyName) {
            // The label must equal the text the given Resources returns for the current locale. A
            // label from another locale, or null, matches nothing and yields "normal".
            if (res.getString(R.string.easy).equals(difficultyName)) {
                return "easy";
            } else if (res.getString(R.string.normal).equals(difficultyName)) {
                return "normal";
            } else if (res.getString(R.string.hard).equals(difficultyName)) {
                return "hard";
            } else {
                return "normal";
            }
		}

		static public int getDifficultyResource(String code) {
			// Calling equals on the literal means a null code does not throw; it falls through to
			// R.string.normal.
			return "easy".equals(code) ? R.string.easy :
					"hard".equals(code) ? R.string.hard :
					R.string.normal;
		}
	}

	public static class ExecutionTechnics implements BaseColumns {
		public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("execution_technics").build();

		public static Uri buildExecutionTechnicsUri(String exerciseId) {
			return CONTENT_URI.buildUpon()
					.appendPath(exerciseId)
					.build();
		}

		public static String getExecutionTechnicId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
	}

    /**
     * Holds the exercise table URI, the stored code sets with their label lookups, and the weight,
     * count, rest and pyramid-set arithmetic.
     */
    public static class Exercises implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("exercises").build();

		/**
		 * These step sizes are public and not final, so any caller can reassign them, and every
		 * later reader sees the new value.
		 */
		public static int FAST_PARAMETER_SCHANGE_STEP = 4;
		public static int SLOW_PARAMETER_SCHANGE_STEP = 1;
		public static int SLOW_TIME_SCHANGE_STEP = 5;
		public static int FAST_TIME_SCHANGE_STEP = 30;
		public static int ULTRA_SLOW_TIME_SCHANGE_STEP = 1;

	    /**
	     * Holds the 18 codes that getMainMuscleDBcode can return: 17 named muscles plus the
	     * "#other" fallback.
	     */
	    public static final String[] ALL_MAIN_MUSCULES =
                new String[] {"#abdominals", "#abductors", "#adductors", "#biceps", "#calves", "#chest", "#forearms",
                "#glutes", "#hamstrings", "#lower_back", "#lats", "#middle_back", "#neck",
				"#quadriceps", "#shoulders", "#traps", "#triceps", "#other"};

        /**
         * Holds the 13 codes getEquipmentTypeDBcode can return. The bodyweight and with-weight
         * sets further down split these 13 with no overlap.
         */
        public static final String[] ALL_EQUIPMENT_TYPES =
                new String[] {"#bands", "#barbell", "#body_only", "#cable", "#dumbbell", "#e-z_curl_bar",
                "#exercise_ball", "#foam_roll", "#kettlebells", "#machine", "#medicine_ball",
                "#none", "#other"};

        public static final String[] ALL_MECHANIC_TYPES =
                new String[] {"#compound", "#isolation", "#n/a"};

        public static final String[] ALL_FORCE_TYPES =
                new String[] {"#push", "#pull", "#static", "#n/a"};

        /**
         * Every value getLevelTypeDBcode can produce appears here; "#beginner" is also what it
         * returns for unmatched labels.
         */
        public static final String[] ALL_LEVELS =
                new String[] {"#beginner", "#expert","#intermediate"};

        public static final String[] ALL_RATINGS =
                new String[] {Integer.toString(0), Integer.toString(1), Integer.toString(2)};

		static public boolean isKeyDropsetKey(String key) {
			// The prefix test is case-sensitive, and a null key throws NullPointerException.
			return key.startsWith("dropset");
		}

        public static Uri buildExerciseUri(String exerciseId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(exerciseId)
                    .build();
        }

	    public static String getExerciseId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

		public static String getMainMuscleDBcode(Resources res, String muscleTitle) {
			// The tests run top to bottom and the first match wins, so a title near the end
			// triggers many resource lookups. A null title, or one from another locale, becomes
			// "#other".
			return  res.getString(R.string.abdominals).equals(muscleTitle) ? "#abdominals" :
					res.getString(R.string.abductors).equals(muscleTitle) ? "#abductors" :
					res.getString(R.string.adductors).equals(muscleTitle) ? "#adductors" :
					res.getString(R.string.biceps).equals(muscleTitle) ? "#biceps" :
					res.getString(R.string.calves).equals(muscleTitle) ? "#calves" :
					res.getString(R.string.chest).equals(muscleTitle) ? "#chest" :
					res.getString(R.string.forearms).equals(muscleTitle) ? "#forearms" :
					res.getString(R.string.glutes).equals(muscleTitle) ? "#glutes" :
					res.getString(R.string.hamstrings).equals(muscleTitle) ? "#hamstrings" :
					res.getString(R.string.lats).equals(muscleTitle) ? "#lats" :
					res.getString(R.string.lower_back).equals(muscleTitle) ? "#lower_back" :
					res.getString(R.string.middle_back).equals(muscleTitle) ? "#middle_back" :
					res.getString(R.string.neck).equals(muscleTitle) ? "#neck" :
					res.getString(R.string.quadriceps).equals(muscleTitle) ? "#quadriceps" :
					res.getString(R.string.shoulders).equals(muscleTitle) ? "#shoulders" :
					res.getString(R.string.traps).equals(muscleTitle) ? "#traps" :
					res.getString(R.string.triceps).equals(muscleTitle) ? "#triceps" :
					"#other";
		}

		static public int getMainMuscleResource(String muscle) {
			// This is the inverse of getMainMuscleDBcode. Turning a code into its label and back
			// returns the same code, as long as the localized labels differ from one another.
			// Unknown codes and null map to R.string.other.
			return  "#abdominals".equals(muscle) ? R.string.abdominals :
					"#abductors".equals(muscle) ? R.string.abductors :
					"#adductors".equals(muscle) ? R.string.adductors :
					"#biceps".equals(muscle) ? R.string.biceps :
					"#calves".equals(muscle) ? R.string.calves :
					"#chest".equals(muscle) ? R.string.chest :
					"#forearms".equals(muscle) ? R.string.forearms :
					"#glutes".equals(muscle) ? R.string.glutes :
					"#hamstrings".equals(muscle) ? R.string.hamstrings :
					"#lats".equals(muscle) ? R.string.lats :
					"#lower_back".equals(muscle) ? R.string.lower_back :
					"#middle_back".equals(muscle) ? R.string.middle_back :
					"#neck".equals(muscle) ? R.string.neck :
					"#quadriceps".equals(muscle) ? R.string.quadriceps :
					"#shoulders".equals(muscle) ? R.string.shoulders :
					"#traps".equals(muscle) ? R.string.traps :
					"#triceps".equals(muscle) ? R.string.triceps :
					R.string.other;
		}

		static public String[] getAntagonistsMuscles(String muscle) {
			// Each call returns a new array, and an empty one rather than null for muscles with no
			// listed antagonist or for unknown codes. Every listed pair appears in both
			// directions; for example "#lats" lists "#traps" and "#traps" lists "#lats".
			return "#abdominals".equals(muscle) ? new String[]{"#lower_back"} :
					"#abductors".equals(muscle) ? new String[]{} :
					"#adductors".equals(muscle) ? new String[]{"#glutes"} :
					"#biceps".equals(muscle) ? new String[]{"#triceps"} :
					"#calves".equals(muscle) ? new String[]{} :
					"#chest".equals(muscle) ? new String[]{"#lats", "#shoulders"} :
					"#forearms".equals(muscle) ? new String[]{} :
					"#glutes".equals(muscle) ? new String[]{"#adductors"} :
					"#hamstrings".equals(muscle) ? new String[]{"#quadriceps"} :
					"#lats".equals(muscle) ? new String[]{"#chest", "#shoulders", "#traps"} :
					"#lower_back".equals(muscle) ? new String[]{"#abdominals"} :
					"#middle_back".equals(muscle) ? new String[]{} :
					"#neck".equals(muscle) ? new String[]{} :
					"#quadriceps".equals(muscle) ? new String[]{"#hamstrings"} :
					"#shoulders".equals(muscle) ? new String[]{"#lats", "#chest"} :
					"#traps".equals(muscle) ? new String[]{"#lats"} :
					"#triceps".equals(muscle) ? new String[]{"#biceps"} :
					new String[]{};
		}

		public static String getEquipmentTypeDBcode(Resources res, String equipmentTypeTitle) {
			// This mirrors getEquipmentTypeResource. There is no test for the "other" label,
			// because any title left unmatched, that one included, ends in "#other".
			return  res.getString(R.string.bands).equals(equipmentTypeTitle) ? "#bands" :
					res.getString(R.string.barbell).equals(equipmentTypeTitle) ? "#barbell" :
					res.getString(R.string.body_only).equals(equipmentTypeTitle) ? "#body_only" :
					res.getString(R.string.cable).equals(equipmentTypeTitle) ? "#cable" :
					res.getString(R.string.dumbbell).equals(equipmentTypeTitle) ? "#dumbbell" :
					res.getString(R.string.e_z_curl_bar).equals(equipmentTypeTitle) ? "#e-z_curl_bar" :
					res.getString(R.string.exercise_ball).equals(equipmentTypeTitle) ? "#exercise_ball" :
					res.getString(R.string.foam_roll).equals(equipmentTypeTitle) ? "#foam_roll" :
					res.getString(R.string.kettlebells).equals(equipmentTypeTitle) ? "#kettlebells" :
					res.getString(R.string.machine).equals(equipmentTypeTitle) ? "#machine" :
					res.getString(R.string.medicine_ball).equals(equipmentTypeTitle) ? "#medicine_ball" :
					res.getString(R.string.none).equals(equipmentTypeTitle) ? "#none" :
					"#other";
		}

		static public int getEquipmentTypeResource(String equipmentDBcode) {
			// Unknown codes and null resolve to R.string.other, the same label "#other" uses.
			return  "#bands".equals(equipmentDBcode) ? R.string.bands :
					"#barbell".equals(equipmentDBcode) ? R.string.barbell :
					"#body_only".equals(equipmentDBcode) ? R.string.body_only :
					"#cable".equals(equipmentDBcode) ? R.string.cable :
					"#dumbbell".equals(equipmentDBcode) ? R.string.dumbbell :
					"#e-z_curl_bar".equals(equipmentDBcode) ? R.string.e_z_curl_bar :
					"#exercise_ball".equals(equipmentDBcode) ? R.string.exercise_ball :
					"#foam_roll".equals(equipmentDBcode) ? R.string.foam_roll :
					"#kettlebells".equals(equipmentDBcode) ? R.string.kettlebells :
					"#machine".equals(equipmentDBcode) ? R.string.machine :
					"#medicine_ball".equals(equipmentDBcode) ? R.string.medicine_ball :
					"#none".equals(equipmentDBcode) ? R.string.none :
					R.string.other;
		}

        public static int getMechanicsTypeResource(String mechanicsDBcode) {
            // Any code other than the two named ones, "#n/a" and null included, shows as
            // R.string.n_a.
            return  "#compound".equals(mechanicsDBcode) ? R.string.compound :
                    "#isolation".equals(mechanicsDBcode) ? R.string.isolation :
                    R.string.n_a;
        }

        public static String getMechanicsTypeDBcode(Resources res, String mechanicsTypeName) {
            return  res.getString(R.string.compound).equals(mechanicsTypeName) ? "#compound" :
                    res.getString(R.string.isolation).equals(mechanicsTypeName) ? "#isolation" :
                    "#n/a";
        }

        public static int getForceTypeResource(String forceDBcode) {
            // The stored code "#static" is shown with the R.string.isometric label, so the code
            // and label names differ for that entry.
            return  "#push".equals(forceDBcode) ? R.string.push :
                    "#pull".equals(forceDBcode) ? R.string.pull :
                    "#static".equals(forceDBcode) ? R.string.isometric :
					R.string.n_a;
        }

        public static String getForceTypeDBcode(Resources res, String forceName) {
            // The isometric label maps back to "#static", which keeps a round trip through
            // getForceTypeResource stable.
            return  res.getString(R.string.push).equals(forceName) ? "#push" :
                    res.getString(R.string.pull).equals(forceName) ? "#pull" :
                    res.getString(R.string.isometric).equals(forceName) ? "#static" :
                    "#n/a";
        }

        public static int getLevelTypeResource(String levelDBcode) {
            // Unlike the mechanics and force lookups, the fallback here is a real level: unknown
            // or null codes display as beginner.
            return  "#intermediate".equals(levelDBcode) ? R.string.intermediate :
                    "#expert".equals(levelDBcode) ? R.string.expert :
                    R.string.beginner;
        }

        public static String getLevelTypeDBcode(Resources res, String levelName) {
            // Labels that match neither expert nor intermediate, including the beginner label
            // itself, become "#beginner".
            return  res.getString(R.string.expert).equals(levelName) ? "#expert" :
                    res.getString(R.string.intermediate).equals(levelName) ? "#intermediate" :
                    "#beginner";
        }

        static public Set<String> getBodyweightExercises() {
            String[] exerciseEquipmentBodyweightTypes = new String[] {"#body_only", "#exercise_ball",
			"#foam_roll", "#medicine_ball", "#none"};
            // A new HashSet is built on each call, so a caller that changes the returned set does
            // not affect later calls.
            Set<String> bodyweightSet = new HashSet<String>();
            Collections.addAll(bodyweightSet, exerciseEquipmentBodyweightTypes);
            return bodyweightSet;
        }

        static public Set<String> getExercisesWithWeight() {
            // These eight codes plus the five bodyweight codes cover all 13 entries of
            // ALL_EQUIPMENT_TYPES, with none in both sets.
            String[] exerciseEquipmentTypes = new String[] {"#bands", "#barbell", "#cable",
			"#dumbbell", "#e-z_curl_bar", "#kettlebells", "#machine", "#other"};
            Set<String> exercisesWithWeightSet = new HashSet<String>();
            Collections.addAll(exercisesWithWeightSet, exerciseEquipmentTypes);
            return exercisesWithWeightSet;
        }

        static public float calculateDecreasedWeight(float weight, float minWeightStep, int smallerWeightStep) {
            // Subtracting weight%minWeightStep snaps the weight down to a multiple of the step
            // before taking off smallerWeightStep steps. With weight 23, step 2.5 and count 2: 23
            // - 5 - 0.5 = 17.5.
            float weightResult = weight - minWeightStep * smallerWeightStep - weight%minWeightStep;
            // Results at or below zero are floored to 0; weight 3, step 2.5 and count 2 give -2.5,
            // so 0 is returned. A zero step makes the remainder NaN, the comparison fails, and 0
            // is returned too.
            if (weightResult > 0) {
                return weightResult;
            } else {
	            return 0.0F;
	        }
        }

        static public float calculateIncreasedWeight(float weight, float minWeightStep, int smallerWeightStep) {
	        // A negative weight is raised to 0 first, so the result starts from zero.
	        if (weight < 0) {
		        weight = 0.0F;
	        }
	        // The off-grid remainder is removed and steps are added, so an off-grid weight moves
	        // to a grid point above it. For weight 23, step 2.5 and count 1: 23 + 2.5 - 0.5 = 25.
	        // There is no upper bound.
	        float weightResult = weight + minWeightStep * smallerWeightStep - weight%minWeightStep;
            return weightResult;
        }

		static public long calculateDecreasedNumber(long num, int minNumStep, int smallerNumStep) {
			// There is no snapping to the step here, unlike the weight version. The product
			// minNumStep * smallerNumStep is computed in int before being widened to long. For num
			// 10, step 4 and count 1 the result is 6; for num 3 it is -1, which returns 0.
			long numResult = num - minNumStep * smallerNumStep;
			if (numResult > 0) {
				return numResult;
			} else {
				return 0;
			}
		}

		static public long calculateIncreasedNumber(long num, int minNumStep, int smallerNumStep) {
			// Negative input is treated as 0 before adding, so num -5, step 1 and count 5 gives 5.
			if (num < 0) {
				num = 0;
			}
			long numResult = num + minNumStep * smallerNumStep;
			return numResult;
		}

		// percentage index for each rep count, starting from 1 rep
		static final public int[] repsGroupsCorridorFor4sets = {3, 3, 3, 3, 3, 2, 2, 2, 1, 1, 1, 1, 0};
		/**
		 * Each of the four pyramid sets gets this share of the heaviest set's weight. The corridor
		 * above picks which entry the measured set stands for: reps 1 to 5 give index 3 (100%), 6
		 * to 8 give index 2 (90%), 9 to 12 give index 1 (80%), and 13 or more give index 0 (60%).
		 */
		static final public int[] pyramidWeightPercentageFor4sets = {60, 80, 90, 100};
		/**
		 * The three rest-share tables are chosen by weight in the three-argument
		 * calculateRestPercentages: below 20, 20 up to but not including 60, and 60 or more.
		 * Lighter weights start with a larger share of the longest rest.
		 */
		static final public int[] pyramidRestPercentage60plusFor4sets = {20, 60, 80, 100};
		static final public int[] pyramidRestPercentage20to60For4sets = {40, 60, 80, 100};
		static final public int[] pyramidRestPercentage20minusFor4sets = {70, 80, 90, 100};

	    // weightPercentage - % of weight for each set
	    // repsGroupsCorridor - percentage index for each rep count
	    static public float[] calculateWeightPercentages(float maxWeight, int sinceRep,
			float minWeightStep, int[] weightPercentage, int[] repsGroupsCorridor) {
		    // sinceRep must be at least 1, since 0 would read index -1 and throw. Any value above
		    // length-1 uses the last entry, so 13 and 40 both give index 0.
		    int firstRepGroup;
		    if (sinceRep > repsGroupsCorridor.length-1) { // if rep exceed corridor, use last element
			    firstRepGroup = repsGroupsCorridor[repsGroupsCorridor.length-1];
		    } else {
			    firstRepGroup = repsGroupsCorridor[sinceRep - 1];
		    }

		    // weight scaled up to the last (highest) percentage
		    float maxReps = maxWeight * weightPercentage[weightPercentage.length-1]/weightPercentage[firstRepGroup];

            // maxReps is the weight of the final 100% set. For maxWeight 50 at 10 reps the index
            // is 1 (80%), so 50*100/80 = 62.5.
            float[] weightValues = new float[weightPercentage.length];
		    for (int i = 0; i < weightValues.length; i++) {
                // Each set's weight is rounded to a whole number, then snapped down to a multiple
                // of minWeightStep. Continuing with 62.5 and step 2.5: 37.5→38→37.5, 50→50,
                // 56.25→56→55, 62.5→63→62.5, giving {37.5, 50, 55, 62.5}.
                weightValues[i] = Math.round(weightPercentage[i]/100.0F * maxReps)
			    - Math.round(weightPercentage[i] * maxReps / 100.0F) % minWeightStep;
            }

            return weightValues;
	    }

		static public int[] calculateRepsPercentages(float maxWeight, int stopOnRep,
		                                             int[] weightPercentage, int[] repsGroupsCorridor,
		                                             int weightDropOnOneRepetition) {
			// As in calculateWeightPercentages, stopOnRep must be at least 1, and counts past the
			// table end use its last entry.
			int firstRepGroup;
			if (stopOnRep > repsGroupsCorridor.length-1) { // if rep exceed corridor, use last element
				firstRepGroup = repsGroupsCorridor[repsGroupsCorridor.length-1];
			} else {
				firstRepGroup = repsGroupsCorridor[stopOnRep - 1];
			}

			// weight scaled up to the last (highest) percentage
			float weightOnMaxReps = maxWeight * weightPercentage[weightPercentage.length-1] / weightPercentage[firstRepGroup];

			// repsOnMax are caused by weight roll up
			int repsOnMax = (stopOnRep -
					Math.round(((weightOnMaxReps-maxWeight) * 100 / weightOnMaxReps)
					/weightDropOnOneRepetition));

			// Worked case: maxWeight 90 at stopOnRep 8 and a drop of 2 percent per rep. The index
			// is 2 (90%), so weightOnMaxReps is 100. repsOnMax = 8 - round(10/2) = 3, the reps
			// expected on the heaviest set.
			int[] repsValues = new int[weightPercentage.length];
			for (int i = 0; i < repsValues.length; i++) {
				// Each set adds one rep per weightDropOnOneRepetition percent below 100.
				// Subtracting the fractional part (% 1) truncates the result. In the case above,
				// shares 60, 80, 90 and 100 give {23, 13, 8, 3}, and the 90% set reproduces the
				// measured 8 reps.
				repsValues[i] = (int) ((repsOnMax + ((float)(100-weightPercentage[i]))/weightDropOnOneRepetition)
						- (((float)(100-weightPercentage[i]))/weightDropOnOneRepetition) % 1);
			}

			return repsValues;
		}

		// rest is in seconds
		static public int[] calculateRestPercentages(int stopOnRep, int rest,
		                                             int[] restPercentage, int[] repsGroupsCorridor,
		                                             int minValue, int maxValue) {
			// stopOnRep must be at least 1; values past the end of the table use its last entry.
			int firstRepGroup;
			if (stopOnRep > repsGroupsCorridor.length-1) { // if rep exceed corridor, use last element
				firstRepGroup = repsGroupsCorridor[repsGroupsCorridor.length-1];
			} else {
				firstRepGroup = repsGroupsCorridor[stopOnRep - 1];
			}

			// rest scaled up to the last (highest) percentage
			float maxRest = restPercentage[restPercentage.length-1] * rest/restPercentage[firstRepGroup];

			// The operands that compute maxRest are all ints, so the division truncates before the
			// result is widened to float. With rest 90, index 2 and the 60plus table, 100*90/80
			// gives 112, not 112.5.
			int[] restValues = new int[restPercentage.length];

			// check max and min
			if (maxRest > maxValue) { // upper limit
				maxRest = maxValue;
			} else if (maxRest < minValue) { // lower limit
				maxRest = minValue;
			}

			for (int i = 0; i < restValues.length; i++) {
				// Continuing with 112: 20% gives 22, raised to 30; 60% gives 67; 80% gives 90;
				// 100% gives 112. The result is {30, 67, 90, 112}.
				int result = Math.round(restPercentage[i] * maxRest/100);
				if (result < 30) {
					result = 30;
				}
				if (result > 300) {
					result = 300;
				}
				restValues[i] = result;
			}

			return restValues;
		}

		static public int[] calculateRestPercentages(float weight, int stopOnRep, int rest) {
			int[] restCoeffArray;
			// A weight of exactly 20 uses the 20to60 table, and exactly 60 uses the 60plus table.
			if (weight < 20) {
				restCoeffArray = pyramidRestPercentage20minusFor4sets;
			} else if (weight < 60) {
				restCoeffArray = pyramidRestPercentage20to60For4sets;
			} else {
				restCoeffArray = pyramidRestPercentage60plusFor4sets;
			}
			// This overload always applies the four-set corridor and bounds the scaled top rest to
			// 30 to 300 seconds.
			return calculateRestPercentages(stopOnRep, rest, restCoeffArray, repsGroupsCorridorFor4sets, 30, 300);
		}
    }

    /**
     * The only shape is measurements/<id>, and getMeasurementId reads that id back from segment 1.
     */
    public static class Measurements implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("measurements").build();

        public static Uri buildMeasurementUri(String measurementId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(measurementId)
                    .build();
        }

        public static String getMeasurementId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Measures implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("measures").build();
	    /**
	     * Actual measures also have a root here, separate from the
	     * body_stats/<date>/actual_measures shape built by BodyStats.
	     */
	    public static final Uri ACTUAL_MEASURES_CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("actual_measures").build();

        /**
         * Keys are plain lowercase names without the '#' prefix used by exercise codes. An unknown
         * key, or null, shows the neck title.
         */
        static public int getMeasureDescriptionTitleResource(String measure) {
            return  "neck".equals(measure) ? R.string.neck_muscle :
                    "biceps".equals(measure) ? R.string.biceps_muscle :
                    "chest".equals(measure) ? R.string.chest_muscle :
                    "forearm".equals(measure) ? R.string.forearm_muscle :
                    "waist".equals(measure) ? R.string.waist_muscle :
                    "pelvis".equals(measure) ? R.string.pelvis_muscle :
                    "thigh".equals(measure) ? R.string.thigh_muscle :
                    "shin".equals(measure) ? R.string.shin_muscle :
                    R.string.neck_muscle;
        }

        /**
         * Unknown keys fall back to the neck description, matching the title fallback above.
         */
        static public int getMeasureDescriptionTextResource(String measure) {
            return  "neck".equals(measure) ? R.string.neck_muscle_desc :
                    "biceps".equals(measure) ? R.string.biceps_muscle_desc :
                    "chest".equals(measure) ? R.string.chest_muscle_desc :
                    "forearm".equals(measure) ? R.string.forearm_muscle_desc :
                    "waist".equals(measure) ? R.string.waist_muscle_desc :
                    "pelvis".equals(measure) ? R.string.pelvis_muscle_desc :
                    "thigh".equals(measure) ? R.string.thigh_muscle_desc :
                    "shin".equals(measure) ? R.string.shin_muscle_desc :
                    R.string.neck_muscle_desc;
        }

        /**
         * The fallback image here is man_body_right, not the neck image, so an unknown key shows
         * the neck text next to a different picture.
         */
        static public int getMeasureDescriptionImageResource(String measure) {
            return  "neck".equals(measure) ? R.drawable.silhouette_man_neck :
                    "biceps".equals(measure) ? R.drawable.man_body_biceps :
                    "chest".equals(measure) ? R.drawable.man_body_chest :
                    "forearm".equals(measure) ? R.drawable.man_body_forearm :
                    "waist".equals(measure) ? R.drawable.man_body_waist :
                    "pelvis".equals(measure) ? R.drawable.silhouette_man_pelvis :
                    "thigh".equals(measure) ? R.drawable.man_body_thigh :
                    "shin".equals(measure) ? R.drawable.man_body_shin :
                    R.drawable.man_body_right;
        }

        public static Uri buildMeasuresUri(String measuresId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(measuresId)
                    .build();
        }

        public static String getMeasureId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingPrograms implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("training_programs").build();

		/**
		 * This is an exact, case-sensitive match; "Imperial", null and any other value count as
		 * not imperial.
		 */
		public static boolean isUnitImperial(String unitsName) {
			return "imperial".equals(unitsName);
		}

		public static Uri buildTrainingProgramUri(String programId) {
			return CONTENT_URI.buildUpon()
					.appendPath(programId)
					.build();
		}

        public static Uri buildCyclesUri(String programId) {
            return CONTENT_URI.buildUpon()
		            .appendPath(programId)
		            .appendPath("training_cycles")
                    .build();
        }

        public static Uri buildTrainingsUri(String programId) {
            return CONTENT_URI.buildUpon()
		            .appendPath(programId)
		            .appendPath("trainings")
                    .build();
        }

        /**
         * The same segment 1 serves the single, cycles and trainings shapes, since each puts the
         * program id right after the table name.
         */
        public static String getTrainingProgramId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingCycles implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("training_cycles").build();

		public static Uri buildTrainingCycleUri(String cycleId) {
			return CONTENT_URI.buildUpon()
					.appendPath(cycleId)
					.build();
		}

		/**
		 * Despite the name, this builds training_cycles/<cycleId>/trainings, the trainings under
		 * one cycle, not one training.
		 */
		public static Uri buildTrainingUri(String cycleId) {
			return CONTENT_URI.buildUpon().appendPath(cycleId).appendPath("trainings").build();
		}

		public static String getTrainingCycleId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
    }

	public static class TrainingCyclesTemplates implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath("training_cycles_templates").build();

		public static Uri buildTrainingCycleUri(String cycleId) {
			return CONTENT_URI.buildUpon()
					.appendPath(cycleId)
					.build();
		}

		public static String getTrainingCycleId(Uri uri) {
			return uri.getPathSegments().get(1);
		}
    }

	/**
	 * Trainings uses trainings/<id>, plus /training_sets and /trainings_tonnages beneath one
	 * training, and a separate trainings_all_data root.
	 */
	public static class Trainings implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("trainings").build();

		public static Uri buildTrainingUri(String trainingId) {
			return CONTENT_URI.buildUpon()
					.appendPath(trainingId)
					.build();
		}

        public static Uri buildTrainingSetsUri(String trainingId) {
            return CONTENT_URI.buildUpon().appendPath(trainingId).appendPath("training_sets").build();
        }

		public static Uri buildTrainingTonnages(String trainingId) {
			return CONTENT_URI.buildUpon().appendPath(trainingId).appendPath("trainings_tonnages").build();
		}
        public static String getTrainingId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

		public static Uri buildTrainingsAllDataUri() {
			// The all-data URI sits directly under the authority with one segment, so
			// getTrainingId on it would throw IndexOutOfBoundsException.
			return BASE_CONTENT_URI.buildUpon().appendPath("trainings_all_data").build();
		}
    }

	public static class TrainingsTemplates implements BaseColumns {
        /**
         * The stored path segment is "training_templates", which differs in word order from the
         * class name.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("training_templates").build();

		public static Uri buildTrainingUri(String trainingId) {
			return CONTENT_URI.buildUpon()
					.appendPath(trainingId)
					.build();
		}

        public static String getTrainingId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingSets implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("training_sets").build();

		public static Uri buildSetRepetitonUri(String setId) {
			return CONTENT_URI.buildUpon()
					.appendPath(setId)
					.build();
		}

        public static String getTrainingSetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

		public static Uri buildRepetitonAllDataUri() {
			// Like the trainings all-data URI, this has a single segment and no id for
			// getTrainingSetId to read.
			return BASE_CONTENT_URI.buildUpon().appendPath("training_sets_all_data").build();
		}
    }

	public static class TrainingSetsTemplates implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("training_sets_templates").build();

		public static Uri buildSetRepetitonUri(String setId) {
			return CONTENT_URI.buildUpon()
					.appendPath(setId)
					.build();
		}

        public static String getTrainingSetId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingProgramsExercises implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("training_program_exercises").build();

        public static Uri buildTrainingProgramExercisesUri(String trainingExerciseId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(trainingExerciseId)
                    .build();
        }

        public static Uri buildProgramsForTemplateUri(String programTemplateId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(programTemplateId)
                    .appendPath("programs")
                    .build();
        }

        /**
         * Both getters read segment 1. What it holds depends on the shape: the template id for
         * <id>/programs and the exercise id for a plain <id>.
         */
        public static String getTrainingProgramTemplateId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getTrainingProgramExerciseId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingProgramsTemplateExercises implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath("training_program_template_exercises").build();

        public static Uri buildJoinedExercisesUri(String programId) {
            // This builds training_program_template_exercises/<programId>/exercises;
            // getTrainingProgramId returns that programId.
            return CONTENT_URI.buildUpon()
                    .appendPath(programId)
                    .appendPath("exercises")
                    .build();
        }

        public static String getTrainingProgramId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingProgramsTemplates implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath("training_programs_templates").build();


		public static Uri buildTrainingProgramUri(String programId) {
			return CONTENT_URI.buildUpon()
					.appendPath(programId)
					.build();
		}

        public static Uri buildExercisesUri(String programId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(programId)
                    .appendPath("exercises")
                    .build();
        }

        public static String getTrainingProgramId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class TrainingProgramsUnited implements BaseColumns {
        /**
         * Only a root URI exists here; there are no id builders or getters.
         */
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon()
                .appendPath("training_programs_united").build();
    }

    public static class Tonnages implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("tonnages").build();

        public static Uri buildTonnageUri(String tonnageId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(tonnageId)
                    .build();
        }

        /**
         * The id comes before the by_program or by_cycle suffix, so all three getters read the
         * same segment 1. Its meaning depends on which suffix follows.
         */
        public static Uri buildTonnagesByProgramUri(String programId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(programId)
                    .appendPath("by_program")
                    .build();
        }

        public static Uri buildTonnagesByCycleUri(String cycleId) {
            return CONTENT_URI.buildUpon()
                    .appendPath(cycleId)
                    .appendPath("by_cycle")
                    .build();
        }

        public static String getTonnageId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getProgramId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getCycleId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

    public static class Stats implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("stats").build();

        /**
         * This builds stats/<exerciseID>/date/<exerciseDate>. Segment 2 is the literal "date",
         * which is why getExerciseDate reads segment 3.
         */
        public static Uri buildStatsUri(String exerciseID, String exerciseDate) {
            return CONTENT_URI.buildUpon()
                    .appendPath(exerciseID)
                    .appendPath("date")
                    .appendPath(exerciseDate)
                    .build();
        }

        public static String getExerciseId(Uri uri) {
            return uri.getPathSegments().get(1);
        }

        public static String getExerciseDate(Uri uri) {
            return uri.getPathSegments().get(3);
        }
    }

    public static class AllDistinctStatsExercises {
        public static Uri buildAllDistinctExerciseUri() {
            // This yields stats/distinct, so Stats.getExerciseId on it would return the literal
            // "distinct".
            return Stats.CONTENT_URI.buildUpon().appendPath("distinct").build();
        }
    }

	public static class Questions implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("questions").build();
    }

    public static class Surveys implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("surveys").build();
    }

    public static class Answers implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("answers").build();

        public static Uri buildAnswerAllDataUri() {
            // The all-data URI sits directly under the authority, not under answers.
            return BASE_CONTENT_URI.buildUpon().appendPath("answers_all_data").build();
        }
    }

	public static class Units implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("units").build();

		public static Uri buildUnitUri(String unitId) {
			return CONTENT_URI.buildUpon()
					.appendPath(unitId)
					.build();
		}

        public static String getUnitId(Uri uri) {
            return uri.getPathSegments().get(1);
        }
    }

	public static class Localizations implements BaseColumns {
        public static final Uri CONTENT_URI = BASE_CONTENT_URI.buildUpon().appendPath("localizations").build();
    }

	public static class ProgramsChangedSinceTimestamp {
		/**
		 * Being private, this root is reached only through buildUri, which appends the timestamp.
		 */
		private static final Uri CONTENT_URI =
				BASE_CONTENT_URI.buildUpon().appendPath("training_programs_updated").build();

		public static Uri buildUri(long timeMs) {
			// The long is boxed and written in decimal: 1500 gives training_programs_updated/1500,
			// and a negative value keeps its minus sign.
			return CONTENT_URI.buildUpon().appendPath(((Long)timeMs).toString()).build();
		}

		public static String getTimeStamp(Uri uri) {
			// The timestamp comes back as a string; a caller needing a number must parse it.
			return uri.getPathSegments().get(1);
		}
	}


}
