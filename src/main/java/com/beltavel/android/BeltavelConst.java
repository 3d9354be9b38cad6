/*
 * Holds static constants shared across the app: the AWS region and account, Cognito identity pool
 * and role values, SNS and push-registration identifiers, in-app billing item type strings, and
 * integer request codes for purchase and sign-in flows.
 */
package com.beltavel.android;

import com.amazonaws.regions.Regions;

public class BeltavelConst {
    public static final Regions AMAZON_AWS_REGION = Regions.EU_WEST_1;
    public static final String AMAZON_AWS_ACCOUNT_ID = "YOUR_AWS_ACCOUNT_ID";

    public static final String AMAZON_AWS_COGNITO_IDENTITY_POOL_ID = "YOUR_COGNITO_IDENTITY_POOL_ID";
    public static final String AMAZON_AWS_COGNITO_AUTH_ROLE_ARN = "YOUR_COGNITO_AUTH_ROLE_ARN";
    public static final String AMAZON_AWS_COGNITO_UNAUTH_ROLE_ARN = "YOUR_COGNITO_UNAUTH_ROLE_ARN";

    public static final String GOOGLE_DEVELOPERS_APPLICATION_PROJECT_NUMBER = "YOUR_GOOGLE_PROJECT_NUMBER";
    public static final String AMAZON_AWS_SNS_APPLICATION_ARN = "YOUR_SNS_APPLICATION_ARN";
    public static final String AMAZON_AWS_SNS_TOPIC_ARN_SANDBOX = "YOUR_SNS_TOPIC_ARN_SANDBOX";
    public static final String AMAZON_AWS_SNS_TOPIC_ARN_PLAY_STORE = "YOUR_SNS_TOPIC_ARN_PLAY_STORE";

    /**
     * Each request code is a distinct int, so a handler receiving an activity result can tell a
     * purchase from each sign-in path.
     */
    public static final int RC_BUY = 10001;
    public static final String IAB_ITEM_TYPE_INAPP  = "inapp";
    public static final String IAB_ITEM_TYPE_SUBS   = "subs";

    public static final int RC_SIGN_IN         = 20000;
    public static final int RC_SIGN_IN_GOOGLE  = 20001;
    public static final int RC_SIGN_IN_FACEBOOK= 20002;
}
