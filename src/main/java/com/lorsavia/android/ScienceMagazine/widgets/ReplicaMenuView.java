package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorsavia.android.ScienceMagazine.R;

/**
 * Bottom menu of the replica reader (layout replica_menu): the page seek bar with its thumbnail
 * preview, which ReplicaActivity drives, and the Text, Links and Share buttons, which call the
 * hosting ReplicaDelegate.
 */
public class ReplicaMenuView extends FrameLayout {

    /** The replica reader's answers to the menu buttons. */
    public interface ReplicaDelegate {
        void launchText();
        void launchLinks();
        void launchShare();
    }

    private final View textButton;
    private final View linksButton;
    private final View shareButton;

    /**
     * @param context the replica reader; it must implement ReplicaDelegate
     */
    public ReplicaMenuView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.replica_menu, this, true);
        // touches on the menu must not reach the page below
        setClickable(true);

        textButton = findViewById(R.id.replica_text_button);
        linksButton = findViewById(R.id.replica_links_button);
        shareButton = findViewById(R.id.replica_share_button);

        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDelegate().launchText();
            }
        });
        linksButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDelegate().launchLinks();
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDelegate().launchShare();
            }
        });
    }

    private ReplicaDelegate getDelegate() {
        return (ReplicaDelegate) getContext();
    }

    public void showTextButton(boolean show) {
        textButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showLinksButton(boolean show) {
        linksButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void showShareButton(boolean show) {
        shareButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

}
