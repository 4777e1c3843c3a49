/*
 * Holds the provider's host, read from the "mongodb.host" key of a JSON config node; the
 * no-argument constructor leaves it null.
 */
package com.splunk.erp.mongodb;

import com.splunk.erp.mongodb.commons.Utils;

import org.codehaus.jackson.JsonNode;

public class ProviderConfig {

    String host;

    public ProviderConfig() {}

    public ProviderConfig(JsonNode config) {
        host = Utils.getStringParameter(config, "mongodb.host");
    }

    public String getHost() {
        return host;
    }
}
