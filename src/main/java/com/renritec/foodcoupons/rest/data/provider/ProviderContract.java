package com.renritec.foodcoupons.rest.data.provider;

import android.net.Uri;

public abstract class ProviderContract {

    public static final Uri BASE_URI = Uri.parse("content://com.renritec.foodcoupons.rest.data.provider.DatabaseProvider");
    
}
