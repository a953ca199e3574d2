/*
 * Contract for sending a DataReportRequest and posting log parameters; ReportClientImpl implements
 * it and ReportClientFactory hands it out.
 */
package report;

import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import org.json.JSONException;

public interface ReportClient {

    DataReportResult reportData(DataReportRequest request) throws InterruptedException;

    boolean logCollect(String params) throws JSONException;
}
