package com.zalvetec.sgonline;

/** Holds a reference to a {@link DrawerActivity}. */
public final class DrawerHolder {
    /**
     * Final, so the holder always points at the activity given at construction.
     */
    public final DrawerActivity activity;
    public DrawerHolder(DrawerActivity activity) { this.activity = activity; }
}
