/*
 * Stand-in for the AWS SNS client (the served SDK would call fixed cloud addresses): it makes a
 * platform endpoint's ARN from the application's ARN and the device token, the same for the same
 * token, and records each subscription of an endpoint to a topic in the log.
 */
package com.amazonaws.services.sns;

import android.util.Log;

import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.SubscribeRequest;
import com.amazonaws.services.sns.model.SubscribeResult;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class AmazonSNSClient {
    private Region region;

    public AmazonSNSClient(CognitoCachingCredentialsProvider credentialsProvider) {
    }

    public void setRegion(Region region) {
        this.region = region;
    }

    public CreatePlatformEndpointResult createPlatformEndpoint(CreatePlatformEndpointRequest request) {
        String endpointArn = request.getPlatformApplicationArn().replace(":app/", ":endpoint/")
                + "/" + nameId(request.getToken());
        return new CreatePlatformEndpointResult(endpointArn);
    }

    public SubscribeResult subscribe(SubscribeRequest request) {
        String subscriptionArn = request.getTopicArn() + ":" + nameId(request.getEndpoint());
        Log.i("SNS", "subscribed " + request.getEndpoint() + " to " + request.getTopicArn()
                + " over " + request.getProtocol() + " in " + region.getName());
        return new SubscribeResult(subscriptionArn);
    }

    private static String nameId(String name) {
        return UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
