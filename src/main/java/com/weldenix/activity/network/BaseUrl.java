package com.weldenix.activity.network;

public class BaseUrl {

    private static final String DOMAIN_PREFIX = "https://";
    private static final String DOMAIN_SUFFIX = ".company.example";
    private String url;
    private String domain;

    public BaseUrl(String url) {
        domain = extractDomain(url);
        this.url = normalizeDomainPrefix(normalizeDomainSuffix(url));
    }

    public String toString() {
        return url;
    }

    public String getApiUrl() {
        return url + "/json";
    }

    public static String normalizeDomainPrefix(String url) {
        if (!url.startsWith(DOMAIN_PREFIX)) {
            url = DOMAIN_PREFIX + url;
        }
        return url;
    }

    public static String normalizeDomainSuffix(String url) {
        if (!url.endsWith(DOMAIN_SUFFIX)) {
            url = url + DOMAIN_SUFFIX;
        }
        return url;
    }

    public String getDomainWithSuffix() {
        return normalizeDomainSuffix(domain);
    }

    public String getDomain() {
        return domain;
    }

    /**
     * String.replace removes every occurrence of the prefix or suffix, not only the one at the
     * start or end.
     */
    public static String extractDomain(String url) {
        String domain = url;
        if (domain.startsWith(DOMAIN_PREFIX)) {
            domain = domain.replace(DOMAIN_PREFIX, "");
        }
        if (domain.endsWith(DOMAIN_SUFFIX)) {
            domain = domain.replace(DOMAIN_SUFFIX, "");
        }
        return domain;
    }

    public String getUrl() {
        return url;
    }
}
