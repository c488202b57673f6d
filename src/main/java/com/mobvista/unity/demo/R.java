package com.mobvista.unity.demo;

public final class R {
}
