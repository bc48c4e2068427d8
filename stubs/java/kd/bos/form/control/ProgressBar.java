package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.stub.Background;
import kd.bos.stub.FormView;
import kd.bos.stub.Out;
import kd.bos.stub.Settings;

/**
 * Stand-in of the Cosmic platform's ProgressBar (not Kingdee code). {@link #start()} polls the listeners the way the
 * client does, synchronously: every {@code progress.interval} ms (setting, default 200) until {@link #stop()}, the
 * page closes, {@code progress.ticks} polls (setting, default 150) have passed, or three polls in a row changed
 * nothing while no background work runs (nothing could change any more). Each new percentage is printed.
 */
public class ProgressBar extends Control {

    private final List<ProgresssListener> listeners = new ArrayList<>();
    private boolean running;
    private int percent = -1;

    public ProgressBar(String key, IFormView view) {
        super(key, view);
    }

    public void addProgressListener(ProgresssListener listener) {
        listeners.add(listener);
    }

    public void start() {
        if (running) {
            return;
        }
        running = true;
        long interval = Long.parseLong(Settings.get("progress.interval", "200"));
        int ticks = Integer.parseInt(Settings.get("progress.ticks", "150"));
        int quiet = 0;
        try {
            for (int i = 0; i < ticks && running && quiet < 3 && !FormView.isClosed(getView()); i++) {
                ProgressEvent e = new ProgressEvent(this, Math.max(percent, 0));
                for (ProgresssListener l : new ArrayList<>(listeners)) {
                    l.onProgress(e);
                }
                if (e.getProgress() != percent) {
                    percent = e.getProgress();
                    quiet = 0;
                    Out.line("progress", getKey() + " " + percent + "%");
                } else if (Background.awaitIdle(0)) {
                    quiet++;
                } else {
                    quiet = 0;
                }
                if (running && !FormView.isClosed(getView())) {
                    Thread.sleep(interval);
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } finally {
            running = false;
        }
    }

    public void stop() {
        running = false;
    }
}
