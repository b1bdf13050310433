// Stand-in for the Verve ad SDK's Ad Manager mediation extras (com.vervewireless.advert.mediation):
// the keyword and category, packed into the bundle handed to the custom event.
package com.vervewireless.advert.mediation;

import android.os.Bundle;

import com.vervewireless.advert.Category;

public class DFPExtras {
    private String partnerKeyword;
    private Category category;

    public void setPartnerKeyword(String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("partnerKeyword", partnerKeyword);
        if (category != null)
            bundle.putString("category", category.name());
        return bundle;
    }
}
