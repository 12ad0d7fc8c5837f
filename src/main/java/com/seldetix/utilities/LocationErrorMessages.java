/*
 * Turns a Google Play services connection error code into a readable message taken from the app's
 * string resources. It holds no state and is used only through its one static method.
 */
package com.seldetix.utilities;

import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.common.ConnectionResult;
import com.seldetix.R;

public class LocationErrorMessages {

    /**
     * The private constructor keeps the class from being instantiated, since it only groups a
     * static lookup.
     */
    private LocationErrorMessages() {
    }

    /**
     * Each listed code picks its own string resource; any other value, including success or a code
     * not named here, falls through to the unknown-error message. Example:
     * ConnectionResult.NETWORK_ERROR returns connection_error_network.
     */
    public static String getErrorString(Context context, int errorCode) {
        // The context must be non-null, and the strings come back in the locale of its resources.
        Resources resources = context.getResources();

        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
                return resources.getString(R.string.connection_error_missing);
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                return resources.getString(R.string.connection_error_outdated);
            case ConnectionResult.SERVICE_DISABLED:
                return resources.getString(R.string.connection_error_disabled);
            case ConnectionResult.SIGN_IN_REQUIRED:
                return resources.getString(R.string.connection_error_sign_in_required);
            case ConnectionResult.INVALID_ACCOUNT:
                return resources.getString(R.string.connection_error_invalid_account);
            case ConnectionResult.RESOLUTION_REQUIRED:
                return resources.getString(R.string.connection_error_needs_resolution);
            case ConnectionResult.NETWORK_ERROR:
                return resources.getString(R.string.connection_error_network);
            case ConnectionResult.INTERNAL_ERROR:
                return resources.getString(R.string.connection_error_internal);
            case ConnectionResult.SERVICE_INVALID:
                return resources.getString(R.string.connection_error_invalid);
            case ConnectionResult.DEVELOPER_ERROR:
                return resources.getString(R.string.connection_error_misconfigured);
            case ConnectionResult.LICENSE_CHECK_FAILED:
                return resources.getString(R.string.connection_error_license_check_failed);
            default:
                return resources.getString(R.string.connection_error_unknown);
        }
    }
}
