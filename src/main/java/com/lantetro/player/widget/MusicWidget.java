package com.lantetro.player.widget;

/**
 * The small home-screen widget: the large widget's title, artist, art and buttons in a shorter
 * cell, with the same actions.
 */
public class MusicWidget extends MusicWidgetLarge {
}
