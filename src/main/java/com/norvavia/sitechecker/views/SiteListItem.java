/*
 * Draws one monitored Site as a row in the main list: name, underlined URL, status, last check
 * time, duration in seconds, and either a progress bar or a result image. The row's background and
 * which detail fields show depend on the status string. The icon is a cloud image for
 * cloud-enabled sites and the cached favicon otherwise. Views are looked up in onFinishInflate, so
 * setSite needs an inflated row, and each branch sets every view's state so that a recycled row
 * keeps nothing from its previous site.
 */
package com.norvavia.sitechecker.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.core.Site;

public class SiteListItem extends RelativeLayout {
	
	private Site _site;
	private TextView _urlTextView;
	private TextView _statusTextView;
	private TextView _dateTextView;
	private TextView _dateTextViewLabel;
	private TextView _statusTextViewLabel;

	private ImageView _image;
	private TextView _time;
	private TextView _timeLabel;
	private ProgressBar _progress;
	private TextView _name;
	private ImageView _faviconImage;
  

	public SiteListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		}
	public SiteListItem(Context context) {
		super(context);
	}
	
	public void setSite(Site site, String faviconPath){
		_site = site;
		SpannableString content = new SpannableString(site.getUrl());
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    
	    _urlTextView.setText(content);
	    _statusTextView.setText(site.getStatus());
	    _dateTextView.setText(site.getLastChecked().toLocaleString());
	    _progress.setProgress(site.getProgress());
		_time.setText(Long.toString(site.getSeconds()) + " seconds");
		_name.setText(site.getName());
		// The progress bar and the result image are never shown together; the site's progress flag
		// decides which one appears.
		if (site.getProgressVisible()) {
		    _progress.setVisibility(View.VISIBLE);
			_image.setVisibility(View.GONE);
		}
		else {
			_progress.setVisibility(View.GONE);
			_image.setVisibility(View.VISIBLE);
			}
		
		// Status "-1" hides the status, date and time fields and their labels and clears the
		// background. Status "200" and every other value show those fields, each on its own
		// background colour.
		if (site.getStatus().equals("-1")) {
			this.setBackgroundColor(Color.TRANSPARENT);	
			this._statusTextView.setVisibility(View.GONE);
			this._statusTextViewLabel.setVisibility(View.GONE);
			this._dateTextView.setVisibility(View.GONE);
			this._dateTextViewLabel.setVisibility(View.GONE);
			this._time.setVisibility(View.GONE);
			this._timeLabel.setVisibility(View.GONE);
			
			}
		else if (site.getStatus().equals("200")) {
			this.setBackgroundColor(Color.parseColor("#7BB012"));
			this._statusTextView.setVisibility(View.VISIBLE);
			this._statusTextViewLabel.setVisibility(View.VISIBLE);
			this._dateTextView.setVisibility(View.VISIBLE);
			this._dateTextViewLabel.setVisibility(View.VISIBLE);
			this._time.setVisibility(View.VISIBLE);
			this._timeLabel.setVisibility(View.VISIBLE);
			
		}
		else {
			this.setBackgroundColor(Color.parseColor("#BC0000"));	
			this._statusTextView.setVisibility(View.VISIBLE);
			this._statusTextViewLabel.setVisibility(View.VISIBLE);
			this._dateTextView.setVisibility(View.VISIBLE);
			this._dateTextViewLabel.setVisibility(View.VISIBLE);
			this._time.setVisibility(View.VISIBLE);
			this._timeLabel.setVisibility(View.VISIBLE);
			
		}
		// load favicon
		if (site.isCloudEnabled()) {
			// For cloud-enabled sites, "-1" gets the normal cloud image just as "200" does; any
			// other status gets the down variant.
			if (site.getStatus().equals("200") || site.getStatus().equals("-1"))
				this._faviconImage.setImageResource(R.drawable.cloud_image);
			else
				this._faviconImage.setImageResource(R.drawable.cloud_image_down);
			
			// Padding is set in both icon branches because the view is reused: the cloud image
			// gets a 5-pixel inset on every side but the bottom, and the favicon gets none.
			this._faviconImage.setPadding(5, 5, 5, 0);
			this._faviconImage.setVisibility(View.VISIBLE);
		}
		else if (faviconPath != null && faviconPath.length() > 0) {
			// decodeFile returns null for a file it cannot decode, which leaves the image empty
			// while the view stays visible.
			Bitmap bmImg = BitmapFactory .decodeFile(faviconPath);
			this._faviconImage.setImageBitmap(bmImg);
			this._faviconImage.setPadding(0, 0, 0, 0);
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
		_statusTextView = (TextView)findViewById(R.id.list_item_status);
		_statusTextViewLabel = (TextView)findViewById(R.id.list_item_status_label);
		_dateTextView = (TextView)findViewById(R.id.list_item_date);
		_dateTextViewLabel = (TextView)findViewById(R.id.list_item_date_label);
		_progress = (ProgressBar)findViewById(R.id.progressBar1);
		_timeLabel = (TextView)findViewById(R.id.list_item_time_label);
		_time = (TextView)findViewById(R.id.list_item_time);
		_image = (ImageView)findViewById(R.id.result_image);
		_faviconImage = (ImageView)findViewById(R.id.favicon_image);
		
  }
	/**
	 * Returns the row's progress bar, so callers can change it without going through setSite.
	 */
	public ProgressBar getProgressBar() {
		return this._progress;
	}

}
