/*
 * Collects a reminder's name and whether it fires once or recurs, writes both into the POIReminder
 * given through setPoiReminder, and hands it to the hosting ActivityMain via
 * reminderPOIViewResult. The view is inflated in onCreateView and wired in onActivityCreated. The
 * type is kept in a boolean that tapping the switch row flips, and it is read only when Yes is
 * pressed. setPoiReminder must be called before Yes is tapped, because that handler writes into
 * the reminder.
 */
package com.lornezo.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lornezo.R;
import com.lornezo.activities.ActivityMain;
import com.lornezo.model.POIReminder;
import com.lornezo.utils.OnOneOffClickListener;

public class DialogReminderAlertNameAndType extends DialogFragment {
	private POIReminder poiReminder;
	private EditText etName;
	/**
	 * Starts as one-time, and each tap on the switch row flips it.
	 */
	private boolean oneTimeAlert = true;
	
	public static DialogReminderAlertNameAndType newInstance() {
		return new DialogReminderAlertNameAndType();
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
		return inflater.inflate(R.layout.dialog_reminder_poi_name_and_type, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		View view = getView();
		
		view.findViewById(R.id.btnYes).setOnClickListener(new OnOneOffClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The host is cast to ActivityMain, so this dialog works only inside that
				// activity, and a fragment with no activity ignores the tap.
				ActivityMain activity = (ActivityMain)getActivity();
				if (activity == null)
					return;
				
				String name = etName.getText().toString();
				// An empty name shows a hint and leaves the dialog open so the user can type one.
				// A name of only spaces passes this check.
				if (name.length() == 0) {
					activity.showToast(R.string.txtIntroduceName);
				} else {
					
					int type = oneTimeAlert ? POIReminder.TYPE_ONE_TIME_ALERT : POIReminder.TYPE_RECURRING_ALERT;
					
					poiReminder.setName(name);
					poiReminder.setType(type);
					activity.reminderPOIViewResult(poiReminder);
					
					DialogReminderAlertNameAndType.this.dismiss();
				}
			}
		}));
		view.findViewById(R.id.btnCancel).setOnClickListener(new OnOneOffClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				DialogReminderAlertNameAndType.this.dismiss();
			}
		}));
		
		// etName is assigned after the Yes listener is registered, which works because it is read
		// only when the button is tapped.
		etName = (EditText)view.findViewById(R.id.etReminderName);
		final LinearLayout llAlertType = (LinearLayout)view.findViewById(R.id.llAlertType);
		final TextView txtOneTimeAlert = (TextView)view.findViewById(R.id.txtOneTimeAlert);
		final TextView txtRecurringAlert = (TextView)view.findViewById(R.id.txtRecurringAlert);
		
		llAlertType.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap swaps the background and the two label colours so the selected side has
				// white text; for example, from one-time, a tap shows the recurring background and
				// sets the flag to false.
				if (oneTimeAlert) {
					llAlertType.setBackgroundResource(R.drawable.switch_recurring_selected);
					txtOneTimeAlert.setTextColor(Color.WHITE);
					txtRecurringAlert.setTextColor(Color.BLACK);
					oneTimeAlert = false;
				} else {
					llAlertType.setBackgroundResource(R.drawable.switch_once_selected);
					txtOneTimeAlert.setTextColor(Color.BLACK);
					txtRecurringAlert.setTextColor(Color.WHITE);
					oneTimeAlert = true;
				}
			}
		});
	}
	
	public void setPoiReminder(POIReminder poiReminder) {
		this.poiReminder = poiReminder;
	}
}
