/*
 * Mutable holder for one item's text plus checked and enabled flags.
 */
package com.cyrenex;

public class ItemState {
    public String text;
    public boolean checked,enabled;
    public ItemState()
    {
        text="";
        checked=false;
        enabled=false;
    }
}
