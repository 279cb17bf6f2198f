/*
 * Works out the space around each RecyclerView item and paints the theme's list divider into it,
 * for linear, grid and staggered grid layout managers in either orientation and direction.
 * getItemOffsets reserves a divider's width on the right and its height on the bottom of each item
 * (the top, in reverse vertical layouts), and leaves out the trailing gap for the last row in
 * horizontal layouts. onDraw then walks the visible children, paints lines inside the decorated
 * bounds that RecyclerView built from those offsets, and uses span data to skip the line at the
 * end of each row. Both callbacks share one cached LayoutInfo that is refreshed from the layout
 * manager on every call, so a change of span count or orientation takes effect on the next pass.
 */
package net.mivorio.dev260045.app795559;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;

public final class DividerItemDecoration extends RecyclerView.ItemDecoration {

	private static final int[] LISTDIVIDER_ATTRS = { android.R.attr.listDivider };

	/**
	 * Read from the theme's listDivider attribute; its intrinsic width and height set the size of
	 * every gap and line.
	 */
	private Drawable divider;
	/**
	 * Filled for each child in turn by getDecoratedBoundsWithMargins, so its contents hold only
	 * for the child being drawn.
	 */
	private final Rect bounds = new Rect();

	/* Values cached between calls */
	private LayoutInfo layoutInfo;
	/**
	 * Overwritten for each child by populateSpanInfo; the -1 start values are never read, because
	 * onDraw fills the object before using it.
	 */
	private final SpanInfo spanInfo = new SpanInfo();

	public DividerItemDecoration(Context context) {
		/* Setup drawable for list divider */
		TypedArray a = context.obtainStyledAttributes(LISTDIVIDER_ATTRS);
		divider = a.getDrawable(0);
		// The attribute array has to be recycled, and only after the drawable has been read from
		// it.
		a.recycle();
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		// While disabled is set, items get no space at all, although onDraw still paints lines.
		if (this.disabled) {
			outRect.set(0, 0, 0, 0);
			return;
		}

		RecyclerView.LayoutManager lm = parent.getLayoutManager();
		int itemPosition = parent.getChildAdapterPosition(view);
		int itemCount = state.getItemCount();

		// Built once and refreshed on later calls. A null layout manager falls through to the else
		// branch of populateLayoutInfo and throws, since getItemOffsets has no null check.
		if (this.layoutInfo == null) {
			this.layoutInfo = new LayoutInfo(parent);
		} else {
			populateLayoutInfo(parent, this.layoutInfo);
		}

		int spanCount = this.layoutInfo.spanCount;
		int orientation = this.layoutInfo.orientation;
		boolean reverseLayout = this.layoutInfo.reverseLayout;

		// In vertical layouts every item reserves both gaps, including items in the last row.
		if (orientation == OrientationHelper.VERTICAL) {
			populateSpanInfo(parent, view, this.spanInfo);
			if (reverseLayout) {
				outRect.left = 0;
				outRect.top = this.divider.getIntrinsicHeight();
				outRect.right = this.divider.getIntrinsicWidth();
				outRect.bottom = 0;
			} else {
				outRect.left = 0;
				outRect.top = 0;
				outRect.right = this.divider.getIntrinsicWidth();
				outRect.bottom = this.divider.getIntrinsicHeight();
			}
		} else {
			if (reverseLayout) {
				// In horizontal layouts the items in the last column (isInLastRow) get no gap
				// along the scroll axis. Example: 7 items and 2 spans give a last-row start of
				// (6/2)*2 = 6, so only position 6 loses its gap.
				outRect.left = isInLastRow(itemPosition, spanCount, itemCount) ? 0 : this.divider.getIntrinsicWidth();
				outRect.right = 0;
				outRect.top = 0;
				outRect.bottom = this.divider.getIntrinsicHeight();
			} else {
				outRect.left = 0;
				outRect.top = 0;
				outRect.right = isInLastRow(itemPosition, spanCount, itemCount) ? 0 : this.divider.getIntrinsicWidth();
				outRect.bottom = this.divider.getIntrinsicHeight();
			}
		}
	}

	@Override
	public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
		RecyclerView.LayoutManager lm = parent.getLayoutManager();

		// With no layout manager there is nothing to measure, so nothing is drawn.
		if (lm == null) {
			return;
		}

		if (this.layoutInfo == null) {
			this.layoutInfo = new LayoutInfo(parent);
		} else {
			populateLayoutInfo(parent, this.layoutInfo);
		}

		int spanCount = this.layoutInfo.spanCount;
		int orientation = this.layoutInfo.orientation;
		boolean reverseLayout = this.layoutInfo.reverseLayout;

		if (orientation == OrientationHelper.VERTICAL) {
			if (reverseLayout) {
				c.save();
				final int childCount = parent.getChildCount();
				final int itemCount = state.getItemCount();
				// True when every adapter item has a view on screen. Only then is the outer edge
				// line drawn for the last row.
				final boolean displayLastDivider = (childCount >= state.getItemCount());
				for (int i = 0; i < childCount; i++) {
					final View child = parent.getChildAt(i);
					int itemPosition = parent.getChildAdapterPosition(child);

					parent.getDecoratedBoundsWithMargins(child, this.bounds);
					// Adding the child's translation keeps the lines moving with items during
					// animations.
					int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
					int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
					int top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
					// In reverse layouts the horizontal line sits at the top of the decorated
					// bounds, where getItemOffsets reserved the top gap.
					int bottom = top + this.divider.getIntrinsicHeight();
					if ((displayLastDivider || !isInLastRow(itemPosition, spanCount, itemCount))) {
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}

					// A second edge line on the far side for the first spanCount positions. It is
					// drawn when all items are visible, or when drawLastLine is set.
					if ((displayLastDivider || this.drawLastLine) && isBeforeSpanLimit(itemPosition, spanCount)) {
						bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
						top = bottom - this.divider.getIntrinsicHeight();
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}

					populateSpanInfo(parent, child, this.spanInfo);
					// No vertical line after the item that fills the last span. With a linear
					// manager, 0 + 1 == 1, so lists never get vertical lines.
					if (!isAtSpanEnd(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
						top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
						bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
						// The vertical line is painted inside the right edge of the bounds, over
						// the reserved right gap.
						left = right - this.divider.getIntrinsicWidth();
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}
				}
				c.restore();
			} else {
				c.save();
				final int childCount = parent.getChildCount();
				final int itemCount = state.getItemCount();
				final boolean displayLastDivider = (childCount >= state.getItemCount());
				for (int i = 0; i < childCount; i++) {
					final View child = parent.getChildAt(i);
					int itemPosition = parent.getChildAdapterPosition(child);

					parent.getDecoratedBoundsWithMargins(child, this.bounds);
					int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
					int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
					int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
					// The horizontal line fills the bottom gap reserved by getItemOffsets.
					int top = bottom - this.divider.getIntrinsicHeight();

					if ((displayLastDivider || !isInLastRow(itemPosition, spanCount, itemCount))) {
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}

					if ((displayLastDivider || this.drawLastLine) && isBeforeSpanLimit(itemPosition, spanCount)) {
						// In forward layouts the edge line for the first positions goes at the top
						// of the bounds.
						top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
						bottom = top + this.divider.getIntrinsicHeight();
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}

					populateSpanInfo(parent, child, this.spanInfo);
					if (!isAtSpanEnd(this.spanInfo.spanIndex, this.spanInfo.spanSize, spanCount)) {
						top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
						bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
						left = right - this.divider.getIntrinsicWidth();
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}
				}
				c.restore();
			}
		} else {
			if (reverseLayout) {
				c.save();
				final int childCount = parent.getChildCount();
				final int itemCount = state.getItemCount();
				state.getItemCount();
				for (int i = 0; i < childCount; i++) {
					final View child = parent.getChildAt(i);
					parent.getDecoratedBoundsWithMargins(child, this.bounds);
					int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
					int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
					// Horizontal layouts always paint the bottom line, whatever the direction.
					int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
					int top = bottom - this.divider.getIntrinsicHeight();
					this.divider.setBounds(left, top, right, bottom);
					this.divider.draw(c);

					int itemPosition = parent.getChildAdapterPosition(child);
					if (!isInLastRow(itemPosition, spanCount, itemCount)) {
						top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
						bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
						// Reverse horizontal layouts reserve the gap on the left, so the vertical
						// line starts at the left edge.
						right = left + this.divider.getIntrinsicWidth();
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}
				}
				c.restore();
			} else {
				c.save();
				final int childCount = parent.getChildCount();
				final int itemCount = state.getItemCount();
				state.getItemCount();
				for (int i = 0; i < childCount; i++) {
					final View child = parent.getChildAt(i);
					int itemPosition = parent.getChildAdapterPosition(child);
					parent.getDecoratedBoundsWithMargins(child, this.bounds);
					int left = this.bounds.left + Math.round(ViewCompat.getTranslationX(child));
					int right = this.bounds.right + Math.round(ViewCompat.getTranslationX(child));
					int bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
					int top = bottom - this.divider.getIntrinsicHeight();
					this.divider.setBounds(left, top, right, bottom);
					this.divider.draw(c);
					// Items in the last column get no trailing vertical line, matching the zero
					// right offset.
					if (!isInLastRow(itemPosition, spanCount, itemCount)) {
						top = this.bounds.top + Math.round(ViewCompat.getTranslationY(child));
						bottom = this.bounds.bottom + Math.round(ViewCompat.getTranslationY(child));
						left = right - this.divider.getIntrinsicWidth();
						this.divider.setBounds(left, top, right, bottom);
						this.divider.draw(c);
					}
				}
				c.restore();
			}
		}
	}

	private boolean disabled;

	/**
	 * False by default. When true, the first-row items get their edge line even when not every
	 * item is on screen.
	 */
	private boolean drawLastLine;

	private static void populateSpanInfo(RecyclerView rv, View item, SpanInfo outSpanInfo) {
		final RecyclerView.LayoutManager lm = rv.getLayoutManager();
		// GridLayoutManager extends LinearLayoutManager, so this check has to come before the
		// linear one. Otherwise a grid would be treated as a single-span list.
		if (lm instanceof GridLayoutManager) {
			final GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) item.getLayoutParams();
			outSpanInfo.spanIndex = params.getSpanIndex();
			outSpanInfo.spanSize = params.getSpanSize();
		} else if (lm instanceof StaggeredGridLayoutManager) {
			final StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) lm;
			final StaggeredGridLayoutManager.LayoutParams params = (StaggeredGridLayoutManager.LayoutParams) item.getLayoutParams();
			outSpanInfo.spanIndex = params.getSpanIndex();
			// A full-span staggered item is counted as covering every span, so isAtSpanEnd holds
			// for it when its index is 0.
			outSpanInfo.spanSize = params.isFullSpan() ? sglm.getSpanCount() : 1;
		} else if (lm instanceof LinearLayoutManager) {
			outSpanInfo.spanIndex = 0;
			outSpanInfo.spanSize = 1;
		} else {
			throw new UnsupportedOperationException("Incompatible layout manager.");
		}
	}

	/**
	 * True for the first spanCount adapter positions, for example 0, 1 and 2 with 3 spans. A child
	 * with no adapter position (-1) also passes.
	 */
	private static boolean isBeforeSpanLimit(int itemPosition, int spanCount) {
		return itemPosition < spanCount;
	}

	/**
	 * Example with 3 spans: index 1 and size 2 give 3, which is the row end. Index 0 and size 1
	 * give 1, which is not.
	 */
	private static boolean isAtSpanEnd(int spanIndex, int spanSize, int spanCount) {
		return (spanIndex + spanSize) == spanCount;
	}

	private static void populateLayoutInfo(RecyclerView rv, LayoutInfo outLayoutInfo) {
		final RecyclerView.LayoutManager lm = rv.getLayoutManager();
		// The order matters for the same reason as in populateSpanInfo: grid is checked before
		// linear. A plain linear list counts as one span.
		if (lm instanceof GridLayoutManager) {
			final GridLayoutManager glm = (GridLayoutManager) lm;
			outLayoutInfo.spanCount = glm.getSpanCount();
			outLayoutInfo.orientation = glm.getOrientation();
			outLayoutInfo.reverseLayout = glm.getReverseLayout();
		} else if (lm instanceof StaggeredGridLayoutManager) {
			final StaggeredGridLayoutManager sglm = (StaggeredGridLayoutManager) lm;
			outLayoutInfo.spanCount = sglm.getSpanCount();
			outLayoutInfo.orientation = sglm.getOrientation();
			outLayoutInfo.reverseLayout = sglm.getReverseLayout();
		} else if (lm instanceof LinearLayoutManager) {
			final LinearLayoutManager llm = (LinearLayoutManager) lm;
			outLayoutInfo.spanCount = 1;
			outLayoutInfo.orientation = llm.getOrientation();
			outLayoutInfo.reverseLayout = llm.getReverseLayout();
		} else {
			throw new UnsupportedOperationException("Incompatible layout manager.");
		}
	}

	/**
	 * Finds the first position of the final row by integer division. With 9 items and 3 spans,
	 * (8/3)*3 = 6, so positions 6 to 8 qualify. With 0 items, (-1/3) truncates to 0, so every
	 * position counts as last.
	 */
	private static boolean isInLastRow(int itemPosition, int spanCount, int itemCount) {
		return (itemPosition >= (((itemCount - 1) / spanCount) * spanCount));
	}

	private static final class LayoutInfo {
		public int spanCount;
		public int orientation;
		public boolean reverseLayout;

		public LayoutInfo(RecyclerView rv) {
			populateLayoutInfo(rv, this);
		}
	}

	private static final class SpanInfo {
		public int spanIndex = -1;
		public int spanSize = -1;

		public SpanInfo() {
		}
	}

}
