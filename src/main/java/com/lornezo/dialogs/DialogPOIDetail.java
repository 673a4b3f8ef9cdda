/*
 * Shows one map point's icon and name in a title-less dialog with delete, cancel and two vote
 * buttons, and reports the tapped button to a caller-supplied listener as a DialogAction together
 * with the point. The caller builds it with newInstance and registers the listener with
 * setDialogAction. Each of the four buttons goes through one shared click handler, which calls the
 * listener and then dismisses. The point and listener live only in fields and are cleared in
 * onDestroy.
 */
package com.lornezo.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lornezo.R;
import com.lornezo.model.POI;
import com.lornezo.model.POIReminder;

public class DialogPOIDetail extends DialogFragment {

	/**
	 * Receives the chosen action and the point the dialog was opened for, and is called before the
	 * dialog dismisses itself.
	 */
	public interface IDialogDetailAction {
		void onAction(DialogAction action, POI poi);
	}
	
	public static enum DialogAction {
		CANCEL,
		DELETE,
		VOTE_UP,
		VOTE_DOWN
	}
	
	private POI mPOI;
	private IDialogDetailAction mDialogActionListener;
	
	/**
	 * The POI lives only in a field, not in the arguments bundle, so a fragment recreated by the
	 * system has a null POI; onCreateView then closes it.
	 */
	public static DialogPOIDetail newInstance(POI poi){
		DialogPOIDetail dialog = new DialogPOIDetail();
		dialog.setPOI(poi);
		return dialog;
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		// The title feature is requested here, before the fragment sets its content view. The
		// transparent window background lets the layout's own background show.
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		return dialog;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A dialog restored by the system has lost its point and its listener, so it closes.
		if (mPOI == null) {
			dismiss();
			return null;
		}
		final View view = inflater.inflate(R.layout.dialog_poi_detail, container, false);
		final ImageView ivAlertIcon = (ImageView) view.findViewById(R.id.iv_alertIcon);
		final TextView tvAlertName = (TextView) view.findViewById(R.id.tv_alertName);
		// Reminder points cannot be voted on, so the vote row is hidden; its buttons still get the
		// listener but are not visible.
		if (mPOI.getPOIType() == POIReminder.REMINDER_POI_TYPE_ID) {
			view.findViewById(R.id.llVote).setVisibility(View.GONE);
		}
		view.findViewById(R.id.btn_voteDown).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.btn_voteUp).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.btn_delete).setOnClickListener(mOnClickListener);
		view.findViewById(R.id.btn_cancel).setOnClickListener(mOnClickListener);
		
		ivAlertIcon.setImageResource(getPOI().getAlertIcon());
		// Reminders show the name the user typed, and other points get a name built from
		// resources.
		tvAlertName.setText(getPOI().isReminder() ? 
				((POIReminder)getPOI()).getName() :
					getPOI().getAlertName(getResources()));
		
		return view;
	}

	private POI getPOI() {
		return mPOI;
	}

	private void setPOI(POI mPOI) {
		this.mPOI = mPOI;
	}
	
	public void setDialogAction(IDialogDetailAction event) {
		mDialogActionListener = event;
	}
	
	private OnClickListener mOnClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Without a listener the tap is ignored and the dialog stays open.
			if (mDialogActionListener == null)
				return;
			DialogAction dialogAction = null;
			switch (v.getId()) {
			case R.id.btn_delete:
				dialogAction = DialogAction.DELETE;
				break;
			case R.id.btn_cancel:
				dialogAction = DialogAction.CANCEL;
				break;
			case R.id.btn_voteDown:
				dialogAction = DialogAction.VOTE_DOWN;
				break;
			case R.id.btn_voteUp:
				dialogAction = DialogAction.VOTE_UP;
				break;
			}
			
			// The listener runs while the point is still set, and the dismiss after it means every
			// handled tap closes the dialog, the votes included.
			mDialogActionListener.onAction(dialogAction, getPOI());
			dismiss();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dropping both references keeps the fragment from holding on to the caller's objects once
		// it is destroyed.
		mPOI = null;
		mDialogActionListener = null;
	}
}
