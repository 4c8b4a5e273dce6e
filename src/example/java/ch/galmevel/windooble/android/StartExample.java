/*
 * Runs the app from launch to live values under Robolectric. It starts a Host, lets the sensor
 * object advertise, and pumps so the app can react. It then sends one reading per characteristic
 * and pumps again. The screen text is printed after each stage.
 */
package ch.galmevel.windooble.android;

import ch.galmevel.windooble.android.sensor.StandInSensor;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * README's start: launches MainActivity under Robolectric with the stand-in sensor in range,
 * sends a few readings and prints what the screen shows on the way.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() {
        StandInSensor sensor = new StandInSensor("BL-500", "00:11:22:33:44:55", StandInSensor.ALL);
        Host host = new Host().start();
        System.out.println("START " + host.screen());
        sensor.advertise();
        // Advertising shows nothing until pump() runs the looper and answers the app's requests
        // along the way.
        host.pump();
        System.out.println("CONNECTED " + host.screen());
        sensor.send(StandInSensor.TEMPERATURE, 21.5);
        sensor.send(StandInSensor.HUMIDITY, 55);
        sensor.send(StandInSensor.PRESSURE, 101320);
        sensor.send(StandInSensor.WIND_SPEED, 4.2);
        sensor.send(StandInSensor.WIND_DIRECTION, 90);
        sensor.send(StandInSensor.UV_INDEX, 7);
        sensor.send(StandInSensor.BATTERY_LEVEL, 80);
        // The screen is printed only after this pump, so looper work caused by the sends has run.
        host.pump();
        System.out.println("LIVE " + host.screen());
    }
}
