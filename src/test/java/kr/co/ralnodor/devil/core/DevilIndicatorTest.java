/*
 * Checks that showIndicator keeps at most one loading dialog. A second call while it is showing
 * adds no dialog, hideIndicator dismisses it, and the next call shows a new instance.
 */
package kr.co.ralnodor.devil.core;

import static org.junit.Assert.*;

import android.app.Dialog;

import kr.co.ralnodor.devil.core.view.DevilLoadingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevilIndicatorTest {

    @Test
    public void oneLoadingDialogAtATime() {
        DevilBaseActivity a = Robolectric.buildActivity(DevilBaseActivity.class).setup().get();
        a.showIndicator();
        Dialog first = ShadowDialog.getLatestDialog();
        assertTrue(first instanceof DevilLoadingDialog);
        assertTrue(first.isShowing());
        // The number of shown dialogs is taken before the repeated call; an unchanged count means
        // no second dialog was shown.
        int shown = ShadowDialog.getShownDialogs().size();
        a.showIndicator();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());

        a.hideIndicator();
        assertFalse(first.isShowing());
        a.showIndicator();
        // After a hide, a new dialog is built instead of showing the first one again.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
