// Stand-in for the Verve ad SDK's AdClickedListener (com.vervewireless.advert).
package com.vervewireless.advert;

import android.net.Uri;

public interface AdClickedListener {
    boolean onAdClicked(Ad ad, Uri uri);
}
