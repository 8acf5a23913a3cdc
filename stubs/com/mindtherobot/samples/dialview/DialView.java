// Stand-in for a published sample dial that no registry serves, written from DialogDimmer's use.
package com.mindtherobot.samples.dialview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A round knob: turning a finger around its centre turns the model, clockwise up.
 */
public class DialView extends View
{
    private final DialModel model = new DialModel();
    private final Paint knob = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointer = new Paint(Paint.ANTI_ALIAS_FLAG);
    private double lastAngle;

    public DialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        knob.setColor(Color.rgb(0x60, 0x7D, 0x8B));
        pointer.setColor(Color.WHITE);
        pointer.setStrokeWidth(8f);
    }

    public DialModel getModel()
    {
        return model;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = Math.min(cx, cy) * 0.9f;
        canvas.drawCircle(cx, cy, r, knob);
        double a = 2 * Math.PI * model.getPosition() / model.getNicksPerRound() - Math.PI / 2;
        canvas.drawLine(cx, cy, cx + (float) (r * Math.cos(a)), cy + (float) (r * Math.sin(a)), pointer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        double angle = Math.toDegrees(Math.atan2(e.getY() - getHeight() / 2f, e.getX() - getWidth() / 2f));
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            lastAngle = angle;
            return true;
        }
        if (e.getAction() == MotionEvent.ACTION_MOVE) {
            double delta = angle - lastAngle;
            if (delta > 180) {
                delta -= 360;
            } else if (delta < -180) {
                delta += 360;
            }
            double nickAngle = 360.0 / model.getNicksPerRound();
            int nicks = (int) (delta / nickAngle);
            if (nicks != 0) {
                lastAngle += nicks * nickAngle;
                model.rotate(nicks);
                invalidate();
            }
            return true;
        }
        return super.onTouchEvent(e);
    }
}
