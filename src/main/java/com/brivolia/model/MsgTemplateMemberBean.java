/*
 * Wraps a list of quick-reply templates. Each template is serializable and carries ids and
 * content, but the outer wrapper is not Serializable.
 */
package com.brivolia.model;

import java.io.Serializable;
import java.util.List;

/**
 * 医生的快捷回复模板
 */
public class MsgTemplateMemberBean {
    private List<TemplatesBean> templates;

    public List<TemplatesBean> getTemplates() {
        return templates;
    }

    /**
     * doctorId 为 -1 的是系统模板
     */
    public static class TemplatesBean implements Serializable {
        /**
         * All ids are primitives, so unset ones read 0, which is different from the -1 system
         * marker.
         */
        private int templateId;
        private int doctorId;
        private int groupId;
        private String content;

        public int getTemplateId() {
            return templateId;
        }

        public int getDoctorId() {
            return doctorId;
        }

        public int getGroupId() {
            return groupId;
        }

        public String getContent() {
            return content;
        }
    }
}
