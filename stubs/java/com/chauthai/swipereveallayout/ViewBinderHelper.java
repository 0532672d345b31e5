/*
 * Stand-in for ViewBinderHelper (com.chauthai.swipereveallayout), which no registry serves.
 * Binds recycled SwipeRevealLayouts to item ids, keeps which items are open, and with
 * open-only-one closes every other bound row when one opens.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {

    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private final Set<String> openIds = new HashSet<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, final String id) {
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.setOnOpenListener(null);
        if (openIds.contains(id)) {
            layout.open();
        } else {
            layout.close();
        }
        layout.setOnOpenListener(new SwipeRevealLayout.OnOpenListener() {
            @Override
            public void onOpened(SwipeRevealLayout opened) {
                if (openOnlyOne) {
                    openIds.clear();
                    for (SwipeRevealLayout other : layouts.values()) {
                        if (other != opened && other.isOpened()) {
                            other.close();
                        }
                    }
                }
                openIds.add(id);
            }

            @Override
            public void onClosed(SwipeRevealLayout closed) {
                openIds.remove(id);
            }
        });
    }
}
