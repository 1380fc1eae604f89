/*
 * Mutable holder for one help-pager page: a background drawable and two body strings, filled
 * through the constructor or the setters.
 */
package com.dranoto.samc.item;

import android.graphics.drawable.Drawable;

public class HelpPagerItem {

    /**
     * The fields are package-private, so classes in this package can read them without the
     * getters.
     */
    Drawable bgImage;
    String textBody1;
    String textBody2;

    public HelpPagerItem(Drawable bgImage, String textBody1, String textBody2) {
        this.bgImage = bgImage;
        this.textBody1 = textBody1;
        this.textBody2 = textBody2;
    }

    /**
     * Leaves all three fields null until the setters fill them.
     */
    public HelpPagerItem() {
    }

    public Drawable getBgImage() {
        return bgImage;
    }

    public void setBgImage(Drawable bgImage) {
        this.bgImage = bgImage;
    }

    public String getTextBody1() {
        return textBody1;
    }

    public void setTextBody1(String textBody1) {
        this.textBody1 = textBody1;
    }

    public String getTextBody2() {
        return textBody2;
    }

    public void setTextBody2(String textBody2) {
        this.textBody2 = textBody2;
    }
}
