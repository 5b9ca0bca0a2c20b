// Contract of the Sunmi printer service (outside code): its result callback. SunmiServiceHelper
// only ever passes null, so no member is called.
package woyou.aidlservice.jiuiv5;

interface ICallback {
}
