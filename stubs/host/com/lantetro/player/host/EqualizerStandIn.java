/*
 * Stand-in for the device's equalizer limits: Robolectric's Equalizer shadow gives no band-level
 * range, which the device reports; this one reports -15 dB to +15 dB, as phones of the app's time
 * do. robolectric.properties installs this shadow.
 */
package com.lantetro.player.host;

import android.media.audiofx.Equalizer;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Optional;

@Implements(Equalizer.class)
public class EqualizerStandIn extends ShadowEqualizer {

	@Override
	protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
		ByteBuffer levelRange = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(0, Equalizer.PARAM_LEVEL_RANGE);
		if (parameter.equals(levelRange)) {
			// Fixed at -15 to +15 dB in millibels, while a device reports its own range.
			return Optional.of(ByteBuffer.allocate(4).order(ByteOrder.nativeOrder())
					.putShort(0, (short) -1500).putShort(2, (short) 1500));
		}
		return super.getDefaultParameter(parameter);
	}
}
