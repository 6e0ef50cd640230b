/*
 * Shows one body stats record and lets the user pick a second record to compare it with. The
 * compare button opens the body stats list for picking. The picked record's id is then sent, with
 * this activity's own data URI, in a new ACTION_VIEW launch.
 */
package com.aldevia.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;

import com.aldevia.R;
import com.aldevia.provider.TrainerContract;

public class BodyStatsDetailActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is inflated by hand so the button listener can be attached before the view
        // becomes the content view.
        View v = LayoutInflater.from(this).inflate(R.layout.body_stats_pane, null);

        View compareBodyStatsButton = v.findViewById(R.id.compare_body_stats_button);
        compareBodyStatsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(BodyStatsDetailActivity.this, BodyStatsActivity.class);
                intent.setAction(Intent.ACTION_PICK);
                startActivityForResult(intent, 0);
            }
        });
        setContentView(v);

        // Adds the fragment only on a fresh start, because the fragment manager restores it after
        // recreation.
        if (savedInstanceState == null) {
            Fragment fragment = new BodyStatsFragment();
            // Pass intent.extras to the fragment as arguments
            fragment.setArguments(intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.single_pane_root, fragment, "single_pane").commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is the pick. The record id is parsed from the returned data URI and passed as
        // EXTRA_CONTROL_BODY_STATS_ID.
        if (resultCode == RESULT_OK && requestCode == 0) {
            String id = TrainerContract.BodyStats.getBodyStatsId(data.getData());
            Uri uri = this.getIntent().getData();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra("com.aldevia.extra.EXTRA_CONTROL_BODY_STATS_ID", id);

            startActivity(intent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        switch (item.getItemId()) {
            // Home starts the body stats list rather than finishing this activity.
            case android.R.id.home:
                Intent intent = new Intent(this, BodyStatsActivity.class);
                startActivity(intent);
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }

}
