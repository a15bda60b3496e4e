/*
 * Pairs a response code with readable text: a blank message is replaced by the code's own
 * description, and otherwise the description is appended to the message.
 */
package zhs.betalee.ccCallBlocker.liteorm.util;

/**
 * A response code together with a message that describes it.
 */
public final class IabResult {
    String message;
    int responseCode;

    public IabResult(int response, String message) {
        this.responseCode = response;
        // A message of only spaces counts as blank; for example, "  " yields just the code's
        // description.
        if (message == null || message.trim().length() == 0) {
            this.message = ResponseCodeMessages.getMessage(response);
        } else {
            this.message = message + " (response: " + ResponseCodeMessages.getMessage(response) + ")";
        }
    }


    @Override
    public final String toString() {
        return "IabResult: " + message;
    }
}
