/*
 * Static UI helpers: a click animation for views, MaterialDialog alerts and one shared
 * ProgressDialog. Each alert method stores the dialog it shows in mMaterialDialog before showing
 * it. The progress methods keep at most one ProgressDialog in progressDialog, closing the old one
 * before building a new one, and callers close the spinner with dismissProgressDialog.
 */
package com.lorvilio.dguard_android.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.github.ybq.android.spinkit.style.ThreeBounce;
import com.lorvilio.dguard_android.R;

import me.drakeet.materialdialog.MaterialDialog;

public class MiscUtil {

	/**
	 * Holds only the most recently shown dialog. Each new dialog replaces it; the error and cancel
	 * dialogs' buttons close their own dialog.
	 */
	public static MaterialDialog mMaterialDialog;
	public static ProgressDialog progressDialog = null;

	public static void makeAnimationImageView(View view, Context context){
		// The animation is loaded anew on every call, so each view gets its own Animation
		// instance.
		Animation shake = AnimationUtils.loadAnimation(context, R.anim.image_click);
		view.startAnimation(shake);
	}

	/**
	 * A null activity shows nothing, and the title comes from the lbl_error string resource.
	 */
	public static void alertDialogMaterialErro(String message, final Activity activity){
		if(activity != null) {
			final MaterialDialog dialog = new MaterialDialog(activity);
			mMaterialDialog = dialog.setTitle(activity.getString(R.string.lbl_error)).setMessage(message)
					.setPositiveButton("OK", new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
			mMaterialDialog.show();
		}
	}

	/**
	 * The given listener is the only OK action, so it must dismiss the dialog itself if that is
	 * wanted. A null activity shows nothing.
	 */
	public static void alertDialogMaterialOk(String title, String message, final Activity activity, android.view.View.OnClickListener clickListener){
		if(activity != null) {
			mMaterialDialog = new MaterialDialog(activity).setTitle(title).setMessage(message)
					.setPositiveButton("OK", clickListener );
			mMaterialDialog.show();
		}
	}

	public static void alertDialogMaterialOk(String title, String message, final Activity activity){
		alertDialogMaterialOk(title, message, activity, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads the field at click time, so it closes whichever dialog was shown last,
				// which is this one unless another alert was shown since.
				mMaterialDialog.dismiss();
			}
		});
	}

	/**
	 * Unlike the other dialogs, activity must be non-null here. OK dismisses and finishes the
	 * activity, while the negative button only dismisses.
	 */
	public static void alertDialogMaterialCancel(String title, String message, final Activity activity){
		final MaterialDialog dialog = new MaterialDialog(activity);
		mMaterialDialog = dialog.setTitle(title).setMessage(message)
				.setPositiveButton("OK", new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						activity.finish();
					}
				}).setNegativeButton(activity.getString(R.string.lbl_action_cancel), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		mMaterialDialog.show();
	}

	public static void showProgressDialog(CharSequence message, Context context)
	{
		// Always cancelable, so the back key can close the spinner.
		showProgress(message, context, true);
	}

	public static void showProgress(CharSequence message, Context context, boolean cancelable) {
		ThreeBounce progressDrawable = new ThreeBounce();
		// The ThreeBounce drawable is tinted with the theme_client_primary color and replaces the
		// default indeterminate spinner.
		progressDrawable.setColor(context.getResources().getColor(R.color.theme_client_primary));

		// Closes any spinner still shown, so at most one ProgressDialog from these helpers is on
		// screen.
		dismissProgressDialog();
		progressDialog = new ProgressDialog(context);
		progressDialog.setIndeterminateDrawable(progressDrawable);
		progressDialog.setCancelable(cancelable);
		progressDialog.setMessage(message);
		progressDialog.show();

	}

	/**
	 * The reference is dropped after dismissing, so no finished activity is kept by it.
	 */
	public static void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

}
