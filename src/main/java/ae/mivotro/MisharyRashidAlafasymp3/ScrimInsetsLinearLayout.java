package ae.mivotro.MisharyRashidAlafasymp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Paints scrimDrawable over the strips covered by system window insets and consumes those insets.
 */
public class ScrimInsetsLinearLayout extends LinearLayout {

    private InsetsCallback callback;
    private Drawable scrimDrawable;

    /**
     * The insets of the system windows. These are the system decoration region's bounds.
     */
    private Rect insets;

    private Rect tempBounds = new Rect();

    /**
     * Create a new instance.
     *
     * @param context The current application context.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs, 0);
    }

    /**
     * Create a new instance.
     *
     * @param context  The current application context.
     * @param attrs    The set of attributes describing this view. This may be {@code null}.
     * @param defStyle A default style to apply to this view. If this is {@code 0}, no style
     *                 will be applied.
     */
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadAttributes(context, attrs, defStyle);
    }

    /**
     * Load the attributes for this view.
     *
     * @param context      The current application context.
     * @param attrs        The set of attributes describing this view. This may be {@code null}.
     * @param defaultStyle A default style to apply to this view. If this is {@code 0}, no style
     *                     will be applied.
     */
    private void loadAttributes(Context context, AttributeSet attrs, int defaultStyle) {
        // Reads the same styleable as ScrimInsetsFrameLayout, so both layouts take the same
        // attribute.
        TypedArray ta = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defaultStyle, 0);
        if (ta == null) {
            return;
        }

        // If the attribute is not set this is null, and nothing is ever drawn.
        scrimDrawable = ta.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

        ta.recycle();

        // Nothing to draw until the system window insets are known
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Drawn after super so the scrim sits above the children.
        super.draw(canvas);

        final int w = getWidth();
        final int h = getHeight();
        if (insets != null && scrimDrawable != null) {
            final int sc = canvas.save();
            // Shifting by the scroll offset keeps the strips fixed to the view's visible edges.
            canvas.translate(getScrollX(), getScrollY());

            // Top
            tempBounds.set(0, 0, w, insets.top);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Bottom
            tempBounds.set(0, h - insets.bottom, w, h);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Left
            tempBounds.set(0, insets.top, insets.left, h - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Right
            tempBounds.set(w - insets.right, insets.top, w, h - insets.bottom);
            scrimDrawable.setBounds(tempBounds);
            scrimDrawable.draw(canvas);

            // Undoes the translate.
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // A copy, so later changes to the passed Rect do not alter the stored insets.
        this.insets = new Rect(insets);
        setWillNotDraw(!(scrimDrawable != null));
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true stops the insets from being applied further.
        return true;  // consume insets
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (scrimDrawable != null) {
            // Lets the drawable invalidate this view. It is cleared on detach so the drawable no
            // longer refers to the view.
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    /**
     * Allows the calling container to specify a callback for custom processing when insets change.
     */
    public void setOnInsetsCallback(InsetsCallback insetCallback) {
        // The callback is only stored.
        this.callback = insetCallback;
    }

    public interface InsetsCallback {
    }
}
