/*
 * Opens the store page named by the Market116091_sublink string resource. MarketLinkUtils decides
 * which store is used, and it builds a primary and a fallback link for openLink.
 */
package com.telvovo.bcs.lagupss.sleman;

import android.content.Context;
import android.widget.Toast;

public class Market116091 {
     public void runIntent(Context context) {
	String sublink = context.getApplicationContext().getResources().getString(R.string.Market116091_sublink);
	if (MarketLinkUtils.isAmazonStore()) {
            String amazonAppSlug = MarketLinkUtils.resolveAmazonId(sublink);
            // An empty resolved Amazon id shows a toast instead of opening anything.
            if (amazonAppSlug.length() > 0) {
                MarketLinkUtils.openLink(context, "amzn://apps/"+amazonAppSlug, "http://www.amazon.com/gp/mas/dl/"+amazonAppSlug);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show(); 
            }
        } else if (MarketLinkUtils.isGooglePlayStore()) {
            String games2ndLink = MarketLinkUtils.resolveMarketId(context, sublink);
            // A null or empty resolved link makes this branch do nothing, with no toast.
            if (games2ndLink != null && !games2ndLink.equals("")) {
                MarketLinkUtils.openLink(context, games2ndLink, games2ndLink);
            }
        } else {
            String marketSlug = (sublink.startsWith("details?") || sublink.startsWith("developer?")) ?
                ("apps/"+sublink) : sublink;
            MarketLinkUtils.openLink(context, "market://"+sublink, "http://play.google.com/store/"+marketSlug);
        }
    }
}
