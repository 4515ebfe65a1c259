package com.jaltaTix;

import android.view.View;
import android.widget.TextView;

import com.app.model.ProductItem;

/**
 * Click listener that holds the popup, a view, two text views and a product, and passes them all,
 * plus the clicked view, to ActionPopUp.updateQuantity.
 */
public final /* synthetic */ class _$$Lambda$ActionPopUp$p6hTiAe47AFIrwEWimtuZI1X3Yg implements View.OnClickListener {
    private final /* synthetic */ ActionPopUp f$0;
    private final /* synthetic */ View f$1;
    private final /* synthetic */ TextView f$2;
    private final /* synthetic */ TextView f$3;
    private final /* synthetic */ ProductItem f$4;

    public /* synthetic */ _$$Lambda$ActionPopUp$p6hTiAe47AFIrwEWimtuZI1X3Yg(ActionPopUp actionPopUp, View view, TextView textView, TextView textView2, ProductItem productItem) {
        this.f$0 = actionPopUp;
        this.f$1 = view;
        this.f$2 = textView;
        this.f$3 = textView2;
        this.f$4 = productItem;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.updateQuantity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
