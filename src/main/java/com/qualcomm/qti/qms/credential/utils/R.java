package com.qualcomm.qti.qms.credential.utils;

public final class R {}
