/*
 * Builds an issue cell for the library grid entirely in code: a cover frame with an overlaid sash,
 * two text lines and two button rows, with click listeners attached in the constructor.
 * setDocumentMetadata binds the cell. It reads the cached DocumentDetails from the application,
 * fills the texts, reloads the cover only when its URL changes and lets LibraryActivity helpers
 * set the buttons. The click handlers read the document through getDocument, so they act on the
 * details when the application has them and on the bare metadata otherwise. The setters for the
 * cover, the texts and the subscribe and sign-in buttons swap a view in place, keeping its
 * position and layout parameters.
 */
package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsavia.android.ScienceMagazine.LorsaviaApplication;
import com.lorsavia.android.ScienceMagazine.R;
import com.lorsavia.android.ScienceMagazine.activities.LibraryActivity;
import com.lorsavia.android.ScienceMagazine.activities.LorsaviaActivity;
import com.lorsavia.android.ScienceMagazine.auth.AuthenticationHelper;
import com.lorsavia.android.ScienceMagazine.service.LorsaviaService;
import com.lorsavia.webreader.view.data.DocumentDetails;
import com.lorsavia.webreader.view.data.response.CollectionMetadata;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;

/**
 * One issue of the library grid: the cover (with a sash once the issue is downloaded), its short
 * title, and the buttons its access and products imply, set by the LibraryActivity helpers once the
 * document details are known: Read/Preview, Buy, Subscribe (or Sign in) and Sign in for existing
 * subscribers. A tap on the cover opens the issue's article list.
 */
public class IssueView extends LinearLayout {

    /** NORMAL grid cell, or the FEATURED cell that heads the grid on tablets. */
    public enum IssueViewType {
        NORMAL,
        FEATURED
    }

    /**
     * Fixed at construction; it picks the title size and decides whether the teaser line can show.
     */
    private final IssueViewType viewType;
    private final LorsaviaActivity activity;
    /**
     * Holds the document details, the downloaded state and the current document and page used when
     * screens open.
     */
    private final LorsaviaApplication app;
    /**
     * May be null; getDocument, setDocumentMetadata and updateSash check for that before reading
     * it.
     */
    private DocumentMetadata document;

    /**
     * Not final because setImageView can swap it, so code must read this field rather than keep
     * the first instance.
     */
    private WSImageView imageView;
    private final TextView sashView;
    private TextView textView;
    private TextView textView2;
    private final LinearLayout readRow;
    private final LinearLayout subscribeRow;
    private final Button previewButton;
    private final Button buyButton;
    private Button subscribeButton;
    private Button signInButton;

    /**
     * On a tablet the latest issue also heads the grid in a FEATURED cell.
     */
    public static IssueViewType getLayoutType(Context context, DocumentMetadata document) {
        // A null document gives NORMAL even on a tablet; otherwise only the tablet check decides.
        return document != null && LorsaviaApplication.isTablet() ? IssueViewType.FEATURED : IssueViewType.NORMAL;
    }

    /**
     * @param autoLoadImage whether the cover loads as soon as the document is set
     * @param width  cover width
     * @param height cover height
     */
    public IssueView(IssueViewType viewType, LorsaviaActivity activity, DocumentMetadata document,
            LorsaviaService service, boolean autoLoadImage, int width, int height) {
        super(activity);
        this.viewType = viewType;
        this.activity = activity;
        // The cast requires the activity's application to be a LorsaviaApplication, or a
        // ClassCastException is thrown here.
        this.app = (LorsaviaApplication) activity.getApplication();
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // 4 dp converted to pixels; at density 2.0 that is 8 px above and below.
        int padding = Math.round(4 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
        // AbsListView layout parameters, as a child of a ListView or GridView expects.
        setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        FrameLayout cover = new FrameLayout(activity);
        // Built before any document is set; setDocumentMetadata at the end of the constructor
        // gives it its first URL.
        imageView = new WSImageView(activity, null, service, autoLoadImage, ImageView.ScaleType.FIT_CENTER,
                width, height);
        // A fixed box centred in the frame, so every cell's cover takes the same space whatever
        // the image's shape.
        cover.addView(imageView, new FrameLayout.LayoutParams(width, height, Gravity.CENTER));
        sashView = new TextView(activity);
        sashView.setText(R.string.issue_downloaded);
        sashView.setTextColor(Color.WHITE);
        // Alpha 170 of 255 is about two thirds black, so the cover still shows through under the
        // white text.
        sashView.setBackgroundColor(Color.argb(170, 0, 0, 0));
        sashView.setGravity(Gravity.CENTER);
        sashView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        // Pinned to the frame's bottom and drawn over the image because it is added after it.
        cover.addView(sashView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        addView(cover, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // FEATURED cells get an 18 sp bold title, normal cells 14 sp.
        textView = addText(viewType == IssueViewType.FEATURED ? 18 : 14, Typeface.BOLD);
        textView2 = addText(14, Typeface.NORMAL);

        previewButton = new Button(activity);
        buyButton = new Button(activity);
        // The order of the add calls fixes the children: cover, title, teaser, read row, subscribe
        // row.
        readRow = addRow(previewButton, buyButton);
        subscribeButton = new Button(activity);
        signInButton = new Button(activity);
        subscribeRow = addRow(subscribeButton, signInButton);

        // The listeners go on the views built here; the setters move the same listener objects
        // onto replacement views.
        setListeners();
        setDocumentMetadata(document);
    }

    private TextView addText(int sizeSp, int style) {
        TextView text = new TextView(getContext());
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTypeface(null, style);
        text.setGravity(Gravity.CENTER_HORIZONTAL);
        addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return text;
    }

    private LinearLayout addRow(Button first, Button second) {
        LinearLayout row = new LinearLayout(getContext());
        row.setOrientation(HORIZONTAL);
        // Zero width with weight 1 each makes the two buttons split the row's width equally.
        for (Button button : new Button[] { first, second }) {
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            row.addView(button, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Kept as a field so setImageView can attach the same listener to a replacement cover.
     */
    private final View.OnClickListener coverListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            openArticleList(getDocument());
        }
    };

    private final View.OnClickListener subscribeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            DocumentMetadata doc = getDocument();
            CollectionMetadata collection = app.getCollection();
            // The browser opens only when hasSubMgmtAuthentication holds and the application has a
            // collection with a subscribe URL; in every other case, including no collection, the
            // authentication screen opens.
            if (AuthenticationHelper.hasSubMgmtAuthentication(doc) && collection != null
                    && collection.getSubscribeUrl() != null) {
                activity.openBrowser(collection.getSubscribeUrl());
            }
            else {
                AuthenticationHelper.openAuthenticationIntent(activity, doc, false);
            }
        }
    };

    private final View.OnClickListener signInListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The document is stored in the application before the account screen starts.
            app.setCurrentDocument(getDocument());
            AuthenticationHelper.openAccountActivity(activity);
        }
    };

    private void setListeners() {
        imageView.setOnClickListener(coverListener);
        subscribeButton.setOnClickListener(subscribeListener);
        signInButton.setOnClickListener(signInListener);
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DocumentMetadata doc = getDocument();
                // An accessible issue opens for reading; any other issue opens the article list
                // instead.
                if (AuthenticationHelper.canAccessDocument(doc)) {
                    openIssue(doc);
                }
                else {
                    openArticleList(doc);
                }
            }
        });
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LibraryActivity) activity).openInAppPurchase(getDocument(), "single_issue");
            }
        });
    }

    /** The issue's article list (a preview while the issue is locked), as the library gallery does. */
    private void openArticleList(DocumentMetadata doc) {
        app.setCurrentDocument(doc);
        // Page -1 is stored as openIssue does on its replica path.
        app.setCurrentPage(-1);
        activity.openArticleList(doc);
    }

    /**
     * Opens the issue as the app's deep links do: the article list for a text-only issue with
     * articles, else the replica at its first page.
     */
    private void openIssue(DocumentMetadata doc) {
        app.setCurrentDocument(doc);
        Intent intent;
        // Both flags must hold for the article list; a non-replica issue without articles still
        // opens the replica activity.
        if (doc.isNonReplica() && doc.isHasArticles()) {
            intent = activity.getArticleListIntent(doc);
        }
        else {
            // Only the replica path stores page -1; the article-list path leaves the current page
            // as it was.
            app.setCurrentPage(-1);
            intent = activity.getReplicaActivityIntent(doc);
        }
        activity.startActivity(intent);
    }

    /** The document with its details when they are known. */
    private DocumentMetadata getDocument() {
        // Looked up on every call, so details that arrive after binding are still used by later
        // clicks.
        DocumentDetails details = document != null ? app.getDocumentDetails(document) : null;
        // The details object is returned as a DocumentMetadata, so callers get the richer object
        // whenever it exists.
        return details != null ? details : document;
    }

    public DocumentMetadata getDocumentMetadata() {
        return document;
    }

    /**
     * Binds the view to the document: texts, cover (loaded again only for another URL), buttons
     * and sash.
     */
    public void setDocumentMetadata(DocumentMetadata document) {
        this.document = document;
        DocumentDetails details = document != null ? app.getDocumentDetails(document) : null;

        textView.setText(document != null ? document.getShortTitle() : null);
        // The teaser is the details' title; without details the second line is empty.
        String teaser = details != null ? details.getTitle() : null;
        textView2.setText(teaser);
        // Visible only in FEATURED cells with a non-empty teaser; a NORMAL cell hides it even when
        // a title exists.
        textView2.setVisibility(viewType == IssueViewType.FEATURED && teaser != null && teaser.length() > 0
                ? View.VISIBLE : View.GONE);

        String coverUrl = document != null ? document.getCoverImage() : null;
        // A null-aware comparison: a different URL reloads, including going from an image to none,
        // while an equal URL or null against null keeps the current image.
        if (coverUrl == null ? imageView.getImageUrl() != null : !coverUrl.equals(imageView.getImageUrl())) {
            imageView.initialize(getContext(), coverUrl);
        }

        // The sash depends only on the download state, so it is refreshed even when there are no
        // details.
        updateButtons(details);
        updateSash();
    }

    private void updateButtons(DocumentDetails details) {
        // Without details, or outside LibraryActivity, both rows hide, because the helpers that
        // set the buttons belong to LibraryActivity.
        if (details == null || !(activity instanceof LibraryActivity)) {
            readRow.setVisibility(View.GONE);
            subscribeRow.setVisibility(View.GONE);
            return;
        }
        LibraryActivity library = (LibraryActivity) activity;
        // With details the read row always shows; the helpers decide each button's own visibility.
        readRow.setVisibility(View.VISIBLE);
        library.updatePreviewButton(activity, previewButton, details);
        library.updateBuyButton(activity, buyButton, details);
        // The subscribe helper runs first because the sign-in logic below reads the visibility it
        // sets.
        library.updateSubscribeButton(activity, subscribeButton, details);

        // the subscribe button reads "Subscribe" for these login types; existing subscribers sign in
        boolean subscribing = subscribeButton.getVisibility() == View.VISIBLE
                && (AuthenticationHelper.hasInAppPurchaseAuthentication(details)
                || AuthenticationHelper.hasSubMgmtAuthentication(details));
        // The text is set on every bind, so a button given through setSignInButton gets it too.
        signInButton.setText(R.string.sign_in_button);
        signInButton.setVisibility(subscribing ? View.VISIBLE : View.GONE);
        // The row follows the subscribe button only; when that is hidden, subscribing is false, so
        // the sign-in button is hidden as well.
        subscribeRow.setVisibility(subscribeButton.getVisibility() == View.VISIBLE ? View.VISIBLE : View.GONE);
    }

    /** Shows the sash on the cover while the issue is downloaded for offline reading. */
    public void updateSash() {
        // Read from the application on each call, so a caller can refresh the sash after a
        // download without rebinding.
        boolean downloaded = document != null && app.isDocumentDownloaded(document.getDocumentId());
        sashView.setVisibility(downloaded ? View.VISIBLE : View.GONE);
    }

    public TextView getTextView() {
        return textView;
    }

    public void setTextView(TextView textView) {
        // The swap comes before the field update because replace finds the slot through the old
        // view's parent.
        replace(this.textView, textView);
        this.textView = textView;
    }

    public TextView getTextView2() {
        return textView2;
    }

    public void setTextView2(TextView textView2) {
        replace(this.textView2, textView2);
        this.textView2 = textView2;
    }

    public WSImageView getImageView() {
        return imageView;
    }

    public void setImageView(WSImageView imageView) {
        // The same instance does nothing; otherwise the cover listener moves to the new view
        // before it takes the old one's place.
        if (imageView != this.imageView) {
            imageView.setOnClickListener(coverListener);
            replace(this.imageView, imageView);
            this.imageView = imageView;
        }
    }

    public Button getSubscribeButton() {
        return subscribeButton;
    }

    public void setSubscribeButton(Button subscribeButton) {
        if (subscribeButton != this.subscribeButton) {
            subscribeButton.setOnClickListener(subscribeListener);
            replace(this.subscribeButton, subscribeButton);
            this.subscribeButton = subscribeButton;
        }
    }

    public Button getSignInButton() {
        return signInButton;
    }

    public void setSignInButton(Button signInButton) {
        if (signInButton != this.signInButton) {
            signInButton.setOnClickListener(signInListener);
            replace(this.signInButton, signInButton);
            this.signInButton = signInButton;
        }
    }

    /** Puts replacement where old is, with old's layout parameters. */
    private static void replace(View old, View replacement) {
        // Nothing happens when there is nothing to swap or the old view has no ViewGroup parent;
        // the caller still reassigns its field, leaving the new view outside the layout.
        if (old == replacement || replacement == null || !(old.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup parent = (ViewGroup) old.getParent();
        int index = parent.indexOfChild(old);
        // The old view is removed first so its index is free for the replacement.
        parent.removeViewAt(index);
        // A view can have only one parent, so the replacement leaves any earlier parent first;
        // otherwise addView throws IllegalStateException.
        if (replacement.getParent() instanceof ViewGroup) {
            ((ViewGroup) replacement.getParent()).removeView(replacement);
        }
        // The old view's layout parameters carry over, so a button swapped into a row keeps zero
        // width and weight 1.
        parent.addView(replacement, index, old.getLayoutParams());
    }

}
