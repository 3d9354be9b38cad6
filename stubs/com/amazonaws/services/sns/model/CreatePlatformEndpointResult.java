/*
 * Stand-in for the AWS SNS result of making a platform endpoint.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {
    private final String endpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }

    @Override
    public String toString() {
        return "{EndpointArn: " + endpointArn + "}";
    }
}
