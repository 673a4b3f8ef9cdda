/*
 * Second step of reminder setup: shows the type and name already stored in a POIReminder, then
 * lets the user pick a start hour, a duration, weekdays for a recurring reminder and an end date.
 * Each choice is written straight into that reminder as it is made. One Calendar, set to the
 * current hour on the hour, backs both the start-hour and the end-date pickers, so each picker's
 * changes also show up in the other's value. Durations are limited so that start hour plus
 * duration stays within 24. Yes passes the reminder to the hosting ActivityMain through
 * reminderOccurenceResult, but refuses a recurring reminder with no day chosen. setPoiReminder
 * must be called before the view is built, because onActivityCreated reads the reminder at once.
 */
package com.lornezo.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.lornezo.R;
import com.lornezo.activities.ActivityMain;
import com.lornezo.adapters.AdapterReminderDuration;
import com.lornezo.model.POIReminder;
import com.lornezo.utils.OnOneOffClickListener;
import com.lornezo.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DialogReminderAlertOccurence extends DialogFragment {
	private POIReminder poiReminder;
	
	public static DialogReminderAlertOccurence newInstance() {
		return new DialogReminderAlertOccurence();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_reminder_poi_occurence, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		
		((TextView) view.findViewById(R.id.txtTitle)).setText(poiReminder.getType() == POIReminder.TYPE_RECURRING_ALERT ? 
				R.string.txtRecurringAlert : R.string.txtOneTimeAlert);
		((TextView)view.findViewById(R.id.txtName)).setText(poiReminder.getName());
		
		final Calendar cal = Calendar.getInstance(Locale.getDefault());
		// Only the minute is zeroed, so the default start is the current hour; for example, 14:37
		// becomes 14:00.
		cal.set(Calendar.MINUTE, 0);
		
		final Button btnStartHour = (Button)view.findViewById(R.id.btnStartHour);
		btnStartHour.setText(Utils.getHourString(cal.get(Calendar.HOUR_OF_DAY)));
		// The reminder gets a start time even if the user never opens the picker.
		poiReminder.setStartHour(cal.getTimeInMillis());
		btnStartHour.setOnClickListener(new OnOneOffClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new TimePickerDialog(getActivity(), 
						new TimePickerDialog.OnTimeSetListener() {
							@Override
							public void onTimeSet(TimePicker view, int hourOfDay,
									int minute) {
								// Changing the shared calendar here also moves the time of day
								// used by any later end-date pick.
								cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
								cal.set(Calendar.MINUTE, minute);
								// cal.getTimeInMillis() returns Unix Time in milliseconds
								poiReminder.setStartHour(cal.getTimeInMillis());
								
								String hour = Utils.getHourString(hourOfDay);
								btnStartHour.setText(hour);

								// The durations are filtered again for the new start hour, in the list
								// that the spinner shows.
								Spinner durations = (Spinner) getView().findViewById(R.id.spinnerDuration);
								AdapterReminderDuration adapter = (AdapterReminderDuration) durations.getAdapter();
								adapter.clear();
								for (final String stringValue : getResources().getStringArray(R.array.reminderDurations)) {
									// Same rule as the first filter: at hour 22, an entry of 2
									// gives 24 and is kept, and 3 gives 25 and ends the loop.
									if ((Integer.valueOf(stringValue) + hourOfDay) > 24)
										break;
									adapter.add(stringValue);
								}
								// With one entry left there is nothing to choose, so the spinner
								// is disabled. The reminder is reset to the first entry to match
								// selection 0.
								durations.setEnabled(adapter.getCount() > 1);
								durations.setSelection(0);
								poiReminder.setDuration(Integer.valueOf(adapter.getItem(0)));
							}
						},
						cal.get(Calendar.HOUR_OF_DAY),
						0, // Minute of the hour
						true).show();
			}
		}));
		
		final Spinner spinner = (Spinner)view.findViewById(R.id.spinnerDuration);
		
		final List<String> allDurations = Arrays.asList(getResources().getStringArray(R.array.reminderDurations)); 
		final List<String> validPeriods = new ArrayList<String>();
		// The hour is read once here; the time picker filters the list again for a new start hour.
		final int currentHour = cal.get(Calendar.HOUR_OF_DAY);
		// Show only the durations which would not exceed the day (meaning the alert would fire the next day)
		// For e.g: Start hour is 23:00 and the user selects a duration of 2 hours, the alert would take place the next day.
		for (final String stringValue : allDurations) {
			final int duration = Integer.valueOf(stringValue);
			// The break stops at the first entry that overflows, so later entries are dropped even
			// if they are smaller; from hour 20, an entry of 4 (sum 24) stays and 6 (sum 26) ends
			// the list.
			if ((duration+currentHour) > 24)
				break;
			validPeriods.add(stringValue);
		}
		// Set as duration the first element in the durations List
		poiReminder.setDuration(Integer.valueOf(validPeriods.get(0)));
		
		spinner.setAdapter(new AdapterReminderDuration(getActivity(), validPeriods));
		// A single choice leaves nothing to pick, so the spinner is disabled.
		if (validPeriods.size() == 1)
			spinner.setEnabled(false);
		spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View itemView,
					int position, long id) {
				// Reads from validPeriods by position, the list the adapter was built with.
				final int duration = Integer.valueOf(validPeriods.get(position));
				poiReminder.setDuration(duration);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {	
			}
		});
		
		final LinearLayout llDaysMain = (LinearLayout)view.findViewById(R.id.llDaysMain);
		final Resources resources = getResources();
		final String[] reminderDays = resources.getStringArray(R.array.reminder_days);
		// Tracks which day buttons are on, by their position in reminder_days. It starts all false
		// and is what the Yes check reads.
		final boolean[] state = new boolean[reminderDays.length];
		
		// One-time reminders hide the weekday row and relabel the end date as the single date the
		// reminder falls on.
		if (poiReminder.getType() == POIReminder.TYPE_ONE_TIME_ALERT) {
			llDaysMain.setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.txtEndDate)).setText(R.string.txtOnDate);
		} else {
			llDaysMain.setVisibility(View.VISIBLE);
			
			final LinearLayout llDays = (LinearLayout)view.findViewById(R.id.llDays);
			final DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			// Each day button gets a ninth of the screen width, for example 120 px on a screen
			// 1080 px wide.
			final int width = displaymetrics.widthPixels / 9;
			final int grayColor = getResources().getColor(R.color.reminder_day);
			
			for (int i = 0; i < reminderDays.length; i++) {
				final Button btn = new Button(getActivity());
				btn.setBackgroundResource(0);
				btn.setTextColor(grayColor);
				btn.setText(reminderDays[i]);
				btn.setGravity(Gravity.CENTER);
				// 20 dp of bottom padding converted to pixels, for example 60 px at a density of
				// 3.
				btn.setPadding(0, 0, 0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, resources.getDisplayMetrics()));
				btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.day_selected_bar_unselected);

				
				final int index = i;
				btn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Flips the day in both the local state and the reminder's days array,
						// which must have at least as many entries as reminder_days. A selected
						// day shows white text and the selected bar.
						final boolean isOn = state[index];
						final boolean off = !isOn;
						state[index] = off;
						poiReminder.getDays()[index] = off;
						if (off) {
							btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.day_selected_bar_selected);
                            btn.setTextColor(Color.WHITE);
						} else {						
							btn.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.day_selected_bar_unselected);
							btn.setTextColor(grayColor);
						}
					}
				});
				llDays.addView(btn);
				// The button has layout params only after addView, so its width is set after it is
				// added.
				btn.getLayoutParams().width = width;
			}
		}

		final Button btnEndDate = (Button)view.findViewById(R.id.btnEndDate);
		btnEndDate.setText(getDateString(cal.getTimeInMillis()));
		
		// The end date starts as the same instant as the default start, which is today at the
		// current hour.
		poiReminder.setEndDate(cal.getTimeInMillis());
		btnEndDate.setOnClickListener(new OnOneOffClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new DatePickerDialog(getActivity(), 
						new DatePickerDialog.OnDateSetListener() {
							@Override
							public void onDateSet(DatePicker view, int year,
									int monthOfYear, int dayOfMonth) {
								// Only the date fields change, so the end date keeps the hour and
								// minute from the start-hour picker, and a later start-hour pick
								// falls on this date.
								cal.set(Calendar.YEAR, year);
								cal.set(Calendar.MONTH, monthOfYear);
								cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
								poiReminder.setEndDate(cal.getTimeInMillis());
								
								String date = getDateString(cal.getTimeInMillis());
								btnEndDate.setText(date);
							}
						}, 
						cal.get(Calendar.YEAR), 
						cal.get(Calendar.MONTH), 
						cal.get(Calendar.DAY_OF_MONTH)).show();
			}
		}));
		
		view.findViewById(R.id.btnYes).setOnClickListener(new OnOneOffClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				ActivityMain activity = (ActivityMain)getActivity();
				if (activity == null)
					return;
				
				// Only recurring reminders need a weekday, and one-time reminders skip the check.
				if (poiReminder.getType() == POIReminder.TYPE_RECURRING_ALERT) {
					if (!isAnyDaySelected(state)) {
						activity.showToast(R.string.txtSelectDays);
						return;
					}
				} 
				activity.reminderOccurenceResult(poiReminder);
				dismiss();
			}
		}));
		
		view.findViewById(R.id.btnCancel).setOnClickListener(new OnOneOffClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				DialogReminderAlertOccurence.this.dismiss();
			}
		}));
	}
	
	private static String getDateString(long millis) {
		Date date = new Date(millis);
		// A new formatter is built on each call and gives day, month and four-digit year separated
		// by dots.
		SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		// The date is formatted in local time, the zone the pickers use.
		df.setTimeZone(TimeZone.getDefault());
		return df.format(date);
	}
	
	private boolean isAnyDaySelected(final boolean[] days) {
		// Returns on the first selected day, and an empty array gives false.
		for (final boolean day : days) {
			if (day)
				return true;
		}
		return false;
	}
	
	public POIReminder getPoiReminder() {
		return poiReminder;
	}
	
	public void setPoiReminder(POIReminder poiReminder) {
		this.poiReminder = poiReminder;
	}
}
