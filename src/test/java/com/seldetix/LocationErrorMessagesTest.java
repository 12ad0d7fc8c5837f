/*
 * Checks that LocationErrorMessages maps a Play services connection result code to its string
 * resource, and falls back to the unknown-error string for SUCCESS and for a code it does not
 * know.
 */
package com.seldetix;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.seldetix.utilities.LocationErrorMessages;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationErrorMessagesTest {

    @Test
    public void codeGivesItsMessageAndOtherCodesTheUnknownOne() {
        Context context = RuntimeEnvironment.getApplication();
        String unknown = context.getString(R.string.connection_error_unknown);

        // Compared with literal text, so this line also pins the English wording of that resource.
        assertEquals("A network error occurred. Please try again.",
                LocationErrorMessages.getErrorString(context, ConnectionResult.NETWORK_ERROR));
        assertEquals(context.getString(R.string.connection_error_license_check_failed),
                LocationErrorMessages.getErrorString(context, ConnectionResult.LICENSE_CHECK_FAILED));
        // SUCCESS, though a real ConnectionResult code, also gets the unknown message.
        assertEquals(unknown, LocationErrorMessages.getErrorString(context, ConnectionResult.SUCCESS));
        assertEquals(unknown, LocationErrorMessages.getErrorString(context, 42));
    }
}
