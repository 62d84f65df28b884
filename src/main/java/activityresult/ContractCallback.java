/*
 * Pairs a result contract with the callback that receives its parsed results, as one value with
 * final fields.
 */
package activityresult;

import contracts.ResultContract;

public final class ContractCallback {

    public final ResultCallback callback;
    public final ResultContract contract;

    public ContractCallback(ResultContract contract, ResultCallback callback) {
        this.callback = callback;
        this.contract = contract;
    }
}
