// Replacement of xUtils 3 written for this project: the image loading options the app sets.
package org.xutils.image;

public class ImageOptions {

    private boolean useMemCache = true;

    public boolean isUseMemCache() {
        return useMemCache;
    }

    public static class Builder {
        private final ImageOptions options = new ImageOptions();

        public Builder setUseMemCache(boolean useMemCache) {
            options.useMemCache = useMemCache;
            return this;
        }

        public ImageOptions build() {
            return options;
        }
    }
}
