/*
 * Stand-in (device part, tests and the start runner only): Robolectric's Equalizer shadow tells a
 * band count and nothing else, and a device's equalizer tells its level range, its bands' centre
 * frequencies and levels, and its named presets; this one answers with five bands from -1500 to
 * 1500 mB and five presets of its own, and usePreset sets that preset's band levels.
 * robolectric.properties (shadows=org.telnotia.player.host.EqualizerShadow) installs it for the
 * tests and the start runner.
 */
package org.telnotia.player.host;

import android.media.audiofx.AudioEffect;
import android.media.audiofx.Equalizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEqualizer;

@Implements(Equalizer.class)
public class EqualizerShadow extends ShadowEqualizer {

    private static final short MIN_LEVEL = -1500;
    private static final short MAX_LEVEL = 1500;
    /** The bands' centre frequencies, in millihertz. */
    private static final int[] CENTER_FREQS = {100_000, 300_000, 1_000_000, 3_000_000, 10_000_000};
    private static final String[] PRESET_NAMES = {"Flat", "Bass", "Treble", "Voice", "Loudness"};
    /** Each preset's band levels, in millibels. */
    private static final short[][] PRESET_LEVELS = {
            {0, 0, 0, 0, 0},
            {600, 300, 0, 0, 0},
            {0, 0, 0, 300, 600},
            {-300, 0, 400, 300, -300},
            {500, 200, -100, 200, 500}};

    /** What the equalizer tells for a parameter that was never set: it starts on preset 0, flat. */
    @Override
    protected Optional<ByteBuffer> getDefaultParameter(ByteBuffer parameter) {
        ByteBuffer param = parameter.duplicate().order(ByteOrder.nativeOrder());
        ByteBuffer value = ByteBuffer.allocate(Equalizer.PARAM_STRING_SIZE_MAX).order(ByteOrder.nativeOrder());
        switch (param.getInt(0)) {
            case Equalizer.PARAM_NUM_BANDS: value.putShort((short) CENTER_FREQS.length); break;
            case Equalizer.PARAM_LEVEL_RANGE: value.putShort(MIN_LEVEL).putShort(MAX_LEVEL); break;
            case Equalizer.PARAM_BAND_LEVEL: value.putShort(PRESET_LEVELS[0][param.getInt(4)]); break;
            case Equalizer.PARAM_CENTER_FREQ: value.putInt(CENTER_FREQS[param.getInt(4)]); break;
            case Equalizer.PARAM_CURRENT_PRESET: value.putShort((short) 0); break;
            case Equalizer.PARAM_GET_NUM_OF_PRESETS: value.putShort((short) PRESET_NAMES.length); break;
            // The name ends with a 0 byte, as Equalizer reads it.
            case Equalizer.PARAM_GET_PRESET_NAME:
                value.put(PRESET_NAMES[param.getInt(4)].getBytes(StandardCharsets.ISO_8859_1)).put((byte) 0);
                break;
            default: return super.getDefaultParameter(parameter);
        }
        value.flip();
        return Optional.of(value);
    }

    /** Choosing a preset sets its band levels; setting a band level leaves no preset (-1). */
    @Implementation
    @Override
    protected int native_setParameter(int psize, byte[] param, int vsize, byte[] value) {
        int id = AudioEffect.byteArrayToInt(param);
        if (id == Equalizer.PARAM_CURRENT_PRESET) {
            short[] levels = PRESET_LEVELS[AudioEffect.byteArrayToShort(value)];
            for (int band = 0; band < levels.length; band++) {
                byte[] bandLevel = AudioEffect.concatArrays(
                        AudioEffect.intToByteArray(Equalizer.PARAM_BAND_LEVEL), AudioEffect.intToByteArray(band));
                super.native_setParameter(bandLevel.length, bandLevel, 2, AudioEffect.shortToByteArray(levels[band]));
            }
        } else if (id == Equalizer.PARAM_BAND_LEVEL) {
            super.native_setParameter(4, AudioEffect.intToByteArray(Equalizer.PARAM_CURRENT_PRESET),
                    2, AudioEffect.shortToByteArray((short) -1));
        }
        return super.native_setParameter(psize, param, vsize, value);
    }
}
