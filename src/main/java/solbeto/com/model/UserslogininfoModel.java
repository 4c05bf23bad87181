/*
 * Holds the answer to a login request, with the status and message and then the user's record.
 */
package solbeto.com.model;

/**
 * The logged-in user the server answers a login with.
 */
public class UserslogininfoModel {
    /**
     * Kept as an int, so a caller can compare it directly, for example with 1.
     */
    private int status;
    private String info;
    /**
     * The user's record. It stays null when the answer carries no user, for example after a
     * refused login.
     */
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        /**
         * The user's id, kept as a string.
         */
        private String uid;
        private String username;
        private String sex;
        private String realname;
        /**
         * The address of the user's picture.
         */
        private String avater;
        private String mobile;
        /**
         * The user's role, kept as the server's string.
         */
        private String role;

        public String getUid() {
            return uid;
        }

        public String getUsername() {
            return username;
        }

        public String getSex() {
            return sex;
        }

        public String getRealname() {
            return realname;
        }

        public String getAvater() {
            return avater;
        }

        public String getMobile() {
            return mobile;
        }

        public String getRole() {
            return role;
        }
    }
}
