package com.dravotec.petnfans.activity;

public class MipcaActivityCapture {}
