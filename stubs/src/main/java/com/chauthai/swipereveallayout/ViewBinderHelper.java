/*
 * Stand-in for chauthai's ViewBinderHelper (com.chauthai.swipereveallayout), which no registry here
 * serves: remembers, per row id, whether a (recycled) SwipeRevealLayout is open, restores that state
 * when a layout is bound to an id, and with setOpenOnlyOne(true) closes the other rows when one opens.
 */
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewBinderHelper {
    private final Set<String> openIds = new HashSet<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    public void bind(SwipeRevealLayout layout, String id) {
        // a recycled layout leaves the id it showed before
        layouts.values().remove(layout);
        layouts.put(id, layout);
        layout.stateListener = null;
        layout.setOpen(openIds.contains(id));
        layout.stateListener = (changed, open) -> {
            if (!open) {
                openIds.remove(id);
                return;
            }
            if (openOnlyOne) {
                for (SwipeRevealLayout other : layouts.values()) {
                    if (other != changed) {
                        other.close(true);
                    }
                }
                openIds.clear();
            }
            openIds.add(id);
        };
    }
}
