package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

final class TouchRotationListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener, RotationSource.Listener {
    private final PositionListener callback;
    private final float scale;
    private final GestureDetector gestureDetector;
    private final PointF lastTouch = new PointF();
    private final PointF position = new PointF();

    private volatile float angle;

    public interface PositionListener {
        void onPositionChanged(PointF position);

        boolean onSingleTapUp(MotionEvent event);
    }

    public TouchRotationListener(Context context, PositionListener callback, float scale) {
        this.callback = callback;
        this.scale = scale;
        gestureDetector = new GestureDetector(context, this);
        // Starts at π until the first orientation update arrives.
        angle = (float) Math.PI;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        return gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent event) {
        lastTouch.set(event.getX(), event.getY());
        // Returning true here is required for GestureDetector to deliver the scroll and tap
        // callbacks that follow.
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        return callback.onSingleTapUp(event);
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distX, float distY) {
        // Calculate the difference in touch coordinates between the current and last events.
        float deltaX = event2.getX() - lastTouch.x;
        float deltaY = event2.getY() - lastTouch.y;
        // Update the last touch coordinates to the current touch coordinates.
        lastTouch.set(event2.getX(), event2.getY());
        // Scale the coordinate differences by the scaling factor.
        deltaX /= scale;
        // scale must be nonzero, since zero makes the deltas infinite or NaN.
        deltaY /= scale;

        // Retrieve the current rotation angle in radians.
        double currentAngle = angle;
        // Use the angle to calculate rotation matrix elements
        float cosTheta = (float) Math.cos(currentAngle);
        float sinTheta = (float) Math.sin(currentAngle);

        // Rotates the drag by the current angle. At angle π, cos is -1 and sin about 0, so
        // dragging right by 10 adds 10 to x.
        position.x -= (deltaX * cosTheta) - (deltaY * sinTheta);

        // Adjust y and clamp to [-45, 45].
        position.y += (deltaX * sinTheta) + (deltaY * cosTheta);
        // Only y is bounded; x can grow without limit.
        position.y = Math.max(-45.0f, Math.min(45.0f, position.y));

        // Notify the callback that the position has changed.
        callback.onPositionChanged(position);

        return true;
    }

    @Override
    public void onOrientationChanged(float[] rotationMatrix, float angle) {
        // Stores the negated angle and ignores rotationMatrix. angle is volatile, so onScroll on
        // another thread sees this write.
        this.angle = -angle;
    }
}
