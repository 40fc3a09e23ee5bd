/*
 * Dialog that asks for a page ID and passes it to StartPageActivity.fillPageBox as both arguments.
 * The Add and Cancel buttons and the keyboard's Done key all end in the edit box's editor-action
 * listener. The dialogAction field tells addPage which of them started the action.
 */
package com.pridebex.memefollower.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import com.pridebex.memefollower.R;
import com.pridebex.memefollower.activity.StartPageActivity;

public class AddPageDialog extends DialogFragment {
	/**
	 * Reset to DONE_FROM_KEYBOARD after each action, so an editor action that no button click came
	 * before counts as the keyboard's Done.
	 */
	private DialogAction dialogAction;
	private enum DialogAction {
		ADD, CANCEL, DONE_FROM_KEYBOARD;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_addpage, null);
		TextView addPageMessage = (TextView) view.findViewById(R.id.addPageMessage);
		final EditText addPageBox = (EditText) view.findViewById(R.id.addPageID);

		dialogAction = DialogAction.DONE_FROM_KEYBOARD;

		addPageMessage.setText(Html.fromHtml("<b>Page ID</b> is after facebook.com in the URL"
			+ " <i>(ex: 9gag in case of facebook.com/9gag)</i>"));

		builder.setView(view).setTitle("Add Page ID").setPositiveButton("Add", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialogAction = DialogAction.ADD;
				// Firing Done on the box sends the click through the same listener that the
				// keyboard uses.
				addPageBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
		}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialogAction = DialogAction.CANCEL;
				addPageBox.onEditorAction(EditorInfo.IME_ACTION_DONE);
			}
		});

		final AlertDialog dialog = builder.create();

		addPageBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Opens the soft keyboard as soon as the box gains focus.
					dialog.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				}
			}
		});

		addPageBox.setOnEditorActionListener(new OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				addPage(addPageBox.getText().toString());
				// Returning false leaves the TextView's default handling of the action in place.
				return false;
			}
		});

		return dialog;
	}

	private void addPage(String value) {
		if (dialogAction == DialogAction.ADD) {
			((StartPageActivity) getActivity()).fillPageBox(value, value);
		}
		// Keyboard Done clicks Add. Add's handler sets ADD and enters addPage again through the
		// editor action, so the value is added once.
		if (dialogAction == DialogAction.DONE_FROM_KEYBOARD) {
			((AlertDialog) getDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		}
		dialogAction = DialogAction.DONE_FROM_KEYBOARD;
	}
}
