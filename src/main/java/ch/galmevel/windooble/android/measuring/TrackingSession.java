/*
 * Counts and times one tracking run, and appends each point as one semicolon-separated line to
 * tracking.csv in the app's files folder. start resets the count and start time but keeps the
 * file, so lines from earlier runs remain. stop only clears the running flag.
 */
package ch.galmevel.windooble.android.measuring;

import android.content.Context;
import android.location.Location;
import android.os.SystemClock;

import java.io.FileWriter;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.util.Collection;

import characteristics.MeasuredValue;

/**
 * The recording: each point (time, location, latest values) is a line of a plain file in the
 * app's files folder.
 */
public class TrackingSession {

    private final File file;
    private boolean running;
    private long startedAt;
    private int pointCount;

    TrackingSession(Context context) {
        file = new File(context.getFilesDir(), "tracking.csv");
    }

    void start() {
        running = true;
        startedAt = SystemClock.elapsedRealtime();
        pointCount = 0;
    }

    void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public long getElapsedSeconds() {
        // elapsedRealtime keeps counting during deep sleep. Seconds are truncated, so 59999 ms
        // gives 59; the result is 0 when not running.
        return running ? (SystemClock.elapsedRealtime() - startedAt) / 1000 : 0;
    }

    public int getPointCount() {
        return pointCount;
    }

    public File getFile() {
        return file;
    }

    /** Appends a point: time; latitude; longitude; then CHARACTERISTIC=value in base units. */
    public void addPoint(Location location, Collection<MeasuredValue> values) throws IOException {
        StringBuilder line = new StringBuilder().append(System.currentTimeMillis());
        // A missing location leaves both fields empty, giving lines such as "time;;;NAME=value".
        line.append(';').append(location != null ? location.getLatitude() : "");
        line.append(';').append(location != null ? location.getLongitude() : "");
        for (MeasuredValue value : values) {
            line.append(';').append(value.getCharacteristic().name()).append('=').append(value.getValue());
        }
        // The file is opened in append mode for each point and closed by try-with-resources, so
        // each line is written when the call returns. pointCount rises only after a successful
        // write.
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line.append('\n').toString());
        }
        pointCount++;
    }
}
