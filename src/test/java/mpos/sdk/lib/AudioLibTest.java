/*
 * Runs AudioLib under Robolectric with no device on the headset jack, and records every listener
 * call as "name [args]" through a dynamic proxy. It checks four things. Construction raises the
 * music volume to its maximum. Init ends in a headset-unplugged event followed by the init
 * failure. A magnetic-card command times out after exactly CommonLib.RESPONSE_TIMEOUT ms of looper
 * time. audioStop restores the volume that was set before construction.
 */
package mpos.sdk.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mpos.sdk.lib.interfaces.AudioListener;
import mpos.sdk.lib.interfaces.CommandListener;

/** J30: AudioLib with nothing on the jack: init ends in the init failure, a command in the reply time-out. */
@RunWith(RobolectricTestRunner.class)
public class AudioLibTest {

    @Test
    public void withNothingOnTheJackInitFailsAndCommandsTimeOut() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A known starting volume of 3, so the restore after audioStop can be checked.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
        List<String> heard = new ArrayList<>();
        AudioLib lib = new AudioLib(context, true);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        lib.setAudioListener(record(AudioListener.class, heard));
        lib.setCommandListener(record(CommandListener.class, heard));

        lib.audioInitial();
        assertTrue(lib.isIniting());
        // A state of 0 in the headset-plug broadcast means unplugged, which AudioLib reports as
        // onAudioHeadsetState [false].
        context.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        long end = System.currentTimeMillis() + 10000;
        // The failure comes only after the main looper has run and real time has passed, so the
        // loop idles the looper every 20 ms for up to 10 s.
        while (!heard.contains("onAudioDeviceInitialFail []") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(List.of("onAudioHeadsetState [false]", "onAudioDeviceInitialFail []"), heard);
        assertFalse(lib.isIniting());

        heard.clear();
        lib.cmdGetMagCardData();
        // One millisecond short of the time-out nothing is heard, and the next millisecond fires
        // it; this pins the time-out to exactly RESPONSE_TIMEOUT.
        ShadowLooper.idleMainLooper(CommonLib.RESPONSE_TIMEOUT - 1, TimeUnit.MILLISECONDS);
        assertEquals(List.of(), heard);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(List.of("onTerminalStatus [" + CommonLib.STATUS_TIMEOUT + ", MagCard]"), heard);

        lib.audioStop();
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    /** A listener that writes down each call as "name [args]". */
    private static <T> T record(Class<T> type, List<String> heard) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            // A method called with no arguments gets null args, which is recorded as "[]".
            heard.add(method.getName() + " " + java.util.Arrays.toString(args == null ? new Object[0] : args));
            return null;
        }));
    }
}
