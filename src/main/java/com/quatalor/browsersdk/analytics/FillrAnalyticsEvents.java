/*
 * Names ready-made analytics events by tying a screen, a category and an action together. A caller
 * can fill an AnalyticsEvent from one constant through the three getters, or pass them to its
 * three-argument constructor. Only the chip-tap event is defined.
 */
package com.quatalor.browsersdk.analytics;

import com.quatalor.analytics.eventparams.FillrAnalyticsAction;
import com.quatalor.analytics.eventparams.FillrAnalyticsCategory;
import com.quatalor.analytics.eventparams.FillrAnalyticsScreen;

/**
 * Analytics events of the browser SDK, each with its screen, category and action.
 */
public enum FillrAnalyticsEvents {
    /**
     * Native App screen, Infield Chip category, Infield Tapped action.
     */
    FillrChipTapped(FillrAnalyticsScreen.NATIVE_APP, FillrAnalyticsCategory.INFIELD_CHIP, FillrAnalyticsAction.INFIELD_TAPPED);

    private final FillrAnalyticsScreen screen;
    private final FillrAnalyticsCategory category;
    private final FillrAnalyticsAction action;

    FillrAnalyticsEvents(FillrAnalyticsScreen screen, FillrAnalyticsCategory category, FillrAnalyticsAction action) {
        this.screen = screen;
        this.category = category;
        this.action = action;
    }

    public FillrAnalyticsScreen getScreen() {
        return screen;
    }

    public FillrAnalyticsCategory getCategory() {
        return category;
    }

    public FillrAnalyticsAction getAction() {
        return action;
    }
}
