// Stands in for: an AWS service's error reply (its __type / x-amzn-ErrorType, message and status).
package stubs;

public class AwsError extends Exception {
    public final String type;
    public final int status;

    public AwsError(String type, String message) {
        this(400, type, message);
    }

    public AwsError(int status, String type, String message) {
        super(message);
        this.type = type;
        this.status = status;
    }
}
