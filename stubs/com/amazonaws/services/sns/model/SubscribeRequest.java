/*
 * Stand-in for the AWS SNS request that subscribes an endpoint to a topic.
 */
package com.amazonaws.services.sns.model;

public class SubscribeRequest {
    private String endpoint, protocol, topicArn;

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public String getTopicArn() {
        return topicArn;
    }

    public void setTopicArn(String topicArn) {
        this.topicArn = topicArn;
    }
}
