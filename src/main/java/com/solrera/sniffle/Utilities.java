package com.solrera.sniffle;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.security.Key;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Utilities {

    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");
    private static final Charset UTF16_CHARSET = Charset.forName("UTF-16");
    public static Charset charset = Charset.forName("US-ASCII");
    public static CharsetEncoder encoder = charset.newEncoder();
    public static CharsetDecoder decoder = charset.newDecoder();

    public static String decodeUTF8(byte[] bytes) {
        return new String(bytes, UTF8_CHARSET);
    }

    public static byte[] encodeUTF8(String string) {
        return string.getBytes(UTF8_CHARSET);
    }
    public static String decodeUTF16(byte[] bytes) {
        return new String(bytes, UTF16_CHARSET);
    }

    public static byte[] encodeUTF16(String string) {
        return string.getBytes(UTF16_CHARSET);
    }
    public static void Delay(int nDelay)
    {
        long lTimeNow;
        long lTimeEnd;

        Date dt = new Date();
        lTimeNow = dt.getTime();
        lTimeEnd = lTimeNow + nDelay;

        while (lTimeEnd > lTimeNow)
        {
            dt = new Date();
            lTimeNow = dt.getTime();
        }
    }
    public static void MakeAToast (String sMessage,Context context){
        int duration = Toast.LENGTH_LONG;
        Toast toast = Toast.makeText(context, sMessage, duration);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
    public static void ZeroMemory(byte[] abydata) {
        int len = abydata.length;

        if (len > 0) {
            abydata[0] = 0;
        }

        for (int i = 1; i < len; i += i) {
            int nl = len -i;
            if (nl >= i) {
                nl = i;
            }
            System.arraycopy(abydata, 0, abydata, i, nl);
        }
    }

    public static void ZeroMemory(byte[] abydata,int offset, int end) {

        if (end > 0) {
            for (int i = offset; i < offset+end; i++) {
                abydata[i]=0;
            }
        }
    }

    public static byte[] encrypt(byte[] abyKey, byte[] value, int length) throws Exception
    {
        // Key as bytes

        Key key =new SecretKeySpec(abyKey, "AES");

        // Make Cipher, initialize it and encrypt bytes
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.ENCRYPT_MODE, key);

        return c.doFinal(value,0,length);

    }



    public static byte[] decrypt(byte[] abyKey, byte[] value, int length) throws Exception
    {
        // Key as bytes

        Key key =new SecretKeySpec(abyKey, "AES");

        // Make Cipher, initialize it and decrypt bytes
        Cipher c = Cipher.getInstance("AES");
        c.init(Cipher.DECRYPT_MODE, key);

        return c.doFinal(value,0,length);

    }

    public static void CloseSocket(Socket sock)
    {
        try {
            if (sock != null)
                sock.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void MoveData (byte[] destination,int nOffset, byte[] source)
    {
        for(int i=0; i<source.length; i++)
            destination[i+nOffset] = source[i];
    }
    public static void MoveData (byte[] destination,byte[] source,int nOffset)
    {
        for(int i=0; i<destination.length; i++)
            destination[i] = source[i+nOffset];
    }
    // Reads a zero-terminated byte string of at most nLength bytes
    public static String ByteToString(byte[] abyData,int nOffset,int nLength)
    {
        String stuff = null;

        for (int i = nOffset; i < (nLength + nOffset); i++) {
            if (abyData[i] == 0) {
                nLength = i - nOffset;
                break;
            }
        }

        if (nLength == 0)
        {
            return (" ");
        }

        byte[] abyText = new byte[nLength];
        ZeroMemory(abyText);

        for (int i = 0; i < nLength; i++) {
            abyText[i] = abyData[i + nOffset];
        }

        stuff = new String(abyText);
        if (abyText[0]==0)
        {
            stuff = " ";
        }

        return (stuff);
    }
    public static String UTF8ByteToString(byte[] abyData,int nOffset,int nLength)
    {
        byte[] abyText = new byte[((nLength + 1) / 2) + 1];
        String stuff = null;

        ZeroMemory(abyText);

        // keep only the low byte of each two-byte character
        for (int i = 0,j = 0; i < nLength; i+=2,j++) {
            abyText[j] = abyData[i + nOffset];
        }

        int nEnd = nLength;
        for (int i = 0; i < nLength; i++) {
            if (abyText[i] == 0) {
                nEnd = i;
                break;
            }
        }

        if (nEnd == 0)
        {
            return (" ");
        }

        stuff = new String(abyText);
        nOffset = stuff.indexOf(0);
        stuff=stuff.substring(0,nOffset);
        stuff = stuff.trim();
        return (stuff);
    }
    public static void SendSMS (String sNumber,String sMessage)
    {
        SmsManager smsManager = SmsManager.getDefault();
        smsManager.sendTextMessage(sNumber, null, sMessage, null, null);
    }

    public static void NotifyUser(String sMessage,Context context,int icon) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"0")
                .setSmallIcon(icon)
                .setContentTitle("Tempest")
                .setSound(notification)
                .setChannelId("FOLLOWERS_CHANNEL_ID")
                .setContentText(sMessage);
        NotificationManager mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, builder.build());

    }

    public static void NotifyUser(String sTitle,String sMessage,Context context,int icon) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"0")
                .setSmallIcon(icon)
                .setContentTitle(sTitle)
                .setSound(notification)
                .setChannelId("FOLLOWERS_CHANNEL_ID")
                .setContentText(sMessage);
        NotificationManager mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, builder.build());

    }

    public static void NotifyUser(String sTitle,String sMessage,String sLine2,String sLine3,Context context,int icon) {

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,"0")
                .setSmallIcon(icon)
                .setContentTitle(sTitle)
                .setSound(notification)
                .setChannelId("FOLLOWERS_CHANNEL_ID")
                .setContentText(sMessage);
        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(sTitle);
        inboxStyle.setSummaryText("Pink Link");

        if (!sMessage.isEmpty()) {
            inboxStyle.addLine(sMessage);
        }
        if (!sLine2.isEmpty()) {
            inboxStyle.addLine(sLine2);
        }
        if (!sLine3.isEmpty()) {
            inboxStyle.addLine(sLine3);
        }

        builder.setStyle(inboxStyle);
        NotificationManager mNotificationManager = (NotificationManager)context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(0, builder.build());

    }
    public static String bb_to_str(ByteBuffer buffer) {
        String data = "";
        int old_position = buffer.position();
        try {
            data = decoder.decode(buffer).toString();
            // reset buffer's position to its original so it is not altered:
            ((Buffer) buffer).position(old_position);
        } catch (Exception e) {
            e.printStackTrace();
            ((Buffer) buffer).position(old_position);
            return "";
        }
        return data;
    }
    public static void MessageBox(String sTitle,String sMessage,int nIcon,Context context)
    {
        android.app.AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle(sTitle);
        builder.setMessage(sMessage);
        builder.setPositiveButton("OK",null);
        builder.setCancelable(true);
        builder.setIcon(nIcon);
        builder.create().show();

    }

    public static String ConvertToHex(int nValue){
        return Integer.toHexString(nValue);
    }

    public static String DoubleBytesToString(byte[] abyData, int nOffset)
    {
        byte[] buyTemp = new byte[8];
        ByteBuffer byBuffer ;

        ZeroMemory(buyTemp);
        // reverse byte order
        for (int i = 0,j = 7; i < 8; i++,j--) {
            buyTemp[i] = abyData[j + nOffset];
        }
        byBuffer = ByteBuffer.wrap(buyTemp);
        return(Double.valueOf(byBuffer.getDouble()).toString());
    }

    public static byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(charBuffer.array(), '\u0000'); // clear sensitive data
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data
        return bytes;
    }

    public static double  byteToDouble(byte[] abyData, int nOffset)
    {
        byte[] buyTemp = new byte[8];
        ByteBuffer byBuffer ;

        ZeroMemory(buyTemp);
        // reverse byte order
        for (int i = 0,j = 7; i < 8; i++,j--) {
            buyTemp[i] = abyData[j + nOffset];
        }
        byBuffer = ByteBuffer.wrap(buyTemp);
        return(byBuffer.getDouble());
    }
    public static long byteToLong(byte[] bData,int iOffSet)
    {
        byte[] temp = new byte[8];

        ZeroMemory(temp);
        for (int i = 0,j = 7; i < 8; i++,j--) {
            temp[i] = bData[j + iOffSet];
        }

        ByteBuffer byBuffer = ByteBuffer.wrap(temp);
        return(byBuffer.getLong());

    }
    public static int byteToInt(byte[] bData,int offset)
    {
        byte[] temp = new byte[4];

        ZeroMemory(temp);
        for (int i = 0,j = 3; i < 4; i++,j--) {
            temp[i] = bData[j + offset];
        }

        ByteBuffer byBuffer = ByteBuffer.wrap(temp);
        return(byBuffer.getInt());
    }
}
