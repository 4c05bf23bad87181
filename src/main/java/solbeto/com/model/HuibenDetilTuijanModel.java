/*
 * Holds the pages of one book that is read straight through, each page with an image and a sound
 * file. Unlike HuibenDetil2Model, it has no reading-pass questions.
 */
package solbeto.com.model;

import java.util.List;

/**
 * The pages of a book read straight through (a recommended or plain book).
 */
public class HuibenDetilTuijanModel {
    /**
     * Kept as an int, so a caller can compare it directly, for example with 1.
     */
    private int status;
    private DataBean data;

    public int getStatus() {
        return status;
    }

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private List<HuibenBean> huiben;

        /**
         * The pages in reading order. The list stays null if the answer lacks it.
         */
        public List<HuibenBean> getHuiben() {
            return huiben;
        }

        public static class HuibenBean {
            private String id;
            private String img;
            private String mp3;

            public String getId() {
                return id;
            }

            public String getImg() {
                return img;
            }

            public String getMp3() {
                return mp3;
            }
        }
    }
}
