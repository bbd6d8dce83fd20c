/*
 * Stand-in for GraphView 3 (com.jjoe64.graphview), which no registry serves: only the members that
 * the igem app calls. A view that draws its title and scales all series into its area.
 */
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

	/** One point of a series. */
	public static class GraphViewData {
		public final double valueX;
		public final double valueY;

		public GraphViewData(double valueX, double valueY) {
			this.valueX = valueX;
			this.valueY = valueY;
		}
	}

	private final String title;
	public final List<GraphViewSeries> series = new ArrayList<GraphViewSeries>();
	protected final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public GraphView(Context context, String title) {
		super(context);
		this.title = title;
		setMinimumHeight(400);
		setBackgroundColor(Color.WHITE);
		paint.setTextSize(28);
	}

	public void addSeries(GraphViewSeries s) {
		series.add(s);
		invalidate();
	}

	/**
	 * Draws only the title and the scaled series, whereas the GraphView library also draws axis
	 * labels and grid lines.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		paint.setColor(Color.BLACK);
		canvas.drawText(title, 10, 32, paint);
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (GraphViewSeries s : series) {
			for (GraphViewData d : s.values) {
				minX = Math.min(minX, d.valueX);
				maxX = Math.max(maxX, d.valueX);
				minY = Math.min(minY, d.valueY);
				maxY = Math.max(maxY, d.valueY);
			}
		}
		float left = 10, top = 50, width = getWidth() - 20, height = getHeight() - 60;
		for (GraphViewSeries s : series) {
			float[] xs = new float[s.values.length];
			float[] ys = new float[s.values.length];
			for (int i = 0; i < xs.length; i++) {
				// a single value or a flat series sits in the middle of the area
				xs[i] = left + (maxX > minX ? (float) ((s.values[i].valueX - minX) / (maxX - minX)) : .5f) * width;
				ys[i] = top + (maxY > minY ? (float) ((maxY - s.values[i].valueY) / (maxY - minY)) : .5f) * height;
			}
			paint.setColor(s.color);
			drawSeries(canvas, xs, ys);
		}
	}

	/** Draws one series whose points are already scaled into the view. */
	protected abstract void drawSeries(Canvas canvas, float[] xs, float[] ys);
}
