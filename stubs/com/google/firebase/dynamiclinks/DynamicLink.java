package com.google.firebase.dynamiclinks;

import android.net.Uri;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Stand-in for Firebase Dynamic Links' DynamicLink: the builder of a link and its Android
 * parameters (see FirebaseDynamicLinks for the link form).
 */
public final class DynamicLink {
    private DynamicLink() {
    }

    public static final class Builder {
        private String domainUriPrefix;
        private Uri link;
        private AndroidParameters androidParameters;

        public Builder setDomainUriPrefix(String prefix) {
            this.domainUriPrefix = prefix;
            return this;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters parameters) {
            this.androidParameters = parameters;
            return this;
        }

        /** Fails when the prefix is not an http(s) URL or no deep link is set. */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            if (domainUriPrefix == null || !domainUriPrefix.startsWith("http") || link == null) {
                return Tasks.forException(new IllegalArgumentException("domain prefix and link are required"));
            }
            String prefix = domainUriPrefix.endsWith("/") ? domainUriPrefix.substring(0, domainUriPrefix.length() - 1) : domainUriPrefix;
            Uri.Builder b = Uri.parse(prefix + "/").buildUpon().appendQueryParameter("link", link.toString());
            if (androidParameters != null && androidParameters.minimumVersion > 0) {
                b.appendQueryParameter("amv", String.valueOf(androidParameters.minimumVersion));
            }
            // The task returned is already complete, while Firebase's completes only after its
            // short-link request returns.
            Uri shortLink = b.build();
            return Tasks.forResult(new ShortDynamicLink(shortLink, shortLink.buildUpon().appendQueryParameter("d", "1").build()));
        }
    }

    public static final class AndroidParameters {
        final int minimumVersion;

        AndroidParameters(int minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        /**
         * This builder sets only a minimum version; Firebase's also takes a package name and a
         * fallback URL.
         */
        public static final class Builder {
            private int minimumVersion;

            public Builder setMinimumVersion(int version) {
                this.minimumVersion = version;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }
}
