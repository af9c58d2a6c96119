/*
 * Draws one route-book row as a horizontal LinearLayout wrapping the inflated itemview layout,
 * which holds a left icon, a name line, an optional description line and a button that is never
 * shown. The constructor binds the first item, and resetView rebinds a recycled row with new
 * content by looking up the children again by id. The highlighted row gets the green background,
 * and the others get listview_bg.
 */
package com.evleria.traffic.route;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evleria.traffic.R;

public class RouteItemView extends LinearLayout
{
	private ImageButton button;
	private View view;
	private final int ITEMHEIGHT = 45;
	private boolean ishasLeaf;
	private ImageView leafImage;

	public RouteItemView(Context context, Drawable drawable, String itemName,
			String itemDescribe,boolean hasLeaf, boolean isIndex) {
		super(context);
		// Inflated without a parent and added as the only child at the end of the constructor;
		// resetView's findViewById calls search inside it.
		view = LayoutInflater.from(context).inflate(R.layout.itemview, null);
		ishasLeaf = hasLeaf;
		leafImage = new ImageView(context);

		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);

		if (isIndex)
		{
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.green));
		}
		else
		{
			view.setBackgroundResource(R.drawable.listview_bg);
		}
		ImageView iconImage = (ImageView) view.findViewById(R.id.leftIcon);
		// With a null drawable the icon keeps whatever the layout defines, whereas resetView
		// clears it.
		if (drawable != null)
		{
			iconImage.setImageDrawable(drawable);
			iconImage.setPadding(20, 0, 10, 0);
		}
	

		button = (ImageButton) view.findViewById(R.id.button);
		button.setVisibility(LinearLayout.GONE);

		TextView nameText = (TextView) view.findViewById(R.id.name);
		TextView describeText = (TextView) view.findViewById(R.id.describe);
		View llayout = view.findViewById(R.id.textlayout);
		llayout.setMinimumHeight(69);

		nameText.setTextSize(18);	
	
		// The name is parsed as HTML, so markup in the navigation text is rendered rather than
		// shown as text.
		nameText.setText(Html.fromHtml(itemName));

		// A null or whitespace-only description hides the second line and pads the name evenly
		// above and below. Otherwise the description shows as a gray single line with marquee
		// ellipsizing.
		if ((itemDescribe == null) || (itemDescribe.trim().equals(""))) {
			
			nameText.setPadding(10, 15, 5, 15);
			nameText.setGravity(Gravity.CENTER_VERTICAL);
			describeText.setVisibility(GONE);

		} else {
			describeText.setTextColor(Color.GRAY);
			describeText.setTextSize(15);
			describeText.setText(itemDescribe);
			describeText.setVisibility(VISIBLE);
			nameText.setPadding(10, 20, 5, 0);
			describeText.setPadding(10, 0, 5, 15);
			describeText.setSingleLine();
			describeText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		}
	
		// Kept unfocusable so the row itself can still receive the list's item clicks.
		button.setFocusable(false);
		
		this.addView(view);
	}

	public ImageButton getButton() {
		return button;
	}

	public boolean getHasLeaf()
	{
		return ishasLeaf;
	}

	public void setHasLeaf(boolean hasLeaf)
	{
		this.ishasLeaf = hasLeaf;
		}


	public void resetView(Context context, Drawable drawable, String itemName,
			String itemDescribe, boolean isHasLeaf,boolean isindex) {
		// Unlike the constructor, only a null description counts as absent here, and a null name
		// hides the name line.
		if (isindex) {
			view.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.green));
		} else {
			view.setBackgroundResource(R.drawable.listview_bg);
		}

		if (drawable != null) {
			((ImageView) this.findViewById(R.id.leftIcon))
					.setImageDrawable(drawable);
			((ImageView) this.findViewById(R.id.leftIcon)).setPadding(20, 0,
					10, 0);
		} else {
			((ImageView) this.findViewById(R.id.leftIcon)).setImageDrawable(null);
		}

		if (itemName != null) {
				((TextView) this.findViewById(R.id.name)).setText(Html.fromHtml(itemName));
			((TextView) this.findViewById(R.id.name)).setVisibility(VISIBLE);
		} else {
			((TextView) this.findViewById(R.id.name)).setVisibility(GONE);
		}

		// Name padding uses 15 on top here, against the constructor's 20.
		if (itemDescribe != null) {
			((TextView) this.findViewById(R.id.name)).setPadding(10, 15, 5, 0);
			((TextView) this.findViewById(R.id.describe))
					.setText(itemDescribe);
			((TextView) this.findViewById(R.id.describe))
					.setVisibility(VISIBLE);
			((TextView) this.findViewById(R.id.describe)).setPadding(10, 0, 5,
					15);
		} else {
			((TextView) this.findViewById(R.id.name))
					.setPadding(10, 15, 5, 15);
			((TextView) this.findViewById(R.id.describe))
					.setVisibility(GONE);
		}

	
		button = (ImageButton) view.findViewById(R.id.button);
		// Set INVISIBLE, so the button keeps its space, whereas the constructor used GONE.
		button.setVisibility(INVISIBLE);
		button.setFocusable(false);
	}

	}
