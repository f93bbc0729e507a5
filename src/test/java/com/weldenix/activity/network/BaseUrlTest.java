/*
 * Checks how BaseUrl expands a bare domain into a full HTTPS address with the company suffix and a
 * "/json" API path, and how it recovers the bare domain from a full address.
 */
package com.weldenix.activity.network;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class BaseUrlTest {

    @Test
    public void aBareDomainGetsTheSchemeAndTheCompanySuffix() {
        BaseUrl url = new BaseUrl("acme");
        assertEquals("https://acme.company.example", url.getUrl());
        assertEquals("acme", url.getDomain());
        assertEquals("acme.company.example", url.getDomainWithSuffix());
        assertEquals("https://acme.company.example/json", url.getApiUrl());
    }

    @Test
    public void aFullAddressIsKeptAndItsDomainExtracted() {
        // A value that already carries a scheme is kept whole, and the domain is the part before
        // the suffix.
        BaseUrl url = new BaseUrl("https://acme.company.example");
        assertEquals("https://acme.company.example", url.getUrl());
        assertEquals("acme", url.getDomain());
    }
}
