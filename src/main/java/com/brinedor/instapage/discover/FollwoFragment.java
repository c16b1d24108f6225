/*
 * Album list for the follow tab. Once the activity is created it refreshes its UI and then loads
 * online data only for a signed-in user; otherwise it hides the loading bar, since nothing will be
 * fetched.
 */
package com.brinedor.instapage.discover;

import android.os.Bundle;
import android.view.View;

import com.brinedor.instapage.profile.UserManager;

public class FollwoFragment extends AblumListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshUI();
        if (UserManager.getInstance().isLoginSuccess()) {
            requesetOnlineData();
        } else {
            loadingBar.setVisibility(View.GONE);
        }
    }

    public void requesetOnlineData() {
        requesetOnlineData(true);
    }
}
