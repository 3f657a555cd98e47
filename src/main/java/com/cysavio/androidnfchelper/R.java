package com.cysavio.androidnfchelper;

/** Automatically generated file. DO NOT MODIFY */
public final class R
{
    private R ()
    {
    }

    public static final class string
    {
        /** Application name */
        public static final int app_name  = 2131623966;

        private string ()
        {
        }
    }
}
