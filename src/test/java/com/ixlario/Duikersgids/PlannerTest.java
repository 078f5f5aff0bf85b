/*
 * Drives the tide planner under Robolectric. Each test builds the planner screen, either from the
 * intent that home's tide button starts or from an intent carrying a spot's name and id. It picks
 * a date with pickDate, then reads the site text, the day's tide table and the month table row by
 * row through row. The expected rows depend on the tide data the planner shows for that date, so
 * changes to that data or to the site corrections change these assertions.
 */
package com.ixlario.Duikersgids;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class PlannerTest extends AppTestSupport {

	/** Picks the date in the dialog the button opens; returns the dialog's picker. */
	static DatePicker pickDate(View button, int year, int month, int day) {
		// The latest shown dialog is taken to be the one this click opens. The month argument is
		// zero-based as in DatePicker, so 0 is January.
		button.performClick();
		DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
		d.updateDate(year, month, day);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the positive click posted, so the screen shows the
		// new date before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
		return d.getDatePicker();
	}

	/**
	 * Returns the texts of child i of the given table, where child 0 is its header row.
	 */
	static List<String> row(Activity p, int table, int i) {
		return texts(((ViewGroup) p.findViewById(table)).getChildAt(i));
	}

	@Test
	public void dayTidesWithTheSiteCorrectionsAndTheMonthTable() throws Exception {
		Activity home = Robolectric.buildActivity(SearchAndArchive.class).setup().get();
		// The planner is built from the same intent that home's tide button starts, so the extras
		// that button sends are part of the test.
		Activity p = Robolectric.buildActivity(planner.class, ShopTest.click(home, R.id.btnTides)).setup().get();
		pickDate(p.findViewById(R.id.btnDate), 2027, 0, 15);
		Spinner site = p.findViewById(R.id.spSite);
		// Position 2 of the site spinner is the Zeelandbrug, as the next assertion checks; idling
		// lets the selection redraw the tables.
		site.setSelection(2);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Zeelandbrug", site.getSelectedItem());
		assertEquals("Friday, January 15, 2027", ((TextView) p.findViewById(R.id.btnDate)).getText().toString());
		assertEquals("Duiken bij hoogwater: ja\nDuiken bij laagwater: nee\nDuik alleen rond hoogwater",
				((TextView) p.findViewById(R.id.txtSite)).getText().toString());
		// the table's 00:55 low and 07:07 high water, +25 and +30 minutes at the Zeelandbrug
		assertEquals(Arrays.asList("Tijd", "Getij", "NAP (cm)"), row(p, R.id.tblTides, 0));
		assertEquals(Arrays.asList("1:20", "Laagwater", "-90"), row(p, R.id.tblTides, 1));
		assertEquals(Arrays.asList("7:37", "Hoogwater", "110"), row(p, R.id.tblTides, 2));
		// Child 3 is not checked; the count of 5 is the header plus four tides of the day.
		assertEquals(Arrays.asList("20:02", "Hoogwater", "111"), row(p, R.id.tblTides, 4));
		assertEquals(5, ((ViewGroup) p.findViewById(R.id.tblTides)).getChildCount());
		assertEquals("Maanfase: Eerste kwartier", ((TextView) p.findViewById(R.id.txtMoon)).getText().toString());

		assertEquals("January 2027", ((TextView) p.findViewById(R.id.txtMonth)).getText().toString());
		assertEquals(Arrays.asList("Dag", "Hoogwater", "Laagwater", "Maan"), row(p, R.id.tblMonth, 0));
		// each day: its first high with its first low, its last high with its last low
		assertEquals(Arrays.asList("15", "7:37", "1:20", "Eerste kwartier"), row(p, R.id.tblMonth, 29));
		// Month rows follow the header two per day, so day d starts at row 2d - 1. Day 15 starts
		// at 29 and day 31 at 61, and its second row, 62, has three cells because the moon phase
		// appears only on a day's first row.
		assertEquals(Arrays.asList("31", "21:04", "14:46"), row(p, R.id.tblMonth, 62));
	}

	@Test
	public void theSpotsSiteIsChosenAndDatesStayWithinTheTable() throws Exception {
		// The SpotName and SpotId extras, as a spot screen would send them, preselect that site.
		// Wemeldinge's site text ends after the low-water line, with no extra advice.
		Intent fromSpot = new Intent(RuntimeEnvironment.getApplication(), planner.class)
				.putExtra("SpotName", "Wemeldinge Dijkwerkersmonument").putExtra("SpotId", 2);
		Activity p = Robolectric.buildActivity(planner.class, fromSpot).setup().get();
		assertEquals("Wemeldinge Dijkwerkersmonument", ((Spinner) p.findViewById(R.id.spSite)).getSelectedItem());
		assertEquals("Duiken bij hoogwater: ja\nDuiken bij laagwater: ja\n", ((TextView) p.findViewById(R.id.txtSite)).getText().toString());

		// Month 11 is December, so this picks 31 December 2026. The picker's limits show the
		// planner only allows 1 December 2026 through 31 December 2027.
		DatePicker picker = pickDate(p.findViewById(R.id.btnDate), 2026, 11, 31);
		SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals("2026-12-01", day.format(picker.getMinDate()));
		assertEquals("2027-12-31", day.format(picker.getMaxDate()));
		assertEquals("December 2026", ((TextView) p.findViewById(R.id.txtMonth)).getText().toString());
		// Day numbers are zero-padded, so row 1 reads 01. The 63 rows are the header plus two rows
		// for each of December's 31 days.
		assertEquals("01", row(p, R.id.tblMonth, 1).get(0));
		assertEquals("31", row(p, R.id.tblMonth, 62).get(0));
		assertEquals(63, ((ViewGroup) p.findViewById(R.id.tblMonth)).getChildCount());
	}
}
