/*
 * Sends one plain text SMS through the default SmsManager, with no sent or delivery callbacks.
 */
package app.support;

import android.telephony.SmsManager;

public abstract class SmsSender {
    public static void sendSms(String phoneNumber, String messageBody) {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(phoneNumber, null, messageBody, null, null);
    }

}
