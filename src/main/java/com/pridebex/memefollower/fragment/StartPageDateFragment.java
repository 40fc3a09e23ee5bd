/*
 * Start-page tab for choosing a date with three number pickers, limited to the years from 2000 up
 * to today. onCreateView sets every picker to today's date, with today's month and day as the
 * upper limits. It also makes year and month changes call dayCorrectionByYearMonth, which resets
 * the month and day maxima so no date after today can be picked. getChosenDate combines the three
 * picker values into a Date at 23:59 of that day, or null if parsing fails.
 */
package com.pridebex.memefollower.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.pridebex.memefollower.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StartPageDateFragment extends StartPageAbstractFragment{

    private NumberPicker yearPicker;
    private NumberPicker monthPicker;
    private NumberPicker dayPicker;
    /**
     * These formatters use the default locale and time zone; each one extracts a single field of
     * today's date, which is then parsed to an int.
     */
    private final DateFormat year = new SimpleDateFormat("yyyy");
    private final DateFormat month = new SimpleDateFormat("MM");
    private final DateFormat day = new SimpleDateFormat("dd");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View dateView = inflater.inflate(R.layout.fragment_startpagedate, container, false);
        TextView infoBox = (TextView) dateView.findViewById(R.id.dateInfo);
        infoBox.setText(Html.fromHtml("The <b>last post</b> on the chosen day <b>will appear first</b>, " +
                "and then the earlier ones." +
                "<br/>" +
                "&nbsp;&nbsp;Format: <font color='#b8cefb'><i>Month / Day / Year</i></font>" +
                "<br/>" +
                "&nbsp;&nbsp;Default value: <font color='#b8cefb'><i>Today</i></font>"));

        yearPicker = (NumberPicker) dateView.findViewById(R.id.yearPicker);
        monthPicker = (NumberPicker) dateView.findViewById(R.id.monthPicker);
        dayPicker = (NumberPicker) dateView.findViewById(R.id.dayPicker);

        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                // Only year and month changes need this, because they alone decide how many months
                // and days may be chosen.
                dayCorrectionByYearMonth();
            }
        });
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i2) {
                dayCorrectionByYearMonth();
            }
        });

        //YEAR
        Date date = new Date();
        int actYear = Integer.parseInt(year.format(date));
        // Since the year starts at the current one, today's month and day are the correct first
        // maxima for the other two pickers.
        yearPicker.setMinValue(2000);
        yearPicker.setMaxValue(actYear);
        yearPicker.setValue(actYear);
        //MONTH
        int actMonth = Integer.parseInt(month.format(date));
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(actMonth);
        monthPicker.setValue(actMonth);
        //DAY
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        int actDay = Integer.parseInt(day.format(date));
        dayPicker.setMinValue(1);
        dayPicker.setMaxValue(actDay);
        dayPicker.setValue(actDay);
        return dateView;
    }

    public Date getChosenDate(){
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        Date date;
        try {
            // The numbers are not zero-padded, for example "2023-3-7 23:59", which
            // SimpleDateFormat still parses; 23:59 places the date at the end of the chosen day.
            date = df.parse(yearPicker.getValue() + "-" + monthPicker.getValue()
                    + "-" + dayPicker.getValue()
                    + " 23:59");
        } catch (Exception e) {
            e.printStackTrace();
            //In error case we just return null
            date = null;
        }
        return date;
    }

    //Limits the month and day pickers so that no date after today can be chosen
    private void dayCorrectionByYearMonth(){
        DateFormat dfLocal = new SimpleDateFormat("yyyy-MM");
        Date date = new Date();
        int actYear = Integer.parseInt(year.format(date));
        int actMonth = Integer.parseInt(month.format(date));
        int actDay = Integer.parseInt(day.format(date));
        try {
            // Parsing the chosen year and month gives the first day of that month, from which its
            // length is read; for example, 2020-2 yields 29 days.
            date = dfLocal.parse(yearPicker.getValue() + "-" + monthPicker.getValue());
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int monthMaxDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // In a past year all 12 months are allowed. In the current year months stop at today's
            // month, and days stop at today only when today's month is chosen.
            if(actYear != yearPicker.getValue()){
                monthPicker.setMaxValue(12);
                dayPicker.setMaxValue(monthMaxDays);
            } else {
                monthPicker.setMaxValue(actMonth);
                if (actMonth != monthPicker.getValue()) {
                    dayPicker.setMaxValue(monthMaxDays);
                } else {
                    dayPicker.setMaxValue(actDay);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected StartPageFragmentsType getMyType() {
        // Reports DateF so the parent class highlights the date menu button when this tab becomes
        // visible.
        return StartPageFragmentsType.DateF;
    }
}
