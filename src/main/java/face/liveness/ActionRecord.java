/*
 * Holds one liveness reading as a boxed action type and value; LivenessChecker appends one per
 * frame and later scans the list. Either field may be null, and toString prints both.
 */
package face.liveness;

public class ActionRecord {

    public Integer actionType;
    public Float actionValue;

    public ActionRecord(Integer actionType, Float actionValue) {
        this.actionType = actionType;
        this.actionValue = actionValue;
    }

    public Integer getActionType() {
        return actionType;
    }

    public Float getActionValue() {
        return actionValue;
    }

    @Override
    public String toString() {
        return "ActionTypeRecord{" +
                "actionType=" + actionType +
                ", actionValue=" + actionValue +
                '}';
    }
}
