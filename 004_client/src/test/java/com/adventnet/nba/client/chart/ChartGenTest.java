/*
 * Checks that the chart generator builds pie, time-line and bar charts whose series take their
 * colours from its palettes in order. For an empty dataset, or one with too many entries, it is
 * expected to return null rather than a chart.
 */
package com.adventnet.nba.client.chart;

import static org.junit.Assert.*;

import java.awt.Color;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.time.Minute;
import org.jfree.data.time.TimeTableXYDataset;
import org.junit.Test;

public class ChartGenTest {

	/**
	 * Palette entries are RGB triples, turned into a Color so they can be compared with the paint
	 * of the plot.
	 */
	private static Color colour(int[] rgb){
		return new Color(rgb[0], rgb[1], rgb[2]);
	}

	@Test
	public void pieChartHoldsTheSlicesInThePaletteColours(){
		ChartGen gen = new ChartGen();
		DefaultPieDataset ds = new DefaultPieDataset();
		ds.setValue("tcp", 5);
		ds.setValue("udp", 3);
		PiePlot plot = (PiePlot) gen.getPieChart(ds).getPlot();
		assertEquals(2, plot.getDataset().getItemCount());
		assertEquals(colour(gen.getPieColours()[1]), plot.getSectionPaint(1));
		// An empty dataset gives no chart; after twelve more keys are added, the fourteen slices
		// also give null.
		assertNull(gen.getPieChart(new DefaultPieDataset()));
		for(int i = 0; i < 12; i++) ds.setValue("k" + i, i + 1);
		assertNull(gen.getPieChart(ds));
	}

	@Test
	public void lineChartSpansTheAskedTimesInTheLinePalette(){
		ChartGen gen = new ChartGen();
		TimeTableXYDataset ds = new TimeTableXYDataset();
		long from = 1700000000000L;
		ds.add(new Minute(new java.util.Date(from)), 4, "events");
		ds.add(new Minute(new java.util.Date(from + 60000)), 7, "alerts");
		JFreeChart chart = gen.getLineChart(ds, from, from + 3600000L, "UTC");
		XYPlot plot = (XYPlot) chart.getPlot();
		assertEquals(2, plot.getDataset().getSeriesCount());
		assertEquals(colour(gen.getLineColours()[1]), plot.getRenderer().getSeriesPaint(1));
		// The domain axis starts at the asked start time in milliseconds.
		assertEquals(from, plot.getDomainAxis().getRange().getLowerBound(), 0.0);
		// This call uses the form without a zone, and empty data gives null.
		assertNull(gen.getLineChart(new TimeTableXYDataset(), from, from + 1000));
	}

	@Test
	public void barChartHoldsTheRowsInTheBarPalette(){
		ChartGen gen = new ChartGen();
		DefaultCategoryDataset ds = new DefaultCategoryDataset();
		ds.addValue(3, "critical", "today");
		ds.addValue(9, "warning", "today");
		CategoryPlot plot = (CategoryPlot) gen.getBarChart(ds).getPlot();
		assertEquals(2, plot.getDataset().getRowCount());
		assertEquals(colour(gen.getBarColours()[0]), plot.getRenderer().getSeriesPaint(0));
		// Twelve more rows make fourteen, which is expected to give null, as with the pie chart.
		for(int i = 0; i < 12; i++) ds.addValue(i, "row" + i, "today");
		assertNull(gen.getBarChart(ds));
	}
}
