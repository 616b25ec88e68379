/*
 * Shows a site's name and underlined URL as one row, plus the decoded favicon image when a favicon
 * path is given. Views are bound in onFinishInflate, so setSite needs a row inflated from its
 * layout.
 */
package com.norvavia.sitechecker.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.core.Site;

public class WidgetSiteListItem extends RelativeLayout {
	
	private Site _site;
	private TextView _urlTextView;
	private TextView _name;
	private ImageView _faviconImage;
  

	public WidgetSiteListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		}
	public WidgetSiteListItem(Context context) {
		super(context);
	}
	
	public void setSite(Site site, String faviconPath){
		_site = site;
		SpannableString content = new SpannableString(site.getUrl());
	    // The span covers index 0 to the URL's length, so an empty URL gives an empty span and no
	    // underline.
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    
	    _urlTextView.setText(content);
		_name.setText(site.getName());
		
		// load favicon
		if (faviconPath != null && faviconPath.length() > 0) {
			Bitmap bmImg = BitmapFactory .decodeFile(faviconPath);
			this._faviconImage.setImageBitmap(bmImg);
			this._faviconImage.setVisibility(View.VISIBLE);
		}
		else {
			this._faviconImage.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		_name = (TextView)findViewById(R.id.list_item_name);
		_urlTextView = (TextView)findViewById(R.id.list_item_url);
		_faviconImage = (ImageView)findViewById(R.id.favicon_image);
		
  }

}
