/*
 * Stand-in for the device's audio visualizer limits: Robolectric's Visualizer shadow leaves the
 * static capture-size range and capture rate to the device, which the host has not. These are the
 * values a device reports; robolectric.properties installs this shadow.
 */
package com.lantetro.player.host;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

@Implements(Visualizer.class)
public class VisualizerStandIn extends ShadowVisualizer {

	@Implementation
	protected static int[] getCaptureSizeRange() {
		// These values are fixed here, while a real device reports its own.
		return new int[] { 128, 1024 };
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}
}
