/*
 * Shows the stored page content of one site, chosen by the long "site_id" extra in the starting
 * intent.
 */
package com.norvavia.sitechecker;

import android.os.Bundle;
import android.widget.TextView;

import com.norvavia.sitechecker.core.BaseSiteCheckerActivity;
import com.norvavia.sitechecker.core.Site;

public class ViewSiteActivity extends BaseSiteCheckerActivity  {
    private TextView _pageContent;
	private Site _site;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_site);
        setupViews();
    }


    private void setupViews() {
    	_pageContent = (TextView) findViewById(R.id.site_preview_page);

    	// A missing "site_id" key reads as 0, and getSiteById returns null for an id it does not
    	// hold.
    	long siteId = getIntent().getExtras().getLong("site_id");
    	
    	_site = getSiteCheckerApplication().getSiteById(siteId);

    	_pageContent.setText(_site.getContent());
    }

}
