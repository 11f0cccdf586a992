package au.com.ralredor.firematemobile;

import android.util.Log;

import org.json.JSONObject;

/**
 * Registers this device's push token for a site code and user with the API.
 */
public class RegisterNotification {
    // No Context reaches this class, so the register endpoint, on the same server as
    // R.string.api_poll, is kept here.
    public static final String API_REGISTER = "https://localhost:47443/api/register";

    private final String c_sToken;
    private final String c_sDBCode;
    private final String c_sUserID;

    public RegisterNotification(String sToken, String sDBCode, String sUserID) {
        c_sToken = sToken;
        c_sDBCode = sDBCode;
        c_sUserID = sUserID;
    }

    public void asyncRegister() {
        try {
            JSONObject oParams = new JSONObject();
            oParams.put("Token", c_sToken);
            oParams.put("LicenseeID", c_sDBCode);
            oParams.put("UserID", c_sUserID);
            FMOperations.postJSON(API_REGISTER, oParams);
        } catch (Exception e) {
            Log.e("REGISTER", String.valueOf(e));
        }
    }
}
