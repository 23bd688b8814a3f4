// Stand-in for Google Analytics v3: builds a hit's fields under the measurement protocol's names.
package com.google.analytics.tracking.android;

import java.util.Map;
import java.util.TreeMap;

public class MapBuilder {
    private final Map<String, String> fields = new TreeMap<String, String>();

    private MapBuilder set(String key, String value) {
        fields.put(key, value);
        return this;
    }

    public static MapBuilder createAppView() {
        return new MapBuilder().set("&t", "appview");
    }

    public static MapBuilder createItem(String transactionId, String name, String sku, String category,
                                        Double price, Long quantity, String currencyCode) {
        return new MapBuilder().set("&t", "item").set("&ti", transactionId).set("&in", name).set("&ic", sku)
                .set("&iv", category).set("&ip", String.valueOf(price)).set("&iq", String.valueOf(quantity))
                .set("&cu", currencyCode);
    }

    public Map<String, String> build() {
        return new TreeMap<String, String>(fields);
    }
}
