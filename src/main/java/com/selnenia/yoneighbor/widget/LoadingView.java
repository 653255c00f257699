/*
 * FrameLayout that inflates loading_view into itself and keeps references to its inner switcher,
 * message text and button. Callers can toggle that switcher between child 0 and child 1, set the
 * message and click handler, and show or hide the button.
 */
package com.selnenia.yoneighbor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.selnenia.yoneighbor.R;

public class LoadingView extends FrameLayout {

    private ViewSwitcher mSwitcher;

    private TextView mMessage;

    private Button mButton;

    public LoadingView(Context context) {
        super(context);
        init();
    }

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.loading_view, this);
        mSwitcher = (ViewSwitcher) findViewById(R.id.loading_view_switcher);
        mMessage = (TextView) findViewById(R.id.loading_view_message);
        mButton = (Button) findViewById(R.id.loading_view_button);
    }

    /**
     * true shows switcher child 0 and false shows child 1.
     */
    public void setLoading(boolean loading) {
        mSwitcher.setDisplayedChild(loading ? 0 : 1);
    }

    public void setMessage(String message) {
        mMessage.setText(message);
    }

    public void setButtonOnClickListener(OnClickListener listener) {
        mButton.setOnClickListener(listener);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE keeps the view's layout space. setDisplayButton instead uses GONE, so a hidden
     * button frees its space.
     */
    public void hide() {
        setVisibility(View.INVISIBLE);
    }

    public void setDisplayButton(boolean display) {
        mButton.setVisibility(display ? VISIBLE : GONE);
    }
}
