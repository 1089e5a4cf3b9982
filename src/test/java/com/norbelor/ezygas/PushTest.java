/*
 * Starts the token service under Robolectric with a single start command and checks that its
 * static reg_token is set and equals the token FirebaseInstanceId returns.
 */
package com.norbelor.ezygas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J26: the push service's token refresh reaches the app's service. */
public class PushTest extends Screens {

    @Test
    public void tokenRefreshKeepsTheNewToken() {
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().startCommand(0, 1);
        assertNotNull(MyFirebaseInstanceIdService.reg_token);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), MyFirebaseInstanceIdService.reg_token);
    }
}
