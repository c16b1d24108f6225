/*
 * Hosts a ProfileFragment built from the Bundle stored under the "bundle" intent extra and adds it
 * to the content container.
 */
package com.brinedor.instapage;

import android.os.Bundle;

import com.brinedor.instapage.profile.ProfileFragment;

public class ProfileActivity extends FullscreenActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_activity);
        // On recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content, ProfileFragment.getInstance(getIntent().getBundleExtra("bundle")))
                    .commit();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The profile slides out to the right as it closes.
        overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
    }
}
