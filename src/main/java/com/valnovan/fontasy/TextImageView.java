/*
 * Draws the user's text, split into lines, as a block centred both ways on a filled background
 * inside a view kept square, and lets a pinch resize the text. drawOnCanvas does the drawing for
 * onDraw and for any caller painting a canvas of another size. It scales the shared text paint to
 * that width and restores it afterwards. Touches go first to the scale detector, whose begin and
 * scale callbacks share a base size and span, and then to an optional outside gesture detector.
 */
package com.valnovan.fontasy;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * A square view that draws multi-line text on a background and supports pinch-to-zoom of the text size.
 */
public class TextImageView extends View implements ScaleGestureDetector.OnScaleGestureListener {

    public static String TAG = "TextImageView";

    /**
     * Lines of rawText split on newlines; drawOnCanvas uses them only while rawText is non-empty.
     */
    private String[] inputTextLines;
    private String rawText = "";

    private Paint backgroundPaint;
    /** The paint object for drawing on the canvas */
    private Paint paint;
    private ScaleGestureDetector scaleGestureDetector;
    /**
     * Text size and finger span captured at the start of a pinch; -1 means no pinch has begun yet.
     */
    private float baseTextSize = -1.0f;
    private float baseSpan = -1.0f;
    private RectF drawingRect = new RectF();
    private GestureDetector gestureDetector;

    /**
     * Constructor.
     * @param context the context
     * @param attributeSet the attribute set
     */
    public TextImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Create and adjust the paint settings.
        paint.setColor(context.getColor(R.color.color101010));
        paint.setTextSize(42f);

        backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        backgroundPaint.setColor(context.getColor(R.color.colorF2F2F2));

        // Paints are set up before this call, since the alignment is stored on the text paint.
        setTextAlign(Paint.Align.CENTER);

        scaleGestureDetector = new ScaleGestureDetector(context, this);
    }

    public void setText(String text) {
        rawText = text;
        // A trailing newline leaves no empty last line, because split drops trailing empty
        // strings.
        inputTextLines = text.split("\\n");
    }

    public String getText() {
        return rawText;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setTextColor(int color) {
        paint.setColor(color);
    }
    public int getTextColor() {
        return paint.getColor();
    }

    public void setTextAlign(Paint.Align align) {
        paint.setTextAlign(align);
    }

    public Paint.Align getTextAlign() {
        return paint.getTextAlign();
    }

    public void setTextBackgroundColor(int color) {
        backgroundPaint.setColor(color);
    }

    public int getTextBackgroundColor() {
        return backgroundPaint.getColor();
    }

    public void setTextSize(float textSize) {
        paint.setTextSize(textSize);
    }

    public float getTextSize() {
        return paint.getTextSize();
    }


    /**
     * An optional detector for other gestures, such as taps; onTouchEvent feeds it every event
     * after the scale detector.
     */
    public void setGestureDetector(GestureDetector gestureDetector) {
        this.gestureDetector = gestureDetector;
    }


    public void drawOnCanvas(Canvas canvas, int width, int height) {
        // Text size is kept in view pixels, so it is scaled by the target width over the view
        // width; drawing a 1080-wide image from a 540-wide view doubles it.
        float scale = ((float)width) / getWidth();
        float textSize = paint.getTextSize();
        paint.setTextSize(textSize*scale);

        String[] lines = null;
        if (rawText != null && rawText.length() > 0 && inputTextLines != null && inputTextLines.length > 0) {
            lines = inputTextLines;
        } else {
            // Placeholder lines shown while no text has been set.
            lines = new String[] {"Tap Here!", "Type Out Something."};
        }

        drawingRect.set(0, 0, width, height);
        canvas.drawRect(drawingRect, backgroundPaint);

        Paint.FontMetrics fm = paint.getFontMetrics();

        int x = 0;
        float lineWidth = 0f;
        int lineHeight = (int)(fm.descent - fm.ascent);

        for (int i = 0; i < lines.length; i++) {
            float currentLineWidth = paint.measureText(lines[i]);
            if (currentLineWidth > lineWidth) {
                lineWidth = currentLineWidth;
            }
        }

        // The block is centred on its widest line; with width 1000 and a widest line of 400, x is
        // 300, the block's left edge for LEFT alignment.
        x = (int) (((float)width - lineWidth) * 0.5f);

        Paint.Align align = paint.getTextAlign();

        if (align == Paint.Align.RIGHT) {
            // For RIGHT alignment, x becomes the block's right edge: 1000 - 300 = 700.
            x = width - x;
        } else if (align == Paint.Align.CENTER) {
            x = (int)((float)width * 0.5f);
        }


        // Vertical centring: with height 1000, two lines and lineHeight 50, the margin is 450;
        // ascent is negative, so with ascent -40 the first baseline is 490.
        int yMargins = (int)((float)(height - lines.length*lineHeight)*0.5f);
        int y = yMargins - (int)fm.ascent;
        for (int i = 0; i < lines.length; i++) {
            canvas.drawText(lines[i], x, y, paint);
            y += lineHeight;
        }

        // Restores the unscaled size, so repeated draws do not compound the scaling.
        paint.setTextSize(textSize);

    }

    /**
     * When the {@link TextImageView} view needs painting, this method is called.
     * It draws the text over the full size of the view.
     * @param canvas the Canvas object that requires rendering.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        drawOnCanvas(canvas, getWidth(), getHeight());

        super.onDraw(canvas);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Forces a square that uses the smaller of the two measured sides.
        int length = Math.min(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(length, length);
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        scaleGestureDetector.onTouchEvent(motionEvent);
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(motionEvent);
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
        if (baseSpan > 0f) {
            // The new size is relative to the size at pinch start, not cumulative; base 42 with
            // the span going from 200 to 300 gives 63.
            float scaleFactor = scaleGestureDetector.getCurrentSpan() / baseSpan;
            paint.setTextSize(baseTextSize * scaleFactor);
            invalidate();
        }
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        // Records the baseline that onScale scales from during this gesture.
        baseTextSize = paint.getTextSize();
        baseSpan = scaleGestureDetector.getCurrentSpan();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

    }
}
