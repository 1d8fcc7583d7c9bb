// Stand-in for the showcase overlay library (uk.co.deanwild.materialshowcaseview), which no
// registry serves: a mask over the activity that leaves the target plain, with a text and a
// dismiss button.
package uk.co.deanwild.materialshowcaseview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.deanwild.materialshowcaseview.shape.Shape;

public class MaterialShowcaseView extends FrameLayout {
    private final Paint maskPaint = new Paint();
    private final LinearLayout textBox;
    private final TextView contentTextView;
    private final Button dismissButton;
    private View target;
    private boolean targetTouchable;
    private boolean renderOverNavigationBar;
    private int delay;
    private IShowcaseListener listener;

    public MaterialShowcaseView(Context context) {
        super(context);
        setWillNotDraw(false);
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        textBox = new LinearLayout(context);
        textBox.setOrientation(LinearLayout.VERTICAL);
        textBox.setGravity(Gravity.CENTER_HORIZONTAL);
        textBox.setPadding(padding, padding, padding, padding);
        contentTextView = new TextView(context);
        contentTextView.setGravity(Gravity.CENTER);
        textBox.addView(contentTextView);
        dismissButton = new Button(context);
        dismissButton.setBackgroundColor(Color.TRANSPARENT);
        dismissButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        textBox.addView(dismissButton);
        addView(textBox);
    }

    private void showOver(Activity activity) {
        ViewGroup root = renderOverNavigationBar ? (ViewGroup) activity.getWindow().getDecorView()
                : (ViewGroup) activity.findViewById(android.R.id.content);
        // The text goes to the half of the screen that the target is not in.
        Rect bounds = new Rect();
        if (target != null) {
            target.getGlobalVisibleRect(bounds);
        }
        boolean targetInLowerHalf = bounds.centerY() > root.getHeight() / 2;
        textBox.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                targetInLowerHalf ? Gravity.TOP : Gravity.BOTTOM));
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (listener != null) {
            listener.onShowcaseDisplayed(this);
        }
    }

    private void dismiss() {
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onShowcaseDismissed(this);
        }
    }

    /**
     * The target's bounds in this view's coordinates; empty without an attached target.
     */
    private Rect targetBounds() {
        Rect bounds = new Rect();
        if (target != null && target.isAttachedToWindow()) {
            int[] own = new int[2];
            int[] at = new int[2];
            getLocationInWindow(own);
            target.getLocationInWindow(at);
            bounds.set(at[0] - own[0], at[1] - own[1], at[0] - own[0] + target.getWidth(), at[1] - own[1] + target.getHeight());
        }
        return bounds;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The mask covers all but the target's bounds.
        Rect hole = targetBounds();
        canvas.drawRect(0, 0, getWidth(), hole.top, maskPaint);
        canvas.drawRect(0, hole.bottom, getWidth(), getHeight(), maskPaint);
        canvas.drawRect(0, hole.top, hole.left, hole.bottom, maskPaint);
        canvas.drawRect(hole.right, hole.top, getWidth(), hole.bottom, maskPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches pass to the views below only inside a touchable target.
        return !(targetTouchable && targetBounds().contains((int) event.getX(), (int) event.getY()));
    }

    public static class Builder {
        private final Activity activity;
        private final MaterialShowcaseView showcaseView;

        public Builder(Activity activity) {
            this.activity = activity;
            showcaseView = new MaterialShowcaseView(activity);
        }

        public Builder setTarget(View target) {
            showcaseView.target = target;
            return this;
        }

        /**
         * Every shape leaves the target as a plain area of its bounds.
         */
        public Builder setShape(Shape shape) {
            // The shape is ignored in this stub, unlike the library, which cuts the target out in
            // the given shape.
            return this;
        }

        public Builder setContentText(CharSequence contentText) {
            showcaseView.contentTextView.setText(contentText);
            return this;
        }

        public Builder setDismissText(CharSequence dismissText) {
            showcaseView.dismissButton.setText(dismissText);
            return this;
        }

        public Builder setDelay(int delayMillis) {
            showcaseView.delay = delayMillis;
            return this;
        }

        /**
         * The overlay goes over the whole window, not just the activity's content.
         */
        public Builder renderOverNavigationBar() {
            showcaseView.renderOverNavigationBar = true;
            return this;
        }

        public Builder setMaskColour(int maskColour) {
            showcaseView.maskPaint.setColor(maskColour);
            return this;
        }

        public Builder setContentTextColor(int textColour) {
            showcaseView.contentTextView.setTextColor(textColour);
            return this;
        }

        public Builder setDismissTextColor(int textColour) {
            showcaseView.dismissButton.setTextColor(textColour);
            return this;
        }

        public Builder setDismissStyle(Typeface dismissStyle) {
            showcaseView.dismissButton.setTypeface(dismissStyle);
            return this;
        }

        public Builder setTargetTouchable(boolean targetTouchable) {
            showcaseView.targetTouchable = targetTouchable;
            return this;
        }

        public Builder setListener(IShowcaseListener listener) {
            showcaseView.listener = listener;
            return this;
        }

        /**
         * Puts the overlay over the activity once the delay has passed.
         */
        public MaterialShowcaseView show() {
            // The overlay appears at once after the delay, with no fade-in, unlike the library,
            // which fades it in.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    showcaseView.showOver(activity);
                }
            }, showcaseView.delay);
            return showcaseView;
        }
    }
}
