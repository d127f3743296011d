/*
 * Implements a left swipe on list items that reveals two buttons, edit and delete, behind the
 * item's right edge, each 200 px wide. onChildDraw paints the buttons on every frame and caps the
 * item's slide at 400 px. While the buttons are closed, it installs a touch listener on the
 * RecyclerView; on release, that listener opens the buttons if the item reached the full 400 px.
 * Once open, a chain of listeners takes over (down, then up), checks the tap against the
 * rectangles saved by the last drawButtons call, reports the adapter position through
 * SwipeListener, and closes the buttons again. The swipeActive flag is shared with
 * convertToAbsoluteDirection so that the release is not completed as a swipe.
 */
package com.server.auditor.ssh.client.adapters;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.ThemeUtils;

public class SwipeCallback extends ItemTouchHelper.Callback {

    private SwipeListener listener;
    /**
     * Whether the swiped item's buttons are held open; the release handler sets it, and it is
     * reset to GONE after the next tap.
     */
    private ButtonState buttonState = ButtonState.GONE;
    /**
     * Width in pixels of each button; the item can slide at most two widths, 400 px, to expose
     * both.
     */
    private final static float BUTTON_WIDTH = 200f;
    /**
     * Hit areas of the buttons from the last drawButtons call; both are null until something has
     * been drawn, which the tap checks guard against.
     */
    private RectF editRect = null;
    private RectF deleteRect = null;
    /**
     * Holder last drawn by onChildDraw, kept so drawPendingButtons can repaint its buttons;
     * cleared when a tap closes them.
     */
    private RecyclerView.ViewHolder pendingViewHolder = null;
    /**
     * Set on a release while the buttons are closed and consumed by convertToAbsoluteDirection,
     * which then withholds the swipe direction once.
     */
    private boolean swipeActive = false;
    /**
     * Where the last ACTION_DOWN landed; a button fires only if both this point and the lifting
     * point fall inside it.
     */
    private float downX = 0f;
    private float downY = 0f;

    public SwipeCallback(SwipeListener listener) {
        super();
        this.listener = listener;
    }

    enum ButtonState {
        GONE,
        RIGHT_VISIBLE,
    }

    /**
     * No dragging is allowed; only a leftward swipe, which slides the item to reveal the buttons
     * on its right.
     */
    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        return ItemTouchHelper.Callback.makeMovementFlags(0, ItemTouchHelper.LEFT);
    }

    /**
     * While the buttons are open, waits for the next finger down, records its position and hands
     * the following events to bindUpTouch. It returns false so the down event still reaches the
     * RecyclerView.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindDownTouch(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = event.getX();
                downY = event.getY();
                // After one click all other actions will be performed at this listener
                bindUpTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }

            return false;
        });
    }

    /**
     * Handles the tap on an open item. Move events are consumed, so the list cannot scroll or be
     * swiped again while the buttons are showing.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindUpTouch(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                //Cancel dX because no need for sliding
                SwipeCallback.super.onChildDraw(c, recyclerView, viewHolder, 0, dY, actionState, isCurrentlyActive);
                // Reset the advanced touch listener so buttons will be clickable
                recyclerView.setOnTouchListener(new NoOpTouchListener());
                setChildrenClickable(recyclerView, true);
                swipeActive = false;

                // Example with an item whose right edge is at 1080: edit spans x 680 to 880 and
                // delete spans 880 to 1080, so a tap that goes down at 700 and lifts at 900 fires
                // neither.
                if (listener != null &&
                        editRect != null && editRect.contains(event.getX(), event.getY()) && editRect.contains(downX, downY) &&
                        buttonState == ButtonState.RIGHT_VISIBLE) {
                    listener.onEdit(viewHolder.getAdapterPosition());
                }

                if (listener != null &&
                        deleteRect != null && deleteRect.contains(event.getX(), event.getY()) && deleteRect.contains(downX, downY) &&
                        buttonState == ButtonState.RIGHT_VISIBLE) {
                    listener.onDelete(viewHolder.getAdapterPosition());
                }

                // Closing happens on every lift, whether or not a button was hit.
                buttonState = ButtonState.GONE;
                pendingViewHolder = null;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                return true;
            }

            return false;
        });
    }

    /**
     * Installed while the buttons are closed. The dX it captures is the offset of the frame that
     * bound it, so a release decides from the last drawn position.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void bindOpenTouch(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        recyclerView.setOnTouchListener((v, event) -> {
            // A lift or a cancel marks a release; any other event clears the flag again.
            if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                swipeActive = true;
            } else {
                swipeActive = false;
            }

            if (swipeActive) {
                // The buttons open only if the item reached the full 400 px; a release at dX -250
                // leaves the state GONE.
                if (dX <= -2 * BUTTON_WIDTH) {
                    buttonState = ButtonState.RIGHT_VISIBLE;
                }

                // Opening swaps in the down listener and disables item clicks, so the tap lands on
                // the buttons and not on the row.
                if (buttonState != ButtonState.GONE) {
                    bindDownTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                    // If bind occurred -> block click action
                    setChildrenClickable(recyclerView, false);
                }
            }

            return false;
        });
    }

    /**
     * The buttons are painted first, so the item drawn by super ends up on top and covers them
     * except where it has slid away.
     */
    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                   RecyclerView.ViewHolder viewHolder,
                                   float dX, float dY, int actionState,
                                   boolean isCurrentlyActive) {

        drawButtons(c, viewHolder);
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Caps the slide at two button widths: a dX of -550 becomes -400.
            dX = Math.max(dX, -2 * BUTTON_WIDTH);

            if (buttonState != ButtonState.GONE) {
                // Together with the cap above, this pins an open item at exactly -400 however the
                // finger moves.
                dX = buttonState == ButtonState.RIGHT_VISIBLE ? Math.min(dX, -2 * BUTTON_WIDTH) : dX;
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            } else {
                if (dX < -2 * BUTTON_WIDTH) dX = -2 * BUTTON_WIDTH;
                // While the buttons are closed, each frame rebinds the release listener with the
                // current offset.
                bindOpenTouch(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        }

        // A closed item is drawn at its clamped offset in every action state; an open item is
        // drawn only through the swipe branch.
        if (buttonState == ButtonState.GONE) {
            if (dX < -2 * BUTTON_WIDTH) dX = -2 * BUTTON_WIDTH;
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }

        pendingViewHolder = viewHolder;
    }

    /**
     * Returns no direction once after a release, so ItemTouchHelper sees no allowed swipe at that
     * moment; later calls use the default conversion.
     */
    @Override
    public int convertToAbsoluteDirection(int swipeFlags, int viewHolder) {
        if (swipeActive) {
            swipeActive = false;
            return 0;
        }

        return super.convertToAbsoluteDirection(swipeFlags, viewHolder);
    }

    /**
     * Repaints the buttons of the last drawn holder for callers drawing outside onChildDraw; does
     * nothing once a tap has closed them.
     */
    public void drawPendingButtons(Canvas c) {
        if (pendingViewHolder != null) {
            drawButtons(c, pendingViewHolder);
        }
    }

    /**
     * A completed swipe does nothing here; actions come only from button taps.
     */
    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    /**
     * Dragging is disabled, so no move is accepted.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView,
                                       @NonNull RecyclerView.ViewHolder viewHolder,
                                       @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    /**
     * Builds two full-height rectangles at the item's right edge, edit as the inner one and delete
     * as the outer, fills them with theme colors and centers a white icon in each. Storing the
     * rectangles at the end is a side effect that the tap handler depends on.
     */
    private void drawButtons(Canvas c, RecyclerView.ViewHolder viewHolder) {
        View itemView = viewHolder.itemView;
        Paint paint = new Paint();
        RectF editButton = new RectF(itemView.getRight() - 2 * BUTTON_WIDTH, itemView.getTop(), itemView.getRight() - BUTTON_WIDTH, itemView.getBottom());
        paint.setColor(ThemeUtils.resolveThemeAttribute(itemView.getContext(), R.attr.tagEditButtonBackground));
        c.drawRoundRect(editButton, 0, 0, paint);
        Bitmap icon = toBitmap(itemView.getContext().getResources().getDrawable(R.drawable.ic_tag_edit));
        Paint iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        c.drawBitmap(icon, editButton.centerX() - icon.getWidth() / 2, editButton.centerY() - icon.getHeight() / 2, iconPaint);
        RectF deleteButton = new RectF(itemView.getRight() - BUTTON_WIDTH, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        paint.setColor(ThemeUtils.resolveThemeAttribute(itemView.getContext(), R.attr.tagDeleteButtonBackground));
        c.drawRoundRect(deleteButton, 0, 0, paint);
        icon = toBitmap(itemView.getContext().getResources().getDrawable(R.drawable.ic_tag_delete));
        iconPaint = new Paint();
        iconPaint.setColor(Color.WHITE);
        c.drawBitmap(icon, deleteButton.centerX() - icon.getWidth() / 2, deleteButton.centerY() - icon.getHeight() / 2, iconPaint);
        editRect = editButton;
        deleteRect = deleteButton;
    }

    /**
     * Only children currently attached to the RecyclerView are changed.
     */
    private void setChildrenClickable(RecyclerView recyclerView, boolean clickable) {
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setClickable(clickable);
        }
    }

    /**
     * Reuses a BitmapDrawable's own bitmap when it has one; otherwise renders the drawable into a
     * new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if(drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if(bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }


        final Bitmap bitmap;
        if(drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // Single color bitmap will be created of 1x1 pixel
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
