/*
 * Nests an enquiry's sender details and message history together with the product it concerns,
 * using three static classes under one root. Every class has getters only, so the object graph is
 * filled by reflection or deserialization. Callers read it top-down: the root, then inquiry_info
 * or product_info, then each Message. Every class implements Serializable, so the whole tree can
 * be stored with LocalApplication.Cache.put(String, Serializable).
 */
package com.obtania.forummaoyt.bean;

import java.io.Serializable;
import java.util.List;

/**
 * An enquiry with its message history and product.
 */
public class LishiDiaelModle implements Serializable {
    /**
     * Either part may be null, and the getters return it unchanged, so callers must check before
     * reading further down.
     */
    private InquiryInfo inquiry_info;
    private ProductInfo product_info;

    public InquiryInfo getInquiry_info() {
        return inquiry_info;
    }

    public ProductInfo getProduct_info() {
        return product_info;
    }

    public static class InquiryInfo implements Serializable {
        private String sendername;
        private String sendermail;
        private String senderphone;
        private String ip;
        /**
         * getMessage returns this list itself, which may be null; its order is the order in which
         * it was filled.
         */
        private List<Message> message;

        public String getSendername() {
            return sendername;
        }

        public String getSendermail() {
            return sendermail;
        }

        public String getSenderphone() {
            return senderphone;
        }

        public String getIp() {
            return ip;
        }

        public List<Message> getMessage() {
            return message;
        }
    }

    public static class ProductInfo implements Serializable {
        private String name;
        private String pic_url;

        public String getName() {
            return name;
        }

        public String getPic_url() {
            return pic_url;
        }
    }

    public static class Message implements Serializable {
        private String sender;
        private String content;
        private String date;
        private String type;
        private String filename;
        /**
         * filesize is text; parse it before any arithmetic or size display.
         */
        private String filesize;
        private String fileOrigurl;

        public String getSender() {
            return sender;
        }

        public String getContent() {
            return content;
        }

        public String getDate() {
            return date;
        }

        public String getType() {
            return type;
        }

        public String getFilename() {
            return filename;
        }

        public String getFilesize() {
            return filesize;
        }

        public String getFileOrigurl() {
            return fileOrigurl;
        }
    }
}
