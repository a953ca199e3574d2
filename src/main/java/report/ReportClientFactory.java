/*
 * Static entry points that return null for a null Context and otherwise delegate, createClient to
 * the shared ReportClientImpl and createSecurityClient to m2.b.b.
 */
package report;

import android.content.Context;

public class ReportClientFactory {

    public static String getFingerprint() {

        String fingerprint = null;

        return fingerprint;
    }


    public static ReportClient createClient(Context context, String securityToken){
        if (context == null) {
            return null;
        }
        ReportClient client = null;
        // The token takes effect only on the first call, as later calls reuse the existing
        // singleton.
        client = ReportClientImpl.getInstance(context, securityToken);
        return client;
    }


    public static m2.a createSecurityClient(Context context, String securityToken){
        if (context == null) {
            return null;
        }
        m2.a client = null;
        client = m2.b.b(context, securityToken);
        return client;
    }

}
