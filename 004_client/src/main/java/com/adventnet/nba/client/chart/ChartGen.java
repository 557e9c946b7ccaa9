/*
 * Builds JFreeChart charts for a dashboard: a flat 3D pie from a pie dataset, a time-series line
 * chart over a fixed time window, and a bar chart from a category dataset. Each builder returns
 * null for a null or empty dataset or one with more than 11 slices, series or rows. It then
 * colours entry i from row i of the matching RGB palette. Pie and bar keys feed both click URLs
 * and tooltips, where text after a "toolTip" marker becomes the visible tip.
 */
package com.adventnet.nba.client.chart;

import com.adventnet.nba.meta.I18NCatalog;

import java.awt.Color;
import java.awt.Font;
import java.awt.Insets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.DateTickUnit;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.CategoryToolTipGenerator;
import org.jfree.chart.labels.PieToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.urls.PieURLGenerator;
import org.jfree.chart.urls.StandardCategoryURLGenerator;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.data.time.TimeTableXYDataset;
import org.jfree.util.Rotation;

public class ChartGen {
	/**
	 * Eleven RGB triples, one per pie slice index; the builders' 11-entry cap keeps every slice
	 * index inside this table.
	 */
	private int piecols[][] = new int[][]{{163,215,112},{197,255,128},{255,255,163},{247,213,144},
			{251,156,178},{253,176,236},{208,129,248},{169,128,243},{135,182,239},{163,235,255},{123,185,142}};

	private int linecols[][] = new int[][] {{0,0,255},{0,255,0},{255,0,0},{255,255,0},{255,0,204},
			{0,51,51},{102,0,102},{0,102,255},{102,51,0},{255,153,0},{255,153,135}};

	private int barcols[][] = new int[][]{{163,215,112},{197,255,128},{255,255,163},{247,213,144},
			{251,156,178},{253,176,236},{208,129,248},{169,128,243},{135,182,239},{163,235,255},{123,185,142}};

	/**
	 * Returns the live array, so changes made by the caller to its rows recolour later charts.
	 */
	public int[][] getPieColours(){
		return piecols;
	}

	/**
	 * Ignores the whole call when the array is null, has fewer than 11 rows, or any row is null or
	 * shorter than three, leaving the old palette in place; otherwise it keeps the given array
	 * itself.
	 */
	public void setPieColours(int[][] cols){
		if(cols == null || cols.length < 11) return;
		for(int i=0;i<cols.length;i++){
			if( cols[i] == null || cols[i].length <3 ) return;
		}
		piecols = cols;
	}

	public int[][] getLineColours(){
		return linecols;
	}

	public void setLineColours(int[][] cols){
		if(cols == null || cols.length < 11) return;
		for(int i=0;i<cols.length;i++){
			if( cols[i] == null || cols[i].length <3 ) return;
		}
		linecols = cols;
	}

	public int[][] getBarColours(){
		return barcols;
	}

	public void setBarColours(int[][] cols){
		if(cols == null || cols.length < 11) return;
		for(int i=0;i<cols.length;i++){
			if( cols[i] == null || cols[i].length <3 ) return;
		}
		barcols = cols;
	}

	public JFreeChart getPieChart(DefaultPieDataset dataset){
		// The upper bound of 11 matches the minimum palette size the setters enforce, so
		// piecols[i] below cannot run out of rows.
		if(dataset == null || dataset.getItemCount() == 0 || dataset.getItemCount() > 11) return null;
		PiePlot3D plot = new PiePlot3D(dataset);
		plot.setDirection(Rotation.CLOCKWISE);
		plot.setDepthFactor(0.01);
		plot.setOutlinePaint(null);
		// A null label generator turns off slice labels; names appear only through tooltips.
		plot.setLabelGenerator(null);
		plot.setInteriorGap(0.0);
		plot.setNoDataMessage(I18NCatalog.getInstance().getString("Dashboard.Message.No_data_to_display"));
		plot.setURLGenerator(getPieUrl());
		plot.setToolTipGenerator(getPieToolTip());
		for(int i=0;i<dataset.getItemCount();i++){
			plot.setSectionPaint(i, new Color(piecols[i][0],piecols[i][1],piecols[i][2]));
		}
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBackgroundPaint( Color.white );
		return chart;
	}

	private PieURLGenerator getPieUrl(){
		PieURLGenerator urlGen = new PieURLGenerator(){
			public String generateURL(PieDataset dataset,Comparable key,int category){
				// The eleventh slice (index 10) gets no URL and is not clickable; every other
				// slice links to its key's text.
				return dataset.getIndex(key) == 10 ? null :(String)key.toString();
			}
		};
		return urlGen;
	}

	private PieToolTipGenerator getPieToolTip(){
		PieToolTipGenerator toolTip = new PieToolTipGenerator(){
			public String generateToolTip(PieDataset dataset,Comparable key){
				// For a key such as "cpu toolTip 42%", indexOf gives 4 and the tip starts at 12,
				// showing "42%".
				int index = key.toString().indexOf("toolTip");
				// show the part of the key after the "toolTip" marker and its separator
				return (index == -1) ? key.toString() : key.toString().substring(index+8);
			}
		};
		return toolTip;
	}

	/**
	 * Uses the JVM's default zone ID so axis labels follow the local clock.
	 */
	public JFreeChart getLineChart(TimeTableXYDataset dataset,long ftime,long ttime){
		String timeZone = TimeZone.getDefault().getID();
		return getLineChart(dataset, ftime, ttime, timeZone);
	}

	public JFreeChart getLineChart(TimeTableXYDataset dataset,long ftime,long ttime,String timeZone){
		// Rejects more than 11 series because linecols is indexed by series number.
		if(dataset == null || dataset.getItemCount() == 0 || dataset.getSeriesCount() > 11) return null;
		DateAxis xAxis = new DateAxis(I18NCatalog.getInstance().getString("Dashboard.Time"));
		NumberAxis yAxis = new NumberAxis(I18NCatalog.getInstance().getString("Dashboard.Counts"));
		yAxis.setAutoRangeIncludesZero(true);
		yAxis.setLabelAngle(50.25);
		StandardXYItemRenderer renderer  = new StandardXYItemRenderer();
		for(int i=0;i<dataset.getSeriesCount();i++){
			renderer.setSeriesPaint(i,new Color(linecols[i][0],linecols[i][1],linecols[i][2]));
		}
		// Both the label format and the tick spacing are chosen from the same window length, so
		// they always agree on showing times or dates.
		SimpleDateFormat sdformat = getAppropriateFormat(ttime-ftime);
		sdformat.setTimeZone(TimeZone.getTimeZone(timeZone));
		xAxis.setDateFormatOverride(sdformat);
		XYPlot plot = new XYPlot(dataset, xAxis, yAxis, renderer);
		DateAxis dateAxis = (DateAxis) plot.getDomainAxis();
		// The axis is pinned to the requested window rather than the data's extent, so gaps at
		// either end stay visible.
		dateAxis.setRange(new Date(ftime),new Date(ttime));
		dateAxis.setTickUnit(getTickUnit(ttime-ftime));
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
		plot.setInsets(new Insets(1,50,1,1));
		plot.setFixedRangeAxisSpace(new AxisSpace());
		Font f = new Font("",Font.BOLD,10);
		JFreeChart chart = new JFreeChart("", f, plot, false);
		chart.setBackgroundPaint(new Color(255,255,255));
		return chart;
	}

	private DateTickUnit getTickUnit(long interval){
		// Thresholds are in milliseconds; a 3-hour window (10,800,000) falls at the 6-hour step
		// and gets 30-minute ticks. A reversed window (ttime before ftime) is negative and lands
		// here with 5-minute ticks.
		if(interval <= 3600*1000){
			return new DateTickUnit(DateTickUnit.MINUTE,5,new SimpleDateFormat("HH:mm"));
		}else if(interval <= 2*3600*1000){
			return new DateTickUnit(DateTickUnit.MINUTE,10,new SimpleDateFormat("HH:mm"));
		}else if(interval <= 6*3600*1000){
			return new DateTickUnit(DateTickUnit.MINUTE,30,new SimpleDateFormat("HH:mm"));
		}else if(interval <= 12*3600*1000){
			return new DateTickUnit(DateTickUnit.HOUR,1,new SimpleDateFormat("HH:mm"));
		}else if(interval <= 24*3600*1000){
			return new DateTickUnit(DateTickUnit.HOUR,2,new SimpleDateFormat("HH:mm"));
		}else if(interval <= 2*24*3600*1000){
			return new DateTickUnit(DateTickUnit.HOUR,4,new SimpleDateFormat("HH:mm"));
		}else if(interval <= 7*24*3600*1000){
			return new DateTickUnit(DateTickUnit.DAY,1,new SimpleDateFormat("dd-MMM"));			
		}else if(interval <= 30L*24*3600*1000){
			return new DateTickUnit(DateTickUnit.DAY,3,new SimpleDateFormat("dd-MMM"));								
		}else if(interval <= 90L*24*3600*1000){
			return new DateTickUnit(DateTickUnit.DAY,7,new SimpleDateFormat("dd-MMM"));
		}else{
			return new DateTickUnit(DateTickUnit.DAY,15,new SimpleDateFormat("dd-MMM"));	
		}
	}

	/**
	 * Windows of two days or less print hours and minutes; longer ones print day and month,
	 * matching the steps in getTickUnit.
	 */
	private SimpleDateFormat getAppropriateFormat(long interval){
		if(interval <= 3600*1000){
			return new SimpleDateFormat("HH:mm");
		}else if(interval <= 2*3600*1000){
			return new SimpleDateFormat("HH:mm");
		}else if(interval <= 6*3600*1000){
			return new SimpleDateFormat("HH:mm");
		}else if(interval <= 12*3600*1000){
			return new SimpleDateFormat("HH:mm");
		}else if(interval <= 24*3600*1000){
			return new SimpleDateFormat("HH:mm");
		}else if(interval <= 2*24*3600*1000){
			return new SimpleDateFormat("HH:mm");
		}else if(interval <= 7*24*3600*1000){
			return new SimpleDateFormat("dd-MMM");			
		}else if(interval <= 30L*24*3600*1000){
			return new SimpleDateFormat("dd-MMM");								
		}else if(interval <= 90L*24*3600*1000){
			return new SimpleDateFormat("dd-MMM");
		}else{
			return new SimpleDateFormat("dd-MMM");	
		}
	}

	public JFreeChart getBarChart(DefaultCategoryDataset dataset){
		// Rows are series here, so the cap of 11 bounds the index into barcols.
		if(dataset == null || dataset.getRowCount() == 0 || dataset.getRowCount() > 11) return null;
		BarRenderer renderer = new BarRenderer();
		for(int i=0;i<dataset.getRowCount();i++){
			renderer.setSeriesPaint(i,new Color(barcols[i][0],barcols[i][1],barcols[i][2]));
		}
		// JFreeChart reads this width as a fraction of the available space, so no bar exceeds a
		// tenth of the plot width.
		renderer.setMaxBarWidth(0.10);
		renderer.setToolTipGenerator(getBarToolTip());
		renderer.setItemURLGenerator(getBarUrl());

		CategoryPlot plot = new CategoryPlot(dataset,new CategoryAxis(""),new NumberAxis(),renderer);
		plot.setInsets(new Insets(2,0,1,1));
		plot.setDomainGridlinesVisible(false);
		plot.setRangeGridlinesVisible(false);
		JFreeChart chart = new JFreeChart("", JFreeChart.DEFAULT_TITLE_FONT, plot, false);
		chart.setBackgroundPaint( Color.white );
		return chart;
	}

	/* The URL of a bar is its row key. */
	private StandardCategoryURLGenerator getBarUrl(){
		// The row key is cast to String, so a dataset whose row keys are other types fails here
		// with a ClassCastException.
		StandardCategoryURLGenerator urlGen = new StandardCategoryURLGenerator(){
			public String generateURL(CategoryDataset dataset,int series,int category){
				return (String)dataset.getRowKey(series);
			}
		};
		return urlGen;
	}

	private CategoryToolTipGenerator getBarToolTip(){
		CategoryToolTipGenerator toolTip = new CategoryToolTipGenerator(){
			public String generateToolTip(CategoryDataset dataset,int series,int category){
				// The tip is keyed by row only, so every bar in a series shows the same text
				// whatever its category.
				String key = (String)dataset.getRowKey(series);
				int index = key.toString().indexOf("toolTip");
				return (index == -1) ? key.toString() : key.toString().substring(index+8);
			}
		};
		return toolTip;
	}

}
