/*
 * Stand-in for GraphView 3's series (see GraphView): the points that one line joins.
 */
package com.jjoe64.graphview;

import android.graphics.Color;

import com.jjoe64.graphview.GraphView.GraphViewData;

public class GraphViewSeries {
	public final GraphViewData[] values;
	final int color = Color.rgb(0, 119, 204);

	public GraphViewSeries(GraphViewData[] values) {
		this.values = values;
	}
}
