/*
 * Gate screen shown before the game. It initializes Presto, then opens MainActivity at once if a
 * stored flag says the terms were accepted. Otherwise it shows a layout, looked up by name, whose
 * accept button stores the flag and continues. Result_Scanning builds an error text and shows it
 * in a dialog whose only button closes this screen.
 */
package com.bravafen.txyx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

import com.bishopsoft.Presto.SDK.Presto;
import com.weltania.android.ui.BRUIAgreement;

public class TermsActivity extends BRUIAgreement
{
	private static final String PREFS_NAME = "UserPrefs";
	private static final String KEY_TERMS_ACCEPTED = "TermsAccepted";

	public Context activityContext;
	private Handler resultHandler = new Handler();
	private String resultMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		activityContext = this;
		// Presto is initialized before the acceptance check, so this runs on every launch, even
		// when the screen is skipped.
		Presto.getInstance().Presto_Init(this);

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		boolean acceptedTerms = prefs.getBoolean(KEY_TERMS_ACCEPTED, false);

		if (acceptedTerms)
		{
			startMain();
			return;
		}

		setContentView(getResources().getIdentifier("activity_terms", "layout", getPackageName()));
		Button acceptButton = findViewById(getResources().getIdentifier("accept_button", "id", getPackageName()));
		// If the named view is not found, nothing can store the flag or leave this screen.
		if (acceptButton != null)
		{
			acceptButton.setOnClickListener(view -> {
				prefs.edit().putBoolean(KEY_TERMS_ACCEPTED, true).apply();
				startMain();
			});
		}
	}

	private void startMain()
	{
		startActivity(new Intent(this, MainActivity.class));
		// Finishing removes the terms screen, so Back from the game does not return here.
		finish();
	}

	public void Result_Scanning(String errMsg, int code, String param, String languageKey)
	{
		// The raw errMsg is shown unless languageKey names an existing string resource.
		resultMessage = errMsg;
		int resourceId = 0;
		if (languageKey != null && languageKey.length() > 0)
		{
			resourceId = getResources().getIdentifier(languageKey, "string", activityContext.getPackageName());
		}
		if (resourceId != 0)
		{
			String msg = "[Error_%d:%s] ";
			if (param == null || param.equals(""))
			{
				msg = "[Error_%d] ";
			}
			// With code 5 and param "x" the text starts "[Error_5:x] ". With an empty param it
			// starts "[Error_5] " and the extra argument is ignored.
			resultMessage = String.format(msg + activityContext.getResources().getString(resourceId), code, param);
		}
		// The handler is bound to the thread that created the activity, so the dialog is built
		// there whatever thread calls this.
		resultHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				AlertDialog.Builder alertDlg = new AlertDialog.Builder(activityContext);
				alertDlg.setTitle("Warning");
				alertDlg.setMessage(resultMessage);
				alertDlg.setCancelable(false);
				alertDlg.setPositiveButton("Finish", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				alertDlg.show();
			}
		});
	}
}
