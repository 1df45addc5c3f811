/*
 * Calls DevilSoundReceiver.onReceive directly with four intents and reads back what was logged
 * under the DevilLink tag, to see which urls were passed on. Only the tap with the DevilSound
 * action and a non-empty url is expected to produce a line.
 */
package kr.co.ralnodor.devil.camera;

import static org.junit.Assert.*;

import android.content.Intent;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DevilSoundReceiverTest {

    @Test
    public void notificationTapHandsItsUrlToDevilLink() {
        Intent tap = new Intent("kr.co.ralnodor.devil.action.DevilSound").putExtra("url", "https://127.0.0.1/song/3");
        DevilSoundReceiver receiver = new DevilSoundReceiver();
        receiver.onReceive(RuntimeEnvironment.getApplication(), tap);
        // no url, and an empty one, are ignored without throwing; other actions are not handled
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("kr.co.ralnodor.devil.action.DevilSound"));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("kr.co.ralnodor.devil.action.DevilSound").putExtra("url", ""));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent("other").putExtra("url", "https://127.0.0.1/x"));

        List<String> links = ShadowLog.getLogsForTag("DevilLink").stream().map(l -> l.msg).collect(Collectors.toList());
        // A one-element list means the missing-url, empty-url and other-action cases logged
        // nothing.
        assertEquals(List.of("link: https://127.0.0.1/song/3"), links);
    }
}
