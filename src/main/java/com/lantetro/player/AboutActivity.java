/*
 * Shows the about screen. It reads the "theme" preference, applies a matching style before
 * inflating the layout, and sets up a clickable licence link, three buttons that open store
 * listings and a feedback button. It then restyles those four buttons for themes 2 to 5. All setup
 * happens in onCreate. The activity itself listens only to the feedback button, while each store
 * button gets its own anonymous listener. The theme string is read once into a field and checked
 * in two separate chains, so both chains must use the same values.
 */
package com.lantetro.player;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity implements OnClickListener {

	// For Preferences
	private SharedPreferences getPreferences;

	// General
	TextView licence;
	Button bInstallLantetro;
	Button bInstallASS;
	Button bInstallFlappy;
	Button contactUs;
	/**
	 * Holds "1" to "5" from preferences and defaults to "1" when unset. Any other value skips both
	 * the style chain and the button chain, leaving the manifest theme and the layout's button
	 * backgrounds.
	 */
	String theme;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get the Preferences!
		getPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		theme = getPreferences.getString("theme", "1");

		// Change the view
		if (theme.contentEquals("1")) {
			// setTheme must run before setContentView below, because the style is applied when the
			// layout is inflated. The black theme also paints the window's decor view black.
			this.setTheme(R.style.BlackTheme);
			this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
		}
		else if (theme.contentEquals("2")) {
			this.setTheme(R.style.LightTheme);
		}
		else if (theme.contentEquals("3")) {
			this.setTheme(R.style.BlueTheme);
		}
		else if (theme.contentEquals("4")) {
			this.setTheme(R.style.GreenTheme);
		}
		else if (theme.contentEquals("5")) {
			this.setTheme(R.style.WhiteTheme);
		}

		setContentView(R.layout.about_activity);
		licence = (TextView) findViewById(R.id.tvLicence);
		// Html.fromHtml turns the anchor into a link span. The next line's LinkMovementMethod is
		// what makes that span respond to taps; without it the text shows but does nothing when
		// touched.
		licence.setText(Html.fromHtml("<a href=\"http://www.apache.org/licenses/LICENSE-2.0\">JazzyViewPager Library, Apache License</a>"));
		licence.setMovementMethod(LinkMovementMethod.getInstance());
		contactUs = (Button) findViewById(R.id.bContactUs);
		// Only this button uses the activity as its listener, so the activity's onClick always
		// means "send feedback".
		contactUs.setOnClickListener(this);

		bInstallASS = (Button) findViewById(R.id.bInstallASS);
		bInstallASS.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				// The market: scheme opens the store's details page for the given package id in
				// whatever app handles that scheme. The other two store buttons repeat this with a
				// different id.
				intent.setData(Uri.parse("market://details?id=com.lantetro.searchsdcard"));
				startActivity(intent);
			}
		});

		bInstallLantetro = (Button) findViewById(R.id.bInstallLantetro);
		bInstallLantetro.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.lantetro.explorer"));
				startActivity(intent);
			}
		});

		bInstallFlappy = (Button) findViewById(R.id.bInstallFlappy);
		bInstallFlappy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse("market://details?id=com.lantetro.jumpy"));
				startActivity(intent);
			}
		});

		// Theme "1" keeps the layout's own button backgrounds. Light, blue and green set white
		// text on their button drawable, while the white theme uses black text so it stays
		// readable.
		if (theme.contentEquals("2")) {
			contactUs.setBackgroundResource(R.layout.custom_button_player_light);
			contactUs.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallASS.setBackgroundResource(R.layout.custom_button_player_light);
			bInstallASS.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallLantetro.setBackgroundResource(R.layout.custom_button_player_light);
			bInstallLantetro.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallFlappy.setBackgroundResource(R.layout.custom_button_player_light);
			bInstallFlappy.setTextColor(Color.parseColor("#FFFFFF"));
		}
		else if (theme.contentEquals("3")) {
			contactUs.setBackgroundResource(R.layout.custom_button_player_blue);
			contactUs.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallASS.setBackgroundResource(R.layout.custom_button_player_blue);
			bInstallASS.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallLantetro.setBackgroundResource(R.layout.custom_button_player_blue);
			bInstallLantetro.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallFlappy.setBackgroundResource(R.layout.custom_button_player_blue);
			bInstallFlappy.setTextColor(Color.parseColor("#FFFFFF"));
		}
		else if (theme.contentEquals("4")) {
			contactUs.setBackgroundResource(R.layout.custom_button_player_green);
			contactUs.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallASS.setBackgroundResource(R.layout.custom_button_player_green);
			bInstallASS.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallLantetro.setBackgroundResource(R.layout.custom_button_player_green);
			bInstallLantetro.setTextColor(Color.parseColor("#FFFFFF"));
			bInstallFlappy.setBackgroundResource(R.layout.custom_button_player_green);
			bInstallFlappy.setTextColor(Color.parseColor("#FFFFFF"));
		}
		else if (theme.contentEquals("5")) {
			contactUs.setBackgroundResource(R.layout.custom_button_player_white);
			contactUs.setTextColor(Color.parseColor("#000000"));
			bInstallASS.setBackgroundResource(R.layout.custom_button_player_white);
			bInstallASS.setTextColor(Color.parseColor("#000000"));
			bInstallLantetro.setBackgroundResource(R.layout.custom_button_player_white);
			bInstallLantetro.setTextColor(Color.parseColor("#000000"));
			bInstallFlappy.setBackgroundResource(R.layout.custom_button_player_white);
			bInstallFlappy.setTextColor(Color.parseColor("#000000"));
		}
	}

	@Override
	public void onClick(View v) {

		// ACTION_SEND with a text type lets any sharing or mail app pick up the address, subject
		// and starter text put in the extras below.
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/email");
		email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@feedback.example"});
		email.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
		email.putExtra(Intent.EXTRA_TEXT, "Dear Developer, ");
		// Wrapping the intent in createChooser shows the app picker on every tap instead of
		// letting a default app take it silently.
		startActivity(Intent.createChooser(email, "Send Feedback:"));
	}

}
