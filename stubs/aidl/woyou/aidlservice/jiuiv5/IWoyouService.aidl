// Contract of the Sunmi printer service (outside code), with the members SunmiServiceHelper calls.
package woyou.aidlservice.jiuiv5;

import android.graphics.Bitmap;
import woyou.aidlservice.jiuiv5.ICallback;

interface IWoyouService {
    void setFontSize(float fontsize, in ICallback callback);
    void sendRAWData(in byte[] data, in ICallback callback);
    void openDrawer(in ICallback callback);
    void sendLCDBitmap(in Bitmap bitmap, in ICallback callback);
}
