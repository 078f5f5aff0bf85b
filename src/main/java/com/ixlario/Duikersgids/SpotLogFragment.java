/*
 * Fills one log-entry view from an Evaluation: rating, water temperature, visibility, dive school,
 * remarks, diver name and dive date. newInstance stores the evaluation on the fragment, and
 * onCreateView reads it when the view is built; with no evaluation the layout is returned empty.
 */
package com.ixlario.Duikersgids;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlario.Duikersgids.Classes.Evaluation;
import com.ixlario.Duikersgids.Classes.Language;

import java.net.URLDecoder;
import java.sql.Date;

public class SpotLogFragment extends Fragment {
	Evaluation currentevaluation;
	
    public static final SpotLogFragment newInstance(int index, Evaluation eval)
    {
    	 SpotLogFragment f = new SpotLogFragment();
         f.currentevaluation = eval; 
         return f;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.spotloglayout, container, false);
		if (currentevaluation != null) {
			String[] WaarderingItems = getResources().getStringArray(R.array.WaarderingItems);
			((TextView)v.findViewById(R.id.logwaardering)).setText(WaarderingItems[currentevaluation.stars].replace("Waardering", ""));
			// -100 marks an unknown value, for temperature and for visibility.
			if (currentevaluation.watertemperature == -100) 
				((TextView)v.findViewById(R.id.logtemperatuur)).setText(getResources().getString(R.string.onbekend)); 
			else {
				String s = "";
				// For depthfortemp 20 this adds " between 15 & 20 meter", using the localized
				// word; 0 or less adds nothing.
				if (currentevaluation.depthfortemp > 0)
					 s = " " + getResources().getString(R.string.tussen) + " " + (currentevaluation.depthfortemp-5) + " & " + currentevaluation.depthfortemp + " meter";
				((TextView)v.findViewById(R.id.logtemperatuur)).setText(Integer.valueOf(currentevaluation.watertemperature).toString() + " C." + s);
			}
			if (currentevaluation.metersvisible == -100) 
				((TextView)v.findViewById(R.id.logzicht)).setText(getResources().getString(R.string.onbekend));
			else 
				((TextView)v.findViewById(R.id.logzicht)).setText(Double.valueOf(currentevaluation.metersvisible).toString().replace(".0", "") + " meter");
			((TextView)v.findViewById(R.id.diveschool)).setText("");
			try {
				((TextView)v.findViewById(R.id.diveschool)).setText(currentevaluation.shop_name);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			String remarks = "";
			try {
			  // The Dutch remarks are decoded first and replaced by the English ones when the app
			  // language is "en"; if decoding throws, remarks stays empty and the "none" string is
			  // shown.
			  String decoded = URLDecoder.decode(currentevaluation.remarks , "UTF-8");
			  if ("en".equals(Language.getCurrentLanguage()))
				  decoded = URLDecoder.decode(currentevaluation.remarks_en , "UTF-8");
			  remarks = decoded;
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			
			if (remarks == null || remarks.length() == 0)
				remarks = getResources().getString(R.string.geen);
			String naam = currentevaluation.name;
			if (naam == null || naam.length() == 0)
				naam = getResources().getString(R.string.onbekend);
			((TextView)v.findViewById(R.id.lognaam)).setText(naam);
			((TextView)v.findViewById(R.id.opmerking)).setText(remarks);
			 Date divedate = JsonDateToDate(currentevaluation.datedive);
			 // getMonth is zero-based and getYear counts from 1900, hence the +1 and +1900; the
			 // result is day-month-year.
			 String dat = divedate.getDate() + "-" + (divedate.getMonth() + 1) + "-" + (divedate.getYear()+1900);
			((TextView)v.findViewById(R.id.logdatum)).setText(dat);
		}
		return v;
	}

	/**
	 * Expects a string with the epoch milliseconds between parentheses: "/Date(86400000)/" yields
	 * 86400000 ms. It throws if either parenthesis or the number is missing.
	 */
	public Date JsonDateToDate(String jdate) {
		int idx1 = jdate.indexOf("(");
		int idx2 = jdate.indexOf(")");
		String s = jdate.substring(idx1+1, idx2);
		Long l = Long.valueOf(s);
		Date d = new Date(l);
		return d;
    }   
}
