/*
 * Holds one page of the user's reading history, with each entry's type and the book it points to.
 * The outer DataBeanX wraps the list, so the entries are read through getData().getData().
 */
package solbeto.com.model;

import java.util.List;

/**
 * One page of the user's reading history, newest first.
 */
public class HuibenHistoryModel {
    private int status;
    private String info;
    private DataBeanX data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public DataBeanX getData() {
        return data;
    }

    public static class DataBeanX {
        /**
         * The entries of this page. It can hold fewer entries than were asked for when the history
         * ends.
         */
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            private String id;
            /**
             * Says what kind of entry this is, kept as the server's string.
             */
            private String type;
            private OdataBean odata;

            public String getId() {
                return id;
            }

            public String getType() {
                return type;
            }

            public OdataBean getOdata() {
                return odata;
            }

            public static class OdataBean {
                private String title;
                /**
                 * The time the entry was last updated, kept as the server's string and not parsed
                 * here.
                 */
                private String update_time;
                /**
                 * The address of the book's image or page.
                 */
                private String url;

                public String getTitle() {
                    return title;
                }

                public String getUpdate_time() {
                    return update_time;
                }

                public String getUrl() {
                    return url;
                }
            }
        }
    }
}
