/*
 * A row showing a user's avatar, nickname, signature and follow button. setData binds a
 * FollowInfo, hides the button on the logged-in user's own row and routes taps to an IFollowable
 * together with this bar. setOperateTip switches the button between follow and following, disables
 * it once followed and writes that state back into the bound FollowInfo.
 */
package com.brinedor.instapage.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.instapage.R;
import com.brinedor.instapage.Utils.ReadOptions;
import com.brinedor.instapage.profile.FollowManager;
import com.brinedor.instapage.profile.UserManager;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FollowBarView extends LinearLayout {

    public interface IFollowable {
        void follow(String uid, FollowBarView followBar);
    }

    private final ImageView avatar;
    private final TextView nickName;
    private final TextView signature;
    private final Button operateTip;
    private FollowManager.FollowInfo info;

    public FollowBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflates straight into this layout, so the child views below are found on this view
        // itself.
        LayoutInflater.from(context).inflate(R.layout.follow_bar_view, this, true);
        avatar = (ImageView) findViewById(R.id.avatar);
        nickName = (TextView) findViewById(R.id.nick_name);
        signature = (TextView) findViewById(R.id.signature_text);
        operateTip = (Button) findViewById(R.id.operate_tip);
    }

    public void setData(final FollowManager.FollowInfo info, final IFollowable followable) {
        ImageLoader.getInstance().displayImage(info.icon, avatar,
                ReadOptions.getListOptions(R.drawable.gr_default_profile));
        nickName.setText(info.uname);
        signature.setText(info.desc);
        this.info = info;
        // The button is hidden only on a logged-in user's own row; when logged in, info.uid must
        // be non-null for this check.
        boolean isMe = UserManager.getInstance().isLoginSuccess() && info.uid.equals(UserManager.getInstance().getUserId());
        operateTip.setVisibility(isMe ? View.GONE : View.VISIBLE);
        // Only the exact string "1" counts as followed, and null or any other value shows the
        // follow button.
        setOperateTip("1".equals(info.isStar));
        operateTip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The bar itself is passed so the IFollowable can update this row through
                // setOperateTip.
                followable.follow(info.uid, FollowBarView.this);
            }
        });
    }

    /**
     * Calling this with true requires setData to have run first, because it writes into info.
     * Storing "1" keeps the followed state when the row is rebound with the same FollowInfo, while
     * false leaves isStar unchanged.
     */
    public void setOperateTip(boolean followed) {
        operateTip.setText(followed ? R.string.following : R.string.follow);
        operateTip.setEnabled(!followed);
        if (followed) {
            info.isStar = "1";
        }
    }
}
