/*
 * Checks that showing the do-not-show row of a DialogCenter keeps a left button set earlier
 * visible, so calling the row's setter after setLeftButton does not hide it.
 */
package com.melvolin.esiatalk.ui.dialog;

import android.app.Activity;
import android.view.View;

import com.melvolin.esiatalk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DialogCenterTest {

    @Test
    public void theDoNotShowRowJoinsButtonsSetBeforeIt() {
        // Any set-up Activity serves as the dialog's context.
        DialogCenter dialog = new DialogCenter(Robolectric.buildActivity(Activity.class).setup().get());
        dialog.setLeftButton("Later", null);
        dialog.showBottomShowDialogMessage(true, 0);
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.donot_show_dialog_msg_layout).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.left_button).getVisibility());
    }
}
