/*
 * Keeps dive sites and tide times in a local SQLite database that is built from two
 * semicolon-separated asset files the first time it is opened. Callers construct the adapter, call
 * open() before any query, and call close() when done. Each query returns a raw Cursor that the
 * caller must close. The nested helper creates and fills both tables, and on a version change it
 * drops and rebuilds them from the assets.
 */
package com.ixlario.Duikersgids;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class PlannerDatabaseAdapter 
{

	/**
	 * Raising this number makes onUpgrade discard both tables and reload them from the assets.
	 */
	private static final int DATABASE_VERSION = 43;
	private static String DATABASE_NAME = "plannerdata";
	private final Context myContext;
	private PlannerDatabaseHelper mDbHelper;
	/**
	 * Stays null until open() runs, so any query called before it throws a NullPointerException.
	 */
	private SQLiteDatabase myDataBase = null;

	
	public PlannerDatabaseAdapter(Context ctx)
	{
		this.myContext = ctx;
	}

	public PlannerDatabaseAdapter open() throws SQLException
	{
		this.mDbHelper = new PlannerDatabaseHelper(myContext);
		this.myDataBase = mDbHelper.getWritableDatabase();

		return this;
	}


	public void close() 
	{
		mDbHelper.close();
	}



	public Cursor GetSiteNames()
	{
		String qry = "SELECT name FROM sites ORDER BY name";
		Cursor cur = myDataBase.rawQuery(qry, null);
		return cur;
	}

	public Cursor GetSiteDetails(String siteName)
	{
		// COLLATE NOCASE lets a site name match regardless of letter case.
		String qry = "SELECT name, HighTideCorrection, LowTideCorrection, DiveAtHighTide, DiveAtLowTide, ExtraInfo FROM sites WHERE name = ? COLLATE NOCASE";
		Cursor cur = myDataBase.rawQuery(qry, new String[] { String.valueOf(siteName) });
		return cur;
	}

	public Cursor GetDateInfo(String diveDate)
	{
		// time() normalises each value to HH:MM:SS, so rows sort by clock time.
		String qry = "SELECT diveDate, diveTime, isHighTide, CmTovNAP, MoonPhase FROM dates WHERE diveDate = ? ORDER BY time(diveTime)";
		Cursor cur = myDataBase.rawQuery(qry, new String[] { String.valueOf(diveDate) });
		return cur;
	}

	public Cursor GetDateLimits()
	{
		// Dates are compared as text, so the result is chronological only for a sortable format
		// such as YYYY-MM-DD, which the strftime filters in GetDiveTable also assume.
		String qry = "SELECT min(diveDate) As [min], max(diveDate) as [max] from dates";
		Cursor cur = myDataBase.rawQuery(qry, null);
		return cur;
	}
	
	/**
	 * The first SELECT pairs each day's earliest high tide with its earliest low tide, and the
	 * second pairs the latest ones. UNION drops the duplicate row on days with only one tide of
	 * each kind. A month of 0 skips the year and month filters entirely.
	 */
	public Cursor GetDiveTable(Integer year, Integer month)
	{ // build dive table for input year - month		
		String qry = "";
		String h = "h";
		String l = "l";
		String sYear = year.toString();
		String sMonth = "00" + month.toString();
		// Left-pads the month to two digits: 3 gives "003".substring(1) = "03", and 11 gives
		// "0011".substring(2) = "11".
		sMonth = sMonth.substring(month.toString().length());	

		// Alias h stands for the high-tide row and alias l for the low-tide row of the same date.
		qry =  "SELECT " + h + ".diveDate As [diveDate], "
				+ h + ".diveTime As [high], "
				+ l + ".diveTime As [low], "
				+ h + ".MoonPhase As [MoonPhase]"
				+ "FROM dates " + h + " "
				+ "JOIN dates " + l + " "
				+ "ON " + l + ".diveDate = " + h + ".diveDate "
				+ "WHERE " + h + ".isHighTide = 1 "
				+ "AND " + l + ".isHighTide = 0 "
				+ "AND " + h + ".diveTime = (SELECT MIN(diveTime) "
				+ "				FROM dates "
				+ "				WHERE diveDate = " + h + ".diveDate "
				+ "				AND isHighTide = 1) "
				+"AND " + l + ".diveTime = (SELECT MIN(diveTime)  "
				+"				FROM dates "
				+"				WHERE diveDate = " + h + ".diveDate "
				+"				AND isHighTide = 0) "

				+Iif(month == 0, "", "AND strftime('%Y', " + h + ".diveDate) = '" + sYear + "' ")
				+Iif(month == 0, "", "AND strftime('%m', " + h + ".diveDate) = '" + sMonth + "' ")

				+ "UNION "

				+"SELECT " + h + ".diveDate As [diveDate], "
				+ h + ".diveTime As [high], "
				+ l + ".diveTime As [low], "
				+ h + ".MoonPhase As [MoonPhase]"
				+"FROM dates " + h + " "
				+"JOIN dates " + l + " "
				+"ON " + l + ".diveDate = " + h + ".diveDate "
				+"WHERE " + h + ".isHighTide = 1 "
				+"AND " + l + ".isHighTide = 0 "
				+"AND " + h + ".diveTime = (SELECT MAX(diveTime) "
				+"				FROM dates "
				+"				WHERE diveDate = " + h + ".diveDate "
				+"				AND isHighTide = 1) "
				+"AND " + l + ".diveTime = (SELECT MAX(diveTime) "
				+"				FROM dates "
				+"				WHERE diveDate = " + h + ".diveDate "
				+"				AND isHighTide = 0) "

				+Iif(month == 0, "", "AND strftime('%Y', " + h + ".diveDate) = '" + sYear + "' ")
				+Iif(month == 0, "", "AND strftime('%m', " + h + ".diveDate) = '" + sMonth + "' ")

				+"ORDER BY " + h + ".diveDate, " + h + ".diveTime ";


		Cursor cur = myDataBase.rawQuery(qry, null);		
		return cur;
	}

	/**
	 * Picks one of two strings. Because evalExpr is unboxed, a null condition throws a
	 * NullPointerException.
	 */
	public String Iif(Boolean evalExpr, String valueIfTrue, String valueIfFalse)
	{
		if (evalExpr)
			return valueIfTrue;
		else
			return valueIfFalse;
	}

	/*
	 * Creates the sites and dates tables and fills them from the tide table files in assets.
	 */
	private static class PlannerDatabaseHelper extends SQLiteOpenHelper
	{
		private final Context context;

		PlannerDatabaseHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE sites (name TEXT, HighTideCorrection INTEGER, LowTideCorrection INTEGER, DiveAtHighTide INTEGER, DiveAtLowTide INTEGER, ExtraInfo TEXT)");
			db.execSQL("CREATE TABLE dates (diveDate TEXT, diveTime TEXT, isHighTide INTEGER, CmTovNAP INTEGER, MoonPhase TEXT)");
			load(db, "plannersites.csv", "INSERT INTO sites VALUES (?,?,?,?,?,?)");
			load(db, "plannertides.csv", "INSERT INTO dates VALUES (?,?,?,?,?)");
		}

		// one row per line, fields separated by ';'
		private void load(SQLiteDatabase db, String file, String sql)
		{
			try {
				// The -1 limit keeps trailing empty fields, so a line ending in ';' still fills
				// every placeholder. A field count that differs from the placeholders makes
				// execSQL throw. Read errors are rethrown unchecked.
				BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open(file), "UTF-8"));
				String line;
				while ((line = in.readLine()) != null)
					db.execSQL(sql, line.split(";", -1));
				in.close();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrading keeps no user data; both tables are rebuilt from the assets.
			db.execSQL("DROP TABLE IF EXISTS sites");
			db.execSQL("DROP TABLE IF EXISTS dates");
			onCreate(db);
		}
	}

}
