package com.mivitra.taxidriver.client.feature.agreement;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * The agreement page. Its tag is the agree/decline layout, which is shown once the page has been
 * read to the end.
 */
public class AgreementWebView extends WebView {

    public AgreementWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        showTagAtEnd();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A page shorter than the view is read without scrolling.
        showTagAtEnd();
    }

    private void showTagAtEnd() {
        float contentHeight = getContentHeight() * getResources().getDisplayMetrics().density;
        if (getTag() instanceof View && contentHeight > 0 && contentHeight - (getHeight() + getScrollY()) <= 1) {
            ((View) getTag()).setVisibility(View.VISIBLE);
        }
    }
}
