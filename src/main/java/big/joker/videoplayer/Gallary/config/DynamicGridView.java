/*
 * Tracks one dragged position over a GridView with editMode and dragPosition. startEditMode, or an
 * ACTION_DOWN on a cell in edit mode, calls startDrag; each ACTION_MOVE calls moveDragTo with the
 * cell under the finger; ACTION_UP and ACTION_CANCEL call endDrag. While dragPosition is set,
 * onInterceptTouchEvent claims the touch stream and the parent is asked not to intercept it, so
 * neither a child view nor a scrolling container can take the gesture. The data is reordered by an
 * adapter that implements Reorderable; the grid itself only tracks positions and informs its
 * listeners.
 */
package big.joker.videoplayer.Gallary.config;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

import big.joker.videoplayer.adapter.Reorderable;

/**
 * GridView whose cells can be reordered by dragging. startEditMode(position) starts dragging the
 * cell at position, usually from an item long click while the finger is still down. While a cell
 * is dragged, every move that brings the finger over another cell moves the dragged item there
 * through the adapter's Reorderable.moveItem and reports the pair to the OnDragListener; lifting
 * the finger ends the drag and reports onDrop. There are no animations: the grid just redraws
 * from the adapter after each move.
 */
public class DynamicGridView extends GridView {
    private OnDropListener onDropListener;
    private OnDragListener onDragListener;
    /**
     * Decides whether onTouchEvent runs the drag logic at all. It stays true after a drop until
     * stopEditMode is called, so further touches keep picking up cells.
     */
    private boolean editMode = false;
    /**
     * Current position of the dragged item, or INVALID_POSITION when no cell is being dragged.
     */
    private int dragPosition = INVALID_POSITION;

    /**
     * Called when the finger that dragged a cell is lifted.
     */
    public interface OnDropListener {
        void onDrop();
    }

    /**
     * Follows a drag. onDragPositionsChanged gets the dragged item's old and new position after
     * each single move, in the order the moves happen.
     */
    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener listener) {
        this.onDropListener = listener;
    }

    public void setOnDragListener(OnDragListener listener) {
        this.onDragListener = listener;
    }

    /**
     * Turns edit mode on and starts dragging the cell at position. A position outside the adapter
     * only turns edit mode on; the next touch on a cell then starts the drag.
     */
    public void startEditMode(int position) {
        editMode = true;
        // The bounds check keeps dragPosition inside the adapter, so moveDragTo always moves an
        // item that exists.
        if (getAdapter() != null && position >= 0 && position < getAdapter().getCount()) {
            startDrag(position);
        }
    }

    /**
     * Leaves edit mode and drops any drag in progress without reporting it.
     */
    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        // Lets the parent intercept again, for example to scroll, now that no drag holds the touch
        // stream.
        requestParentDisallowIntercept(false);
    }

    /**
     * While a cell is dragged the whole touch stream comes here, even when it began on a child
     * view.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (dragPosition != INVALID_POSITION) {
            return true;
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Outside edit mode the grid behaves as a plain GridView, with its normal scrolling and
        // item clicks.
        if (!editMode) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // In edit mode a fresh touch on a cell picks that cell up.
                int touched = pointToPosition((int) event.getX(), (int) event.getY());
                // A touch on a gap between cells, or past the last cell, finds no position and
                // falls through to GridView's own handling.
                if (touched != INVALID_POSITION) {
                    startDrag(touched);
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragPosition != INVALID_POSITION) {
                    // Over a gap pointToPosition gives INVALID_POSITION, which moveDragTo ignores.
                    // The item therefore stays at its last cell until the finger reaches another
                    // one.
                    moveDragTo(pointToPosition((int) event.getX(), (int) event.getY()));
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragPosition != INVALID_POSITION) {
                    // The position under the lifting finger is applied before endDrag, so a cell
                    // reached only in the final event still counts.
                    moveDragTo(pointToPosition((int) event.getX(), (int) event.getY()));
                    endDrag();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture also ends the drag and reports onDrop, but it makes no last
                // move.
                if (dragPosition != INVALID_POSITION) {
                    endDrag();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    private void startDrag(int position) {
        dragPosition = position;
        // Stops a scrolling parent from taking over as soon as the drag begins.
        requestParentDisallowIntercept(true);
        if (onDragListener != null) {
            onDragListener.onDragStarted(position);
        }
    }

    /**
     * Moves the dragged item to target when target is another cell. INVALID_POSITION (a gap or
     * outside the grid) leaves it where it is.
     */
    private void moveDragTo(int target) {
        if (target == INVALID_POSITION || target == dragPosition) {
            return;
        }
        ListAdapter adapter = getAdapter();
        // Guards against a target that pointToPosition found among the laid-out views but that
        // lies past the adapter's current count.
        if (adapter == null || target >= adapter.getCount()) {
            return;
        }
        int from = dragPosition;
        // With an adapter that is not Reorderable, dragPosition and the listener calls still
        // advance, but the data does not move.
        if (adapter instanceof Reorderable) {
            ((Reorderable) adapter).moveItem(from, target);
        }
        // dragPosition follows the item, so the next move starts from the item's new place. For
        // example, dragging from 1 over cells 2 and then 3 reports (1, 2) and then (2, 3).
        dragPosition = target;
        if (onDragListener != null) {
            onDragListener.onDragPositionsChanged(from, target);
        }
    }

    /**
     * The drop listener usually calls stopEditMode; without one the grid stays in edit mode.
     */
    private void endDrag() {
        // The drag is cleared before onDrop runs, so a listener that calls stopEditMode or
        // startEditMode sees no drag in progress.
        dragPosition = INVALID_POSITION;
        requestParentDisallowIntercept(false);
        if (onDropListener != null) {
            onDropListener.onDrop();
        }
    }

    private void requestParentDisallowIntercept(boolean disallow) {
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(disallow);
        }
    }
}
