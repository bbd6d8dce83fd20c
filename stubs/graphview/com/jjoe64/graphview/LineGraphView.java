/*
 * Stand-in for GraphView 3's line graph (see GraphView): joins the points of each series.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;

public class LineGraphView extends GraphView {

	public LineGraphView(Context context, String title) {
		super(context, title);
	}

	@Override
	protected void drawSeries(Canvas canvas, float[] xs, float[] ys) {
		paint.setStrokeWidth(4);
		for (int i = 0; i < xs.length; i++) {
			canvas.drawCircle(xs[i], ys[i], 6, paint);
			if (i > 0) canvas.drawLine(xs[i - 1], ys[i - 1], xs[i], ys[i], paint);
		}
	}
}
