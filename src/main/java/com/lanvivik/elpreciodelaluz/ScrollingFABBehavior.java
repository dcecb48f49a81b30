/*
 * Slides the floating action button off the bottom of the screen in step with the AppBarLayout
 * scrolling out of view. layoutDependsOn registers the app bar as a dependency, so
 * CoordinatorLayout calls onDependentViewChanged each time the bar moves.
 */
package com.lanvivik.elpreciodelaluz;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public class ScrollingFABBehavior extends FloatingActionButton.Behavior {
    /**
     * Fixed when the behavior is constructed and used as the divisor that turns the app bar's
     * offset into a ratio.
     */
    private int toolbarHeight;

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super();
        this.toolbarHeight = Utils.getToolbarHeight(context);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return super.layoutDependsOn(parent, child, dependency) || (dependency instanceof AppBarLayout);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, final FloatingActionButton child, View dependency) {
        boolean toReturn = super.onDependentViewChanged(parent, child, dependency);

        if (dependency instanceof AppBarLayout) {
            CoordinatorLayout.LayoutParams lp =
                    (CoordinatorLayout.LayoutParams) child.getLayoutParams();
            int fabBottomMargin = lp.bottomMargin;
            int distanceToScroll = child.getHeight() + fabBottomMargin;
            // Example: height 140, bottom margin 40 and app bar y at minus half the toolbar height
            // give ratio -0.5, so translationY is 90; a fully hidden bar (ratio -1) moves the FAB
            // down by 180.
            float ratio = dependency.getY()/(float)toolbarHeight;
            child.setTranslationY(-distanceToScroll * ratio);
        }

        return toReturn;
    }
}
