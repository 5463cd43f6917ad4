/*
 * Dragging starts in onInterceptTouchEvent: on a press inside the handle, it snapshots the row
 * into a bitmap, notes where in the row the finger is and tells the listener. From then on
 * onTouchEvent gets the gesture. On a move it swaps the dragged item toward the finger one row at
 * a time; on release or cancel it ends the drag. dispatchDraw paints the snapshot over the rows at
 * the finger. The four fields are this drag state, shared by these methods and alive only from
 * press to release.
 */
package cn.com.heaton.coolshoe.base.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are dragged by the handle view the adapter names. The dragged row's image
 * follows the finger; the adapter swaps rows as the finger passes them.
 */
public class DraggableListView extends ListView {
    /**
     * INVALID_POSITION when no drag is running; otherwise the index the dragged item now holds,
     * which changes with each swap.
     */
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mDragBitmap;
    /**
     * Distance from the row's top to the press point, so the image keeps the finger on the same
     * spot in the row.
     */
    private int mDragOffset;
    /**
     * Last touch y in list coordinates; dispatchDraw puts the image's top at mTouchY -
     * mDragOffset.
     */
    private int mTouchY;

    public DraggableListView(Context context) {
        super(context);
    }

    public DraggableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface DraggableListener {
        void onDragStart(int position);

        void onDragChanged(int fromPosition, int toPosition);

        void onDragDrop();

        /**
         * The id of the handle view in a row, or -1 while rows cannot be dragged.
         */
        int getDraggableViewId();
    }

    /**
     * Only an adapter that implements the interface can drive drags; with any other adapter, every
     * touch goes straight to ListView.
     */
    private DraggableListener getListener() {
        return getAdapter() instanceof DraggableListener ? (DraggableListener) getAdapter() : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        DraggableListener listener = getListener();
        if (ev.getAction() == MotionEvent.ACTION_DOWN && listener != null && listener.getDraggableViewId() != -1) {
            int x = (int) ev.getX();
            int y = (int) ev.getY();
            int position = pointToPosition(x, y);
            if (position != INVALID_POSITION) {
                // pointToPosition gives an adapter position; subtracting the first visible
                // position turns it into a child index.
                View row = getChildAt(position - getFirstVisiblePosition());
                View handle = row.findViewById(listener.getDraggableViewId());
                Rect rect = new Rect();
                if (handle != null) {
                    handle.getHitRect(rect);
                    // getHitRect is in the parent's coordinates; this moves the rect into the
                    // list's coordinates so it can be tested against x and y.
                    offsetDescendantRectToMyCoords((View) handle.getParent(), rect);
                }
                // With no handle found the rect stays empty, contains is false and no drag starts.
                if (rect.contains(x, y)) {
                    // Math.max keeps a zero-size row from reaching createBitmap, which rejects a
                    // width or height of 0.
                    mDragBitmap = Bitmap.createBitmap(Math.max(row.getWidth(), 1), Math.max(row.getHeight(), 1), Bitmap.Config.ARGB_8888);
                    row.draw(new Canvas(mDragBitmap));
                    mDragOffset = y - row.getTop();
                    mTouchY = y;
                    mDragPosition = position;
                    listener.onDragStart(position);
                    // Returning true takes the gesture from the children, so the following events
                    // come to onTouchEvent.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        DraggableListener listener = getListener();
        if (mDragPosition == INVALID_POSITION || listener == null) {
            return super.onTouchEvent(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                mTouchY = (int) ev.getY();
                int position = pointToPosition((int) ev.getX(), mTouchY);
                // One row at a time, so passing several rows keeps the others in order.
                while (position != INVALID_POSITION && position != mDragPosition) {
                    // Example: dragged item at 2, finger over row 5: onDragChanged(2,3), (3,4),
                    // (4,5), leaving mDragPosition at 5.
                    int next = position > mDragPosition ? mDragPosition + 1 : mDragPosition - 1;
                    listener.onDragChanged(mDragPosition, next);
                    mDragPosition = next;
                }
                // Redraws even without a swap, so the image follows every move.
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Clearing these first ends the drag, so the next redraw shows no image and later
                // events go back to ListView.
                mDragPosition = INVALID_POSITION;
                mDragBitmap = null;
                listener.onDragDrop();
                invalidate();
                break;
        }
        // During a drag every event is consumed, so the list doesn't scroll or click under the
        // finger.
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragBitmap != null) {
            // Drawn after the children so the snapshot floats above the rows, always at the left
            // edge.
            canvas.drawBitmap(mDragBitmap, 0, mTouchY - mDragOffset, null);
        }
    }
}
