package solbeto.com.model;

/**
 * The upload token the server hands out for the file storage.
 */
public class UpTokenModel {
    /**
     * Only the token is kept; an answer without it leaves this null.
     */
    private String uptoken;

    public String getUptoken() {
        return uptoken;
    }
}
