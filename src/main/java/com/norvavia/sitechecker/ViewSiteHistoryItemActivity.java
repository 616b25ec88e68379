/*
 * Shows the stored page content of one history entry, using the extras supplied by the launching
 * screen. Content already on the device is shown directly. A cloud entry without local content is
 * fetched with LoadIndividualSiteHistoryTask, whose answer arrives in SetCloudResult. Any other
 * entry shows a fixed message.
 */
package com.norvavia.sitechecker;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.norvavia.sitechecker.core.BaseSiteCheckerActivity;
import com.norvavia.sitechecker.core.CloudAction;
import com.norvavia.sitechecker.core.CloudHistoryResponse;
import com.norvavia.sitechecker.core.Site;

import java.util.UUID;

public class ViewSiteHistoryItemActivity extends BaseSiteCheckerActivity {
	private TextView _pageContent;
	/**
	 * Kept so SetCloudResult can store downloaded content against this entry.
	 */
	private long _historyId;
	@Override
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_site);
		setActionBarText("Site Content");
    	setBackOnActionBar();
		setupViews();
	}

	private void setupViews(){
		_pageContent = (TextView)findViewById(R.id.site_preview_page);
		Bundle b = getIntent().getExtras();
		String url = b.getString("site_history_url");
		String content = b.getString("site_history_content");
		// UUID.fromString throws if the siteHistoryId extra is not a UUID string.
		UUID historyIdGuid = UUID.fromString(b.getString("siteHistoryId"));
		_historyId = b.getLong("historyId");
		long siteId = b.getLong("siteId");
		boolean isFromCloud = b.getBoolean("isFromCloud");
		// An empty string counts the same as no content.
		boolean hasLocalContent = content != null && content.length() > 0;
		
		setActionBarSubText(url);
		
		if (hasLocalContent){
			_pageContent.setText(content);
		} else if (isFromCloud){
			// The task carries the entry's UUID and this activity as its target; the result comes
			// back through SetCloudResult.
			LoadIndividualSiteHistoryTask task = new LoadIndividualSiteHistoryTask(this, getSiteCheckerApplication().getUserGuid(), CloudAction.GetSpecificHistory, this.getSiteCheckerApplication(), historyIdGuid);
			task.execute(getSiteCheckerApplication().getSiteById(siteId));
		} else {
			_pageContent.setText("There is no page content available for this history entry.");
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isHandled = false;
		
      switch (item.getItemId()) {
          case android.R.id.home:
              // app icon in action bar clicked; close this screen
              this.finish();
              isHandled = true;
              break;
          default:
              isHandled = super.onOptionsItemSelected(item);
      }
      
      return isHandled;
	}

	/**
	 * Only the first returned history is read. Content it finds is saved under _historyId, so
	 * later opens show it without a fetch. A missing or failed result, an empty result or null
	 * content all fall through to the fallback text.
	 */
	public void SetCloudResult(CloudHistoryResponse result) {
		if (result != null && result.getSuccess()){
			if (result.getHistories() != null && result.getHistories().length > 0){
				SiteCheckerApplication app = (SiteCheckerApplication)getApplication();
				String siteContent = result.getHistories()[0].getSiteContent();
				if (siteContent != null){
					app.updateHistoryContent(_historyId, siteContent);
					_pageContent.setText(siteContent);
					return;
				}
			}
		}
		
		_pageContent.setText("Page Content not available.");
	}
}
