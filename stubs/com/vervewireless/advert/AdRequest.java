// Stand-in for the Verve ad SDK's AdRequest (com.vervewireless.advert). No ad server is reached,
// so what it is given goes nowhere.
package com.vervewireless.advert;

public class AdRequest {
    public void setCategory(Category category) {
    }

    public void setPosition(AdPosition position) {
    }
}
