/*
 * Reports data through one shared client that builds two RPC service objects from a single config
 * carrying the security token. reportData starts a ReportTask thread and polls the static
 * lastResult, which the task writes when the RPC ends; reportLock lets only one caller at a time
 * reset and poll it. logCollect calls the bug-track service on the calling thread and reads a
 * boolean success field from its JSON reply.
 */
package report;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.aa_2;
import com.alipay.android.phone.mrpc.core.h_2;
import com.alipay.android.phone.mrpc.core.w_2;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportClientImpl implements ReportClient {
    public static ReportClientImpl instance;
    public w_2 transport = null;
    public BugTrackMessageService bugTrackService = null;
    public DataReportService reportService = null;
    public static volatile DataReportResult lastResult = null;
    private static final Object reportLock = new Object();

    public ReportClientImpl(Context context, String securityToken) {
        aa_2 rpcServiceConfig = new aa_2();
        rpcServiceConfig.a(securityToken);
        h_2 rpcFactory = new h_2(context);
        this.transport = rpcFactory;
        this.bugTrackService = rpcFactory.a(BugTrackMessageService.class, rpcServiceConfig);
        this.reportService = transport.a(DataReportService.class, rpcServiceConfig);
    }


    /**
     * Context and token are used only when the instance is first built; later calls return it
     * unchanged.
     */
    public static synchronized ReportClientImpl getInstance(Context context, String securityToken) {
        if (instance == null){
            instance = new ReportClientImpl(context, securityToken);
        }
        return instance;
    }

    public static DataReportService getReportService(ReportClientImpl client){
        return client.reportService;
    }

    public static DataReportResult getLastResult(){
        return lastResult;
    }

    public static DataReportResult setLastResult(DataReportResult result){
        lastResult = result;
        return result;
    }

    @Override
    public DataReportResult reportData(DataReportRequest request) throws InterruptedException{

        if (request == null) {
            return null;
        }

        synchronized (reportLock) {
        if (reportService != null){
            // Cleared first so the loop waits for this request's result instead of returning the
            // previous one.
            lastResult = null;
            Thread task =new Thread(new ReportTask(this, request));
            task.start();
            // Poll for the result for up to 300000 ms
            int waitTime = 300000;
            // waitTime runs 300000, 299950, ... 0, so up to 6001 sleeps of 50 ms; if no result
            // arrives, null is returned.
            while (lastResult == null && waitTime >= 0){
                Thread.sleep(50);
                waitTime -= 50;
            }
        }
        return lastResult;
        }
    }

    @Override
    public boolean logCollect(String params) throws JSONException {
        if(q3.a.c(params)){
            return false;
        }

        boolean success = false;
        String result = null;

        if(bugTrackService != null)
        {
            try
            {
                // Any failure is swallowed, leaving result null so the method returns false.
                result = bugTrackService.logCollect(q3.a.j(params));
            }
            catch(Throwable throwable) { }

            if(!q3.a.c(result))
            {
                JSONObject resultObject = new JSONObject(result);
                // The reply must hold a JSON boolean under success: a missing key throws
                // JSONException and another type fails the cast.
                success = (Boolean)resultObject.get("success");
            }
        }
        return success;
    }

    }
