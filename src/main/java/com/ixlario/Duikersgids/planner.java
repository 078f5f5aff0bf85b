/*
 * Tide planner screen backed by PlannerDatabaseAdapter, which is opened in onCreate and closed in
 * onDestroy. onCreate fills the site spinner and preselects the site named by the intent. It then
 * clamps today to the table's date range and wires the date picker and spinner to showTides.
 * showTides reads the site's high- and low-tide corrections into fields, then rebuilds two tables:
 * that day's tides and the month's table. Both tables pass each time through shift, which depends
 * on those fields being set first.
 */
package com.ixlario.Duikersgids;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import android.app.DatePickerDialog;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

/*
 * Tide planner: the tides of a chosen day at a chosen site, shifted by the site's corrections,
 * and the month's tide table, read from the planner database.
 */
public class planner extends DuikersgidsActivity
{
	private PlannerDatabaseAdapter db;
	private Spinner spSite;
	private Button btnDate;
	private Calendar date = Calendar.getInstance();
	private Calendar minDate = Calendar.getInstance();
	private Calendar maxDate = Calendar.getInstance();
	/**
	 * HTCorr and LTCorr are set by showTides and read by shift, in minutes added to high- and
	 * low-tide times.
	 */
	private int HTCorr, LTCorr;
	/**
	 * The database stores dates as text in this form, so it is used both to parse the limits and
	 * to format query keys.
	 */
	private SimpleDateFormat dbFormat = new SimpleDateFormat("yyyy-MM-dd");

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.planner);

		db = new PlannerDatabaseAdapter(this);
		db.open();

		// the sites; the spot the planner was opened for is selected when it is one of them
		String spotName = getIntent().getStringExtra("SpotName");
		ArrayList<String> names = new ArrayList<String>();
		// Without a matching name, or with no "SpotName" extra, the first site stays selected; if
		// names repeat, the last match wins.
		int selected = 0;
		Cursor cur = db.GetSiteNames();
		while (cur.moveToNext()) {
			if (cur.getString(0).equalsIgnoreCase(spotName))
				selected = names.size();
			names.add(cur.getString(0));
		}
		cur.close();

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinner_item, names);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spSite = (Spinner) findViewById(R.id.spSite);
		spSite.setAdapter(adapter);
		spSite.setSelection(selected);

		// today, kept within the dates the table holds
		cur = db.GetDateLimits();
		// The first row gives the earliest date in column 0 and the latest in column 1; if either
		// fails to parse, that bound stays at the current time.
		cur.moveToFirst();
		try {
			minDate.setTime(dbFormat.parse(cur.getString(0)));
			maxDate.setTime(dbFormat.parse(cur.getString(1)));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		cur.close();
		// The limits are at midnight while date holds the current time, so on the table's last day
		// date is after maxDate and becomes that midnight, which is the same day.
		if (date.before(minDate))
			date = (Calendar) minDate.clone();
		if (date.after(maxDate))
			date = (Calendar) maxDate.clone();

		btnDate = (Button) findViewById(R.id.btnDate);
		btnDate.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dd = new DatePickerDialog(planner.this, new DatePickerDialog.OnDateSetListener() {
					@Override
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
						// The picker's month is zero-based like Calendar's, so it is stored
						// unchanged.
						date.set(year, monthOfYear, dayOfMonth);
						showTides();
					}
				}, date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
				// The picker is bounded to the same range as the clamp in onCreate, so only dates
				// with table rows can be chosen.
				dd.getDatePicker().setMinDate(minDate.getTimeInMillis());
				dd.getDatePicker().setMaxDate(maxDate.getTimeInMillis());
				dd.show();
			}
		});

		spSite.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				showTides();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		showTides();
	}

	/**
	 * Runs on start, on each date pick and on each site selection; it clears both tables first so
	 * repeated calls do not stack rows.
	 */
	private void showTides()
	{
		btnDate.setText(DateFormat.getDateInstance(DateFormat.FULL).format(date.getTime()));
		String[] lblTides = getResources().getStringArray(R.array.lblTides);

		// the site's corrections in minutes and when diving is allowed
		Cursor cur = db.GetSiteDetails((String) spSite.getSelectedItem());
		// The columns are the site row's fields: 1 and 2 are the corrections, 3 and 4 are flags
		// shown as yes or no, and 5 is free text.
		cur.moveToFirst();
		HTCorr = cur.getInt(1);
		LTCorr = cur.getInt(2);
		((TextView) findViewById(R.id.txtSite)).setText(
				getString(R.string.planner_dive_high, getString(cur.getInt(3) == 1 ? R.string.planner_yes : R.string.planner_no)) + "\n"
				+ getString(R.string.planner_dive_low, getString(cur.getInt(4) == 1 ? R.string.planner_yes : R.string.planner_no)) + "\n"
				+ cur.getString(5));
		cur.close();

		// that day's tides
		TableLayout tbl = (TableLayout) findViewById(R.id.tblTides);
		tbl.removeAllViews();
		addRow(tbl, getString(R.string.lblTime), getString(R.string.lblTide), getString(R.string.lblNAP));
		String moon = "";
		cur = db.GetDateInfo(dbFormat.format(date.getTime()));
		while (cur.moveToNext()) {
			// Column 2 is the tide type and picks both the label and the correction, with 1 as
			// high; the moon text kept is the one from the last row of the day.
			addRow(tbl, shift(cur.getString(1), cur.getInt(2) == 1), lblTides[cur.getInt(2)], cur.getString(3));
			moon = cur.getString(4);
		}
		cur.close();
		((TextView) findViewById(R.id.txtMoon)).setText(moon.length() > 0 ? getString(R.string.planner_moon, moon) : "");

		// the month's table
		((TextView) findViewById(R.id.txtMonth)).setText(new SimpleDateFormat("MMMM yyyy").format(date.getTime()));
		tbl = (TableLayout) findViewById(R.id.tblMonth);
		tbl.removeAllViews();
		addRow(tbl, getString(R.string.planner_day), lblTides[1], lblTides[0], getString(R.string.planner_moon_col));
		// Calendar months start at 0, so October is queried as month 10.
		cur = db.GetDiveTable(date.get(Calendar.YEAR), date.get(Calendar.MONTH) + 1);
		// Column 0 is a "yyyy-MM-dd" date, and substring(8) keeps the day, so "2025-10-03" shows
		// as "03".
		while (cur.moveToNext())
			addRow(tbl, cur.getString(0).substring(8), shift(cur.getString(1), true), shift(cur.getString(2), false), cur.getString(3));
		cur.close();
	}

	// shifts a tide time by the site's correction in minutes, as SpotActivity's tide widget does
	private String shift(String time, boolean high)
	{
		try {
			Date divetime = new SimpleDateFormat("HH:mm").parse(time);
			// For example "13:05" with a correction of 30 gives "13:35", and with -90 gives
			// "11:35"; only the time of day is kept, so "23:50" plus 20 shows as "0:10".
			divetime = new Date(divetime.getTime() + ((high ? HTCorr : LTCorr) * 1000 * 60));
			// "H:mm" drops the leading zero, so "08:10" with no correction shows as "8:10"; text
			// that fails to parse is returned unchanged.
			return new SimpleDateFormat("H:mm").format(divetime);
		} catch (ParseException e) {
			return time;
		}
	}

	private void addRow(TableLayout tbl, String... cells)
	{
		TableRow row = new TableRow(this);
		for (String cell : cells) {
			TextView tv = new TextView(this);
			tv.setText(cell);
			row.addView(tv);
		}
		tbl.addView(row);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Closes the connection opened in onCreate.
		db.close();
	}
}
