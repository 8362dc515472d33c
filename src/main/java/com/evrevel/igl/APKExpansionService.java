/*
 * Supplies the library's DownloaderService with the licensing public key, salt and alarm receiver
 * it needs to run expansion downloads.
 */
package com.evrevel.igl;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

public class APKExpansionService extends DownloaderService {

    @Override
    public byte[] getSALT() { return SALT; }

    @Override
    public String getAlarmReceiverClassName() { return APKExpansionReceiver.class.getName(); }

    @Override
    public String getPublicKey() { return BASE64_PUBLIC_KEY; }



    public static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    public static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20 };

}
