// Stand-in for Firebase dynamic links: the builder makes the long link
// (prefix/?link=...&amv=...&st=...&sd=...&si=...) and shortens it on this machine.
package com.google.firebase.dynamiclinks;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.security.SecureRandom;

public class DynamicLink {
    private DynamicLink() {
    }

    public static class Builder {
        private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
        private static final SecureRandom RANDOM = new SecureRandom();
        private final FirebaseDynamicLinks links;
        private Uri link;
        private String domainUriPrefix;
        private AndroidParameters android;
        private SocialMetaTagParameters social;

        Builder(FirebaseDynamicLinks links) {
            this.links = links;
        }

        public Builder setLink(Uri link) {
            this.link = link;
            return this;
        }

        public Builder setDomainUriPrefix(String domainUriPrefix) {
            this.domainUriPrefix = domainUriPrefix;
            return this;
        }

        public Builder setAndroidParameters(AndroidParameters params) {
            android = params;
            return this;
        }

        public Builder setSocialMetaTagParameters(SocialMetaTagParameters params) {
            social = params;
            return this;
        }

        private Uri buildLongLink() {
            if (link == null || domainUriPrefix == null) {
                throw new IllegalArgumentException("A link and a domain URI prefix are required");
            }
            Uri.Builder b = Uri.parse(domainUriPrefix).buildUpon().path("/")
                    .appendQueryParameter("link", link.toString());
            // Unlike the real builder, no apn package-name parameter is added; only the minimum
            // version goes into the link.
            if (android != null && android.minimumVersion != null) {
                b.appendQueryParameter("amv", String.valueOf(android.minimumVersion));
            }
            if (social != null) {
                put(b, "st", social.title);
                put(b, "sd", social.description);
                put(b, "si", social.imageUrl == null ? null : social.imageUrl.toString());
            }
            return b.build();
        }

        /**
         * The no-argument form always asks for an unguessable suffix here, while the real one uses
         * the default set for the project.
         */
        public Task<ShortDynamicLink> buildShortDynamicLink() {
            return buildShortDynamicLink(ShortDynamicLink.Suffix.UNGUESSABLE);
        }

        public Task<ShortDynamicLink> buildShortDynamicLink(int suffix) {
            Uri longLink;
            try {
                longLink = buildLongLink();
            } catch (IllegalArgumentException e) {
                return Tasks.forException(e);
            }
            int length = suffix == ShortDynamicLink.Suffix.SHORT ? 4 : 17;
            String prefix = domainUriPrefix.replaceAll("/+$", "") + "/";
            String shortLink;
            do {
                StringBuilder code = new StringBuilder();
                for (int i = 0; i < length; i++) {
                    code.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
                }
                shortLink = prefix + code;
            } while (links.shortLinks.putIfAbsent(shortLink, longLink) != null);
            return Tasks.forResult(new ShortDynamicLink(Uri.parse(shortLink)));
        }

        private static void put(Uri.Builder b, String key, String value) {
            if (value != null) {
                b.appendQueryParameter(key, value);
            }
        }
    }

    public static class AndroidParameters {
        final Integer minimumVersion;

        AndroidParameters(Integer minimumVersion) {
            this.minimumVersion = minimumVersion;
        }

        public static class Builder {
            private Integer minimumVersion;

            public Builder setMinimumVersion(int minimumVersion) {
                this.minimumVersion = minimumVersion;
                return this;
            }

            public AndroidParameters build() {
                return new AndroidParameters(minimumVersion);
            }
        }
    }

    public static class SocialMetaTagParameters {
        final String title;
        final String description;
        final Uri imageUrl;

        SocialMetaTagParameters(String title, String description, Uri imageUrl) {
            this.title = title;
            this.description = description;
            this.imageUrl = imageUrl;
        }

        public static class Builder {
            private String title;
            private String description;
            private Uri imageUrl;

            public Builder setTitle(String title) {
                this.title = title;
                return this;
            }

            public Builder setDescription(String description) {
                this.description = description;
                return this;
            }

            public Builder setImageUrl(Uri imageUrl) {
                this.imageUrl = imageUrl;
                return this;
            }

            public SocialMetaTagParameters build() {
                return new SocialMetaTagParameters(title, description, imageUrl);
            }
        }
    }
}
