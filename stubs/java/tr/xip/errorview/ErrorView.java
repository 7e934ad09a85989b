// Stand-in for the ErrorView library's ErrorView (tr.xip.errorview): a vertical layout showing an
// error title, a subtitle and a retry button.
package tr.xip.errorview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ErrorView extends LinearLayout {
    private final TextView subtitle;
    private RetryListener retryListener;

    public ErrorView(Context context) {
        this(context, null);
    }

    public ErrorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Unlike the library, this reads none of ErrorView's own XML attributes; attrs goes only to
     * LinearLayout, so layout XML cannot set the title or subtitle.
     */
    public ErrorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);

        TextView title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(20);
        title.setText("Oops");
        addView(title);

        subtitle = new TextView(context);
        subtitle.setGravity(Gravity.CENTER);
        subtitle.setText("Something went wrong");
        addView(subtitle);

        Button retry = new Button(context);
        retry.setText("Retry");
        retry.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (retryListener != null) {
                    retryListener.onRetry();
                }
            }
        });
        addView(retry, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setErrorSubtitle(String text) {
        subtitle.setText(text);
    }

    public void setOnRetryListener(RetryListener listener) {
        retryListener = listener;
    }
}
