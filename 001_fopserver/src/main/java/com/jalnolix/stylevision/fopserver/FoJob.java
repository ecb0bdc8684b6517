/*
 * Parameters of one job, decoded from a request's JSON, and turned into the four FOP arguments of
 * one fo-to-pdf render.
 */
package com.jalnolix.stylevision.fopserver;

import java.util.EnumMap;

public class FoJob extends EnumMap<FoJobParam, String>
{
    FoJob() {
        super(FoJobParam.class);
    }

    String put(String name, String val) throws IllegalArgumentException
    {
        // An unknown name throws IllegalArgumentException.
        FoJobParam jobParam = FoJobParam.valueOf(name);
        put(jobParam, val);
        return val;
    }

    String[] getApacheFopArgs() {
        return new String[] { "-fo", get(FoJobParam.pathFo), "-pdf", get(FoJobParam.pathPdf) };
    }
}
