/*
 * Builds a ChatViewActivity intent with only an account set, and checks that the account reads
 * back unchanged and the user reads back as null rather than some empty or derived value.
 */
package com.melvolin.esiatalk.intent;

import android.content.Intent;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.ui.chat.ChatViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ActivityIntentBuilderTest {

    @Test
    public void anAccountWithoutAUserReadsBackNoUser() {
        Intent intent = new ActivityIntentBuilder<>(Application.getInstance(), ChatViewActivity.class)
                .setAccount("628111111@localhost").build();
        assertEquals("628111111@localhost", ActivityIntentBuilder.getAccount(intent));
        assertNull(ActivityIntentBuilder.getUser(intent));
    }
}
