/*
 * STAND-IN for the card reader device and its maker's SDK, which can't be had here. It connects
 * over audio or to a Bluetooth address (a malformed one fails), disconnects, resets, reports its
 * info, takes an energy mode, and reads a card when a person presents one with presentCard, or
 * stops the read on cancel. Its callbacks come on the caller's thread.
 */
package cardreader;

import java.util.Hashtable;

public class CardReaderDevice {

    public interface Listener {
        void onConnected();

        void onConnectionFailed(String reason);

        void onDisconnected();

        void onCardRead(String cardNumber, String expiry);

        void onReadStopped();
    }

    // The device a person has at hand: the one connected last.
    private static CardReaderDevice atHand;

    private final String model;
    private final Listener listener;
    private String address;
    private boolean connected;
    private boolean waitingForCard;
    private String energyMode = "AUTO";
    private int battery = 100;

    public CardReaderDevice(String model, Listener listener) {
        this.model = model;
        this.listener = listener;
    }

    public void connectAudio() {
        connect(null);
    }

    public void connectBluetooth(String address) {
        if (address == null || !address.matches("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}")) {
            connected = false;
            listener.onConnectionFailed("Malformed Bluetooth address: " + address);
            return;
        }
        connect(address.toUpperCase());
    }

    private void connect(String address) {
        this.address = address;
        connected = true;
        atHand = this;
        listener.onConnected();
    }

    public void disconnect() {
        stopRead();
        connected = false;
        listener.onDisconnected();
    }

    // Back to a clean state: no read under way.
    public void reset() {
        stopRead();
    }

    public boolean isConnected() {
        return connected;
    }

    public Hashtable<String, String> getInfo() {
        Hashtable<String, String> info = new Hashtable<>();
        info.put("model", model);
        info.put("serial", model + "-" + (address == null ? "AUDIO" : address.replace(":", "")));
        info.put("firmware", "1.0");
        info.put("battery", String.valueOf(battery));
        info.put("energyMode", energyMode);
        return info;
    }

    public void setEnergyMode(String energyMode) {
        this.energyMode = energyMode;
    }

    public void waitForCard() {
        waitingForCard = true;
    }

    public void stopRead() {
        if (waitingForCard) {
            waitingForCard = false;
            listener.onReadStopped();
        }
    }

    /**
     * A person presents a card to the device at hand. Returns false when no read is waiting.
     */
    public static boolean presentCard(String cardNumber, String expiry) {
        CardReaderDevice device = atHand;
        if (device == null || !device.connected || !device.waitingForCard) {
            return false;
        }
        device.waitingForCard = false;
        device.battery--;
        device.listener.onCardRead(cardNumber, expiry);
        return true;
    }
}
