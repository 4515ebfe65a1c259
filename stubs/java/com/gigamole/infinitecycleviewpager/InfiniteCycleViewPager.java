// Stand-in for Devlight's InfiniteCycleViewPager library: a ViewPager whose pages shrink as they
// move away from the centre, between the minimum and maximum page scale.
package com.gigamole.infinitecycleviewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

abstract class InfiniteCycleViewPager extends ViewPager {

    private float minPageScale = 0.55f;
    private float maxPageScale = 0.8f;

    InfiniteCycleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPageTransformer(false, new PageTransformer() {
            @Override
            public void transformPage(View page, float position) {
                float distance = Math.min(Math.abs(position), 1f);
                float scale = maxPageScale - (maxPageScale - minPageScale) * distance;
                page.setScaleX(scale);
                page.setScaleY(scale);
                // the centre page lies over its neighbours
                page.setTranslationZ(-distance);
                placePage(page, position);
            }
        });
    }

    void placePage(View page, float position) {
    }

    public void setMinPageScaleOffset(float offset) {
        setPageMargin((int) offset);
    }

    public void setMinPageScale(float scale) {
        minPageScale = scale;
    }

    public void setMaxPageScale(float scale) {
        maxPageScale = scale;
    }

    /**
     * Pages never wrap here, unlike the library, which maps looping positions to adapter indexes.
     */
    public int getRealItem() {
        return getCurrentItem();
    }
}
