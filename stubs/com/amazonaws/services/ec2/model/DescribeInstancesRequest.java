package com.amazonaws.services.ec2.model;

import com.amazonaws.AmazonWebServiceRequest;

/**
 * Stand-in for aws-android-sdk-ec2's DescribeInstances request: with no filters it asks for every
 * instance of the region.
 */
public class DescribeInstancesRequest extends AmazonWebServiceRequest {
}
