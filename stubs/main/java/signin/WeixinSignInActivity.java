/* Stand-in for WeChat sign-in (the WeChat app's authorisation and the server's exchange of its code for
 * the user's union id): it signs in at once as this device's one WeChat user and returns RESULT_OK with
 * that user's union id in the extra "unionId". The id is made once and kept in the stand-in's own
 * preferences file, so the same "WeChat user" comes back each time. */
package signin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class WeixinSignInActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("weixin_sign_in", MODE_PRIVATE);
        String unionId = prefs.getString("union_id", null);
        if (unionId == null) {
            unionId = "wx_" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("union_id", unionId).apply();
        }
        setResult(RESULT_OK, new Intent().putExtra("unionId", unionId));
        finish();
    }
}
