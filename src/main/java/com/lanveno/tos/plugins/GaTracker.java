/*
 * Static wrapper that sends Google Analytics screen views and ecommerce item hits through one
 * shared EasyTracker. Both methods do nothing until the game activity assigns easyTracker at
 * startup.
 */
package com.lanveno.tos.plugins;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

public class GaTracker
{
    /**
     * Shared tracker, assigned from the activity's onCreate. While it is null, every send here is
     * skipped without error.
     */
    public static EasyTracker easyTracker;

    public static void TrackScreen(String screenName)
    {
        if(null != easyTracker)
        {
            // The screen name is set on the tracker only for this app-view hit. It is cleared
            // right after the send so that later hits through the same tracker don't carry it.
            easyTracker.set("&cd", screenName );
            easyTracker.send(MapBuilder.createAppView().build());
            easyTracker.set("&cd", null);
        }
    }

    public static void TrackTransactionItem(String orderId,
                                            String itemName,
                                            String sku,
                                            String category,
                                            double price,
                                            long quantity,
                                            String currencyCode)
    {
        if(null != easyTracker)
        {
            easyTracker.send(MapBuilder
                            .createItem(orderId, itemName, sku, category, price, quantity, currencyCode)
                            .build()
            );
        }
    }

}
