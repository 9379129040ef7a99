/*
 * Lets the user pick one day and a start and end time, then returns them as a BusinessDay result.
 * A "businessDay" extra opens it in edit mode: the fields are prefilled and the original dates are
 * kept, so both the old and the new values can be returned. The date must be chosen before either
 * time, because the time pickers apply their hour and minute to the dates that the date picker
 * sets. The toolbar's decide action finishes with RESULT_OK.
 */
package com.rennedor.livingd;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BusinessDayAndTimeActivity extends AppCompatActivity {

    /**
     * Working values: the date picker sets them to midnight of the picked day, and the time
     * pickers then add hours and minutes.
     */
    private Date start;
    private Date end;

    // compare
    private Date startBeforeEdit;
    private Date endBeforeEdit;

    private Toolbar toolbar;

    /**
     * Non-null only in edit mode; its dates seed the pickers' initial values and the date picker's
     * minimum.
     */
    private BusinessDay businessDay = null;

    private boolean isEdit = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_business_day_and_time);

        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("businessDay")) {
            businessDay = intent.getParcelableExtra("businessDay");
            // The originals are kept apart from start and end, so the result can still report them
            // after editing.
            start = startBeforeEdit = businessDay.getStart();
            end = endBeforeEdit = businessDay.getEnd();

            isEdit = true;
        }
        if (businessDay != null) {
            EditText editDay = findViewById(R.id.businessDay);
            EditText editTimeStart = findViewById(R.id.timeStart);
            EditText editTimeEnd = findViewById(R.id.timeEnd);

            // These patterns render the same way as the pickers' own text, so prefilled and newly
            // picked values look alike: unpadded month, day and hour, two-digit minutes.
            DateFormat formatDay = new SimpleDateFormat("yyyy年M月d日");
            DateFormat formatTime = new SimpleDateFormat("H時mm分");

            editDay.setText(formatDay.format(businessDay.getStart()));
            editTimeStart.setText(formatTime.format(businessDay.getStart()));
            editTimeEnd.setText(formatTime.format(businessDay.getEnd()));
        }

        toolbar = findViewById(R.id.toolbarBusinessDayAndTime);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle("開催日時");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_businessdayandtime, menu);
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_businessdayandtime_decide) {
            decideClicked();
        }
        return super.onOptionsItemSelected(item);
    }

    private void decideClicked() {
        // A new entry has no start or end until a date is chosen, and a day without them cannot
        // be handed back.
        if (start == null || end == null) { return; } // day not selected
        BusinessDay businessDayNew = new BusinessDay(start, end);

        Intent intent = new Intent();
        intent.putExtra("businessDay", businessDayNew);
        // In edit mode the result also carries the day as it was on entry, under dayBeforeEdit.
        if (isEdit) {
            intent.putExtra("dayBeforeEdit", new BusinessDay(startBeforeEdit, endBeforeEdit));
        }

        setResult(RESULT_OK, intent);
        finish();
    }

    public void onDateClick(View v) {
        // The earliest selectable date is now, or the existing start in edit mode; the same date
        // is shown first.
        Calendar calendarMin = Calendar.getInstance();
        if (businessDay != null) {
            calendarMin.setTime(businessDay.getStart());
        }
        int year = calendarMin.get(Calendar.YEAR);
        int month = calendarMin.get(Calendar.MONTH);
        int day = calendarMin.get(Calendar.DATE);

        final DatePickerDialog dialog = new DatePickerDialog(this,
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int y, int m, int d) {
                        EditText editDay = findViewById(R.id.businessDay);
                        editDay.setText(y + "年" + (m+1) + "月" + d + "日");

                        // The picker's month is zero-based, hence m+1 for display. The calendar
                        // gives midnight local time, and start and end both begin there.
                        Calendar calendarDate = new GregorianCalendar(y, m, d);
                        start = end = calendarDate.getTime();

                        EditText editTimeStart = findViewById(R.id.timeStart);
                        // Times chosen before belonged to the previous day, so the fields are
                        // cleared; start and end stay at midnight until new times are picked.
                        editTimeStart.setText("");
                        editTimeStart.setHint("設定してください");
                        EditText editTimeEnd = findViewById(R.id.timeEnd);
                        editTimeEnd.setText("");
                        editTimeEnd.setHint("設定してください");
                    }
                }, year, month, day);

        // The latest selectable date is one month from today; for example, from the 10th of a
        // month, the 10th of the next month is the last choice.
        Calendar calendarMax = Calendar.getInstance();
        calendarMax.add(Calendar.MONTH, 1);
        dialog.getDatePicker().setMinDate(calendarMin.getTimeInMillis());
        dialog.getDatePicker().setMaxDate(calendarMax.getTimeInMillis());
        dialog.show();
    }

    public void onTimeStartClick(View v) {
        EditText editDay = findViewById(R.id.businessDay);
        String dayText = editDay.getText().toString();
        // In this code the day text is set only where start is also set (in edit mode or by the
        // date picker), so this check keeps the picker from running before start exists.
        if (dayText.equals("")) { return; } // day not selected

        Calendar calendar = Calendar.getInstance();
        // The picker opens at the current time, or at the existing start time in edit mode.
        if (businessDay != null) {
            calendar.setTime(businessDay.getStart());
        }
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        final TimePickerDialog dialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int h, int m) {
                        EditText editTime = findViewById(R.id.timeStart);
                        // Minutes are zero-padded: h 9 and m 5 show hour 9 and minutes 05.
                        editTime.setText(String.format("%d時%02d分", h, m));

                        Calendar calendarTime = Calendar.getInstance();
                        // Only the hour and minute change; the chosen day and any seconds already
                        // in start stay as they were.
                        calendarTime.setTime(start);
                        calendarTime.set(Calendar.HOUR_OF_DAY, h);
                        calendarTime.set(Calendar.MINUTE, m);
                        start = calendarTime.getTime();
                    }
                }, hour, minute, true);
        dialog.show();
    }

    public void onTimeEndClick(View v) {
        EditText editDay = findViewById(R.id.businessDay);
        String dayText = editDay.getText().toString();
        if (dayText.equals("")) { return; } // day not selected

        Calendar calendar = Calendar.getInstance();
        // Works like the start picker, but it is seeded from end and writes to end.
        if (businessDay != null) {
            calendar.setTime(businessDay.getEnd());
        }
        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        final TimePickerDialog dialog = new TimePickerDialog(this,
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int h, int m) {
                        EditText editTime = findViewById(R.id.timeEnd);
                        editTime.setText(String.format("%d時%02d分", h, m));

                        Calendar calendarTime = Calendar.getInstance();
                        calendarTime.setTime(end);
                        calendarTime.set(Calendar.HOUR_OF_DAY, h);
                        calendarTime.set(Calendar.MINUTE, m);
                        end = calendarTime.getTime();
                    }
                }, hour, minute, true);
        dialog.show();
    }
}
