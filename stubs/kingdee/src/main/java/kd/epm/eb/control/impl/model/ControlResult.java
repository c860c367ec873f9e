// Stand-in of the Kingdee Cosmic platform: the budget control's answer to a budget request (result number e.g. "BEYOND").
package kd.epm.eb.control.impl.model;

public class ControlResult {

    private final Result result;

    public ControlResult(String number) {
        this.result = new Result(number);
    }

    public Result getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "ControlResult[" + result.getNumber() + "]";
    }

    public static class Result {

        private final String number;

        public Result(String number) {
            this.number = number;
        }

        public String getNumber() {
            return number;
        }
    }
}
