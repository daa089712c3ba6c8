/*
 * A Widget whose draw and stop do nothing, so it renders nothing.
 */
package com.drasarex.sdk.widget;

public class Effect extends Widget {

    @Override
    public void draw() {

    }

    @Override
    public void stop() {

    }
}
