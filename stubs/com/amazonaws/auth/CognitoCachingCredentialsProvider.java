/*
 * Stand-in for AWS Cognito's credentials provider, a sign-in service that is not rebuilt here: it
 * takes the account, identity pool, roles and region it is given and signs nobody in.
 */
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {
    public CognitoCachingCredentialsProvider(Context context, String accountId, String identityPoolId,
                                             String unauthRoleArn, String authRoleArn, Regions region) {
    }
}
