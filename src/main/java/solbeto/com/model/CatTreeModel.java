/*
 * Holds the server's answer with the categories of one group, each with its image and its list of
 * subcategories. The fields have only getters, so their values are set when the answer is parsed.
 */
package solbeto.com.model;

import java.util.List;

/**
 * The category tree of a group: each category with its subcategories.
 */
public class CatTreeModel {
    private int status;
    private String info;
    /**
     * One entry per top-level category. The field stays null if the answer has no data.
     */
    private List<DataBean> data;

    public int getStatus() {
        return status;
    }

    public String getInfo() {
        return info;
    }

    public List<DataBean> getData() {
        return data;
    }

    public static class DataBean {
        private String id;
        private String name;
        private String img;
        /**
         * The subcategories under this category, each with its own id and name.
         */
        private List<ChildrenBean> children;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getImg() {
            return img;
        }

        public List<ChildrenBean> getChildren() {
            return children;
        }

        public static class ChildrenBean {
            private String id;
            /**
             * The id of the category above this subcategory, kept as a string.
             */
            private String parentid;
            private String name;

            public String getId() {
                return id;
            }

            public String getParentid() {
                return parentid;
            }

            public String getName() {
                return name;
            }
        }
    }
}
