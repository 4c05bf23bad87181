package solbeto.com.model;

/**
 * A plain answer of the server: status 1 on success, otherwise info says why; data is a string
 * (for example the path of a made speech file).
 */
public class SimpleModel {
    private int status;
    private String info;
    /**
     * A single string; an answer with structured data needs its own model.
     */
    private String data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public String getData() {
        return data;
    }
}
