/*
 * Renders one SiteHistory record as a list row: underlined URL, status coloured by outcome,
 * locale-formatted check time, duration, a cloud marker for records from the cloud, and a check
 * box. Child views are found in onFinishInflate, so setSite works only on a row inflated from its
 * layout. Ticking the box writes back into the bound record, and tapping the row opens
 * ViewSiteHistoryItemActivity with that record's details and the parent site id.
 */
package com.norvavia.sitechecker.views;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvavia.sitechecker.R;
import com.norvavia.sitechecker.ViewSiteHistoryItemActivity;
import com.norvavia.sitechecker.core.SiteHistory;

import java.text.SimpleDateFormat;

public class SiteHistoryListItem extends LinearLayout {
	
	private SiteHistory _site;
	private TextView _urlTextView;
	private TextView _statusTextView;
	private TextView _dateTextView;
	private Context _context;
	private ImageView _image;
	private TextView _time;
	private CheckBox _check;
	private LinearLayout _layout;
	private ImageView _histRanImage;
	/**
	 * Text colour for status "200"; any other status is shown in red.
	 */
	private static final int STATUS_OK_COLOR = Color.rgb(51, 153, 0);
	private long _siteId;

	public SiteHistoryListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		_context = context;
	}
	public SiteHistoryListItem(Context context) {
		super(context);
		_context = context;
	}
	
	public void setSite(SiteHistory site, long siteId){
		// _site is set before the check box is updated because setChecked can fire the listener,
		// which writes into _site. On a recycled row, the reverse order would copy this record's
		// state into the previously bound record.
		_site = site;
		_siteId = siteId;
		_check.setChecked(site.isChecked());
		SpannableString content = new SpannableString(site.getUrl());
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    
	    _urlTextView.setText(content);
	    _statusTextView.setText(site.getStatus());
	    
	    java.text.DateFormat sdf = SimpleDateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.MEDIUM);
	    String dateFrom = sdf.format(site.getLastChecked());
		_dateTextView.setText(dateFrom);
		_time.setText(Long.toString(site.getTimeTaken()) + " seconds");
		
		// Hidden for every record; nothing in this class makes it visible.
		_histRanImage.setVisibility(View.GONE);
		if (site.getStatus().equals("200"))
			_statusTextView.setTextColor(STATUS_OK_COLOR);
		else
			_statusTextView.setTextColor(Color.RED);
		
		// Both branches set the visibility because a recycled row may still show the cloud image
		// of an earlier record.
		if (!site.isFromCloud()) {
			_image.setVisibility(View.GONE);
		}
		else {
			_image.setVisibility(View.VISIBLE);
			_image.setImageResource(R.drawable.history_cloud);
		}
		}
	@Override
	protected void onFinishInflate() { 
		super.onFinishInflate();
		_urlTextView = (TextView)findViewById(R.id.history_list_item_url);
		_statusTextView = (TextView)findViewById(R.id.history_list_item_status);
		_dateTextView = (TextView)findViewById(R.id.history_list_item_date);
		_image = (ImageView)findViewById(R.id.history_result_image);
		_time = (TextView)findViewById(R.id.history_list_item_time);
		_histRanImage = (ImageView)findViewById(R.id.hist_image_ran_from);
		_check = (CheckBox)findViewById(R.id.hist_check);
		_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				_site.setIsChecked(isChecked);
			}
		});
		_layout = (LinearLayout)findViewById(R.id.hist_layout_fullwrap);
		_layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The extras are read from _site at tap time, so they reflect whichever record is
				// bound at that moment.
				Intent intent = new Intent(_context, ViewSiteHistoryItemActivity.class);
				intent.putExtra("site_history_url", _site.getUrl());
				intent.putExtra("site_history_content", _site.getContent());
				intent.putExtra("siteHistoryId", _site.getGuid().toString());
				intent.putExtra("historyId", _site.getId());
				intent.putExtra("siteId", _siteId);
				intent.putExtra("isFromCloud", _site.isFromCloud());
				_context.startActivity(intent);
			}
			
		});
  }

}
