/*
 * Draws a palette swatch: when checked, it fills the whole view with a highlight colour, then
 * paints the palette's gradient inset by five pixels on each side, so the highlight shows as a
 * frame. The setters only store values and do not redraw, so a change shows on the next draw.
 */
package nl.raltezo.android.fractals.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import nl.raltezo.android.fractals.engine.Pallet;

public class PalletView extends View {

    private Pallet pallet;
    private boolean checked;
    private int highlightColor;

    public PalletView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    public PalletView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PalletView(Context context) {
        super(context);
    }


    @Override
    protected void onDraw(Canvas canvas) {
        if (checked) {
            // The value is used as a colour resource id; zero (the default) or a negative value
            // falls back to green.
            if (highlightColor > 0)
                canvas.drawColor(getResources().getColor(highlightColor));
            else
                canvas.drawColor(Color.GREEN);
        }
        if (pallet != null) {
            Drawable gradient = pallet.getGradient();
            // On a 100x40 view, for example, the gradient spans x 5–95 and y 5–35, which leaves
            // the 5-pixel frame.
            gradient.setBounds(5, 5, getWidth() - 5, getHeight() - 5);
            gradient.setDither(false);
            gradient.draw(canvas);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Redraws after a resize so the gradient bounds are recomputed from the new width and
        // height.
        invalidate();
    }

    public void setPallet(Pallet pallet) {
        this.pallet = pallet;
    }

    public Pallet getPallet() {
        return pallet;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isChecked() {
        return this.checked;
    }

    public void setHighlightColor(int color) {
        this.highlightColor = color;
    }
}
