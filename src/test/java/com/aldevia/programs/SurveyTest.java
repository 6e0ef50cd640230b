/*
 * Robolectric tests walk SurveyActivity's branching question list and check which program template
 * it recommends. setUp stores a kg user and starts the survey with SKIP_PROGRAM_CREATION set to
 * true. answer clicks the entry showing an answer's text and settles so the list can rebuild.
 * recommended clicks the show-details entry and resolves the started intent to a template id. Both
 * tests find rows by their text through ProgramGenerationTest's row and withText helpers, so each
 * step looks up rows again instead of keeping view references.
 */
package com.aldevia.programs;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ListView;

import com.aldevia.R;
import com.aldevia.StartApp;
import com.aldevia.TestUtil;
import com.aldevia.provider.TrainerContract.TrainingProgramsTemplates;
import com.aldevia.shadows.ShadowPackageMonitor;
import com.aldevia.ui.ProgramTemplateDetailActivity;
import com.aldevia.ui.SurveyActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The survey: branching answers lead to a recommended template. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPackageMonitor.class, qualifiers = "w360dp-h640dp-xhdpi")
public class SurveyTest {

    private SurveyActivity activity;
    /**
     * Only the ListView is kept; its rows change with every answer.
     */
    private ListView list;

    @Before
    public void setUp() throws Exception {
        ProgramData.userWithUnit("kg");
        // As the drawer, the first-run screen and the intro start it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SurveyActivity.class)
                .putExtra("com.aldevia.extra.SKIP_PROGRAM_CREATION", true);
        activity = Robolectric.buildActivity(SurveyActivity.class, intent).setup().get();
        TestUtil.settle();
        list = (ListView) activity.findViewById(android.R.id.list);
    }

    private void answer(String text) throws Exception {
        // The row holding the text goes to withText, and the click is sent to the view that helper
        // returns.
        ProgramGenerationTest.withText(ProgramGenerationTest.row(list, text), text).performClick();
        TestUtil.settle();
    }

    /** Shows the recommended template's details; returns the template it opens. */
    private String recommended() throws Exception {
        // The show_details view sits in the row labelled with the survey_show_details string.
        ProgramGenerationTest.row(list, activity.getString(R.string.survey_show_details))
                .findViewById(R.id.show_details).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The intent is resolved by action, data and MIME type, so the check covers the manifest
        // filter that routes it to ProgramTemplateDetailActivity.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(
                new Intent(intent.getAction()).setDataAndType(intent.getData(), intent.resolveType(activity)), 0);
        assertEquals(ProgramTemplateDetailActivity.class.getName(), info.activityInfo.name);
        // The recommendation is read back as the template id carried in the intent's data Uri.
        return TrainingProgramsTemplates.getTrainingProgramId(intent.getData());
    }

    @Test
    public void answersLeadToTheRecommendedTemplate() throws Exception {
        // Before any answer, the first question is on screen.
        assertNotNull(ProgramGenerationTest.row(list, "What is your main goal?"));
        answer("Build muscle and strength");
        answer("Six months or more");
        answer("Three days or more");
        StartApp.show(activity, "survey");
        // Goal "Build muscle and strength", six months or more of training and three or more days
        // lead to split_3day_intermediate.
        assertEquals("split_3day_intermediate", recommended());

        // Another answer higher up drops the questions below it and recommends another template.
        answer("Get fit and healthy");
        // After the goal changes, the days question is no longer in the list.
        assertNull(ProgramGenerationTest.row(list, "How many days a week can you train?"));
        assertEquals("fullbody_beginner", recommended());
    }

    @Test
    public void aLaterAnswerKeepsTheEarlierOnes() throws Exception {
        answer("Build muscle and strength");
        answer("Six months or more");
        answer("Two days");
        // With only two days a week, the same goal and experience give fullbody_beginner.
        assertEquals("fullbody_beginner", recommended());
        answer("Three days or more");
        // Changing the last answer keeps the experience question above it, unlike a change higher
        // up.
        assertNotNull(ProgramGenerationTest.row(list, "How long have you been training regularly?"));
        assertEquals("split_3day_intermediate", recommended());
    }
}
