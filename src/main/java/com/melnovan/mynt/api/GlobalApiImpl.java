/*
 * Holds the context given by GlobalApi.init and adds no behavior of its own.
 */
package com.melnovan.mynt.api;

import android.content.Context;

class GlobalApiImpl  implements GlobalApi.GlobalApiProvider, MyntGlobals.Controller {
    private Context context;

    public GlobalApiImpl(Context context)
    {
        this.context = context;
    }


}
