/*
 * Multi-choice dialog that lists the page names from its arguments, lets the user tick at most MAX
 * of them and sends the choice to StartPageActivity.fillPageBoxes. Each argument key without the
 * "___checked___" prefix is a page name, and its string value is sent along with it. The same key
 * with that prefix marks the page as preselected. The list and button listeners share
 * selectedItems and checkedUserPagesArr to track the current choice.
 */
package com.pridebex.memefollower.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.pridebex.memefollower.activity.StartPageActivity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UserLikedPagesDialog extends DialogFragment {
	private final int MAX = 5;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final List<String> selectedItems = new ArrayList<String>();
		// Sorted case-insensitively for display, so names that differ only in case become one
		// entry.
		Map<String, Boolean> pagesMap = new TreeMap<String, Boolean>(new Comparator<String>() {
			public int compare(String lhs, String rhs) {
				return lhs.compareToIgnoreCase(rhs);
			}
		});

		for (String key : getArguments().keySet()) {
			String prefix = "___checked___";
			if (key.startsWith(prefix)) {
				continue;
			}
			if (getArguments().containsKey(prefix + key)) {
				pagesMap.put(key, true);
				selectedItems.add(key);
			} else {
				pagesMap.put(key, false);
			}
		}

		// Array index equals list position, which is what 'which' refers to in the click listener.
		final String[] userPagesArr = pagesMap.keySet().toArray(new String[pagesMap.size()]);
		final boolean[] checkedUserPagesArr = new boolean[pagesMap.size()];
		for (int i = 0; i < userPagesArr.length; i++) {
			checkedUserPagesArr[i] = pagesMap.get(userPagesArr[i]);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Choose max 5 from your facebook pages")
			.setMultiChoiceItems(userPagesArr, checkedUserPagesArr, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which, boolean isChecked) {
					if (isChecked) {
						// At the limit a new tick is undone both on the ListView and in the array,
						// so a sixth choice is refused.
						if (selectedItems.size() == MAX) {
							((AlertDialog) dialog).getListView().setItemChecked(which, false);
							checkedUserPagesArr[which] = false;
						} else {
							selectedItems.add(userPagesArr[which]);
							checkedUserPagesArr[which] = true;
						}
					} else if (selectedItems.contains(userPagesArr[which])) {
						selectedItems.remove(userPagesArr[which]);
						checkedUserPagesArr[which] = false;
					}
				}
			}).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Map<String, String> selectedPages = new HashMap<String, String>();
					for (int i = 0; i < selectedItems.size(); i++) {
						// Each name maps to the string stored under that name in the arguments.
						selectedPages.put(selectedItems.get(i), getArguments().getString(selectedItems.get(i)));
					}
					((StartPageActivity) getActivity()).fillPageBoxes(selectedPages);
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getDialog().cancel();
				}
			});
		return builder.create();
	}
}
