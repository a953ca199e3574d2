package payresult;

import java.util.Map;

/**
 * Alipay's answer to PayTask.payV2: resultStatus is "9000" when the payment went through.
 */
public class PayResult {

    private final Map<String, String> answer;
    private String resultStatus;

    public PayResult(Map<String, String> answer) {
        this.answer = answer;
    }

    public void parseResult() {
        if (answer != null) {
            resultStatus = answer.get("resultStatus");
        }
    }

    public String getResultStatus() {
        return resultStatus;
    }
}
