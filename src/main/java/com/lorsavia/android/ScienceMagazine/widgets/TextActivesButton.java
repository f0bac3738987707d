package com.lorsavia.android.ScienceMagazine.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lorsavia.android.ScienceMagazine.R;

/**
 * Floating button that switches between the page and the text of the current article. It shows
 * only while there is text to switch to; a tap calls the delegate (by default the hosting
 * activity).
 */
public class TextActivesButton extends Button {

    /** Opens the text of the page shown, or the page of the text shown. */
    public interface TextActivesDelegate {
        void launchTextOrPageView();
    }

    private TextActivesDelegate delegate;
    private boolean buttonEnabled;

    public TextActivesButton(Context context) {
        super(context);
        init();
    }

    public TextActivesButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        if (getContext() instanceof TextActivesDelegate) {
            delegate = (TextActivesDelegate) getContext();
        }
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (buttonEnabled && delegate != null) {
                    delegate.launchTextOrPageView();
                }
            }
        });
        setButtonState(false, false);
    }

    public void setTextActivesDelegate(TextActivesDelegate delegate) {
        this.delegate = delegate;
    }

    public boolean isButtonEnabled() {
        return buttonEnabled;
    }

    /**
     * @param hasText  whether there is text for the current page: the button shows only then
     * @param showingText  whether the text is what is shown, so the button leads back to the page
     */
    public void setButtonState(boolean hasText, boolean showingText) {
        buttonEnabled = hasText;
        setEnabled(hasText);
        setText(showingText ? R.string.page_button : R.string.text_button);
        setVisibility(hasText ? View.VISIBLE : View.GONE);
    }

}
