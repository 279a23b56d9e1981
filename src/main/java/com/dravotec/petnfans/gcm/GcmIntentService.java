package com.dravotec.petnfans.gcm;

public class GcmIntentService
{
}
