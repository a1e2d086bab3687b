package com.google.android.gms.tagmanager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Tag Manager's data layer: it keeps the events pushed to it, in order.
 */
public class DataLayer {

    public static final List<Map<String, Object>> PUSHED = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    public static Map<String, Object> mapOf(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    public void push(Map<String, Object> update) {
        PUSHED.add(update);
    }
}
