package com.galmetec.shared;

public final class R {
    private R() {}
}
