/*
 * Defines collage templates on a 320-unit square, each an anonymous NormalLayoutParams for a fixed
 * cell count. Each initParams fills widths and heights per cell and a top-left point in points,
 * using divider from the base class. Cells sit divider * 2 from the outer edge and from each
 * other, so a row of n cells loses (n + 1) * 2 * divider of space. Two-thirds splits add use % 3
 * to the larger part.
 */
package com.telsaren.ui.camera.xiange;

import android.graphics.Point;

public class NormalLayoutItem {
	/**
	 * Two side-by-side cells of equal width. Example with divider = 5: widthUse = 290, each cell
	 * is 145 wide, and x runs 10 and 165.
	 */
	public NormalLayoutParams LayoutTwo1 = new NormalLayoutParams(2) {
		@Override
		public void initParams() {
			// Three horizontal gaps but only two vertical gaps, because there is one row.
			int widthUse = 320 - divider * 3 * 2;
			int heightUse = 320 - divider * 2 * 2;
			widths[0] = widthUse / 2;
			heights[0] = heightUse;
			widths[1] = widthUse / 2;
			heights[1] = heightUse;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
		}
	};

	/**
	 * Two stacked cells of equal height, the vertical mirror of LayoutTwo1.
	 */
	public NormalLayoutParams LayoutTwo2 = new NormalLayoutParams(2) {
		@Override
		public void initParams() {
			int widthUse = 320 - divider * 2 * 2;
			int heightUse = 320 - divider * 3 * 2;
			widths[0] = widthUse;
			heights[0] = heightUse / 2;
			widths[1] = widthUse;
			heights[1] = heightUse / 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
		}
	};

	/**
	 * A wide left cell of two thirds beside a narrow right cell of one third, both full height.
	 */
	public NormalLayoutParams LayoutTwo3 = new NormalLayoutParams(2) {
		@Override
		public void initParams() {
			int userWidth = 320 - divider * 3 * 2;
			widths[0] = userWidth * 2 / 3 + userWidth % 3;
			heights[0] = 320 - divider * 2 * 2;
			widths[1] = userWidth / 3;
			heights[1] = 320 - divider * 2 * 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
		}
	};

	/**
	 * A tall top cell of two thirds above a short bottom cell of one third, both full width.
	 */
	public NormalLayoutParams LayoutTwo4 = new NormalLayoutParams(2) {
		@Override
		public void initParams() {
			int userWidth = 320 - divider * 3 * 2;
			widths[0] = 320 - divider * 2 * 2;
			heights[0] = userWidth * 2 / 3 + userWidth % 3;
			widths[1] = 320 - divider * 2 * 2;
			heights[1] = userWidth / 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
		}
	};

	/**
	 * A full-width top band above two equal cells side by side; the band's height is the same half
	 * used for the lower cells.
	 */
	public NormalLayoutParams LayoutThree1 = new NormalLayoutParams(3) {
		@Override
		public void initParams() {
			int useWidth = 320 - divider * 3 * 2;
			widths[0] = 320 - divider * 2 * 2;
			heights[0] = useWidth / 2;

			widths[1] = useWidth / 2;
			heights[1] = useWidth / 2;

			widths[2] = useWidth / 2;
			heights[2] = useWidth / 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			// Shifted right by the first lower cell's width plus one gap.
			points[2] = new Point(divider * 2 * 2 + widths[1], divider * 2 * 2 + heights[0]);
		}
	};

	/**
	 * A full-height left column beside two stacked cells on the right.
	 */
	public NormalLayoutParams LayoutThree2 = new NormalLayoutParams(3) {
		@Override
		public void initParams() {
			int useWidth = 320 - divider * 3 * 2;
			widths[0] = useWidth / 2;
			heights[0] = 320 - divider * 2 * 2;

			widths[1] = useWidth / 2;
			heights[1] = useWidth / 2;

			widths[2] = useWidth / 2;
			heights[2] = useWidth / 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2 * 2 + widths[0], divider * 2 * 2 + heights[1]);
		}
	};

	/**
	 * Three equal columns; four gaps across the width.
	 */
	public NormalLayoutParams LayoutThree3 = new NormalLayoutParams(3) {
		@Override
		public void initParams() {
			int use = 320 - divider * 4 * 2;
			widths[0] = use / 3;
			heights[0] = 320 - divider * 2 * 2;

			widths[1] = use / 3;
			heights[1] = 320 - divider * 2 * 2;

			widths[2] = use / 3;
			heights[2] = 320 - divider * 2 * 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			// Chained from points[1] rather than the origin, so each column follows the one before
			// it.
			points[2] = new Point(divider * 2 + widths[1] + points[1].x, divider * 2);

		}
	};

	/**
	 * Three equal rows, the vertical mirror of LayoutThree3.
	 */
	public NormalLayoutParams LayoutThree4 = new NormalLayoutParams(3) {
		@Override
		public void initParams() {
			int use = 320 - divider * 4 * 2;
			widths[0] = 320 - divider * 2 * 2;
			heights[0] = use / 3;

			widths[1] = 320 - divider * 2 * 2;
			heights[1] = use / 3;

			widths[2] = 320 - divider * 2 * 2;
			heights[2] = use / 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			points[2] = new Point(divider * 2, divider * 2 + heights[1] + points[1].y);

		}
	};

	/**
	 * A two-thirds left column; on the right, a one-third square on top and a taller cell below.
	 */
	public NormalLayoutParams LayoutThree5 = new NormalLayoutParams(3) {
		@Override
		public void initParams() {
			int use = 320 - divider * 3 * 2;
			widths[0] = use * 2 / 3 + use % 3;
			heights[0] = 320 - divider * 2 * 2;

			widths[1] = use / 3;
			heights[1] = use / 3;

			widths[2] = use / 3;
			heights[2] = use * 2 / 3 + use % 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2 * 2 + widths[0], divider * 2 * 2 + heights[1]);
		}
	};


	/**
	 * On the left, a large cell over a short strip, both two thirds wide; on the right, a
	 * full-height one-third column.
	 */
	public NormalLayoutParams LayoutThree6 = new NormalLayoutParams(3) {
		@Override
		public void initParams() {
			int use = 320 - divider * 3 * 2;
			widths[0] = use * 2 / 3 + use % 3;
			heights[0] = use * 2 / 3 + use % 3;

			widths[1] = use * 2 / 3 + use % 3;
			heights[1] = use / 3;

			widths[2] = use / 3;
			heights[2] = 320 - divider * 2 * 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			points[2] = new Point(divider * 2 * 2 + widths[0], divider * 2);
		}
	};

	/**
	 * A 2×2 grid of equal cells.
	 */
	public NormalLayoutParams LayoutFour1 = new NormalLayoutParams(4) {
		public void initParams() {
			int use = 320 - divider * 3 * 2;
			widths[0] = use / 2;
			heights[0] = use / 2;

			widths[1] = use / 2;
			heights[1] = use / 2;

			widths[2] = use / 2;
			heights[2] = use / 2;

			widths[3] = use / 2;
			heights[3] = use / 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			points[3] = new Point(divider * 2 * 2 + widths[2], divider * 2 * 2 + heights[1]);
		}
	};

	/**
	 * A full-width band of two thirds on top, with three equal cells beneath it; the width has
	 * four gaps.
	 */
	public NormalLayoutParams LayoutFour2 = new NormalLayoutParams(4) {
		public void initParams() {
			int heightUse = 320 - divider * 3 * 2;
			int widthUse = 320 - divider * 4 * 2;
			widths[0] = 320 - divider * 2 * 2;
			heights[0] = heightUse * 2 / 3 + heightUse % 3;

			widths[1] = widthUse / 3;
			heights[1] = heightUse / 3;

			widths[2] = widthUse / 3;
			heights[2] = heightUse / 3;

			widths[3] = widthUse / 3;
			heights[3] = heightUse / 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			points[2] = new Point(divider * 2 * 2 + widths[1], divider * 2 * 2 + heights[0]);
			points[3] = new Point(divider * 2 + widths[2] + points[2].x, divider * 2 * 2 + heights[0]);
		}
	};

	/**
	 * Two rows split one third / two thirds: the top row is short and the bottom row is tall, each
	 * with a narrow then a wide cell.
	 */
	public NormalLayoutParams LayoutFour3 = new NormalLayoutParams(4) {
		public void initParams() {
			int heightUse = 320 - divider * 3 * 2;
			int widthUse = 320 - divider * 3 * 2;
			widths[0] = widthUse / 3;
			heights[0] = heightUse / 3;

			widths[1] = widthUse * 2 / 3 + widthUse % 3;
			heights[1] = heightUse / 3;

			widths[2] = widthUse / 3;
			// Uses widthUse % 3 for heights; it matches heightUse here because both are computed
			// the same way.
			heights[2] = heightUse * 2 / 3 + widthUse % 3;

			widths[3] = widthUse * 2 / 3 + widthUse % 3;
			heights[3] = heightUse * 2 / 3 + widthUse % 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			points[3] = new Point(divider * 2 * 2 + widths[2], divider * 2 * 2 + heights[1]);

		}
	};

	/**
	 * On the left, a wide short cell over a large one; on the right, a tall narrow cell over a
	 * small one.
	 */
	public NormalLayoutParams LayoutFour4 = new NormalLayoutParams(4) {
		public void initParams() {
			int heightUse = 320 - divider * 3 * 2;
			int widthUse = 320 - divider * 3 * 2;
			widths[0] = widthUse * 2 / 3 + widthUse % 3;
			heights[0] = heightUse / 3;

			widths[1] = widthUse / 3;
			heights[1] = heightUse * 2 / 3 + widthUse % 3;

			widths[2] = widthUse * 2 / 3 + widthUse % 3;
			heights[2] = heightUse * 2 / 3 + widthUse % 3;

			widths[3] = widthUse / 3;
			heights[3] = heightUse / 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2, divider * 2 * 2 + heights[0]);

			// Positioned below cell 1 on the right, using cell 1's two-thirds height.
			points[3] = new Point(divider * 2 * 2 + widths[2], divider * 2 * 2 + heights[1]);

		}
	};

	/**
	 * Three equal columns across the top half, with one full-width cell below.
	 */
	public NormalLayoutParams LayoutFour5 = new NormalLayoutParams(4) {
		public void initParams() {
			int widthUse = 320 - divider * 4 * 2;
			int heightUse = 320 - divider * 3 * 2;
			widths[0] = widthUse / 3;
			heights[0] = heightUse / 2;

			widths[1] = widthUse / 3;
			heights[1] = heightUse / 2;

			widths[2] = widthUse / 3;
			heights[2] = heightUse / 2;

			widths[3] = 320 - divider * 2 * 2;
			heights[3] = heightUse / 2;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2 + widths[1] + points[1].x, divider * 2);
			points[3] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
		}
	};


	/**
	 * A full-height two-thirds left column, with three equal stacked cells on the right.
	 */
	public NormalLayoutParams LayoutFour6 = new NormalLayoutParams(4) {
		@Override
		public void initParams() {
			int widthUse = 320 - divider * 3 * 2;
			int heightUse = 320 - divider * 4 * 2;
			widths[0] = widthUse * 2 / 3 + widthUse % 3;
			heights[0] = 320 - divider * 2 * 2;

			widths[1] = widthUse / 3;
			heights[1] = heightUse / 3;

			widths[2] = widthUse / 3;
			heights[2] = heightUse / 3;

			widths[3] = widthUse / 3;
			heights[3] = heightUse / 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2 * 2 + widths[0], divider * 2 * 2 + heights[1]);

			// Chained from points[2].y, so each right-hand cell follows the one above it.
			points[3] = new Point(divider * 2 * 2 + widths[0], divider * 2 + heights[2] + points[2].y);
		}
	};

	/**
	 * The top row has a wide cell then a small one; the bottom row has a tall narrow cell then a
	 * large one.
	 */
	public NormalLayoutParams LayoutFour7 = new NormalLayoutParams(4) {
		@Override
		public void initParams() {
			int widthUse = 320 - divider * 3 * 2;
			int heightUse = 320 - divider * 3 * 2;
			widths[0] = widthUse * 2 / 3 + widthUse % 3;
			heights[0] = heightUse / 3;

			widths[1] = widthUse / 3;
			heights[1] = heightUse / 3;

			widths[2] = widthUse / 3;
			heights[2] = heightUse * 2 / 3 + heightUse % 3;

			widths[3] = widthUse * 2 / 3 + widthUse % 3;
			heights[3] = heightUse * 2 / 3 + heightUse % 3;

			points[0] = new Point(divider * 2, divider * 2);
			points[1] = new Point(divider * 2 * 2 + widths[0], divider * 2);
			points[2] = new Point(divider * 2, divider * 2 * 2 + heights[0]);
			points[3] = new Point(divider * 2 * 2 + widths[2], divider * 2 * 2 + heights[1]);

		}
	};
}
