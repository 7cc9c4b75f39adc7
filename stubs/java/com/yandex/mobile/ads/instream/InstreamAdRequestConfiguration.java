// Stand-in for Yandex Mobile Ads' InstreamAdRequestConfiguration: holds the page id, category id and parameters given to its Builder.
package com.yandex.mobile.ads.instream;

import java.util.Map;

public class InstreamAdRequestConfiguration {
    private final String pageId;
    private final String categoryId;
    private final Map<String, String> parameters;

    private InstreamAdRequestConfiguration(Builder b) {
        pageId = b.pageId;
        categoryId = b.categoryId;
        parameters = b.parameters;
    }

    public String getPageId() { return pageId; }

    public String getCategoryId() { return categoryId; }

    public Map<String, String> getParameters() { return parameters; }

    public static class Builder {
        private final String pageId;
        private String categoryId;
        private Map<String, String> parameters = Map.of();

        public Builder(String pageId) { this.pageId = pageId; }

        public Builder setCategoryId(String categoryId) {
            this.categoryId = categoryId;
            return this;
        }

        public Builder setParameters(Map<String, String> parameters) {
            this.parameters = parameters == null ? Map.of() : Map.copyOf(parameters);
            return this;
        }

        public InstreamAdRequestConfiguration build() { return new InstreamAdRequestConfiguration(this); }
    }
}
