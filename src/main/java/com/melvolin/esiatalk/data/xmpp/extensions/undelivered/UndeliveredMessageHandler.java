/*
 * Watches incoming packets on account connections and checks each message for undelivered
 * extensions. For each one that has an id, it asks the receipt manager to mark the matching
 * outgoing message as undelivered. One instance is built and registered with the application when
 * the class is first loaded, and getInstance only returns it.
 */
package com.melvolin.esiatalk.data.xmpp.extensions.undelivered;

import com.melvolin.esiatalk.Application;
import com.melvolin.esiatalk.data.LogManager;
import com.melvolin.esiatalk.data.listener.OnPacketListener;
import com.melvolin.esiatalk.data.xmpp.account.AccountItem;
import com.melvolin.esiatalk.data.xmpp.connection.ConnectionItem;
import com.melvolin.esiatalk.data.xmpp.extensions.receipt.ReceiptExtensionManager;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;

public class UndeliveredMessageHandler implements OnPacketListener {

    /**
     * Singleton instance class
     */
    private static final UndeliveredMessageHandler instance;
    private static final String TAG = UndeliveredMessageHandler.class.getSimpleName();

    static {
        instance = new UndeliveredMessageHandler();
        // Because this runs in the static initializer, registration happens exactly once, on the
        // class's first use.
        Application.getInstance().addManager(instance);
    }

    /**
     * Default private constructor of singleton class
     */
    private UndeliveredMessageHandler() {
    }

    /**
     * @return instance of singleton class
     */
    public static UndeliveredMessageHandler getInstance() {
        return instance;
    }

    @Override
    public void onPacket(ConnectionItem connection, String bareAddress, Packet packet) {
        // Packets from non-account connections and packets that are not messages are ignored.
        if (!(connection instanceof AccountItem) || !(packet instanceof Message))
            return;
        Message message = (Message) packet;

        // A message can carry several undelivered extensions, and each one is handled on its own.
        for (PacketExtension packetExtension : message.getExtensions()) {
            if (!(packetExtension instanceof Undelivered))
                continue;

            Undelivered undelivered = (Undelivered) packetExtension;
            String id = undelivered.getId();
            LogManager.d(TAG, "id: " + id);
            // The id is logged before this check, so a null id is logged too and then skipped.
            if (id == null)
                continue;
            // The incoming message's recipient address serves as the account key for the update.
            String account = message.getTo();//FIXME добавляем в аккаунт от кого ушло то есть от нас
            ReceiptExtensionManager.getInstance()
                    .updateOutgoingMessageToUndelivered(account, id);
        }
    }
}
