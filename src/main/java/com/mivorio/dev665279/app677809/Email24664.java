/*
 * Starts an email whose address, subject and body come from string resources, read through the
 * application context and passed to EmailIntentHelper with the caller's context.
 */
package com.mivorio.dev665279.app677809;

import android.content.Context;
import android.content.res.Resources;

import unnamed.EmailIntentHelper;

public class Email24664
{
    public void runIntent(Context context)
    {
        Context appContext = context.getApplicationContext();
        Resources r = appContext.getResources();

        EmailIntentHelper.startEmail(context, r.getString(R.string.Email24664_address), r.getString(R.string.Email24664_subject), r.getString(R.string.Email24664_text));
    }
}
