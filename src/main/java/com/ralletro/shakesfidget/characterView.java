package com.ralletro.shakesfidget;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Shows a character: main info, portrait with mirror shards, guild crest, items and attributes.
 * The intent's interactionMode picks the item layout; mode 3 is another character's view.
 */
public class characterView extends genericView {
	/** The open attribute row, -1 while none is open. */
	public int openLayer = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_character);
		charData = sfApplication.sfData;
		interactionMode = getIntent().getIntExtra("interactionMode", 0);
		selectedCopycat = getIntent().getIntExtra("selectedCopycat", 0);

		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.char_maininfo, CharMainInfo.newInstance())
					.add(R.id.char_items, CharItems.newInstance())
					.add(R.id.char_attributes, interactionMode == 3 ? CharAttributes.newInstance(false, true) : CharAttributes.newInstance(true, false))
					.commit();
		}

		CharImgBuilder portrait = new CharImgBuilder();
		portrait.setDataSrc(true, (ImageView) findViewById(R.id.charFaces));
		portrait.execute(CharImgBuilder.MODE_CHARIMG, CharImgBuilder.MODIFY_NONE);

		CharImgOverlay mirror = new CharImgOverlay();
		mirror.setDataSrc(charData.mirrorShards);
		mirror.setOutput((ImageView) findViewById(R.id.charMirror));
		mirror.execute();

		if (charData.guildCrest != null) {
			CrestImgBuilder crest = new CrestImgBuilder();
			crest.setDataSrc(charData.guildCrest);
			crest.setOutput((ViewGroup) findViewById(R.id.charCrest));
			crest.execute("onePiece");
		}
	}

	/**
	 * Buys one point of attribute n (1-based) at the price its row shows, then shows the new gold,
	 * points and price.
	 */
	public void boostAttrib(int n) {
		int[] attrib = charData.playerCharAttribs[n - 1];
		long price = charData.TrueAttPreis[attrib[2]];
		if (price > 9999) price = (price / 100) * 100;
		if (charData.gold < price || attrib[2] + 1 >= charData.TrueAttPreis.length) return;

		charData.gold -= price;
		attrib[0]++;
		attrib[2]++;
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.char_maininfo, CharMainInfo.newInstance())
				.replace(R.id.char_attributes, CharAttributes.newInstance(true, false))
				.commit();
	}
}
