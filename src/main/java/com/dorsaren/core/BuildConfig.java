package com.dorsaren.core;

public abstract class BuildConfig
{
    public static final Boolean IS_RC;

    static {
        IS_RC = Boolean.FALSE;
    }
}
