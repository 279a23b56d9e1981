// Stand-in for Crashlytics (not served here): a kit handed to Fabric.with, reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
