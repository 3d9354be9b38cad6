/*
 * Stand-in for the AWS SNS request that makes a platform endpoint for a device token.
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointRequest {
    private String token, platformApplicationArn;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getPlatformApplicationArn() {
        return platformApplicationArn;
    }

    public void setPlatformApplicationArn(String platformApplicationArn) {
        this.platformApplicationArn = platformApplicationArn;
    }
}
