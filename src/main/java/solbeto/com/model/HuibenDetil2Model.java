/*
 * Holds everything the reader needs for one book. odata lists the pages, config holds the question
 * sets tied to pages and reading passes, and tuijian lists the recommended books. Only the page
 * class has setters, because the app builds extra question pages of its own and gives each one a
 * drawn Bitmap. The question class is the other class the app changes, and it does so only to
 * store the path of a recorded answer. Every other value comes from the parsed answer and stays as
 * parsed.
 */
package solbeto.com.model;

import android.graphics.Bitmap;

import java.util.List;

/**
 * A book as the server gives it for reading: its pages, the reading-guide entries (config) of a
 * plan book, the spoken suggestion and the recommended books.
 */
public class HuibenDetil2Model {
    /**
     * The whole book sits under this one object, so it is null when the answer lacks data.
     */
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public static class DataBean {
        private String info;
        /**
         * The text of the spoken suggestion for this book.
         */
        private String suggest;
        private OdataBean odata;
        /**
         * The question sets of a plan book. Each one is tied to a page by pid and to a reading
         * pass by readtime.
         */
        private List<ConfigBean> config;
        /**
         * The books offered after this one, each given by its id and a url.
         */
        private List<TuijianBen> tuijian;

        public String getInfo() {
            return info;
        }

        public String getSuggest() {
            return suggest;
        }

        public OdataBean getOdata() {
            return odata;
        }

        public List<ConfigBean> getConfig() {
            return config;
        }

        public List<TuijianBen> getTuijian() {
            return tuijian;
        }

        public static class OdataBean {
            /**
             * The pages in reading order, as the server sends them.
             */
            private List<HuibenBean> huiben;

            public List<HuibenBean> getHuiben() {
                return huiben;
            }

            /**
             * One page; the app also makes question pages of type "before" that hold only their
             * config. imgbit is the page drawn to screen size by the app and never read from or
             * written to JSON.
             */
            public static class HuibenBean {
                private String id;
                private String img;
                private String mp3;
                /**
                 * The app sets "before" on the question pages it makes. Pages from the server keep
                 * the type the server gave them.
                 */
                private String type;
                /**
                 * Set on the question pages the app makes, so the page carries its own set of
                 * questions.
                 */
                private ConfigBean configdata;
                /**
                 * Holds a decoded Bitmap, so the image stays in memory for as long as this page
                 * object is reachable.
                 */
                private transient Bitmap imgbit;

                public String getId() {
                    return id;
                }

                public void setId(String id) {
                    this.id = id;
                }

                public String getImg() {
                    return img;
                }

                public void setImg(String img) {
                    this.img = img;
                }

                public String getMp3() {
                    return mp3;
                }

                public void setMp3(String mp3) {
                    this.mp3 = mp3;
                }

                public String getType() {
                    return type;
                }

                public void setType(String type) {
                    this.type = type;
                }

                public ConfigBean getConfigdata() {
                    return configdata;
                }

                public void setConfigdata(ConfigBean configdata) {
                    this.configdata = configdata;
                }

                public Bitmap getImgbit() {
                    return imgbit;
                }

                public void setImgbit(Bitmap imgbit) {
                    this.imgbit = imgbit;
                }
            }
        }

        /**
         * Questions shown before or after page pid in reading pass readtime ("1", "2" or "3").
         */
        public static class ConfigBean {
            /**
             * Matched against a page id to decide where these questions appear.
             */
            private String pid;
            /**
             * The pass is kept as a string, so a check for the second pass compares with "2" using
             * equals, not with a number.
             */
            private String readtime;
            private String type;
            /**
             * The questions in order. A level "0" heading is followed by the level "1" questions
             * under it.
             */
            private List<QuestionsBean> questions;

            public String getPid() {
                return pid;
            }

            public String getReadtime() {
                return readtime;
            }

            public String getType() {
                return type;
            }

            public List<QuestionsBean> getQuestions() {
                return questions;
            }

            /**
             * Level "0" is a heading, level "1" a question; url is the user's recorded answer.
             */
            public static class QuestionsBean {
                private String id;
                private String level;
                private String question;
                /**
                 * Empty or null until the user records an answer, after which the app stores the
                 * recording's path here through setUrl.
                 */
                private String url;
                /**
                 * audios, imgs and videos hold the media attached to a question. Each one stays
                 * null when the question has none.
                 */
                private AudiosBean audios;
                private ImgsBean imgs;
                private VideosBean videos;

                public String getId() {
                    return id;
                }

                public String getLevel() {
                    return level;
                }

                public String getQuestion() {
                    return question;
                }

                public String getUrl() {
                    return url;
                }

                public void setUrl(String url) {
                    this.url = url;
                }

                public AudiosBean getAudios() {
                    return audios;
                }

                public ImgsBean getImgs() {
                    return imgs;
                }

                public VideosBean getVideos() {
                    return videos;
                }

                public static class AudiosBean {
                    /**
                     * The names, sources and cover images of the question's audio clips, each
                     * given as a list of strings.
                     */
                    private List<String> name;
                    private List<String> src;
                    private List<String> imgssrc;

                    public List<String> getName() {
                        return name;
                    }

                    public List<String> getSrc() {
                        return src;
                    }

                    public List<String> getImgssrc() {
                        return imgssrc;
                    }
                }

                public static class ImgsBean {
                    private List<String> name;
                    private List<String> src;
                    /**
                     * A group label for each image, kept as a string.
                     */
                    private List<String> group;

                    public List<String> getName() {
                        return name;
                    }

                    public List<String> getSrc() {
                        return src;
                    }

                    public List<String> getGroup() {
                        return group;
                    }
                }

                public static class VideosBean {
                    private List<String> name;
                    private List<String> src;

                    public List<String> getName() {
                        return name;
                    }

                    public List<String> getSrc() {
                        return src;
                    }
                }
            }
        }

        public static class TuijianBen {
            private String id;
            /**
             * The address kept for the recommended book.
             */
            private String url;

            public String getId() {
                return id;
            }

            public String getUrl() {
                return url;
            }
        }
    }
}
