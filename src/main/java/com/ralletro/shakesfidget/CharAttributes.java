/*
 * Shows five attribute rows for the character held by the host activity. Each row is three
 * consecutive children of the root layout: a header, a detail panel and a boost container.
 * onCreate reads the editable and other-character flags that newInstance stored in the arguments.
 * onCreateView labels the rows, computes each row's values and text, and tags every header and
 * boost bar with its row index. The two click listeners read that tag: header clicks toggle panels
 * and record the open row in the activity's openLayer, so a rebuilt view reopens it, and boost
 * clicks pass the row to the activity.
 */
package com.ralletro.shakesfidget;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CharAttributes extends Fragment {
	/**
	 * When true, each row shows a boost price and buy button, and header clicks also toggle the
	 * boost container.
	 */
	private boolean mEditable = false;
	/**
	 * When true, the remaining-time part of buff and debuff text is left out.
	 */
	private boolean mOtherChar = false;
	/**
	 * One price per row, filled only when editable; each price is shown as two parts, the quotient
	 * and the remainder of division by 100.
	 */
	private long [] boostPrices = new long [5];
	private sfApplication mainApp;
	private sfData charData;

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @return A new instance of fragment CharAttributes.
	 */
	public static CharAttributes newInstance(boolean editable, boolean otherChar) {
		CharAttributes fragment = new CharAttributes();
		// The flags go into arguments rather than fields because the framework restores arguments
		// when it recreates the fragment, and onCreate reads them back.
		Bundle args = new Bundle();
		args.putBoolean("editable",editable);
		args.putBoolean("otherChar",otherChar);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this no-argument constructor, so state must come
	 * from the arguments.
	 */
	public CharAttributes() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mainApp = (sfApplication) getActivity().getApplication();

		// Precondition: the fragment was created through newInstance, otherwise getArguments
		// returns null.
		mEditable = getArguments().getBoolean("editable");
		mOtherChar = getArguments().getBoolean("otherChar");
	}

    /**
     * Sets the fifteen static labels, three per row, from interface strings by numeric key.
     */
    private void labelInterface(View view)
    {
        ((TextView)view.findViewById(R.id.label_60)).setText(genericView.getInterfaceString(60));
        ((TextView)view.findViewById(R.id.label_65)).setText(genericView.getInterfaceString(65));
        ((TextView)view.findViewById(R.id.label_4530)).setText(genericView.getInterfaceString(4530));

        ((TextView)view.findViewById(R.id.label_61)).setText(genericView.getInterfaceString(61));
        ((TextView)view.findViewById(R.id.label_66)).setText(genericView.getInterfaceString(66));
        ((TextView)view.findViewById(R.id.label_4531)).setText(genericView.getInterfaceString(4531));

        ((TextView)view.findViewById(R.id.label_62)).setText(genericView.getInterfaceString(62));
        ((TextView)view.findViewById(R.id.label_67)).setText(genericView.getInterfaceString(67));
        ((TextView)view.findViewById(R.id.label_4532)).setText(genericView.getInterfaceString(4532));

        ((TextView)view.findViewById(R.id.label_63)).setText(genericView.getInterfaceString(63));
        ((TextView)view.findViewById(R.id.label_68)).setText(genericView.getInterfaceString(68));
        ((TextView)view.findViewById(R.id.label_4533)).setText(genericView.getInterfaceString(4533));

        ((TextView)view.findViewById(R.id.label_64)).setText(genericView.getInterfaceString(64));
        ((TextView)view.findViewById(R.id.label_69)).setText(genericView.getInterfaceString(69));
        ((TextView)view.findViewById(R.id.label_4534)).setText(genericView.getInterfaceString(4534));
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_char_attributes, container, false);
        // Labels are set before the data check so they show even when no character data is loaded.
        this.labelInterface(v);

		// The host activity must be a characterView, and its charData is read again each time the
		// view is built.
		charData = ((characterView)getActivity()).charData;

		// Without data the labelled but otherwise empty layout is returned.
		if (charData == null) return v;

		// tmpLifeFactor is 5 unless playerCharData[0] is "2" (gives 2) or "3" (gives 4); it scales
		// the life value in row 3.
		float tmpLifeFactor = 5, tmpDamageFactor = 0;
		if (charData.playerCharData[0].equals("2")) tmpLifeFactor = 2;
		else if (charData.playerCharData[0].equals("3")) tmpLifeFactor = 4;
		int tmpHealth = 0;

		// If any of the three potion slots has descriptor "16", tmpHealth becomes the absolute
		// bonus of row 3, later used as a percentage multiplier on life.
		for (int i = 0; i < 3; i++) {
			if (charData.playerPotionsDesc[i] != null)
				if (charData.playerPotionsDesc[i][1].equals(
						"16"))
					tmpHealth = Math.abs(charData.playerCharAttribs[3][3]);
		}

		// Elements 0 and 1 are the low and high damage values that the damage rows scale.
		int [] tmpDamages = charData.getSGData("MINMAX_DAMAGES");

		int index = 0;
		// i steps by 3 through children 0 to 14, so the layout must keep the header, detail and
		// boost order for all five rows; index is the row number 0 to 4.
		for (int i = 0; i < 15; i+=3) {
			ViewGroup vHeaderLayout = (ViewGroup)((ViewGroup)v).getChildAt(i),
				      vDetailLayout = (ViewGroup)((ViewGroup)v).getChildAt(i+1),
				      vBoostLayout = (ViewGroup)((ViewGroup)((ViewGroup)v).getChildAt(i+2)).getChildAt(0);

			// Both listeners read this tag to find their row.
			vHeaderLayout.setTag(R.id.item_index,Integer.valueOf(index));
			vHeaderLayout.setOnClickListener(new OnItemClickListener());
			vBoostLayout.setTag(R.id.item_index,Integer.valueOf(index));

			vBoostLayout.getChildAt(2).setOnClickListener(new OnBoostClickListener());

			String detailText = "";
			String attrDesc = "";
			// Displayed points are the sum of columns 0 and 1 of the row.
			int attrPoints = (charData.playerCharAttribs[index][0] + charData.playerCharAttribs[index][1]);

			if (mEditable) {
				// Prices above 9999 are rounded down to a multiple of 100, for example 12345
				// becomes 12300.
				boostPrices[index] = charData.TrueAttPreis[charData.playerCharAttribs[index][2]];
				if (boostPrices[index] > 9999) boostPrices[index] = (boostPrices[index] / 100) * 100;

				// Each part is hidden when zero: 12300 shows 123 and hides the remainder, while
				// 250 shows 2 and 50.
				if (boostPrices[index] / 100 > 0) {
					((TextView)vBoostLayout.getChildAt(0)).setText(mainApp.nf.format(boostPrices[index] / 100));
					((TextView)vBoostLayout.getChildAt(0)).setVisibility(View.VISIBLE);
				} else {
					((TextView)vBoostLayout.getChildAt(0)).setVisibility(View.GONE);
				}
				if ((boostPrices[index] % 100) > 0) {
					((TextView)vBoostLayout.getChildAt(1)).setText(mainApp.nf.format(boostPrices[index] % 100));
					((TextView)vBoostLayout.getChildAt(1)).setVisibility(View.VISIBLE);
				} else {
					((TextView)vBoostLayout.getChildAt(1)).setVisibility(View.GONE);
				}

				// The buy button is hidden whenever gold is below the price.
				if (charData.gold < boostPrices[index]) {
					vBoostLayout.getChildAt(2).setVisibility(View.GONE);
				} else {
					vBoostLayout.getChildAt(2).setVisibility(View.VISIBLE);
				}
			} else {
				vBoostLayout.setVisibility(View.GONE);
			}

			boolean tmpShowDamage = false;

			switch (index) {
				case 0: // Strength
					// Damage factor is 1 + points/10, then raised by DamageBonusGroup percent;
					// with 40 points and a bonus of 10 the factor is 5.5, so damages 10 and 20
					// show as 55 - 110.
					if (charData.playerCharData[0].equals("1")) {
						tmpShowDamage = true;
						attrDesc = genericView.getInterfaceString(4540);
						tmpDamageFactor = 1 + (float)attrPoints / 10;
						tmpDamageFactor = tmpDamageFactor + tmpDamageFactor * charData.singleDemonsData.get("DamageBonusGroup") / 100;
						detailText = genericView.getInterfaceString(160);
						((TextView)vHeaderLayout.getChildAt(3)).setText(Math.round(tmpDamages[0] * tmpDamageFactor) + " - " + Math.round(tmpDamages[1] * tmpDamageFactor));
					} else {
						// Rows without a damage range show half the points, by integer division,
						// so 41 shows 20.
						attrDesc = genericView.getInterfaceString(4535);
						((TextView)vHeaderLayout.getChildAt(3)).setText(""+(attrPoints / 2));
					}
					break;
				case 1: // Dexterity
					if (charData.playerCharData[0].equals("3")) {
						tmpShowDamage = true;
						attrDesc = genericView.getInterfaceString(4541);
						tmpDamageFactor = 1 + (float)attrPoints / 10;
						tmpDamageFactor = tmpDamageFactor + tmpDamageFactor * charData.singleDemonsData.get("DamageBonusGroup") / 100;
						detailText = genericView.getInterfaceString(160);
						((TextView)vHeaderLayout.getChildAt(3)).setText(Math.round(tmpDamages[0] * tmpDamageFactor) + " - " + Math.round(tmpDamages[1] * tmpDamageFactor));
					} else {
						attrDesc = genericView.getInterfaceString(4536);
						((TextView)vHeaderLayout.getChildAt(3)).setText(""+(attrPoints / 2));
					}
					break;
				case 2:
					if (charData.playerCharData[0].equals("2")) {
						tmpShowDamage = true;
						attrDesc = genericView.getInterfaceString(4542);
						tmpDamageFactor = 1 + (float)attrPoints / 10;
						tmpDamageFactor = tmpDamageFactor + tmpDamageFactor * charData.singleDemonsData.get("DamageBonusGroup") / 100;
						detailText = genericView.getInterfaceString(160);
						((TextView)vHeaderLayout.getChildAt(3)).setText(Math.round(tmpDamages[0] * tmpDamageFactor) + " - " + Math.round(tmpDamages[1] * tmpDamageFactor));
					} else {
						attrDesc = genericView.getInterfaceString(4537);
						((TextView)vHeaderLayout.getChildAt(3)).setText(""+(attrPoints / 2));
					}
					break;
				case 3: // Life
					// Life is (1 + tmpHealth/100 if a potion matched, else 1) times
					// 2·factor·points times (0.5 + playerXP[0]/2), plus LifeBonusSingle percent;
					// factor 5, 100 points, playerXP[0] 10 and bonus 10 give 5500 + 550 = 6050.
					Float tmpLife = (tmpHealth > 0) ? (float) (100 + tmpHealth) / 100 : 1;
					tmpLife = tmpLife * (2 * tmpLifeFactor * attrPoints) * (0.5f + ((float) charData.playerXP[0] / 2));
					tmpLife += charData.singleDemonsData.get("LifeBonusSingle") * tmpLife / 100;
					((TextView) vHeaderLayout.getChildAt(3)).setText("" + Math.round(tmpLife));
					break;
				case 4: // Crit. chance
					// The ×100 and /100 cancel, leaving points·25 / (playerXP[0]·10), clamped to
					// 0..50; 200 points with playerXP[0] 40 give 12.5%.
					float tmpKritische = ((float)attrPoints * 25 / ((float) charData.playerXP[0] * 10) * 100) / 100;
					if (tmpKritische < 0) tmpKritische = 0;
					if (tmpKritische > 50) tmpKritische = 50;

					attrDesc = "(" + genericView.getInterfaceString(215) + " 50%)";
					((TextView)vHeaderLayout.getChildAt(3)).setText(mainApp.df.format(tmpKritische) + "%");
					break;
			}

			// The freshly inflated detail text is kept and appended after a blank line, since it
			// is overwritten below.
			String debuffDesc = (String)((TextView)vDetailLayout.getChildAt(0)).getText();
			// A positive column 3 marks a buff. Values up to 25 are a percentage whose bonus is
			// recovered from the total: total 110 at 10 gives base 100 and bonus 10, shown as
			// column 1 minus 10 plus 10. Larger values are used as the bonus amount itself.
			if (charData.playerCharAttribs[index][3] > 0) {
				int tmpBonus = charData.playerCharAttribs[index][3];
				if (charData.playerCharAttribs[index][3] <= 25) {
					float tmpBase = (float)(charData.playerCharAttribs[index][0] + charData.playerCharAttribs[index][1]) / ((float)(100 + charData.playerCharAttribs[index][3]) / 100);
					tmpBonus = Math.round(tmpBase * ((float)charData.playerCharAttribs[index][3] / 100));
				}
				// Buff
				((TextView)vDetailLayout.getChildAt(0)).setText((genericView.getInterfaceString(167) + " " + charData.playerCharAttribs[index][0]) + " + " +
						genericView.getInterfaceString(168) + " " + (charData.playerCharAttribs[index][1] - tmpBonus) + " + " +
						genericView.getInterfaceString(313) + " " + tmpBonus +
						(mOtherChar ? "" : (" (" + genericView.getInterfaceString(314) + " " + sfData.formatTime(charData.playerCharAttribs[index][4] * 1000L + charData.timeDiff, true) + ")")) +
						((index == 3 && charData.singleDemonsData.get("LifeBonusSingle") > 0) ? "\n" + String.format(genericView.getInterfaceString(12010), String.valueOf(charData.singleDemonsData.get("LifeBonusSingle"))) : "") +
						((tmpShowDamage && charData.singleDemonsData.get("DamageBonusGroup") > 0) ? "\n" + String.format(genericView.getInterfaceString(12008), String.valueOf(charData.singleDemonsData.get("DamageBonusGroup"))) : "") +
						"\n\n" + debuffDesc + (attrDesc.equals("") ? "" : (" " + attrDesc)));
			} else if (charData.playerCharAttribs[index][3] < 0) {
				// Debuff
				((TextView)vDetailLayout.getChildAt(0)).setText((genericView.getInterfaceString(167) + " " + charData.playerCharAttribs[index][0]) + " + " +
						genericView.getInterfaceString(168) + " " + (charData.playerCharAttribs[index][1]) + ", " +
						genericView.getInterfaceString(313) + " " + Math.abs(charData.playerCharAttribs[index][3]) + "%" +
						(mOtherChar ? "" : (" (" + genericView.getInterfaceString(314) + " " + sfData.formatTime(charData.playerCharAttribs[index][4] * 1000L + charData.timeDiff, true) + ")")) +
						((index == 3 && charData.singleDemonsData.get("LifeBonusSingle") > 0) ? "\n" + String.format(genericView.getInterfaceString(12010), String.valueOf(charData.singleDemonsData.get("LifeBonusSingle"))) : "") +
						((tmpShowDamage && charData.singleDemonsData.get("DamageBonusGroup") > 0) ? "\n" + String.format(genericView.getInterfaceString(12008), String.valueOf(charData.singleDemonsData.get("DamageBonusGroup"))) : "") +
						"\n\n" + debuffDesc + (attrDesc.equals("") ? "" : (" " + attrDesc)));
			} else {
				// Normal
				((TextView)vDetailLayout.getChildAt(0)).setText((genericView.getInterfaceString(167) + " " + charData.playerCharAttribs[index][0]) + " + " +
						genericView.getInterfaceString(168) + " " + (charData.playerCharAttribs[index][1]) +
						((index == 3 && charData.singleDemonsData.get("LifeBonusSingle") > 0) ? "\n" + String.format(genericView.getInterfaceString(12010), String.valueOf(charData.singleDemonsData.get("LifeBonusSingle"))) : "") +
						((tmpShowDamage && charData.singleDemonsData.get("DamageBonusGroup") > 0) ? "\n" + String.format(genericView.getInterfaceString(12008), String.valueOf(charData.singleDemonsData.get("DamageBonusGroup"))) : "") +
						"\n\n" + debuffDesc + (attrDesc.equals("") ? "" : (" " + attrDesc)));
			}

			// Reopens the row remembered by the activity, showing both its detail panel and its
			// boost container.
			if (((characterView)getActivity()).openLayer == index) {
				vDetailLayout.setVisibility(View.VISIBLE);
				((ViewGroup)v).getChildAt(i+2).setVisibility(View.VISIBLE);
				((TextView)vHeaderLayout.getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dropdown_open,0,0,0);
			} else {
				vDetailLayout.setVisibility(View.GONE);
			}
			// Only damage rows set detailText; other rows keep the layout's header text.
			if (!detailText.equals("")) {
				((TextView)vHeaderLayout.getChildAt(2)).setText(detailText);
			}
			((TextView)vHeaderLayout.getChildAt(1)).setText(""+attrPoints);
			index++;
		}


		return v;
	}

	/**
	 * Sends a boost request for the row whose buy button was pressed.
	 */
	private class OnBoostClickListener implements View.OnClickListener {
		public void onClick(View v) {
			// The button's parent is the tagged boost bar; the index is passed on one-based.
			int myIndex = (Integer)((View)v.getParent()).getTag(R.id.item_index);

			// Clicks can arrive after the fragment is detached, when there is no activity.
			if (getActivity() != null)
				((characterView)getActivity()).boostAttrib(myIndex + 1);
		}
	}

	/**
	 * Toggles a row's detail panel, closing any other open row first so at most one stays open.
	 */
	private class OnItemClickListener implements View.OnClickListener {
		public void onClick(View v) {
			int myIndex = (Integer)v.getTag(R.id.item_index);

			int oldOpenIndex = ((characterView)getActivity()).openLayer;
			// Other rows are reached by index·3 + 0, 1 and 2 within the header's parent, which
			// relies on the three-children-per-row layout.
			if (oldOpenIndex > -1 && oldOpenIndex != myIndex) {
				((ViewGroup) v.getParent()).getChildAt(oldOpenIndex*3+1).setVisibility(View.GONE);
				((ViewGroup)v.getParent()).getChildAt(oldOpenIndex*3+2).setVisibility(View.GONE);

				((TextView) ((ViewGroup)((ViewGroup) v.getParent()).getChildAt(oldOpenIndex*3+0)).getChildAt(0))
						.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dropdown,0,0,0);
			}

			View vDetails = ((ViewGroup)v.getParent()).getChildAt(myIndex*3+1);
			// The new state is stored in openLayer, with -1 meaning no row is open, so
			// onCreateView can restore it.
			if (vDetails.getVisibility() != View.VISIBLE) {
				((TextView) ((ViewGroup)v).getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dropdown_open, 0, 0, 0);
				vDetails.setVisibility(View.VISIBLE);
				((characterView)getActivity()).openLayer = myIndex;
			} else {
				((TextView) ((ViewGroup)v).getChildAt(0)).setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_dropdown, 0, 0, 0);
				vDetails.setVisibility(View.GONE);
				((characterView)getActivity()).openLayer = -1;
			}

			// The boost container is toggled on its own visibility, separately from the detail
			// panel.
			if (mEditable) {
				vDetails = ((ViewGroup) v.getParent()).getChildAt(myIndex * 3 + 2);
				if (vDetails.getVisibility() != View.VISIBLE) {
					vDetails.setVisibility(View.VISIBLE);
				} else {
					vDetails.setVisibility(View.GONE);
				}
			}
		}
	}
}
