/*
 * Holds the server's description of the newest version, with the fields an update check needs.
 */
package solbeto.com.model;

/**
 * The newest version of the app that the server offers.
 */
public class UpdataVersionModel {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The version code, kept as a string, so a check has to parse it before any number
         * comparison.
         */
        private String ver_code;
        private String ver_name;
        private String desc;
        /**
         * The address the new version is downloaded from.
         */
        private String downurl;

        public String getVer_code() {
            return ver_code;
        }

        public String getVer_name() {
            return ver_name;
        }

        public String getDesc() {
            return desc;
        }

        public String getDownurl() {
            return downurl;
        }
    }
}
