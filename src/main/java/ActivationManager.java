/*
 * Sends a one-off SMS to a fixed number and keeps a one-byte flag in a record store, so the game
 * can tell whether that SMS was sent. sendActivationSms does the sending. markActivated writes the
 * flag after a reported success, and isActivated reads it back. Both record-store methods use the
 * same store name, and the flag lives in the first byte of record 1.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class ActivationManager
{

    // The payload argument is not used; the fixed billing code is always sent.
    public static final boolean sendActivationSms(final String payload)
    {
        // Returns true only when send finishes and the connection then closes without error. An
        // IOException, or a null message from newMessage, starts a fresh call with the code
        // string. Any other throwable yields false.
        MessageConnection connection = null;
        final String recvContent = "SMS_BILLING_CODE";
        final String serviceNo = "555000100";
        boolean sent = true;
        try
        {
            final String url = "sms://" + serviceNo;
            connection = (MessageConnection) Connector.open(url);
            if ((connection.newMessage(MessageConnection.TEXT_MESSAGE)) == null)
            {
                return sendActivationSms(recvContent);
            }
            final TextMessage textMsg = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            textMsg.setAddress(url);
            textMsg.setPayloadText(recvContent + "");

            connection.send(textMsg);
        }
        catch (IOException ep)
        {

            return sendActivationSms(recvContent);
        }
        catch (Throwable ex)
        {
            sent = false;
        }
        if (connection != null)
        {
            try
            {
                connection.close();
                return sent;
            }
            catch (Exception ex2)
            {
                return false;
            }
        }
        return false;
    }

    public static final boolean isActivated()
    {
        boolean result = false;
        byte[] temp = new byte[1];
        try
        {
            int current = 0;
            // The store is opened with create set to false, so a missing store throws and the
            // catch reports not activated. Otherwise only a first byte of record 1 equal to 1
            // counts as activated.
            final RecordStore store = RecordStore.openRecordStore("frist", false);
            if (store.getNumRecords() > 0)
            {
                store.getRecord(1, temp, current);
                final byte flag = temp[current];
                result = (flag == 1) ? true : false;
            }
            store.closeRecordStore();
        }
        catch (Exception ex)
        {
            return false;
        }
        System.gc();
        return result;
    }

    public static final boolean markActivated()
    {
        int current = 0;
        byte[] temp = new byte[1];
        try
        {
            final RecordStore store = RecordStore.openRecordStore("frist", true);
            temp[current] = 1;
            // Keeps a single record: record 1 is overwritten when exactly one exists, and the
            // value is appended otherwise. The method returns true even when the write throws,
            // because the catch only logs.
            if (store.getNumRecords() == 1)
            {
                store.setRecord(1, temp, 0, 1);
            }
            else
            {
                store.addRecord(temp, 0, 1);
            }
            store.closeRecordStore();

        }
        catch (Exception e)
        {
            System.err.println("Exception caught while saving record");
            e.printStackTrace();
        }
        finally
        {
            System.gc();
        }
        return true;
    }
}
