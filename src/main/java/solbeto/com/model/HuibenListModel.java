/*
 * Holds one page of books from a list request, where each entry wraps its book in odata.
 * MainActivity reads the entries through getData().getData() and appends them to its grid.
 */
package solbeto.com.model;

import java.util.List;

/**
 * One page of a book list. A "fangan" (plan) entry has its own id; every entry carries its book
 * in odata.
 */
public class HuibenListModel {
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
        private List<DataBean> data;

        public List<DataBean> getData() {
            return data;
        }

        public static class DataBean {
            /**
             * For a plan entry, this is the plan's own id, which is different from the book id in
             * odata.
             */
            private String id;
            /**
             * Tells a plan ("fangan") entry apart from the other entries.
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
                /**
                 * The book's id, which is the id of the book whether or not the entry is a plan.
                 */
                private String id;
                private String title;
                /**
                 * The address shown with the book, such as its cover.
                 */
                private String url;

                public String getId() {
                    return id;
                }

                public String getTitle() {
                    return title;
                }

                public String getUrl() {
                    return url;
                }
            }
        }
    }
}
