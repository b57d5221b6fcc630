/*
 * Opens the store page named by a string resource, in the form the current store needs. Amazon
 * uses its amzn scheme with a web fallback, or shows a toast when no ID resolves. Galaxy uses the
 * resolved ID for both links. Otherwise a market URI and a Play Store web URL are built from the
 * link.
 */
package com.mivorio.dev137436.app448512;

import android.content.Context;
import android.widget.Toast;

public class Market126461 {
    public void runIntent(Context context) {
        String link = context.getApplicationContext().getResources().getString(R.string.Market126461_sublink);
        if(MarketLinks.isAmazonStore()) {
            String id = MarketLinks.resolveAmazonId(link);
            if(id.length() > 0) {
                MarketLinks.openLink(context, "amzn://apps/" + id, "http://www.amazon.com/gp/mas/dl/" + id);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if(MarketLinks.isGalaxyStore()) {
            String id = MarketLinks.resolveGalaxyId(context, link);
            if(id != null && !id.equals("")) {
                MarketLinks.openLink(context, id, id);
            }
        } else if (link.startsWith("details?") || link.startsWith("developer?")) {
            MarketLinks.openLink(context, "market://" + link,
                    "http://play.google.com/store/apps/" + link);
        } else {
            MarketLinks.openLink(context, "market://" + link,
                    "http://play.google.com/store/" + link);
        }
    }
}
