package com.ralletro.shakesfidget;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: counts the launch for the rating prompt and leads to the character and dungeon
 * screens.
 */
public class sfAppActivity extends genericView {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		AppRater.app_launched(this);

		findViewById(R.id.button_character).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(sfAppActivity.this, characterView.class));
			}
		});
		findViewById(R.id.button_dungeons).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(sfAppActivity.this, dungeonsView.class));
			}
		});
	}
}
