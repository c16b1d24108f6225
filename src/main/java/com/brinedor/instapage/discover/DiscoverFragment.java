/*
 * Album list for the discover tab: it hides the login prompt and loads online data at once,
 * passing false where the follow tab passes true.
 */
package com.brinedor.instapage.discover;

import android.os.Bundle;
import android.view.View;

public class DiscoverFragment extends AblumListFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loginView.setVisibility(View.GONE);
        requesetOnlineData(false);
    }
}
