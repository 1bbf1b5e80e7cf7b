/*
 * Builds and immediately shows AlertDialogs around a given view or an inflated layout, doing
 * nothing unless the context is an Activity.
 */
package org.telnotia.player.gui.dialog;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import org.telnotia.player.R;

public class HelpDialogHelper {

	/**
	 * Returns the dialog, already shown, or null when the context is not an Activity.
	 */
	public static AlertDialog createDialog(Context context, View view, int style, boolean cancelable) {
		AlertDialog dialog = null;
		if (context != null && context instanceof Activity) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context, style);
			builder.setCancelable(cancelable);
			builder.setView(view);
			dialog = builder.create();
			dialog.show();
		}
		return dialog;
	}

	public static void showDialogWithOkButton(Context context, int layoutId) {
		if (context != null && context instanceof Activity) {
			final View view = LayoutInflater.from(context).inflate(layoutId, null);

			AlertDialog.Builder builder = new AlertDialog.Builder( context, R.style.playlist_dialog2);
			builder.setCancelable(true);
			builder.setView(view);
			final AlertDialog dialog = builder.create();
			dialog.show();
			// The inflated layout must contain a Button with id btn_ok, or this lookup yields null
			// and the next line throws.
			final Button buttonOk = (Button) view.findViewById(R.id.btn_ok);
			buttonOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// cancel() runs any cancel listener, the same as a back press.
					dialog.cancel();
				}
			});
		}

	}

}
