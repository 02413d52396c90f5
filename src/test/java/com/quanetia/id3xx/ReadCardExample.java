package com.quanetia.id3xx;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The example: an ID card on the stand-in reader, read over Robolectric's Bluetooth.
 * Run it with: mvn -q test -Dtest=ReadCardExample
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    private static final String MAC = "00:11:22:33:44:55";

    @Test
    public void readCard() throws Exception {
        // The stand-in sits on the two pipes of the RFCOMM socket that openDevice will take.
        BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC)
                .createRfcommSocketToServiceRecord(IDCardReader.myuuid);
        StandInReader device = new StandInReader(shadowOf(socket).getOutputStreamSink(),
                shadowOf(socket).getInputStreamFeeder());
        device.setSamId(new byte[] {5, 0, 1, 0, 1, 2, 0, 0, 7, 0, 0, 0, 0, 0, 0, 0});
        device.putCard(Cards.idCard(), Cards.photo(1), null);
        device.start();

        IDCardReader reader = new IDCardReader(RuntimeEnvironment.getApplication());
        reader.setDevice(MAC);
        System.out.println("openDevice: " + reader.openDevice());
        System.out.println(reader.readCard());
        reader.closeDevice();
    }
}
