/*
 * Download listener tied to one Radio190659 and one AudioItem: it records the URL on the radio for
 * two status codes and passes the finished result, with the item, to the radio.
 */
package com.mivorio.dev665279.app677809;

import unnamed.DownloadResult;
import unnamed.Downloader;

// Referenced classes of package com.mivorio.dev665279.app677809:
//            Radio190659

final class Radio190659$15
    implements Downloader.DownloadListener
{

    final Radio190659 radio;
    final AudioItem item;

    @Override
    public final void onStatus(String url, int statusCode)
    {
        // Only codes -1 and -3 store the URL in lastDownloadUrl; every other code, listed or not,
        // returns with nothing changed.
        switch (statusCode)
        {
        case -3: 
            radio.lastDownloadUrl = url;
            break;

        case -9: 
        case -8: 
        case -7: 
        case -6: 
        case -5: 
        case -4: 
        case -2: 
        default:
            return;

        case -1: 
            radio.lastDownloadUrl = url;
            break;
        }
        return;
    }

    @Override
    public final void onComplete(DownloadResult downloadResult)
    {
        Radio190659.access$4800(radio, item, downloadResult);
    }

    Radio190659$15(Radio190659 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
