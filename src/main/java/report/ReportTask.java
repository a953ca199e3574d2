/*
 * Runnable that reportData runs on its own thread: it performs the blocking DataReportService call
 * and publishes the outcome through setLastResult, which ends the caller's polling loop.
 */
package report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

public class ReportTask implements Runnable{
    public final ReportClientImpl owner;
    public final DataReportRequest request;


    public ReportTask(ReportClientImpl owner, DataReportRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            ReportClientImpl.setLastResult(ReportClientImpl.getReportService(owner).reportData(request));
        } catch (Throwable e) {
            ReportClientImpl.setLastResult(new DataReportResult());
            ReportClientImpl.getLastResult().success = false;
            ReportClientImpl.getLastResult().resultCode = "static data rpc upload error, " + q3.a.a(e);
            new StringBuilder("rpc failed:").append(q3.a.a(e));
        }
    }
}
